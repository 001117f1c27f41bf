// A stand-in for Firebase Realtime Database's DatabaseReference, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A location in the database. */
public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = Collections.unmodifiableList(path);
    }

    /** The location below this one; "a/b" goes down two levels. */
    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<String>(mPath);
        // Path parts are not checked here, while Firebase throws DatabaseException for '.', '#',
        // '$', '[' or ']'.
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }
        return new DatabaseReference(mDatabase, path);
    }

    public FirebaseDatabase getDatabase() {
        return mDatabase;
    }

    /** Delivers the data here once, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(key(), mDatabase.read(mPath)));
            }
        });
    }

    /**
     * Starts listening on the main thread: first onChildAdded for each existing child in key
     * order, then an event for every later change of a child.
     */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                mDatabase.addChildListener(mPath, listener);
                Object node = mDatabase.read(mPath);
                if (node instanceof Map) {
                    String previous = null;
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                        String key = (String) entry.getKey();
                        listener.onChildAdded(new DataSnapshot(key, entry.getValue()), previous);
                        previous = key;
                    }
                }
            }
        });
        return listener;
    }

    /** Stops the listener, after any of its pending starts (on the main thread too). */
    public void removeEventListener(final ChildEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                mDatabase.removeChildListener(listener);
            }
        });
    }

    /**
     * On the main thread: hands the current data to doTransaction and, on success, stores the
     * result here (child listeners above hear of it); then calls onComplete.
     */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                MutableData data = new MutableData(mDatabase.read(mPath));
                Transaction.Result result = handler.doTransaction(data);
                // Transaction has no abort() here, so only a null result leaves the data
                // unchanged.
                final boolean committed = result != null;
                if (committed) {
                    mDatabase.write(mPath, result.mData.getTreeValue());
                }
                final DataSnapshot snapshot = new DataSnapshot(key(), mDatabase.read(mPath));
                mDatabase.whenOnline(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, committed, snapshot);
                    }
                });
            }
        });
    }

    private String key() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }
}
