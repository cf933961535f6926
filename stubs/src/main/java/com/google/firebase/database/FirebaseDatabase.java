// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, a service
// not served here; the SDK is not on Maven Central): one JSON-like tree of nested maps kept in
// memory for the life of the process; no network.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    private final Map<String, Object> mRoot = new TreeMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(new ArrayList<>(), path));
    }

    static List<String> segments(List<String> list, String path) {
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                list.add(segment);
            }
        }
        return list;
    }

    /** The value at the path (a copy), or null. */
    synchronized Object read(List<String> path) {
        Object node = mRoot;
        for (String segment : path) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    /** Sets the value at the path; null removes it, and parents left empty go with it. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        if (path.isEmpty()) {
            mRoot.clear();
            // A value other than a map written at the root is dropped here, whereas Firebase
            // stores it.
            if (value instanceof Map) {
                mRoot.putAll((Map<String, Object>) copy(value));
            }
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = mRoot;
        for (String segment : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(segment);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new TreeMap<String, Object>();
                node.put(segment, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, copy(value));
            return;
        }
        node.remove(last);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(path.get(i));
        }
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Objects are stored as they are, whereas Firebase stores a bean's properties as children.
        return value;
    }
}
