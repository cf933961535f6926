package org.renvaren.app.builder.common.reader.audio;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class extends JComboBox for FCBH Audio Bible objects.
 */
class FcbhAudioBibleComboBox extends JComboBox<String> {
	private List<FcbhAudioBible> mAudioBibles;

	/**
	 * Initializes a new instance of the FcbhAudioBibleComboBox class.
	 */
	public FcbhAudioBibleComboBox() {
		super();
	}

	/**
	 * Updates the items in the combo box and selects the first one.
	 * 
	 * @param audioBibles The audio bibles.
	 */
	public void updateAudioBibles(List<FcbhAudioBible> audioBibles) {
		mAudioBibles = audioBibles;
		removeAllItems();
		// An empty or null list leaves the box disabled with no items.
		if (mAudioBibles != null && !mAudioBibles.isEmpty()) {
			for (FcbhAudioBible audioBible : mAudioBibles) {
				addItem(getDisplayName(audioBible));
			}
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Clears the items in the combo box.
	 */
	public void clearAudioBibles() {
		mAudioBibles = null;
		removeAllItems();
		setEnabled(false);
	}

	/**
	 * Sets the fetching audio bibles item.
	 * 
	 * @param message The message.
	 */
	public void setFetchingAudioBibles(String message) {
		// The list is cleared so the placeholder message item can never map to an audio Bible.
		mAudioBibles = null;
		removeAllItems();
		addItem(message);
		setEnabled(false);
	}

	/**
	 * Gets the selected Audio Bible.
	 * 
	 * @return The selected Audio Bible.
	 */
	public FcbhAudioBible getSelectedAudioBible() {
		FcbhAudioBible audioBible = null;
		int index = getSelectedIndex();
		// Returns null while the placeholder is shown, when nothing is selected, or when there is
		// no list.
		if (mAudioBibles != null && index >= 0 && index < mAudioBibles.size()) {
			audioBible = mAudioBibles.get(index);
		}
		return audioBible;
	}

	/**
	 * Gets the display name for the audio Bible.
	 * 
	 * @param audioBible The audio Bible.
	 * 
	 * @return The display name for the audio Bible.
	 */
	private String getDisplayName(FcbhAudioBible audioBible) {
		String displayName = "";
		if (audioBible != null) {
			// The vernacular name is preferred; the name is used when it is blank. The fileset ID
			// is added in brackets, for example "Name [ID]".
			displayName = (StringUtils.isNotBlank(audioBible.getVName()) ? audioBible.getVName() : audioBible.getName());
			if (StringUtils.isNotBlank(audioBible.getFilesetId())) {
				displayName += " [" + audioBible.getFilesetId() + "]";
			}
		}
		return displayName;
	}
}
