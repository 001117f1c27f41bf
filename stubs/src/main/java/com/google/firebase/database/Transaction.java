// A stand-in for Firebase Realtime Database's Transaction, written for this project.
package com.google.firebase.database;

/** Types for DatabaseReference.runTransaction. */
public class Transaction {
    private Transaction() {
    }

    /** Commits the data the handler put into currentData. */
    public static Result success(MutableData currentData) {
        return new Result(currentData);
    }

    /** What doTransaction returns; only success results exist here. */
    public static class Result {
        final MutableData mData;

        Result(MutableData data) {
            mData = data;
        }
    }

    public interface Handler {
        /** Gets the current data at the location and returns the value to store. */
        Result doTransaction(MutableData currentData);

        /** Called after the transaction, with the data now stored at the location. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
