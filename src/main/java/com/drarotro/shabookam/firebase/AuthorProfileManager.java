/*
 * Reads and writes author data in the realtime database. Profiles and requests are both keyed by
 * StringUtils.generateFirebasePath of the full name, so loadProfile and addRequest for the same
 * name address the same key under "authors/profiles" and "authors/requests". Reads are single
 * value events answered through FirebaseAsync, while addRequest writes without waiting for
 * completion.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.AuthorProfileRequest;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

public class AuthorProfileManager {

    public static void loadProfile(String fullName, final FirebaseAsync<Author> async) {

        String authorKey = StringUtils.generateFirebasePath(fullName);

        ValueEventListener profileListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // getValue yields null when no profile node exists for the key, so the callback
                // then receives null.
                Author author = dataSnapshot.getValue(Author.class);

                async.callback(author);
            }

            // A cancelled read leaves the callback uncalled.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseCommon.mDatabase.child("authors/profiles").child(authorKey).addListenerForSingleValueEvent(profileListener);
    }

    public static void addRequest(String fullName) {

        String authorKey = StringUtils.generateFirebasePath(fullName);

        AuthorProfileRequest request = new AuthorProfileRequest();
        request.setFullName(fullName);

        request.setRequestDate(Constants.FIREBASE_DATE_FORMATTER.format(new Date()));

        // setValue replaces any request already under this key, so repeated requests for one name
        // keep only the latest date.
        FirebaseCommon.mDatabase.child("authors/requests").child(authorKey).setValue(request);
    }

    public static void countFollowers(Author author, FirebaseAsync<Long> async) {

        // The follower count is read under the topic computed by the author, not under the
        // name-derived key used for profiles.
        String topic = author.calculateTopic();

        ValueEventListener counterListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each direct child of the topic node counts once; a topic with no node gives 0.
                long count = dataSnapshot.getChildrenCount();

                async.callback(count);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };


        FirebaseCommon.mDatabase.child("subscriptions/author-subscriptions").child(topic).addListenerForSingleValueEvent(counterListener);
    }
}
