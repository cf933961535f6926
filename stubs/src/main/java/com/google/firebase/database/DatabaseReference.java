// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, a
// service not served here): a path in the in-memory FirebaseDatabase stand-in.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static long sLastPushTime;
    private static int sPushCount;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, true, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.segments(new ArrayList<>(mPath), pathString));
    }

    /** A child under a new key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            sPushCount = (now == sLastPushTime) ? sPushCount + 1 : 0;
            sLastPushTime = now;
            // Real push keys mix a time part with random characters; these are the time in
            // milliseconds to 13 digits and a per-millisecond count to 6, e.g.
            // -0000000001234000001.
            return child(String.format("-%013d%06d", now, sPushCount));
        }
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
