package com.drarotro.shabookam.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A user's subscription to a book's notifications. Equality looks at the book only, so a
 * subscription holding just the book finds the stored one.
 */
public class BookSubscription implements Serializable {

    private Book book;
    private String topic;
    private String userId;
    private String subscriptionDate;

    public BookSubscription() {
    }

    /**
     * Copies the fields, with a copy of the book made by the Book copy constructor.
     */
    public BookSubscription(BookSubscription other) {
        this.book = new Book(other.book);
        this.topic = other.topic;
        this.userId = other.userId;
        this.subscriptionDate = other.subscriptionDate;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSubscriptionDate() {
        return subscriptionDate;
    }

    public void setSubscriptionDate(String subscriptionDate) {
        this.subscriptionDate = subscriptionDate;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("book", book.toMap());
        result.put("topic", topic);
        result.put("userId", userId);
        result.put("subscriptionDate", subscriptionDate);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(book, ((BookSubscription) o).book);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(book);
    }
}
