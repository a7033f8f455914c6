/*
 * Lets the user pick up to six photos for a selling ad, uploads each one to Firebase Storage and
 * keeps a two-column grid of them in step with the uploads. onCreateView binds the grid to the
 * ad's image list and appends the add-photo tile while there is room. Tapping the tile goes
 * through checkPermissions to openChooser, and the gallery or camera result arrives in
 * onActivityResult. There each new image gets its own Photo and upload task, whose listeners
 * update its progress, drop it on failure and store its download URL on success. The photos list,
 * the uploadTasks map and takenPhotoUri are shared by these callbacks. The tile is removed while
 * new uploads are added, and it is put back at the end once a delete, a failure or a download-URL
 * request leaves room.
 */
package com.drarotro.shabookam.fragment.user;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.model.Photo;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.ui.GridSpacingItemDecoration;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.PhotoViewHolder;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.drarotro.shabookam.utils.UIUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UploadPhotosFragment extends BaseAdFragment implements View.OnClickListener {

    private static final String TAG = "UploadPhotosFragment";

    /**
     * Shows the photos list directly, so every change to that list is followed by a notify call on
     * this adapter.
     */
    private StaticListRecyclerAdapter<Photo, PhotoViewHolder> adapter;
    private RecyclerView recyclerView;

    /**
     * Holds the list returned by sellingAd.getImages(), plus at most one ADD_PHOTO_ITEM tile while
     * fewer than six real photos are listed.
     */
    private ArrayList<Photo> photos;

    /**
     * Keyed by upload session URI and filled on the first progress event that carries one; the
     * success path looks the Photo up here to attach its download URL.
     */
    private Map<Uri, Photo> uploadTasks = new HashMap<>();
    /**
     * File the camera intent was told to write to; onActivityResult falls back to it when the
     * result carries no URI.
     */
    private Uri takenPhotoUri;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_04_upload_photos, container, false);

        activity = (AddOrEditAdActivity) getActivity();
        if (activity != null) {
            session = (Session) activity.getApplication();
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            sellingAd = (SellingAd) bundle.getSerializable(AddOrEditAdActivity.Companion.getSELLING_AD_EXTRA());
        }

        recyclerView = view.findViewById(R.id.items_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The 10 dp spacing is converted to pixels for this activity before it reaches the
        // decoration.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, UIUtils.dpToPx(10, activity), true));

        photos = sellingAd.getImages();
        // Example: an ad with 4 images gets the tile as its fifth entry, and an ad with 6 gets
        // none. The contains check stops a second tile from being added when the view is rebuilt
        // with the tile still in the list.
        if (photos.size() < 6 && !photos.contains(Photo.ADD_PHOTO_ITEM)) {
            photos.add(Photo.ADD_PHOTO_ITEM);
        }

        adapter = new StaticListRecyclerAdapter<>(activity, PhotoViewHolder.class,
                R.layout.item_photo, photos);
        adapter.setItemClickListener(this);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openChooser uses; a cancelled pick gives another result code,
        // and nothing happens.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<Uri> fileUri = new LinkedList<>();

            // The camera may return no intent; the photo is then at takenPhotoUri
            Uri singleFileUri = data != null ? data.getData() : null;
            // Sources are tried in order: a single URI, then every ClipData item of a
            // multi-select, then the camera file.
            if (singleFileUri != null) {
                fileUri.add(singleFileUri);
            } else if (data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        fileUri.add(uri);
                    }
                }
            }

            // takenPhotoUri stays set after any chooser launch, so this fallback applies whenever
            // neither a URI nor ClipData came back.
            if (fileUri.isEmpty() && takenPhotoUri != null) {
                fileUri.add(takenPhotoUri);
            }

            // Counts the real photos there would be after the pick, leaving out the tile. Example:
            // 3 photos plus the tile (4 entries) with 3 picked gives 4 + 3 - 1 = 6, which is
            // accepted; picking 4 gives 7, and the whole batch is rejected without any upload.
            int adPhotosCount = photos.size();
            adPhotosCount += fileUri.size();
            if (photos.contains(Photo.ADD_PHOTO_ITEM)) {
                adPhotosCount--;
            }

            if (adPhotosCount > 6) {
                Snackbar.make(recyclerView, R.string.you_selected_too_many_photos, Snackbar.LENGTH_LONG).show();

            } else {
                // Only finished uploads are forgotten; those still running keep their Photo.
                for (Iterator<Photo> uploaded = uploadTasks.values().iterator(); uploaded.hasNext(); ) {
                    if (uploaded.next().getRemoteUri() != null) uploaded.remove();
                }

                // Each URI gets a fresh Photo, and that photo's id names the stored file.
                for (Uri uri : fileUri) {
                    Log.d(TAG, "Uploading file: " + uri);
                    // Upload file to Firebase Storage
                    final Photo photo = new Photo();
                    String fileName = photo.getPhotoId() + ".jpg";
                    // The stored path is ads/<user id>/<ad uid>/<photo id>.jpg under the shared
                    // FirebaseCommon storage root.
                    StorageReference photoRef = FirebaseCommon.storageRef.child("ads/" + session.getUid() + "/" + sellingAd.getAdUid() + "/" + fileName);
                    // The image goes through UIUtils.scaledAndCompressed with 1920 and 1080, and
                    // the resulting bytes are streamed; the listeners below are attached to this
                    // same task.
                    UploadTask uploadTask = photoRef.putStream(new ByteArrayInputStream(
                            UIUtils.scaledAndCompressed(activity, uri, 1920, 1080).toByteArray()));

                    // The tile is dropped first so new photos are appended after the real ones. It
                    // comes back once a download URL has been asked for, or the upload fails.
                    photos.remove(Photo.ADD_PHOTO_ITEM);
                    // Setting the local URI lets the grid show the photo before any remote URL
                    // exists.
                    photo.setLocalUri(uri.toString());
                    photos.add(photo);
                    adapter.setFilter("");
                    adapter.notifyDataSetChanged();

                    // These listeners are registered without an executor, so Firebase runs them on
                    // the main thread, where the list and adapter changes belong.
                    uploadTask.addOnProgressListener(taskSnapshot -> {
                        Uri sessionUri = taskSnapshot.getUploadSessionUri();
                        // Early events may have no session URI; the first event that has one links
                        // it to this photo, and later events leave the entry unchanged.
                        if (sessionUri != null && !uploadTasks.containsKey(sessionUri)) {
                            uploadTasks.put(sessionUri, photo);
                        }

                        // Multiplying by 100.0 keeps the division in double: 512000 of 2048000
                        // bytes gives 25.0, stored as 25. The cast truncates, so 99.9 shows as 99.
                        double progressD = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                        int progress = (int) progressD;
                        Log.d(TAG, "Upload is " + progress + "% done");

                        photo.setProgress(progress);

                        adapter.setFilter("");
                        adapter.notifyDataSetChanged();
                    }).addOnPausedListener(taskSnapshot -> Log.d(TAG, "Upload is paused")).addOnFailureListener(exception -> {
                        // Handle unsuccessful uploads: the photo leaves the list and the tile
                        // comes back if there is room.
                        Log.e(TAG, String.valueOf(exception.getMessage()));
                        // Only this batch's photo leaves the list, and the tile comes back only if
                        // fewer than six entries remain and none of them is already a tile.
                        photos.remove(photo);
                        if (photos.size() < 6 && !photos.contains(Photo.ADD_PHOTO_ITEM)) {
                            photos.add(Photo.ADD_PHOTO_ITEM);
                        }
                        adapter.setFilter("");
                        adapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, R.string.error_while_uploading, Snackbar.LENGTH_LONG).show();
                    }).addOnSuccessListener(taskSnapshot -> {
                        // Reached 100%
                        Log.d(TAG, "onSuccess");

                        // If the metadata or its reference is null, no download URL is requested,
                        // so the photo keeps its progress with no remote URI, and this path does
                        // not bring the tile back.
                        StorageMetadata metadata = taskSnapshot.getMetadata();
                        if (metadata != null) {
                            StorageReference storageRef = metadata.getReference();
                            if (storageRef != null) {
                                storageRef.getDownloadUrl().addOnCompleteListener(task -> {
                                    // The photo is found through uploadTasks rather than through
                                    // the captured variable, so if no progress event recorded this
                                    // session URI, nothing is updated.
                                    Uri sessionUri = taskSnapshot.getUploadSessionUri();
                                    if (sessionUri != null) {
                                        Photo tmpPhoto = uploadTasks.get(sessionUri);
                                        if (tmpPhoto != null) {
                                            // A failed request gives no URL.
                                            Uri url = task.isSuccessful() ? task.getResult() : null;
                                            if (url != null) {
                                                tmpPhoto.setRemoteUri(url.toString());
                                            }

                                            // The tile returns here even when the URL request
                                            // failed, as long as fewer than six entries are
                                            // listed.
                                            if (photos.size() < 6 && !photos.contains(Photo.ADD_PHOTO_ITEM)) {
                                                photos.add(Photo.ADD_PHOTO_ITEM);
                                            }

                                            adapter.setFilter("");
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The clicked view's tag must hold the Photo of its grid cell, or this cast fails.
        Photo photo = (Photo) v.getTag();

        if (id == R.id.action_delete) {
            // A delete on the tile itself is ignored.
            if (!photo.equals(Photo.ADD_PHOTO_ITEM)) {
                // The position is read before removal so that notifyItemRemoved points at the
                // right row. Example: removing one of 6 photos leaves 5, then the tile is appended
                // at index 5 and reported with notifyItemInserted.
                int position = photos.indexOf(photo);
                photos.remove(position);
                // deletePhoto receives the photo, the ad and the user id after the photo has left
                // the local list.
                SellingAdManager.deletePhoto(photo, sellingAd, session.getUid());
                adapter.setFilter("");
                adapter.notifyItemRemoved(position);
                if (photos.size() < 6 && !photos.contains(Photo.ADD_PHOTO_ITEM)) {
                    photos.add(Photo.ADD_PHOTO_ITEM);
                    adapter.setFilter("");
                    adapter.notifyItemInserted(photos.size() - 1);
                }
            }

        } else if (photo.equals(Photo.ADD_PHOTO_ITEM)) {
            // A click outside the delete action does anything only on the tile.
            checkPermissions();
        }
    }

    private void checkPermissions() {
        // Without write-storage permission this call only makes the request; the chooser opens on
        // a later tap, once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity,
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestNeededPermissions();

        } else {
            openChooser();
        }
    }

    private void openChooser() {
        // Choose image
        final Intent intent = new Intent();
        intent.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE exists from API 18, so older devices get single selection and the
        // ClipData path is not reached.
        if (Build.VERSION.SDK_INT >= 18) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The fixed file name under the external storage root means each camera shot overwrites
        // the previous one; the URI is saved before launch so the result handler can find it.
        takenPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "instabook_upload.jpg"));
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri);

        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_from));
        // The camera intent is offered in the same chooser as the apps that handle the gallery
        // intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intentCamera });

        startActivityForResult(chooserIntent, 1);
    }

    private void requestNeededPermissions() {
        String[] permissions = new String[] {
                permission.WRITE_EXTERNAL_STORAGE
        };
        // The request goes through the activity with request code 0, so its answer reaches the
        // activity's permission callback.
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }
}
