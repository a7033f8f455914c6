package com.drarotro.shabookam.model;

/**
 * A Google Books API key, read from the api-key node.
 */
public class ApiKey {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
