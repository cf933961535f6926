/*
 * Adds a shared log tag to the common database handler interface.
 */
package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.database.DatabaseHandlerCommon;

public interface DatabaseHandler extends DatabaseHandlerCommon {
    String LOG_TAG_DATABASE = "AB-Database";
}
