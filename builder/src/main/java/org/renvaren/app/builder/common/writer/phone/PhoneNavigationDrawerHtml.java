package org.renvaren.app.builder.common.writer.phone;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.function.Predicate;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Builds the HTML and CSS for the navigation drawer (hamburger) menu used by the Phone form-factor.
 */
public class PhoneNavigationDrawerHtml {

    /** Prefix of the links used by the drawer. */
    public static final String LINK_DRAWER_PREFIX = "DRAWER-";
    /** Menu items are linked with DRAWER-ITEM-<zero based index within the config menu>. */
    public static final String LINK_MENU_ITEM_PREFIX = LINK_DRAWER_PREFIX + "ITEM-";
    public static final String LINK_SETTINGS = LINK_DRAWER_PREFIX + "SETTINGS";

    private static final int ITEM_HEIGHT = 48;
    private static final int ITEM_PADDING = 16;
    private static final int ICON_SIZE = 24;
    private static final int ICON_PADDING = 32;
    private static final int TEXT_SIZE = 14;
    private static final int MENU_PADDING = 8;
    private static final int STATUS_BAR_HEIGHT = 24;

    /** id of the text appearance popup (the "Text Appearance" menu item) **/
    private static final String TEXT_APPEARANCE_POPUP_ID = "app-text-appearance";

    /** default drawer header image used when the app does not define one **/
    private static final String DEFAULT_IMAGE_RESOURCE = "/res/images/nav_drawer.png";
    private static String sDefaultImageDataUri = null;

    private static final String TEXT_APPEARANCE_ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAACXBIWXMAAA2wAAANsAF9ZVn6AAAGGUlEQVR42u2b70/bRhjHH4dLbPCRQBBNzYKgbYAyNRDb+cU6bdlopb2Y1qkTezF1UjWt2x9QrdL+g/0B07RNW6e96ab1RXmxrdI0TWo3IbcpoKo0qC1phxZSAiK0wS4JOHhvkim1bMdhgRawpZPI+e58/vL9PM/dRSEURYG9fCHY45clgCWAJYAlgCWAJYAlgCWAJcCevRRFeW4KwzAXEEIrAKBoFYTQis/nO1PPZz43L+/3+1sxxkm9ly+XpqamRD2f+9wgYLfb2Xw+v69au7W1tc5oNOoVBCG1q2JAOp0+LcsyrtZOlmW8tLR0HAC+2zUx4OjRo81m7F8uTqdzbFchsLq6GpBlmTbb/smTJ/5oNOoRBCGzKxBIp9Mf5PN5j9n2sizjYrHIAcDlHY8Az/NNGOMZs/avwOCvXYGAoigDZoKfBgaDkUik7dq1a0s7GoG5ubkP9exPkmS6UCh06GGgKAoLAL/vWAR8Ph+JMb6nZ/NgMHiCYZifDDC4uqMRaG5u9qdSqWatexRFZRRFmWIY5sfl5eVXtFwiSRIbjUadgiDkngkC4XD41enp6fPq+sbGxtnFxcVhpcqXDpIkva5n/4aGhtz4+PiDQCBgQwhJWm2KxSLe2NhgAeDKM0HA7XZf0rImxjjJcZyvSvS30zSta//e3t5zJf1sLS0t43rt2traRp/JZmhgYIDW27lRFDXP8/yIUX+WZQcpiprX2/WxLDtUbstx3Bm9ZyGEVgYGBuhtjwEkSQ7qpa98Pu+ZnZ39GAAuGth/WM/+FEUtOByO2xVVtyiKWhBFEWtlA5IkBwFgbFsR8Hg83xgtVDDGSZZlu7T6joyMNNA0fdfA1r/UslfYv3//t9uKQCwWo4wOLioweFvH/i/q2b+c/tR9uru7vzA6KInFYtS2ISBJkl9tf5Ik5wqFwguVGDx8+PAUAIyq+4uieEzP/hjj+wRB3FLXu93uX+fn509q9ZNlGUuS5AeA+LYg4PF4vlbbnef5lxsaGnIaGHQ8ZTkAgqbpO3r/zdI9m4Zruoww6Orq+mxbEOB53q62f0tLy81IJOLs6+s7q8aA47g3K/sHAoEeoxfp6+v7RHOiAER7e/sfRhjwPG/fcgQIgjiitr/L5RoTBCHHcdwVdTbIZrNvAcDP5TqbzcaJonhQb3yapv/UcaoSDAa/X1xcfE1vb0AQxBEAmNzSleDCwsI7ambb29svl9LXbZIkM4VCwVNxhueuEI9wuVxnjca32WwejuOGdWKPx8TcJrcsBsRiMaTFeSgUOlixOhxVIXCywv7dZo6+MMZJrVKtH0mS6VgshrYMAVEUDxeLxWaV/RPxePxB+fOhQ4c+z2azJwAAEELSxsbGhFn7Vzzn4GayU6FQYERRPAwAU1uCQCaTGXmqM0IiwzCXUqmUUvGStxBCoizLmKKoB5OTk3+X7yWTyXNbvcMszXGq7ggAgI0kybSG/UPqtk1NTQmE0ArHce+W6yKRiLeWk9/NltIcbXVHIBgM9ty4cYNRWzWRSFzAGCuq46oejPF9APjP/uvr6+xmrV0rBsFgsAcA7tQVgVwupxeZfZoDI5SdmJhIlj/PzMx8ajQ+RVEZvX2/xmZrn9E5Yi6XO2ZWALP2J0iSnDNrw9Ki5L0K+3uM7E+S5PzQ0FBjDYsxf5Xx5gCAqBsCoVDoQDwe76jhqOsp+xeLRcPo39ra+tvY2Njq2fHz+fwdu92eM8CgIxQKHQCA+3VB4PHjx8fUdS6XK97b2/uRXp94PH63/HcqlXpfdwIIiV6v94daOJ+amlrr7+8fXV5eDhjM+TgAfFUXBGiaTqgtznHcKTN9w+Fwm5FdS5mks9Y1PMuyw0bjulwuoS4IhMPhTkmS+tUnNgRBJEzGGMPoryjK+vXr1/+pNdo7HI6pKq6NhMPhzmpjVxXg0aNHxzW+yxcdDse0mYmmUqnTRve9Xu+Xm0l3giBkvF7vTSNxS3M//78EkCTpDXW6cjqdV80ErWg06lxZWRkySn0Y46ubzfkMw1xcWlp6Se9wpTR3QwEI6/cCe/yyBLAEsASwBLAEsASwBLAEsASwBLAEsASwBNiL17/PkB8zuZ8WgwAAAABJRU5ErkJggg==";

