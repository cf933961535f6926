/*
 * Kinds of style, each with a text form that a lookup filled when the enum loads maps back to its
 * constant. Style treats NONE as having no type.
 */
package org.renvaren.app.lib.common.config.style;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StyleType {
    NONE("none"),
    PARAGRAPH_STYLE("paragraph"),
    CHARACTER_STYLE("character");

    private static final Map<String, StyleType> mLookup = new HashMap<>();
    static
    {
        for (StyleType t : EnumSet.allOf(StyleType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    private String mText;
    StyleType(String text)
    {
        mText = text;
    }
    public String getText()
    {
        return mText;
    }
    public static StyleType fromString(String text)
    {
        // Null text, or text that matches no constant case-sensitively, gives null.
        return (text != null) ? mLookup.get(text) : null;
    }
}
