/*
 * Stand-in for Firebase Auth's AuthCredential (firebase-auth, not served here): what a provider gives to
 * FirebaseAuth.signInWithCredential or FirebaseUser.reauthenticate.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String email;
    final String secret;

    AuthCredential(String provider, String email, String secret) {
        this.provider = provider;
        this.email = email;
        this.secret = secret;
    }
}
