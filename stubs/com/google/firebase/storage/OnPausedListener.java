package com.google.firebase.storage;

/**
 * Stands in for Cloud Storage for Firebase's OnPausedListener.
 */
public interface OnPausedListener<ProgressT> {

    void onPaused(ProgressT snapshot);
}
