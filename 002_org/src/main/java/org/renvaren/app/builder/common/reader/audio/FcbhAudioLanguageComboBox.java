package org.renvaren.app.builder.common.reader.audio;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class extends JComboBox for FCBH Audio Language objects.
 */
class FcbhAudioLanguageComboBox extends JComboBox<String> {
	/**
	 * Kept index-aligned with the combo items, so a selected index maps straight to a language.
	 */
	private FcbhAudioLanguages mLanguages;

	/**
	 * Initializes a new instance of the FcbhAudioLanguageComboBox class.
	 */
	public FcbhAudioLanguageComboBox() {
		super();
	}

	/**
	 * Updates the items in the combo box and selects the first one.
	 * 
	 * @param languages The languages.
	 */
	public void updateLanguages(FcbhAudioLanguages languages) {
		mLanguages = languages;
		removeAllItems();
		if (mLanguages != null && !mLanguages.isEmpty()) {
			for (FcbhAudioLanguage language : mLanguages) {
				addItem(getDisplayName(language));
			}
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Clears the items in the combo box.
	 */
	public void clearLanguages() {
		mLanguages = null;
		removeAllItems();
		setEnabled(false);
	}

	/**
	 * Sets the fetching languages item.
	 * 
	 * @param message The message.
	 */
	public void setFetchingLanguages(String message) {
		// The list is cleared so the placeholder message item can never map to a language.
		mLanguages = null;
		removeAllItems();
		addItem(message);
		setEnabled(false);
	}

	/**
	 * Gets the selected language.
	 * 
	 * @return The selected language.
	 */
	public FcbhAudioLanguage getSelectedLanguage() {
		FcbhAudioLanguage language = null;
		int index = getSelectedIndex();
		// Returns null while the placeholder is shown, when nothing is selected, or when there is
		// no list.
		if (mLanguages != null && index >= 0 && index < mLanguages.size()) {
			language = mLanguages.get(index);
		}
		return language;
	}

	/**
	 * Sets the selected language.
	 * 
	 * @param language The language to select.
	 * 
	 * @return True if the language was found, false otherwise.
	 */
	public boolean setSelectedLanguage(FcbhAudioLanguage language) {
		boolean result = false;
		// Matching is by language ID rather than object identity, so a language from an earlier
		// fetch can be reselected after the list reloads. Null or a blank ID matches nothing and
		// leaves the selection unchanged.
		String languageId = (language != null ? language.getLanguageId() : "");

		if (StringUtils.isNotBlank(languageId) && mLanguages != null) {
			for (int i = 0; i < mLanguages.size(); i++) {
				FcbhAudioLanguage item = mLanguages.get(i);
				if (languageId.equals(item.getLanguageId())) {
					setSelectedIndex(i);
					result = true;
					// Stops at the first match, so duplicate IDs always select the earliest entry.
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Gets the display name for the language.
	 * 
	 * @param language The language.
	 * 
	 * @return The display name for the language.
	 */
	private String getDisplayName(FcbhAudioLanguage language) {
		String displayName = "";
		if (language != null) {
			// A null name adds the text "null" to the display string, because Java string
			// concatenation converts null that way.
			displayName = language.getName();
			if (StringUtils.isNotBlank(language.getIsoCode())) {
				displayName += " [" + language.getIsoCode() + "]";
			}
		}
		return displayName;
	}
}
