/*
 * Kinds of content a paragraph can hold, kept as an EnumSet in DocxParagraph.
 */
package org.renvaren.app.lib.scripture.parser.docx;

public enum DocxParagraphContentType {

    IMAGE,
    PAGE_BREAK,
    TEXT;

}
