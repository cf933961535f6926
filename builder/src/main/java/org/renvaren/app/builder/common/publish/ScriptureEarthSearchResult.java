package org.renvaren.app.builder.common.publish;

/**
 * One language found on ScriptureEarth: its page index, names, ISO code and countries.
 */
public class ScriptureEarthSearchResult {
	/**
	 * LanguageName, AlternateLanguageNames and Country stay null when a record has no
	 * relationships.
	 */
	public int LanguageIndex;
	public String LanguageName;
	public String AlternateLanguageNames;
	public String Iso;
	public String Country;
}
