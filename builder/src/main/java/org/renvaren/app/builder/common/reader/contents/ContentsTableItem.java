/*
 * Holds one row of a contents table: a screen, an item, or both, plus a cached row height.
 */
package org.renvaren.app.builder.common.reader.contents;

import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;

public class ContentsTableItem {
	private ContentsItem mContentsItem;
	private ContentsScreen mContentsScreen;
	/**
	 * A height of 0 means no height is set yet; hasHeight treats any value of 0 or below as unset.
	 */
	private int mHeight = 0;
	
	public ContentsItem getContentsItem() {
		return mContentsItem;
	}
	
	public void setContentsItem(ContentsItem contentsItem) {
		mContentsItem = contentsItem;
	}
	
	public boolean hasContentsItem() {
		return mContentsItem != null;
	}
	
	public ContentsScreen getContentsScreen() {
		return mContentsScreen;
	}
	
	public void setContentsScreen(ContentsScreen screen) {
		mContentsScreen = screen;
	}
	
	public boolean hasContentsScreen() {
		return mContentsScreen != null;
	}
	
	/**
	 * A row with both a screen and an item counts as an item row, not a screen row.
	 */
	public boolean isScreen() {
		return mContentsScreen != null && mContentsItem == null;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public boolean hasHeight() {
		return mHeight > 0;
	}
}
