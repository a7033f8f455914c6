package com.google.firebase.auth;

/**
 * Stands in for Firebase Authentication's AuthResult: the outcome of a sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
