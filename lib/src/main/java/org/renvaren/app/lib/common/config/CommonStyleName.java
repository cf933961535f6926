/*
 * Names the style sets that configure user interface parts such as bars, dialogs, menus, the
 * drawer, bottom navigation, search controls and account screens. The names are dotted lowercase
 * paths whose later segments narrow a part to its title, item, text, icon or selected state.
 * isUserInterfaceStyle classifies any name by its "ui." prefix.
 */
package org.renvaren.app.lib.common.config;

public class CommonStyleName {
    // top level style names for specifying sets of user interface style settings
    public static final String UI_BACKGROUND = "ui.background";
    public static final String UI_ACTION_BAR = "ui.bar.action";
    public static final String UI_ACTION_BAR_TITLE = "ui.bar.action.title";
    public static final String UI_STATUS_BAR = "ui.bar.status";
    public static final String UI_DIALOG = "ui.dialog";
    public static final String UI_DIALOG_BUTTON = "ui.dialog.button";
    public static final String UI_SHARE_BUTTON = "ui.share.button";
    public static final String UI_MENU = "ui.menu";
    public static final String UI_TABS = "ui.tabs";
    public static final String UI_PWA = "ui.pwa";
    public static final String UI_DRAWER = "ui.drawer";
    public static final String UI_DRAWER_ITEM_TEXT = "ui.drawer.item.text";
    public static final String UI_DRAWER_ITEM_ICON = "ui.drawer.item.icon";
    /**
     * Bottom navigation values use a hyphen inside one segment, so
     * "ui.bottom-navigation.item.icon.selected" has five dot-separated segments, not six.
     */
    public static final String UI_BOTTOM_NAVIGATION = "ui.bottom-navigation";
    public static final String UI_BOTTOM_NAVIGATION_ITEM_TEXT = "ui.bottom-navigation.item.text";
    public static final String UI_BOTTOM_NAVIGATION_ITEM_TEXT_SELECTED = "ui.bottom-navigation.item.text.selected";
    public static final String UI_BOTTOM_NAVIGATION_ITEM_ICON = "ui.bottom-navigation.item.icon";
    public static final String UI_BOTTOM_NAVIGATION_ITEM_ICON_SELECTED = "ui.bottom-navigation.item.icon.selected";
    public static final String UI_SCREEN_TITLE = "ui.screen-title";
    /**
     * These fields lack the UI_ prefix, yet their values start with "ui.", so isUserInterfaceStyle
     * returns true for them as well.
     */
    public static final String SEARCH_ENTRY_TEXT = "ui.search.entry-text";
    public static final String SEARCH_BUTTON = "ui.search.button";
    public static final String SEARCH_INPUT_BUTTONS = "ui.search.buttons";
    public static final String SEARCH_CHECKBOX = "ui.search.checkbox";
    public static final String UI_USER_ACCOUNT_BACKGROUND = "ui.user-account.background";
    public static final String UI_USER_ACCOUNT_TITLE = "ui.user-account.title";
    public static final String UI_USER_ACCOUNT_TEXT = "ui.user-account.text";
    public static final String UI_USER_ACCOUNT_HINT = "ui.user-account.hint";
    public static final String UI_USER_ACCOUNT_BUTTON_MAJOR = "ui.user-account.button.major";
    public static final String UI_USER_ACCOUNT_BUTTON_MINOR = "ui.user-account.button.minor";

    /**
     * True only when the name begins with the exact lowercase "ui." including the dot, so "ui" or
     * "UI.menu" give false; a null name throws NullPointerException from startsWith.
     */
    public static boolean isUserInterfaceStyle(String styleName) {
        return styleName.startsWith("ui.");
    }

}
