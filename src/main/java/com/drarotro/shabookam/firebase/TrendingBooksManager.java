/*
 * Tracks clicks on books per country under book-click-new and reads ranked trending-book lists
 * from instabook-stats. writeNewBookClick reads a country node once. An existing entry gets its
 * counter, date and stored book updated through three separate transactions, and for
 * Google-sourced books the current search query is added to its query list. A new entry is written
 * as a BookClick with counter 1. loadTrendingBooks chooses the month to read, fetches the
 * highest-counter entries, filters them and passes them to the callback.
 */
package com.drarotro.shabookam.firebase;

import android.content.Context;
import android.util.Log;

import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.BookClick;
import com.drarotro.shabookam.model.TrendingBook;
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

public class TrendingBooksManager {

    private static final String TAG = "TrendingBooksManager";

    /**
     * book.getSource() must not be null. For Google-sourced books, BookStore must hold a query
     * result, because its complex query is read in both branches.
     */
    public static void writeNewBookClick(final Book book, final Context context, final String country) {
        // The key is recalculated from the book's current fields before it is read, so the entry
        // matches what calculatePrimaryKey yields now.
        book.calculatePrimaryKey();
        final String primaryKey = book.getPrimaryKey();
        // The country snapshot is kept for the existence test and later for scanning the entry's
        // existing query list.
        FirebaseCommon.mDatabase.child("book-click-new").child(country).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild(primaryKey)) {
                            DatabaseReference bookClick = FirebaseCommon.mDatabase.child("book-click-new").child(country).child(primaryKey)
                                    .getRef();

                            // A null counter restarts at 1, and concurrent clicks are serialised
                            // by transaction retries, so none is lost.
                            bookClick.child("counter").runTransaction(new Transaction.Handler() {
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

                            bookClick.child("date").runTransaction(new Transaction.Handler() {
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

                            // The stored book is replaced by the object passed in, so the entry
                            // reflects the latest clicked copy of the book.
                            bookClick.child("book").runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    mutableData.setValue(book);
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed,
                                                       DataSnapshot dataSnapshot) {
                                    Log.d("INFOCAT_INSTABOOK", "Book Transaction completed");
                                }
                            });

                            // store query
                            if (book.getSource().equals("Google")) {
                                // The query is turned into its printable form before comparison,
                                // so duplicates are detected on the printable text.
                                String query = BookStore.getInstance().getQueryResult().getComplexQuery();
                                query = StringUtils.getPrintableQuery(query, context);
                                boolean aggregatedQueryExist = false;
                                int i = 0;
                                // The loop counts the children while it looks for a match, so i
                                // ends as the child count and becomes the next index. With
                                // children 0, 1 and 2, i is 3 and the query goes to "3". The check
                                // uses the snapshot from the initial read, not a fresh one.
                                for (DataSnapshot snapshot : dataSnapshot.child(primaryKey).child("query").getChildren()) {
                                    String existingQuery = snapshot.getValue(String.class);
                                    if (existingQuery != null && existingQuery.equals(query))
                                        aggregatedQueryExist = true;
                                    i++;
                                }
                                if (!aggregatedQueryExist) {
                                    dataSnapshot.child(primaryKey).child("query").child(i + "").getRef().setValue(query);
                                }

                            }
                        } else {
                            // A first click builds a complete BookClick with counter 1 and the
                            // current date. A query is attached only for Google-sourced books.
                            BookClick newBookClick = new BookClick();
                            newBookClick.setPrimaryKey(primaryKey);
                            newBookClick.setBook(book);
                            newBookClick.setDate(new Date());
                            newBookClick.setCounter(1);
                            if (book.getSource().equals("Google")) {
                                String query = BookStore.getInstance().getQueryResult().getComplexQuery();
                                query = StringUtils.getPrintableQuery(query, context);
                                newBookClick.setQuery(query);
                            }
                            Map<String, Object> childUpdates = new HashMap<>();
                            Map<String, Object> postValues = newBookClick.toMap();
                            childUpdates.put("/book-click-new/" + country + "/" + primaryKey, postValues);
                            // The multi-path update writes the whole entry at
                            // /book-click-new/country/key in one step.
                            FirebaseCommon.mDatabase.updateChildren(childUpdates);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                }
        );
    }

    public static void loadTrendingBooks(String timeRange, String scope, final FirebaseAsync<ArrayList<TrendingBook>> listener) {
        Log.i(TAG, "loadTrendingBooks - START");
        DatabaseReference ref = FirebaseCommon.mDatabase.child("instabook-stats").child(timeRange).child(scope);

        // Only the monthly range has a month level; other ranges read entries directly under the
        // scope.
        if (timeRange.equals("trending-books-monthly")) {
            // on the first day of a month, show last month's ranking instead
            if (Constants.TODAY.endsWith("01")) {
                ref = ref.child(Constants.LAST_MONTH);
            } else {
                ref = ref.child(Constants.CURRENT_MONTH);
            }
        }
        // The query keeps the TRENDING_BOOKS_TO_SHOW highest counters, in ascending counter order.
        ref.orderByChild("counter").limitToLast(Constants.TRENDING_BOOKS_TO_SHOW).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<TrendingBook> trendingBookArrayList = new ArrayList<>();
                for (DataSnapshot trendingBookSnapshot : dataSnapshot.getChildren()) {
                    TrendingBook newTrendingBook = trendingBookSnapshot.getValue(TrendingBook.class);
                    // Entries without a book, or whose book fails StringUtils.isClean, are dropped
                    // before the callback.
                    if (newTrendingBook != null && newTrendingBook.getBook() != null && StringUtils.isClean(newTrendingBook.getBook())) {
                        trendingBookArrayList.add(newTrendingBook);
                    }
                }
                listener.callback(trendingBookArrayList);
                Log.d(TAG, "loadTrendingBooks - END");
            }

            // A cancelled read never invokes the listener.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
