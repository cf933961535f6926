/*
 * Maps single-character codes to verse categories, and turns a string of such codes into a set of
 * categories that defaults to any day when no codes are given.
 */
package org.renvaren.app.lib.scripture.verseoftheday;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum VerseCategory {
    ANY_DAY ("+"),
    CHRISTMAS_DAY ("C"),
    EASTER_SUNDAY ("E"),
    GOOD_FRIDAY ("F"),
    PENTECOST_SUNDAY ("P");

    private final String mText;
    VerseCategory(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, VerseCategory> mLookup = new HashMap<>();
    static {
        for (VerseCategory t : EnumSet.allOf(VerseCategory.class))
            mLookup.put(t.getText(), t);
    }

    public static VerseCategory fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }

    public static EnumSet<VerseCategory> getSetFromString(String text) {
        EnumSet<VerseCategory> result = EnumSet.noneOf(VerseCategory.class);
        // Each character is looked up on its own and unknown ones are skipped, so "CE" gives
        // Christmas and Easter, while "xz" gives an empty set rather than ANY_DAY.
        if (text != null && !StringUtils.isBlank(text.trim())) {
            for (int i = 0; i < text.length(); i++) {
                VerseCategory category = VerseCategory.fromString(text.substring(i, i + 1));
                if (category != null)
                    result.add(category);
            }
        } else {
            result.add(VerseCategory.ANY_DAY);
        }
        return result;
    }

    /**
     * True only when the set is exactly ANY_DAY, so a set built from "+C" is false.
     */
    public static boolean isAnyDayCategory(EnumSet<VerseCategory> category) {
        return EnumSet.of(ANY_DAY).equals(category);
    }
}
