/*
 * Orders entries by the first text of each lexical name, compared through the writing system after
 * removing the characters it marks to ignore.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.Comparator;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class EntryCompare implements Comparator<Entry> {
	protected WritingSystem mWritingSystem;

	public EntryCompare(WritingSystem ws) {
		mWritingSystem = ws;
	}

	@Override
	public int compare(Entry item1, Entry item2)
	{
		if (mWritingSystem != null) {
			return mWritingSystem.compare(
				mWritingSystem.removeIgnoreChars(item1.getLexicalName().getFirstText()),
				mWritingSystem.removeIgnoreChars(item2.getLexicalName().getFirstText()));
		} else {
			// With no writing system, every pair counts as equal.
			return 0;
		}
	}
}
