package org.renvaren.app.lib.scripture.library;

/**
 * The format a book's text is held in.
 */
public enum BookContentFormat {
	/**
	 * Standard format marker text, such as USFM.
	 */
	SFM,
	HTML
}
