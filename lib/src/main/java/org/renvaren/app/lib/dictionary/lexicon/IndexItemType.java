package org.renvaren.app.lib.dictionary.lexicon;

/**
 * Chooses whether index items point to senses or to whole entries.
 */
public enum IndexItemType
{
	/** Sense index type (default) */
	SENSE_INDEX,

	/** Entry index type */
	ENTRY_INDEX
}
