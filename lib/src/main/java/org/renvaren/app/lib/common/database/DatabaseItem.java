/*
 * Immutable pairing of a key with its field values; the map is stored as passed, not copied, so
 * caller changes show through.
 */
package org.renvaren.app.lib.common.database;

import java.util.Map;

public class DatabaseItem {

    private final String mKey;
    private final Map<String, Object> mValues;

    public DatabaseItem(String key, Map<String, Object> values) {
        mKey = key;
        mValues = values;
    }

    public String getKey() {
        return mKey;
    }

    public Map<String, Object> getValues() {
        return mValues;
    }
}
