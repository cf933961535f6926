package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings read from a Lexique Pro lexicon configuration: the lexicon language, the gloss
 * languages and the field each marker holds. Empty settings change nothing when applied.
 */
public class LexiqueProSettings
{
	/** The field a marker is imported into, with the gloss language of its text (or ""). */
	public static class FieldMapping
	{
		private final ToolboxImportField mField;
		private final String mLanguageCode;

		public FieldMapping(ToolboxImportField field, String languageCode)
		{
			mField = field;
			// A null language becomes "", so callers can test it with isEmpty instead of a null
			// check.
			mLanguageCode = (languageCode != null) ? languageCode : "";
		}

		public ToolboxImportField getField()
		{
			return mField;
		}

		public String getLanguageCode()
		{
			return mLanguageCode;
		}
	}

	private String mMainLanguageCode = "";
	private String mMainLanguageName = "";
	/**
	 * Insertion order keeps the configuration's order. A repeated code keeps its first position
	 * but takes the last value.
	 */
	private final Map<String, String> mGlossLanguages = new LinkedHashMap<>();
	/**
	 * Keyed by marker without its backslash; a marker listed twice keeps the mapping read last.
	 */
	private final Map<String, FieldMapping> mFieldMappings = new LinkedHashMap<>();

	public String getMainLanguageCode()
	{
		return mMainLanguageCode;
	}

	public void setMainLanguageCode(String code)
	{
		mMainLanguageCode = (code != null) ? code.trim() : "";
	}

	public String getMainLanguageName()
	{
		return mMainLanguageName;
	}

	public void setMainLanguageName(String name)
	{
		mMainLanguageName = (name != null) ? name.trim() : "";
	}

	/** Gloss language names keyed by language code, in the order of the configuration. */
	public Map<String, String> getGlossLanguages()
	{
		return mGlossLanguages;
	}

	/** Field mappings keyed by marker (without backslash). */
	public Map<String, FieldMapping> getFieldMappings()
	{
		return mFieldMappings;
	}

	/** The gloss language of the marker's mapping, or "" when it has none. */
	public String getGlossLanguageCodeForMarker(String marker)
	{
		// A null marker counts as having no mapping instead of being passed to the map.
		FieldMapping mapping = (marker != null) ? mFieldMappings.get(marker) : null;
		return (mapping != null) ? mapping.getLanguageCode() : "";
	}
}
