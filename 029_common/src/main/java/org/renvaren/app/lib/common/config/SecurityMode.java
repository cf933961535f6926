/*
 * Pairs each security mode with a short text token. A table built once at class load from every
 * constant lets fromString turn a stored token back into its constant, giving null for null or
 * unknown text.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SecurityMode {
    
    ANY_DEVICE("any"),
    RESTRICTED_DEVICES("restricted"),
    CODE_REQUIRED("code"),
    CALCULATOR("calc"),
    REGISTER("register");

    private final String mText;
    private static final Map<String,SecurityMode> mLookup = new HashMap<String,SecurityMode>();
    static
    {
        for (SecurityMode t : EnumSet.allOf(SecurityMode.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    SecurityMode(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static SecurityMode fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }

}
