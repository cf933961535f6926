/*
 * Converts caller types to and from their lowercase text forms through a map that the static block
 * fills from every constant.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CallerType {
    DEFAULT("default"),
    ABC("abc"),
    CUSTOM_SYMBOL("custom-symbol"),
    CUSTOM_SEQUENCE("custom-sequence"),
    CUSTOM_IMAGE("custom-image");

    private final String mText;
    private static final Map<String, CallerType> mLookup = new HashMap<String, CallerType>();

    static {
        for (CallerType t : EnumSet.allOf(CallerType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private CallerType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * The lookup is an exact match: "custom-image" gives CUSTOM_IMAGE, while null, unknown or
     * differently cased text returns null rather than DEFAULT.
     */
    public static CallerType fromString(String text) {
        if (text != null)
            return mLookup.get(text);
        else
            return null;
    }
}
