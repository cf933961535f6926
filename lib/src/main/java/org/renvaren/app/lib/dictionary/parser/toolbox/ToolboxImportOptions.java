/*
 * Holds the settings for a Toolbox dictionary import: the input charset, the vernacular language,
 * one or more gloss languages, and a table that maps each backslash marker to an import field with
 * an optional per-marker language code. The constructor sets English as the gloss language and
 * fills a default marker table, so a new instance works without further setup.
 * getMarkerGlossLanguage works out a marker's language on request. It tries an explicit code
 * first, then the vernacular language or a related gloss marker, and last the first gloss
 * language. setLexiqueProSettings can overwrite the languages and the whole marker table in one
 * call, while ToolboxSettings is read only when looking up Toolbox marker languages.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

	public class ToolboxImportOptions
	{
		// ------------------------------------------------------------------------------------
		// Member variables
		// ------------------------------------------------------------------------------------

		private Charset mCharset = StandardCharsets.UTF_8;
		private String mVernacularLanguageCode = "";
		private String mVernacularLanguageName = "";
		/**
		 * Maps language code to name, kept in insertion order and never empty. Every path that
		 * clears it puts at least one entry back, so getGlossLanguageCode and getGlossLanguageName
		 * can read the first entry without a check.
		 */
		private final Map<String, String> mGlossLanguages = new LinkedHashMap<>();
		/**
		 * Maps marker to import field; insertion order follows addDefaultMarkers and then later
		 * setMarkerField calls.
		 */
		private final Map<String, ToolboxImportField> mMarkerFields = new LinkedHashMap<>();
		/**
		 * Per-marker language overrides, keyed by the same trimmed marker as mMarkerFields. A
		 * marker with no entry here gets its language derived in getMarkerGlossLanguage.
		 */
		private final Map<String, String> mMarkerGlossLanguages = new LinkedHashMap<>();
		private ToolboxSettings mToolboxSettings = new ToolboxSettings();
		private LexiqueProSettings mLexiqueProSettings = new LexiqueProSettings();

		// ------------------------------------------------------------------------------------
		// Member functions
		// ------------------------------------------------------------------------------------

		public ToolboxImportOptions()
		{
			mGlossLanguages.put("en", "English");
			addDefaultMarkers();
		}

		public static boolean isToolboxSourceFilename(String sFilename)
		{
			// Accepts names with the db, sfm or txt extension, as judged by
			// StringUtils.hasFilenameExt.
			return StringUtils.hasFilenameExt(sFilename, "db") ||
				StringUtils.hasFilenameExt(sFilename, "sfm") ||
				StringUtils.hasFilenameExt(sFilename, "txt");
		}

		public Charset getCharset()
		{
			return mCharset;
		}

		public void setCharset(Charset charset)
		{
			// A null charset is ignored, so the reader always gets a charset, which is UTF-8
			// unless one was set.
			if (charset != null)
				mCharset = charset;
		}

		public String getVernacularLanguageCode()
		{
			return mVernacularLanguageCode;
		}

		public void setVernacularLanguageCode(String sCode)
		{
			// Null becomes the empty string and surrounding spaces are dropped, so the getter
			// never returns null.
			sCode = sCode != null ? sCode.trim() : "";
			mVernacularLanguageCode = sCode;
		}

		public String getVernacularLanguageName()
		{
			return mVernacularLanguageName;
		}

		public void setVernacularLanguageName(String sName)
		{
			sName = sName != null ? sName.trim() : "";
			mVernacularLanguageName = sName;
		}

		public String getGlossLanguageCode()
		{
			// Reads the first entry; this works because the map always holds at least one entry
			// (see mGlossLanguages).
			return mGlossLanguages.keySet().iterator().next();
		}

		public void setGlossLanguageCode(String sCode)
		{
			// Replaces the whole gloss language map with this one code and keeps the current first
			// name, so any other gloss languages are dropped. A blank code leaves the map
			// unchanged.
			setGlossLanguage(sCode, getGlossLanguageName());
		}

		public String getGlossLanguageName()
		{
			return mGlossLanguages.values().iterator().next();
		}

		public void setGlossLanguageName(String sName)
		{
			// Does the same single-entry replacement, keeping the current first code and swapping
			// in the new name.
			setGlossLanguage(getGlossLanguageCode(), sName);
		}

		public Map<String, String> getGlossLanguages()
		{
			// Read-only view; changes go through setGlossLanguages or the single-language setters.
			return Collections.unmodifiableMap(mGlossLanguages);
		}

		public void setGlossLanguages(Map<String, String> languages)
		{
			// Entries with blank codes are skipped by putGlossLanguage. If nothing usable remains,
			// because the input was null or all blank, English is restored so the map stays
			// non-empty.
			mGlossLanguages.clear();
			if (languages != null)
			{
				for (Map.Entry<String, String> item: languages.entrySet())
					putGlossLanguage(item.getKey(), item.getValue());
			}
			if (mGlossLanguages.isEmpty())
				mGlossLanguages.put("en", "English");
		}

		private void setGlossLanguage(String sCode, String sName)
		{
			String sLang = sCode != null ? sCode.trim() : "";
			sName = sName != null ? sName.trim() : "";
			// The map is cleared only after the code is known to be non-blank, so a blank code can
			// never leave it empty.
			if (!sLang.isEmpty())
			{
				mGlossLanguages.clear();
				putGlossLanguage(sLang, sName);
			}
		}

		private void putGlossLanguage(String sCode, String sName)
		{
			String sLang = sCode != null ? sCode.trim() : "";
			sName = sName != null ? sName.trim() : "";
			if (!sLang.isEmpty())
				mGlossLanguages.put(sLang, sName);
		}

		public Map<String, ToolboxImportField> getMarkerFields()
		{
			// Returns the live map, so callers can change the table directly; such changes do not
			// touch mMarkerGlossLanguages.
			return mMarkerFields;
		}

		public void setMarkerField(String sMarker, ToolboxImportField field)
		{
			setMarkerField(sMarker, field, "");
		}

		public void setMarkerField(String sMarker, ToolboxImportField field, String sGlossLanguageCode)
		{
			// Null or blank markers and null fields are ignored. The marker is trimmed but its
			// case is kept, so "LX" and "lx" are separate keys.
			if (sMarker != null && !sMarker.trim().isEmpty() && field != null)
			{
				String sFieldName = sMarker.trim();
				mMarkerFields.put(sFieldName, field);
				// A blank language removes any earlier override, so mapping a marker again without
				// a language sends it back to derived lookup.
				if (sGlossLanguageCode != null && !sGlossLanguageCode.trim().isEmpty())
					mMarkerGlossLanguages.put(sFieldName, sGlossLanguageCode.trim());
				else
					mMarkerGlossLanguages.remove(sFieldName);
			}
		}

		public String getMarkerGlossLanguage(String sMarker)
		{
			// The explicit lookup uses the marker as given; only the fallback below trims and
			// lowercases it. Example: "xe" with no override is not vernacular, so it maps to
			// related marker "ge". If "ge" has no override either, the first gloss language code
			// is returned. "dv" returns the vernacular code, which may be empty.
			String sCode = mMarkerGlossLanguages.get(sMarker);
			if (sCode == null || sCode.isEmpty())
			{
				String sLookupMarker = sMarker != null ? sMarker.trim().toLowerCase() : "";
				if (isVernacularLanguageMarker(sLookupMarker))
				{
					sCode = getVernacularLanguageCode();
				}
				else
				{
					// Definition, reversal and example markers borrow the language set on the
					// matching g marker, e.g. "dn" looks up "gn".
					String sRelatedMarker = getRelatedGlossMarker(sLookupMarker);
					if (!sRelatedMarker.isEmpty())
						sCode = mMarkerGlossLanguages.get(sRelatedMarker);
					if (sCode == null || sCode.isEmpty())
						sCode = getGlossLanguageCode();
				}
			}
			return sCode;
		}

		public void replaceMarkerLanguage(String sOldCode, String sNewCode)
		{
			if (sOldCode != null && !sOldCode.trim().isEmpty() &&
				sNewCode != null && !sNewCode.trim().isEmpty())
			{
				for (Map.Entry<String, String> item: mMarkerGlossLanguages.entrySet())
				{
					// Matching ignores case and uses the trimmed old code. Values are replaced in
					// place through the entry, which LinkedHashMap allows during iteration. Only
					// explicit overrides change; derived languages stay as they are.
					if (item.getValue().equalsIgnoreCase(sOldCode.trim()))
						item.setValue(sNewCode.trim());
				}
			}
		}

		public void clearMarkerFields()
		{
			mMarkerFields.clear();
			mMarkerGlossLanguages.clear();
		}

		public ToolboxSettings getToolboxSettings()
		{
			return mToolboxSettings;
		}

		public void setToolboxSettings(ToolboxSettings toolboxSettings)
		{
			// Null is replaced by an empty ToolboxSettings, so getToolboxMarkerLanguageCode can
			// dereference the field without a check.
			mToolboxSettings = (toolboxSettings != null) ? toolboxSettings : new ToolboxSettings();
		}

		public LexiqueProSettings getLexiqueProSettings()
		{
			return mLexiqueProSettings;
		}

		public void setLexiqueProSettings(LexiqueProSettings lexiqueProSettings)
		{
			mLexiqueProSettings = (lexiqueProSettings != null) ? lexiqueProSettings :
				new LexiqueProSettings();
			// Each part is applied only when it is non-empty. Gloss languages replace the current
			// set, a main language code replaces the vernacular code and name, and field mappings
			// replace the entire marker table, defaults included.
			if (!mLexiqueProSettings.getGlossLanguages().isEmpty())
				setGlossLanguages(mLexiqueProSettings.getGlossLanguages());
			if (!mLexiqueProSettings.getMainLanguageCode().isEmpty())
			{
				setVernacularLanguageCode(mLexiqueProSettings.getMainLanguageCode());
				setVernacularLanguageName(mLexiqueProSettings.getMainLanguageName());
			}
			if (!mLexiqueProSettings.getFieldMappings().isEmpty())
			{
				// The old table, including the constructor's defaults, is discarded first. Any
				// marker without a mapping is then treated as CUSTOM by ToolboxImportPreview.
				clearMarkerFields();
				for (Map.Entry<String, LexiqueProSettings.FieldMapping> item:
					mLexiqueProSettings.getFieldMappings().entrySet())
				{
					LexiqueProSettings.FieldMapping mapping = item.getValue();
					setMarkerField(item.getKey(), mapping.getField(), mapping.getLanguageCode());
				}
			}
		}

		public String getLanguageCodeForToolboxLanguage(String sToolboxLang)
		{
			String sLang = "";
			if (sToolboxLang != null && !sToolboxLang.trim().isEmpty())
			{
				for (Map.Entry<String, String> language: mGlossLanguages.entrySet())
				{
					// Compares the Toolbox language name with the gloss language names, ignoring
					// case, and returns the code of the first match in insertion order. Returns ""
					// when nothing matches or the input is blank.
					if (sToolboxLang.trim().equalsIgnoreCase(language.getValue()))
					{
						sLang = language.getKey();
						break;
					}
				}
			}
			return sLang;
		}

		public String getToolboxMarkerLanguageCode(String sMarker)
		{
			String sLang = "";
			// Toolbox settings take priority. The LexiquePro mapping is used only when the marker
			// is unknown there or its language name matches no gloss language.
			ToolboxSettings.Marker marker = mToolboxSettings.getMarker(sMarker);
			if (marker != null)
				sLang = getLanguageCodeForToolboxLanguage(marker.getLanguageName());
			if (sLang.isEmpty())
				sLang = mLexiqueProSettings.getGlossLanguageCodeForMarker(sMarker);
			return sLang;
		}

		private static boolean isVernacularLanguageMarker(String sMarker)
		{
			// Expects an already lowercased marker; these are the three g, d and x markers whose
			// text is treated as vernacular.
			return sMarker.equals("gv") || sMarker.equals("dv") || sMarker.equals("xv");
		}

		private static String getRelatedGlossMarker(String sMarker)
		{
			String sRelatedMarker = "";
			// One-character markers such as "r" have no related marker; "re" becomes "ge" and
			// "x_fr" becomes "g_fr".
			if (sMarker.length() > 1 && (sMarker.charAt(0) == 'd' ||
				sMarker.charAt(0) == 'r' || sMarker.charAt(0) == 'x'))
			{
				sRelatedMarker = "g" + sMarker.substring(1);
			}
			return sRelatedMarker;
		}

		private void addDefaultMarkers()
		{
			// Each default is added without a language code, so these markers get their language
			// from getMarkerGlossLanguage's fallbacks until one is set explicitly.
			setMarkerField("lx", ToolboxImportField.LEXEME);
			setMarkerField("se", ToolboxImportField.SUBENTRY);
			setMarkerField("lc", ToolboxImportField.CITATION);
			setMarkerField("hm", ToolboxImportField.HOMONYM);
			setMarkerField("ph", ToolboxImportField.PRONUNCIATION);
			setMarkerField("sf", ToolboxImportField.PRONUNCIATION_AUDIO);
			setMarkerField("va", ToolboxImportField.VARIANT);
			setMarkerField("pc", ToolboxImportField.PICTURE);
			setMarkerField("sn", ToolboxImportField.SENSE);
			setMarkerField("ge", ToolboxImportField.GLOSS);
			setMarkerField("gn", ToolboxImportField.GLOSS);
			setMarkerField("gr", ToolboxImportField.GLOSS);
			setMarkerField("gv", ToolboxImportField.GLOSS);
			setMarkerField("gl", ToolboxImportField.GLOSS);
			setMarkerField("de", ToolboxImportField.DEFINITION);
			setMarkerField("dn", ToolboxImportField.DEFINITION);
			setMarkerField("dr", ToolboxImportField.DEFINITION);
			setMarkerField("dv", ToolboxImportField.DEFINITION);
			setMarkerField("r", ToolboxImportField.REVERSAL);
			setMarkerField("re", ToolboxImportField.REVERSAL);
			setMarkerField("rn", ToolboxImportField.REVERSAL);
			setMarkerField("rr", ToolboxImportField.REVERSAL);
			setMarkerField("sy", ToolboxImportField.SYNONYM);
			setMarkerField("an", ToolboxImportField.ANTONYM);
			setMarkerField("cf", ToolboxImportField.CROSS_REFERENCE);
			setMarkerField("mn", ToolboxImportField.MAIN_ENTRY);
			setMarkerField("sd", ToolboxImportField.SEMANTIC_DOMAIN);
			setMarkerField("ps", ToolboxImportField.PART_OF_SPEECH);
			setMarkerField("xv", ToolboxImportField.EXAMPLE);
			setMarkerField("xe", ToolboxImportField.EXAMPLE_GLOSS);
			setMarkerField("xn", ToolboxImportField.EXAMPLE_GLOSS);
			setMarkerField("xr", ToolboxImportField.EXAMPLE_GLOSS);
		}
	}
