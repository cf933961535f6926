/*
 * Lists the access modes, from open use on any device to gated entry, each tied to a short key. A
 * static map built from all constants resolves a key back to its mode.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SecurityMode
{
    ANY_DEVICE ("any"),
    RESTRICTED_DEVICES ("restricted"),
    CODE_REQUIRED ("code"),
    CALCULATOR  ("calc"),
    FALLING_BLOCKS  ("falling-blocks"),
    SNAKE  ("snake"),
    REGISTER  ("register"),
    ;

    private final String mText;
    private SecurityMode(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Keys are matched exactly, so CALCULATOR is found by "calc" and FALLING_BLOCKS by
     * "falling-blocks". Null or unknown text returns null.
     */
    public static SecurityMode fromString(String text) {
        if (text != null) {
            return mLookup.get(text);
        }
        return null;
    }

    private static final Map<String, SecurityMode> mLookup = new HashMap<String, SecurityMode>();
    static {
        // populate hashmap
        for (SecurityMode t : EnumSet.allOf(SecurityMode.class))
            mLookup.put(t.getText(), t);
    }
}
