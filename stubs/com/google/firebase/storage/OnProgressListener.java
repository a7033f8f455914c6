package com.google.firebase.storage;

/**
 * Stands in for Cloud Storage for Firebase's OnProgressListener.
 */
public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
