// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served); the
// in-process database never cancels a read, so none is handed out.
package com.google.firebase.database;

public class DatabaseError {

    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
