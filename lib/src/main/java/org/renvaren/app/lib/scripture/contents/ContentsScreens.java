package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;

/**
 * Collection of ContentsScreens
 */
public class ContentsScreens extends ArrayList<ContentsScreen> {

	/**
	 * Add a new ContentsScreen
	 * @param id
	 * @return
	 */
	public ContentsScreen add(String id) {
		ContentsScreen newScreen = new ContentsScreen(id);
		add(newScreen);
		return newScreen;
	}

	/**
	 * Add a new ContentsScreen by generating an id
	 * @return
	 */
	public ContentsScreen add() {
		String id = getUniqueId();
		return add(id);
	}

	/**
	 * Add a ContentsScreen.  If the screen does not have an id,
	 * generate one.
	 * @param screen
	 * @return
	 */
	@Override
	public boolean add(ContentsScreen screen) {
		// Unlike ContentsItems.add, duplicate ids are kept; only a blank id is replaced.
		if (!screen.hasId()) {
			screen.setId(getUniqueId());
		}
		super.add(screen);
		return true;
	}

	/**
	 * Get a unique ContentsScreen identifier
	 * @return
	 */
	private String getUniqueId() {
		// The lowest positive integer not already used as an id, compared ignoring case.
		String result = null;
		int index = 1;
		do {
			result = Integer.toString(index);
			if (getFromId(result) == null) {
				break;
			}
			index++;
		} while (true);
		return result;
	}

	/**
	 * Get a ContentsScreen from the id.
	 * @param id
	 * @return
	 */
	public ContentsScreen getFromId(String id) {

		ContentsScreen result = null;
		for (ContentsScreen screen : this) {
			// A screen with a null id throws here.
			if (screen.getId().equalsIgnoreCase(id)) {
				result = screen;
				break;
			}
		}
		return result;
	}

	/**
	 * Reorder the ContentScreens.
	 * @param fromIndex
	 * @param toIndex
	 */
	public void reorder(int fromIndex, int toIndex) {
		// As in ContentsItems.reorder, only indices past the end are clamped.
		if (toIndex >= size()) {
			toIndex = size() - 1;
		}

		ContentsScreen removed = remove(fromIndex);
		add(toIndex, removed);
	}
}
