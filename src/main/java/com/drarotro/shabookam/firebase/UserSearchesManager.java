/*
 * Saves, deletes and lists a user's saved searches, one subtree per country. The key for add and
 * remove comes from FirebaseCommon.calculateQueryPrimaryKey on the base query and base author, so
 * both must see the same values. retrieveAll reads the whole country subtree once, restores each
 * entry's date and returns the results as a set.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.QueryResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Saved searches are stored under user-searches/userId/country/key, with the key built from
 * the base query and base author.
 */
public class UserSearchesManager {
    private static String table = "user-searches";


    public static void addSearch(final String userId, String country, QueryResult queryResult) {
        // If the base query or base author changes between add and remove, removal computes a
        // different key and leaves the original entry in place.
        String primaryKey = FirebaseCommon.calculateQueryPrimaryKey(queryResult.getBaseQuery(), queryResult.getBaseAuthor());
        Map<String, Object> postValues = queryResult.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        // A single-path update replaces any earlier search saved under the same key.
        childUpdates.put("/" + table + "/" + userId + "/" + country + "/" + primaryKey, postValues);
        FirebaseCommon.mDatabase.updateChildren(childUpdates);
    }

    public static void removeSearch(final String userId, String country, final QueryResult queryResult) {
        String primaryKey = FirebaseCommon.calculateQueryPrimaryKey(queryResult.getBaseQuery(), queryResult.getBaseAuthor());
        FirebaseCommon.mDatabase.child(table).child(userId).child(country).child(primaryKey).removeValue();
    }

    public static void retrieveAll(String userId, String country, final FirebaseAsync<HashSet<QueryResult>> listener) {
        // getRef() returns the plain location, so the date ordering does not apply to this read.
        // The results go into a HashSet, which has no order anyway.
        FirebaseCommon.mDatabase.child(table).child(userId).child(country).orderByChild("date").getRef()
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                QueryResult search;
                                Date date;
                                HashSet<QueryResult> queries = new HashSet<>();

                                for (DataSnapshot searchSnapshot : dataSnapshot.getChildren()) {
                                    search = searchSnapshot.getValue(QueryResult.class);
                                    // The date is read from the child separately and set on the
                                    // object, rather than relying on the QueryResult mapping. A
                                    // child that does not map to a QueryResult is still added as
                                    // null.
                                    date = searchSnapshot.child("date").getValue(Date.class);
                                    if (search != null)
                                        search.setDate(date);
                                    queries.add(search);
                                }
                                listener.callback(queries);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }
}
