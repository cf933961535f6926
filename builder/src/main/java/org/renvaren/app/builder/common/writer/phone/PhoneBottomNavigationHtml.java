/*
 * Builds the bottom navigation bar of the HTML phone preview, with its markup and its CSS. addTo
 * checks that the app config has bottom navigation items and that they are enabled. It then asks
 * getHtml for one link per shown item, up to the first five positions, and passes the markup
 * together with getCss's styles to the preview. Each link reports its click as "NAV-" plus the
 * item's position through window.appBuilderViewer.onAppLink. Icons are embedded with
 * getImageDataUri and used as CSS masks, so their color comes from the theme's icon colors.
 * PhoneListDialogHtml uses getImageDataUri as well.
 */
package org.renvaren.app.builder.common.writer.phone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

public class PhoneBottomNavigationHtml {
    /**
     * Prefix of the link string passed to onAppLink; the item's position in the full item list
     * follows it, as in "NAV-2".
     */
    public static final String LINK_NAV_PREFIX = "NAV-";
    /**
     * Height in pixels of the bar's item row, used in the ".app-bottom-nav-items" rule.
     */
    public static final int BAR_HEIGHT = 56;

    private static final int ITEM_MAX_WIDTH = 168;
    private static final int ICON_SIZE = 24;

    private PhoneBottomNavigationHtml() {
    }

    /**
     * Returns true only when a bar was actually set on the preview; a null app, disabled
     * navigation or no shown items leave the preview unchanged and return false.
     */
    public static boolean addTo(PhonePreviewHtml phone, AppDefinition app,
            NavigationMenuItemType selectedType, String link) {
        boolean result = false;
        AppConfig config = (app != null) ? app.getAppConfig() : null;
        if (config != null && config.hasBottomNavigationItem() && config.getBottomNavigationItems().isEnabled()) {
            String html = getHtml(app, config, selectedType, link);
            if (!html.isEmpty()) {
                phone.setBottomBar(html, getCss(config));
                result = true;
            }
        }
        return result;
    }

    private static String getHtml(AppDefinition app, AppConfig config,
            NavigationMenuItemType selectedType, String link) {
        String lang = config.getTranslationMappings().getLanguage();
        String imagesDir = FileManager.getMenuItemImagesFolder(FileManager.getDataDir(app));
        StringBuilder items = new StringBuilder();
        boolean selectedFound = false;
        // Position counter over all configured items. It grows for hidden items too, so a link
        // index always matches the item's position in the config rather than its place in the bar.
        int i = 0;
        for (NavigationMenuItem item : config.getBottomNavigationItems()) {
            // Only positions 0 to 4 are considered, so hidden items still count toward the limit.
            // Example: with seven items and item 1 hidden, the bar shows items 0, 2, 3 and 4, with
            // links NAV-0, NAV-2, NAV-3 and NAV-4, and items 5 and 6 are never shown.
            if (i < 5 && app.isBottomNavigationButtonShown(item.getType())) {
                // Once one item is selected, later matching items are not checked, so at most one
                // link gets the "selected" class.
                boolean selected = !selectedFound && isSelected(item, selectedType, link);
                selectedFound = selectedFound || selected;
                String caption = StringUtils.nullToEmpty(item.getTitle(lang));
                // The caption is escaped for both the title attribute and the label text; the
                // onclick script contains only the prefix and a number.
                items.append("<a class=\"app-bottom-nav-item").append(selected ? " selected" : "").append("\" href=\"#\" ")
                        .append("title=\"").append(encodeForHtml(caption)).append("\" ")
                        .append("onclick=\"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('")
                        .append(LINK_NAV_PREFIX).append(i).append("'); } return false;\">")
                        .append("<span class=\"app-bottom-nav-icon\"").append(getIconStyle(item, imagesDir)).append("></span>")
                        .append("<span class=\"app-bottom-nav-label\">").append(encodeForHtml(caption)).append("</span>")
                        .append("</a>");
            }
            i++;
        }
        String result = "";
        if (items.length() > 0) {
            result = "<div class=\"app-bottom-nav\"><div class=\"app-bottom-nav-items\">"
                    + items + "</div></div>\n";
        }
        return result;
    }

    private static boolean isSelected(NavigationMenuItem item, NavigationMenuItemType selectedType, String link) {
        boolean result = false;
        // An item can only be selected when its type equals the requested type. An item with a
        // link also needs an exact match with the given link, and an item without a link matches
        // only a null or blank link.
        if (selectedType != null && item.getType() == selectedType) {
            boolean itemHasLink = item.getLink().hasText();
            if (itemHasLink) {
                result = (link != null && link.equals(item.getLink().getFirstText()));
            } else {
                result = StringUtils.isBlank(link);
            }
        }
        return result;
    }

    /** Uses the icon as a mask so it is tinted by the theme color via the CSS background. */
    private static String getIconStyle(NavigationMenuItem item, String imagesDir) {
        String result = "";
        // Uses the biggest image of the item's set; items without an image or without a filename
        // get an empty style, which leaves a plain icon-colored square.
        Image image = (item.hasImage()) ? item.getImages().getBiggest() : null;
        if (image != null && image.hasFilename()) {
            String filename = FileUtils.fileSep(imagesDir, image.getFilename());
            String dataUri = getImageDataUri(filename);
            if (!dataUri.isEmpty()) {
                String url = "url('" + dataUri + "')";
                result = " style=\"-webkit-mask-image: " + url + "; mask-image: " + url + ";\"";
            }
        }
        return result;
    }

