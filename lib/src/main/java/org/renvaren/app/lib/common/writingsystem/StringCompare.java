/*
 * Compares strings with the writing system's own comparison after removing its ignore characters
 * from both strings. Sorts can therefore skip those characters.
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.Comparator;

public class StringCompare implements Comparator<String> {
	public StringCompare(WritingSystem ws) {
		mWritingSystem = ws;
	}
	
	protected WritingSystem mWritingSystem;

    @Override
    public int compare(final String item1, final String item2) {
        // Ignore chars are removed from both strings before comparison
    	return mWritingSystem.compare(mWritingSystem.removeIgnoreChars(item1), mWritingSystem.removeIgnoreChars(item2));
    }
}
