/*
 * Lists the kinds of dictionary field, each paired with a lowercase text name. A name is mapped
 * back to its constant through a lookup table that is filled once, when the enum class loads.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FieldType
{
    NONE ("none"),
    EXAMPLE ("example"),
    CUSTOM_FIELD ("field"),
    NOTE ("note"),
    PRONUNCIATION ("pronunciation"),
    RELATION ("relation"),
    TRAIT ("trait"),
    COMPLEX ("complex"),
    VARIANT ("variant");

    private final String mText;

    private FieldType(final String text)
    {
        this.mText = text;
    }

    public String getText()
    {
        return this.mText;
    }

    private static final Map<String, FieldType> mLookup = new HashMap<String, FieldType>();

    static
    {
        for (FieldType t : EnumSet.allOf(FieldType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * A null or unknown name yields null, and matching is case-sensitive, so "Trait" does not find
     * TRAIT.
     */
    public static FieldType fromString(String text)
    {
        return text != null ? mLookup.get(text) : null;
    }
}
