/*
 * Converts between the stored texts "copy" and "link" and the two file include modes, using a map
 * built once from each constant's text when the class loads.
 */
package org.renvaren.app.builder.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FileIncludeMode {
    COPY_FILE_TO_APPDEF_DATA("copy"),
    LINK_TO_EXISTING_FILE("link");

    private final String mText;
    private static final Map<String, FileIncludeMode> lookup = new HashMap<>();

    static {
         for (FileIncludeMode t : EnumSet.allOf(FileIncludeMode.class)) {
              lookup.put(t.getText(), t);
         }
    }

    FileIncludeMode(String text) { mText = text; }

    public String getText() { return mText; }

    /**
     * Matching is exact and case-sensitive, and null or an unknown text gives null, so callers
     * must handle a missing mode.
     */
    public static FileIncludeMode fromString(String text) {
        return (text != null) ? lookup.get(text) : null;
    }
}
