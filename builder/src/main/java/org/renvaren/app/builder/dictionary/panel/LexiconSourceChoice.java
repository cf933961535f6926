/*
 * Five dictionary source options, one of them for creating a new lexicon.
 */
package org.renvaren.app.builder.dictionary.panel;

/** Dictionary source options. */
public enum LexiconSourceChoice {
    XHTML,
    LIFT,
    FIELDWORKS,
    TOOLBOX,
    CREATE_NEW
}
