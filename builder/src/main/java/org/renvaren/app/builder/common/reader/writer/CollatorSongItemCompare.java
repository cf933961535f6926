package org.renvaren.app.builder.common.reader.writer;

import com.ibm.icu.text.Collator;

import org.renvaren.app.builder.common.collator.CollatorFactory;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItemCompare;

/**
 * Orders song items by collated title, with ignore characters removed first; uses the base
 * comparison when the factory returns no collator.
 */
public class CollatorSongItemCompare extends SongItemCompare {

	private final Collator mCollator;

	public CollatorSongItemCompare(WritingSystem ws) {
		super(ws);
		// Null when the writing system has no collator; compare then uses the base SongItemCompare
		// ordering.
		mCollator = CollatorFactory.getCollator(ws);
	}

	@Override
	public int compare(SongItem item1, SongItem item2) {
		if (mCollator != null) {
			// Ignore characters are removed before collating so they play no part in the order.
			// The item titles themselves are left as they are.
			String title1 = mWritingSystem.removeIgnoreChars(item1.getTitle());
			String title2 = mWritingSystem.removeIgnoreChars(item2.getTitle());
			return mCollator.compare(title1, title2);
		} else {
			return super.compare(item1, item2);
		}
	}
}
