/*
 * Shows a Book as a card and handles taps on its parts. bindToModel first stores the activity,
 * session, language and book in the base class, because the getters and click handlers read them
 * later. It then fills the optional views and lines the book's favorite flag up with CacheManager.
 * onClick toggles the favorite, opens the detail screen, or builds a popup menu. onMenuItemClick
 * gives that menu's choices to the base class first and handles sharing itself.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.drarotro.shabookam.utils.StringUtils;

public class BookCardViewHolder extends BaseBookViewHolder<Book> implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    public BookCardViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindToModel(Book model, Activity activity) {
        // These must be set before anything below calls getBook() or getActivity(), and before any
        // click arrives.
        setActivity(activity);
        setSession((Session) activity.getApplication());
        setCurrentLanguage(StringUtils.getDefaultLanguage());
        setBook(model);

        // Favorite, more, price and editor views may be absent from the layout, so each is checked
        // for null. Title and image are used without a check.
        if (getBookFavorite() != null) {
            getBookFavorite().setOnClickListener(this);
        }

        getBookImage().setOnClickListener(this);

        if (getBookMore() != null) {
            getBookMore().setOnClickListener(this);
        }

        itemView.setOnClickListener(this);
        getBookTitle().setText(getBook().getTitle());
        if (getBookPrice() != null) {
            getBookPrice().setText(getBook().getPrice());
        }
        if (getBookEditor() != null) {
            getBookEditor().setText(getBook().getPublisher());
        }
        // The cache manager has to be set here, before the favorite check below and before onClick
        // toggles favorites.
        setCacheManager(CacheManager.getInstance(activity));
        loadImage(activity, getBook().getImgLink(), getBookImage());
        // The cached state wins. If the cache says favorite but the model says not, the model is
        // toggled to favorite.
        if (getCacheManager().isFavoriteBook(getBook()) != getBook().isFavorite()) {
            getBook().toggleFavorite();
        }
        if (getBookFavorite() != null) {
            if (getBook().isFavorite()) {
                getBookFavorite().setImageResource(R.drawable.ic_favorite_white_36dp);
            } else {
                getBookFavorite().setImageResource(R.drawable.ic_favorite_border_white_36dp);
            }
            ColorCommon.changeColor(activity, getBookFavorite(), false);
        }
    }

    @Override
    public void onItemRemoved(FirebaseAsync<Book> async) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.book_add_to_favorites:
                // The model and the cache are both flipped, so they stay equal after the click.
                // The icon is then redrawn from the new model value.
                getBook().toggleFavorite();
                getCacheManager().toggleFavorite(getBook());
                if (getBookFavorite() != null) {
                    if (getBook().isFavorite()) {
                        getBookFavorite().setImageResource(R.drawable.ic_favorite_white_36dp);
                    } else {
                        getBookFavorite().setImageResource(R.drawable.ic_favorite_border_white_36dp);
                    }
                    ColorCommon.changeColor(getActivity(), getBookFavorite(), false);
                }
                break;
            // A tap on the row and a tap on the image open the same detail screen.
            case R.id.book_root_view:
            case R.id.book_image:
                startDetailActivity(true);
                break;
            case R.id.book_show_more:
                // A fresh popup is built on each tap and anchored to the more button. It is stored
                // so that onMenuItemClick can dismiss it.
                setIconizedMenu(new PopupMenu(getActivity(), getBookMore()));
                getIconizedMenu().setOnMenuItemClickListener(this);
                getIconizedMenu().getMenuInflater().inflate(R.menu.book_card_popup_menu, getIconizedMenu().getMenu());
                int size = getIconizedMenu().getMenu().size();
                for (int i = 0; i < size; i++) {
                    MenuItem item = getIconizedMenu().getMenu().getItem(i);
                    // Searching by publisher or by author makes no sense without a value, so those
                    // entries are hidden when the text is null or empty.
                    if (item.getItemId() == R.id.menu_search_publisher && TextUtils.isEmpty(getBook().getPublisher())) {
                        item.setVisible(false);
                    }
                    if (item.getItemId() == R.id.menu_search_author && TextUtils.isEmpty(getBook().getPrintableAuthors())) {
                        item.setVisible(false);
                    }
                    // The notifications entry gets its title from the book's subscription state in
                    // the cache.
                    if (item.getItemId() == R.id.menu_toggle_notifications) {
                        InstabookUtility.INSTANCE.updateSubscribeTitle( getCacheManager(), getBook(), item);
                    }
                }
                getIconizedMenu().show();
                break;
        }
    }

    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        // The base class sees the item first. Only when it does not consume it is share checked
        // here.
        boolean consumed = super.onMenuItemClick(menuItem);
        if (!consumed) {
            int id = menuItem.getItemId();
            if (id == R.id.menu_share) {
                ActionCommon.shareBook(getBook(), getActivity(), MainActivity.class.getSimpleName());
                consumed = true;
            }
            // Reached only when the base class did not consume the item. This covers share and any
            // other item, and the menu closes in each case.
            getIconizedMenu().dismiss();
        }
        return consumed;
    }
}
