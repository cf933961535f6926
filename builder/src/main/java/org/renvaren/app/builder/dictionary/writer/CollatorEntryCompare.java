/*
 * Orders lexicon entries for sorting: each entry's name in the writing system, with ignorable
 * characters removed, is compared by an ICU collator, and ties fall back to the homonym index.
 */
package org.renvaren.app.builder.dictionary.writer;

import com.ibm.icu.text.Collator;

import org.renvaren.app.builder.common.collator.CollatorFactory;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.EntryCompare;

public class CollatorEntryCompare extends EntryCompare {

	/**
	 * Stays null when no writing system is given; in that case compare takes the parent comparison
	 * and never reads it.
	 */
	private Collator mCollator = null;

	public CollatorEntryCompare(WritingSystem ws) {
		super(ws);
		if (ws != null) {
			mCollator = CollatorFactory.getCollator(ws);
		}
	}

	@Override
	public int compare(Entry item1, Entry item2) {
		int result = 0;
		if (mWritingSystem != null) {
			if (mCollator != null) {
				String name1 = mWritingSystem.removeIgnoreChars(
						item1.getName(mWritingSystem));
				String name2 = mWritingSystem.removeIgnoreChars(
						item2.getName(mWritingSystem));
				result = mCollator.compare(name1, name2);
			}
		} else {
			result = super.compare(item1, item2);
		}
		// Example: two entries whose names collate equal, with homonym indexes 2 and 1, give 1, so
		// the entry with index 1 sorts first.
		if (result == 0) {
			// same name: order by homonym index
			if (item1.getHomonymIndex() > item2.getHomonymIndex()) {
				result = 1;
			} else if (item1.getHomonymIndex() < item2.getHomonymIndex()) {
				result = -1;
			}
		}
		return result;
	}
}
