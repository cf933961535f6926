// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, a service not
// served here): a value read from the in-memory FirebaseDatabase stand-in, with its children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;
    private final List<DataSnapshot> mChildren;

    DataSnapshot(String key, Object value, List<DataSnapshot> children) {
        mKey = key;
        mValue = value;
        mChildren = (children != null) ? children : new ArrayList<>();
    }

    public String getKey() {
        return mKey;
    }

    /** A map for an object, else the stored value; null where nothing is stored. */
    public Object getValue() {
        // An Integer stays an Integer here, whereas Firebase returns Long.
        return mValue;
    }

    public Iterable<DataSnapshot> getChildren() {
        return mChildren;
    }
}