    private final AppDefinition mApp;
    private final AppConfig mConfig;
    private final StringBuilder mItems = new StringBuilder();
    private Integer mLastGroup = null;

    public PhoneNavigationDrawerHtml(AppDefinition app) {
        mApp = app;
        mConfig = app.getAppConfig();
    }

    /**
     * Add a drawer item that navigates to a page (or other app link).
     * @param group items with different groups are separated by a divider
     * @param icon html snippet showing the icon (svg or data-uri image) - empty for no icon
     * @param title text of the menu item
     * @param link link passed to the app ("pagename.xhtml", a url, "APP-BUILDER-NO-PREVIEW", ...)
     */
    public void addItem(int group, String icon, String title, String link) {
        // A blank or null link falls back to the no-preview link, so every item still gets a
        // phoneDrawerItem call with a non-empty argument.
        String targetLink = StringUtils.isNotBlank(link) ? link : "APP-BUILDER-NO-PREVIEW";
        // The link goes unescaped inside single quotes in an attribute, so a link holding a quote
        // or double quote would break the onclick script.
        String script = "phoneDrawerItem('" + targetLink + "')";
        addItemWithScript(group, icon, title, script);
    }

    /**
     * Add a drawer item that runs page side javascript (e.g., opening a popup) after the drawer closes.
     */
    public void addItemWithPageScript(int group, String icon, String title, String script) {
        // The drawer closes before the page script runs; the 250 ms delay lets the close happen
        // first, so a popup opened by the script is not covered by the closing drawer.
        addItemWithScript(group, icon, title,
                "phoneCloseDrawer(); setTimeout(function() { " + script + "; }, 250)");
    }

    /**
     * Add the "Text Appearance" (font size and dark mode) drawer item.
     */
    public void addTextAppearanceItem(int group) {
        // When the page has no text appearance popup, the viewer is sent the no-preview link
        // instead of running the toggle.
        addItemWithPageScript(group, TEXT_APPEARANCE_ICON,
                getAppString("Menu_Text_Appearance", "Text Appearance"),
                "if (document.getElementById('" + TEXT_APPEARANCE_POPUP_ID + "')) { "
                        + "appToggleSelector('" + TEXT_APPEARANCE_POPUP_ID + "', null); } "
                        + "else { if (window.appBuilderViewer) { "
                        + "window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); } }");
    }

