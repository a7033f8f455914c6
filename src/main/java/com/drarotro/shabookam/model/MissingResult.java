/*
 * Collects what a user reports as missing from a search, filled through setters and handed over
 * through toMap.
 */
package com.drarotro.shabookam.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A book or quote that a search did not find, reported by the user.
 */
public class MissingResult {

    private String title;
    private String author;
    private String quote;
    private Date date;
    private String system;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * Keys match the field names; fields never set go in as null values, and the date stays a Date
     * object rather than text.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("title", title);
        result.put("author", author);
        result.put("quote", quote);
        result.put("date", date);
        result.put("system", system);
        return result;
    }
}
