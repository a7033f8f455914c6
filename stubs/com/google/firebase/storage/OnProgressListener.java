// Stand-in for Cloud Storage for Firebase, which can't be had here; the class comment says what it does.
package com.google.firebase.storage;

/**
 * Stands in for Cloud Storage for Firebase's OnProgressListener.
 */
public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