    /**
     * Add drawer items for the app menu items (from the configuration) and the About item.
     * @param group group used by items created here
     * @param isShown filter used to determine which menu items to show (null shows them all)
     * @param aboutLink link used for the About item
     */
    public void addMenuItemsAndAbout(int group, Predicate<NavigationMenuItem> isShown, String aboutLink) {
        String translationLanguage = mConfig.getTranslationMappings().getLanguage();
        String menuItemImagesFolder = FileManager.getMenuItemImagesFolder(
                FileManager.getDataDir(mApp));
        // The link keeps the index within the full config menu, including hidden items. So
        // getMenuItem can map it back with a plain get(index). Items 0, 2 and 3 shown with item 1
        // filtered out still link as ITEM-0, ITEM-2 and ITEM-3.
        for (int i = 0; i < mConfig.getMenuItems().size(); i++) {
            NavigationMenuItem menuItem = mConfig.getMenuItems().get(i);
            if (isShown == null || isShown.test(menuItem)) {
                String linkAddress = LINK_MENU_ITEM_PREFIX + i;
                addItem(group, getMenuItemIcon(menuItem, menuItemImagesFolder),
                        menuItem.getTitle(translationLanguage), linkAddress);
            }
        }
        // The About item is added only when the app has non-blank about text. It always goes last
        // and shares the menu items' group.
        if (StringUtils.isNotBlank(mApp.getAboutText())) {
            addItem(group, PhoneAppIcons.INFO, getAppString("Menu_About", "About"), aboutLink);
        }
    }

    private void addItemWithScript(int group, String icon, String title, String script) {
        // A separator is written only between items whose groups differ. There is none before the
        // first item, and none between consecutive items of the same group even when that group
        // appears again later.
        if (mLastGroup != null && mLastGroup.intValue() != group) {
            addLine(mItems, "<div class=\"phone-drawer-separator\"></div>");
        }
        mLastGroup = group;

        String iconHtml = StringUtils.nullToEmpty(icon);
        // Only data URIs become masks. Any other icon text, such as inline svg, is inserted as raw
        // HTML, and null becomes an empty icon span.
        if (iconHtml.startsWith("data:")) {
            // Image icons are wrapped as masks so the drawer CSS can size and color them.
            iconHtml = getImageIcon(iconHtml);
        }

        // The title is HTML-encoded in both places, but the script is inserted as is, so callers
        // must supply script text that is valid inside a double-quoted attribute.
        addLine(mItems,
                "<a class=\"phone-drawer-item\" href=\"#\" "
                        + "title=\"" + encodeForHtml(title) + "\" "
                        + "onclick=\"" + script + "; return false;\">"
                        + "<span class=\"phone-drawer-icon\">" + iconHtml + "</span>"
                        + "<span class=\"phone-drawer-text\">" + encodeForHtml(title) + "</span>"
                        + "</a>");
    }

    public String getAppString(String stringId, String defaultStringIfNotFound) {
        String result = mConfig.getTranslationMappings().getTranslatedString(stringId);
        // A null or blank translation falls back to the given default.
        if (!StringUtils.isNotBlank(result)) {
            result = defaultStringIfNotFound;
        }
        return result;
    }

    /**
     * Get the menu item represented by a drawer link ("DRAWER-ITEM-<index>").
     * @return menu item or null if the link is not a drawer menu item link
     */
    public static NavigationMenuItem getMenuItem(AppConfig config, String link) {
        NavigationMenuItem result = null;
        if (link != null && link.startsWith(LINK_MENU_ITEM_PREFIX)) {
            // A non-numeric suffix parses to -1, so it is rejected along with out-of-range indexes
            // and the method returns null.
            int index = StringUtils.parseToInt(link.substring(LINK_MENU_ITEM_PREFIX.length()),
                    -1);
            if (index >= 0 && index < config.getMenuItems().size()) {
                result = config.getMenuItems().get(index);
            }
        }
        return result;
    }

