// Stand-in for Firebase Realtime Database's DatabaseException (firebase-database is not served):
// thrown for an invalid key or a value that can't be mapped.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
