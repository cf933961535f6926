/*
 * Lists audio Bibles by their display text and keeps the source list, so item i in the box is
 * element i of m_audioBibles and a selection maps back to its object.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;

class FcbhAudioBibleComboBox extends JComboBox<String> {
	private List<FcbhAudioBible> m_audioBibles;

	public void updateAudioBibles(List<FcbhAudioBible> audioBibles) {
		m_audioBibles = audioBibles;
		removeAllItems();
		if (m_audioBibles != null && !m_audioBibles.isEmpty()) {
			for (FcbhAudioBible audioBible : m_audioBibles) {
				addItem(getDisplayName(audioBible));
			}
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	public void clearAudioBibles() {
		m_audioBibles = null;
		removeAllItems();
		setEnabled(false);
	}

	/**
	 * Shows only a message and drops the list, so no selection maps to a Bible.
	 */
	public void setFetchingAudioBibles(String sMessage) {
		m_audioBibles = null;
		removeAllItems();
		addItem(sMessage);
		setEnabled(false);
	}

	/**
	 * Returns null when nothing is selected or when only the fetching message is showing.
	 */
	public FcbhAudioBible getSelectedAudioBible() {
		FcbhAudioBible audioBible = null;
		int index = getSelectedIndex();
		if (m_audioBibles != null && index >= 0 && index < m_audioBibles.size()) {
			audioBible = m_audioBibles.get(index);
		}
		return audioBible;
	}

	/**
	 * A blank VName, a name of Name and fileset F1 give "Name [F1]".
	 */
	private String getDisplayName(FcbhAudioBible audioBible) {
		String displayName = "";
		if (audioBible != null) {
			displayName = (StringUtils.isNotBlank(audioBible.getVName()) ? audioBible.getVName() : audioBible.getName());
			if (StringUtils.isNotBlank(audioBible.getFilesetId())) {
				displayName += " [" + audioBible.getFilesetId() + "]";
			}
		}
		return displayName;
	}
}
