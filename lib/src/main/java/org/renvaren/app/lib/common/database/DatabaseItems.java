/*
 * List of database items with a helper that wraps a key and values into one.
 */
package org.renvaren.app.lib.common.database;

import java.util.ArrayList;
import java.util.Map;

public class DatabaseItems extends ArrayList<DatabaseItem> {

    public void add(String key, Map<String, Object> values) {
        DatabaseItem item = new DatabaseItem(key, values);
        add(item);
    }
}
