/*
 * Holds an ordered list of text mappings, each an id with its texts per language. Beside the list
 * sit a case-sensitive HashMap index by id and a separate mapping that stores language display
 * names. Lookups try the exact id in the index first, then fall back to a case-insensitive scan of
 * the list, so getOrAdd and addOrModifyTranslation reuse an entry whose id differs only in case.
 * The current language, "en" at the start, is what getTranslatedString uses when no language is
 * passed. Language-wide edits walk every mapping and also touch the mapping whose id is
 * "Language_" followed by the code.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.utils.PlaceholderUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class TranslationMappings extends ArrayList<TranslationMapping> {

	private String mLanguage;
	/**
	 * Exact-id index kept beside the list; add, removeMapping and clear update it together with
	 * the list.
	 */
	private Map<String, TranslationMapping> mLookup;
	/**
	 * Language-name table: its translations map a language code to a display name, and
	 * getLanguageCodeFromName and getLanguageNameFromCode read it. Its id is empty and it is never
	 * added to the list.
	 */
	private final TranslationMapping mLanguages;

	public TranslationMappings() {
		mLanguage = "en";
		mLanguages = new TranslationMapping("");
		initLookup();
	}

	@Override
	public void clear() {
		super.clear();
		mLookup.clear();
	}

	/**
	 * Copies only the current language and the language-name table; the mappings in the list stay
	 * as they are. A null source changes nothing.
	 */
	public void copyFrom(TranslationMappings source) {
		if (source != null) {
			mLanguage = source.getLanguage();
			mLanguages.copyFrom(source.mLanguages);
		}
	}

	private void initLookup() {
		mLookup = new HashMap<String, TranslationMapping>();
	}

	/**
	 * Always appends a new mapping, even when one with the same id exists, and the index then
	 * points at the newest one. getOrAdd is the path that avoids the duplicate.
	 */
	public TranslationMapping add(String id) {
		TranslationMapping mapping = new TranslationMapping(id);
		add(mapping);
		mLookup.put(id, mapping);
		return mapping;
	}

	public void addOrModifyTranslation(String lang, String id, String text) {
		TranslationMapping mapping = getOrAdd(id);
		mapping.addTranslation(lang, text);
	}

	public Translations getTranslations(String id) {
		Translations result = null;

		TranslationMapping mapping = getMapping(id);
		if (mapping != null) {
			result = mapping.getTranslations();
		}
		return result;
	}

	public boolean hasTranslations(String id) {
		return getTranslations(id) != null;
	}

	public String getTranslatedString(String id) {
		return getTranslatedString(id, getLanguage());
	}

	public String getTranslatedString(String id, String language) {
		String result = null;
		Translations tr = getTranslations(id);
		if (tr != null) {
			result = tr.getString(language);
		}
		return result;
	}

	/**
	 * Gives the first entry's text as stored, even if blank, or null when no mapping matches the
	 * id.
	 */
	public String getFirstTranslatedString(String id) {
		String result = null;
		Translations tr = getTranslations(id);
		if (tr != null) {
			result = tr.getFirstString();
		}
		return result;
	}

	/**
	 * Tries the exact match through the index first. On a miss it takes the first list entry whose
	 * id is equal ignoring case, so "title" finds a mapping added as "Title". Gives null when
	 * neither matches.
	 */
	public TranslationMapping getMapping(String id) {
		TranslationMapping result = mLookup.get(id);
		if (result == null) {
			for (TranslationMapping mapping : this) {
				if (mapping.getId().equalsIgnoreCase(id)) {
					result = mapping;
					break;
				}
			}
		}
		return result;
	}

	public TranslationMapping getOrAdd(String id) {
		TranslationMapping result = getMapping(id);
		if (result == null) {
			result = add(id);
		}
		return result;
	}

	public void removeMapping(String id) {
		TranslationMapping mapping = getMapping(id);
		if (mapping != null) {
			remove(mapping);
			mLookup.remove(id);
		}
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String value) {
		mLanguage = value;
	}

	/**
	 * Reverse lookup over the registered language names, ignoring case. A blank or unregistered
	 * name gives "en", and "Custom" in any case gives "custom" without searching.
	 */
	public String getLanguageCodeFromName(String name) {
		String result = "en";

		if (StringUtils.isNotBlank(name)) {
			if (!name.equalsIgnoreCase("Custom")) {
				for (Translation lang : getLanguages()) {
					if (lang.getText().equalsIgnoreCase(name)) {
						result = lang.getLanguage();
						break;
					}
				}
			} else {
				result = "custom";
			}
		}
		return result;
	}

	/**
	 * Inverse of getLanguageCodeFromName. A blank or unregistered code falls back to "English",
	 * and only the lowercase "custom" maps to "Custom".
	 */
	public String getLanguageNameFromCode(String lang) {
		String result = "English";

		if (StringUtils.isNotBlank(lang)) {
			if (lang.equals("custom")) {
				result = "Custom";
			} else {
				result = getLanguages().getString(lang);
				if (result == null) {
					result = "English";
				}
			}
		}
		return result;
	}

	/**
	 * Builds the text form: a "[Translations]" header and a blank line, then for each mapping a "$
	 * id" line, one "lang: text" line per translation in list order, and a closing blank line. For
	 * example, id "Ok" with en "OK" gives "$ Ok", "en: OK", "".
	 */
	public List<String> getLinesForWritingStringsToFile() {
		List<String> strs = new ArrayList<String>();
		strs.add("[Translations]");
		strs.add("");
		for (TranslationMapping mapping : this) {
			strs.add("$ " + mapping.getId());
			for (Translation tr : mapping.getTranslations()) {
				strs.add(tr.getLanguage() + ": " + tr.getText());
			}
			strs.add("");
		}
		return strs;
	}

	public void addLanguage(String lang, String name) {
		mLanguages.addTranslation(lang, name);
	}

	public Translations getLanguages() {
		return mLanguages.getTranslations();
	}

	/**
	 * Drops the language's entry from every mapping, then removes the mapping that holds the
	 * language's own label, keyed "Language_" plus the code. The name table in mLanguages is not
	 * changed here.
	 */
	public void removeTranslationsForLanguage(String lang) {
		for (TranslationMapping mapping : this) {
			Translations translations = mapping.getTranslations();
			translations.deleteTranslation(lang);
		}
		String id = "Language_" + lang;
		removeMapping(id);
	}

	public boolean hasTranslationsForLanguage(String lang) {
		boolean result = false;
		for (TranslationMapping mapping : this) {
			Translations translations = mapping.getTranslations();
			if (translations.hasTranslation(lang)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Renames the language in place on every mapping that has it and skips the rest, then renames
	 * the "Language_" mapping id to match.
	 */
	public void changeLanguageCode(String previousLang, String newLang) {
		for (TranslationMapping mapping : this) {
			Translations translations = mapping.getTranslations();
			Translation tr = translations.getTranslation(previousLang);
			if (tr != null) {
				tr.setLanguage(newLang);
			}
		}
		TranslationMapping mapping = getMapping("Language_" + previousLang);
		if (mapping != null) {
			mapping.setId("Language_" + newLang);
		}
	}

	/**
	 * Mends broken placeholders (such as "% s") in the translations into the language, by those of
	 * the English text. Gives true when any translation changed.
	 */
	public boolean correctPlaceholders(String lang) {
		boolean changed = false;
		for (TranslationMapping mapping : this) {
			String text = mapping.getTranslations().getString(lang);
			String english = mapping.getTranslations().getString("en");
			if (text != null && english != null) {
				String corrected = PlaceholderUtils.correctPlaceholders(text, english);
				// Writes back only when the corrected text differs, so the result reports real
				// changes. Mappings that lack either the target text or the English text are
				// skipped.
				if (!text.equals(corrected)) {
					mapping.getTranslations().addOrModify(lang, corrected);
					changed = true;
				}
			}
		}
		return changed;
	}
}
