/*
 * Shows a trending entry by unwrapping its Book and filling the shared book row provided by
 * BaseBookViewHolder. bindToBook first sets the base-class state (activity, session, default
 * language, book, cache manager), then fills the widgets that exist in the layout and makes the
 * holder the click listener for them. A null book leaves the row with whatever it showed before.
 * Clicks first go to the base onClick, and a click on the root view also opens the book's detail
 * screen.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.TrendingBook;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.StringUtils;

/**
 * ViewHolder to handle the Trending Books
 */
public class TrendingBookViewHolder extends BaseBookViewHolder<TrendingBook> {


    public TrendingBookViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindToModel(final TrendingBook trendingBook, final Activity activity) {


        Book book = trendingBook.getBook();

        if (book != null)
            bindToBook(book, activity);
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        if (view.getId() == R.id.book_root_view) {
            // Only the root view opens the detail screen here; other ids are handled by
            // super.onClick alone.
            startDetailActivity(false);
        }
    }

    /**
     * The base setters must run first: getCacheManager, manageFavorite and the click handling rely
     * on the activity, session and book stored there.
     */
    private void bindToBook(final Book book, final Activity activity) {

        super.setActivity(activity);
        super.setSession((Session) activity.getApplication());
        super.setCurrentLanguage(StringUtils.getDefaultLanguage());
        super.setBook(book);

        // Registers this holder as an observer each time a book is bound.
        book.addObserver(this);

        getBookTitle().setText(book.getTitle());
        if (getBookAuthors() != null)
            getBookAuthors().setText(book.getPrintableAuthors());

        // The position label is always hidden for trending books.
        if (getBookPosition() != null)
            getBookPosition().setVisibility(View.GONE);

        if (getBookPrice() != null)
            getBookPrice().setText(book.getPrice());

        if (getBookEditor() != null)
            getBookEditor().setText(book.getPublisher());

        super.setCacheManager(CacheManager.getInstance(activity));

        if (getBookFavorite() != null) {
            // Keep the book's favorite state in sync with the cache
            if (getCacheManager().isFavoriteBook(book) != book.isFavorite()) {
                book.toggleFavorite();
            }

            manageFavorite();
            ColorCommon.changeColor(activity, getBookFavorite(), false);
            getBookFavorite().setOnClickListener(this);
        }

        Log.v("LOGCAT", "Loading image at: " + book.getImgLink());

        loadImage(activity, book.getImgLink(), getBookImage());

        if (getBookShare() != null) {
            ColorCommon.changeColor(activity, getBookShare(), false);
            getBookShare().setOnClickListener(this);

        }

        if (getBookMore() != null)
            getBookMore().setOnClickListener(this);

        itemView.setOnClickListener(this);

        // The thumb layout is always hidden for trending books.
        if (getThumbLayout() != null)
            getThumbLayout().setVisibility(View.GONE);

        // The ebook tag is shown for ebooks and hidden for the other books.
        if (getEbookTag() != null) {
            getEbookTag().setVisibility(book.isEbook() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<TrendingBook> async) {
        // Do nothing
    }
}
