/*
 * Saves, deletes and lists a user's favorite books, one subtree per country. addFavorite and
 * removeFavorite both recompute the book's primary key so that they address the same node.
 * retrieveAll reads the whole country subtree once and delivers the books as a set. Only the
 * shared database reference and the table name are involved.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.Book;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Favorites are stored under user-favorites/userId/country/bookPrimaryKey.
 */
public class UserFavoritesManager {
    /**
     * This root name is shared by all three paths, so changing it moves reads, writes and deletes
     * together.
     */
    private static String table = "user-favorites";


    public static void addFavorite(final String userId, final String country, final Book book) {
        book.calculatePrimaryKey();
        Map<String, Object> childUpdates = new HashMap<>();
        Map<String, Object> postValues = book.toMap();
        // A single-path update replaces the node at this key, so adding the same book twice leaves
        // one entry holding the latest fields.
        childUpdates.put("/" + table + "/" + userId + "/" + country + "/" + book.getPrimaryKey(), postValues);
        FirebaseCommon.mDatabase.updateChildren(childUpdates);
    }

    /**
     * The key must match the one used in addFavorite, so calculatePrimaryKey runs first.
     * country must be the same one that was passed when adding.
     */
    public static void removeFavorite(final String userId, String country, final Book book) {
        book.calculatePrimaryKey();
        FirebaseCommon.mDatabase.child(table).child(userId).child(country).child(book.getPrimaryKey()).removeValue();
    }

    public static void retrieveAll(String userId, String country, final FirebaseAsync<HashSet<Book>> listener) {
        FirebaseCommon.mDatabase.child(table).child(userId).child(country).getRef()
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Book book;
                                HashSet<Book> books = new HashSet<>();

                                if (dataSnapshot.hasChildren()) {
                                    for (DataSnapshot bookSnapshot : dataSnapshot.getChildren()) {
                                        // A child that does not map to a Book yields null. The
                                        // null check guards only the key recalculation, so that
                                        // null still goes into the set, at most once.
                                        book = bookSnapshot.getValue(Book.class);
                                        if (book != null)
                                            book.calculatePrimaryKey();
                                        books.add(book);
                                    }
                                }

                                // A null listener is allowed; the read still happens and its
                                // result is discarded.
                                if (listener != null) {
                                    listener.callback(books);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }
}
