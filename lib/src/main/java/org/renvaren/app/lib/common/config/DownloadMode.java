/*
 * Maps the configuration strings "prompt", "auto" and "auto-wifi" to download modes through a
 * lookup filled once in a static block; the strings "true" and "false" are accepted as extra
 * aliases for automatic and prompting.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DownloadMode {
    ALWAYS_PROMPT("prompt"),
    AUTOMATIC("auto"),
    AUTOMATIC_IF_WIFI("auto-wifi");

    private String mText;
    private static final Map<String, DownloadMode> mLookup =  new HashMap();

    static {
        for (DownloadMode t : EnumSet.allOf(DownloadMode.class)) {
            mLookup.put(t.getText(), t);
        }
        // boolean values are also accepted
        mLookup.put("true", AUTOMATIC);
        mLookup.put("false", DownloadMode.ALWAYS_PROMPT);
    }

    DownloadMode(String text)
    {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    public static DownloadMode fromString(String text)
    {
        // Matching is case-sensitive, so "Auto" or "TRUE" gives null, as do unknown text and null.
        return (text != null) ? mLookup.get(text) : null;
    }
}
