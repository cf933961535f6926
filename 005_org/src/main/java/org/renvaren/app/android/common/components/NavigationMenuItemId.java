/*
 * Defines integer IDs for the top-level navigation menu entries, grouped by hundreds: 50 for the
 * book, the 100s, 200s, 300s and 400s for related groups, and a separate 5000 value. All values
 * differ, so each one can identify a single entry.
 */
package org.renvaren.app.android.common.components;

/**
 * IDs for all top-level ("level" 0) navigation menu items
 */
public class NavigationMenuItemId {
    public static final int NAV_MENU_BOOK = 50;
    public static final int NAV_MENU_CONTENTS = 100;
    public static final int NAV_MENU_SEARCH = 101;
    public static final int NAV_MENU_LAYOUT = 102;
    public static final int NAV_MENU_HISTORY = 103;
    public static final int NAV_MENU_BOOKMARKS = 200;
    public static final int NAV_MENU_NOTES = 201;
    public static final int NAV_MENU_HIGHLIGHTS = 202;
    public static final int NAV_MENU_SHARE_APP = 300;
    public static final int NAV_MENU_DOWNLOADS = 310;
    public static final int NAV_MENU_DOCUMENT = 311;
    public static final int NAV_MENU_FEED = 312;
    public static final int NAV_MENU_IMAGE = 313;
    public static final int NAV_MENU_CHAT = 314;
    public static final int NAV_MENU_PLANS = 315;
    public static final int NAV_MENU_ONBOARDING = 316;
    public static final int NAV_MENU_ACCOUNT = 330;
    public static final int NAV_MENU_USERS_ADD = 350;
    public static final int NAV_MENU_USERS_LIST = 360;
    public static final int NAV_MENU_SETTINGS = 400;
    public static final int NAV_MENU_TEXT_APPEARANCE = 401;
    public static final int NAV_MENU_ABOUT = 402;
    /**
     * This value sits far above the grouped ranges, so new entries added inside the 300s or 400s
     * cannot collide with it.
     */
    public static final int NAV_MENU_BOTTOM_BUTTON = 5000;
}
