// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, a service not served
// here): the children of a path ordered by one child's value, within a range of values.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final String mOrderBy;
    private final String mStart;
    private final boolean mStartInclusive;
    private final String mEnd;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String start, boolean startInclusive, String end) {
        mDatabase = database;
        mPath = path;
        mOrderBy = orderBy;
        mStart = start;
        mStartInclusive = startInclusive;
        mEnd = end;
    }

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, path, mStart, mStartInclusive, mEnd);
    }

    public Query startAt(String value) {
        return new Query(mDatabase, mPath, mOrderBy, value, true, mEnd);
    }

    public Query startAfter(String value) {
        return new Query(mDatabase, mPath, mOrderBy, value, false, mEnd);
    }

    public Query endAt(String value) {
        return new Query(mDatabase, mPath, mOrderBy, mStart, mStartInclusive, value);
    }

    /** Reads the matching children once; the listener is called on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value = mDatabase.read(mPath);
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = entry.getValue();
                // Values are compared as text, so 10 sorts before 9 and a missing child as "null";
                // real Firebase orders numbers numerically and missing values first.
                String sortValue = (mOrderBy != null && child instanceof Map) ?
                        String.valueOf(((Map<?, ?>) child).get(mOrderBy)) : String.valueOf(entry.getKey());
                int fromStart = (mStart != null) ? sortValue.compareTo(mStart) : 1;
                if ((fromStart > 0 || (fromStart == 0 && mStartInclusive)) && (mEnd == null || sortValue.compareTo(mEnd) <= 0)) {
                    children.add(new DataSnapshot(String.valueOf(entry.getKey()), child, null));
                }
            }
            children.sort((a, b) -> sortValue(a).compareTo(sortValue(b)));
        }
        // The snapshot's value is the whole unfiltered node, while real Firebase limits it to the
        // matching children.
        DataSnapshot snapshot = new DataSnapshot(mPath.isEmpty() ? null : mPath.get(mPath.size() - 1), value, children);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private String sortValue(DataSnapshot child) {
        Object value = child.getValue();
        return (mOrderBy != null && value instanceof Map) ? String.valueOf(((Map<?, ?>) value).get(mOrderBy)) : child.getKey();
    }
}
