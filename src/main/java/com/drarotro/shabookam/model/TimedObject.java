package com.drarotro.shabookam.model;

import com.drarotro.shabookam.utils.CacheConstants;

import java.io.Serializable;

/**
 * A cached content with a date stamp (CacheConstants.CACHE_DATE_FORMATTER format). The stamp is
 * the day the object was made, CacheConstants.TODAY, until setDate changes it.
 */
public class TimedObject<T> implements Serializable {

    private String date;
    private T content;

    public TimedObject() {
        this.date = CacheConstants.TODAY;
    }

    public TimedObject(T content) {
        this();
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
