/*
 * Lists the app container types, each tied to a text value, and parses text back to a type through
 * a static map built when the class loads.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the possible app container types
 */
public enum AppContainerType {

    // container format types
    DEDICATED("dedicated"),
    CONTAINER("container"),
    ASSETS("assets");


    private static final Map<String, AppContainerType> mlookup = new HashMap<String, AppContainerType>();
    static {
        for (AppContainerType t : EnumSet.allOf(AppContainerType.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    private final String mText;

    AppContainerType(String text) {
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
    public static AppContainerType fromString(String text) {
        if(text != null) {
            // The match is exact and case-sensitive, so "Dedicated" or any unknown text returns
            // null, as null input does.
            return mlookup.get(text);
        }
        return null;
    }
}
