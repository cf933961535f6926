/*
 * Adds nothing to Note; it is a distinct type so footnotes can be told apart by class.
 */
package org.renvaren.app.lib.scripture.library;

public class Footnote extends Note {
}
