// Stand-in for Firebase Cloud Messaging's client, which can't be had here; the class comment says what it does.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;

/**
 * Stands in for Firebase Cloud Messaging's FirebaseMessaging: the topics this app instance is
 * subscribed to are kept in the app's preferences.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    private static SharedPreferences topics() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase-messaging-topics", Context.MODE_PRIVATE);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics().edit().putBoolean(topic, true).apply();
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics().edit().remove(topic).apply();
        return Tasks.forResult(null);
    }

    /** The subscribed topics (the real client does not expose them; read by tests). */
    public Set<String> getSubscribedTopics() {
        return topics().getAll().keySet();
    }
}
