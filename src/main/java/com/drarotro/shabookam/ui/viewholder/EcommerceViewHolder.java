/*
 * Shows one e-commerce offer for a book: the store logo, title, authors and lowest price. The
 * offer is stored as a tag on both the row and the optional buy button. The one listener passed to
 * setOnItemClickListener serves both, so it can read the offer from whichever view was tapped.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.EcommerceOffer;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EcommerceViewHolder extends BaseViewHolder<EcommerceOffer> {

    private TextView bookTitle;
    private TextView bookAuthors;
    private TextView bookPrice;
    private ImageView ecommerceLogo;
    private Button actionBuy;

    private View rootView;

    public EcommerceViewHolder(View itemView) {
        super(itemView);
        // rootView is the same view as itemView, kept under its own name for the lookups and tags
        // below.
        rootView = itemView;
        bookTitle = itemView.findViewById(R.id.book_title);
        bookAuthors = rootView.findViewById(R.id.book_authors);
        bookPrice = rootView.findViewById(R.id.book_price);
        ecommerceLogo = rootView.findViewById(R.id.ecommerce_logo);
        actionBuy = rootView.findViewById(R.id.action_buy);
    }

    @Override
    public void bindToModel(EcommerceOffer model, Activity activity) {
        // A transparent placeholder fills the logo slot while the image loads.
        GlideApp.with(activity)
                .load(model.getEcommerceLogo())
                .placeholder(R.drawable.transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // To create both original and resized cached image
                .dontTransform() // To avoid cropping image
                .into(ecommerceLogo);
        bookTitle.setText(model.getTitle());
        bookAuthors.setText(model.getAuthors());
        // TextUtils.isEmpty covers null as well as "", so an offer without a lowest price shows
        // the fixed label instead.
        String price = TextUtils.isEmpty(model.getLowestPrice()) ? "Scopri" : model.getLowestPrice();
        bookPrice.setText(price);
        // Both views carry the same offer, so a tap on either gives the listener the same model.
        rootView.setTag(model);
        if (actionBuy != null) {
            actionBuy.setTag(model);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<EcommerceOffer> async) {

    }

    /**
     * The buy button is optional in the layout. When it is present, it shares the row's listener.
     */
    @Override
    public void setOnItemClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
        if (actionBuy != null) {
            actionBuy.setOnClickListener(listener);
        }
    }
}
