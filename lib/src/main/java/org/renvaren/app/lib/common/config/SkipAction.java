/*
 * Options for handling a skipped registration, each paired with a stored text token. fromString
 * maps a token back through a table filled at class load and returns null for null or unknown
 * text, which Security turns into EVERY_TIME.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SkipAction {

    EVERY_TIME("every-time"),
    NEVER_AGAIN("never-again"),
    AFTER_DAYS("after-days");

    private final String mText;
    private static final Map<String, SkipAction> mLookup = new HashMap<>();
    static
    {
        for (SkipAction t : EnumSet.allOf(SkipAction.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    SkipAction(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static SkipAction fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }

}
