/*
 * Callback receiving either the read items or a failure code and message.
 */
package org.renvaren.app.lib.common.database;

public interface DatabaseReadListener {

    void onDatabaseOperationFail(String errorCode, String errorMessage);
    void onDatabaseOperationRetrievedItems(DatabaseItems items);
}
