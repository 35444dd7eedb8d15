/*
 * Stand-in for Firebase Auth's AuthResult (firebase-auth, not served here).
 */
package com.google.firebase.auth;

public interface AuthResult {
}
