// Stand-in for Firebase Cloud Messaging's client, which can't be had here; the class comment says what it does.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase Cloud Messaging's RemoteMessage: a data message and the address it came
 * through (a topic is "/topics/<name>").
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {

        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, new HashMap<>(data));
        }
    }
}
