package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsLaunchAction;

/**
 * This class represents the combo box for displaying a list of Contents
 * screen launch actions.
 *
 */
public class ContentsLaunchActionComboBox extends JComboBox<String> {

	/**
	 * Creates a new instance of <code>ContentsLaunchActionComboBox</code>.
	 */
	public ContentsLaunchActionComboBox() {
		addItem(getDisplayName(ContentsLaunchAction.ALWAYS_SHOW_CONTENTS));
		addItem(getDisplayName(ContentsLaunchAction.GO_TO_PREVIOUS_REFERENCE));
	}

	/**
	 * Set the selected launch action to be the same as the the passed in action
	 *
	 * @param action	The reference to a value in the enum that we want to have
	 *                  the combo box match
	 */
	public void setSelectedAction(ContentsLaunchAction action) {
		// Matching by localized name keeps this working if the item order changes; a null action
		// throws in the display-name switch.
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(action))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return the ContentsLaunchAction associated with the selected item.
	 *
	 * @return	The actual action associated with the selected combo box entry
	 */
	public ContentsLaunchAction getSelectedAction() {
		ContentsLaunchAction result = ContentsLaunchAction.ALWAYS_SHOW_CONTENTS;
		// The item is not null-checked here, so calling this with no selection throws.
		String item = (String)getSelectedItem();
		for (ContentsLaunchAction chPos : ContentsLaunchAction.values()) {
			if (item.equalsIgnoreCase(getDisplayName(chPos))) {
				result = chPos;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the displayed form of the action.
	 *
	 * @param action	Return the string for the given action
	 *
	 * @return	the displayable string for the action
	 */
	private String getDisplayName(ContentsLaunchAction action) {
		// Unlisted actions get an empty name, which matches no item, so the selection stays
		// unchanged.
		String result = "";
		switch (action) {
			case ALWAYS_SHOW_CONTENTS:
				result = getString("Contents_Launch_Always_Show_Contents_Menu");
				break;
			case GO_TO_PREVIOUS_REFERENCE:
				result = getString("Contents_Launch_Go_To_Previous_Reference");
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
