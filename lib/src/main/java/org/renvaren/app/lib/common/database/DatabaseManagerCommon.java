/*
 * Forwards database and sign-in calls to the handler a subclass supplies, treating a null handler
 * as disabled. When disabled, value calls return null or false, signOut does nothing, and calls
 * taking a listener report failure through it with a null code and a message; addNewItem returns
 * null without calling its listener.
 */
package org.renvaren.app.lib.common.database;

import java.util.Map;

import org.renvaren.app.lib.common.users.User;

public abstract class DatabaseManagerCommon {

    public abstract DatabaseHandlerCommon getHandler();

    public String addNewItem(String pathForItems, String key, Map<String, Object> values,
                             DatabaseListener listener) {
        String itemId = null;
        if (isEnabled()) {
            itemId = getHandler().addNewItem(pathForItems, key, values, listener);
        }
        return itemId;
    }

    public void addUser(String pathForItems, User user, DatabaseListener listener) {
        if (isEnabled()) {
            getHandler().addUser(pathForItems, user, listener);
        } else {
            if (listener != null) {
                // No handler exists to supply a code, so errorCode is null.
                listener.onDatabaseOperationFail(null, "Unable to add user: database is not enabled.");
            }
        }
    }

    public void readItemsInRange(String pathForItems, String idFieldName, String startKey, String endKey, boolean startInclusive,
                                 DatabaseReadListener listener) {
        if (isEnabled()) {
            getHandler().readItemsInRange(pathForItems, idFieldName, startKey, endKey, startInclusive, listener);
        } else {
            if (listener != null) {
                listener.onDatabaseOperationFail(null, "Unable to read items: database is not enabled.");
            }
        }
    }

    public void signInAnonymously(DatabaseListener listener) {
        if (isEnabled()) {
            getHandler().signInAnonymously(listener);
        } else {
            if (listener != null) {
                listener.onDatabaseOperationFail(null, "Unable to sign in: database is not enabled.");
            }
        }
    }

    public boolean isSignedIn() {
        // The handler is asked only when it exists.
        return isEnabled() && getHandler().isSignedIn();
    }

    public void signOut() {
        if (isEnabled()) {
            getHandler().signOut();
        }
    }

    public String getCurrentUserId() {
        String id = null;
        if (isEnabled()) {
            id = getHandler().getCurrentUserId();
        }
        return id;
    }

    /**
     * Enabled means getHandler returns non-null; each operation calls getHandler again after this
     * check.
     */
    private boolean isEnabled() {
        return getHandler() != null;
    }
}