    public static String getImageDataUri(String filename) {
        String result = "";
        if (FileUtils.fileExists(filename)) {
            try {
                byte[] bytes = Files.readAllBytes(Path.of(filename));
                String lower = filename.toLowerCase();
                // The MIME type comes from the file extension alone. Anything other than .png,
                // .svg or .webp, in any letter case, is labeled image/jpeg.
                String mimeType = (lower.endsWith(".png")) ? "image/png"
                        : (lower.endsWith(".svg")) ? "image/svg+xml"
                        : (lower.endsWith(".webp")) ? "image/webp" : "image/jpeg";
                // A missing file or a read error returns an empty string; callers check for that
                // before using the result.
                result = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
            } catch (IOException e) {
                // the result stays empty
            }
        }
        return result;
    }

    private static String getCss(AppConfig config) {
        // Each color falls back to the given default when the theme gives no value for that style
        // property.
        String background = PhonePreviewHtml.getColor(config, "ui.bottom-navigation.bar", "background-color", "#FFFFFF");
        String icon = PhonePreviewHtml.getColor(config, "ui.bottom-navigation.item.icon", "color", "#444444");
        String iconSelected = PhonePreviewHtml.getColor(config, "ui.bottom-navigation.item.icon.selected", "color", "#000000");
        String text = PhonePreviewHtml.getColor(config, "ui.bottom-navigation.item.text", "color", "#444444");
        String textSelected = PhonePreviewHtml.getColor(config, "ui.bottom-navigation.item.text.selected", "color", "#000000");
        String shadow = config.getColorDefs().getColorStringFromName("ToolbarShadowColor", config.getCurrentColorTheme());
        // A blank ToolbarShadowColor in the current theme would leave the box-shadow without a
        // color, so a light gray is used instead.
        if (StringUtils.isBlank(shadow)) {
            shadow = "#D0D0D0";
        }
        int radius = 14;
        StringBuilder sb = new StringBuilder();
        // The bar is hidden by default and shown only when the page root has the phone-frame
        // class. The last rule hides it again in full-screen and landscape views.
        addLine(sb, ".app-bottom-nav { display: none; }");
        addLine(sb, "html.phone-frame .app-bottom-nav { display: block; flex: 0 0 auto; position: relative; "
                + "z-index: 20; direction: ltr; font-family: sans-serif; font-style: normal; line-height: normal; }");
        // The bar's bottom corners are rounded, with a ToolbarShadowColor shadow above it.
        addLine(sb, ".app-bottom-nav-items { display: flex; justify-content: center; height: " + BAR_HEIGHT
                + "px; background: " + background + "; border-radius: 0 0 " + radius + "px " + radius + "px; "
                + "box-shadow: 0 -2px 6px " + shadow + "; }");
        // Items share the bar width equally, up to a maximum width each.
        addLine(sb, ".app-bottom-nav-item { display: flex; flex-direction: column; align-items: center; "
                + "flex: 1 1 0; min-width: 0; max-width: " + ITEM_MAX_WIDTH + "px; box-sizing: border-box; "
                + "padding: 8px 4px 0; color: " + text + "; text-decoration: none; cursor: pointer; }");
        addLine(sb, ".app-bottom-nav-icon { display: block; flex: 0 0 auto; width: " + ICON_SIZE + "px; "
                + "height: " + ICON_SIZE + "px; background-color: " + icon + "; -webkit-mask-size: contain; "
                + "mask-size: contain; -webkit-mask-repeat: no-repeat; mask-repeat: no-repeat; "
                + "-webkit-mask-position: center; mask-position: center; }");
        addLine(sb, ".app-bottom-nav-label { max-width: 100%; margin-top: 2px; font-size: 12px; line-height: 16px; "
                + "white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }");
        addLine(sb, ".app-bottom-nav-item.selected { color: " + textSelected + "; }");
        addLine(sb, ".app-bottom-nav-item.selected .app-bottom-nav-icon { background-color: " + iconSelected + "; }");
        // Override other link styling so all link states keep the item colors.
        String link = "html.phone-frame .app-bottom-nav a.app-bottom-nav-item";
        addLine(sb, getLinkStatesSelector(link) + " { color: " + text + "; text-decoration: none; }");
        addLine(sb, getLinkStatesSelector(link + ".selected") + " { color: " + textSelected + "; }");
        // No underline on the label text.
        addLine(sb, "html.phone-frame .app-bottom-nav .app-bottom-nav-label { text-decoration: none; }");
        // The bar is hidden in full-screen and landscape views.
        addLine(sb, "html.phone-full-screen .app-bottom-nav, html.landscape .app-bottom-nav { display: none; }");
        return sb.toString();
    }

    /** Selector covering the link and all its link states. */
    private static String getLinkStatesSelector(String link) {
        // Example: for "a.x" this returns "a.x, a.x:link, a.x:visited, a.x:hover, a.x:active", so
        // a state-specific page rule cannot override the item colors.
        return link + ", " + link + ":link, " + link + ":visited, " + link + ":hover, " + link + ":active";
    }

    private static String encodeForHtml(String text) {
        return StringUtils.nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void addLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }
}
