/*
 * Names the two places a file can be read from and maps the configuration text "assets" or
 * "storage" to them through a lookup filled in a static block.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FileLocation {
    ASSETS("assets"),
    STORAGE("storage");

    private String mText;
    private static final Map<String, FileLocation> mLookup =  new HashMap();

    static {
        for (FileLocation t : EnumSet.allOf(FileLocation.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    FileLocation(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static FileLocation fromString(String text) {
        // Case-sensitive; null or unknown text gives null.
        return (text != null) ? mLookup.get(text) : null;
    }
}
