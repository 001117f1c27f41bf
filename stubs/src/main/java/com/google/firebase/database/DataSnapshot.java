// A stand-in for Firebase Realtime Database's DataSnapshot, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An unchanging copy of the data at one location. */
public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    /** treeValue must be a private copy: a snapshot never changes. */
    DataSnapshot(String key, Object treeValue) {
        mKey = key;
        mValue = treeValue;
    }

    /** The last part of the location's path; null at the root. */
    public String getKey() {
        return mKey;
    }

    /** The data as the given class (a POJO is built from public fields), or null if none. */
    public <T> T getValue(Class<T> type) {
        // Only public fields are filled here, while Firebase also uses public getters and setters.
        return Values.toJava(mValue, type);
    }

    /** The direct children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }
}
