/*
 * Tests the list adapters, the swipe callback, license checks and theme selection outside the
 * app's screens. setUp starts the backends and hosts one RecyclerView in a plain
 * AppCompatActivity, and each adapter test attaches its adapter there through show. swipe lays the
 * list out again and calls SimpleItemTouchHelperCallback.onSwiped directly, so each adapter's own
 * removal logic runs without gesture handling. The license and theme tests read state through
 * Session and ThemeSwitcher.
 */
package com.drarotro.shabookam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InAppPurchasesActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.adapter.QueryAdapter;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.touch.SimpleItemTouchHelperCallback;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/** The rules the screens rest on: list adapters, swipe to delete with undo, licences, themes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private AppCompatActivity host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Each test gets freshly started backends, so data and preferences from other tests do not
        // carry over.
        AppHost.startBackends();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
    }

    @Test
    public void staticListFiltersWhatWasTypedAndSwipeRemovesTheShownRow() {
        Book rosa = book("Il nome della rosa", "Umberto Eco");
        Book pendolo = book("Il pendolo di Foucault", "Umberto Eco");
        Book barone = book("Il barone rampante", "Italo Calvino");
        ArrayList<Book> books = new ArrayList<>(List.of(rosa, pendolo, barone));
        StaticListRecyclerAdapter<Book, BookViewHolder> adapter =
                new StaticListRecyclerAdapter<>(host, BookViewHolder.class, R.layout.item_book, books);
        show(adapter);

        // The filter matches without regard to case: "ECO" keeps both Eco titles and hides the
        // Calvino one.
        adapter.setFilter("ECO");
        assertEquals(List.of(rosa, pendolo), adapter.getCurrentList());
        // Position 1 of the filtered list is pendolo. The swipe removes it from the shown list and
        // from the backing list, while barone, hidden only by the filter, stays in books.
        swipe(1, adapter);
        assertEquals(List.of(rosa), adapter.getCurrentList());
        assertEquals(pendolo, adapter.getLastRemoved());
        assertEquals(List.of(rosa, barone), books);
    }

    @Test
    public void liveListKeepsItsFilterThroughUpdatesAndSwipeOnlyHidesTheRow() {
        LiveListRecyclerAdapter<SellingAd, SellingAdViewHolder> adapter = new LiveListRecyclerAdapter<>(host,
                SellingAd.class, SellingAdViewHolder.class, R.layout.item_user_selling_ad,
                FirebaseCommon.mDatabase.child("sell").child("selling-ad").orderByChild("date"));
        show(adapter);
        adapter.startListening();
        // The query reads sell/selling-ad ordered by date and is expected to yield three ads.
        AppHost.waitFor(() -> adapter.getItemCount() == 3);

        adapter.setFilter("Calvino");
        assertEquals(List.of("ad-2"), adUids(adapter.getCurrentList()));
        // A database change to the shown ad must update it in place without dropping the active
        // filter.
        FirebaseCommon.mDatabase.child("sell").child("selling-ad").child("ad-2").child("city").setValue("Torino");
        AppHost.waitFor(() -> "Torino".equals(adapter.getCurrentList().get(0).getCity()));
        assertEquals(List.of("ad-2"), adUids(adapter.getCurrentList()));

        adapter.setFilter(null);
        assertEquals(3, adapter.getItemCount());
        SellingAd swiped = adapter.getCurrentList().get(0);
        swipe(0, adapter);
        assertEquals(swiped, adapter.getLastRemoved());
        assertFalse(adapter.getCurrentList().contains(swiped));
        // A swipe on the live list only hides the row: the ad's database entry is still present.
        assertNotNull(FirebaseDatabase.getInstance().read("sell/selling-ad/" + swiped.getAdUid()));
        adapter.stopListening();
    }

    @Test
    public void swipedSavedQueryIsDeletedAndUndoPutsItBack() {
        CacheManager cache = CacheManager.getInstance(host);
        cache.setUid("uid-a");
        cache.setCountry("it");
        // Rebuilding after setting uid and country points the cache at user-searches/uid-a/it; the
        // 200 ms pause lets that settle before queries are added.
        cache.rebuild();
        AppHost.waitFor(() -> false, 200);
        cache.addRecentQuery(query("il nome della rosa", "", 1));
        cache.addRecentQuery(query("", "italo calvino", 2));
        ArrayList<QueryResult> queries = cache.getQueries();
        FABProgressCircle fab = new FABProgressCircle(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(fab);
        QueryAdapter adapter = new QueryAdapter(queries, R.layout.item_query, host, "it", fab);
        show(adapter);

        // The one-day-old rosa query is expected at index 0, since its stored entry is the one
        // checked before and after the swipe.
        QueryResult swiped = queries.get(0);
        String stored = "user-searches/uid-a/it/il nome della rosa";
        assertNotNull(FirebaseDatabase.getInstance().read(stored));
        // Deleting removes the query from the adapter's list, from the cache's recent queries and
        // from the database.
        swipe(0, adapter);
        assertFalse(queries.contains(swiped));
        assertFalse(cache.getRecentQueries().contains(swiped));
        assertNull(FirebaseDatabase.getInstance().read(stored));

        // Undo is the snackbar's action; clicking it must restore the query at index 0, in the
        // cache and in the database.
        AppHost.waitFor(() -> host.findViewById(R.id.snackbar_action) != null);
        host.findViewById(R.id.snackbar_action).performClick();
        assertEquals(swiped, queries.get(0));
        assertTrue(cache.getRecentQueries().contains(swiped));
        assertNotNull(FirebaseDatabase.getInstance().read(stored));
    }

    @Test
    public void licencesStayClosedWithTheBillingStandIn() throws Exception {
        MainActivity home = AppHost.home();
        Session session = (Session) RuntimeEnvironment.getApplication();
        // Without a microphone license, the speak button shows a snackbar whose action opens the
        // purchase screen.
        home.findViewById(R.id.btnSpeak).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.snackbar_action) != null);
        home.findViewById(R.id.snackbar_action).performClick();
        Activity purchases = AppHost.followTo(home, InAppPurchasesActivity.class);
        AppHost.waitFor(() -> false, 300);
        for (int id : new int[]{R.id.upgradeMic, R.id.upgradeTheme, R.id.upgradeAdv}) {
            purchases.findViewById(id).performClick();
            AppHost.waitFor(() -> false, 100);
        }
        assertFalse(session.hasLicenseMIC() || session.hasLicenseTHEME() || session.hasLicenseADV()
                || session.hasLicensePREMIUM());
        assertTrue(session.hasLicenseFREE());
    }

    @Test
    public void aSavedLicenceOpensItsOwnCheckOnly() {
        Session session = (Session) RuntimeEnvironment.getApplication();
        // A saved "license color" passes only the theme check, and the free check is false once
        // any license is stored.
        SharedPreferencesManager.getInstance(host).setLicense(Set.of("license color"));
        assertTrue(session.hasLicenseTHEME());
        assertFalse(session.hasLicenseMIC() || session.hasLicenseADV() || session.hasLicensePREMIUM()
                || session.hasLicenseFREE());
    }

    @Test
    public void storedColourPairPicksTheThemeOfThatPair() throws Exception {
        // Five primary colors times three accents make fifteen stored pairs, each checked against
        // the theme chosen for it.
        int[] primaries = {R.color.colorPrimary_indigo, R.color.colorPrimary_light_blue,
                R.color.colorPrimary_light_green, R.color.colorPrimary_red, R.color.colorPrimary_green};
        int[] accents = {R.color.colorAccent_amber, R.color.colorAccent_teal, R.color.colorAccent_purple};
        for (int primary : primaries) {
            for (int accent : accents) {
                int p = ContextCompat.getColor(host, primary);
                int a = ContextCompat.getColor(host, accent);
                ThemeSwitcher.getInstance(host).changeToTheme(p, a, true);
                AppHost.startBackends(); // the next start reads the stored pair afresh
                ThemeSwitcher switcher = ThemeSwitcher.getInstance(host);
                switcher.onActivityCreateSetTheme();
                Resources.Theme theme = host.getResources().newTheme();
                theme.applyStyle(switcher.getTheme(), true);
                // Applying the chosen style to a new theme and reading colorPrimary and
                // colorAccent must return exactly the stored color ints.
                TypedArray colours = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
                assertEquals(p, colours.getColor(0, 0));
                assertEquals(a, colours.getColor(1, 0));
                colours.recycle();
            }
        }
    }

    private void show(RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
        AppHost.waitFor(() -> false, 50);
        // An exact 1080 × 1920 layout creates view holders, so findViewHolderForAdapterPosition
        // can return rows after the adapter is set.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Swipes the row at position as ItemTouchHelper reports it to the screens' callback. */
    private void swipe(int position, RecyclerView.Adapter<?> adapter) {
        // The list is laid out again first because a filter change since the last layout may have
        // moved rows.
        show(adapter);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // The adapter must implement ItemTouchHelperAdapter, or this cast fails. START is the
        // swipe direction reported to the callback.
        new SimpleItemTouchHelperCallback((com.drarotro.shabookam.ui.touch.ItemTouchHelperAdapter) adapter)
                .onSwiped(row, ItemTouchHelper.START);
    }

    private static List<String> adUids(List<SellingAd> ads) {
        List<String> uids = new ArrayList<>();
        for (SellingAd ad : ads) uids.add(ad.getAdUid());
        return uids;
    }

    private static QueryResult query(String text, String author, int daysAgo) {
        QueryResult q = new QueryResult();
        q.setBaseQuery(text);
        q.setBaseAuthor(author);
        // Without an author the complex query is the text alone. With one it becomes text + "
        // inauthor:" + author, so "" and "italo calvino" give " inauthor:italo calvino".
        q.setComplexQuery(author.isEmpty() ? text : text + " inauthor:" + author);
        // The long literal makes the product long, so the day count never overflows int; for
        // example, daysAgo = 2 gives 172,800,000 ms before now.
        q.setDate(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
        return q;
    }

    private static Book book(String title, String author) {
        Book book = new Book();
        book.setTitle(title);
        // Authors are held in a modifiable ArrayList built from the single given name.
        book.setAuthors(new ArrayList<>(List.of(author)));
        return book;
    }
}
