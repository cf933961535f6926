package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The text values are sort keys in FieldConfigCompare, so renaming one changes the order of
 * fields.
 */
public enum FieldType
{
    NONE("none"),

    EXAMPLE("example"), // an Example
    CUSTOM_FIELD("field"), // a single Field
    NOTE("note"), // a Note
    PRONUNCIATION("pronunciation"), // a Pronunciation
    RELATION("relation"), // a Relation type
    COMPLEX("complex"), // complex form or complex sense
    VARIANT("variant");



    // Lastly, here's how we lookup and return the matching enum using a string:
    private final String mText;
    FieldType(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    private static final Map<String, FieldType> mLookup = new HashMap<String, FieldType>();
    static {
        for (FieldType t : EnumSet.allOf(FieldType.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Returns null for null or unknown text, not NONE.
     */
    public static FieldType fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }
}
