// A stand-in for Firebase Realtime Database's ValueEventListener, written for this project.
package com.google.firebase.database;

/** Hears the data at a location. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
