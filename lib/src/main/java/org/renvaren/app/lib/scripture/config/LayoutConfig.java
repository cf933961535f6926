/*
 * Holds one layout mode's setup: whether it is enabled, an ordered list of items that each pair an
 * item type with a book collection id, and a set of named features. The copy constructor and
 * equals work on these three parts, and the utility methods find or drop items by book collection
 * id.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Represents a layout configuration for a layout mode.
 *
 */

public class LayoutConfig {

	public static final String FEATURE_LINK = "link";
	public static final String FEATURE_SIZE_PORTRAIT = "size-portrait";
	public static final String FEATURE_SIZE_LANDSCAPE = "size-landscape";

	private LayoutMode	mLayoutMode;
	private boolean	mEnabled;
	private LayoutItems	mLayoutItems;
	private Features	mFeatures;

	public LayoutConfig(LayoutMode layout) {
		init(layout);
	}

	/**
	 * init runs first because it creates the empty lists that the loops fill; each item is rebuilt
	 * as a new LayoutItem in the same order, so equals still matches the source.
	 */
	public LayoutConfig(LayoutConfig lc) {
		init(lc.getLayoutMode());
		mEnabled = lc.isEnabled();
		for (LayoutItem li : lc.getItems())
			mLayoutItems.add(li.getType(), li.getBookCollectionId());
		for (Feature feature : lc.getFeatures())
			mFeatures.add(feature.getName(), feature.getValue());
	}

	private void init(LayoutMode layout) {
		mEnabled = true;
		mLayoutMode = layout;
		mLayoutItems = new LayoutItems();
		mFeatures = new Features();
	}

	/**
	 * Two configs are equal when mode, items in order, and features all match; the enabled flag is
	 * not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof LayoutConfig) {
			LayoutConfig lc = (LayoutConfig)obj;
			result = (this.mLayoutMode == lc.getLayoutMode());
			if (result) {
				if (this.mLayoutItems.size() == lc.getItems().size()) {
					for (int i = 0; i < this.mLayoutItems.size(); i++) {
						LayoutItem li = this.mLayoutItems.get(i);
						if (!li.equals(lc.getItems().get(i))) {
							result = false;
							break;
						}
					}
				} else
					result = false;
			}
			// Features are compared only once the mode and every item have matched.
			if (result)
				result = this.mFeatures.equals(lc.getFeatures());
		}
		return result;
	}
	
	/* accessor methods */

	public LayoutMode getLayoutMode() {
		return mLayoutMode;
	}

	public void setLayoutMode(LayoutMode layout) {
		mLayoutMode = layout;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean value) {
		mEnabled = value;
	}

	public Features getFeatures() {
		return mFeatures;
	}

	public LayoutItems getItems() {
		return mLayoutItems;
	}
	
	public boolean hasItem() {
		return !mLayoutItems.isEmpty();
	}
	
	/* utility methods */
	
	public void removeBookCollection(String bcId) {
		// Matches are gathered first and removed after the loop, since removing from the list
		// while the for-each loop walks it would throw ConcurrentModificationException. Items with
		// a blank id are never removed.
		List<LayoutItem> itemsToRemove = new ArrayList<LayoutItem>();
		for (LayoutItem item : mLayoutItems) {
			String id = item.getBookCollectionId();
			if (StringUtils.isNotBlank(id) && id.equals(bcId))
				itemsToRemove.add(item);
		}
		mLayoutItems.removeAll(itemsToRemove);
	}
	
	public boolean hasBookCollection(String bcId) {
		boolean result = false;
		for (LayoutItem item : mLayoutItems) {
			String id = item.getBookCollectionId();
			if (StringUtils.isNotBlank(id) && id.equals(bcId)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
}
