// A stand-in for Firebase Realtime Database's DatabaseError, written for this project.
package com.google.firebase.database;

/** An error reported to listeners; the in-memory database here never produces one. */
public class DatabaseError {
}
