/*
 * Defines the keyboard app's built-in styles as a table and loads them into a config's Styles
 * collection. addDefaultStyles walks the table row by row through addDefaultStyle, which turns
 * blank-name rows into section headings and the rest into styles flagged as default. It then adds
 * the inherited settings styles. restoreToDefaults looks up a style by name in the same table to
 * reset its declarations, and it defers to the common defaults for names the table lacks. Config's
 * initConfig calls addDefaultStyles before it adds the colors that the declarations name.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.CommonDefaultStyles;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class holds the default styles for the Keyboard application.  The color names used
 * in the styles come from the colors defined in {@link DefaultColors}.
 */
public class DefaultStyles extends CommonDefaultStyles {

    /** Default set of styles used by this application */
    private static final String[][] DEFAULT_STYLES = {
        {"ui", "ui.background", "Main Background Color",
            "background-color:BackgroundColor;"},
        {"ui", "ui.bar.action", "App Toolbar",
            "color:ActionBarIconColor; background-color:ActionBarColor;"},
        {"ui", "ui.bar.action.title", "App Toolbar Title",
            "font-size:18sp; font-weight:bold; color:white;"},
        {"ui", "ui.dialog", "Dialog Box",
            "background-color: DialogBackgroundColor;"},
        {"ui", "ui.dialog.button", "Dialog Box Button",
            "color: DialogButtonColor;"},
        {"ui", "ui.menu", "Menu",
            "font-family:font1;"},
        {"ui", "ui.tabs", "Tabs",
            "font-family:font1; color:TabTextColor; background-color:TabBackgroundColor;"},
        {"ui", "ui.share.button", "Share Button",
            "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;"},
        {"ui", "", "Drawer", ""},
        {"ui", "ui.drawer", "Drawer",
            "background-color: DrawerBackgroundColor;"},
        {"ui", "ui.drawer.item.text", "Drawer Item Text",
            "color: DrawerItemTextColor;"},
        {"ui", "ui.drawer.item.icon", "Drawer Item Icon",
            "color: DrawerItemIconColor;"},

        {"text", "body", "Body",
            "font-family:font1; direction:ltr; font-size:18px; font-weight:normal; color:TextColor; background-color:BackgroundColor; margin-top:15px; margin-left:4%; margin-right:4%;"},
        {"text", "body.about", "About Box",
            "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},

        {"text", "", "Home Screen Styles", ""},
        {"text", "body.home", "Home Screen",
            "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},
        {"text", "div.home-image-block", "Home Image Block",
            "text-align: center;"},
        {"text", "img.home-image", "Home Image",
            "margin-left: auto; margin-right: auto; margin-bottom: 10px; width: 50%;"},
        {"text", "div.home-title", "Home Title",
            "text-align: center; font-size: 120%; font-weight: bold;"},
        {"text", "div.home-introduction", "Home Introduction",
            "margin-top: 1.0em; font-size: 100%;"},
        {"text", "div.home-conclusion", "Home Conclusion",
            "margin-top: 1.0em; font-size: 100%;"},

        {"text", "", "Setup Screen Styles", ""},
        {"text", "body.setup", "Setup Screen",
            "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},
        {"text", "div.setup-introduction", "Setup Introduction",
            "font-size: 100%;"},
        {"text", "div.setup-step-title", "Step Title",
            "margin-top: 0.7em; margin-left: -3.0%; margin-right: -3.0%; font-size: 110%; font-weight: bold; background-color: #e0e0e0; padding: 0.3em;"},
        {"text", "div.setup-step-title-padding", "Step Title Padding",
            "margin-top: 1.0em;"},
        {"text", "div.setup-step-info", "Step Information",
            "margin-top: 0.5em; font-size: 100%;"},
        {"text", "div.setup-step-note", "Step Note",
            "font-size: 90%;"},
        {"text", "div.setup-conclusion", "Setup Conclusion",
            "margin-top: 0.8em; font-size: 100%;"},
        {"text", "div.button-block-center", "Button Block",
            "text-align: center; margin-top: 0.6em; margin-bottom: 0.6em;"},
        {"text", "button", "Button",
            "color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; padding: 0 2rem; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
        {"text", "button:focus", "Button (focused)",
            "outline: 0;"},

        {"text", "", "Chooser Screen Styles", ""},
        {"text", "body.chooser", "Chooser Screen",
            "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},
        {"text", "div.chooser-introduction", "Chooser Introduction",
            "margin-bottom: 0.8em;"},
        {"text", "div.chooser-item", "Chooser Item",
            "padding: 16px;"},
        {"text", "div.chooser-checkbox-right", "Chooser Checkbox",
            "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
        {"text", "div.chooser-checkbox-left", "Chooser Checkbox",
            "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},

        {"text", "", "Link Styles", ""},
        {"text", "a.web-link", "Web Link",
            "text-decoration:underline;"},
        {"text", "a.email-link", "Email Link",
            "text-decoration:underline;"},
        {"text", "a.tel-link", "Telephone Number Link",
            "text-decoration:underline;"}
    };

    /**
     * Adds the default list of styles to the configuration.
     * @param config Application configuration settings
     */
    public static void addDefaultStyles(Config config) {
        // The Styles collection is fetched once and shared by every row added below.
        Styles styles = config.getStyles();

        // An index loop is used because addDefaultStyle reads each row's columns by position: 0 is
        // the category (ui or text), 1 the style name or selector, 2 the display label and 3 the
        // CSS-like declarations. Table order is the order in which styles and headings are added.
        for (int r = 0; r < DEFAULT_STYLES.length; r++) {
            addDefaultStyle(styles, r);
        }

        // Runs after the table rows, so the inherited settings styles are added after every ui and
        // text style listed above.
        addDefaultSettingsStyles(config);
    }

    /**
     * Adds the given style number.
     * @param styles Collection of styles
     * @param row Index into the list of default styles
     */
    private static void addDefaultStyle(Styles styles, int row) {
        // A blank name marks a heading row, such as "Home Screen Styles". Only its label and
        // category are used, its empty declarations column is ignored, and it is not flagged as
        // default.
        if (StringUtils.isBlank(DEFAULT_STYLES[row][1])) {
            Style style = styles.addStyleSectionHeading(DEFAULT_STYLES[row][2]);
            style.setCategory(DEFAULT_STYLES[row][0]);
        } else {
            // Declarations are passed as written. Words such as BackgroundColor or PrimaryColor
            // are color names from DefaultColors, not hex codes, while some rows use literal
            // values like #e0e0e0 or white.
            Style style = styles.addStyle(DEFAULT_STYLES[row][1], DEFAULT_STYLES[row][2],
                    DEFAULT_STYLES[row][3], DEFAULT_STYLES[row][0]);
            // Table styles start flagged as default, and restoreToDefaults sets the same flag
            // again after it resets a style.
            style.setIsDefault(true);
        }
    }

    /**
     * Restores the given style to its default value.
     * @param config Application configuration settings.
     * @param style The style to be restored to default values.
     */
    public static void restoreToDefaults(AppConfig config, Style style) {
        for (int r = 0; r < DEFAULT_STYLES.length; r++) {
            String styleName = DEFAULT_STYLES[r][1];
            // Heading rows are skipped because their name is blank; the first row whose name
            // equals the style's name is the match.
            if (!StringUtils.isBlank(styleName) && style.getName().equals(styleName)) {
                // The config's own copy is the one updated, not the style passed in, so the
                // argument only supplies the name.
                Style configStyle = config.getStyles().getStyle(styleName);
                if (configStyle != null) {
                    configStyle.setDeclarations(DEFAULT_STYLES[r][3]);
                    configStyle.setIsDefault(true);
                }
                // Returns as soon as the name is found, even if the config lacks that style. The
                // common fallback therefore runs only for names absent from this table. For
                // example, "ui.dialog" is reset to "background-color: DialogBackgroundColor;",
                // while a name not listed here goes to CommonDefaultStyles.
                return;
            }
        }

        CommonDefaultStyles.restoreToDefaults(config, style);
    }
}
