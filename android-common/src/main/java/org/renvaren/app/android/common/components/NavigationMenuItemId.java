/*
 * Integer ids for navigation menu entries, grouped in hundreds by menu: book entries in the 100s,
 * review in the 200s, shared in the 300s and settings in the 400s, with 50 for the book menu
 * itself.
 */
package org.renvaren.app.android.common.components;

public class NavigationMenuItemId {

    // Book Menu
    public static final int NAV_MENU_BOOK = 50;
    public static final int NAV_MENU_CONTENTS = 100;
    public static final int NAV_MENU_SEARCH = 101;
    public static final int NAV_MENU_LAYOUT= 102;
    public static final int NAV_MENU_HISTORY = 103;

    // Review Menu
    public static final int NAV_MENU_BOOKMARKS = 200;
    public static final int NAV_MENU_NOTES = 201;
    public static final int NAV_MENU_HIGHLIGHTS = 202;


    // Shared Menu
    public static final int NAV_MENU_SHARE_APP = 300;

    /**
     * From 310 to 315 are shared entries for content types, and from 330 upward are account and
     * user entries.
     */
    public static final int NAV_MENU_DOWNLOADS = 310;
    public static final int NAV_MENU_DOCUMENT = 311;
    public static final int NAV_MENU_FEED = 312;
    public static final int NAV_MENU_IMAGE = 313;
    public static final int NAV_MENU_CHAT = 314;
    public static final int NAV_MENU_PLANS = 315;


    public static final int NAV_MENU_ACCOUNT = 330;
    public static final int NAV_MENU_USERS_ADD = 350;
    public static final int NAV_MENU_USERS_LIST = 360;

    // Settings Menu
    public static final int NAV_MENU_SETTINGS = 400;
    public static final int NAV_MENU_TEXT_APPEARANCE = 401;
    public static final int NAV_MENU_ABOUT = 402;

    /**
     * 5000 lies far above every menu range here, so it matches no menu entry.
     */
    public static final int NAV_MENU_BOTTOM_BUTTON = 5000;
}
