// Stand-in for Firebase Realtime Database's Transaction (firebase-database is not served).
package com.google.firebase.database;

/**
 * Offers success but no abort, unlike Firebase's Transaction class.
 */
public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
