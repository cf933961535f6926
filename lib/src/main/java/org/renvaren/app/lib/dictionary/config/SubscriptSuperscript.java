/*
 * Two-valued enum choosing subscript or superscript, each with a lowercase text form that
 * fromString maps back to the constant.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SubscriptSuperscript
{
    SUBSCRIPT("subscript"),
    SUPERSCRIPT("superscript");


    // Lastly, here's how we look up and return the matching enum using a string:
    private final String mText;
    SubscriptSuperscript(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    /**
     * Built once in the static block, keyed by each constant's text.
     */
    private static final Map<String, SubscriptSuperscript> mLookup = new HashMap<>();
    static {
        for (SubscriptSuperscript t : EnumSet.allOf(SubscriptSuperscript.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Lookup is exact: "subscript" gives SUBSCRIPT, while "Subscript", unknown text or null gives
     * null.
     */
    public static SubscriptSuperscript fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }
}
