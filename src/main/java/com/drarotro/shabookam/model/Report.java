/*
 * Gathers a bug report through setters and hands it over as a map from toMap.
 */
package com.drarotro.shabookam.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A bug report: the screen it happened on and the user's description.
 */
public class Report {

    private Date date;
    private String screen;
    private String description;

    public void setDate(Date date) {
        this.date = date;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keys mirror the field names; fields never set go in as null entries.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("date", date);
        result.put("screen", screen);
        result.put("description", description);
        return result;
    }
}
