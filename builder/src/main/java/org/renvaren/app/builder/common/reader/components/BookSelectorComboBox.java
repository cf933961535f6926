package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;

/**
 * This class represents a book selector type combo box
 *
 */
public class BookSelectorComboBox extends JComboBox<String> {

	/**
	 * These indexes must follow the order in which the constructor adds the items.
	 */
	private static final int INDEX_LIST = 0;
	private static final int INDEX_GRID = 1;

	/**
	 * Creates a new instance of <code>BookSelectorComboBox</code>.
	 */
	public BookSelectorComboBox() {
		addItem(getString("Features_Book_Selection_List"));
		addItem(getString("Features_Book_Selection_Grid"));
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

	/**
	 * Set the selected book selector type to the passed in value
	 *
	 * @param type	The book selector type to select
	 */
	public void setSelectedType(String type) {
		if (type != null) {
			// Matching ignores case; an unknown type leaves the current selection unchanged.
			if (type.equalsIgnoreCase("list")) {
				setSelectedIndex(INDEX_LIST);
			}
			else if (type.equalsIgnoreCase("grid")) {
				setSelectedIndex(INDEX_GRID);
			}
		}
	}

	/**
	 * Get the selected book selector type.
	 *
	 * @return The book selector type for the selected item
	 */
	public String getSelectedType() {
		String result;
		// Any index other than the grid, including -1 for no selection, is reported as "list".
		switch (getSelectedIndex()) {
			case INDEX_GRID:
				result = "grid";
				break;
			case INDEX_LIST:
			default:
				result = "list";
				break;
		}
		return result;
	}
}
