/*
 * Lists the content items of a publication's structure in the order they were added, and finds an
 * item by its role, which DblMetadata uses to link a book code to a name id.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

import java.util.ArrayList;

/**
 * The content items of a DBL publication's structure.
 */
public class DblStructure extends ArrayList<DblContentItem> {

	public DblContentItem addItem(String name, String role, String src) {
		DblContentItem item = new DblContentItem(name, role, src);
		add(item);
		return item;
	}

	/**
	 * Compares roles ignoring case and returns the first match, so "gen" finds an item whose role
	 * is "GEN"; items with a null role are skipped, and null is returned when nothing matches.
	 */
	public DblContentItem getFromRole(String role) {
		DblContentItem result = null;
		for (DblContentItem item : this) {
			if (item.getRole() != null && item.getRole().equalsIgnoreCase(role)) {
				result = item;
				break;
			}
		}
		return result;
	}
}
