/*
 * Gives each category a one-character code and keeps a static code-to-category lookup. It parses a
 * code string into a set of categories, one character at a time, and an absent or blank string
 * yields the any-day default.
 */
package org.renvaren.app.lib.scripture.verseoftheday;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A Verse Category consists of flags set to define a category for a specific verse.
 *
 */
public enum VerseCategory {

    ANY_DAY("+"),
    CHRISTMAS_DAY("C"),
    EASTER_SUNDAY("E"),
    GOOD_FRIDAY("F"),
    PENTECOST_SUNDAY("P");

    private final String mText;

    VerseCategory(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Filled once in the static block below, so fromString can use it from the first call.
     */
    private static final Map<String, VerseCategory> mLookup = new HashMap<String, VerseCategory>();
    static {
        for (VerseCategory t : EnumSet.allOf(VerseCategory.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    public static VerseCategory fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }

    public static EnumSet<VerseCategory> getSetFromString(String category) {
        EnumSet<VerseCategory> result = EnumSet.noneOf(VerseCategory.class);
        VerseCategory categoryEnum;

        if (category == null || StringUtils.isBlank(category.trim())) {
            // If there is no category specified, then default to any day
            result.add(ANY_DAY);
        } else {
            // Each character is looked up on its own and unknown ones are skipped, so "+C" gives
            // ANY_DAY and CHRISTMAS_DAY, while "x" gives an empty set rather than ANY_DAY.
            for (int i = 0; i < category.length(); i++) {
                categoryEnum = VerseCategory.fromString(category.substring(i, i + 1));
                if (categoryEnum != null) {
                    result.add(categoryEnum);
                }
            }
        }

        return result;
    }

    /**
     * True only for a set that holds exactly ANY_DAY; a set that also holds CHRISTMAS_DAY returns
     * false.
     */
    public static boolean isAnyDayCategory(EnumSet<VerseCategory> category) {
        return EnumSet.of(VerseCategory.ANY_DAY).equals(category);
    }
}
