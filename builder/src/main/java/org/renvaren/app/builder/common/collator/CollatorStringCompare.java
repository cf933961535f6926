/*
 * Compares strings in a writing system's sort order, using the collator from CollatorFactory when
 * there is one.
 */
package org.renvaren.app.builder.common.collator;

import com.ibm.icu.text.Collator;

import org.renvaren.app.lib.common.writingsystem.StringCompare;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class CollatorStringCompare extends StringCompare {
    private Collator mCollator;

    public CollatorStringCompare(WritingSystem ws) {
        super(ws);
        mCollator = CollatorFactory.getCollator(ws);
    }

    @Override
    public int compare(String item1, String item2) {
        if (mCollator != null) {
            // Ignorable characters are removed from both strings before collating; with no
            // collator, the inherited compare gets the original strings.
            return mCollator.compare(mWritingSystem.removeIgnoreChars(item1), mWritingSystem.removeIgnoreChars(item2));
        } else {
            return super.compare(item1, item2);
        }
    }
}
