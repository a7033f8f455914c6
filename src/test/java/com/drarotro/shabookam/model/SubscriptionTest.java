/*
 * Checks that BookSubscription and AuthorSubscription are found in a HashSet by a probe that holds
 * only the same book title or author name. Topic, user id and date therefore play no part in
 * equals and hashCode.
 */
package com.drarotro.shabookam.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class SubscriptionTest {

    @Test
    public void subscriptionsAreFoundByBookOrAuthorAlone() {
        Book book = new Book();
        book.setTitle("Marcovaldo");
        BookSubscription stored = new BookSubscription();
        stored.setBook(book);
        stored.setTopic(book.calculateTopic());
        stored.setUserId("uid-1");
        stored.setSubscriptionDate("20240501 10:00:00");
        Set<BookSubscription> books = new HashSet<>();
        // The copy made by the copy constructor is what goes into the set, so the copy must keep
        // the book.
        books.add(new BookSubscription(stored));
        BookSubscription bookProbe = new BookSubscription();
        Book same = new Book();
        same.setTitle("Marcovaldo");
        bookProbe.setBook(same);
        // The probe holds only a different Book with the same title.
        assertTrue(books.contains(bookProbe));

        Author author = new Author();
        author.setFullName("Italo Calvino");
        AuthorSubscription storedAuthor = new AuthorSubscription();
        storedAuthor.setAuthor(author);
        storedAuthor.setTopic(author.calculateTopic());
        Set<AuthorSubscription> authors = new HashSet<>();
        authors.add(storedAuthor);
        Author sameAuthor = new Author();
        sameAuthor.setFullName("Italo Calvino");
        AuthorSubscription authorProbe = new AuthorSubscription();
        authorProbe.setAuthor(sameAuthor);
        assertTrue(authors.contains(authorProbe));
    }
}
