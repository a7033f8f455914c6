/*
 * Holds a quote with its author, book title, image URL and a daily-quote flag, keyed by a primary
 * key. Only the four-argument constructor derives that key, from the quote text through
 * StringUtils.generateFirebasePath. The empty constructor leaves the key null until setPrimaryKey
 * runs, and setQuote never recomputes it. Equality and hashing use the key alone, while toMap
 * exports the five content fields without the key.
 */
package com.drarotro.shabookam.model;

import com.drarotro.shabookam.utils.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Quote implements Serializable {

    public static final String DAILYQUOTE_NAME = "dailyQuote";
    private static final String QUOTE_NAME = "quote";
    private static final String TITLEBOOK_NAME = "titleBook";
    private static final String AUTHOR_NAME = "author";
    private static final String IMG_URL_NAME = "imgUrl";
    private String quote;
    private String author;
    private String titleBook;
    private String imgUrl;
    /**
     * Boxed, so it may be null, and toMap then stores null under the daily-quote name.
     */
    private Boolean dailyQuote;
    private String primaryKey;

    public Quote() {
    }

    public Quote(String quote, String author, String titleBook, Boolean dailyQuote) {
        this.quote = quote;
        this.author = author;
        this.titleBook = titleBook;
        this.dailyQuote = dailyQuote;
        // The key follows the quote text only at construction. A quote built empty and filled by
        // setQuote keeps a null key, so the same text does not guarantee the same key.
        calculatePrimaryKey();
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitleBook() {
        return titleBook;
    }

    public void setTitleBook(String titleBook) {
        this.titleBook = titleBook;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put(QUOTE_NAME, quote);
        result.put(AUTHOR_NAME, author);
        result.put(TITLEBOOK_NAME, titleBook);
        result.put(DAILYQUOTE_NAME, dailyQuote);
        result.put(IMG_URL_NAME, imgUrl);
        return result;
    }


    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    private void calculatePrimaryKey() {
        // A null quote is passed straight through, and what the key then becomes depends on
        // generateFirebasePath.
        this.primaryKey = StringUtils.generateFirebasePath(quote);
    }

    @Override
    public int hashCode() {
        return primaryKey != null ? primaryKey.hashCode() : 0;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Quote quote = (Quote) o;

        // Quotes with the same key are equal even if their text, author or image differ, and any
        // two quotes whose key is still null are equal to each other.
        return primaryKey != null ? primaryKey.equals(quote.primaryKey) : quote.primaryKey == null;

    }

    @Override
    public String toString() {
        return "Quote{" +
                "quote='" + quote + '\'' +
                ", author='" + author + '\'' +
                ", titleBook=" + titleBook +
                ", primaryKey='" + primaryKey + '\'' +
                ", dailyQuote='" + dailyQuote  + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                '}';
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Boolean getDailyQuote() {
        return dailyQuote;
    }

    public void setDailyQuote(Boolean dailyQuote) {
        this.dailyQuote = dailyQuote;
    }
}
