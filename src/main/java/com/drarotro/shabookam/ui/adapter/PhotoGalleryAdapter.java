/*
 * Pages through photos in a ViewPager, inflating one page per position and loading the image into
 * it with Glide. Each page's view is used directly as the page key object.
 */
package com.drarotro.shabookam.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Photo;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class PhotoGalleryAdapter extends PagerAdapter {

    private ArrayList<Photo> photos;
    private Activity context;
    private int resource;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;

    public PhotoGalleryAdapter(Activity context, ArrayList<Photo> photos, int resource){
        this.photos = photos;
        this.context = context;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Valid because instantiateItem returns the inflated page view itself.
        return view == object;
    }

    @Override
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup parent = (ViewGroup) inflater.inflate(resource, container, false);
        ImageView imageView = parent.findViewById(R.id.photo_gallery_view);
        Photo photo = photos.get(position);
        // type 2 is a locally stored photo
        String source = photo.getType() == Photo.LOCAL ? photo.getLocalUri() : photo.getRemoteUri();
        // The image is cached on disk in every form and shown without transformation; the
        // placeholder is shown while it loads.
        GlideApp
                .with(context)
                .load(source)
                .placeholder(R.drawable.book_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontTransform()
                .into(imageView);
        // The page must be added to the container manually; PagerAdapter does not do it.
        container.addView(parent);

        // Only the gallery item layout becomes clickable, and it carries its position as the tag
        // so the listener can tell which photo was tapped.
        if(resource == R.layout.item_gallery_photo) {
            parent.setTag(position);
            parent.setOnClickListener(onClickListener);
        }

        return parent;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Set this before pages are instantiated, since existing pages keep the listener they were
     * given.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
