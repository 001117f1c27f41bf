// A stand-in for Firebase Realtime Database's ChildEventListener, written for this project.
package com.google.firebase.database;

/**
 * Hears changes to the direct children of a location. previousChildName is the key of the
 * child just before this one in key order, or null for the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
