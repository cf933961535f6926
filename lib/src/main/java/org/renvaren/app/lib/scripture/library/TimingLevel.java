/*
 * Maps each timing level (none, verse, phrase or heading) to and from its text key through a
 * static lookup table. The table is built from every constant when the class loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TimingLevel {
    NONE("none"),
    VERSE_LEVEL("verse"),
    PHRASE_LEVEL("phrase"),
    HEADING_LEVEL("heading");

    private static final Map<String, TimingLevel> mLookup = new HashMap<String, TimingLevel>();

    static {
        for(TimingLevel t : EnumSet.allOf(TimingLevel.class))
            mLookup.put(t.getText(), t);
    }

    private final String mText;

    TimingLevel(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns null for null input or for any text other than an exact, case-sensitive key.
     */
    public static TimingLevel fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
