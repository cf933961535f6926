/*
 * Two constants that tell single-entry writing from multiple-entry writing; no behaviour is
 * attached here.
 */
package org.renvaren.app.lib.dictionary.writer;

public enum EntryWriterMode {
	SINGLE_ENTRY,
	MULTIPLE_ENTRY
}
