package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.CallerType;

/**
 * This class represents the combo box for displaying a list of caller types.
 *
 */
public class CallerComboBox extends JComboBox<String> {

	/**
	 * Creates a new instance of <code>CallerComboBox</code>.
	 */
	public CallerComboBox() {
		addItem(getString("Caller_Type_Default"));
		addItem(getString("Caller_Type_ABC"));
		addItem(getString("Caller_Type_Custom_Symbol"));
		addItem(getString("Caller_Type_Custom_Sequence"));
	}

	/**
	 * Set the selected caller type to match the passed in type
	 *
	 * @param type	The caller type to select; null selects the default
	 */
	public void setSelectedCallerType(CallerType type) {
		// A null type is treated as DEFAULT, so the switch never receives null.
		if(type == null) {
			type = CallerType.DEFAULT;
		}
		// Cases map to the item order in the constructor; any other enum value leaves the
		// selection unchanged.
		switch (type) {
			case DEFAULT:
				setSelectedIndex(0);
				break;
			case ABC:
				setSelectedIndex(1);
				break;
			case CUSTOM_SYMBOL:
				setSelectedIndex(2);
				break;
			case CUSTOM_SEQUENCE:
				setSelectedIndex(3);
				break;
		}
	}

	/**
	 * Return the CallerType associated with the selected item.
	 *
	 * @return the selected caller type
	 */
	public CallerType getSelectedCallerType() {
		CallerType result = CallerType.DEFAULT;
		int selIndex = this.getSelectedIndex();
		// Indexes outside 0 to 3, such as -1 for no selection, keep the DEFAULT result.
		switch (selIndex) {
			case 0:
				result = CallerType.DEFAULT;
				break;
			case 1:
				result = CallerType.ABC;
				break;
			case 2:
				result = CallerType.CUSTOM_SYMBOL;
				break;
			case 3:
				result = CallerType.CUSTOM_SEQUENCE;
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
