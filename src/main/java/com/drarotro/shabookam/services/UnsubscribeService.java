/*
 * Handles the "disable notifications" actions built by MyFirebaseMessagingService, on the
 * IntentService worker thread. It reads a type, a topic and a user uid from the intent extras. For
 * an author type it looks up the matching followed author and toggles that subscription in the
 * cache. For a book type it looks up the followed book and toggles it through the utility. After
 * the switch, with any type or none, it cancels the notification shown under the shared default
 * id.
 */
package com.drarotro.shabookam.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.drarotro.shabookam.firebase.UserSubscriptionsManager;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.InstabookUtility;

/**
 * This intent service is able to handle the unsubscribing based on the input intent.
 */
public class UnsubscribeService extends IntentService {
    /**
     * These extra keys must match the ones MyFirebaseMessagingService puts into its subscription
     * intents.
     */
    public static final String UID_EXTRA = "uid_extra";
    public static final String TOPIC_EXTRA = "topic_extra";
    public static final String TYPE_EXTRA = "type_extra";

    /**
     * IntentService uses this name for its worker thread.
     */
    public UnsubscribeService() {
        super("UnsubscribeService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent != null){
            // Launch the specific operation based on the extra obtained from the intent
            String type = intent.getStringExtra(TYPE_EXTRA);
            String topic = intent.getStringExtra(TOPIC_EXTRA);
            String uid = intent.getStringExtra(UID_EXTRA);


            // Invoke the cache manager, which will directly deal with subscription update
            CacheManager cacheManager = CacheManager.getInstance(this);
            // A missing or unrecognised type changes no subscription, but the notification is
            // still cancelled below.
            if(type != null){
                switch (type){
                    case MyFirebaseMessagingService.NOTIFICATION_TYPE_AUTHOR:
                        // The author is found by user uid and topic. A null result leaves the
                        // cache unchanged.
                        UserSubscriptionsManager.retrieveAuthor(uid, topic, author -> {
                            if(author != null){
                                cacheManager.toggleAuthorSubscription(author);
                            }
                        });
                        break;
                    case MyFirebaseMessagingService.NOTIFICATION_TYPE_BOOK:
                        UserSubscriptionsManager.retrieveBook(uid, topic, book -> {
                            // Unsubscribe from the previously followed book
                            if(book != null){
                                InstabookUtility.INSTANCE.toggleSubscription(cacheManager, book, null);
                            }
                        });
                        break;
                }
            }

            // Cancel the generating notification
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager!=null) {
                // MyFirebaseMessagingService posts every notification under this same id, so this
                // removes whichever one is currently shown.
                notificationManager.cancel(MyFirebaseMessagingService.NOTIFICATION_DEFAULT_ID);
            }
        }
    }
}
