/*
 * Resets a navigation menu item to the defaults for its type, using one of two fixed tables:
 * drawer rows when the builder was created with drawer set, and bottom-navigation rows otherwise.
 * Rows are read by position. Column 0 lists the letters of the programs the row applies to, column
 * 1 holds the item type text, column 3 the string id of the default title, and column 4 the name
 * of a folder of stock images. isTypeIncluded filters rows by the current program and the app's
 * content. The two private lookups return the first included row that matches a type, and
 * initialiseMenuItem uses them to refill the title, link and images.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MenuItemBuilder {

    /**
     * Drawer rows. Every row lists the same four letters, so for a program whose abbreviation
     * starts with one of them, only the feed and document checks can exclude a row. The DEFAULT
     * row has blank title and image columns, so its items get no stock images.
     */
    private static final String [][] NAVIGATION_MENU_ITEM_TYPES = {
        {"SRDK", NavigationMenuItemType.WEBSITE.getText(),
            "Menu_Item_Type_Website", "Menu_Item_Default_Title_Website", "ic_globe_black"},
        {"SRDK", NavigationMenuItemType.FACEBOOK.getText(),
            "Menu_Item_Type_Facebook", "Menu_Item_Default_Title_Facebook", "ic_facebook_black"},
        {"SRDK", NavigationMenuItemType.WHATSAPP.getText(),
            "Menu_Item_Type_WhatsApp", "Menu_Item_Default_Title_WhatsApp", "ic_whatsapp_black"},
        {"SRDK", NavigationMenuItemType.TELEGRAM.getText(),
            "Menu_Item_Type_Telegram", "Menu_Item_Default_Title_Telegram", "ic_telegram_black"},
        {"SRDK", NavigationMenuItemType.APP_RATING.getText(),
            "Menu_Item_Type_App_Rating", "Menu_Item_Default_Title_App_Rating", "ic_star_black"},
        {"SRDK", NavigationMenuItemType.EMAIL.getText(),
            "Menu_Item_Type_Email", "Menu_Item_Default_Title_Email", "ic_email_black"},
        {"SRDK", NavigationMenuItemType.PHONE.getText(),
            "Menu_Item_Type_Phone", "Menu_Item_Default_Title_Phone", "ic_phone_black"},
        {"SRDK", NavigationMenuItemType.IMAGE.getText(),
            "Menu_Item_Type_Image", "Menu_Item_Default_Title_Image", "ic_photo_black"},
        {"SRDK", NavigationMenuItemType.DOCUMENT.getText(),
            "Menu_Item_Type_Document", "Menu_Item_Default_Title_Document", "ic_article_black"},
        {"SRDK", NavigationMenuItemType.FEED.getText(),
            "Menu_Item_Type_Feed", "Menu_News", "ic_newspaper_black"},
        {"SRDK", NavigationMenuItemType.DEFAULT.getText(),
            "Menu_Item_Type_Other", "", ""}};

    /**
     * Bottom-navigation rows. BOOK appears twice with different letters, so the lookups choose the
     * title and icon by program. An abbreviation starting with R skips the "S---" row and matches
     * "-R--", which gives the title id "Book".
     */
    private static final String[][] BOTTOM_NAVIGATION_ITEM_TYPES = {
        {"SR--", NavigationMenuItemType.CONTENTS.getText(),
            "Menu_Contents", "Menu_Contents", "ic_home_black"},
        {"S---", NavigationMenuItemType.BOOK.getText(),
            "Menu_Bible", "Menu_Bible", "ic_book_open_page_black"},
        {"-R--", NavigationMenuItemType.BOOK.getText(),
            "Book", "Book", "ic_book_open_page_black"},
        {"S---", NavigationMenuItemType.PLANS.getText(),
            "Menu_Plans", "Menu_Plans", "ic_calendar_month_black"},
        {"SR--", NavigationMenuItemType.SEARCH.getText(),
            "Menu_Search", "Menu_Search", "ic_search_black"},
        {"SR--", NavigationMenuItemType.FEED.getText(),
            "Menu_Item_News", "Menu_News", "ic_newspaper_black"},
        {"SR--", NavigationMenuItemType.SETTINGS.getText(),
            "Menu_Settings", "Menu_Settings", "ic_settings_black"},
        {"SR--", NavigationMenuItemType.ABOUT.getText(),
            "Menu_About", "Menu_About", "ic_info_black"},
        {"S---", NavigationMenuItemType.CHAT.getText(),
            "Menu_Assistant_Chat", "Menu_Assistant", "ic_help_outline_black"}};

    private final AppDefinition mApp;

    /**
     * Chooses which table getItemTypes returns, and stays fixed for the builder's lifetime.
     */
    private final boolean mDrawer;
    private final Settings mSettings;

    public MenuItemBuilder(Settings settings, AppDefinition app, boolean drawer) {
        mApp = app;
        mDrawer = drawer;
        mSettings = settings;
    }

    /**
     * Clears the title, link and images before refilling them, so anything the user set earlier on
     * this item is discarded.
     */
    public void initialiseMenuItem(NavigationMenuItem menuItem) {
        menuItem.getTitle().clear();
        menuItem.getLink().clear();
        // The list is copied before it is cleared, so the old filenames are still there for the
        // cleanup loop below.
        Images images = new Images(menuItem.getImages());
        menuItem.getImages().clear();
        String menuImageDir = FileManager.getMenuItemImagesFolder(FileManager.getDataDir(getAppDefinition()));
        for (Image image : images) {
            String imgFilename = image.getFilename();
            // A file in the app's menu-item image folder is deleted only when the app config's
            // menu items no longer report its filename. Files whose names other items still use
            // are kept.
            if (!getAppDefinition().getAppConfig().getMenuItems().hasImageFilename(imgFilename)) {
                // only delete unused images
                String fullImageFilename = FileUtils.fileSep(menuImageDir, imgFilename);
                FileUtils.deleteFile(fullImageFilename);
            }
        }
        // Both lookups return an empty string when no included row matches, e.g. a DOCUMENT item
        // in an app with no document.
        String imageFilename = getImageFilenameFromType(menuItem.getType());
        String titleStringId = getTitleStringIdFromType(menuItem.getType());
        // Only types that link to an external address get a prefix for the user to complete. Other
        // types keep the link that was just cleared.
        switch (menuItem.getType()) {
            case FACEBOOK:
                menuItem.setLink("https://www.facebook.com/");
                break;
            case PHONE:
                menuItem.setLink("tel:");
                break;
            case EMAIL:
                menuItem.setLink("mailto:");
                break;
            case WEBSITE:
                menuItem.setLink("https://");
                break;
            case WHATSAPP:
                menuItem.setLink("https://wa.me/");
                break;
            case TELEGRAM:
                menuItem.setLink("https://t.me/");
                break;
            default:
                break;
        }
        // Titles are added only for enabled interface languages, each looked up from the type's
        // string id in that language's code.
        for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
            if (ws.isEnabled()) {
                String title = StringManager.INSTANCE.getString(titleStringId, ws.getCode());
                menuItem.getTitle().addOrModify(ws.getCode(), title);
            }
        }
        // Stock images come from a folder named by column 4 under the settings' menu-item images
        // directory. Every file in that folder is added through ImageManager.
        if (StringUtils.isNotBlank(imageFilename)) {
            ImageManager imageManager = new ImageManager(getAppDefinition());
            String menuItemImagesDir = getSettings().getMenuItemImagesDir();
            String imageDir = FileUtils.fileSep(menuItemImagesDir, imageFilename);
            List<String> imgFilenames = FileUtils.getFilenameList(imageDir);
            // A null file listing leaves the item with no images.
            if (imgFilenames != null) {
                for (String imgFilename : imgFilenames) {
                    String srcFilename = FileUtils.fileSep(imageDir, imgFilename);
                    imageManager.addImage(menuItem.getImages(), srcFilename);
                }
                // Sorting happens once, after all additions, so the final list is ordered by image
                // dimension.
                menuItem.getImages().sortByDimension();
            }
        }
    }

    /**
     * Row filter used by both lookups. The program test compares only the first character of the
     * program abbreviation with column 0, so the abbreviation must not be empty. For example, an
     * abbreviation starting with S passes "S---" but fails "-R--". A FEED or DOCUMENT row that
     * passes is then kept only if the app has a feed or a document.
     */
    public boolean isTypeIncluded(String[] type) {
        String programs = type[0];
        boolean included = (programs.contains(getSettings().getProgramAbbrev().substring(0,1)));
        if (included) {
            NavigationMenuItemType itemType = NavigationMenuItemType.fromString(type[1]);
            if (itemType == NavigationMenuItemType.FEED) {
                included = mApp.hasFeed();
            }
            if (itemType == NavigationMenuItemType.DOCUMENT) {
                included = mApp.hasDocument();
            }
        }
        return included;
    }

    /**
     * Scans the active table in order and returns column 3 of the first included row whose type
     * text equals the item type's text.
     */
    private String getTitleStringIdFromType(NavigationMenuItemType itemType) {
        String result = "";
        for (String[] type : getItemTypes()) {
            if (isTypeIncluded(type)) {
                if (itemType.getText().equals(type[1])) {
                    result = type[3];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same scan as the title lookup, but returns column 4, the stock image folder name.
     */
    private String getImageFilenameFromType(NavigationMenuItemType itemType) {
        String result = "";
        for (String[] type : getItemTypes()) {
            if (isTypeIncluded(type)) {
                if (itemType.getText().equals(type[1])) {
                    result = type[4];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Picks the table by the drawer flag given to the constructor.
     */
    public String[][] getItemTypes() {
        return (mDrawer ? NAVIGATION_MENU_ITEM_TYPES : BOTTOM_NAVIGATION_ITEM_TYPES);
    }

    private AppConfig getAppConfig() {
        return mApp.getAppConfig();
    }

    private AppDefinition getAppDefinition() {
        return mApp;
    }

    public Settings getSettings() {
        return mSettings;
    }
}
