/*
 * Converts layout item types to and from their text forms, keeping a text-to-constant map that is
 * filled once when the class loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LayoutItemType {
    MAIN("main"),   // selection and text it indicates
    NOTES("notes")  // selection and text it indicates
    ;

    private final String mText;
    private static final Map<String, LayoutItemType> mlookup = new HashMap<String, LayoutItemType>();

    static {
        for (LayoutItemType t : EnumSet.allOf(LayoutItemType.class))
            mlookup.put(t.getText(), t);
    }

    private LayoutItemType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * The lookup is exact and case-sensitive: "notes" gives NOTES, but "note", "NOTES" or null
     * give null.
     */
    public static LayoutItemType fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
