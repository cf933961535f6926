/*
 * Languages a biblical term can be tagged with.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

public enum BiblicalLanguage {
	HEBREW,
	GREEK,
	ARAMAIC
}
