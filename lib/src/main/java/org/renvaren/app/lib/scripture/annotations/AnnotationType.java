/*
 * Gives each annotation type a long and a short text form and resolves either form back to its
 * constant through one shared map.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnnotationType {
    NONE("none", "0"),
    HIGHLIGHT("highlight", "H"),
    NOTE("note", "N"),
    BOOKMARK("bookmark", "B");

    private final String mText;
    private final String mShortText;
    private static final Map<String, AnnotationType> mlookup = new HashMap<String, AnnotationType>();

    static {
        // Both forms go into the same map, so "N" and "note" both resolve to NOTE and "0" resolves
        // to NONE; all eight texts are distinct, so no entry overwrites another.
        for (AnnotationType t : EnumSet.allOf(AnnotationType.class)) {
            mlookup.put(t.getText(), t);
            mlookup.put(t.getShortText(), t);
        }
    }

    private AnnotationType(String text, String shortText) {
        mText = text;
        mShortText = shortText;
    }

    public String getText() { return mText; }

    public String getShortText() { return mShortText; }

    public static AnnotationType fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
