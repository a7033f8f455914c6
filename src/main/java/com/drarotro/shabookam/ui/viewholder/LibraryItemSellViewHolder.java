/*
 * Shows a library item offered for sale. It fills the wrapped book's title, authors, publisher,
 * image and ebook tag, and the number of copies. The item itself is stored as the row's tag.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.LibraryItem;

public class LibraryItemSellViewHolder extends BaseBookViewHolder<LibraryItem> {

    private TextView numberOfCopies;

    public LibraryItemSellViewHolder(View itemView) {
        super(itemView);
        numberOfCopies = itemView.findViewById(R.id.number_of_copies);
    }

    @Override
    public void bindToModel(LibraryItem model, Activity activity) {
        // The item is tagged even when it has no book, so a listener can still read it.
        itemView.setTag(model);
        Book book = model.getBook();
        if (book != null) {
            bindToBook(book, activity);
        }
        // The copy count is set even when the book is null. A count of 0 shows as "0".
        numberOfCopies.setText(String.valueOf(model.getCopies()));
    }

    /**
     * Only the activity and session are stored here. No language, book, favorite or click wiring
     * is done, unlike the other book holders.
     */
    private void bindToBook(Book book, Activity activity) {
        setActivity(activity);
        setSession((Session) activity.getApplication());
        getBookTitle().setText(book.getTitle());

        if (getBookAuthors() != null) {
            getBookAuthors().setText(book.getPrintableAuthors());
        }

        if (getBookEditor() != null) {
            getBookEditor().setText(book.getPublisher());
        }

        loadImage(activity, book.getImgLink(), getBookImage());

        // The tag is either shown or hidden on every bind, so a recycled row never keeps an
        // earlier book's ebook tag.
        if (getEbookTag() != null) {
            if (book.isEbook()) {
                getEbookTag().setVisibility(View.VISIBLE);
            } else {
                getEbookTag().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<LibraryItem> async) {

    }
}
