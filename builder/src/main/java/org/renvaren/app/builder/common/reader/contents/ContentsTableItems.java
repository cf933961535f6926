/*
 * A list of contents table items with a move operation and whole-list queries. Each query scans in
 * order, stops at the first match and returns false on an empty list.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;

public class ContentsTableItems extends ArrayList<ContentsTableItem> {
	
	/**
	 * Index to applies after the removal, so reorder(0, 2) on [A, B, C] gives [B, C, A]; an index
	 * out of range throws.
	 */
	public void reorder(int from, int to) {
		ContentsTableItem ti = remove(from);
		add(to, ti);		
	}
	public boolean hasContentsItems() {
		boolean result = false;
		for (ContentsTableItem ti: this) {
			if (ti.hasContentsItem()) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * True only when the first item has a screen but no contents item; later items are not
	 * examined.
	 */
	public boolean isContentsScreen() {
		boolean result = false;
		if (!this.isEmpty()) {
			ContentsTableItem ti = this.get(0);
			if (ti.hasContentsScreen() && !ti.hasContentsItem()) {
				result = true;
			}
		}
		return result;
	}
	public boolean hasContentsScreen(ContentsScreen screen) {
		boolean result = false;
		for (ContentsTableItem ti: this) {
			if (ti.getContentsScreen() == screen) {
				result = true;
				break;
			}
		}
		return result;
		
	}
	public void resetHeights() {
		for (ContentsTableItem ti: this) {
			ti.setHeight(0);
		}
	}
	public boolean hasItemType(ContentsItemType itemType) {
		boolean result = false;
		for (ContentsTableItem ti: this) {
			if (ti.hasContentsItem() && ti.getContentsItem().getItemType() == itemType) {
				result = true;
				break;
			}
		}
		return result;
	}

}
