/*
 * Names the kinds of item matcher as an enum with a string form, and maps that string back to a
 * constant through a lookup table built once.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ItemMatcherType
{
    SIMPLE("simple"),
    WILDCARD("wildcard"),
    REGEX("regex");


    // Lastly, here's how we lookup and return the matching enum using a string:
    private final String mText;
    ItemMatcherType(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    /**
     * Filled in the static block from every constant's text.
     */
    private static final Map<String, ItemMatcherType> mLookup = new HashMap<String, ItemMatcherType>();
    static {
        for (ItemMatcherType t : EnumSet.allOf(ItemMatcherType.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Matching is exact and case-sensitive: "regex" gives REGEX, while "Regex", unknown text or
     * null gives null.
     */
    public static ItemMatcherType fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }
}
