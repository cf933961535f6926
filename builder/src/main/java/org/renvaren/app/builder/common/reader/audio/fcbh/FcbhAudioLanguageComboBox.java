/*
 * Lists audio languages as their name followed by the ISO code in brackets, and keeps the
 * FcbhAudioLanguages list so that item i in the box is element i of the list. In the fetching
 * state it shows only a message and holds no list, so getSelectedLanguage returns null.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;

class FcbhAudioLanguageComboBox extends JComboBox<String> {
	private FcbhAudioLanguages m_languages;

	public void updateLanguages(FcbhAudioLanguages languages) {
		m_languages = languages;
		removeAllItems();
		if (m_languages != null && !m_languages.isEmpty()) {
			for (FcbhAudioLanguage language : m_languages) {
				addItem(getDisplayName(language));
			}
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	public void clearLanguages() {
		m_languages = null;
		removeAllItems();
		setEnabled(false);
	}

	public void setFetchingLanguages(String sMessage) {
		m_languages = null;
		removeAllItems();
		addItem(sMessage);
		setEnabled(false);
	}

	public FcbhAudioLanguage getSelectedLanguage() {
		FcbhAudioLanguage language = null;
		int index = getSelectedIndex();
		if (m_languages != null && index >= 0 && index < m_languages.size()) {
			language = m_languages.get(index);
		}
		return language;
	}

	/**
	 * Matches on language id, not on object identity, so a language from an earlier fetch can be
	 * reselected in a newly loaded list. It returns false and leaves the selection unchanged when
	 * the id is blank or not found.
	 */
	public boolean setSelectedLanguage(FcbhAudioLanguage languageToSelect) {
		boolean success = false;
		String languageId = (languageToSelect != null ? languageToSelect.getLanguageId() : "");
		if (StringUtils.isNotBlank(languageId) && m_languages != null) {
			for (int i = 0; i < m_languages.size(); i++) {
				FcbhAudioLanguage language = m_languages.get(i);
				if (languageId.equals(language.getLanguageId())) {
					setSelectedIndex(i);
					success = true;
					break;
				}
			}
		}
		return success;
	}

	private String getDisplayName(FcbhAudioLanguage language) {
		String displayName = "";
		if (language != null) {
			displayName = language.getName();
			if (StringUtils.isNotBlank(language.getIsoCode())) {
				displayName += " [" + language.getIsoCode() + "]";
			}
		}
		return displayName;
	}
}
