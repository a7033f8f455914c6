// Stand-in for Firebase Authentication, which can't be had here; the class comment says what it does.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stands in for Firebase Authentication's FirebaseUser: an email and password account, which has
 * no display name, phone number or photo.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
