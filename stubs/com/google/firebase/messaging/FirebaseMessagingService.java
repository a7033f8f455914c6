// Stand-in for Firebase Cloud Messaging's client, which can't be had here; the class comment says what it does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase Cloud Messaging's FirebaseMessagingService: the service the app extends
 * to receive messages and new tokens; whoever delivers a message calls onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
