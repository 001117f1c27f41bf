// A stand-in for Firebase Realtime Database (server and client in one), written for this project.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One process-wide database held as an in-memory tree (see Values). All listener and transaction
 * callbacks are posted to the main thread.
 *
 * <p>Offline: the tree doubles as the client's local cache, so while offline reads, listeners
 * and transactions still work locally and their events still fire; only the transactions'
 * onComplete (the server's confirmation) waits until goOnline().
 */
public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    private Object mRoot;
    private boolean mOnline = true;
    private final List<Runnable> mWaitingForOnline = new ArrayList<Runnable>();
    private final List<ChildListener> mChildListeners = new ArrayList<ChildListener>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** The root location. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public void goOnline() {
        List<Runnable> waiting;
        synchronized (this) {
            mOnline = true;
            waiting = new ArrayList<Runnable>(mWaitingForOnline);
            mWaitingForOnline.clear();
        }
        for (Runnable r : waiting) {
            post(r);
        }
    }

    public synchronized void goOffline() {
        mOnline = false;
    }

    // ---- used by DatabaseReference ----

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs r now when online (the caller is on the main thread), else once back online. */
    void whenOnline(Runnable r) {
        synchronized (this) {
            if (!mOnline) {
                mWaitingForOnline.add(r);
                return;
            }
        }
        r.run();
    }

    /** A private deep copy of the data at path, or null. */
    synchronized Object read(List<String> path) {
        Object node = mRoot;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        mChildListeners.add(new ChildListener(path, listener));
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        for (int i = mChildListeners.size() - 1; i >= 0; i--) {
            if (mChildListeners.get(i).listener == listener) {
                mChildListeners.remove(i);
            }
        }
    }

    /** Stores a tree value at path (null deletes) and tells child listeners above it. */
    void write(List<String> path, Object value) {
        List<ChildListener> listeners;
        List<Object> before = new ArrayList<Object>();
        synchronized (this) {
            listeners = new ArrayList<ChildListener>();
            for (ChildListener l : mChildListeners) {
                // Only listeners strictly above path hear of the write, and only about the one
                // child on the way. Firebase also tells a listener at path itself about each child
                // the write changes.
                if (l.path.size() < path.size() && path.subList(0, l.path.size()).equals(l.path)) {
                    listeners.add(l);
                    before.add(read(path.subList(0, l.path.size() + 1)));
                }
            }
            mRoot = put(mRoot, path, 0, Values.copy(value));
        }
        for (int i = 0; i < listeners.size(); i++) {
            ChildListener l = listeners.get(i);
            List<String> childPath = path.subList(0, l.path.size() + 1);
            String key = childPath.get(childPath.size() - 1);
            Object old = before.get(i);
            Object now = read(childPath);
            if (old == null && now == null || old != null && old.equals(now)) {
                continue;
            }
            DataSnapshot snapshot = new DataSnapshot(key, now != null ? now : old);
            if (old == null) {
                l.listener.onChildAdded(snapshot, previousKey(l.path, key));
            } else if (now == null) {
                l.listener.onChildRemoved(snapshot);
            } else {
                l.listener.onChildChanged(snapshot, previousKey(l.path, key));
            }
        }
    }

    private synchronized String previousKey(List<String> parentPath, String key) {
        Object parent = mRoot;
        for (String k : parentPath) {
            parent = parent instanceof Map ? ((Map<?, ?>) parent).get(k) : null;
        }
        if (parent instanceof TreeMap) {
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> node = (TreeMap<String, Object>) parent;
            return node.lowerKey(key);
        }
        return null;
    }

    /** The node with value placed at path[index..]; empty nodes are removed. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = Values.newNode();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static final class ChildListener {
        final List<String> path;
        final ChildEventListener listener;

        ChildListener(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
