/*
 * Fills a card for a selling ad: book title and authors, copy count, ad type with its color,
 * price, city, date, seller, book condition and a cover image. The edit button reopens the ad form
 * for this ad, while the root view and the delete button share the listener from
 * setOnItemClickListener, which can read the ad from their tags. Views that are null-checked may
 * be left out of a layout; the ad type, price and image views must exist, and the ad must carry a
 * book.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.Photo;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.DateUtility;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SellingAdViewHolder extends BaseViewHolder<SellingAd> {
    private View rootView;

    private TextView bookTitle, bookAuthors, bookPrice, bookPriceLabel;
    private ImageView bookImage;

    private TextView bookStatus;
    private TextView sellerName;
    private TextView adType;
    private TextView adCity;
    private TextView adDate;
    private Button actionEdit, actionDelete;

    private TextView numberOfCopies;

    public SellingAdViewHolder(View view) {
        super(view);

        rootView = view;
        bookTitle = view.findViewById(R.id.book_title);
        bookAuthors = rootView.findViewById(R.id.book_authors);
        bookPrice = rootView.findViewById(R.id.book_price);
        bookPriceLabel = rootView.findViewById(R.id.book_price_label);
        bookImage = rootView.findViewById(R.id.book_image);
        actionEdit = rootView.findViewById(R.id.action_edit);
        actionDelete = rootView.findViewById(R.id.action_delete);
        numberOfCopies = rootView.findViewById(R.id.number_of_copies);
        bookStatus = rootView.findViewById(R.id.ad_book_status);
        sellerName = rootView.findViewById(R.id.seller_name_field);
        adType = rootView.findViewById(R.id.ad_type);
        adCity = rootView.findViewById(R.id.ad_city);
        adDate = rootView.findViewById(R.id.ad_date);
    }

    @Override
    public void bindToModel(SellingAd sellingAd, final Activity context) {

        Book book = sellingAd.getBook();
        rootView.setTag(sellingAd);

        if (bookTitle != null) {
            bookTitle.setText(book.getTitle());
        }

        if (bookAuthors != null) {
            bookAuthors.setText(book.getPrintableAuthors());
        }

        if (numberOfCopies != null) {
            // Concatenation with an empty string turns the count into text.
            String strNumberOfCopies = "" + sellingAd.getCopies();
            numberOfCopies.setText(strNumberOfCopies);
        }

        int adTypeId = sellingAd.getAdTypeId();
        adType.setText(SellingAd.obtainType(context, adTypeId));
        adType.setBackgroundColor(SellingAd.obtainTypeColor(context, adTypeId));
        // The price is hidden for ad type id 2 or a price of 0; the price view keeps its space as
        // INVISIBLE while the label is GONE.
        if (sellingAd.getAdTypeId() == 2 || sellingAd.getPricePerCopy() == 0) {
            bookPrice.setVisibility(View.INVISIBLE);
            if (bookPriceLabel != null) {
                bookPriceLabel.setVisibility(View.GONE);
            }
        } else {
            // The formatted amount is followed by the euro sign.
            String priceText = Constants.STANDARD_AMOUNT_FORMAT.format(sellingAd.getPricePerCopy()) + "\u20AC";
            bookPrice.setText(priceText);
            bookPrice.setVisibility(View.VISIBLE);
            if (bookPriceLabel != null) {
                bookPriceLabel.setVisibility(View.VISIBLE);
            }
        }

        if (adCity != null) {
            adCity.setText(sellingAd.getCity());
        }

        // Without a date the field is cleared.
        if (adDate != null && sellingAd.getDate() != null) {
            String date = DateUtility.getPrintableDate(sellingAd.getDate());
            adDate.setText(date);
        } else if (adDate != null) {
            adDate.setText(null);
        }

        if (sellerName != null) {
            sellerName.setText(sellingAd.getSellerName());
        }

        if (bookStatus != null) {
            bookStatus.setText(sellingAd.getBookStatus());
        }

        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the edit button's id starts the ad form with this ad.
                if (view.getId() == R.id.action_edit) {
                    ActionCommon.postAd(context, sellingAd);
                }
            }
        };

        if (actionEdit != null) {
            actionEdit.setOnClickListener(editClickListener);
        }

        if (actionDelete != null) {
            // Only the tag is set here; the click itself is wired in setOnItemClickListener.
            actionDelete.setTag(sellingAd);
        }

        String imgLink;
        if (sellingAd.getImages().isEmpty()) {
            // if the selling ad has no image the app uses the book's one
            imgLink = book.getImgLink();
        } else {
            // Only the first image is shown on the card.
            Photo photo = sellingAd.getImages().get(0);
            if (photo.getType() == Photo.LOCAL) {
                // if the photo was read from gallery and not uploaded yet, get the local uri
                imgLink = photo.getLocalUri();
            } else {
                imgLink = photo.getRemoteUri();
            }
        }
        // The book icon stands in while the image loads.
        GlideApp.with(context)
                .load(imgLink)
                .placeholder(R.drawable.book_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontTransform()
                .into(bookImage);
    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {

        // Root and delete button share one listener, which can tell them apart by view id.
        rootView.setOnClickListener(onItemClickListener);

        if (actionDelete != null) {
            actionDelete.setOnClickListener(onItemClickListener);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<SellingAd> callback) {

    }
}
