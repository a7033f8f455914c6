package com.drarotro.shabookam.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SplashScreenActivity;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.BookListManager;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.user.SellingAdDetailActivity;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles only data messages and routes them by the notificationType entry.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "INFOCAT_INSTABOOK";
    private static final String MESSAGE_KEY = "messaggio";
    private static final String TITLE_KEY = "titolo";
    private static final String QUOTE_KEY = "citazione";

    public static final String NOTIFICATION_TYPE_KEY = "notificationType";

    public static final String NOTIFICATION_TYPE_BOOK = "book";
    public static final String NOTIFICATION_TYPE_AUTHOR = "author";

    private static final String BOOK_TITLE_KEY = "bookTitle";
    private static final String AUTHORS_KEY = "authors";
    private static final String BOOK_PRIMARY_KEY = "bookPrimaryKey";
    private static final String AD_TYPE_ID_KEY = "adTypeId";
    private static final String AD_UID_KEY = "adUid";
    private static final String TOPIC_KEY = "topic";

    public static final String CHANNEL_ID = "com.drarotro.shabookam";
    public static final String CHANNEL_NAME = "Instabook Notification Channel";
    public static final String CHANNEL_DESCRIPTION = "Instabook Notification Channel";
    /**
     * All notifications share this ID, so each new one replaces the previous one, and
     * UnsubscribeService cancels by the same ID.
     */
    public static final int NOTIFICATION_DEFAULT_ID = 1;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage){
        Map<String,String> dataMap = remoteMessage.getData();

        // Obtain the notification type key. This class covers different notification types, such as
        // notifications containing book information or simple quotes or description of any type.
        String notificationType = dataMap.get(NOTIFICATION_TYPE_KEY);

        if(notificationType != null){
            // Retrieve the information specific to the given notification type
            switch (notificationType){
                case NOTIFICATION_TYPE_BOOK:
                    sendNewAdNotification(dataMap);
                    break;
                case NOTIFICATION_TYPE_AUTHOR:
                    sendNewBookNotification(dataMap);
                    break;
            }
        }else{
            // This is a generic notification. So retrieve a quote or the desired data from the
            // remote message (if they are present, otherwise proceed with default values)

            // The intent to launch when the user clicks the notification
            Intent intent = new Intent(this, SplashScreenActivity.class);
            // CLEAR_TOP reuses an existing splash activity in the task instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            /* The quote */
            if(dataMap.containsKey(QUOTE_KEY)){
                // Pass the quote of the message as intent extra
                String quote = dataMap.get(QUOTE_KEY);

                intent.putExtra("quote", quote);
            }

            /* The message */
            String messageBody = "Scopri le novità di Instabook";
            if(dataMap.containsKey(MESSAGE_KEY)){
                messageBody = dataMap.get(MESSAGE_KEY);
            }

            /* The title */
            String messageTitle = getString(R.string.app_name);
            if(dataMap.containsKey(TITLE_KEY)){
                messageTitle = dataMap.get(TITLE_KEY);
            }

            // Launch the notification
            sendTheNotification(intent,messageBody,messageTitle, null);
        }
    }

    /**
     * actions is an empty array when no actions are passed; the null check only covers an explicit
     * null.
     */
    private void sendTheNotification(Intent intent, String messageBody,
                                     String messageTitle, Bitmap bitmap, NotificationCompat.Action ...actions){

        // The FLAG_ONE_SHOT PendingIntent works for one tap only. FLAG_UPDATE_CURRENT puts this
        // intent's extras into an unused one left by an earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(messageTitle);
        bigTextStyle.bigText(messageBody);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.instant_book_icon_white)
                        .setContentTitle(messageTitle)
                        .setStyle(bigTextStyle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Only new-book notifications pass a cover bitmap; the other paths pass null and get no
        // large icon.
        if(bitmap!=null) {
            notificationBuilder = notificationBuilder.setLargeIcon(bitmap);
        }

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                notificationBuilder = notificationBuilder.addAction(action);
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager!=null) {
            notificationManager.notify(NOTIFICATION_DEFAULT_ID, notificationBuilder.build());
        }
    }

    /**
     * Method in charge of building and sending the notification for the specific case of new ad
     * publication.
     *
     * @param dataMap   the remote message data reference
     */
    private void sendNewAdNotification(Map<String, String> dataMap){
        String title = getString(R.string.notification_new_ad_title);

        String bookTitle = dataMap.get(BOOK_TITLE_KEY);

        String adTypeIdText = dataMap.get(AD_TYPE_ID_KEY);
        // The type ID is parsed only when it is present; without it the description gets an empty
        // type string.
        String adType = (adTypeIdText != null) ? SellingAd.obtainType(this,
                Integer.parseInt(adTypeIdText)) : "";
        String adUid = dataMap.get(AD_UID_KEY);
        String adTopic = dataMap.get(TOPIC_KEY);


        String description = getString(R.string.notification_new_ad_description,
                adType,
                bookTitle);

        //The intent to open when the notification is clicked
        Intent intent = new Intent(this,
                SellingAdDetailActivity.class);
        // The ad uid travels in the data URI. Each ad then gets a distinct Intent, so its
        // PendingIntent is not merged with one from another ad.
        intent.setData(Uri.parse("http://www.booksale.example/ads?uid=" + adUid));
        // The view and unsubscribe actions use different request codes (10 and 11), so their
        // PendingIntents stay separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent, 0);

        // Create action to take when viewing the ad from the notification
        NotificationCompat.Action actionView = new NotificationCompat.Action(
                R.drawable.instant_book_icon_white, getString(R.string.action_view), pendingIntent);

        // Create action to take if the user chooses to ignore notifications from book topic
        Session session = (Session) getApplication();

        // UnsubscribeService picks the lookup from TYPE_EXTRA and resolves the followed item with
        // TOPIC_EXTRA and UID_EXTRA.
        Intent intentSubscription = new Intent(this, UnsubscribeService.class);
        intentSubscription.putExtra(UnsubscribeService.TYPE_EXTRA,
                NOTIFICATION_TYPE_BOOK);
        intentSubscription.putExtra(UnsubscribeService.TOPIC_EXTRA,
                adTopic);
        intentSubscription.putExtra(UnsubscribeService.UID_EXTRA,
                session.getUid());
        PendingIntent pendingIntentSubscription = PendingIntent.getService(this,
                11,
                intentSubscription,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionDisableNotifications = new NotificationCompat.Action(
                R.drawable.instant_book_icon_white, getString(R.string.disable_notifications),
                pendingIntentSubscription);

        sendTheNotification(intent, description, title, null,
                actionView, actionDisableNotifications);
    }


    /**
     * Method in charge of building and sending the notification for the specific case of new book
     * publication.
     *
     * @param dataMap   the remote message data reference
     */
    private void sendNewBookNotification(Map<String, String> dataMap){
        String bookTitle = dataMap.get(BOOK_TITLE_KEY);
        String authors = dataMap.get(AUTHORS_KEY);
        String bookKey = dataMap.get(BOOK_PRIMARY_KEY);
        String bookTopic = dataMap.get(TOPIC_KEY);

        String description = getString(R.string.notification_new_book_description,
                bookTitle);

        String title = getString(R.string.notification_new_book_title,
                authors);

        // The book is loaded asynchronously. If no book comes back, no notification is shown.
        BookListManager.loadBook(bookTopic, bookKey, new FirebaseAsync<Book>() {
            @Override
            public void callback(Book book) {
                if(book != null){
                    // Complete the construction of the notification by retrieving the book cover
                    // image and proceeding later to send the notification
                    GlideApp.with(MyFirebaseMessagingService.this)
                            .asBitmap()
                            .load(book.getImgLink())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                                            @Nullable Transition<? super Bitmap> transition) {
                                    // The cover loaded, so it becomes the large icon.
                                    sendNewBookNotification(book, bookTopic, title, description,
                                            resource);
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    // A failed cover load still sends the notification, just
                                    // without the image.
                                    sendNewBookNotification(book, bookTopic, title, description,
                                            null);

                                    super.onLoadFailed(errorDrawable);
                                }

                                // Nothing to release, because the bitmap is only used while the
                                // notification is built.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                }
            }
        });
    }


    private void sendNewBookNotification(Book book, String bookTopic, String title,
                                         String description, Bitmap bitmap){
        // Handle the intent related to the notification by showing a new BookDetailActivity
        // related to the book

        Intent intent = new Intent(this,
                BookDetailActivity.class);
        // The whole Book object is passed as an extra, so BookDetailActivity needs no further
        // lookup.
        intent.putExtra("requested book", book);

        // Request codes 20 and 21 are kept apart from the ad codes, so book actions get their own
        // PendingIntents. FLAG_UPDATE_CURRENT puts this book into an unused one left by an earlier
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create action to take when viewing the book from the notification
        NotificationCompat.Action actionView = new NotificationCompat.Action(
                R.drawable.instant_book_icon_white, getString(R.string.action_view), pendingIntent);

        // Create action to take if the user chooses to ignore notifications from book topic
        Session session = (Session) getApplication();

        Intent intentSubscription = new Intent(this, UnsubscribeService.class);
        // Marked as an author subscription, so UnsubscribeService looks up an author for this
        // topic.
        intentSubscription.putExtra(UnsubscribeService.TYPE_EXTRA,
                NOTIFICATION_TYPE_AUTHOR);
        intentSubscription.putExtra(UnsubscribeService.TOPIC_EXTRA,
                bookTopic);
        intentSubscription.putExtra(UnsubscribeService.UID_EXTRA,
                session.getUid());
        PendingIntent pendingIntentSubscription = PendingIntent.getService(this,
                21,
                intentSubscription,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionDisableNotifications = new NotificationCompat.Action(
                R.drawable.instant_book_icon_white, getString(R.string.disable_notifications),
                pendingIntentSubscription);

        sendTheNotification(intent, description, title, bitmap,
                actionView, actionDisableNotifications);
    }

    /**
     * Called when a new token is generated. Stores the token for the current user on the cloud
     * and restores the cached subscriptions.
     *
     * @param token the new FCM token
     */
    @Override
    public void onNewToken(String token) {
        // Obtain the reference to the session
        Session session = (Session) getApplication();

        // We retrieve the current user, if present, from the session
        User currentUser = session.getCurrentUser();

        // If the user variable is null we have to retrieve it from the cloud
        if (currentUser == null) {
            // The session has no user, so the user is found by the signed-in account's email. The
            // token is stored only if that lookup returns a user.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                UserManager.retrieveUser(firebaseUser.getEmail(), user -> {
                    if (user != null) {
                        session.setCurrentUser(user);

                        // Update the token related to the given user
                        user.setFcmToken(token);

                        UserManager.updateFcmToken(user.getUid(), token);
                    }
                });
            }
        }else{
            currentUser.setFcmToken(token);

            // Store the new token on the cloud
            UserManager.updateFcmToken(currentUser.getUid(), token);
        }

        // Runs right away, without waiting for the user lookup above. Topic subscriptions are
        // restored from the local cache whether or not a user was found.
        CacheManager cacheManager = CacheManager.getInstance(this);
        InstabookUtility.INSTANCE.restoreSubscriptionsBook(cacheManager.getFollowedBooks());
        InstabookUtility.INSTANCE.restoreSubscriptionsAuthor(cacheManager.getFollowedAuthors());

        super.onNewToken(token);
    }
}
