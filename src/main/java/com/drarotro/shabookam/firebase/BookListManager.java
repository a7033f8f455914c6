/*
 * Loads book lists and single books from the realtime database as Book objects. readNews and
 * readChart both delegate to readList, which fetches the whole "news" or "chart" node once and
 * picks the child for the requested country. loadBook instead goes straight to one book under
 * "brand-new-books", keyed by the current year, the country and the book's primary key.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.utils.Constants;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;

public class BookListManager {

    private static void readList(final String country, final String path, final FirebaseAsync<ArrayList<Book>> callback) {

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Read archive
                String currentCountry= country;

                // Country fallback: for example, if "DE" has no child, the "default" list is read;
                // if "default" is also absent, the empty child snapshot gives an empty list.
                if (!dataSnapshot.hasChild(country)) {
                    currentCountry = "default";
                }

                // Read news or recommended books
                ArrayList<Book> books = new ArrayList<>();
                DataSnapshot countrySnapshot = dataSnapshot.child(currentCountry);

                // Books keep the order in which the snapshot lists the children.
                for (DataSnapshot postSnapshot: countrySnapshot.getChildren()) {

                    Book book = postSnapshot.getValue(Book.class);
                    books.add(book);

                }

                callback.callback(books);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The whole node is fetched, so every country's list is downloaded and the country is
        // chosen on the client.
        FirebaseCommon.mDatabase.child(path).addListenerForSingleValueEvent(valueEventListener);

    }

    public static void readNews(String country, FirebaseAsync<ArrayList<Book>> async) {

        readList(country, "news", async);
    }

    public static void readChart(String country, FirebaseAsync<ArrayList<Book>> async) {

        readList(country, "chart", async);
    }


    public static void loadBook(String country, String primaryKey, final FirebaseAsync<Book> callback) {

        // The year is formatted at call time, so a book stored under an earlier year's node is not
        // found and the callback receives null.
        String currentYear = Constants.YEAR_FORMATTER.format(new Date());

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Read Book
                Book book = dataSnapshot.getValue(Book.class);
                callback.callback(book);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        FirebaseCommon.mDatabase.child("brand-new-books").child(currentYear).child(country).child(primaryKey).addListenerForSingleValueEvent(valueEventListener);

    }


}
