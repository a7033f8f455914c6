/*
 * Checks the settings list row by row, starting from the home screen's drawer. The helpers open,
 * row and settle are public and static because PurchasesTest and ShakeTest drive the same screen.
 * row lays the list out tall enough to bind every row and then finds one by its title from the
 * settings_titles array. Each test opens a fresh settings screen and checks the row's effect in
 * preferences, in BookStore, in the Firebase database or in the activities it starts.
 */
package com.drarotro.shabookam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InAppPurchasesActivity;
import com.drarotro.shabookam.InternalBrowserActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SettingsActivity;
import com.drarotro.shabookam.SplashScreenActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The settings list, opened from the drawer: each row does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the home screen's drawer. */
    public static SettingsActivity open(MainActivity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer item starts the activity, and followTo returns the started SettingsActivity.
        return AppHost.followTo(home, SettingsActivity.class);
    }

    /** The row at the given position (0 country ... 11 bug report), found by its title. */
    public static View row(Activity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        // A 10000 px tall exact measure makes the RecyclerView bind all rows as children. Without
        // it, later positions such as 11 may not be laid out and could not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        // The title is looked up by index in settings_titles, so position here means index in that
        // array, not child index.
        String title = settings.getResources().getStringArray(R.array.settings_titles)[position];
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.title_edit_text);
            // A child must have both a description view and a matching title, so children without
            // a description never match.
            if (child.findViewById(R.id.description) != null && title.contentEquals(text.getText())) return child;
        }
        // Thrown when no bound child matches, for example if the titles array and the adapter
        // disagree.
        throw new AssertionError("no row " + title);
    }

    /** Runs the main looper past the switches' 200 ms delay. */
    public static void settle() {
        // 300 ms covers the 200 ms delay with margin, so the stored value is updated before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void countryRowStoresTheCountryDropsTheCachesAndRestarts() throws Exception {
        MainActivity home = AppHost.home();
        SettingsActivity settings = open(home);
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(settings);
        // Starting from any country other than FR makes the stored change observable.
        assertNotEquals("FR", preferences.getCurrentCountry());
        // Waiting for a non-empty chart first means the later empty check proves a clear, not data
        // that never arrived.
        AppHost.waitFor(() -> !BookStore.getInstance().getChart().isEmpty());
        row(settings, 0).performClick();
        // The country picker is the latest dialog; its list is found by walking the decor view
        // tree.
        ListView countries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int france = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if ("France".equals(countries.getItemAtPosition(i))) france = i;
        }
        // france stays -1 if no item equals "France", and the click would then use an invalid
        // position.
        countries.performItemClick(null, france, france);

        assertEquals("FR", preferences.getCurrentCountry());
        assertTrue(BookStore.getInstance().getChart().isEmpty());
        assertTrue(BookStore.getInstance().getBooks().isEmpty());
        // The row finishes settings and starts the splash screen, so the app restarts from scratch
        // with the new country.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found and null if the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void themeColoursNeedTheColourLicence() throws Exception {
        MainActivity home = AppHost.home();
        SettingsActivity settings = open(home);
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(settings);
        int primary = preferences.getColorPrimary();

        // Without the color license, row 3 shows the premium_only toast and opens purchases
        // instead of a picker; the stored primary color must stay as it was.
        row(settings, 3).performClick();
        assertEquals(settings.getString(R.string.premium_only), ShadowToast.getTextOfLatestToast());
        assertEquals(InAppPurchasesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("accent color dialog"));
        assertEquals(primary, preferences.getColorPrimary());

        // With the colour licence the picker opens instead.
        preferences.setLicense(Collections.singleton("license color"));
        row(settings, 4).performClick();
        // The dialog fragment is committed asynchronously, so pending transactions are run before
        // the lookup by tag.
        settings.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("accent color dialog"));
        // Null means this click started nothing; the earlier purchases intent was already consumed
        // by getNextStartedActivity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void bugReportIsWrittenOnlyWithADescription() throws Exception {
        MainActivity home = AppHost.home();
        SettingsActivity settings = open(home);

        row(settings, 11).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first press has an empty description, which must fail with the reporting_bug_error
        // toast and leave the dialog open.
        dialog.findViewById(R.id.segnalaButton).performClick();
        assertEquals(settings.getString(R.string.reporting_bug_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.descrizioneET)).setText("The list is empty");
        dialog.findViewById(R.id.segnalaButton).performClick();
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read("reports") != null);
        // Reports are keyed by the lowercased screen name and description joined with " - ". For
        // example, screen Home with "The list is empty" gives "home - the list is empty".
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) FirebaseDatabase.getInstance().read("reports")).get("home - the list is empty");
        assertEquals("Home", report.get("screen"));
        assertEquals("The list is empty", report.get("description"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shakeSwitchIsStored() throws Exception {
        MainActivity home = AppHost.home();
        SettingsActivity settings = open(home);
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(settings);
        // The switch starts off, so two clicks check both directions, and each needs settle for
        // its delayed write.
        assertFalse(preferences.isEnableShake());

        row(settings, 10).performClick();
        settle();
        assertTrue(preferences.isEnableShake());
        row(settings, 10).performClick();
        settle();
        assertFalse(preferences.isEnableShake());
    }

    @Test
    public void pagesOpenAndTheCacheClears() throws Exception {
        MainActivity home = AppHost.home();
        SettingsActivity settings = open(home);

        // Row 5 opens the in-app browser with the page address in the "book url" extra. Row 7
        // starts an intent whose data is the page address, and row 1 opens purchases.
        row(settings, 5).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(InternalBrowserActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("http://www.sample-books.example/privacypolicy.htm", privacy.getStringExtra("book url"));
        row(settings, 7).performClick();
        Intent facebook = shadowOf(settings).getNextStartedActivity();
        assertEquals("https://www.facebook.com/samplebooksapp", facebook.getDataString());
        row(settings, 1).performClick();
        assertEquals(InAppPurchasesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // News must be loaded first so that the clear is observable.
        AppHost.waitFor(() -> !BookStore.getInstance().getNews().isEmpty());
        shadowOf(settings).clickMenuItem(R.id.action_clear_cache);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm button before BookStore is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BookStore.getInstance().getNews().isEmpty());
        assertTrue(BookStore.getInstance().getChart().isEmpty());
    }
}
