/*
 * Calls the Firebase-backed managers directly, without screens: favourites through CacheManager,
 * selling ads, votes, query hits and BookFinderTask. setUp starts the backends and a bare Activity
 * for context. Writes are checked by reading database paths. Callback loads go through await,
 * which hands over a setter as the FirebaseAsync and polls until a result arrives. search observes
 * BookStore to learn when a finder run has ended.
 */
package com.drarotro.shabookam.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.net.BookFinderTask;
import com.drarotro.shabookam.storage.CacheManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The managers as the app calls them, against the database and Books stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackendsTest {

    private Activity activity;
    private final FirebaseDatabase db = FirebaseDatabase.getInstance();

    @Before
    public void setUp() throws Exception {
        // The backends must be running before any manager call reaches them.
        AppHost.startBackends();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void favoritesAreToggledAndReadBackPerUidAndCountry() {
        CacheManager cache = CacheManager.getInstance(activity);
        cache.setUid("uid-a");
        cache.setCountry("it");
        // rebuild loads the cache for the uid and country just set. A wait whose condition never
        // holds is used as a pause so that the load can finish before the toggle.
        cache.rebuild();
        AppHost.waitFor(() -> false, 200);
        Book rosa = book("Il nome della rosa", "Umberto Eco");
        cache.toggleFavorite(rosa);
        // Favourites are kept per uid and country, so the same book is missing under another
        // country or another uid.
        assertEquals(List.of(rosa), new ArrayList<>(favorites("uid-a", "it")));
        assertTrue(favorites("uid-a", "en").isEmpty());
        assertTrue(favorites("uid-b", "it").isEmpty());

        // Invalidating and rebuilding reloads favourites from the database, so isFavoriteBook
        // turning true shows that the stored entry is read back.
        cache.invalidateFavoriteBooks();
        cache.rebuild();
        AppHost.waitFor(() -> cache.isFavoriteBook(rosa));

        // A new Book with the same title and author toggles the favourite off, so favourites match
        // by content, not by instance.
        cache.toggleFavorite(book("Il nome della rosa", "Umberto Eco"));
        assertFalse(cache.isFavoriteBook(rosa));
        assertTrue(favorites("uid-a", "it").isEmpty());
    }

    @Test
    public void sellingAdIsWrittenToItsFourPathsFoundByUserAndBookAndDeletedFromAll() {
        SellingAd ad = new SellingAd();
        ad.setAdUid("ad-new");
        ad.setBook(book("Marcovaldo", "Italo Calvino"));
        ad.setCity("Roma");
        ad.setDate("20261211 10:00:00");
        SellingAdManager.writeSellingAd(ad, "uid-a");
        // One ad is written under four paths: by ad uid, by book key, by user and by city.
        String[] paths = {"sell/selling-ad/ad-new", "sell/book-selling-ad/" + ad.getBookPrimaryKey() + "/ad-new",
                "sell/user-selling-ad/uid-a/ad-new", "sell/city-selling-ad/Roma/ad-new"};
        for (String path : paths) assertNotNull(path, db.read(path));

        // Loading by user and loading by book key each return just this ad.
        assertEquals(List.of("ad-new"), adUids(this.<ArrayList<SellingAd>>await(a -> SellingAdManager.loadAds("uid-a", a))));
        assertEquals(List.of("ad-new"), adUids(this.<ArrayList<SellingAd>>await(a ->
                SellingAdManager.loadBookAds(ad.getBookPrimaryKey(), null, 0, a))));

        // Deleting must clear all four paths.
        SellingAdManager.deleteSellingAd(ad, "uid-a");
        for (String path : paths) assertNull(path, db.read(path));
    }

    @Test
    public void eachUsersFirstVoteRaisesTheAggregateScore() {
        Book rosa = book("Il nome della rosa", "Umberto Eco");
        // The aggregate score sits under country, query and book key.
        String score = "votes-agg/it/il nome della rosa/" + rosa.getPrimaryKey() + "/score";
        // uid-a's first vote creates a score of 1; uid-b's vote raises it to 2.
        BookVoteManager.writeNewVote(rosa, "Il nome della rosa", 1, "uid-a", activity, "it");
        AppHost.waitFor(() -> db.read(score) != null);
        assertEquals(1L, db.read(score));

        BookVoteManager.writeNewVote(rosa, "Il nome della rosa", 1, "uid-b", activity, "it");
        // Long.valueOf is used because a boxed int 2 is an Integer and would never equal the Long
        // that is stored.
        AppHost.waitFor(() -> Long.valueOf(2).equals(db.read(score)));

        // A second vote from uid-a only shows the you_voted_already toast and leaves the score at
        // 2.
        BookVoteManager.writeNewVote(rosa, "Il nome della rosa", 1, "uid-a", activity, "it");
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.you_voted_already), ShadowToast.getTextOfLatestToast());
        assertEquals(2L, db.read(score));
    }

    @Test
    public void repeatedQueryHitsRaiseOneCounter() {
        // The hit key is the lowercased "title-author" under the country.
        String hit = "query-hit-new2/it/il nome della rosa-umberto eco";
        TopQuotesManager.writeNewQueryHit("Il nome della rosa", "Umberto Eco", "it");
        AppHost.waitFor(() -> db.read(hit) != null);
        assertEquals(1L, ((Map<?, ?>) db.read(hit)).get("counter"));
        TopQuotesManager.writeNewQueryHit("Il nome della rosa", "Umberto Eco", "it");
        AppHost.waitFor(() -> Long.valueOf(2).equals(((Map<?, ?>) db.read(hit)).get("counter")));

        // A query with an empty title and author writes nothing, so the country node reads the
        // same after the pause.
        Object hits = db.read("query-hit-new2/it");
        TopQuotesManager.writeNewQueryHit("", "", "it");
        AppHost.waitFor(() -> false, 300);
        assertEquals(hits, db.read("query-hit-new2/it"));
    }

    @Test
    public void bookFinderFindsBooksByTitleAndByAuthor() {
        Session session = (Session) activity.getApplication();
        // The finder uses the current key from Session's pool.
        session.setApiKeyPool(List.of("standin-books-key-1"));
        session.setCurrentApiKey("standin-books-key-1");

        List<Book> found = search("Il nome della rosa", "");
        assertFalse(found.isEmpty());
        assertEquals("Il nome della rosa", found.get(0).getTitle());

        found = search("", "Italo Calvino");
        assertFalse(found.isEmpty());
        // A search by author alone returns only books whose authors list is exactly Italo Calvino.
        for (Book b : found) assertEquals(List.of("Italo Calvino"), b.getAuthors());
    }

    @Test
    public void aRefusedKeyMovesTheSearchToTheNextKey() {
        Session session = (Session) activity.getApplication();
        // The first key is refused, the search still finds books, and the current key moves to the
        // next key in the pool.
        session.setApiKeyPool(List.of("spent-key", "standin-books-key-2"));
        session.setCurrentApiKey("spent-key");
        assertFalse(search("Il nome della rosa", "").isEmpty());
        assertEquals("standin-books-key-2", session.getCurrentApiKey());
    }

    /** Runs the search as the app does and returns the books BookStore then holds. */
    private List<Book> search(String title, String author) {
        // Collects every argument BookStore sends to its observers.
        List<Object> events = new ArrayList<>();
        BookStore.getInstance().addObserver((o, arg) -> events.add(arg));
        new BookFinderTask(title, author).execute(activity);
        AppHost.waitFor(() -> !events.isEmpty());
        // The run must notify exactly once, with the argument 3.
        assertEquals(List.of(3), events);
        return BookStore.getInstance().getBooks();
    }

    private HashSet<Book> favorites(String uid, String country) {
        return await(a -> UserFavoritesManager.retrieveAll(uid, country, a));
    }

    /**
     * Passes result::set as the callback and polls until it is non-null, so a callback that
     * delivers null never ends the wait.
     */
    private <T> T await(Consumer<FirebaseAsync<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result::set);
        AppHost.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static List<String> adUids(List<SellingAd> ads) {
        List<String> uids = new ArrayList<>();
        for (SellingAd ad : ads) uids.add(ad.getAdUid());
        return uids;
    }

    /**
     * The author goes into a mutable list so that it can be changed later.
     */
    private static Book book(String title, String author) {
        Book book = new Book();
        book.setTitle(title);
        book.setAuthors(new ArrayList<>(List.of(author)));
        return book;
    }
}
