/*
 * Holds a list of language/text pairs with a HashMap index from language code to entry for fast
 * lookup. An entry with language DEFAULT serves as the fallback when no entry matches the language
 * asked for. Most methods go through getTranslation: the index first, then a linear scan that can
 * also resolve the default entry. The add and addOrModify methods keep the index and the list
 * together.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Translations extends ArrayList<Translation> {

	public static String DEFAULT = "default";

	private Map<String, Translation> mLookup;

	public Translations() {
		initLookup();
	}

	public Translations(Translations translations) {
		initLookup();
		copyFrom(translations);
	}

	/**
	 * Replaces the current content with new entries built from the source's language and text, so
	 * later edits to the entries on either side do not reach the other.
	 */
	public void copyFrom(Translations source) {
		clear();
		for (Translation tr : source) {
			add(tr.getLanguage(), tr.getText());
		}
	}

	private void initLookup() {
		mLookup = new HashMap<String, Translation>();
	}

	@Override
	public void clear() {
		super.clear();
		if (mLookup != null) {
			mLookup.clear();
		}
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof Translations) {
			Translations translations = (Translations) object;
			result = (translations.size() == size());
			if (result) {
				for (Translation tr : this) {
					Translation corresponding = translations.getTranslation(tr.getLanguage());
					if ((corresponding == null) || (!tr.getText().equals(corresponding.getText()))) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	public Translation add(String language, String text) {
		Translation newItem = new Translation(language, text);
		add(newItem);
		// An entry with a null language goes into the list only, so lookups can reach it just
		// through the scan in getTranslation.
		if (language != null) {
			mLookup.put(language, newItem);
		}
		return newItem;
	}

	public Translation addOrModify(String language, String text) {
		Translation translation = getTranslation(language);
		if (translation == null) {
			translation = add(language, text);
		} else {
			translation.setText(text);
		}
		return translation;
	}

	public Translation addOrModifyDefault(String text) {
		return addOrModify(DEFAULT, text);
	}

	public String getString(String language) {
		Translation translation = getTranslation(language);
		return (translation != null) ? translation.getText() : null;
	}

	/**
	 * Falls back in three steps: the text for the asked language, even if blank; then the DEFAULT
	 * entry; then the first non-blank text. Gives "" when all of these are missing or blank.
	 */
	public String getStringForLanguageOrDefaultOrFirst(String language) {
		String result;
		Translation translation = getTranslation(language);
		if (translation != null) {
			result = translation.getText();
		} else {
			translation = getTranslation(DEFAULT);
			if (translation != null) {
				result = translation.getText();
			} else {
				result = getFirstText();
			}
		}
		return result;
	}

	public boolean hasText() {
		boolean result = false;
		for (Translation translation : this) {
			if (StringUtils.isNotBlank(translation.getText())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasText(String text) {
		boolean result = false;
		for (Translation translation : this) {
			if (StringUtils.isNotBlank(translation.getText())) {
				if (translation.getText().equals(text)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasLocalizedText() {
		boolean result = false;
		for (Translation translation : this) {
			if (translation.getLanguage().compareTo(DEFAULT) != 0) {
				if (StringUtils.isNotBlank(translation.getText())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getFirstString, skips blank texts and gives "" when no entry has any text.
	 */
	public String getFirstText() {
		String result = "";
		for (Translation translation : this) {
			if (StringUtils.isNotBlank(translation.getText())) {
				result = translation.getText();
				break;
			}
		}
		return result;
	}

	/**
	 * Gives the first entry's text as stored, blank or not, and "" for an empty list.
	 */
	public String getFirstString() {
		String result = "";
		if (!this.isEmpty()) {
			result = get(0).getText();
		}
		return result;
	}

	/**
	 * Tries the index by exact code first. On a miss, the scan takes the first entry marked
	 * default when the asked language is null or DEFAULT, or otherwise the first non-default entry
	 * whose language equals the code exactly. So getTranslation(null) can return the default entry
	 * even though null never reaches the index.
	 */
	public Translation getTranslation(String language) {
		Translation result = null;
		if (language != null) {
			result = mLookup.get(language);
		}
		if (result == null) {
			for (Translation translation : this) {
				boolean isDefault = translation.isDefault();
				boolean flag = (language == null) || language.equals(DEFAULT);
				flag = isDefault && flag;
				if (flag || (((!isDefault) && (translation.getLanguage().equals(language))))) {
					result = translation;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasTranslation(String language) {
		return getTranslation(language) != null;
	}

	/**
	 * Removes the entry that getTranslation finds, and removes the index key for the language
	 * asked for.
	 */
	public void deleteTranslation(String language) {
		Translation tr = getTranslation(language);
		if (tr != null) {
			remove(tr);
			mLookup.remove(language);
		}
	}

	/**
	 * Tests whether any entry's text contains the given text as a substring, ignoring case.
	 */
	public boolean containsTextIgnoreCase(String text) {
		boolean result = false;
		for (Translation translation : this) {
			if (translation.getText().toLowerCase().contains(text.toLowerCase())) {
				result = true;
				break;
			}
		}
		return result;
	}

}
