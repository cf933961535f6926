package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the possible text layout direction as specified in the configuration file
 */
public enum AppLayoutDirection {

    // text layout direction types
    LEFT_TO_RIGHT("ltr"),
    RIGHT_TO_LEFT("rtl"),
    FROM_INTERFACE_LANGUAGE("interface-language"),
    FROM_TEXT("text");


    /**
     * Maps each text value to its constant for fromString; matching is case-sensitive.
     */
    private static final Map<String, AppLayoutDirection> mlookup = new HashMap<String, AppLayoutDirection>();
    static {
        for (AppLayoutDirection t : EnumSet.allOf(AppLayoutDirection.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    private final String mText;

    AppLayoutDirection(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * parses text into an enum
     *
     * @param text
     * @return
     */
    public static AppLayoutDirection fromString(String text) {
        if(text != null) {
            return mlookup.get(text);
        }
        return null;
    }
}
