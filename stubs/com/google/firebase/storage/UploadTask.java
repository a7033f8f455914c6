// Stand-in for Cloud Storage for Firebase, which can't be had here; the class comment says what it does.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Stands in for Cloud Storage for Firebase's UploadTask: the stream is written to the reference's
 * file at once, in one piece, so the upload is never paused and reports its progress once. As
 * with Tasks, listeners run on the main thread.
 */
public class UploadTask {

    private TaskSnapshot snapshot;
    private final Task<TaskSnapshot> task;

    UploadTask(StorageReference reference, InputStream stream) {
        Task<TaskSnapshot> result;
        try {
            File file = reference.file();
            file.getParentFile().mkdirs();
            long bytes = Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot = new TaskSnapshot(reference, bytes,
                    Uri.fromFile(file).buildUpon().appendQueryParameter("upload", UUID.randomUUID().toString()).build());
            result = Tasks.forResult(snapshot);
        } catch (IOException e) {
            result = Tasks.forException(e);
        }
        task = result;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        if (snapshot != null) {
            TaskExecutors.MAIN_THREAD.execute(() -> listener.onProgress(snapshot));
        }
        return this;
    }

    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return task.addOnFailureListener(listener);
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    public class TaskSnapshot {

        private final StorageMetadata metadata;
        private final long bytes;
        private final Uri uploadSessionUri;

        TaskSnapshot(StorageReference reference, long bytes, Uri uploadSessionUri) {
            this.metadata = new StorageMetadata(reference);
            this.bytes = bytes;
            this.uploadSessionUri = uploadSessionUri;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
