/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (firebase-auth, not served here). The Google Sign-In
 * stand-in finds no account, so no id token reaches it; the in-memory FirebaseAuth refuses these credentials.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", null, idToken);
    }
}
