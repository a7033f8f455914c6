// Stand-in for Cloud Storage for Firebase, which can't be had here; the class comment says what it does.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Stands in for Cloud Storage for Firebase's StorageReference: a path to a file under the app's
 * "firebase-storage/" folder. Download URLs are file:// URIs of those files.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    File file() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage/" + path);
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(this, stream);
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : Tasks.forException(new FileNotFoundException("No object at " + path));
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.exists() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(new FileNotFoundException("No object at " + path));
    }
}
