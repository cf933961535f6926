package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;

/**
 * This class represents the combo box for displaying a list of chapter number
 * positions.
 *
 */
public class ChapterNumberPositionComboBox extends JComboBox<String> {

	/**
	 * Creates a new instance of <code>ChapterNumberPositionComboBox</code>.
	 */
	public ChapterNumberPositionComboBox() {
		addItems(false);
	}

	/**
	 * Creates a new instance of <code>ChapterNumberPositionComboBox</code>.
	 * @param hasAppLevelItem true if ChapterNumberPosition.INHERIT should be included
	 */
	public ChapterNumberPositionComboBox(boolean hasAppLevelItem) {
		addItems(hasAppLevelItem);
	}

	/**
	 * With the inherit item present, every later position moves down by one, so selection goes by
	 * display name and not by index.
	 */
	private void addItems(boolean hasAppLevelItem) {
		if (hasAppLevelItem) {
			addItem(getDisplayName(ChapterNumberPosition.INHERIT));
		}
		addItem(getDisplayName(ChapterNumberPosition.DROP_CAP));
		addItem(getDisplayName(ChapterNumberPosition.TOP_OF_PAGE));
	}

	/**
	 * Set the selected chapter number position to match the passed in type
	 *
	 * @param chPos	The chapter number position value to match with our selected
	 *              combo box entry
	 */
	public void setSelectedChapterNumberPosition(ChapterNumberPosition chPos) {
		// A null position makes the display-name switch throw.
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(chPos))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return the ChapterNumberPosition associated with the selected item.
	 *
	 * @return	The chapter number position associated with the selected combo box entry
	 */
	public ChapterNumberPosition getSelectedChapterNumberPosition() {
		// NONE is returned when nothing is selected, even though NONE is never added as an item.
		ChapterNumberPosition result = ChapterNumberPosition.NONE;
		String item = (String)getSelectedItem();
		for (ChapterNumberPosition chPos : ChapterNumberPosition.values()) {
			if (item != null && item.equalsIgnoreCase(getDisplayName(chPos))) {
				result = chPos;
				break;
			}
		}
		return result;
	}

	/**
	 * Return the localized display name of the given enum
	 * @param chPos the chPos to get converted to a string name
	 *
	 * @return the string associated with this value.
	 */
	private String getDisplayName(ChapterNumberPosition chPos) {
		String result;
		// NONE and any unlisted value share one label, so a position is told apart only by its
		// localized text.
		switch (chPos) {
			case DROP_CAP:
				result = getString("Chapter_Number_Position_Drop_Cap");
				break;
			case TOP_OF_PAGE:
				result = getString("Chapter_Number_Position_Top_Of_Page");
				break;
			case INHERIT:
				result = getString("Book_Features_Inherit");
				break;
			case NONE:
			default:
				result = getString("Chapter_Number_Position_None");
				break;
		}
		return result;
	}

	/**
	 * Get a localized string for the given ID
	 *
	 * @param id	The identifier used for the string
	 * @return		The string for the language in which the application is running
	 */
	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
