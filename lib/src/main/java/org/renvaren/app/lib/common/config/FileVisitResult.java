/*
 * Returned by FileVisitor callbacks to go on to the next file or stop.
 */
package org.renvaren.app.lib.common.config;

public enum FileVisitResult {
    CONTINUE, TERMINATE;

}
