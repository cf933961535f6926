package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsNavigationType;

/**
 * This class represents the combo box for displaying a list of Contents
 * navigation types.
 *
 */
public class ContentsNavigationComboBox extends JComboBox<String> {

	/**
	 * Creates a new instance of <code>ContentsNavigationComboBox</code>.
	 */
	public ContentsNavigationComboBox() {
		addItem(getDisplayName(ContentsNavigationType.UP_NAVIGATION));
		addItem(getDisplayName(ContentsNavigationType.MENU_NAVIGATION));
	}

	/**
	 * Set the selected navigation type to be the same as the the passed in type
	 *
	 * @param action	The reference to a value in the enum that we want to have
	 *                  the combo box match
	 */
	public void setSelectedType(ContentsNavigationType action) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			// A null type throws in the display-name switch before any comparison is made.
			if (name.equalsIgnoreCase(getDisplayName(action))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return the ContentsNavigationType associated with the selected item.
	 *
	 * @return	The navigation type associated with the selected combo box entry
	 */
	public ContentsNavigationType getSelectedType() {
		// UP_NAVIGATION is the fallback when nothing is selected or no name matches.
		ContentsNavigationType result = ContentsNavigationType.UP_NAVIGATION;
		String item = (String)getSelectedItem();
		if (item != null) {
			for (ContentsNavigationType chPos : ContentsNavigationType.values()) {
				if (item.equalsIgnoreCase(getDisplayName(chPos))) {
					result = chPos;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get the displayed form of the navigation type.
	 *
	 * @param type	Return the string for the given navigation type
	 *
	 * @return	the displayable string for the navigation type
	 */
	private String getDisplayName(ContentsNavigationType type) {
		// Unlisted types give an empty name, which matches no item.
		String result = "";
		switch (type) {
			case UP_NAVIGATION:
				result = getString("Contents_Navigation_Up");
				break;
			case MENU_NAVIGATION:
				result = getString("Contents_Navigation_Menu");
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
