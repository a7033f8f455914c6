/*
 * Plain holder that links a Firebase user id to a second user id and an email, with only getters
 * and setters and no validation, so any field may be null.
 */
package com.drarotro.shabookam.model;

public class UIDMapping {

    private String firebaseUid;
    private String instabookUid;
    private String email;

    public String getFirebaseUid() {
        return firebaseUid;
    }

    public void setFirebaseUid(String firebaseUid) {
        this.firebaseUid = firebaseUid;
    }

    public String getInstabookUid() {
        return instabookUid;
    }

    public void setInstabookUid(String instabookUid) {
        this.instabookUid = instabookUid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
