/*
 * Shows a Book in a list row and lets the user vote on it from search results. The thumb-vote
 * layout is shown only inside SearchResultActivity, only when the current base query is non-empty,
 * and only while the user has not voted. Binding also stores the activity, session, language and
 * book in the base class for later clicks. It registers as an observer of the book, fills the
 * optional views and lines the favorite flag up with CacheManager. A thumb tap hides the thumb
 * layout, writes a +1 or -1 vote and thanks the user in a Snackbar.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.BookVoteManager;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.android.material.snackbar.Snackbar;

public class BookViewHolder extends BaseBookViewHolder<Book> {

    public BookViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindToModel(Book book, Activity activity) {
        bindToBook(book, activity);
    }

    @Override
    public void onClick(View view) {
        // The base class handles the tap first. This switch adds voting and opening the detail
        // screen.
        super.onClick(view);
        switch (view.getId()) {
            // The thumbs are hidden right away, so the same row cannot vote twice before it is
            // bound again.
            case R.id.book_thumb_up_button:
                if (getThumbLayout() != null) {
                    getThumbLayout().setVisibility(View.GONE);
                }
                writeNewVote(1);
                showSnackbar();
                break;
            case R.id.book_thumb_down_button:
                if (getThumbLayout() != null) {
                    getThumbLayout().setVisibility(View.GONE);
                }
                writeNewVote(-1);
                showSnackbar();
                break;
            case R.id.book_root_view:
            case R.id.book_image:
                startDetailActivity(true);
                break;
        }
    }

    private void showSnackbar() {
        Snackbar.make(itemView, R.string.thanks_for_your_vote, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onItemRemoved(FirebaseAsync<Book> async) {

    }

    /**
     * The vote is filed under a Firebase path built from the current search's base query. It uses
     * the session and language stored during binding, so it only works after bindToBook.
     */
    private void writeNewVote(int voteValue) {
        String query = StringUtils.generateFirebasePath(BookStore.getInstance().getQueryResult().getBaseQuery());
        final String userId = getSession().getUid();
        BookVoteManager.writeNewVote(getBook(), query, voteValue, userId, getActivity(), getCurrentLanguage());
    }

    private void bindToBook(Book book, Activity activity) {
        setActivity(activity);

        // For example, in SearchResultActivity with base query "x" and a book the user has not
        // voted on, the thumbs show. Every other combination hides them.
        if (activity instanceof SearchResultActivity) {
            String baseQuery = BookStore.getInstance().getQueryResult().getBaseQuery();
            if (baseQuery != null && !baseQuery.isEmpty()) {
                if (book.userHasVoted()) {
                    if (getThumbLayout() != null) {
                        getThumbLayout().setVisibility(View.GONE);
                    }
                } else {
                    if (getThumbLayout() != null) {
                        getThumbLayout().setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (getThumbLayout() != null) {
                    getThumbLayout().setVisibility(View.GONE);
                }
            }
        } else {
            if (getThumbLayout() != null) {
                getThumbLayout().setVisibility(View.GONE);
            }
        }

        // The session and language are set after the thumb decision, which does not need them, but
        // before any vote can be written.
        setSession((Session) activity.getApplication());
        setCurrentLanguage(StringUtils.getDefaultLanguage());
        setBook(book);
        book.addObserver(this);
        getBookTitle().setText(book.getTitle());

        if (getBookAuthors() != null) {
            getBookAuthors().setText(book.getPrintableAuthors());
        }

        if (getBookPosition() != null) {
            // The position label shows only when the book has a non-empty position. Otherwise it
            // is hidden, so text from a recycled row never shows.
            if (book.getPosition() != null && !book.getPosition().isEmpty()) {
                getBookPosition().setText(book.getPosition());
                getBookPosition().setVisibility(View.VISIBLE);
            } else {
                getBookPosition().setVisibility(View.GONE);
            }
        }

        if (getBookPrice() != null) {
            getBookPrice().setText(book.getPrice());
        }

        if (getBookEditor() != null) {
            getBookEditor().setText(book.getPublisher());
        }

        setCacheManager(CacheManager.getInstance(activity));
        if (getBookFavorite() != null) {
            // The cache wins. A disagreement toggles the model before the icon is drawn.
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

        Log.v("LOGCAT", "Loading image at: " + book.getImgLink());
        loadImage(activity, book.getImgLink(), getBookImage());
        if (getBookMore() != null) {
            getBookMore().setOnClickListener(this);
        }
        itemView.setOnClickListener(this);

        if (getThumbLayout() != null) {
            // Listeners are attached only when both thumb buttons exist, so a layout with just one
            // gets neither.
            if (getThumbUp() != null && getThumbDown() != null) {
                getThumbUp().setOnClickListener(this);
                getThumbDown().setOnClickListener(this);
            }
        }

        // Shown for an ebook and hidden otherwise, whatever a previous bind left.
        if (getEbookTag() != null) {
            getEbookTag().setVisibility(book.isEbook() ? View.VISIBLE : View.GONE);
        }
    }
}
