// Stand-in for Firebase Authentication, which can't be had here; the class comment says what it does.
package com.google.firebase.auth;

/**
 * Stands in for Firebase Authentication's AuthResult: the outcome of a sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
