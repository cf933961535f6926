/*
 * Callback reporting either success or failure with code and message.
 */
package org.renvaren.app.lib.common.database;

public interface DatabaseListener {

    void onDatabaseOperationSuccess();
    void onDatabaseOperationFail(String errorCode, String errorMessage);
}
