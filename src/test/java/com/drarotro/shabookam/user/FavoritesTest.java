/*
 * Marks favorites from two places, the detail screen's menu and the heart on a home card, and
 * waits for each under the user's favorites path for the current country. It then opens the
 * favorites list to check filtering and to unmark both books, ending on the empty layout with
 * nothing left at that path. Last, destroying the list must restore the book store's observer
 * count taken before the list opened.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.detail.DetailSteps.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: favorites toggled from the detail's menu and a card's heart, listed, filtered and removed in FavoritesActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private static String title(FavoritesActivity favorites, int position) {
        // The title shown in the row at the given position.
        return ((TextView) row(favorites, R.id.bookRecyclerView, position).findViewById(R.id.book_title)).getText().toString();
    }

    @Test
    public void favoritesFromTheDetailAndACardAreListedFilteredAndRemovedThere() throws Exception {
        MainActivity home = AppHost.home();
        // Favorites are kept under the user's uid and the country from shared preferences; the
        // trailing slash lets book keys be appended.
        String favorites = "user-favorites/" + ((Session) home.getApplication()).getUid() + "/"
                + SharedPreferencesManager.getInstance(home).getCurrentCountry() + "/";
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);
        // The menu item is passed straight to onOptionsItemSelected instead of being clicked.
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_favorite));
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(favorites + "umberto eco - il nome della rosa") != null);
        row(home, R.id.news_recycler_view, 1).findViewById(R.id.book_add_to_favorites).performClick();
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(favorites + "umberto eco - il pendolo di foucault") != null);

        // Observer count before the list opens, compared after the list is destroyed.
        int observers = BookStore.getInstance().countObservers();
        home.findViewById(R.id.action_more_favorites).performClick();
        FavoritesActivity list = AppHost.followTo(home, FavoritesActivity.class);
        assertEquals(2, rows(list, R.id.bookRecyclerView));
        filter(list, "Pendolo");
        assertEquals(1, rows(list, R.id.bookRecyclerView));
        assertEquals("Il pendolo di Foucault", title(list, 0));
        // An empty filter brings both rows back.
        filter(list, "");
        assertEquals(2, rows(list, R.id.bookRecyclerView));

        // Row order is not fixed, so the row of the first book is found by its title.
        int rosa = title(list, 0).equals("Il nome della rosa") ? 0 : 1;
        row(list, R.id.bookRecyclerView, rosa).findViewById(R.id.book_add_to_favorites).performClick();
        AppHost.waitFor(() -> rows(list, R.id.bookRecyclerView) == 1);
        assertEquals("Il pendolo di Foucault", title(list, 0));
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(favorites + "umberto eco - il nome della rosa") == null);

        row(list, R.id.bookRecyclerView, 0).findViewById(R.id.book_add_to_favorites).performClick();
        AppHost.waitFor(() -> rows(list, R.id.bookRecyclerView) == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_data_found_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.data_found_layout).getVisibility());
        // With the last favorite removed, nothing remains at the country path.
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(favorites) == null);

        // Closed, the list is no longer held by the book store.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        assertEquals(observers, BookStore.getInstance().countObservers());
    }
}
