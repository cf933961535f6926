/*
 * Keeps an ordered list of contents items whose ids are unique when compared without regard to
 * case. Both add overrides give an item a new id from getUniqueId when its id is blank or already
 * used. The other add methods, reorder and copyFrom all insert through these overrides, so they
 * follow the same rule.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.Objects;

public class ContentsItems extends ArrayList<ContentsItem> {

	public ContentsItem add(String id) {
		ContentsItem newItem = new ContentsItem(id);
		add(newItem);
		return newItem;
	}

	public ContentsItem add() {
		String id = getUniqueId();
		return add(id);
	}

	@Override
	public boolean add(ContentsItem item) {
		// A clashing id is replaced rather than rejected, so the caller's item object is changed
		// in place.
		if (!item.hasId() || isIdAlreadyUsed(item.getId())) {
			// assign an id that is guaranteed to be unique:
			String id = getUniqueId();
			item.setId(id);
		}
		return super.add(item);
	}

	@Override
	public void add(int index, ContentsItem item) {
		if (!item.hasId() || isIdAlreadyUsed(item.getId())) {
			// assign an id that is guaranteed to be unique:
			String id = getUniqueId();
			item.setId(id);
		}
		super.add(index, item);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		boolean result = true;
		final ContentsItems items = (ContentsItems) obj;
		if (this.size() != items.size()) {
			result = false;
		} else {
			for (int i = 0; i < this.size(); i++) {
				final ContentsItem item = this.get(i);
				final ContentsItem itemOther = items.get(i);
				if (!Objects.equals(item, itemOther)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Counts up from 1 and returns the first decimal string no item uses; with ids "1" and "2"
	 * present it returns "3".
	 */
	private String getUniqueId() {
		int start = 1;
		while (getFromId(Integer.toString(start)) != null) {
			start++;
		}
		return Integer.toString(start);
	}

	public ContentsItem getFromId(String id) {
		ContentsItem result = null;
		for (ContentsItem item : this) {
			if (item.getId().equalsIgnoreCase(id)) {
				result = item;
				break;
			}
		}
		return result;
	}

	private boolean isIdAlreadyUsed(String id) {
		return (getFromId(id) != null);
	}

	public void reorder(int from, int to) {
		// The index is clamped before removal: with 3 items and to = 5, toIndex is 2, which is the
		// end of the list once one item is removed. Removing first keeps the moved item's own id
		// out of the duplicate check in add.
		int toIndex = (to >= this.size() ? this.size() - 1 : to);
		ContentsItem item = remove(from);
		add(toIndex, item);
	}

	public void copyFrom(ContentsItems items) {
		// remove all existing:
		clear();
		// add copies of all items passed in:
		if (items != null) {
			for (ContentsItem item : items) {
				ContentsItem newItem = new ContentsItem(item);
				add(newItem);
			}
		}
	}
}
