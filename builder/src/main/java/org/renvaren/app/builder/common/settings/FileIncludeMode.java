/*
 * Defines two ways of including a file, each tied to a short text key, plus a static map that
 * turns a key back into its constant.
 */
package org.renvaren.app.builder.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FileIncludeMode {

    COPY_FILE_TO_APPDEF_DATA("copy"),
    LINK_TO_EXISTING_FILE("link");

    private final String mText;

    FileIncludeMode(final String text) {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<String, FileIncludeMode> lookup = new HashMap<String, FileIncludeMode>();

    static{
        // Each constant's text becomes a map key.
        for(FileIncludeMode t : EnumSet.allOf(FileIncludeMode.class))
            lookup.put(t.getText(), t);
    }

    /**
     * Exact, case-sensitive match on "copy" or "link"; null or any other text gives null.
     */
    public static FileIncludeMode fromString(String text)
    {
        return (text != null) ? lookup.get(text) : null;
    }
}
