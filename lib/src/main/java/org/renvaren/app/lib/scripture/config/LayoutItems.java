/*
 * Keeps layout items in order and builds each one from a type and book collection id, with MAIN as
 * the type when only an id is given.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;

/**
 * A set of layout items.
 */

@SuppressWarnings("serial")
public class LayoutItems extends ArrayList<LayoutItem> {
	
	public LayoutItem add(LayoutItemType type, String bookCollectionId) {
		LayoutItem li = new LayoutItem(type, bookCollectionId);
		this.add(li);
		return li;
	}
	
	public LayoutItem add(String bookCollectionId) {
		return this.add(LayoutItemType.MAIN, bookCollectionId);
	}
	
	/**
	 * Clears before copying, so afterwards this list holds just the source's items as new objects.
	 */
	public void copyFrom(LayoutItems items) {
		this.clear();
		for (LayoutItem item : items)
			this.add(item.getType(), item.getBookCollectionId());
	}

}
