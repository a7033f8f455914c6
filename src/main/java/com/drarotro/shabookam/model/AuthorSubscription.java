/*
 * Holds one user's subscription to an author: the author, the notification topic, the user id and
 * the date. toMap turns it into a keyed map for writing, while equals and hashCode treat two
 * subscriptions as the same whenever their authors are equal.
 */
package com.drarotro.shabookam.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A user's subscription to an author's notifications. Equality looks at the author only, so a
 * subscription holding just the author finds the stored one.
 */
public class AuthorSubscription implements Serializable {

    private Author author;
    private String topic;
    private String userId;
    private String subscriptionDate;

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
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

    /**
     * The author goes in as the Author object itself, not as a nested map, under keys that match
     * the field names.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("author", author);
        result.put("topic", topic);
        result.put("userId", userId);
        result.put("subscriptionDate", subscriptionDate);
        return result;
    }

    /**
     * Objects.equals makes two subscriptions with null authors equal; otherwise it falls to
     * Author.equals, which compares topics, and hashCode stays consistent with it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(author, ((AuthorSubscription) o).author);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(author);
    }
}
