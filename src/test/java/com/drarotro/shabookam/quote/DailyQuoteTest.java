/*
 * Drives the daily quote screen from the home drawer and checks its quote and author, the hand-off
 * of its search to the home screen, copying to the clipboard and the author's profile, for several
 * countries. The open helper navigates and then blocks until the screen's search action is
 * enabled, so every assertion reads a screen past that point. The text and clip helpers read a
 * view's text and the clipboard's first item. Each test starts from AppHost.home(), and a country
 * set through SharedPreferencesManager affects only the quote screens opened after it.
 */
package com.drarotro.shabookam.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.AuthorProfileActivity;
import com.drarotro.shabookam.DailyQuoteActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.charts.Shown;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.search.SearchTest;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quote of the day (job 10): the country's quote, its search, copy and author. */
@RunWith(RobolectricTestRunner.class)
public class DailyQuoteTest {

    private static final String ECO = "Stat rosa pristina nomine, nomina nuda tenemus.";
    private static final String AUSTEN = "It is a truth universally acknowledged, that a single man in possession of a good fortune, must be in want of a wife.";

    /**
     * The tests read the quote as soon as this returns, so the wait for the enabled search action
     * has to come before the return.
     */
    private static DailyQuoteActivity open(MainActivity home) {
        Shown.drawer(home, R.id.nav_daily_quote);
        DailyQuoteActivity daily = AppHost.followTo(home, DailyQuoteActivity.class);
        AppHost.waitFor(() -> daily.findViewById(R.id.action_search).isEnabled());
        return daily;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text of the clipboard's first item; with nothing on the clipboard the clip is
     * null and this line throws, which fails the test.
     */
    private static String clip(Activity activity) {
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip.getItemAt(0).getText().toString();
    }

    @Test
    public void showsTheCountrysQuoteAndItsSearchRunsOnTheHomeScreen() throws Exception {
        DailyQuoteActivity daily = open(AppHost.home());
        assertEquals(ECO, text(daily, R.id.quote_of_the_day));
        assertEquals("Umberto Eco", text(daily, R.id.quoteAuthors));

        daily.findViewById(R.id.action_search).performClick();
        MainActivity home = AppHost.followTo(daily, MainActivity.class);
        // The quote screen closes itself after handing the search over, so the fields checked next
        // belong to the newly started MainActivity.
        assertTrue(daily.isFinishing());
        assertEquals(ECO, text(home, R.id.textBook));
        assertEquals("Umberto Eco", text(home, R.id.authorBook));
        // The home screen starts the search after a second, and opens the results when its button's animation ends.
        SearchTest.searchOnceSpinning(home, () -> { });
        // Uses SearchTest.until rather than AppHost.waitFor, so the looper runs one task at a time
        // and the button animation can reach its end and start the results.
        SearchTest.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        AppHost.followTo(home, SearchResultActivity.class);
        // The BookStore singleton keeps the last query, and its base query and base author carry
        // the quote and its author.
        QueryResult searched = BookStore.getInstance().getQueryResult();
        assertEquals(ECO, searched.getBaseQuery());
        assertEquals("Umberto Eco", searched.getBaseAuthor());
    }

    @Test
    public void copiesTheQuoteAndOpensItsAuthor() throws Exception {
        DailyQuoteActivity daily = open(AppHost.home());
        daily.findViewById(R.id.copyClipboard).performClick();
        assertEquals(ECO, clip(daily));
        // Overwrites the clipboard first, so the check after the long press proves the long press
        // copied the quote again instead of finding the earlier copy.
        daily.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "other"));
        daily.findViewById(R.id.quote_of_the_day).performLongClick();
        assertEquals(ECO, clip(daily));

        daily.findViewById(R.id.author_picture).performClick();
        AuthorProfileActivity author = AppHost.followTo(daily, AuthorProfileActivity.class);
        // The profile screen gets its author as a serializable extra under AUTHOR_EXTRA, read back
        // here to check the full name.
        assertEquals("Umberto Eco", ((Author) author.getIntent().getSerializableExtra(AuthorProfileActivity.AUTHOR_EXTRA)).getFullName());
    }

    @Test
    public void theQuoteStaysWhenItsDailyFlagIsRemoved() throws Exception {
        DailyQuoteActivity daily = open(AppHost.home());
        // Writes false into the daily flag of the quote node for country IT while the screen is
        // open.
        FirebaseDatabase.getInstance().getReference().child("quote/IT/q1/dailyQuote").setValue(false);
        // A condition that is never true makes waitFor run the app for the full 500 ms, long
        // enough for the database change to reach the screen; the result is ignored.
        AppHost.waitFor(() -> false, 500);
        assertEquals(ECO, text(daily, R.id.quote_of_the_day));
        daily.findViewById(R.id.copyClipboard).performClick();
        assertEquals(ECO, clip(daily));
    }

    @Test
    public void spainGetsItsOwnQuote() throws Exception {
        MainActivity home = AppHost.home();
        // The country is set before the screen opens, so the quote shown is the one for ES.
        SharedPreferencesManager.getInstance(home).setCurrentCountry("ES");
        assertEquals("El que lee mucho y anda mucho, ve mucho y sabe mucho.", text(open(home), R.id.quote_of_the_day));
    }

    @Test
    public void otherCountriesGetTheDefaultQuoteWhichIsThenKeptForTheDay() throws Exception {
        MainActivity home = AppHost.home();
        SharedPreferencesManager.getInstance(home).setCurrentCountry("DE");
        // A country with no quote of its own gets the default one.
        assertEquals(AUSTEN, text(open(home), R.id.quote_of_the_day));
        SharedPreferencesManager.getInstance(home).setCurrentCountry("IT");
        // Back on IT in the same test, the default quote shown first is still there, so the quote
        // picked earlier that day is kept even though IT has its own.
        assertEquals(AUSTEN, text(open(home), R.id.quote_of_the_day));
    }
}
