/*
 * Ties the common database manager to the single handler given at construction, which getHandler
 * returns.
 */
package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.database.DatabaseManagerCommon;

public class DatabaseManager extends DatabaseManagerCommon {

    private final DatabaseHandler mListener;

    public DatabaseManager(DatabaseHandler listener) {
        mListener = listener;
    }

    @Override
    public DatabaseHandler getHandler() {
        return mListener;
    }
}
