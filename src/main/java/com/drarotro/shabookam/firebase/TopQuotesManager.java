/*
 * Records search hits per country and reads ranked quote lists back from the statistics tree.
 * writeNewQueryHit reads a country's query-hit-new2 node once. If the hit's key is already there,
 * it bumps the counter and refreshes the date with two separate transactions; otherwise it writes
 * a fresh QueryHit with counter 1. loadTopQuotes reads the highest-counter entries under
 * instabook-stats, filters them and hands the list to a FirebaseAsync callback. The only state it
 * touches is the shared FirebaseCommon.mDatabase reference.
 */
package com.drarotro.shabookam.firebase;

import android.util.Log;

import com.drarotro.shabookam.model.QueryHit;
import com.drarotro.shabookam.model.TopQuote;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopQuotesManager {

    private static final String TAG = TrendingBooksManager.class.getSimpleName();

    public static void writeNewQueryHit(final String query, final String author, final String country) {
        boolean isEmptyQuery = (query == null || query.isEmpty());
        boolean isEmptyAuthor = (author == null || author.isEmpty());
        // The key is computed before the emptiness check, but nothing is written unless at least
        // one of query or author is non-empty. A hit with only an author, or only a query, is
        // still recorded.
        final String primaryKey = FirebaseCommon.calculateQueryPrimaryKey(query, author);

        if (isEmptyAuthor && isEmptyQuery)
            return;

        // The whole country node is read once, only to test whether the key exists. onCancelled is
        // empty, so a failed read records no hit and reports nothing.
        FirebaseCommon.mDatabase.child("query-hit-new2").child(country).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild(primaryKey)) {
                            DatabaseReference queryToUpdate = FirebaseCommon.mDatabase.child("query-hit-new2").child(country).child(primaryKey)
                                    .getRef();

                            // A null counter means the field vanished between the read and this
                            // write, so it restarts at 1. Otherwise the transaction retries on
                            // conflicts, so two concurrent hits on a counter of 4 end at 6, not 5.
                            queryToUpdate.child("counter").runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    Integer counter = mutableData.getValue(Integer.class);
                                    if (counter == null) {
                                        mutableData.setValue(1);
                                    } else {
                                        mutableData.setValue(counter + 1);
                                    }
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed,
                                                       DataSnapshot dataSnapshot) {
                                    Log.d("INFOCAT_INSTABOOK", "Counter Transaction completed");
                                }
                            });

                            // Date and counter are committed by independent transactions, so one
                            // can succeed while the other fails.
                            queryToUpdate.child("date").runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    mutableData.setValue(new Date());
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed,
                                                       DataSnapshot dataSnapshot) {
                                    Log.d("INFOCAT_INSTABOOK", "Date Transaction completed");
                                }
                            });
                        } else {
                            // Only non-empty fields are set, so an author-only hit has no query
                            // field. If two clients both see the key missing, both write counter 1
                            // and the later write replaces the earlier.
                            Map<String, Object> childUpdates = new HashMap<>();
                            QueryHit newQueryHit = new QueryHit();
                            newQueryHit.setDate(new Date());
                            if (!isEmptyQuery)
                                newQueryHit.setQuery(query);
                            if (!isEmptyAuthor)
                                newQueryHit.setAuthor(author);
                            newQueryHit.setCounter(1);
                            Map<String, Object> postValues = newQueryHit.toMap();
                            childUpdates.put("/query-hit-new2/" + country + "/" + primaryKey, postValues);
                            FirebaseCommon.mDatabase.updateChildren(childUpdates);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                }
        );
    }

    public static void loadTopQuotes(String timeRange, String scope, final FirebaseAsync<ArrayList<TopQuote> > listener) {
        Log.d(TAG, "loadTopQuotes - START");
        DatabaseReference ref = FirebaseCommon.mDatabase.child("instabook-stats").child(timeRange).child(scope);
        // Only the monthly range has a month level beneath the scope; other ranges read their
        // entries directly under the scope.
        if (timeRange.equals("top-quotes-monthly")) {
            ref = ref.child(Constants.CURRENT_MONTH);
        }
        // limitToLast on the counter order keeps the TOP_QUOTES_TO_SHOW highest counters, and the
        // children come back in ascending counter order, so the top quote is last in the list.
        ref.orderByChild("counter").limitToLast(Constants.TOP_QUOTES_TO_SHOW).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<TopQuote> topQuoteArrayList = new ArrayList<>();
                for (DataSnapshot topQuoteSnapshot : dataSnapshot.getChildren()) {
                    TopQuote newTopQuote = topQuoteSnapshot.getValue(TopQuote.class);
                    // Entries with no query, or that fail StringUtils.isClean, are dropped, so the
                    // list can be shorter than the limit.
                    if (newTopQuote != null && newTopQuote.getQuery() != null && StringUtils.isClean(newTopQuote.getQuery())) {
                        topQuoteArrayList.add(newTopQuote);
                    }
                }
                listener.callback(topQuoteArrayList);
                Log.d(TAG, "loadTopQuotes - END");
            }

            // On a cancelled read the listener is never called.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
