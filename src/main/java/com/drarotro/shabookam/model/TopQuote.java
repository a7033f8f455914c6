/*
 * Records a search query with its author, a use counter and a last-date string, and accepts any
 * filter. setQuery stores the query lowercased, and getQuery hands it back through
 * StringUtils.capitalLetter, so the stored and returned forms can differ.
 */
package com.drarotro.shabookam.model;

import com.drarotro.shabookam.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TopQuote implements Serializable, InstabookStat, Filterable {

    public static final String QUERY_NAME = "query";
    public static final String AUTHOR_NAME = "author";
    public static final String LAST_DATE_NAME = "lastDate";
    public static final String COUNTER = "counter";
    private static final SimpleDateFormat DATE_IOS_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
    private String query;
    private String author;
    private int counter;
    private String lastDate;

    @Override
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
        // Needs a non-null query, or toLowerCase throws. Lowercasing uses the device's default
        // locale, so the stored form can vary with that setting.
        this.query = query.toLowerCase(Locale.getDefault());
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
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
        return "TopQuote{" +
                "query='" + query + '\'' +
                ", author='" + author + '\'' +
                ", lastDate='" + lastDate + '\'' +
                ", counter=" + counter +
                '}';
    }

    @Override
    public boolean isCompliant(String filter) {
        // The filter is ignored, and every entry is compliant.
        return true;
    }
}
