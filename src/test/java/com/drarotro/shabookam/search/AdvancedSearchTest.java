/*
 * Exercises the advanced search form and its results screen. The form is reached either from the
 * home drawer, or after signing in, from the add button of the library reached through the user
 * area. The search helper fills one field, taps the form's action button and follows to
 * AdvancedSearchResultActivity. The form field is the state the tests share: each path to the form
 * sets it, and search reads it. Results are checked through the list adapter's count, the text
 * Shown.text collects from the list, the data and no-data layouts, the add-by-hand offer that
 * appears only after the library path, and the tutorial flag kept in shared preferences.
 */
package com.drarotro.shabookam.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AdvancedSearchActivity;
import com.drarotro.shabookam.AdvancedSearchResultActivity;
import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.drarotro.shabookam.charts.Shown;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.user.AddManuallyActivity;
import com.drarotro.shabookam.user.MyLibraryActivity;
import com.drarotro.shabookam.user.UserProfileActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Advanced search (job 9): the drawer's form, the Books search with its fields, the results screen. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {

    /**
     * Set by openTheFormFromTheDrawer or by the library path, and read by search, so one of them
     * must run before search.
     */
    private AdvancedSearchActivity form;

    private void openTheFormFromTheDrawer() throws Exception {
        MainActivity home = AppHost.home();
        Shown.drawer(home, R.id.nav_advanced_search);
        form = AppHost.followTo(home, AdvancedSearchActivity.class);
    }

    /**
     * Fills only the given field and leaves the others empty, so each search runs on a single
     * criterion.
     */
    private AdvancedSearchResultActivity search(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
        form.findViewById(R.id.fab).performClick();
        return AppHost.followTo(form, AdvancedSearchResultActivity.class);
    }

    private static RecyclerView list(AdvancedSearchResultActivity results) {
        return results.findViewById(R.id.bookRecyclerView);
    }

    @Test
    public void byAuthorListsTheAuthorsBooks() throws Exception {
        openTheFormFromTheDrawer();
        AdvancedSearchResultActivity results = search(R.id.search_author_widget, "Calvino");
        String shown = Shown.text(list(results));
        for (String title : new String[]{"Il barone rampante", "Il visconte dimezzato", "Il cavaliere inesistente",
                "Le città invisibili", "Se una notte d'inverno un viaggiatore"}) {
            assertTrue(shown, shown.contains(title));
        }
        // Exactly five books match, so the five titles above are the whole list.
        assertEquals(5, list(results).getAdapter().getItemCount());
        // Opened from the drawer, the results carry MainActivity as their parent in the intent
        // extra.
        assertEquals("MainActivity", results.getIntent().getStringExtra("parent_activity_extra"));
        // From the drawer the add-by-hand offer is never put on the screen, so its view is absent,
        // not just hidden.
        assertNull(results.findViewById(R.id.flnot_layout));
    }

    @Test
    public void fromTheLibraryTheResultsOfferToAddABookByHand() throws Exception {
        MainActivity home = AppHost.home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.toggle_login_button).performClick();
        SignInGeneralActivity signIn = AppHost.followTo(home, SignInGeneralActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("reader@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The sign-in screen finishing is the sign that the user is signed in, which the user area
        // opened next depends on.
        AppHost.waitFor(signIn::isFinishing);
        Shown.drawer(home, R.id.nav_user_area);
        UserProfileActivity profile = AppHost.followTo(home, UserProfileActivity.class);
        profile.findViewById(R.id.action_more_my_library).performClick();
        MyLibraryActivity library = AppHost.followTo(profile, MyLibraryActivity.class);
        library.findViewById(R.id.fab).performClick();
        form = AppHost.followTo(library, AdvancedSearchActivity.class);
        AdvancedSearchResultActivity results = search(R.id.search_author_widget, "Calvino");
        // The offer slides down; a tap on it unfolds its text and action.
        View offer = results.findViewById(R.id.flnot_layout);
        // Advances the main looper's clock by 1.5 s so the slide-down animation has ended before
        // isShown is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(offer.isShown());
        offer.performClick();
        // The same wait lets the unfolding finish before the action button is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Button addManually = results.findViewById(R.id.flnot_action);
        assertTrue(addManually.isShown());
        assertEquals(results.getString(R.string.add_manually), addManually.getText().toString());
        addManually.performClick();
        // Taking the offer closes the results and starts AddManuallyActivity in their place.
        assertTrue(results.isFinishing());
        assertEquals(AddManuallyActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void byIsbnListsThatBookAlone() throws Exception {
        openTheFormFromTheDrawer();
        AdvancedSearchResultActivity results = search(R.id.search_isbn_widget, "9791200013709");
        // An ISBN names one edition, so the list holds a single book.
        assertEquals(1, list(results).getAdapter().getItemCount());
        assertTrue(Shown.text(list(results)).contains("Se questo è un uomo"));
        // With a match, the no-data layout is gone.
        assertEquals(View.GONE, results.findViewById(R.id.no_data_found_layout).getVisibility());
    }

    @Test
    public void anEmptyFormSearchesNothingAndNoMatchShowsTheEmptyMessage() throws Exception {
        openTheFormFromTheDrawer();
        form.findViewById(R.id.fab).performClick();
        // An empty form starts no activity; waitFor gives false here because nothing was started
        // within 2 s.
        assertFalse(AppHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 2_000));
        // A valid-looking ISBN that matches no book still opens the results screen, which then
        // shows the empty message.
        AdvancedSearchResultActivity results = search(R.id.search_isbn_widget, "9780000000000");
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_data_found_layout).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.data_found_layout).getVisibility());
        assertEquals(results.getString(R.string.no_result_found),
                ((TextView) results.findViewById(R.id.no_data_found_text)).getText().toString());
    }

    @Test
    public void theResultsFilterAndTheTutorialIsDismissedForGood() throws Exception {
        openTheFormFromTheDrawer();
        AdvancedSearchResultActivity results = search(R.id.search_author_widget, "Calvino");
        // The tutorial shows on the first results; dismissing it hides it and clears the flag in
        // shared preferences, so later results skip it.
        assertEquals(View.VISIBLE, results.findViewById(R.id.tutorialMainView).getVisibility());
        results.findViewById(R.id.dismissTutorial).performClick();
        assertEquals(View.GONE, results.findViewById(R.id.tutorialMainView).getVisibility());
        assertFalse(SharedPreferencesManager.getInstance(results).isShowSearchResultTutorial());

        SearchView searchView = (SearchView) ((Toolbar) results.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The search view has to be expanded through its button before a query typed into it
        // filters the list.
        searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        searchView.setQuery("Romanzo", false);
        String shown = Shown.text(list(results));
        // The filter narrows the five books to three without a new search, and clearing it
        // restores all five.
        assertEquals(3, list(results).getAdapter().getItemCount());
        assertTrue(shown, shown.contains("Il barone rampante") && !shown.contains("Il visconte dimezzato"));
        searchView.setQuery("", false);
        assertEquals(5, list(results).getAdapter().getItemCount());
    }
}
