/*
 * Opens the charts screen from the drawer or from the home screen's more buttons and reads its
 * three pages: live, this month and all time. Each page is checked both for the seeded titles and
 * counts it must show and for those it must not, which proves that the pages read different data.
 * page() moves the pager and polls until that page's fragment exists and its loading view is gone,
 * and only then reads it.
 */
package com.drarotro.shabookam.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InstaChartsActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The charts (job 11): live clicks or hits, this month's and the all-time ranking, each from its own seeded node. */
@RunWith(RobolectricTestRunner.class)
public class InstaChartsTest {

    /**
     * Clicks a home screen button and follows the intent it starts to the charts screen.
     */
    private static InstaChartsActivity open(MainActivity home, int button) {
        home.findViewById(button).performClick();
        return AppHost.followTo(home, InstaChartsActivity.class);
    }

    /**
     * Starts from a fresh home screen on each call.
     */
    private static InstaChartsActivity fromDrawer(int item) throws Exception {
        MainActivity home = AppHost.home();
        Shown.drawer(home, item);
        return AppHost.followTo(home, InstaChartsActivity.class);
    }

    private static int currentPage(InstaChartsActivity charts) {
        return ((ViewPager) charts.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /** Shows the page and returns its texts once its list has loaded. */
    private static String page(InstaChartsActivity charts, int position) {
        ((ViewPager) charts.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        // A one-element array lets the lambda hand out the last view it found, because captured
        // locals must be effectively final.
        View[] page = new View[1];
        AppHost.waitFor(() -> {
            // FragmentPagerAdapter tags its fragments as "android:switcher:" + pager id + ":" +
            // position. A page that has not been created yet has no fragment, so the lookup
            // returns null.
            Fragment f = charts.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
            page[0] = f == null ? null : f.getView();
            // A gone loading view marks the list as loaded.
            return page[0] != null && page[0].findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        return Shown.text(page[0]);
    }

    @Test
    public void bookChartsShowTheLiveMonthlyAndAllTimeStats() throws Exception {
        InstaChartsActivity charts = fromDrawer(R.id.nav_instabook_charts_books);
        assertEquals(charts.getString(R.string.charts_books), charts.getSupportActionBar().getTitle());
        // Opened from the drawer, the screen starts on the live page.
        assertEquals(0, currentPage(charts));
        String live = page(charts, 0), month = page(charts, 1), all = page(charts, 2);
        assertTrue(live, live.contains("La tregua") && live.contains("Il nome della rosa") && !live.contains("Il giro del mondo"));
        assertTrue(month, month.contains("Il nome della rosa") && !month.contains("La tregua") && !month.contains("Il giro del mondo"));
        assertTrue(all, all.contains("Il giro del mondo in ottanta giorni") && all.contains("Il nome della rosa") && !all.contains("La tregua"));
    }

    @Test
    public void quoteChartsShowTheLiveMonthlyAndAllTimeStats() throws Exception {
        InstaChartsActivity charts = fromDrawer(R.id.nav_instabook_charts_quotes);
        assertEquals(charts.getString(R.string.charts_quotes), charts.getSupportActionBar().getTitle());
        // Counts are shown as the label, a space and the number, so hits + 5 matches "<label> 5".
        String hits = charts.getString(R.string.number_of_searches) + " ";
        String live = page(charts, 0), month = page(charts, 1), all = page(charts, 2);
        assertTrue(live, live.contains("I mostri esistono, ma sono troppo pochi") && live.contains(hits + 5));
        assertFalse(live, live.contains("Considerate la vostra semenza"));
        assertTrue(month, month.contains("Stat rosa pristina nomine") && month.contains(hits + 25));
        assertFalse(month, month.contains("I mostri esistono") || month.contains("Considerate la vostra semenza"));
        assertTrue(all, all.contains("Considerate la vostra semenza") && all.contains(hits + 60) && !all.contains("I mostri esistono"));
    }

    @Test
    public void homeMoreButtonsOpenTheMonthlyPage() throws Exception {
        MainActivity home = AppHost.home();
        InstaChartsActivity books = open(home, R.id.action_more_trending_books);
        // The more buttons open on the monthly page, index 1.
        assertEquals(1, currentPage(books));
        assertTrue(page(books, 1).contains("Il nome della rosa"));
        InstaChartsActivity quotes = open(home, R.id.action_more_top_quotes);
        assertEquals(1, currentPage(quotes));
        assertTrue(page(quotes, 1).contains("Stat rosa pristina nomine"));
    }
}
