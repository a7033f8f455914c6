/*
 * Manages book and author subscriptions, each stored in two places: a per-user record under
 * user-*-subscriptions/userId/topic, and a per-topic index of user ids under
 * *-subscriptions/topic/userId. Adding writes both sides in one multi-path update; removing issues
 * two separate deletes. The retrieve methods read only the per-user side, one-shot, and report
 * through FirebaseAsync.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.AuthorSubscription;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.BookSubscription;
import com.drarotro.shabookam.utils.Constants;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UserSubscriptionsManager {

    public static BookSubscription addBookSubscription(String userId, Book book) {
        Map<String, Object> childUpdates = new HashMap<>();

        BookSubscription bookSubscription = new BookSubscription();
        bookSubscription.setBook(book);
        // The topic from calculateTopic is the key on both sides, so later removal needs this same
        // topic string.
        bookSubscription.setTopic(book.calculateTopic());
        bookSubscription.setUserId(userId);
        // The subscription date is stored as a string formatted by FIREBASE_DATE_FORMATTER, not as
        // a Date.
        bookSubscription.setSubscriptionDate(Constants.FIREBASE_DATE_FORMATTER.format(new Date()));

        Map<String, Object> postValues = bookSubscription.toMap();

        childUpdates.put("/subscriptions/user-book-subscriptions/" + userId + "/" + bookSubscription.getTopic(), postValues);
        // The per-topic side stores the user id as both key and value, giving a list of subscriber
        // ids for each topic.
        childUpdates.put("/subscriptions/book-subscriptions/" + bookSubscription.getTopic() + "/" + userId, userId);
        // Both paths go in one updateChildren call, so they are written together. The returned
        // object reflects what was sent; the write is not awaited.
        FirebaseCommon.mDatabase.updateChildren(childUpdates);

        return bookSubscription;
    }

    /**
     * The two deletes are independent calls, so one side can be removed while the other remains.
     */
    public static void removeBookSubscription(String userId, String topic) {
        FirebaseCommon.mDatabase.child("subscriptions/user-book-subscriptions").child(userId).child(topic).removeValue();
        FirebaseCommon.mDatabase.child("subscriptions/book-subscriptions").child(topic).child(userId).removeValue();
    }

    /**
     * The listener runs only when a subscription exists at this topic. A missing entry or a
     * cancelled read leaves it uncalled, so callers cannot tell these cases apart from a slow
     * read.
     */
    public static void retrieveBook(String userId, String topic, final FirebaseAsync<Book> listener) {
        FirebaseCommon.mDatabase.child("subscriptions/user-book-subscriptions").child(userId).child(topic).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                BookSubscription bookSubscription = snapshot.getValue(BookSubscription.class);
                if (bookSubscription != null) {
                    Book book = bookSubscription.getBook();
                    listener.callback(book);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Entries that don't map to a BookSubscription are skipped. No children gives an empty set,
     * and a null listener discards the result.
     */
    public static void retrieveUserBookSubscriptions(String userId, final FirebaseAsync<HashSet<BookSubscription>> listener) {
        FirebaseCommon.mDatabase.child("subscriptions/user-book-subscriptions").child(userId).getRef()
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                BookSubscription bookSubscription;
                                HashSet<BookSubscription> bookSubscriptions = new HashSet<>();

                                if (dataSnapshot.hasChildren()) {
                                    for (DataSnapshot bookSubscriptionSnapshot : dataSnapshot.getChildren()) {
                                        bookSubscription = bookSubscriptionSnapshot.getValue(BookSubscription.class);
                                        if (bookSubscription != null)
                                            bookSubscriptions.add(bookSubscription);
                                    }
                                }
                                if (listener != null) {
                                    listener.callback(bookSubscriptions);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }

    /**
     * The same two-sided write as addBookSubscription, using the author's topic and the author
     * paths.
     */
    public static AuthorSubscription addAuthorSubscription(String userId, Author author) {
        Map<String, Object> childUpdates = new HashMap<>();

        AuthorSubscription authorSubscription = new AuthorSubscription();
        authorSubscription.setAuthor(author);
        authorSubscription.setTopic(author.calculateTopic());
        authorSubscription.setUserId(userId);
        authorSubscription.setSubscriptionDate(Constants.FIREBASE_DATE_FORMATTER.format(new Date()));

        Map<String, Object> postValues = authorSubscription.toMap();

        childUpdates.put("/subscriptions/user-author-subscriptions/" + userId + "/" + authorSubscription.getTopic(), postValues);
        childUpdates.put("/subscriptions/author-subscriptions/" + authorSubscription.getTopic() + "/" + userId, userId);
        FirebaseCommon.mDatabase.updateChildren(childUpdates);

        return authorSubscription;
    }

    /**
     * The author deletes are also independent, so one side can be left behind.
     */
    public static void removeAuthorSubscription(String userId, String topic) {
        FirebaseCommon.mDatabase.child("subscriptions/user-author-subscriptions").child(userId).child(topic).removeValue();
        FirebaseCommon.mDatabase.child("subscriptions/author-subscriptions").child(topic).child(userId).removeValue();
    }


    /**
     * As in retrieveBook, a missing subscription or a cancelled read never calls the listener.
     */
    public static void retrieveAuthor(String userId, String topic, final FirebaseAsync<Author> listener) {
        FirebaseCommon.mDatabase.child("subscriptions/user-author-subscriptions").child(userId).child(topic).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                AuthorSubscription authorSubscription = snapshot.getValue(AuthorSubscription.class);
                if (authorSubscription != null) {
                    Author author = authorSubscription.getAuthor();
                    listener.callback(author);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Unmappable entries are skipped, an empty subtree gives an empty set, and a null listener is
     * allowed.
     */
    public static void retrieveUserAuthorSubscriptions(String userId, final FirebaseAsync<HashSet<AuthorSubscription>> listener) {
        FirebaseCommon.mDatabase.child("subscriptions/user-author-subscriptions").child(userId).getRef()
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                AuthorSubscription authorSubscription;
                                HashSet<AuthorSubscription> authorSubscriptions = new HashSet<>();

                                if (dataSnapshot.hasChildren()) {
                                    for (DataSnapshot authorSubscriptionSnapshot : dataSnapshot.getChildren()) {
                                        authorSubscription = authorSubscriptionSnapshot.getValue(AuthorSubscription.class);
                                        if (authorSubscription != null)
                                            authorSubscriptions.add(authorSubscription);
                                    }
                                }
                                if (listener != null) {
                                    listener.callback(authorSubscriptions);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }
}
