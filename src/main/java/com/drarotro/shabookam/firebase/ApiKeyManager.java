/*
 * Reads the API key stored under the "api-key" node of the realtime database and hands it to the
 * caller through a FirebaseAsync callback. The listener is registered for a single value event, so
 * each call yields at most one callback, carrying a list with zero or one key.
 */
package com.drarotro.shabookam.firebase;

import android.util.Log;

import com.drarotro.shabookam.model.ApiKey;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ApiKeyManager {

    public static void readApikey(final FirebaseAsync<List<ApiKey>> callback) {


        final List<ApiKey> apiKeys = new ArrayList<>();

        ValueEventListener apiKeyListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only the first key is read
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {

                    ApiKey apiKey = postSnapshot.getValue(ApiKey.class);

                    if (apiKey != null) {
                        apiKeys.add(apiKey);
                    }

                    // Only the first child in snapshot order is examined; if it does not map to an
                    // ApiKey, the list stays empty even when later children exist.
                    break;
                }

                // Return of the read data
                callback.callback(apiKeys);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only logs, and the callback is not invoked.
                Log.d("INFOCAT_INSTABOOK","onCancelled  - readApikey - not implemented");
            }
        };

        FirebaseCommon.mDatabase.child("api-key").addListenerForSingleValueEvent(apiKeyListener);

    }

}
