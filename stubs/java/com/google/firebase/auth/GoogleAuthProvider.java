/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (firebase-auth, not served here). Google Sign-In finds no
 * account on this host, so no id token reaches it; the in-memory FirebaseAuth refuses these credentials.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", null, idToken);
    }
}
