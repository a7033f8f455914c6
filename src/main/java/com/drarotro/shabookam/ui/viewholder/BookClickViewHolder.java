/*
 * Shows the book wrapped in a BookClick record. bindToModel binds nothing when the record holds no
 * book, so the row's views keep whatever they last showed. Binding stores the activity, session,
 * language and book in the base class. It registers this holder as an observer of the book and
 * lines the favorite flag up with CacheManager. The position and thumb-vote views are always
 * hidden. A tap goes to the base class first, and a tap on the row also opens the detail screen.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.BookClick;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.StringUtils;

public class BookClickViewHolder extends BaseBookViewHolder<BookClick> {

    public BookClickViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindToModel(BookClick bookClick, Activity activity) {
        Book book = bookClick.getBook();
        if (book != null) {
            bindToBook(book, activity);
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles the tap first. This switch only adds behavior for the row itself.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.book_root_view:
                startDetailActivity(false);
                break;
            default:
                break;
        }
    }

    private void bindToBook(Book book, Activity activity) {
        setActivity(activity);
        setSession((Session) activity.getApplication());
        setCurrentLanguage(StringUtils.getDefaultLanguage());
        setBook(book);
        // This holder registers to be notified when the book changes.
        book.addObserver(this);
        getBookTitle().setText(book.getTitle());

        if (getBookAuthors() != null) {
            getBookAuthors().setText(book.getPrintableAuthors());
        }

        // A click record has no list position to show, so the position label is always hidden.
        if (getBookPosition() != null) {
            getBookPosition().setVisibility(View.GONE);
        }

        if (getBookPrice() != null) {
            getBookPrice().setText(book.getPrice());
        }

        if (getBookEditor() != null) {
            getBookEditor().setText(book.getPublisher());
        }

        // This must come before the favorite check, which reads from the cache manager.
        setCacheManager(CacheManager.getInstance(activity));
        Log.v("LOGCAT", "Loading image at: " + book.getImgLink());
        loadImage(activity, book.getImgLink(), getBookImage());
        if (getBookFavorite() != null) {
            // The cache wins. If it disagrees with the model, the model is toggled, and then the
            // icon is drawn from it.
            if (getCacheManager().isFavoriteBook(book) != book.isFavorite()) {
                book.toggleFavorite();
            }
            manageFavorite();
            ColorCommon.changeColor(activity, getBookFavorite(), false);
            getBookFavorite().setOnClickListener(this);
        }

        if (getBookShare() != null) {
            ColorCommon.changeColor(activity, getBookShare(), false);
            getBookShare().setOnClickListener(this);
        }

        if (getBookMore() != null) {
            getBookMore().setOnClickListener(this);
        }
        itemView.setOnClickListener(this);
        // Voting is never offered in this row, so the thumb layout is hidden.
        if (getThumbLayout() != null) {
            getThumbLayout().setVisibility(View.GONE);
        }

        // Shown for an ebook and hidden otherwise, whatever a previous bind left.
        if (getEbookTag() != null) {
            getEbookTag().setVisibility(book.isEbook() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<BookClick> async) {

    }
}
