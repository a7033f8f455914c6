/*
 * Tests MyFirebaseMessagingService by calling it directly on the home screen's app. Each test
 * first runs start, which fills the shared fields home, manager and uid. It then builds a data
 * message with deliver and reads the single posted notification from the shadow
 * NotificationManager. Finally it replays the pending intents behind the notification's content,
 * its first action and its second action. Follows are created through the app's own subscription
 * calls, and their database entries and topic set are polled with AppHost.waitFor rather than read
 * once. The disable action runs UnsubscribeService on the test thread, after which the entry, the
 * topic and the notification must all be gone.
 */
package com.drarotro.shabookam.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.SplashScreenActivity;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.user.SellingAdDetailActivity;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Messages delivered from outside post the app's notifications; their disable action unfollows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set only by start, so every test must call start before deliver, disable or any path built
     * from uid.
     */
    private MainActivity home;
    private NotificationManager manager;
    private String uid;

    private void start() throws Exception {
        home = AppHost.home();
        // The shadow of this manager is where deliver looks for posted notifications, and where
        // tests check that none remain after disable.
        manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The signed-in uid is the middle segment of the per-user subscription paths that the
        // tests poll.
        uid = ((Session) home.getApplication()).getUid();
    }

    /** Delivers a data message (key, value, ...) and returns the notification it posted on the app's channel. */
    private Notification deliver(String... data) {
        // Arguments alternate key and value, so an even count is required; for example, four
        // arguments add two entries, at i = 0 and i = 2.
        RemoteMessage.Builder message = new RemoteMessage.Builder("/topics/news");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A fresh service is built and created for each delivery, and onMessageReceived is called
        // directly, so no transport sits in between.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        // Posting may land after the call returns, so this waits for it. Only element 0 is read
        // afterwards, which is why callers that deliver twice cancel all notifications in between.
        AppHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // A notification whose channel id the app never registered would return null here and
        // fail.
        assertNotNull("posted on a channel the app created", manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    /** Runs the notification's "disable" action, and the service it starts. */
    private void disable(Notification notification) {
        // The action is taken by position: index 1 is disable and index 0 is the view action.
        // getSavedIntent returns the Intent that the PendingIntent wraps.
        Intent intent = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(UnsubscribeService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread with the saved intent, including
        // its topic extra.
        Robolectric.buildIntentService(UnsubscribeService.class, intent).create().handleIntent();
    }

    private SellingAd ad(String adUid) {
        // A one-element array lets the callback lambda store the loaded ad. The wait then ends
        // only once the callback has delivered a non-null ad.
        SellingAd[] ad = new SellingAd[1];
        SellingAdManager.loadAd(adUid, loaded -> ad[0] = loaded);
        AppHost.waitFor(() -> ad[0] != null);
        return ad[0];
    }

    private boolean subscribed(String topic) {
        // Reads the topic set that the messaging instance reports; subscribing and unsubscribing
        // change this set.
        return FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic);
    }

    @Test
    public void newAdOpensTheAdByItsLinkAndDisableUnfollowsTheBook() throws Exception {
        start();
        // The topic comes from the same calculateTopic call the message carries, so the disable
        // action's topic matches the follow created below.
        Book book = ad("ad-1").getBook();
        String topic = book.calculateTopic();
        // Follows the book through the app's own toggle, which updates the cache, the topic set
        // and the database entry checked below.
        InstabookUtility.INSTANCE.toggleSubscription(CacheManager.getInstance(home), book, null);
        AppHost.waitFor(() -> subscribed(topic));
        // Example shape: subscriptions/user-book-subscriptions/<uid>/<topic>. This entry must
        // exist before delivery so its removal can be observed.
        String path = "subscriptions/user-book-subscriptions/" + uid + "/" + topic;
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(path) != null);

        Notification notification = deliver("notificationType", "book", "bookTitle", book.getTitle(),
                "adTypeId", "0", "adUid", "ad-1", "topic", topic);
        // The content intent's data string is the ad's link. It is replayed later to open the ad
        // screen after the follow is gone.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(view.getDataString(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());

        // Disabling must remove the follow in all three places (database, topic set, cache) and
        // also clear the notification.
        disable(notification);
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(path) == null);
        assertFalse(subscribed(topic));
        assertFalse(CacheManager.getInstance(home).subscribedTo(book));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The ad screen must still open from the saved link after the unfollow; its collapsing
        // toolbar fills in the book title once the ad loads.
        SellingAdDetailActivity detail = (SellingAdDetailActivity) AppHost.start(view);
        CollapsingToolbarLayout toolbar = detail.findViewById(com.drarotro.shabookam.R.id.collapsing_toolbar);
        AppHost.waitFor(() -> book.getTitle().contentEquals(String.valueOf(toolbar.getTitle())));
    }

    @Test
    public void newBookByAFollowedAuthorOpensTheBookAndDisableUnfollowsTheAuthor() throws Exception {
        start();
        Book book = ad("ad-2").getBook();
        // The author topic comes from the book's first listed author name, the same value sent in
        // the authors field.
        Author author = new Author();
        author.setFullName(book.getAuthors().get(0));
        String topic = author.calculateTopic();
        CacheManager.getInstance(home).toggleAuthorSubscription(author);
        String path = "subscriptions/user-author-subscriptions/" + uid + "/" + topic;
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(path) != null);
        // The book is written under brand-new-books, then the current year as formatted by
        // YEAR_FORMATTER, then the topic, then new-1. This happens before delivery, so the key
        // named by bookPrimaryKey already exists there when the message arrives.
        FirebaseDatabase.getInstance().getReference().child("brand-new-books").child(Constants.YEAR_FORMATTER.format(new Date()))
                .child(topic).child("new-1").setValue(book);

        Notification notification = deliver("notificationType", "author", "bookTitle", book.getTitle(),
                "authors", author.getFullName(), "bookPrimaryKey", "new-1", "topic", topic);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BookDetailActivity.class.getName(), view.getComponent().getClassName());
        // The author branch opens BookDetailActivity with the whole Book in the "requested book"
        // extra, unlike the book branch, which uses a link.
        assertEquals(book.getTitle(), ((Book) view.getSerializableExtra("requested book")).getTitle());

        disable(notification);
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read(path) == null);
        assertFalse(subscribed(topic));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aSecondNotificationCarriesItsOwnBookAndTopic() throws Exception {
        start();
        Notification notification = null;
        String topic = null;
        for (String adUid : new String[]{"ad-1", "ad-2"}) {
            Book book = ad(adUid).getBook();
            Author author = new Author();
            author.setFullName(book.getAuthors().get(0));
            topic = author.calculateTopic();
            FirebaseDatabase.getInstance().getReference().child("brand-new-books").child(Constants.YEAR_FORMATTER.format(new Date()))
                    .child(topic).child("new-1").setValue(book);
            // Cancelling before each delivery ensures that deliver's element 0 is the notification
            // just posted.
            manager.cancelAll();
            notification = deliver("notificationType", "author", "bookTitle", book.getTitle(),
                    "authors", author.getFullName(), "bookPrimaryKey", "new-1", "topic", topic);
        }
        // The second iteration used ad-2, so its title must appear in both the view action and the
        // content intent.
        String second = ad("ad-2").getBook().getTitle();
        assertEquals(second, ((Book) shadowOf(notification.actions[0].actionIntent).getSavedIntent().getSerializableExtra("requested book")).getTitle());
        assertEquals(second, ((Book) shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("requested book")).getTitle());
        assertEquals(topic, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getStringExtra(UnsubscribeService.TOPIC_EXTRA));

        // Same check for the book branch. After the loop, topic holds ad-2's book topic, which the
        // last disable action must carry.
        for (String adUid : new String[]{"ad-1", "ad-2"}) {
            Book book = ad(adUid).getBook();
            topic = book.calculateTopic();
            manager.cancelAll();
            notification = deliver("notificationType", "book", "bookTitle", book.getTitle(),
                    "adTypeId", "0", "adUid", adUid, "topic", topic);
        }
        assertEquals(topic, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getStringExtra(UnsubscribeService.TOPIC_EXTRA));
    }

    @Test
    public void aMessageWithoutTypeOpensTheSplashWithTheQuote() throws Exception {
        start();
        // A message without notificationType; the keys titolo and citazione are used exactly as
        // the service reads them.
        Notification notification = deliver("titolo", "Quote of the day", "citazione", "Nomina nuda tenemus");
        assertEquals("Quote of the day", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Nomina nuda tenemus", view.getStringExtra("quote"));
        // This branch adds no actions, so the actions array stays null rather than empty.
        assertNull(notification.actions);
    }

    @Test
    public void aNewTokenIsStoredAndTheFollowedTopicsComeBack() throws Exception {
        start();
        ((Session) home.getApplication()).setCurrentUser(new User("user-1", "reader@example.com", "reader", "Reader", "", ""));
        Book book = ad("ad-1").getBook();
        InstabookUtility.INSTANCE.toggleSubscription(CacheManager.getInstance(home), book, null);
        AppHost.waitFor(() -> CacheManager.getInstance(home).subscribedTo(book));
        // The local topic subscription is dropped while the cache still records the follow. This
        // way, only onNewToken restoring follows from stored state can make the final check pass.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(book.calculateTopic());

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        AppHost.waitFor(() -> "token-2".equals(FirebaseDatabase.getInstance().read("users/user-1/fcmToken")));
        assertTrue(subscribed(book.calculateTopic()));
    }
}
