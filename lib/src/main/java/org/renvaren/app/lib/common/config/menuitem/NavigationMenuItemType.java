package org.renvaren.app.lib.common.config.menuitem;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries the text used for it in configuration, and fromString maps that text back
 * to the constant.
 */
public enum NavigationMenuItemType
{
    // The type is not set or something has gone wrong
    DEFAULT("default"),

    // The menu item is to launch to the About page
    ABOUT("about"),

    // The menu item is to remind the user to rate the app
    APP_RATING("app-rating"),

    // The menu item is to launch a book
    BOOK("book"),

    // The menu item is to launch the assistant chat
    CHAT("chat"),

    // The menu item is to launch to a custom contents page
    CONTENTS("contents"),
    
    // The menu item is to open a specific document
    DOCUMENT("document"),

    // The menu item is to launch to a Facebook page
    FACEBOOK("facebook"),

    // The menu item is to launch to a Feeds page
    FEED("feed"),

    // The menu item is to launch to an image
    IMAGE("image"),

    // The menu item is to launch to a telephone dialler
    PHONE("phone"),

    // The menu item is to launch to the Plans page
    PLANS("plans"),

    // The menu item is to launch a user's email app
    EMAIL("email"),

    // The menu item is to launch a search window for a user to enter text to
    // search for
    SEARCH("search"),

    // The menu item is to launch to the Settings page
    SETTINGS("settings"),

    // The menu item is to launch a user's web browser
    WEBSITE("website"),

    // The menu item is to launch to a WhatsApp page
    WHATSAPP("whatsapp"),

    // The menu item is to launch to a Telegram page
    TELEGRAM("telegram");

    private final String mText;

    private static final Map<String, NavigationMenuItemType> mLookup;

    /**
     * Built once when the class loads. Texts must be unique, or a later constant would replace an
     * earlier one in the map.
     */
    static
    {
        mLookup = new HashMap<String, NavigationMenuItemType>();
        for (NavigationMenuItemType t : EnumSet.allOf(NavigationMenuItemType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    private NavigationMenuItemType(String text)
    {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Returns null for null or unrecognised text, not DEFAULT, so callers must handle null.
     * Matching is exact and case-sensitive.
     */
    public static NavigationMenuItemType fromString(String text)
    {
        return (text != null) ? mLookup.get(text) : null;
    }
}
