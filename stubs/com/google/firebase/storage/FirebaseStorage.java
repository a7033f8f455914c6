// Stand-in for Cloud Storage for Firebase, which can't be had here; the class comment says what it does.
package com.google.firebase.storage;

/**
 * Stands in for Cloud Storage for Firebase: objects are files under the app's files folder, in
 * "firebase-storage/".
 */
public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