    /**
     * Get the website address to show on a link: "http://" is added when the menu item link is not
     * already a full address (non website types and tel:/mailto: links always get "").
     */
    public static String getWebsiteAddress(NavigationMenuItem menuItem, String translationLanguage) {
        String result = "";
        // The listed types never show an address. All other types fall through to the default
        // branch.
        switch (menuItem.getType()) {
        case DOCUMENT:
        case FEED:
        case IMAGE:
        case PHONE:
        case EMAIL:
        case APP_RATING:
            // don't want to show a web address on these.
            break;
        default:
            String url = StringUtils.nullToEmpty(menuItem.getLink(translationLanguage)).trim();
            String lower = url.toLowerCase();
            if (!url.isEmpty() && !lower.startsWith("tel:") && !lower.startsWith("mailto:")) {
                boolean hasWebsite = url.contains(":");
                result = hasWebsite ? url : "http://" + url;
            }
        }
        return result;
    }

    /**
     * This is true once any item has been added. The header image alone does not count.
     */
    public boolean hasItems() {
        return mItems.length() > 0;
    }

    /**
     * Set the drawer content (HTML and CSS) on the Phone preview.
     */
    public void addTo(PhonePreviewHtml phone) {
        phone.setNavigationDrawer(getHtml(), getCss());
    }

    private String getHtml() {
        StringBuilder sb = new StringBuilder();

        String image = getHeaderImageDataUri();
        // The image tag is omitted only when both the configured image and the default resource
        // are unavailable. The menu then gets the no-image class for extra top padding.
        if (!image.isEmpty()) {
            addLine(sb, "<img class=\"phone-drawer-image\" src=\"" + image + "\" alt=\"\">");
        }
        addLine(sb, "<div class=\"phone-drawer-menu"
                + (image.isEmpty() ? " no-image" : "") + "\">");
        sb.append(mItems);
        addLine(sb, "</div>");
        return sb.toString();
    }

    /**
     * The drawer shows the biggest image defined for the drawer, or the default image when none
     * is defined.
     */
    private String getHeaderImageDataUri() {
        String result = "";
        Images images = mConfig.getImageCollections().getImages("drawer");
        Image image = (images != null) ? images.getBiggest() : null;
        if (image != null && image.hasFilename()) {
            String imagePath = FileUtils.fileSep(FileManager.getDataDir(mApp), "images",
                    image.getFilename());
            result = PhoneBottomNavigationHtml.getImageDataUri(imagePath);
        }
        // An unreadable or missing configured image falls back to the default image, as does
        // having no drawer image.
        if (result.isEmpty()) {
            result = getDefaultImageDataUri();
        }
        return result;
    }

    private static synchronized String getDefaultImageDataUri() {
        // The empty string is cached before loading, so a missing resource or a read failure is
        // tried only once and then returns "" every time. The method is synchronized so concurrent
        // builders load and assign the cache once.
        if (sDefaultImageDataUri == null) {
            sDefaultImageDataUri = "";
            try (InputStream in = PhoneNavigationDrawerHtml.class.getResourceAsStream(
                    DEFAULT_IMAGE_RESOURCE)) {
                if (in != null) {
                    String base64 = Base64.getEncoder()
                            .encodeToString(in.readAllBytes());
                    sDefaultImageDataUri = "data:image/png;base64," + base64;
                }
            } catch (IOException e) {
            }
        }
        return sDefaultImageDataUri;
    }

    private static String getMenuItemIcon(NavigationMenuItem menuItem, String menuItemImagesFolder) {
        String result = "";
        Image image = menuItem.hasImage() ? menuItem.getImages().getBiggest() : null;
        if (image != null && image.hasFilename()) {
            String imagePath = FileUtils.fileSep(menuItemImagesFolder, image.getFilename());
            result = PhoneBottomNavigationHtml.getImageDataUri(imagePath);
        }
        return result;
    }

    private static String getImageIcon(String imageDataUri) {
        String result = "";
        if (StringUtils.isNotBlank(imageDataUri)) {
            // The image is used as a mask so that the icon is drawn in the current color.
            String maskUri = "url('" + imageDataUri + "')";
            result = "<span class=\"phone-drawer-image-icon\" style=\"-webkit-mask-image: "
                    + maskUri + "; mask-image: " + maskUri + ";\"></span>";
        }
        return result;
    }

