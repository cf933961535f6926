/*
 * Orders index items with the writing system's own comparison, which Index.sort uses by default.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.Comparator;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class IndexItemCompare implements Comparator<IndexItem>
{
	protected WritingSystem mWritingSystem;

	public IndexItemCompare(WritingSystem ws)
	{
		mWritingSystem = ws;
	}

	@Override
	public int compare(IndexItem item1, IndexItem item2)
	{
		// Both names first go through removeIgnoreChars, so names that differ only in ignored
		// characters compare equal and end up next to each other.
		return mWritingSystem.compare(mWritingSystem.removeIgnoreChars(item1.getName()),
				                      mWritingSystem.removeIgnoreChars(item2.getName()));
	}
}
