package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsTitleType;

/**
 * This class represents the combo box for displaying a list of Contents
 * screen title types.
 *
 */
public class ContentsTitleComboBox extends JComboBox<String> {

	/**
	 * Creates a new instance of <code>ContentsTitleComboBox</code>.
	 */
	public ContentsTitleComboBox() {
		addItem(getDisplayName(ContentsTitleType.APP_NAME));
		addItem(getDisplayName(ContentsTitleType.SCREEN_TITLE));
		addItem(getDisplayName(ContentsTitleType.CUSTOM_TITLE));
		addItem(getDisplayName(ContentsTitleType.NO_TITLE));
	}

	/**
	 * Set the selected title type to be the same as the the passed in type
	 *
	 * @param action	The reference to a value in the enum that we want to have
	 *                  the combo box match
	 */
	public void setSelectedType(ContentsTitleType action) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(action))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return the ContentsTitleType associated with the selected item.
	 *
	 * @return	The title type associated with the selected combo box entry
	 */
	public ContentsTitleType getSelectedType() {
		// CUSTOM_TITLE is returned when nothing is selected or no name matches.
		ContentsTitleType result = ContentsTitleType.CUSTOM_TITLE;
		String item = (String)getSelectedItem();
		if (item != null) {
			for (ContentsTitleType chPos : ContentsTitleType.values()) {
				if (item.equalsIgnoreCase(getDisplayName(chPos))) {
					result = chPos;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get the displayed form of the title type.
	 *
	 * @param type	Return the string for the given title type
	 *
	 * @return	the displayable string for the title type
	 */
	private String getDisplayName(ContentsTitleType type) {
		String result = "";
		// A null type gives an empty name instead of throwing, so setting null matches no item and
		// changes nothing.
		if(type != null) {
			// Any enum value not listed here also gets the empty name.
			switch(type) {
				case APP_NAME:
					result = getString("Contents_Title_Type_App_Name");
					break;
				case CUSTOM_TITLE:
					result = getString("Contents_Title_Type_Custom");
					break;
				case SCREEN_TITLE:
					result = getString("Contents_Title_Type_Screen");
					break;
				case NO_TITLE:
					result = getString("Contents_Title_Type_None");
					break;
			}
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
