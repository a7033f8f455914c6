/*
 * Drives the user library screens through Robolectric. Each test signs in, opens the library from
 * the profile card's "more" button and reaches the advanced search from the library's button, then
 * checks both the screens and the database paths under user-library/<uid>. The first test follows
 * one found book through adding, filtering, editing its copies, deleting with undo and starting an
 * ad. The second adds a book the search misses by hand, with a cover. The helper keeps the library
 * screen and uid in fields, so a later call within one test searches again from the same library
 * without signing in anew.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.db;
import static com.drarotro.shabookam.user.UserSteps.dialogOk;
import static com.drarotro.shabookam.user.UserSteps.rows;
import static com.drarotro.shabookam.user.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AdvancedSearchActivity;
import com.drarotro.shabookam.AdvancedSearchResultActivity;
import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.fragment.user.SetGeneralInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {

    /**
     * Key the found book's library entry is expected under: lowercased author, a dash, then
     * lowercased title, the same shape as the hand-added key in the second test.
     */
    private static final String ROSA = "umberto eco - il nome della rosa";

    private String uid;
    /**
     * Both are set by the first searchFromLibrary call; JUnit makes a new instance for each test,
     * so every test starts with both null.
     */
    private MyLibraryActivity library;

    /** Signed in, the profile's "more" of the library card, then a search from its button. */
    private AdvancedSearchResultActivity searchFromLibrary(String title) throws Exception {
        if (library == null) {
            MainActivity home = UserSteps.homeSignedIn();
            uid = UserSteps.session(home).getUid();
            UserProfileActivity profile = UserSteps.profile(home);
            profile.findViewById(R.id.action_more_my_library).performClick();
            library = AppHost.followTo(profile, MyLibraryActivity.class);
        }
        // Runs on every call, so each search starts from the library screen, whether or not it was
        // just opened.
        library.findViewById(R.id.fab).performClick();
        AdvancedSearchActivity search = AppHost.followTo(library, AdvancedSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_title_widget)).setText(title);
        search.findViewById(R.id.fab).performClick();
        return AppHost.followTo(search, AdvancedSearchResultActivity.class);
    }

    /** Job 15: add a found book with its copies, filter, change the copies, delete and undo, sell. */
    @Test
    public void addEditDeleteAndUndo() throws Exception {
        AdvancedSearchResultActivity results = searchFromLibrary("Il nome della rosa");
        // rows waits until the result list lays out exactly one row, so a search that finds more
        // or fewer books stalls here. The row's "more" opens a popup whose add-to-library entry is
        // picked, and the dialog that follows takes the count 2.
        rows(results, R.id.bookRecyclerView, 1).getChildAt(0).findViewById(R.id.book_show_more).performClick();
        UserSteps.popup(R.id.menu_add_to_library);
        dialogOk("2");
        // Numbers read back from the database compare as Long, hence 2L.
        assertEquals(2L, db("user-library/" + uid + "/" + ROSA + "/copies"));
        RecyclerView list = rows(library, R.id.items_recycler_view, 1);
        assertEquals("Il nome della rosa", text(list.getChildAt(0), R.id.book_title));
        assertEquals("2", text(list.getChildAt(0), R.id.number_of_copies));

        SearchView searchView = (SearchView) ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        // A query that matches no library book empties the list, yet the no-data layout stays
        // hidden. Clearing the query brings the row back for the steps below.
        searchView.setQuery("gatsby", false);
        rows(library, R.id.items_recycler_view, 0);
        assertEquals(View.GONE, library.findViewById(R.id.no_data_found_layout).getVisibility());
        searchView.setQuery("", false);

        rows(library, R.id.items_recycler_view, 1).getChildAt(0).findViewById(R.id.action_edit).performClick();
        AddManuallyActivity edit = AppHost.followTo(library, AddManuallyActivity.class);
        // The edit form opens filled from the stored book, so saving it with a new count of 5
        // leaves the title unchanged in the database.
        assertEquals("Umberto Eco", ((EditText) edit.findViewById(R.id.search_author_widget)).getText().toString());
        edit.findViewById(R.id.fab).performClick();
        dialogOk("5");
        assertTrue(edit.isFinishing());
        assertEquals(5L, db("user-library/" + uid + "/" + ROSA + "/copies"));
        assertEquals("Il nome della rosa", db("user-library/" + uid + "/" + ROSA + "/book/title"));

        rows(library, R.id.items_recycler_view, 1).getChildAt(0).findViewById(R.id.action_delete).performClick();
        // With its only book deleted, the whole user-library/<uid> node is gone. The snackbar's
        // action then writes the entry back with the edited 5 copies, not the first 2.
        AppHost.waitFor(() -> db("user-library/" + uid) == null);
        UserSteps.snackbarAction(library).performClick();
        AppHost.waitFor(() -> db("user-library/" + uid + "/" + ROSA) != null);
        assertEquals(5L, db("user-library/" + uid + "/" + ROSA + "/copies"));
        assertEquals("5", text(rows(library, R.id.items_recycler_view, 1).getChildAt(0), R.id.number_of_copies));

        rows(library, R.id.items_recycler_view, 1).getChildAt(0).findViewById(R.id.action_sell).performClick();
        AddOrEditAdActivity sell = AppHost.followTo(library, AddOrEditAdActivity.class);
        View general = AdWizardTest.page(sell, 1, SetGeneralInfoFragment.class);
        // The copies spinner on the ad wizard's general-info page has 5 entries, matching the 5
        // copies owned.
        assertEquals(5, ((Spinner) general.findViewById(R.id.copies_spinner)).getAdapter().getCount());
    }

    /** A book the search doesn't find is added by hand ("add manually"), with a cover picture. */
    @Test
    public void addManuallyWithACover() throws Exception {
        AdvancedSearchResultActivity results = searchFromLibrary("Diario di bordo");
        // Here the title search finds nothing, and the results screen's flnot_action button opens
        // the hand-entry form.
        results.findViewById(R.id.flnot_action).performClick();
        AddManuallyActivity add = AppHost.followTo(results, AddManuallyActivity.class);
        ((EditText) add.findViewById(R.id.search_title_widget)).setText("Diario di bordo");
        ((EditText) add.findViewById(R.id.search_author_widget)).setText("Anna Bianchi");
        add.findViewById(R.id.upload_button).performClick();
        // pickImage answers the picker that the upload button started. Waiting for the cover's
        // loading view to hide lets the upload end before saving.
        UserSteps.pickImage(add);
        AppHost.waitFor(() -> add.findViewById(R.id.book_cover_loading).getVisibility() == View.GONE);
        add.findViewById(R.id.fab).performClick();
        dialogOk("1");
        String key = "anna bianchi - diario di bordo";
        Object cover = db("user-library/" + uid + "/" + key + "/book/imgLink");
        // The cover link points into covers/ with the uid and an underscore, and the file behind
        // it must hold data.
        assertTrue(String.valueOf(cover).contains("/covers/" + uid + "_"));
        assertTrue(UserSteps.stored(cover).length() > 0);
        assertEquals(1L, db("user-library/" + uid + "/" + key + "/copies"));
        // The first test's Rosa entry is absent, showing that database contents don't carry over
        // between tests.
        assertNull(db("user-library/" + uid + "/" + ROSA));
        assertEquals("Diario di bordo", text(rows(library, R.id.items_recycler_view, 1).getChildAt(0), R.id.book_title));
    }
}
