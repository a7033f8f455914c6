/*
 * Drives the book detail screen from the home screen. DetailSteps taps a card's row and follows
 * the started BookDetailActivity. Each test then works the detail's menu, buttons or intents, and
 * checks the views, the values stored at database paths, the FirebaseMessaging topics or the next
 * started activity. Writes happen asynchronously, so AppHost.waitFor polls for a value before it
 * is asserted. The last test calls AmazonTask directly and expects a null offer whenever the
 * endpoint fails.
 */
package com.drarotro.shabookam.detail;

import static com.drarotro.shabookam.detail.DetailSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.drarotro.shabookam.AdvancedSearchResultActivity;
import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.AuthorProfileActivity;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.EcommerceOffer;
import com.drarotro.shabookam.net.amazon.AmazonTask;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServers;

/** Job 5: a book's detail (info tab) as a list row opens it, and its menu and buttons. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Returns the value stored at a slash-separated path, or null when nothing is there. Numbers
     * are cast through Number so the checks do not depend on which integer type comes back.
     */
    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    @Test
    public void newsRowOpensTheDetailWithTheBooksDataAndRecordsTheClick() throws Exception {
        MainActivity home = AppHost.home();
        // The key puts the default language code between book-click-new and the lowercased "author
        // - title" of the book, so "Umberto Eco" and "Il nome della rosa" give "umberto eco - il
        // nome della rosa".
        String clicks = "book-click-new/" + StringUtils.getDefaultLanguage() + "/umberto eco - il nome della rosa/counter";
        // The counter starts at 40, so opening the detail once must leave it at 41.
        assertEquals(40, ((Number) read(clicks)).intValue());
        // Row 0 of the news card is Il nome della rosa, as the title check below confirms.
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);

        assertEquals("Il nome della rosa", ((TextView) detail.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Bompiani", ((TextView) detail.findViewById(R.id.book_editor)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.expandable_text)).getText().toString().startsWith("Un romanzo giallo"));
        // Opened from the home screen: no search snippet; a book not from Google: no Google badge.
        assertEquals(View.GONE, detail.findViewById(R.id.bookSnippet).getVisibility());
        // INVISIBLE, not GONE, so the badge keeps its space in the layout.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.google_preview).getVisibility());
        View chip = row(detail, R.id.authors_recycler_view, 0);
        assertEquals("Umberto Eco", ((TextView) chip.findViewById(R.id.author_name)).getText().toString());
        // The click is recorded asynchronously, so the test polls until the counter reaches 41
        // instead of reading it once.
        AppHost.waitFor(() -> ((Number) read(clicks)).intValue() == 41);
        // A known, unexpired profile is not requested again.
        assertNull(read("authors/requests"));
    }

    @Test
    public void unknownAuthorsChipRequestsTheProfileAndSearchAuthorOpensIt() throws Exception {
        MainActivity home = AppHost.home();
        // Row 0 of the chart card is by Italo Calvino, and showing its author chip is expected to
        // write a profile request.
        BookDetailActivity detail = openBook(home, R.id.chart_recycler_view, 0);
        View chip = row(detail, R.id.authors_recycler_view, 0);
        assertEquals("Italo Calvino", ((TextView) chip.findViewById(R.id.author_name)).getText().toString());
        // The request is keyed by the lowercased full name and stores the name as written.
        assertEquals("Italo Calvino", read("authors/requests/italo calvino/fullName"));

        // The item comes from menuItem, which waits for the toolbar menu to exist, and is passed
        // straight to onOptionsItemSelected as a tap would be.
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_search_author));
        // followTo returns the activity the detail started; the profile's action bar title must be
        // the author's name.
        AuthorProfileActivity profile = AppHost.followTo(detail, AuthorProfileActivity.class);
        assertEquals("Italo Calvino", profile.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchPublisherListsThePublishersBooksInPlaceOfTheDetail() throws Exception {
        MainActivity home = AppHost.home();
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_search_publisher));
        // The results screen gets the found books as a serializable list extra. Every book must be
        // published by Bompiani, and the list must show one row per book.
        AdvancedSearchResultActivity results = AppHost.followTo(detail, AdvancedSearchResultActivity.class);

        ArrayList<Book> found = (ArrayList<Book>) results.getIntent().getSerializableExtra(AdvancedSearchResultActivity.BOOK_LIST_EXTRA);
        assertFalse(found.isEmpty());
        for (Book book : found) {
            assertEquals("Bompiani", book.getPublisher());
        }
        assertEquals(found.size(), rows(results, R.id.bookRecyclerView));
        // isFinishing confirms that the detail closed itself, so the results take its place.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void followingTheBookSubscribesItsTopicAndWritesBothSubscriptionPaths() throws Exception {
        MainActivity home = AppHost.home();
        // The uid is read first because both subscription paths are keyed by it.
        String uid = ((Session) home.getApplication()).getUid();
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);
        // The expected topic joins author and title, lowercased, with spaces dropped and a hyphen
        // between them.
        String topic = "umbertoeco-ilnomedellarosa";

        // The first toggle subscribes. book-subscriptions maps the uid to itself under the topic,
        // the user's node stores the book under the topic, the messaging topic is added and the
        // menu title switches to disable.
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_toggle_notifications));
        AppHost.waitFor(() -> read("subscriptions/book-subscriptions/" + topic + "/" + uid) != null);
        assertEquals(uid, read("subscriptions/book-subscriptions/" + topic + "/" + uid));
        assertEquals("Il nome della rosa", read("subscriptions/user-book-subscriptions/" + uid + "/" + topic + "/book/title"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic));
        assertEquals(detail.getString(R.string.disable_notifications), menuItem(detail, R.id.menu_toggle_notifications).getTitle().toString());

        // The second toggle undoes each step. The whole topic node under book-subscriptions reads
        // back null, and the title returns to enable.
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_toggle_notifications));
        AppHost.waitFor(() -> read("subscriptions/user-book-subscriptions/" + uid + "/" + topic) == null);
        assertNull(read("subscriptions/book-subscriptions/" + topic));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic));
        assertEquals(detail.getString(R.string.enable_notifications), menuItem(detail, R.id.menu_toggle_notifications).getTitle().toString());
    }

    @Test
    public void shareAndReadAloudAlsoWhenOpenedFromANotification() throws Exception {
        MainActivity home = AppHost.home();
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);
        // Sharing starts a chooser; sharedText unwraps it to the text being sent.
        detail.findViewById(R.id.book_share).performClick();
        String text = sharedText(detail);
        // The text holds the intro string, a newline and "title - author".
        assertTrue(text.contains(detail.getString(R.string.you_may_be_interested_in) + "\nIl nome della rosa - Umberto Eco"));
        // It also carries a link that contains the book's volume path.
        assertTrue(text.contains("/books/v1/volumes/eco-rosa"));

        // The chooser covered the screen: read aloud still speaks once it is back.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(detail);
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(detail);
        detail.findViewById(R.id.book_talk).performClick();
        // The latest TextToSpeech engine's shadow records the last text spoken.
        ShadowTextToSpeech talk = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(talk.getLastSpokenText().startsWith("Un romanzo giallo"));
        assertFalse(talk.isShutdown());

        // A new-book notification opens the detail with the book alone, no parent screen's name.
        Intent fromNotification = new Intent(home, BookDetailActivity.class);
        // A notification intent carries only the BOOK_REQUESTED extra, here news item 1, and no
        // parent name; sharing must still give the title and author line.
        fromNotification.putExtra(BookDetailActivity.BOOK_REQUESTED, BookStore.getInstance().getNews().get(1));
        BookDetailActivity notified = (BookDetailActivity) AppHost.start(fromNotification);
        notified.findViewById(R.id.book_share).performClick();
        assertTrue(sharedText(notified).contains("Il pendolo di Foucault - Umberto Eco"));
    }

    private static String sharedText(BookDetailActivity detail) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the text is that intent's
        // EXTRA_TEXT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void postAnAdAsksToSignInAndAddToLibraryStoresTheCopiesForTheUser() throws Exception {
        MainActivity home = AppHost.home();
        BookDetailActivity detail = openBook(home, R.id.news_recycler_view, 0);
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_post_ad));
        // While signed out, Post ad starts the sign-in screen instead of the ad form.
        assertEquals(SignInGeneralActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        signIn(home);
        // The uid is read only after signIn because the library path must use the signed-in uid.
        // The detail is then opened again.
        String uid = ((Session) home.getApplication()).getUid();
        detail = openBook(home, R.id.news_recycler_view, 0);
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_add_to_library));
        // Add to library opens a dialog for the number of copies; the test types 3 and presses the
        // positive button.
        MaterialDialog copies = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(copies).setText("3");
        DialogActionExtKt.getActionButton(copies, WhichButton.POSITIVE).performClick();
        // The copies are stored under user-library, then the uid, then the "author - title" key.
        AppHost.waitFor(() -> read("user-library/" + uid + "/umberto eco - il nome della rosa/copies") != null);
        assertEquals(3, ((Number) read("user-library/" + uid + "/umberto eco - il nome della rosa/copies")).intValue());

        // Once signed in, Post ad opens AddOrEditAdActivity with the book in BOOK_EXTRA, read
        // through the Kotlin companion getter.
        detail.onOptionsItemSelected(menuItem(detail, R.id.menu_post_ad));
        Intent ad = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddOrEditAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("Il nome della rosa", ((Book) ad.getSerializableExtra(AddOrEditAdActivity.Companion.getBOOK_EXTRA())).getTitle());
    }

    /** The market tab's offer service calls back also when it fails: with no offer. */
    @Test
    public void theOfferServiceCallsBackWithNoOfferWhenItFails() throws Exception {
        // Starts the servers that StandInServers.root addresses before AmazonTask calls them.
        AppHost.startBackends();
        // Not found (404), or 200 with no JSON (an image).
        assertNull(offer(StandInServers.root() + "gone"));
        assertNull(offer(StandInServers.root() + "books/v1/covers/eco-rosa.png"));
    }

    /**
     * Runs AmazonTask against an endpoint and waits for its first callback. A null return means no
     * offer.
     */
    private static EcommerceOffer offer(String endpoint) {
        // The list is synchronized because the callback can arrive on the task's thread while the
        // test thread polls isEmpty.
        List<EcommerceOffer> answers = Collections.synchronizedList(new ArrayList<>());
        new AmazonTask(endpoint, "Il nome della rosa", "Umberto Eco", answers::add).execute();
        AppHost.waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
