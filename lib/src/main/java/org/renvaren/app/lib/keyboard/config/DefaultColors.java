/*
 * Supplies the keyboard app's default color table and applies the selected color scheme on top of
 * it. The two-argument addDefaultColors copies each row of COLORS_DEFAULT into the ColorDefs, and
 * getColumn picks the cell for each color theme. The one-argument version first calls
 * addAllColorThemes and then runs that copy. After that it looks up the config's color scheme and
 * overwrites a handful of mappings, mostly in the Normal theme, with shades derived from the
 * scheme's primary color.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorScheme;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class holds the default colors used for the Keyboard application.  The default
 * keyboard configuration will reference these colors in the styles associated with elements
 * of the user interface.
 */
public class DefaultColors extends CommonDefaultColors {

    /** Default colors */
    private static final String[][] COLORS_DEFAULT = {
        {"PrimaryColor", "#3F51B5", "#4E342E", "#181818", "#4F7F5A", "#A45A6A", "#555555"},
        {"PrimaryDarkColor", "#303F9F", "#3E2723", "#121212", "#3D6647", "#7F3D4B", "#454545"},
        {"AccentColor", "#000000", "#3E2723", "#121212", "#2F5D3C", "#7F3D4B", "#454545"},
        {"ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
        {"ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor",
            "PrimaryColor", "PrimaryColor", "PrimaryColor"},
        {"ActionBarIconColor", "ControlColor", "ControlColor", "ControlColor",
            "#FFFFFF", "#FFFFFF", "#FFFFFF"},
        {"TextColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
        {"BackgroundColor", "#f0f0f0", "#F4E8D0", "#000000", "#FAFDF8", "#FFF5F7", "#3A3A3A"},
        {"TitleBackgroundColor", "#c5cae9", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#454545"},
        {"TabBackgroundColor", "#c5cae9", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#454545"},
        {"TabTextColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
        {"DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#202020", "#E4F0DF", "#F7E0E6", "#454545"},
        {"PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#101010", "#E4F0DF", "#F7E0E6", "#454545"},
        {"DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0",
            "#4F7F5A", "#A45A6A", "#D0D0D0"},
        {"TextHighlightColor", "#d9d9d9", "", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
        {"LinkColor", "#000080", "#513a24", "cyan", "#24382A", "#4A2430", "#EEEEEE"},
        {"ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor",
            "#4F7F5A", "#A45A6A", "#555555"},
        {"ShareButtonTextColor", "ControlColor", "ControlColor", "ControlColor",
            "#FFFFFF", "#FFFFFF", "#FFFFFF"},
        {"DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010", "#E4F0DF", "#F7E0E6", "#454545"},
        {"DrawerItemTextColor", "#212121", "#212121", "#D0D0D0", "#24382A", "#4A2430", "#EEEEEE"},
        {"DrawerItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
        {"SettingsTitleColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
        {"SettingsSummaryColor", "#606060", "#606060", "#b0b0b0", "#24382A", "#4A2430", "#EEEEEE"},
        {"SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040", "#D7E8CF", "#F1D4DC", "#606060"}
    };

    /**
     * This method adds the default list of colors to the configuration and then applies the
     * configuration's color scheme.
     * @param config The configuration
     */
    public static void addDefaultColors(Config config) {
        // Called before the table is copied, because the copy writes one cell for each theme
        // returned by config.getColorThemes().
        addAllColorThemes(config);

        ColorDefs colorDefs = config.getColorDefs();

        // The scheme overrides below must come after this call, since it rewrites every row's
        // per-theme mapping from the table and would replace them.
        addDefaultColors(config, colorDefs);

        // Update the colors based on the current color scheme being used.
        ColorScheme scheme = getColorSchemes().getFromName(config.getColorScheme());

        // If the color scheme is not found, the colors are left unchanged.
        if (scheme != null) {
            String schemeName = scheme.getName();
            String prColor = scheme.getPrimaryColor();
            String primaryColor = MaterialDesignColors.getColor(prColor,
                    scheme.getPrimaryColorNumber());
            // The status shade number is the primary number plus 200, or plus 100 once the number
            // reaches 1000. A scheme numbered "500" gives "700", and one numbered "1000" gives
            // "1100".
            int prNum = StringUtils.getIntFromString(scheme.getPrimaryColorNumber());
            int darkInc = (prNum < 1000) ? 200 : 100;
            // Only schemes named exactly White or Amber count as light; this choice decides which
            // color DialogButtonColor refers to at the end.
            boolean isPrimaryColorLight = (schemeName.equals("White") || schemeName.equals("Amber"));
            // This shade uses the scheme's own dark number and feeds LinkColor in Normal.
            // PrimaryDarkColor gets the computed status shade instead.
            String primaryColorDark = getColor(prColor, scheme.getDarkColorNumber(), "#000000");
            String primaryColorStatus = getColor(prColor,
                    Integer.toString(prNum + darkInc), "#000000");
            // Shade "100" of the same palette. It is used for the title and tab backgrounds in
            // Normal and for links in the Dark theme.
            String primaryColorLight = getColor(prColor, "100", "#e0e0e0");

            updateColorMapping(colorDefs, "PrimaryColor", "Normal",
                    primaryColor);
            updateColorMapping(colorDefs, "PrimaryDarkColor", "Normal",
                    primaryColorStatus);
            updateColorMapping(colorDefs, "AccentColor", "Normal",
                    scheme.getAccentColor());
            updateColorMapping(colorDefs, "ControlColor", "Normal",
                    scheme.getControlColor());
            updateColorMapping(colorDefs, "TitleBackgroundColor", "Normal",
                    primaryColorLight);
            updateColorMapping(colorDefs, "TabBackgroundColor", "Normal",
                    primaryColorLight);
            updateColorMapping(colorDefs, "LinkColor", "Normal",
                    primaryColorDark);
            // This is the only override outside the Normal theme; for every other color the
            // non-Normal themes keep their table values.
            updateColorMapping(colorDefs, "LinkColor", "Dark",
                    primaryColorLight);


            // Handle cases where the primary color is very light
            String iconOrTextColor = (isPrimaryColorLight) ? "ControlColor" : "PrimaryColor";
            // Stores a color name rather than a hex value, as some table cells do, so the button
            // follows whatever ControlColor or PrimaryColor resolves to.
            updateColorMapping(colorDefs, "DialogButtonColor", "Normal", iconOrTextColor);
        }
    }

    /**
     * This method adds the default list of colors to the given color definitions, for each
     * color theme of the configuration.
     * @param config The configuration
     * @param colorDefs The color definitions
     */
    public static void addDefaultColors(Config config, ColorDefs colorDefs) {
        // Each row is a color name followed by six values, one for each theme column 1 to 6. A
        // value may be a hex code, a plain color word such as cyan, or the name of another color.
        for (String[] colors : COLORS_DEFAULT) {
            String colorName = colors[0];
            // An existing definition with the same name is reused, so running this again updates
            // its mappings instead of adding a second entry.
            ColorDef color = colorDefs.getFromName(colorName);
            if (color == null) {
                color = colorDefs.add(colorName);
            }

            for (ColorTheme colorTheme : config.getColorThemes()) {
                int column = getColumn(colorTheme.getName());

                color.updateColorMapping(colorTheme.getName(), colors[column]);
            }
            color.setIsDefault(true);
        }
    }

    /**
     * Maps a theme name to its column in COLORS_DEFAULT: Normal 1, Sepia 2, Dark 3, Sage 4, Rose
     * 5, Charcoal 6. Null and any other name fall back to 1. For TextColor, Dark therefore reads
     * "#e0e0e0" and an unknown theme reads "#000000".
     */
    private static int getColumn(String colorTheme) {
        // Normal is substituted before the switch because switching on a null String throws
        // NullPointerException.
        String theme = (colorTheme != null) ? colorTheme : "Normal";
        int result;
        switch (theme)
        {
            case "Normal":
                result = 1;
                break;
            case "Sepia":
                result = 2;
                break;
            case "Dark":
                result = 3;
                break;
            case "Sage":
                result = 4;
                break;
            case "Rose":
                result = 5;
                break;
            case "Charcoal":
                result = 6;
                break;
            default:
                result = 1;
                break;
        }
        return result;
    }
}
