/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, not served here). Its sign-in intent
 * names Google's account picker, which this host lacks.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }
}
