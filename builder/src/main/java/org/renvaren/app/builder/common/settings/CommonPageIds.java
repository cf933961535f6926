/*
 * String ids naming the builder's settings panels, each one a distinct text key. The welcome page
 * uses "-", which differs from every word-style id here.
 */
package org.renvaren.app.builder.common.settings;

public class CommonPageIds {
    /**
     * The ids mix letter case and join words with underscores, and String.equals is
     * case-sensitive. Any comparison must therefore use the exact text, for example "App_iOS" and
     * not "App_IOS".
     */
    public static final String PANEL_APP_NAME_PACKAGE = "App_Name_Package";
    public static final String PANEL_APP_ANDROID = "App_Android";
    public static final String PANEL_APP_IOS = "App_iOS";
    public static final String PANEL_APP_SECURITY = "App_Security";
    public static final String PANEL_APP_SUMMARY = "App_Summary";
    public static final String PANEL_APPS_OVERVIEW = "Apps_Overview";
    public static final String PANEL_ABOUT = "About";
    public static final String PANEL_ANALYTICS = "Analytics";
    public static final String PANEL_AUDIO = "Audio";
    public static final String PANEL_BOTTOM_NAVIGATION = "Bottom_Navigation";
    public static final String PANEL_CHANGES = "Changes";
    public static final String PANEL_COLORS = "Colors";
    public static final String PANEL_DOCUMENTS = "Documents";
    public static final String PANEL_FEEDS = "Feeds";
    public static final String PANEL_FIREBASE = "Firebase";
    public static final String PANEL_DEEP_LINKING = "Deep_Linking";
    public static final String PANEL_EPUB = "Epub";
    public static final String PANEL_GRAPHICS = "Graphics";
    public static final String PANEL_PWA = "Pwa";
    public static final String PANEL_ILLUSTRATIONS = "Illustrations";
    public static final String PANEL_ICONS = "Icons";
    public static final String PANEL_INTERFACE = "Interface";
    public static final String PANEL_FEATURES = "Features";
    public static final String PANEL_FONTS = "Fonts";
    public static final String PANEL_NOTIFICATIONS = "Notifications";
    public static final String PANEL_NAVIGATION_DRAWER = "Navigation_Drawer";
    public static final String PANEL_ONBOARDING = "Onboarding";
    public static final String PANEL_PUBLISH = "Publish";
    public static final String PANEL_STYLES = "Styles";
    public static final String PANEL_TREE_PARENT_CARDS = "Tree_Parent_Cards";
    public static final String PANEL_APPEARANCE_FORMATTING = "Appearance_Formatting";
    public static final String PANEL_USER_ACCOUNTS = "User_Accounts";
    public static final String PANEL_VIDEO = "Video";

    // Special page Id for welcome
    public static final String PANEL_WELCOME = "-";
}
