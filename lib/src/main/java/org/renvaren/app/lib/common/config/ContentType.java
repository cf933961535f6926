/*
 * Maps each content kind to a lowercase text value and back; fromString returns the constant whose
 * text matches exactly, or null.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentType {
    NONE("none"),
    TEXT("text"),
    IMAGE("image"),
    AUDIO("audio"),
    VIDIO("video");

    // fromString support
    private static final Map<String, ContentType> mlookup = new HashMap<String, ContentType>();

    static {
        // The map field is declared above this block, so it already exists when the loop fills it
        // with every constant keyed by its text.
        for (ContentType s : EnumSet.allOf(ContentType.class))
            mlookup.put(s.getText(), s);
    }

    private String mText;

    ContentType(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Case-sensitive: null, or unknown text such as "Video", gives null.
     */
    public static ContentType fromString(String text) {
        return ((text != null) ? mlookup.get(text) : null);
    }
}
