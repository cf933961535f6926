/*
 * A combo box that lists one entry per BibleItem and keeps the list it was filled from, so a combo
 * index maps to the same index in that list. updateBibles fills it and clears the selection,
 * setFetchingBibles shows a lone placeholder, and the other methods translate between Bible ids,
 * indexes and items.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;

@SuppressWarnings("serial")
public class YouVersionBibleComboBox extends JComboBox<String> {
	/**
	 * Parallel to the combo items, index for index; null while the placeholder is shown.
	 */
	private List<BibleItem> mBibles;

	// -----------------------------------------------------------------------------------
	public YouVersionBibleComboBox() {
	}

	// -----------------------------------------------------------------------------------
	public void updateBibles(List<BibleItem> bibles) {
		mBibles = bibles;
		
		// Fill the combo box
		this.removeAllItems();
		
		if (bibles != null) {
			for (BibleItem bible : bibles) {
				addItem(getDisplayName(bible));
			}
		}
		
		// No selection
		if (bibles != null && !bibles.isEmpty()) {
			// The default model selects the first item added, so this clears it again; a null or
			// empty list leaves the box empty and disabled.
			setSelectedIndex(-1);
		}
		
		// Enable component
		this.setEnabled(bibles != null && !bibles.isEmpty());
	}
	
	public void setSelectedBible(int bibleId) {
		if (mBibles != null) {
			for (int i = 0; i < mBibles.size(); i++) {
				BibleItem bible = mBibles.get(i);
				// The first matching id wins; an unknown id, or a null list, leaves the current
				// selection unchanged.
				if (bible.getId() == bibleId) {
					setSelectedIndex(i);
					break;
				}
			}
		}
	}
	
	public BibleItem getSelectedBible() {
		BibleItem selectedBible = null;
		int index = getSelectedIndex();
		if (mBibles != null) {
			// An index of -1 (no selection) or the placeholder state both give null.
			if (index >= 0 && index < mBibles.size()) {
				selectedBible = mBibles.get(index);
			}
		}
		return selectedBible;
	}
	
	public void setFetchingBibles() {
		mBibles = null;
		
		this.removeAllItems();
		addItem("Fetching Bibles...");
		
		this.setEnabled(false);
	}

	// -----------------------------------------------------------------------------------
	private static String getDisplayName(BibleItem bible) {
		String title = bible.getTitle();
		String abbr = bible.getAbbreviation();
		if (StringUtils.isNotBlank(abbr)) {
			// A title "Alpha" with abbreviation "A" shows as "Alpha [A]"; a blank abbreviation
			// leaves the title alone.
			title += " [" + abbr + "]";
		}
		return title;
	}
}
