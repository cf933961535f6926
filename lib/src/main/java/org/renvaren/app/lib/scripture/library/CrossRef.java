/*
 * Adds nothing to Note; it is a distinct type so these notes can be told apart by class.
 */
package org.renvaren.app.lib.scripture.library;

public class CrossRef extends Note {
}
