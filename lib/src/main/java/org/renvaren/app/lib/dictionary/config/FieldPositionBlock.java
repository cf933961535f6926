package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup text must stay unique across constants, because the static map keeps only the last
 * constant put under each text.
 */
public enum FieldPositionBlock
{
    // The 3 main blocks that the field goes could be:
    BEFORE_SENSES("before-senses"),
    IN_SENSES("in-senses"),
    AFTER_SENSES("after-senses");


    // Lastly, here's how we lookup and return the matching enum using a string:
    private final String mText;
    FieldPositionBlock(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    private static final Map<String, FieldPositionBlock> mLookup = new HashMap<String, FieldPositionBlock>();
    static {
        for (FieldPositionBlock t : EnumSet.allOf(FieldPositionBlock.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Returns null both for null input and for unknown text, so callers must check the result.
     */
    public static FieldPositionBlock fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }
}
