/*
 * Holds an author's profile fields and defines author identity through the notification topic
 * derived from the full name. equals and hashCode both go through calculateTopic, so an Author
 * works as a set or map key by topic. isCompliant lets a list filter authors by a fragment of
 * their name.
 */
package com.drarotro.shabookam.model;

import com.drarotro.shabookam.utils.StringUtils;

import java.util.Locale;

/**
 * An author's profile. Two authors are equal when their topics are, the key under which they are
 * followed.
 */
public class Author implements Filterable {

    private String fullName;
    private String biography;
    private String imgUrl;
    private boolean available;
    private String expireDate;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * The notification topic of this author, built from the full name as Book builds its own.
     */
    public String calculateTopic() {
        return StringUtils.calculateTopic(fullName);
    }

    /**
     * Two authors whose full names give the same topic are equal even when their biography, image,
     * availability or expiry date differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return calculateTopic().equals(((Author) o).calculateTopic());
    }

    @Override
    public int hashCode() {
        return calculateTopic().hashCode();
    }

    /**
     * Case-insensitive substring test on the full name in the default locale; an empty filter
     * matches every author, since every string contains the empty string.
     */
    @Override
    public boolean isCompliant(String filter) {
        return fullName.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()));
    }
}
