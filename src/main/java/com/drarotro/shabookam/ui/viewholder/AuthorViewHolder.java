/*
 * Shows one author in a list row. It fills the author's full name, the biography when the layout
 * has a view for it, and the picture loaded through Glide. The author is stored as the row's tag,
 * and a single click listener covers the whole row.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Author;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class AuthorViewHolder extends BaseViewHolder<Author> {

    private TextView authorName;
    private ImageView authorPicture;
    private TextView authorBiography;

    public AuthorViewHolder(View itemView) {
        super(itemView);
        authorName = itemView.findViewById(R.id.author_name);
        authorPicture = itemView.findViewById(R.id.author_picture);
        authorBiography = itemView.findViewById(R.id.author_biography);
    }

    @Override
    public void bindToModel(Author model, Activity activity) {
        // A listener given through setOnItemClickListener receives this row as the clicked view,
        // so it can read the bound author back from this tag.
        itemView.setTag(model);
        authorName.setText(model.getFullName());
        // Skipped when the layout has no biography view; an author without one clears it.
        if (authorBiography != null) {
            authorBiography.setText(model.getBiography());
        }
        // The default user icon shows until the picture has loaded, and it stays if loading fails.
        GlideApp.with(activity)
                .load(model.getImgUrl())
                .placeholder(R.drawable.default_user_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // To create both original and resized cached image
                .dontTransform() // To avoid cropping image
                .into(authorPicture);
    }

    @Override
    public void onItemRemoved(FirebaseAsync<Author> async) {

    }

    @Override
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
