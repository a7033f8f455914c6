/*
 * Reads and writes user profiles, per-user libraries, UID mappings and push tokens, all through
 * FirebaseCommon.mDatabase. Profiles live under users keyed by uid and are found by email. Library
 * items are keyed by their book's stored primary key. Writes are fire-and-forget, and the reads
 * use one-shot listeners that report through FirebaseAsync.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.model.UIDMapping;
import com.drarotro.shabookam.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class UserManager {

    public static User createNewUser(String uid, String email, String username, String displayName, String phoneNumber, String photoUrl) {
        // The display name falls back to the email when it is null or empty.
        displayName = displayName == null || displayName.isEmpty() ? email : displayName;
        return new User(uid, email, username, displayName, phoneNumber, photoUrl);
    }

    public static void retrieveUser(String email, final FirebaseAsync<User> listener) {
        // The query filters users by email. The first match is delivered and the method returns,
        // so later matches are ignored. No match delivers null, and a cancelled read delivers
        // nothing.
        FirebaseCommon.mDatabase.child("users").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    User user = postSnapshot.getValue(User.class);
                    listener.callback(user);
                    return;
                }
                listener.callback(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void addToLibrary(String userId, LibraryItem libraryItem) {
        // The book's key is used as stored and is not recalculated here, so the caller must
        // already have computed it. removeFromLibrary addresses the same path.
        String primaryKey = libraryItem.getBook().getPrimaryKey();
        FirebaseCommon.mDatabase.child("user-library").child(userId).child(primaryKey).setValue(libraryItem);
    }

    public static void removeFromLibrary(String userId, LibraryItem libraryItem) {
        String primaryKey = libraryItem.getBook().getPrimaryKey();
        FirebaseCommon.mDatabase.child("user-library").child(userId).child(primaryKey).removeValue();
    }

    public static void loadLibrary(String userId, final FirebaseAsync<ArrayList<LibraryItem>> listener) {
        FirebaseCommon.mDatabase.child("user-library").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<LibraryItem> library = new ArrayList<>();
                for (DataSnapshot bookSnapshot : snapshot.getChildren()) {
                    // Children that don't map to a LibraryItem are added as null.
                    LibraryItem libraryItem = bookSnapshot.getValue(LibraryItem.class);
                    library.add(libraryItem);
                }
                listener.callback(library);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void updateUser(User user) {
        // setValue replaces the entire user node, including fields such as fcmToken that the User
        // object may not carry.
        FirebaseCommon.mDatabase.child("users").child(user.getUid()).setValue(user);
    }

    public static void writeUidMapping(String uid, String instabookUid, String email) {
        UIDMapping uidMapping = new UIDMapping();
        uidMapping.setFirebaseUid(uid);
        uidMapping.setInstabookUid(instabookUid);
        uidMapping.setEmail(email);
        // The mapping is keyed by the Firebase uid, so writing it again for the same uid
        // overwrites the previous mapping.
        FirebaseCommon.mDatabase.child("uid-mapping").child(uid).setValue(uidMapping);
    }

    public static void updateFcmToken(String uid, String fcmToken) {
        // Only the fcmToken child is written; the rest of the user node is left alone.
        FirebaseCommon.mDatabase.child("users").child(uid).child("fcmToken").setValue(fcmToken);
    }
}
