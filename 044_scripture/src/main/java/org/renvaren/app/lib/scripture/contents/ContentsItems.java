package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Collection of ContentItems
 */
public class ContentsItems extends ArrayList<ContentsItem> {

	/**
	 * Add a new ContentItem
	 * @param id
	 * @return
	 */
	public ContentsItem add(String id) {
		ContentsItem newItem = new ContentsItem(id);
		add(newItem);
		return newItem;
	}

	/**
	 * Add a new ContentItem by generating an id
	 * @return
	 */
	public ContentsItem add() {
		String id = getUniqueId();
		return add(id);
	}

	/**
	 * Add a ContentItem.  If the item does not have an id,
	 * generate one.
	 * @param item
	 * @return
	 */
	@Override
	public boolean add(ContentsItem item) {

		// Ensure that the item has a unique identifier.
		if (!item.hasId() || isIdAlreadyUsed(item.getId())) {
			// The item passed in is renamed in place, so the caller's object changes too.
			String id = getUniqueId();
			item.setId(id);
		}

		return super.add(item);
	}

	/**
	 * Are two ContentsItems equal?
	 * @param obj
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		ContentsItems other = (ContentsItems)obj;
		if (size() != other.size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			ContentsItem a = get(i);
			ContentsItem b = other.get(i);
			if (!Objects.equals(a, b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get a unique ContentItem identifier
	 * @return
	 */
	private String getUniqueId() {
		// Returns the smallest unused positive integer as text. For example, with ids "1" and "3"
		// present, the result is "2".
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
	 * Get a ContentItem from the id.
	 * @param id
	 * @return
	 */
	public ContentsItem getFromId(String id) {

		ContentsItem result = null;
		for (ContentsItem item : this) {
			// An item with a null id in the list makes this throw.
			if (item.getId().equalsIgnoreCase(id)) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * Determine if an id is already being used.
	 * @param id
	 * @return
	 */
	private boolean isIdAlreadyUsed(String id) {
		return getFromId(id) != null;
	}

	/**
	 * Reorder the ContentItems.
	 * @param fromIndex
	 * @param toIndex
	 */
	public void reorder(int fromIndex, int toIndex) {
		// Only the upper bound is clamped. A negative index or a bad fromIndex throws. Clamping
		// happens before the removal, so moving to the end ends one place short of the new last
		// index.
		if (toIndex >= size()) {
			toIndex = size() - 1;
		}

		ContentsItem removed = remove(fromIndex);
		// This index insert is not the overridden add, so no id is checked or generated.
		add(toIndex, removed);
	}

	/**
	 * Copy from another ContentsItems collection.
	 * @param source
	 */
	public void copyFrom(ContentsItems source) {
		clear();
		if (source != null) {
			for (ContentsItem sourceItem : source) {
				// Each item is deep copied; ids may change if the source holds duplicates.
				ContentsItem newItem = new ContentsItem(sourceItem);
				add(newItem);
			}
		}
	}
}
