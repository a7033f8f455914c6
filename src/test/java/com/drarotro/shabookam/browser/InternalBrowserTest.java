/*
 * Opens the privacy entry in the settings and checks that the in-app browser loads the URL passed
 * in the intent extra and shows it as the subtitle. It also checks that the open-in-browser item
 * hands the URL to an outside viewer with an ACTION_VIEW intent.
 */
package com.drarotro.shabookam.browser;

import static com.drarotro.shabookam.detail.DetailSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InternalBrowserActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser, as the settings' privacy page opens it with the "book url" extra. */
@RunWith(RobolectricTestRunner.class)
public class InternalBrowserTest {

    @Test
    public void privacyPageLoadsTheExtrasUrlAndOpensItOutside() throws Exception {
        MainActivity home = AppHost.home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = AppHost.followTo(home, SettingsActivity.class);
        // The entry is found by its title, the sixth in the settings titles array, rather than by
        // its row position.
        String privacy = settings.getResources().getStringArray(R.array.settings_titles)[5];
        // Scans rows from the top; the loop ends only when a title matches.
        for (int i = 0; ; i++) {
            View row = row(settings, R.id.recycler_view, i);
            TextView title = row.findViewById(R.id.title_edit_text);
            // Rows without this TextView are skipped.
            if (title != null && privacy.contentEquals(title.getText())) {
                row.performClick();
                break;
            }
        }
        InternalBrowserActivity browser = AppHost.followTo(settings, InternalBrowserActivity.class);
        String url = "http://www.sample-books.example/privacypolicy.htm";
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(url, browser.getSupportActionBar().getSubtitle().toString());

        // Calls the handler directly. The outgoing intent is only read, never started.
        browser.onOptionsItemSelected(menuItem(browser, R.id.open_in_browser));
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(url, outside.getDataString());
    }
}
