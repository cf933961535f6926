/*
 * Names the three kinds of expiry rule and maps each to its configuration text ("none", "days",
 * "date") through a lookup filled in a static block.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExpiryType {
    NONE("none"),
    TIME_LIMIT_DAYS("days"),
    EXPIRY_DATE("date");

    private String mText;
    private static final Map<String, ExpiryType> mlookup =  new HashMap();

    static {
        for (ExpiryType t : EnumSet.allOf(ExpiryType.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    ExpiryType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static ExpiryType fromString(String text) {
        // Case-sensitive; null or unknown text gives null.
        return (text != null) ? mlookup.get(text) : null;
    }
}
