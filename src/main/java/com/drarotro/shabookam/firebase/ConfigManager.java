/*
 * Reads the "config" node once and passes it to the callback as a Config object. A missing node
 * gives null, and a cancelled read gives no callback at all.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.Config;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class ConfigManager {

    public static void loadConfig(final FirebaseAsync<Config> firebaseAsync) {

        ValueEventListener configListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Config config = dataSnapshot.getValue(Config.class);

                firebaseAsync.callback(config);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        FirebaseCommon.mDatabase.child("config").addListenerForSingleValueEvent(configListener);

    }
}
