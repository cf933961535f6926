/*
 * Orders index items by their names, with ignorable characters removed, through the writing
 * system's ICU collator, or by the parent comparison when no collator is returned.
 */
package org.renvaren.app.builder.dictionary.writer;

import com.ibm.icu.text.Collator;

import org.renvaren.app.builder.common.collator.CollatorFactory;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemCompare;

public class CollatorIndexItemCompare extends IndexItemCompare {

	private final Collator mCollator;

	public CollatorIndexItemCompare(WritingSystem ws) {
		super(ws);
		mCollator = CollatorFactory.getCollator(ws);
	}

	@Override
	public int compare(IndexItem item1, IndexItem item2) {
		// Unlike entries, items whose names collate equal get 0 here, with no further tie-break.
		if (mCollator != null) {
			String name1 = mWritingSystem.removeIgnoreChars(item1.getName());
			String name2 = mWritingSystem.removeIgnoreChars(item2.getName());
			return mCollator.compare(name1, name2);
		} else {
			return super.compare(item1, item2);
		}
	}
}
