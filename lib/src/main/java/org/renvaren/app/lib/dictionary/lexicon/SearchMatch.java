package org.renvaren.app.lib.dictionary.lexicon;

/**
 * Tells which part of an entry a search hit came from.
 */
public enum SearchMatch
{
	/** Matched nothing */
	MATCHED_NONE,
	
	/** Matched Lexical Form/Citation Form part of entry */
	MATCHED_LEXICAL_NAME, 
	
	/** Matched Gloss part of Entry/Sense */ 
	MATCHED_GLOSS, 
	
	/** Matched example sentence(s) */
	MATCHED_EXAMPLE,
	
	/** Matched notes */
	MATCHED_NOTES,
	
	/** Matched some other component */
	MATCHED_OTHER
}
