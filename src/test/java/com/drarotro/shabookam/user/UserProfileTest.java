/*
 * Checks the user profile screen: its cards filled from data stored for the user, its "more"
 * buttons and new-item menu, and changing, removing or failing to upload the profile photo. Data
 * is written straight through the app's firebase managers while signed out, then read back from
 * the cards after signing in. Photos go through the picker answered by UserSteps.pickImage to
 * storage files under the app's files folder. Lists are measured on a tall screen through laid, so
 * their rows exist before they are read.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.db;
import static com.drarotro.shabookam.user.UserSteps.dialogOk;
import static com.drarotro.shabookam.user.UserSteps.laid;
import static com.drarotro.shabookam.user.UserSteps.session;
import static com.drarotro.shabookam.user.UserSteps.signIn;
import static com.drarotro.shabookam.user.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarotro.shabookam.AdvancedSearchActivity;
import com.drarotro.shabookam.AuthorListActivity;
import com.drarotro.shabookam.BookListActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.firebase.UserFavoritesManager;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.firebase.UserSearchesManager;
import com.drarotro.shabookam.firebase.UserSubscriptionsManager;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * Job 14: what a user stored from another device (favorites, searches, follows, library, ads)
     * fills the profile's cards once they sign in here; each "more" opens its list.
     */
    @Test
    public void cardsShowTheSignedInUsersData() throws Exception {
        MainActivity home = UserSteps.homeSignedIn();
        String uid = session(home).getUid();
        // Signing out before writing means the profile can only show this data by loading it at
        // the later sign-in.
        UserSteps.signOut(home);
        String country = SharedPreferencesManager.getInstance(home).getCurrentCountry();
        Book book = new Book();
        book.setTitle("Il barone rampante");
        book.setAuthors(new ArrayList<>(Collections.singletonList("Italo Calvino")));
        // Each manager call keys the data by the uid, and favorites and searches also by the
        // current country.
        UserFavoritesManager.addFavorite(uid, country, book);
        QueryResult query = new QueryResult();
        query.setBaseQuery("rosa");
        query.setBaseAuthor("");
        query.setDate(new Date());
        UserSearchesManager.addSearch(uid, country, query);
        UserSubscriptionsManager.addBookSubscription(uid, book);
        Author author = new Author();
        author.setFullName("Italo Calvino");
        UserSubscriptionsManager.addAuthorSubscription(uid, author);
        LibraryItem item = new LibraryItem();
        item.setBook(book);
        item.setCopies(3);
        UserManager.addToLibrary(uid, item);
        // ad-1 is an ad already in the database; it is loaded and written as this user's ad, and
        // the wait holds until the write lands under sell/user-selling-ad/<uid>.
        SellingAdManager.loadAd("ad-1", ad -> SellingAdManager.writeSellingAd(ad, uid));
        AppHost.waitFor(() -> db("sell/user-selling-ad/" + uid) != null);

        signIn(home, "anna@example.com", "secret1");
        UserProfileActivity profile = UserSteps.profile(home);
        // Waiting for the ads card to show gives the profile's loads time to finish before the
        // cards are read.
        AppHost.waitFor(() -> profile.findViewById(R.id.my_ads_card).getVisibility() == View.VISIBLE);
        View root = profile.getWindow().getDecorView();
        assertEquals("anna@example.com", text(root, R.id.user_email));
        assertEquals("Il barone rampante", text(laid(root, R.id.favorites_recycler_view).getChildAt(0), R.id.book_title));
        assertEquals("Il barone rampante", text(laid(root, R.id.my_library_recycler_view).getChildAt(0), R.id.book_title));
        // The ad row shows the title of the loaded ad-1, which this test never set.
        assertEquals("Il pendolo di Foucault", text(laid(root, R.id.my_ads_recycler_view).getChildAt(0), R.id.book_title));
        assertEquals(1, laid(root, R.id.recent_searches_recycler_view).getChildCount());
        // The follow cards show counts, not rows: one book and one author followed.
        assertEquals("1", text(root, R.id.followed_books));
        assertEquals("1", text(root, R.id.followed_authors));

        Object[][] more = {{R.id.action_more_favorites, FavoritesActivity.class},
                {R.id.action_more_recent_searches, SavedQueriesActivity.class},
                {R.id.action_more_followed_books, BookListActivity.class},
                {R.id.action_more_followed_authors, AuthorListActivity.class},
                {R.id.action_more_my_library, MyLibraryActivity.class},
                {R.id.action_more_my_ads, MyActiveAdsActivity.class}};
        for (Object[] entry : more) {
            profile.findViewById((Integer) entry[0]).performClick();
            // Each button must start exactly its class, since getClass() is compared rather than
            // using instanceof.
            assertTrue(AppHost.next(profile).getClass() == entry[1]);
        }
        profile.findViewById(R.id.new_item_fab).performClick();
        UserSteps.popup(0);
        // Signed in, the popup entry with id 0 opens the ad editor, and the entry with id 1 opens
        // the advanced search.
        assertTrue(AppHost.next(profile) instanceof AddOrEditAdActivity);
        profile.findViewById(R.id.new_item_fab).performClick();
        UserSteps.popup(1);
        assertTrue(AppHost.next(profile) instanceof AdvancedSearchActivity);
    }

    /**
     * The photo: picked, uploaded to pictures/<uid>.jpg and stored on the user; removed with a long
     * press; and a user whose stored photo is not an http address signs in again.
     */
    @Test
    public void changeAndRemoveThePhoto() throws Exception {
        MainActivity home = UserSteps.homeSignedIn();
        String uid = session(home).getUid();
        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.fab).performClick();
        UserSteps.pickImage(profile);
        // The picked image is uploaded and its URL saved on the user; the wait ends when photoUrl
        // first appears.
        AppHost.waitFor(() -> db("users/" + uid + "/photoUrl") != null);
        Object photoUrl = db("users/" + uid + "/photoUrl");
        assertTrue(String.valueOf(photoUrl).endsWith("/pictures/" + uid + ".jpg"));
        assertTrue(UserSteps.stored(photoUrl).length() > 0);
        // The session's user holds the same URL as the database.
        assertEquals(photoUrl, session(home).getCurrentUser().getPhotoUrl());

        profile.findViewById(R.id.user_picture).performLongClick();
        // The removal dialog takes no input, only its positive button. Removal leaves an empty
        // string in photoUrl rather than deleting the field.
        dialogOk(null);
        AppHost.waitFor(() -> "".equals(db("users/" + uid + "/photoUrl")));

        UserSteps.signOut(home);
        signIn(home, "anna@example.com", "secret1");
        assertEquals(home.getString(R.string.welcome_back_user, "anna@example.com"), ShadowToast.getTextOfLatestToast());
        // The empty photoUrl survives a sign-out and sign-in, and the returning user still gets
        // the welcome-back toast.
        assertEquals("", session(home).getCurrentUser().getPhotoUrl());
    }

    /** A new user's photo upload fails, then its download URL does: the spinner goes, no photo is stored. */
    @Test
    public void aFailedPhotoUploadLeavesTheUserWithoutAPhoto() throws Exception {
        MainActivity home = UserSteps.homeSignedIn();
        String uid = session(home).getUid();
        UserProfileActivity profile = UserSteps.profile(home);
        View spinner = profile.findViewById(R.id.uploading_user_picture);
        // A file stands where the storage would put the pictures folder, so the upload fails.
        File pictures = new File(profile.getFilesDir(), "firebase-storage/pictures");
        // mkdirs creates the storage folder so that createNewFile can put a plain file named
        // pictures there; true shows it did not exist yet.
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());
        profile.findViewById(R.id.fab).performClick();
        UserSteps.pickImage(profile);
        // The failed upload still hides the spinner.
        AppHost.waitFor(() -> spinner.getVisibility() == View.GONE);

        // The upload is stored, but its file is gone by the time the download URL is asked for.
        assertTrue(pictures.delete());
        profile.findViewById(R.id.fab).performClick();
        UserSteps.pickImage(profile);
        // The second upload's file is in the folder created this time. Deleting it while the
        // spinner still shows means the download URL is asked for after the file is gone.
        assertTrue(new File(pictures, uid + ".jpg").delete());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        AppHost.waitFor(() -> spinner.getVisibility() == View.GONE);
        // Neither failure writes photoUrl, so it is absent, unlike the empty string a removal
        // leaves.
        assertEquals(null, db("users/" + uid + "/photoUrl"));
    }
}
