// A stand-in for Firebase Realtime Database's MutableData, written for this project.
package com.google.firebase.database;

/** The data a transaction reads and replaces. */
public class MutableData {
    private Object mValue;

    MutableData(Object treeValue) {
        mValue = treeValue;
    }

    /** The data as the given class (a POJO is built from public fields), or null if none. */
    public <T> T getValue(Class<T> type) {
        return Values.toJava(mValue, type);
    }

    /** Replaces the data; a POJO is stored as a map of its public fields. */
    public void setValue(Object value) {
        mValue = Values.toTree(value);
    }

    Object getTreeValue() {
        return mValue;
    }
}
