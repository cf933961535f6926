package org.renvaren.app.lib.dictionary.parser.toolbox;

/**
 * The lexicon field that a Toolbox (standard format) marker is imported into.
 */
public enum ToolboxImportField
{
	/**
	 * Constant names double as the field names accepted in a Lexique Pro configuration and are
	 * matched case-insensitively, so renaming one breaks configurations that use it.
	 */
	LEXEME,
	SUBENTRY,
	CITATION,
	HOMONYM,
	PRONUNCIATION,
	PRONUNCIATION_AUDIO,
	VARIANT,
	PICTURE,
	SENSE,
	GLOSS,
	DEFINITION,
	REVERSAL,
	SYNONYM,
	ANTONYM,
	CROSS_REFERENCE,
	MAIN_ENTRY,
	SEMANTIC_DOMAIN,
	PART_OF_SPEECH,
	EXAMPLE,
	EXAMPLE_GLOSS,
	CUSTOM,
	IGNORE
}
