/*
 * Orders songs by title through the writing system's compare, after stripping the characters that
 * system ignores.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.Comparator;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class SongItemCompare implements Comparator<SongItem> {
	protected WritingSystem mWritingSystem;

	public SongItemCompare(WritingSystem ws) {
		mWritingSystem = ws;
	}

	/**
	 * Song numbers play no part, so two songs with the same cleaned title compare as equal.
	 */
	public int compare(SongItem item1, SongItem item2) {
		return mWritingSystem.compare(mWritingSystem.removeIgnoreChars(item1.getTitle()),
				mWritingSystem.removeIgnoreChars(item2.getTitle()));
	}
}
