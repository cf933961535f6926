/*
 * Enumerates the categories a standard format marker can fall into, from book and chapter
 * structure and verse numbers to notes, styling, tables and media such as video.
 */
package org.renvaren.app.lib.scripture.parser.sfm;

public enum SfmMarkerType {
    BLANK_LINE,
    BLOCK,
    BOOK_HEADER,
    CHAPTER_NUMBER,
    CHAPTER_CHARACTER,
    CHAPTER_LABEL,
    CHARACTER_STYLING,
    COMMENT,
    CROSS_REF,
    ENDING,
    FOOTNOTE,
    GLOSSARY,
    ID,
    ILLUSTRATION,
    INLINE,
    INTRODUCTION,
    INVISIBLE,
    LINK,
    LIST,
    LIST_ITEM,
    LIST_ITEM_SETTINGS,
    MAJOR_TITLE,
    NOTES,
    PARAGRAPH,
    POETRY,
    REFERENCE,
    RUBY,
    SIDEBAR,
    SPECIAL_TEXT,
    SECTION_HEADING,
    TABLE,
    VERSE_NUMBER,
    HORIZONTAL_LINE,
    STORY,
    QUIZ,
    VIDEO
}
