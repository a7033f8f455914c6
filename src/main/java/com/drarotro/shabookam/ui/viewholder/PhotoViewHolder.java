/*
 * Shows one photo slot in a list: a picture loaded by Glide, the add-a-picture icon, or an upload
 * in progress. bindToModel picks the URI and the visible controls from the photo's type. It also
 * tags both the root view and the delete button with the photo, so the single listener passed to
 * setOnItemClickListener can tell which photo and which control was tapped.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Photo;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Binds a photo with the Glide library, or shows the "add a picture" icon
 * for the empty item.
 * It shows the progress bar if the item is under uploading
 */
public class PhotoViewHolder extends BaseViewHolder<Photo> {

    /**
     * Log tag for the upload progress messages.
     */
    private static final String TAG = "PhotoViewHolder";
    private View rootView;
    private ImageView imageView;
    private ProgressBar progressBar;
    private View actionDelete;

    public PhotoViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
        imageView = itemView.findViewById(R.id.imageView);
        actionDelete = itemView.findViewById(R.id.action_delete);
        progressBar = itemView.findViewById(R.id.progress_bar);
    }

    @Override
    public void bindToModel(Photo photo, Activity activity) {
        String photoUri;

        // Only LOCAL photos read their local URI; every other type, ADD_PHOTO included, reads the
        // remote one, which ADD_PHOTO then never uses.
        int type = photo.getType();
        if (type == Photo.LOCAL) {
            photoUri = photo.getLocalUri();
        } else {
            photoUri = photo.getRemoteUri();
        }

        rootView.setTag(photo);
        actionDelete.setTag(photo);

        // A type outside these three leaves both controls as the previous binding of this recycled
        // view left them.
        switch (type) {
            case Photo.UPLOADED:
                progressBar.setVisibility(View.GONE);
                actionDelete.setVisibility(View.VISIBLE);
                break;
            case Photo.LOCAL:
                actionDelete.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The bar becomes determinate and shows the photo's upload progress, while the
                // delete button stays hidden until the photo is UPLOADED.
                progressBar.setProgress(photo.getProgress());
                Log.v(TAG, "progressBar updated -> " + photo.getProgress());
                progressBar.setIndeterminate(false);
                break;
            case Photo.ADD_PHOTO:
                actionDelete.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
        }

        if (type == Photo.ADD_PHOTO) {
            // if it is an empty photo the image should be the "plus" button
            imageView.setImageResource(R.drawable.ic_add_photo_512);
        } else {
            // otherwise bind it with Glide
            GlideApp.with(activity)
                    .load(photoUri)
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontTransform()
                    .into(imageView);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<Photo> callback) {

    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        rootView.setOnClickListener(onItemClickListener);
        actionDelete.setOnClickListener(onItemClickListener);
    }
}