    private String getCss() {
        String background = PhonePreviewHtml.getColor(mConfig, "ui.drawer",
                "background-color", "#FFFFFF");
        String textColor = PhonePreviewHtml.getColor(mConfig, "ui.drawer.item.text",
                "color", "#000000");
        String iconColor = PhonePreviewHtml.getColor(mConfig, "ui.drawer.item.icon",
                "color", "#000000");

        StringBuilder sb = new StringBuilder();
        // direction: inherit lets the drawer follow the page's right-to-left setting.
        // margin-inline-end below keeps the icon gap on the text side in either direction.
        addLine(sb, ".phone-drawer-panel { background: " + background + "; direction: inherit; }");
        addLine(sb, ".phone-drawer-image { display: block; width: 100%; height: auto; }");
        addLine(sb, ".phone-drawer-menu { padding: " + MENU_PADDING + "px 0; }");
        addLine(sb, ".phone-drawer-menu.no-image { padding-top: 32px; }");
        addLine(sb, ".phone-drawer-item { display: flex; align-items: center; "
                + "box-sizing: border-box; height: " + ITEM_HEIGHT + "px; "
                + "padding: 0 " + ITEM_PADDING + "px; cursor: pointer; "
                + getTextFontCss() + " color: " + textColor + "; "
                + "text-decoration: none; }");
        // These selectors match every link state so page link colors cannot override the drawer
        // text color.
        String linkSelector = "html.phone-frame .phone-drawer a.phone-drawer-item";
        addLine(sb, linkSelector + ", " + linkSelector + ":link, " + linkSelector
                + ":visited, " + linkSelector + ":hover, " + linkSelector + ":active { "
                + "color: " + textColor + "; text-decoration: none; }");
        addLine(sb, ".phone-drawer-item:active { background: rgba(128,128,128,.2); }");
        // svg icons are filled with the icon color through currentColor.
        addLine(sb, ".phone-drawer-icon { display: block; flex: 0 0 auto; "
                + "width: " + ICON_SIZE + "px; height: " + ICON_SIZE + "px; "
                + "margin-inline-end: " + ICON_PADDING + "px; color: " + iconColor + "; }");
        addLine(sb, ".phone-drawer-icon svg { display: block; width: 100%; height: 100%; "
                + "fill: currentColor; }");
        // Image icons are masks over a background of the current color.
        addLine(sb, ".phone-drawer-image-icon { display: block; width: 100%; height: 100%; "
                + "background-color: currentColor; "
                + "-webkit-mask-size: contain; mask-size: contain; "
                + "-webkit-mask-repeat: no-repeat; mask-repeat: no-repeat; "
                + "-webkit-mask-position: center; mask-position: center; }");
        addLine(sb, ".phone-drawer-text { flex: 1 1 auto; min-width: 0; white-space: nowrap; "
                + "overflow: hidden; text-overflow: ellipsis; }");
        addLine(sb, ".phone-drawer-separator { height: 1px; margin: " + MENU_PADDING + "px 0; "
                + "background: " + textColor + "; opacity: .12; }");
        return sb.toString();
    }

    private String getTextFontCss() {
        String fontFamily = "sans-serif";
        Style textStyle = mConfig.getCopyOfStyleWithInterfaceFont("ui.drawer.item.text");
        String fontName = (textStyle != null)
                ? textStyle.getPropertyValue("font-family")
                : null;
        // "system" means the default font, so only another name is quoted. Quotes are removed from
        // the name so the quoted value stays well formed.
        if (StringUtils.isNotBlank(fontName) && !fontName.equalsIgnoreCase("system")) {
            String cleaned = fontName.replace("'", "").replace("\"", "");
            fontFamily = "'" + cleaned + "', sans-serif";
        }
        double fontSize = TEXT_SIZE;
        WritingSystem interfaceLanguage = mConfig.getCurrentInterfaceLanguage();
        // The relative size is a percentage, so 14px at 120 gives 16.8px. Zero or a negative value
        // keeps 14px.
        if (interfaceLanguage != null && interfaceLanguage.getFontRelativeSize() > 0) {
            fontSize = TEXT_SIZE * interfaceLanguage.getFontRelativeSize() / 100.0;
        }
        return "font-family: " + fontFamily + "; font-size: " + fontSize + "px; font-weight: 500;";
    }

    private static String encodeForHtml(String text) {
        String result = StringUtils.nullToEmpty(text);
        // & is replaced first so the entities added afterwards are not encoded again.
        result = result.replace("&", "&amp;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");
        result = result.replace("\"", "&quot;");
        return result;
    }

    private static void addLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }
}
