/*
 * Holds the string ids of the dictionary program's settings panels as constants.
 */
package org.renvaren.app.builder.dictionary.settings;

/**
 * Contains only constants; changing a value changes the id seen by every user of that constant.
 */
public class DictionaryPageIds {
	// settings panels
	public static final String PANEL_LEXICON = "Lexicon";
	public static final String PANEL_WRITING_SYSTEM = "WritingSystem";
	public static final String PANEL_WRITING_SYSTEMS = "WritingSystems";
	public static final String PANEL_SEMANTIC_DOMAINS = "SemanticDomains";
	public static final String PANEL_FIELDS = "Fields";
	public static final String PANEL_INDEXES = "Indexes";
	public static final String PANEL_ENTRIES = "Entries";
	public static final String PANEL_SHARING = "Sharing";
	public static final String PANEL_CONTRIBUTIONS = "Contributions";
	public static final String PANEL_FLASHCARDS = "Flashcards";
}
