/*
 * Maps each navigation menu item type to a lowercase text key and back, so a type read as text can
 * be resolved with fromString and written out with getText.
 */
package org.renvaren.app.lib.common.config.menuitem;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** NavigationMenuItemType structures the navigation menu item types */
public enum NavigationMenuItemType {
    DEFAULT("default"),
    ABOUT("about"),
    APP_RATING("app-rating"),
    BOOK("book"),
    CHAT("chat"),
    CONTENTS("contents"),    // TOC
    DOCUMENT("document"),
    FACEBOOK("facebook"),
    FEED("feed"),
    IMAGE("image"),
    PHONE("phone"),
    PLANS("plans"),
    EMAIL("email"),
    SEARCH("search"),
    SETTINGS("settings"),
    TELEGRAM("telegram"),
    WEBSITE("website"),
    WHATSAPP("whatsapp");

    private final String mText;

    /**
     * Filled once in the static block from every constant's text, and read by fromString.
     */
    private static final Map<String, NavigationMenuItemType> mLookup = new HashMap<>();

    static {
        for (NavigationMenuItemType t : EnumSet.allOf(NavigationMenuItemType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the NavigationMenuItemType enum
     * @param text The text value for the menu item type
     */
    NavigationMenuItemType(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Lookup is exact and case-sensitive: fromString("app-rating") gives APP_RATING, while
     * "App-Rating", an unlisted key or null gives null.
     */
    public static NavigationMenuItemType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
