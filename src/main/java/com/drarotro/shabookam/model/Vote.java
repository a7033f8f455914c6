package com.drarotro.shabookam.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One user's vote for a book found by a query.
 */
public class Vote {

    private Book book;
    private String query;
    private Date date;
    private int score;
    private String uid;

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The book goes under "book", where the vote check reads it back as a Book.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("book", book.toMap());
        result.put("query", query);
        result.put("date", date);
        result.put("score", score);
        result.put("uid", uid);
        return result;
    }
}
