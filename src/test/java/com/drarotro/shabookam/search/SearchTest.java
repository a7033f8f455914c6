/*
 * Drives search through the app's screens: the home fields and button, the results list with
 * paging and votes, the report of a missing result, the saved queries with swipe and undo, and
 * voice search. Its static helpers are also used by other tests: until steps the main looper one
 * task at a time within ten seconds, searchOnceSpinning holds the serial AsyncTask executor until
 * the search button's spinner runs, and search and results chain these to open
 * SearchResultActivity with rows laid out. Assertions read app state through BookStore,
 * CacheManager, SharedPreferencesManager and the Session application, and read the database by
 * path through read.
 */
package com.drarotro.shabookam.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.HelpUsActivity;
import com.drarotro.shabookam.InAppPurchasesActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.detail.DetailSteps;
import com.drarotro.shabookam.firebase.BookVoteManager;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.user.SavedQueriesActivity;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.StandInServers;

/**
 * Search from the home screen to the results, paging, votes, the missing-result report, saved
 * queries and voice search, through the app's own screens against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Like AppHost.waitFor, but one task of the main looper at a time, the clock moving on to it:
     * animations (the search button's) play to their end, and one that never ends (a search left
     * spinning) times out instead of holding idle() for ever.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall-clock time; the looper's clock jumps ahead on its own, so this
        // bounds only real waiting.
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // With nothing queued now or later, a short sleep gives background threads time to
            // post work instead of spinning on the check.
            if (looper.isIdle() && looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            } else {
                // Runs the next task, moving the looper clock to its time when it is delayed, so
                // delayed posts and animation frames come due without real waiting.
                looper.runOneTask();
            }
        }
    }

    /**
     * Runs what starts a search with the search held until the spinner of the activity's search
     * button turns: the spinner starts 150 ms after the tap and misses an answer that comes sooner.
     */
    public static void searchOnceSpinning(Activity activity, Runnable start) throws InterruptedException {
        CountDownLatch spinning = new CountDownLatch(1);
        // Puts a task on the serial executor that blocks on the latch; whatever is submitted to
        // that executor after it waits behind it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                spinning.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set so the executor thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        });
        try {
            start.run();
            ViewGroup circle = activity.findViewById(R.id.fabProgressCircle);
            // The spinner counts as turning once a ProgressBar child of the circle has an
            // indeterminate drawable that is running.
            until(() -> {
                for (int i = 0; i < circle.getChildCount(); i++) {
                    if (circle.getChildAt(i) instanceof ProgressBar
                            && ((Animatable) ((ProgressBar) circle.getChildAt(i)).getIndeterminateDrawable()).isRunning()) return true;
                }
                return false;
            });
        } finally {
            // Opened in finally so the executor is freed even when start throws or until times
            // out; otherwise later work on that executor would stay blocked.
            spinning.countDown();
        }
    }

    /** Lets the app go on for a while (to see that it does nothing more). */
    static void pause() throws InterruptedException {
        long end = System.currentTimeMillis() + 1_000;
        // Runs the looper through until for one second of wall-clock time, so anything the app
        // would still do gets its chance to happen.
        until(() -> System.currentTimeMillis() > end);
    }

    /** The home screen, laid out. */
    static MainActivity home() throws Exception {
        MainActivity home = AppHost.home();
        // The button has a positive width only after layout, so the searches that follow tap a
        // measured screen.
        until(() -> home.findViewById(R.id.fab).getWidth() > 0);
        return home;
    }

    static SearchResultActivity search(MainActivity home, String title, String author) throws InterruptedException {
        ((EditText) home.findViewById(R.id.textBook)).setText(title);
        ((EditText) home.findViewById(R.id.authorBook)).setText(author);
        // The tap runs inside searchOnceSpinning, so the search answer is held until the spinner
        // has started.
        searchOnceSpinning(home, () -> home.findViewById(R.id.fab).performClick());
        return results(home);
    }

    static SearchResultActivity results(Activity from) throws InterruptedException {
        // First waits for an intent to be started, then AppHost.next turns it into the activity,
        // then waits until the list shows at least one row.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        SearchResultActivity results = (SearchResultActivity) AppHost.next(from);
        until(() -> list(results).getChildCount() > 0);
        return results;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.bookRecyclerView);
    }

    /** The titles the results list holds, in its order. */
    @SuppressWarnings("unchecked")
    static List<String> titles(Activity results) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's current list of books, not the rows on screen, so titles scrolled
        // out of view count too; the cast takes the adapter to hold Book items.
        for (Book book : ((StaticListRecyclerAdapter<Book, ?>) list(results).getAdapter()).getCurrentList()) titles.add(book.getTitle());
        return titles;
    }

    /** The row of the results list that shows this title, scrolled into view. */
    static View row(Activity results, String title) throws InterruptedException {
        RecyclerView list = list(results);
        // A title not in the list gives -1, no holder ever appears for it, and until fails after
        // its limit.
        int position = titles(results).indexOf(title);
        list.scrollToPosition(position);
        // Scrolling only asks for a layout; the holder exists once the looper has run that layout
        // pass.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown text view holding this text, or null. */
    static TextView shown(View view, String text) {
        // A view that is not visible stops the search of its subtree, so text under a hidden
        // parent is never found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text has to match exactly; a view that only contains the wanted text does not
        // count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the screen shows this text. */
    static TextView shown(Activity activity, int text, Object... args) throws InterruptedException {
        // Formats the resource with the given arguments the same way the app does, so a message
        // with a title filled in can be matched as shown.
        String wanted = activity.getString(text, args);
        until(() -> shown(activity.getWindow().getDecorView(), wanted) != null);
        // Searches once more to return the view; until stopped as soon as it was found.
        return shown(activity.getWindow().getDecorView(), wanted);
    }

    static Object read(String path) {
        // Gives the value stored at the database path, or null when nothing is stored there, as
        // the checks below rely on.
        return FirebaseDatabase.getInstance().read(path);
    }

    @Test
    public void titleAndAuthorFromHomeListTheBooks() throws Exception {
        MainActivity home = home();
        SearchResultActivity results = search(home, "romanzo", "Eco");
        // The order is checked as well as the titles.
        assertEquals(List.of("Il nome della rosa", "Il pendolo di Foucault", "Baudolino", "Numero zero"), titles(results));
        assertEquals("Numero zero", ((TextView) row(results, "Numero zero").findViewById(R.id.book_title)).getText().toString());
        // A row that showed Baudolino, no ebook, rebound to Il nome della rosa, an ebook, shows the tag.
        RecyclerView.ViewHolder holder = list(results).getChildViewHolder(row(results, "Baudolino"));
        ((StaticListRecyclerAdapter) list(results).getAdapter()).onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.book_ebook_tag).getVisibility());
        // Worked example: title "romanzo" and author "Eco" give the action bar title "Romanzo
        // Author: Eco".
        assertEquals("Romanzo Author: Eco", String.valueOf(results.getSupportActionBar().getTitle()));
        // The query went to the recent searches (database too), the suggestions and the query hits.
        until(() -> String.valueOf(read("user-searches")).contains("complexQuery=romanzo inauthor:eco"));
        assertTrue(CacheManager.getInstance(home).getQuerySuggestions().contains("romanzo"));
        assertTrue(String.valueOf(read("query-hit-new2")).contains("query=romanzo"));
        // After a search the home screen empties its title field and shows the recent searches
        // card.
        assertEquals("", ((EditText) home.findViewById(R.id.textBook)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.recent_searches_card).getVisibility());
    }

    @Test
    public void aSearchRightAfterTheRecentSearchesAreDroppedIsKept() throws Exception {
        MainActivity home = home();
        // As a change of country does, before the home screen loads them again.
        CacheManager.getInstance(home).invalidateRecentQueries();
        search(home, "romanzo", "Eco");
        // Exactly one recent query: the search made right after the cache was dropped is not lost
        // when the queries are loaded again.
        assertEquals(1, CacheManager.getInstance(home).getQueries().size());
    }

    @Test
    public void bothFieldsEmptyAreRefused() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.fab).performClick();
        shown(home, R.string.fill_at_least_one);
        pause();
        assertNull(shadowOf(home).peekNextStartedActivity());
        // With both fields empty no query reaches the store, so its complex query stays null.
        assertNull(BookStore.getInstance().getQueryResult().getComplexQuery());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilNoneIsLeft() throws Exception {
        MainActivity home = home();
        SearchResultActivity results = search(home, "romanzo", "");
        RecyclerView list = list(results);
        // The first page holds ten books.
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolls far past the end to set off the loading of the next page.
        list.scrollBy(0, 100_000);
        until(() -> list.getAdapter().getItemCount() > 10);
        int twoPages = list.getAdapter().getItemCount();
        // The adapter and the store's book list agree after a page is added, so the store holds
        // what the list shows.
        assertEquals(twoPages, BookStore.getInstance().getBooks().size());
        list.scrollBy(0, 100_000);
        // isLoadMore turns false once the service has no more pages; the second scroll then adds
        // nothing to the list.
        until(() -> !BookStore.getInstance().getQueryResult().isLoadMore());
        assertEquals(twoPages, list.getAdapter().getItemCount());
        // The home screen, still observing the store, heard the pages too: it opened nothing more.
        pause();
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void votesRaiseTheAggregateAndTheMostVotedShows() throws Exception {
        MainActivity home = home();
        SearchResultActivity results = search(home, "romanzo", "Eco");
        String language = StringUtils.getDefaultLanguage();
        String uid = ((Session) home.getApplication()).getUid();
        Book rose = BookStore.getInstance().getBooks().get(0);
        // Another user voted the rose up earlier.
        BookVoteManager.writeNewVote(rose, "romanzo", 1, "another-user", home, language);
        // Waits for that aggregate node, so this user's vote adds to an existing score instead of
        // racing with it.
        until(() -> read("votes-agg/" + language + "/romanzo/" + rose.getPrimaryKey()) != null);

        View roseRow = row(results, "Il nome della rosa");
        roseRow.findViewById(R.id.book_thumb_up_button).performClick();
        // After a vote the row hides its thumbs, so the same book cannot be voted twice from that
        // row.
        assertEquals(View.GONE, roseRow.findViewById(R.id.book_thumbs_layout).getVisibility());
        shown(results, R.string.thanks_for_your_vote);
        row(results, "Baudolino").findViewById(R.id.book_thumb_down_button).performClick();
        String agg = "votes-agg/" + language + "/romanzo/";
        // Worked example: the other user's +1 and this user's +1 give an aggregate of 2, while the
        // single down vote on Baudolino gives -1.
        until(() -> Long.valueOf(2).equals(read(agg + rose.getPrimaryKey() + "/score")));
        until(() -> Long.valueOf(-1).equals(read(agg + "umberto eco - baudolino/score")));
        // This user's own vote is stored apart from the aggregate, under the uid, with a score of
        // 1.
        assertEquals(1L, read("votes/" + language + "/romanzo/" + uid + "/" + rose.getPrimaryKey() + "/score"));

        // The same search again: the votes are shown as cast, and the rose as the most voted.
        results.finish();
        // The first results are closed before the same search runs again from home.
        SearchResultActivity again = search(home, "romanzo", "Eco");
        // The offer view is added to the results after they open, so the test waits for it before
        // tapping.
        until(() -> again.findViewById(R.id.flnot_layout) != null);
        again.findViewById(R.id.flnot_layout).performClick();
        shown(again, R.string.most_voted_book, "Il nome della rosa");
        // Rows voted in the earlier search show no thumbs, while Numero zero, never voted, still
        // shows them.
        assertEquals(View.GONE, row(again, "Baudolino").findViewById(R.id.book_thumbs_layout).getVisibility());
        assertEquals(View.GONE, row(again, "Il nome della rosa").findViewById(R.id.book_thumbs_layout).getVisibility());
        assertEquals(View.VISIBLE, row(again, "Numero zero").findViewById(R.id.book_thumbs_layout).getVisibility());
    }

    @Test
    public void aSearchThatFailsShowsTheServiceErrorAndOpensNothing() throws Exception {
        MainActivity home = home();
        Session session = (Session) home.getApplication();
        // The pool's only key is spent: the books service answers 403.
        session.setApiKeyPool(new ArrayList<>(List.of("spent-key")));
        session.setCurrentApiKey("spent-key");
        failedSearch(home);
        // The books service is not found at its address (404), then not reachable at all.
        String root = System.getProperty("books.api.root");
        try {
            System.setProperty("books.api.root", root + "gone/");
            // A key set apart from the first case, so this failure comes from the changed address
            // and not from a key.
            session.setCurrentApiKey("standin-books-key-1");
            failedSearch(home);
            // Nothing listens on port 1 of the loopback address, so the connection itself fails.
            System.setProperty("books.api.root", "http://127.0.0.1:1/");
            session.setCurrentApiKey("standin-books-key-2");
            failedSearch(home);
        } finally {
            // Restored in finally so later tests reach the books service at its usual root.
            System.setProperty("books.api.root", root);
        }
    }

    /** Searches "romanzo" from home: the service error shows, then leaves, and no results open. */
    private static void failedSearch(MainActivity home) throws InterruptedException {
        ((EditText) home.findViewById(R.id.textBook)).setText("romanzo");
        home.findViewById(R.id.fab).performClick();
        // Keeps the error's text so the next wait can look for that exact text to leave the
        // screen.
        String error = shown(home, R.string.service_not_available).getText().toString();
        until(() -> shown(home.getWindow().getDecorView(), error) == null);
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void theVoteServiceAlwaysCallsBackAndKeepsTheBookWhole() throws Exception {
        MainActivity home = home();
        String language = StringUtils.getDefaultLanguage();
        // A book built by hand with title, author and cover; the vote service must send it back
        // with the same image link.
        Book rose = new Book();
        rose.setTitle("Il nome della rosa");
        rose.setAuthors(new ArrayList<>(List.of("Umberto Eco")));
        String cover = "http://books.google.com/books/content?id=eco-rosa&printsec=frontcover&img=1&zoom=1";
        rose.setImgLink(cover);
        BookVoteManager.writeNewVote(rose, "romanzo", 1, "another-user", home, language);
        until(() -> read("votes-agg/" + language + "/romanzo/" + rose.getPrimaryKey()) != null);
        // The vote endpoint comes from the web service configuration held in the cache.
        String endpoint = CacheManager.getInstance(home).getCachedWSConfiguration().getVoteWsEndpoint();
        assertEquals(cover, mostVoted(endpoint, language).getImgLink());
        // A service not found (404), or one answering 200 with no JSON (an image): still a call back, with no book.
        assertNull(mostVoted(StandInServers.root() + "gone", language));
        assertNull(mostVoted(StandInServers.root() + "books/v1/covers/eco-rosa.png", language));
    }

    /** The book the vote service at this address calls back with for "romanzo", once it has. */
    private static Book mostVoted(String endpoint, String language) throws InterruptedException {
        // A synchronized list, since the callback can add to it from another thread while until
        // reads it.
        List<Book> answers = Collections.synchronizedList(new ArrayList<>());
        BookVoteManager.loadVotesAggAsync(endpoint, "romanzo", language, answers::add);
        until(() -> !answers.isEmpty());
        // Only the first callback counts; a null answer is returned as null.
        return answers.get(0);
    }

    @Test
    public void aSavedQueryRunsAgainAndIsDeletedWithUndo() throws Exception {
        MainActivity home = home();
        SavedQueriesActivity saved = savedQueries(home);
        RecyclerView queries = saved.findViewById(R.id.bookRecyclerView);
        until(() -> queryRow(queries, "Romanzo Author: eco") != null);
        // While the service refuses the search a tap opens nothing; once it answers, a tap opens the results.
        Session session = (Session) home.getApplication();
        List<String> pool = session.getApiKeyPool();
        String key = session.getCurrentApiKey();
        // An empty pool and a refused key make the tap's search fail.
        session.setApiKeyPool(List.of());
        session.setCurrentApiKey("spent-key");
        List<Object> outcomes = new ArrayList<>();
        // Records each value BookStore passes to its observers; the wait ends once 1001 has been
        // passed.
        java.util.Observer outcome = (o, arg) -> outcomes.add(arg);
        BookStore.getInstance().addObserver(outcome);
        queryRow(queries, "Romanzo Author: eco").performClick();
        until(() -> outcomes.contains(1001));
        // Removed so the observer stops collecting before the rest of the test.
        BookStore.getInstance().deleteObserver(outcome);
        pause();
        assertNull(shadowOf(saved).peekNextStartedActivity());
        // The original pool and key are put back, so the second tap can succeed.
        session.setApiKeyPool(pool);
        session.setCurrentApiKey(key);
        searchOnceSpinning(saved, () -> queryRow(queries, "Romanzo Author: eco").performClick());
        SearchResultActivity results = results(saved);
        assertEquals(4, titles(results).size());
        // The results cover the list, then leave it: it comes back in front.
        Instrumentation system = ActivityThread.currentActivityThread().getInstrumentation();
        // Pause and resume are called by hand around closing the results, so the saved list goes
        // through the lifecycle it has when the results cover it.
        system.callActivityOnPause(saved);
        results.finish();
        system.callActivityOnResume(saved);

        // Swipe a row away, then undo.
        String uid = ((Session) home.getApplication()).getUid();
        Supplier<String> searches = () -> String.valueOf(read("user-searches/" + uid));
        // The adapter's initial list, not the shown one, is checked, so the swiped query is looked
        // for in the full data.
        List<?> shownQueries = ((StaticListRecyclerAdapter<?, ?>) queries.getAdapter()).getInitialList();
        // Waits until the layout has settled, so the row's position is valid for the swipe's touch
        // events.
        until(() -> !queries.isLayoutRequested() && queryRow(queries, "Author: austen") != null);
        // The row's tag is the query object, used to look for it in the list after the swipe and
        // after the undo.
        Object austen = queryRow(queries, "Author: austen").getTag();
        swipe(queries, queryRow(queries, "Author: austen"));
        until(() -> !shownQueries.contains(austen));
        until(() -> !searches.get().contains("complexQuery=inauthor:austen"));
        ((View) shown(saved, R.string.research_removed).getParent()).findViewById(R.id.snackbar_action).performClick();
        // Undo restores the query in the list and in the database alike.
        until(() -> shownQueries.contains(austen) && searches.get().contains("complexQuery=inauthor:austen"));
        // The other saved query was never touched.
        assertTrue(searches.get().contains("complexQuery=romanzo inauthor:eco"));
    }

    /** A query swiped away under a search filter: the filter holds, and clearing it does not bring the query back. */
    @Test
    public void aSavedQuerySwipedAwayUnderAFilterStaysAway() throws Exception {
        MainActivity home = home();
        SavedQueriesActivity saved = savedQueries(home);
        RecyclerView queries = saved.findViewById(R.id.bookRecyclerView);
        DetailSteps.filter(saved, "austen");
        // With the filter on, the list shows one row, the query the filter matches.
        until(() -> !queries.isLayoutRequested() && queries.getChildCount() == 1 && queryRow(queries, "Author: austen") != null);
        swipe(queries, queryRow(queries, "Author: austen"));
        String uid = ((Session) home.getApplication()).getUid();
        until(() -> !String.valueOf(read("user-searches/" + uid)).contains("complexQuery=inauthor:austen"));
        // After the swipe the filtered list is empty.
        assertEquals(0, queries.getAdapter().getItemCount());

        DetailSteps.filter(saved, "");
        until(() -> !queries.isLayoutRequested());
        // Clearing the filter shows only the remaining query; the swiped one stays deleted.
        assertEquals(1, queries.getAdapter().getItemCount());
        assertTrue(queryRow(queries, "Romanzo Author: eco") != null);
    }

    /** Two searches from home, then the saved searches' screen from its card. */
    private static SavedQueriesActivity savedQueries(MainActivity home) throws Exception {
        // Two searches, each with its results closed, leave two saved queries: one with title and
        // author, one with author only.
        search(home, "romanzo", "Eco").finish();
        search(home, "", "Austen").finish();
        home.findViewById(R.id.action_more_recent_searches).performClick();
        // Opened from the more action on the home screen's recent searches card.
        return (SavedQueriesActivity) AppHost.next(home);
    }

    static View queryRow(RecyclerView queries, String text) {
        // Looks only at rows laid out now, so a query scrolled out of view gives null.
        for (int i = 0; i < queries.getChildCount(); i++) {
            View row = queries.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.queryText)).getText())) return row;
        }
        return null;
    }

    private static void swipe(RecyclerView list, View row) throws InterruptedException {
        // The touch follows the row's vertical centre, so every event stays on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves right in steps of 40 px up to the list's width; for a width of 320 that is 8
        // moves, at x = 40 through 320, before the up at the full width.
        for (int x = 40; x <= list.getWidth(); x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    @Test
    public void aMissingResultIsReported() throws Exception {
        MainActivity home = home();
        SearchResultActivity results = search(home, "romanzo", "Eco");
        shadowOf(results).clickMenuItem(R.id.action_help_us);
        HelpUsActivity helpUs = (HelpUsActivity) AppHost.next(results);
        // The help screen opens with the query filled in, capitalised as in the title.
        assertEquals("Romanzo", ((TextView) helpUs.findViewById(R.id.quote)).getText().toString());
        helpUs.findViewById(R.id.fab).performClick();
        // An empty report is refused with the same message as the home screen, and nothing is
        // written to the database.
        shown(helpUs, R.string.fill_at_least_one);
        pause();
        assertNull(read("missing-results"));

        ((EditText) helpUs.findViewById(R.id.title_edit_text)).setText("L'isola del giorno prima");
        helpUs.findViewById(R.id.fab).performClick();
        shown(helpUs, R.string.thanks_for_helping);
        until(() -> read("missing-results") != null);
        // Reports are stored under generated keys, so the test takes the only value there.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) read("missing-results")).values().iterator().next();
        assertEquals("L'isola del giorno prima", report.get("title"));
        assertEquals("Romanzo", report.get("quote"));
        assertEquals("Android", report.get("system"));
        // After the thanks the help screen closes itself.
        until(helpUs::isFinishing);
    }

    @Test
    public void voiceSearchWithoutALicenceOffersThePurchase() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.btnSpeak).performClick();
        ((View) shown(home, R.string.premium_only).getParent()).findViewById(R.id.snackbar_action).performClick();
        assertEquals(InAppPurchasesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voiceSearchWithTheMicrophoneLicenceSearches() throws Exception {
        MainActivity home = home();
        // Both the licence for the microphone and the recording permission are needed before the
        // button starts the recognizer.
        SharedPreferencesManager.getInstance(home).setLicense(Collections.singleton("license microphone"));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.findViewById(R.id.btnSpeak).performClick();
        Intent recognizer = shadowOf(home).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // The recognizer's answer is delivered inside searchOnceSpinning, and its first result,
        // "Emma", becomes the search.
        searchOnceSpinning(home, () -> shadowOf(home).receiveResult(recognizer, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Emma")))));
        SearchResultActivity results = results(home);
        assertEquals(List.of("Emma"), titles(results));
    }
}
