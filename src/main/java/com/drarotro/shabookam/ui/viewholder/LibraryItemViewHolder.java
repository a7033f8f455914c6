/*
 * Binds one library entry (a book plus its copy count) to a card and routes every tap on it.
 * bindToModel fills the card from the item's book through bindToBook, which makes this holder the
 * click listener for the card and for the favorite, share, more, edit, delete and sell buttons.
 * onClick then dispatches on the tapped view's id, and the popup opened from the more button
 * reports back through onMenuItemClick. Deletion is not done here: the card hands the item to the
 * callback stored by onItemRemoved, so that callback must be registered before the delete button
 * is pressed.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.user.AddManuallyActivity;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.StringUtils;

public class LibraryItemViewHolder extends BaseBookViewHolder<LibraryItem> {
    /**
     * Item bound most recently; the edit, sell and delete actions read it, so it must be set
     * before any click arrives.
     */
    private LibraryItem libraryItem;
    private TextView numberOfCopies;
    private Button actionEdit;
    private Button actionDelete;
    private Button actionSell;

    private FirebaseAsync<LibraryItem> callback;

    public LibraryItemViewHolder(View itemView) {
        super(itemView);

        actionEdit = itemView.findViewById(R.id.action_edit);
        actionDelete = itemView.findViewById(R.id.action_delete);
        actionSell = itemView.findViewById(R.id.action_sell);
        numberOfCopies = itemView.findViewById(R.id.number_of_copies);
    }

    @Override
    public void bindToModel(LibraryItem libraryItem, Activity activity) {
        // The tag lets code that holds only the view recover the bound item.
        itemView.setTag(libraryItem);
        Book book = libraryItem.getBook();
        // With no book the card keeps whatever texts and listeners a previous binding left, and
        // only the tag, item and copy count are updated.
        if (book != null) {
            bindToBook(book, activity);
        }
        this.libraryItem = libraryItem;

        if (numberOfCopies != null) {
            numberOfCopies.setText(String.valueOf(libraryItem.getCopies()));
        }
    }

    private void bindToBook(Book book, Activity activity) {
        // Activity, session and language are set first because the base class helpers used below
        // read them.
        setActivity(activity);
        setSession((Session) activity.getApplication());
        setCurrentLanguage(StringUtils.getDefaultLanguage());

        setBook(book);
        book.addObserver(this);

        // show the main info of the book into the card
        getBookTitle().setText(book.getTitle());
        if (getBookAuthors() != null) {
            getBookAuthors().setText(book.getPrintableAuthors());
        }
        if (getBookEditor() != null) {
            getBookEditor().setText(book.getPublisher());
        }

        setCacheManager(CacheManager.getInstance(activity));
        // The cache decides the favorite state: when it disagrees with the book's flag the book is
        // toggled to match before the icon is drawn, e.g. a book cached as favorite but flagged
        // false becomes true.
        if(getCacheManager().isFavoriteBook(book)!= book.isFavorite()){
            book.toggleFavorite();
        }
        manageFavorite();

        if (getBookFavorite() != null) {
            ColorCommon.changeColor(activity, getBookFavorite(), false);
            getBookFavorite().setOnClickListener(this);
        }

        if (getBookShare() != null) {
            ColorCommon.changeColor(activity, getBookShare(), false);
            getBookShare().setOnClickListener(this);
        }

        // get the path of the image and load it into the card
        loadImage(activity, book.getImgLink(), getBookImage());

        if (getBookMore() != null) {
            // Same test as the popup filter in onClick: with no publisher and no authors both
            // search entries would be hidden, so the button itself is removed.
            if (TextUtils.isEmpty(book.getPublisher()) && book.getAuthors().isEmpty()) {
                // remove the button if there is no information about the authors and the publisher
                getBookMore().setVisibility(View.GONE);
            } else {
                getBookMore().setOnClickListener(this);
            }
        }

        // Registering this holder on the root and the action buttons sends all of their taps to
        // onClick.
        itemView.setOnClickListener(this);
        if (actionDelete != null) {
            actionDelete.setOnClickListener(this);
        }
        if (actionEdit != null) {
            actionEdit.setOnClickListener(this);
        }

        if (actionSell != null) {
            actionSell.setOnClickListener(this);
        }

        if (getEbookTag() != null) {
            if (book.isEbook()) {
                getEbookTag().setVisibility(View.VISIBLE);
            } else {
                getEbookTag().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one action; ids not listed fall through with no effect.
        switch (view.getId()) {
            case R.id.book_root_view:
                startDetailActivity(false);
                break;
            case R.id.book_share:
                // The activity's simple class name is passed along as the share caller.
                String caller = getActivity().getClass().getSimpleName();
                ActionCommon.shareBook(getBook(), getActivity(), caller);
                break;
            case R.id.book_show_more:
                setIconizedMenu(new PopupMenu(getActivity(), getBookMore()));
                getIconizedMenu().setOnMenuItemClickListener(this);
                getIconizedMenu().getMenuInflater().inflate(R.menu.book_library_popup_menu, getIconizedMenu().getMenu());

                // remove menu's item if there are not information about authors and publisher
                int menuSize = getIconizedMenu().getMenu().size();
                MenuItem menuItem;
                // Hiding keeps the menu size fixed, so menuSize stays valid for the whole loop;
                // e.g. with an empty publisher and two authors only the publisher search entry is
                // hidden.
                for (int i = 0 ; i < menuSize ; i++) {
                    menuItem = getIconizedMenu().getMenu().getItem(i);
                    if(menuItem.getItemId() == R.id.menu_search_publisher && TextUtils.isEmpty(getBook().getPublisher())) {
                        menuItem.setVisible(false);
                    }
                    if (menuItem.getItemId() == R.id.menu_search_author && getBook().getAuthors().isEmpty()) {
                        menuItem.setVisible(false);
                    }
                }
                getIconizedMenu().show();
                break;
            case R.id.book_add_to_favorites:
                if (getBookFavorite() != null) {
                    // The book flag and the cache are both toggled so the next bindToBook finds
                    // them in agreement, then the icon is picked from the new state.
                    getBook().toggleFavorite();
                    getCacheManager().toggleFavorite(getBook());
                    if(getBook().isFavorite()){
                        getBookFavorite().setImageResource(R.drawable.ic_favorite_white_36dp);
                    }else{
                        getBookFavorite().setImageResource(R.drawable.ic_favorite_border_white_36dp);
                    }
                    ColorCommon.changeColor(getActivity(), getBookFavorite(), false);
                }
                break;
            case R.id.action_delete:
                // Hands the item to the callback registered through onItemRemoved, which must have
                // been called earlier.
                callback.callback(libraryItem);
                break;
            case R.id.action_edit:
                Intent editIntent = new Intent(getActivity(), AddManuallyActivity.class);
                // The whole item goes into the intent under the edit screen's extra key so the
                // form can be filled from it.
                editIntent.putExtra(AddManuallyActivity.Companion.getLIBRARY_ITEM_EXTRA(), libraryItem);
                getActivity().startActivity(editIntent);
                break;
            case R.id.action_sell:
                // The sell ad is started from the item's book together with its copy count.
                ActionCommon.postAd(getActivity(), libraryItem.getBook(),true, libraryItem.getCopies());
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the three handled entries report the click as consumed; any other id returns false,
        // and the menu is dismissed either way.
        boolean retValue = false;
        switch (menuItem.getItemId()) {
            case R.id.menu_search_publisher:
                searchPublisher();
                retValue = true;
                break;
            case R.id.menu_search_author:
                searchAuthor();
                retValue = true;
                break;
            case R.id.menu_add_to_library:
                addToLibrary();
                retValue = true;
                break;
        }
        getIconizedMenu().dismiss();
        return retValue;
    }

    @Override
    public void onItemRemoved(FirebaseAsync<LibraryItem> callback) {
        this.callback = callback;
    }
}
