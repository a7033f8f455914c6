package com.drarotro.shabookam.model;

import java.util.Locale;
import java.util.Objects;

/**
 * A book in the user's library, with the number of copies owned. Two items are equal when their
 * books are, so an item holding only a book finds the stored one.
 */
public class LibraryItem implements Filterable {

    private Book book;
    private int copies;
    private String date;

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(book, ((LibraryItem) o).book);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(book);
    }

    /**
     * The filter may come in any case, so it is lowercased before it reaches the book.
     */
    @Override
    public boolean isCompliant(String filter) {
        return book.isCompliant(filter.toLowerCase(Locale.getDefault()));
    }
}
