package com.drarotro.shabookam.model;

import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A book's click count per language. The queries that led to the book are stored as a list
 * ("0", "1", ...), which later clicks extend.
 */
public class BookClick implements Filterable {

    private String primaryKey;
    private Book book;
    private Date date;
    private int counter;
    private List<String> query = new ArrayList<>();

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Adds a query to the list. Excluded from mapping: the stored value is a list, not a string.
     */
    @Exclude
    public void setQuery(String query) {
        this.query.add(query);
    }

    /**
     * Keys are TrendingBook's key names.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(TrendingBook.PRIMARY_KEY_NAME, primaryKey);
        result.put(TrendingBook.BOOK_NAME, book.toMap());
        result.put(TrendingBook.DATE_NAME, date);
        result.put(TrendingBook.COUNTER, counter);
        result.put(TrendingBook.QUERY_NAME, query);
        return result;
    }

    /**
     * Accepts every filter, as TrendingBook does.
     */
    @Override
    public boolean isCompliant(String filter) {
        return true;
    }
}
