/*
 * Records one search, with its query, author, date and a counter. The query and author are stored
 * lowercased and returned with a capital letter through StringUtils.capitalLetter. toMap writes
 * the lowercase values, so searches that differ only in case share one key.
 */
package com.drarotro.shabookam.model;

import com.drarotro.shabookam.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QueryHit implements Serializable, Filterable {
    private String query;                               //out - serve per fare un group by e ottenere il counter
    private Date date;
    public static final String COUNTER = "counter";
    private static final String QUERY_NAME = "query";
    private static final String DATE_NAME = "date";
    private static final String AUTHOR_NAME = "author";
    private String author;

    /**
     * Set by the caller; nothing in this class increments it.
     */
    private int counter;

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getQuery() {
        return StringUtils.capitalLetter(query);
    }

    public void setQuery(String query) {
        // Lowercased with the default locale, so "Dune" and "DUNE" are stored alike; a null
        // argument throws NullPointerException.
        this.query = query.toLowerCase(Locale.getDefault());
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAuthor(String author) {
        // Lowercased like the query; a null author throws NullPointerException.
        this.author = author.toLowerCase(Locale.getDefault());
    }

    public String getAuthor() {
        return StringUtils.capitalLetter(author);
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // The raw lowercase values are stored here, not the capitalized forms the getters return.
        result.put(QUERY_NAME, query);
        result.put(DATE_NAME, date);
        result.put(AUTHOR_NAME, author);
        result.put(COUNTER, counter);

        return result;
    }

    @Override
    public boolean isCompliant(String filter) {
        // Always true, so any filter text keeps every hit.
        return true;
    }
}
