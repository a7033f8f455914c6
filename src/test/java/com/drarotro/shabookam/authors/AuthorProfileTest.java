/*
 * Drives the author profile screen, reached by opening a book's detail and clicking its first
 * author row. It checks the title, biography, book list, follower count and follow button.
 * Following writes the subscription under both the author's node and the user's node and
 * subscribes to the messaging topic; unfollowing undoes all three. The second test follows two
 * authors, opens the followed authors list from the user profile, checks that a row is rebound
 * correctly, filters the list, and opens a profile from it.
 */
package com.drarotro.shabookam.authors;

import static com.drarotro.shabookam.detail.DetailSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.AuthorListActivity;
import com.drarotro.shabookam.AuthorProfileActivity;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.user.UserProfileActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: an author's profile, opened from the detail's author chip, following it, and the followed authors' list. */
@RunWith(RobolectricTestRunner.class)
public class AuthorProfileTest {

    /**
     * Returns null once a path is absent, which the unfollow checks rely on.
     */
    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    /**
     * Opens the book at position 0 of the given home list, then follows its first author row to
     * the profile.
     */
    private static AuthorProfileActivity openAuthor(MainActivity home, int cardId) {
        BookDetailActivity detail = openBook(home, cardId, 0);
        row(detail, R.id.authors_recycler_view, 0).performClick();
        return AppHost.followTo(detail, AuthorProfileActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chipOpensTheKnownProfileWhoseFollowButtonCountsAndWritesTheSubscription() throws Exception {
        MainActivity home = AppHost.home();
        // The session's uid is the key used in both subscription paths below.
        String uid = ((Session) home.getApplication()).getUid();
        AuthorProfileActivity profile = openAuthor(home, R.id.news_recycler_view);

        assertEquals("Umberto Eco", profile.getSupportActionBar().getTitle().toString());
        assertTrue(((ExpandableTextView) profile.findViewById(R.id.expand_author_biography)).getText().toString().startsWith("Semiologo"));
        AppHost.waitFor(() -> rows(profile, R.id.author_books) > 0);
        assertEquals("Umberto Eco", ((TextView) row(profile, R.id.author_books, 0).findViewById(R.id.book_authors)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.author_books_label).getVisibility());
        // The count loads asynchronously. Waiting for "0" before clicking keeps a late load from
        // overwriting the clicked value.
        AppHost.waitFor(() -> text(profile, R.id.followers_text).equals("0"));

        Button follow = profile.findViewById(R.id.action_follow);
        assertEquals(profile.getString(R.string.enable_notifications), follow.getText().toString());
        // The count and the label change at once, and are asserted without waiting; only the
        // database writes are awaited.
        follow.performClick();
        assertEquals("1", text(profile, R.id.followers_text));
        assertEquals(profile.getString(R.string.disable_notifications), follow.getText().toString());
        // The topic name is the same key as the author's node in the subscription paths.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("umbertoeco"));
        AppHost.waitFor(() -> read("subscriptions/author-subscriptions/umbertoeco/" + uid) != null);
        assertEquals("Umberto Eco", read("subscriptions/user-author-subscriptions/" + uid + "/umbertoeco/author/fullName"));

        follow.performClick();
        assertEquals("0", text(profile, R.id.followers_text));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("umbertoeco"));
        // The author's whole subscription node disappears because this user was its only entry;
        // the user's node goes too.
        AppHost.waitFor(() -> read("subscriptions/author-subscriptions/umbertoeco") == null);
        assertNull(read("subscriptions/user-author-subscriptions/" + uid));
    }

    @Test
    public void followedAuthorsListFiltersAndOpensTheProfile() throws Exception {
        MainActivity home = AppHost.home();
        // This test runs with a signed-in user.
        signIn(home);
        // Follows the first book's author from each home list. The count of 2 asserted later needs
        // these two authors to differ.
        openAuthor(home, R.id.news_recycler_view).findViewById(R.id.action_follow).performClick();
        openAuthor(home, R.id.chart_recycler_view).findViewById(R.id.action_follow).performClick();

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user_area, 0);
        UserProfileActivity userProfile = AppHost.followTo(home, UserProfileActivity.class);
        userProfile.findViewById(R.id.action_more_followed_authors).performClick();
        AuthorListActivity authors = AppHost.followTo(userProfile, AuthorListActivity.class);
        assertEquals(2, rows(authors, R.id.recycler_view));
        // The row that shows Eco's biography, rebound to Calvino, who has none, shows none.
        RecyclerView list = authors.findViewById(R.id.recycler_view);
        StaticListRecyclerAdapter<Author, ?> adapter = (StaticListRecyclerAdapter<Author, ?>) list.getAdapter();
        // The list order is not assumed: this finds the row of the author whose biography is
        // shown.
        int eco = adapter.getCurrentList().get(0).getFullName().equals("Umberto Eco") ? 0 : 1;
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(authors, R.id.recycler_view, eco));
        assertTrue(((TextView) holder.itemView.findViewById(R.id.author_biography)).getText().toString().startsWith("Semiologo"));
        ((StaticListRecyclerAdapter) adapter).onBindViewHolder(holder, 1 - eco);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.author_biography)).getText().toString());

        // The filter is typed in capitals, and one row must remain, so matching ignores case.
        filter(authors, "CALV");
        assertEquals(1, rows(authors, R.id.recycler_view));
        row(authors, R.id.recycler_view, 0).performClick();
        AuthorProfileActivity profile = AppHost.followTo(authors, AuthorProfileActivity.class);
        assertEquals("Italo Calvino", profile.getSupportActionBar().getTitle().toString());
        // Opened from the list of followed authors, the profile already offers to disable
        // notifications.
        assertEquals(profile.getString(R.string.disable_notifications), text(profile, R.id.action_follow));
    }
}
