/*
 * Levels at which a style can apply: app, book collection or book.
 */
package org.renvaren.app.lib.common.config.style;

public enum StyleLevel {
    APP_LEVEL,
    BOOK_COLLECTION_LEVEL,
    BOOK_LEVEL
}
