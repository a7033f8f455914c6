/*
 * Plain JUnit checks of LibraryItem. Equality and hash follow only the book's title and authors,
 * ignoring copies and date. Replacing a book's authors changes both its key and its printable
 * authors. isCompliant matches title or author text in any case.
 */
package com.drarotro.shabookam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class LibraryItemTest {

    /**
     * The single author goes into a mutable list so a test can replace it.
     */
    private static Book book(String title, String author) {
        Book book = new Book();
        book.setTitle(title);
        book.setAuthors(new ArrayList<>(Collections.singletonList(author)));
        return book;
    }

    @Test
    public void itemsAreEqualByBook() {
        LibraryItem stored = new LibraryItem();
        stored.setBook(book("Il barone rampante", "Italo Calvino"));
        stored.setCopies(2);
        stored.setDate("20240501 10:00:00");
        LibraryItem probe = new LibraryItem();
        probe.setBook(book("Il barone rampante", "Italo Calvino"));
        // Only stored has copies and a date, yet the two are equal, and their hash codes agree so
        // that set lookups find it.
        assertEquals(stored, probe);
        assertEquals(stored.hashCode(), probe.hashCode());
    }

    @Test
    public void aBookGivenNewAuthorsIsKeyedAndShownByThem() {
        Book book = book("Il barone rampante", "Italo Calvino");
        // After the authors are replaced, the item equals one built with "Calvino" from the start,
        // so the key is not fixed by the first authors.
        book.setAuthors(new ArrayList<>(Collections.singletonList("Calvino")));
        assertEquals("Calvino", book.getPrintableAuthors());
        LibraryItem changed = new LibraryItem();
        changed.setBook(book);
        LibraryItem probe = new LibraryItem();
        probe.setBook(book("Il barone rampante", "Calvino"));
        assertEquals(probe, changed);
        assertEquals(probe.hashCode(), changed.hashCode());
    }

    @Test
    public void rawFilterMatchesInAnyCase() {
        LibraryItem item = new LibraryItem();
        item.setBook(book("Il barone rampante", "Italo Calvino"));
        // Upper-case BARONE matches the title, and Calvino matches part of the author's name.
        assertTrue(item.isCompliant("BARONE"));
        assertTrue(item.isCompliant("Calvino"));
    }
}
