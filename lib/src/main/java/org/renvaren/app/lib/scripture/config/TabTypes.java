package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Collection of tab types - info about the tab types.
 *
 */
public class TabTypes extends ArrayList<TabType> {

	private boolean mDefault = false;

	/**
	 * Creates a tab type with the given id and adds it; a blank id gets a number through
	 * add(TabType).
	 */
	public TabType add(String id) {
		TabType tabType = new TabType(id);
		add(tabType);

		return tabType;
	}

	/**
	 * Add tab type. If doesn't have an id then it is given the lowest
	 * unused number as its id.
	 */
	@Override
	public boolean add(TabType tabType) {
		// The tab type is added before its id is checked, so the loop below also sees it; having a
		// blank id, it never matches a number.
		boolean result = super.add(tabType);

		if (!tabType.hasId()) {
			// Picks the lowest unused positive number: with ids "1" and "3" taken, the new tab
			// gets "2".
			int index = 1;
			while (getFromId(Integer.toString(index)) != null) {
				++index;
			}
			tabType.setId(Integer.toString(index));
		}

		return result;
	}


	public TabType getFromId(String id) {
		TabType result = null;

		if (StringUtils.isNotBlank(id)) {
			for (TabType tabType : this) {
				// A stored tab type whose id is still null never matches, as the given id is
				// compared against it.
				if (id.equals(tabType.getId())) {
					result = tabType;
					break;
				}
			}
		}

		return result;
	}


	public TabType getFromName(String name) {
		TabType result = null;

		if (StringUtils.isNotBlank(name)) {
			for (TabType tabType : this) {
				// Matches when any translation of the name contains the given text, ignoring case;
				// the first such tab type wins.
				if (tabType.getName().containsTextIgnoreCase(name)) {
					result = tabType;
					break;
				}
			}
		}

		return result;
	}

	public boolean hasImageFilename(String imgFilename) {
		boolean result = false;

		for (TabType tabType : this) {
			for (Image image : tabType.getImages()) {
				if (image.hasFilename() && image.getFilename().equals(imgFilename)) {
					result = true;
					// This break only leaves the image loop; the outer loop goes on, but the
					// result cannot change back to false.
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Moves the tab at from so that it lands in front of the item that was at to before the move.
	 */
	public void reorder(int from, int to) {
		TabType tabType = remove(from);
		// Removing from an earlier position shifts later items down by one. Moving index 1 to 4 in
		// [A,B,C,D,E] gives [A,C,D,B,E].
		if (from < to) {
			--to;
		}

		add(to, tabType);
	}

	public boolean isDefault() {
		return mDefault;
	}


	public void setDefault(boolean aDefault) {
		mDefault = aDefault;
	}


	public String getFirstId() {
		// Returns an empty string, not null, when there are no tab types.
		return isEmpty()? "": get(0).getId();
	}



}
