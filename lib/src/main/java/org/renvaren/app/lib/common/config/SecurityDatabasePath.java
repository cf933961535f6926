/*
 * Pairs each database path option with a stored text token. A table filled from every constant at
 * class load lets fromString map a token back, giving null for null or unknown text, which
 * Security replaces with APP_SPECIFIC.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SecurityDatabasePath {

    APP_SPECIFIC("app-specific"),
    TOP_LEVEL("top-level");

    private final String mText;
    private static final Map<String, SecurityDatabasePath> mLookup = new HashMap<>();
    static
    {
        for (SecurityDatabasePath t : EnumSet.allOf(SecurityDatabasePath.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    SecurityDatabasePath(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static SecurityDatabasePath fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }

}
