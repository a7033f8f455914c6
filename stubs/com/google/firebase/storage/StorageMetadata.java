// Stand-in for Cloud Storage for Firebase, which can't be had here; the class comment says what it does.
package com.google.firebase.storage;

/**
 * Stands in for Cloud Storage for Firebase's StorageMetadata: the metadata of a stored object,
 * which points back to its reference.
 */
public class StorageMetadata {

    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
