/*
 * Pairs a book with a use counter and a last-date string, exposes the counter and date through
 * overridden getters, and accepts every filter.
 */
package com.drarotro.shabookam.model;

import java.io.Serializable;

public class TrendingBook implements Serializable, InstabookStat, Filterable {


    public static final String BOOK_NAME = "book";
    public static final String PRIMARY_KEY_NAME = "primary_key";
    public static final String DATE_NAME = "date";
    public static final String COUNTER = "counter";
    public static final String QUERY_NAME = "query";
    private Book book;
    /**
     * Plain int, so an entry never given a count reads zero.
     */
    private int counter;
    private String lastDate;

    public void setBook(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    @Override
    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    @Override
    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    @Override
    public String toString() {
        return "TrendingBook{" +
                "book=" + book +
                ", lastDate='" + lastDate + '\'' +
                ", counter=" + counter +
                '}';
    }

    @Override
    public boolean isCompliant(String filter) {
        // The filter string is ignored, so every trending book passes, including one whose book is
        // still null.
        return true;
    }
}
