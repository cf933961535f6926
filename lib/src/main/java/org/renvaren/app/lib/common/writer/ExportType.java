/*
 * Output targets that BaseWriter switches on for markup, entities and image folders.
 */
package org.renvaren.app.lib.common.writer;

public enum ExportType {
    APP,
    EPUB,
    HTML,
    PARTIAL_HTML,
}
