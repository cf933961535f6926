package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsScreens;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * This class represents a combo box for selecting one of the contents screens.
 *
 */
public class ContentsScreenComboBox extends JComboBox<String> {

	private AppLibrary mLibrary; // this is the library we need for the screens

	/**
	 * Accessor for setting the library
	 *
	 * @param library	The library to associate with this object.
	 */
	public void setLibrary(AppLibrary library) {
		// The items are built from the library's screens, so index i always stands for screen i.
		mLibrary = library;
		removeAllItems();
		for (ContentsScreen screen : getScreens()) {
			addItem(screen.getTitle().getFirstText());
		}
	}

	/**
	 * This is a private method for fetching the screens
	 *
	 * @return	The list of screens
	 */
	private ContentsScreens getScreens() {
		// Throws if called before a library has been set.
		return mLibrary.getContents().getScreens();
	}

	/**
	 * Accessor for fetching the selected screen ID
	 *
	 * @return the screen reference ID for the selected screen
	 */
	public String getSelectedScreenId() {
		int index = getSelectedIndex();
		// Returns null when there is no selection or the index is out of range.
		return (index >= 0 && index < getScreens().size() ? getScreens().get(index).getId() : null);
	}

	/**
	 * Accessor for setting the selected screen ID
	 *
	 * @param screenId the screen reference ID for the selected screen
	 */
	public void setSelectedScreenId(String screenId) {
		if (StringUtils.isNotBlank(screenId)) {
			// An unknown ID gives -1 here, so the current selection stays as it is.
			int index = getScreens().indexOf(getScreens().getFromId(screenId));
			if (index >= 0 && index < getScreens().size()) {
				setSelectedIndex(index);
			}
		}
	}
}
