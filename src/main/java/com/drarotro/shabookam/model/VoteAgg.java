package com.drarotro.shabookam.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The total score of a book for a query. addScore is the change one vote brings.
 */
public class VoteAgg {

    private String query;
    private Book book;
    private int addScore;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public int getAddScore() {
        return addScore;
    }

    public void setAddScore(int addScore) {
        this.addScore = addScore;
    }

    /**
     * The first vote's entry: "score" starts at addScore. Later votes update the "score" and
     * "book" children in transactions.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("query", query);
        result.put("book", book.toMap());
        result.put("score", addScore);
        return result;
    }
}
