/*
 * Pairs each shape type with a text token. A table built from every constant at class load lets
 * fromString map a token back to its constant, returning null for null or unknown text.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ShapeType {
    NONE("none"),
    CIRCLE("circle"),
    SQUARE("square"),
    ROUNDED_SQUARE("rounded-square");

    private String mText;
    private static final Map<String,ShapeType> mLookup = new HashMap<String,ShapeType>();
    static
    {
        for (ShapeType t : EnumSet.allOf(ShapeType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }
    ShapeType(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static ShapeType fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }

}
