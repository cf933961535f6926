/*
 * Fills an AppConfig's color definitions from a table of per-theme defaults, then replaces some
 * Normal and Dark values with shades taken from the configured color scheme. The public
 * addDefaultColors registers the themes first. It then walks the table, finding or creating a
 * ColorDef for each row and picking, for each theme in the config, the column that getColumn gives
 * for that theme's name. When the config's scheme name resolves, Material Design shades of the
 * scheme's primary color override selected entries. Some cells hold another color's name, such as
 * PrimaryColor, instead of a hex value.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorScheme;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Colors usable as colors in the settings for the application. Some colors apply to multiple
 * settings.
 */
public class DefaultColors extends CommonDefaultColors {

    // Each row: color name, then values for the Normal, Sepia, Dark, Sage, Rose and Charcoal themes
    private static final String COLORS_DEFAULT[][] = {
            {"PrimaryColor", "#3F51B5", "#4E342E", "#181818", "#4F7F5A", "#A45A6A", "#555555"},
            {"PrimaryDarkColor", "#303F9F", "#3E2723", "#121212", "#3D6647", "#7F3D4B", "#454545"},
            {"AccentColor", "#000000", "#3E2723", "#121212", "#2F5D3C", "#7F3D4B", "#454545"},
            {"ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
            {"ActionBarIconColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"TextColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"BackgroundColor", "#f0f0f0", "#F4E8D0", "#000000", "#FAFDF8", "#FFF5F7", "#3A3A3A"},
            {"TitleBackgroundColor", "#c5cae9", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#454545"},
            {"TabBackgroundColor", "#c5cae9", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#454545"},
            {"TabTextColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#202020", "#E4F0DF", "#F7E0E6", "#454545"},
            {"PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#101010", "#E4F0DF", "#F7E0E6", "#454545"},
            {"DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"TextHighlightColor", "#d9d9d9", "", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
            {"LinkColor", "#000080", "#513a24", "cyan", "#24382A", "#4A2430", "#EEEEEE"},
            {"ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "#4F7F5A", "#A45A6A", "#555555"},
            {"ShareButtonTextColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010", "#E4F0DF", "#F7E0E6", "#454545"},
            {"DrawerItemTextColor", "#212121", "#212121", "#D0D0D0", "#24382A", "#4A2430", "#EEEEEE"},
            {"DrawerItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"TextColor1", "#000080", "#000080", "#00FFFF", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor2", "#800000", "#800000", "#800000", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor3", "#008000", "#008000", "#008000", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor4", "#800080", "#800080", "#800080", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor5", "#0000FF", "#0000FF", "#FFFFFF", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor6", "#FF0000", "#FF0000", "#FFFFFF", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor7", "#0000FF", "#0000FF", "#FFFFFF", "#24382A", "#4A2430", "#EEEEEE"},
            {"TextColor8", "#0000FF", "#0000FF", "#FFFFFF", "#24382A", "#4A2430", "#EEEEEE"},
            {"SearchTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SearchButtonColor", "#505050", "#505050", "#505050", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SearchButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SearchProgressButtonColor", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SettingsTitleColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SettingsSummaryColor", "#606060", "#606060", "#b0b0b0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040", "#D7E8CF", "#F1D4DC", "#606060"}
    };

    public static void addDefaultColors(AppConfig config) {
        // Themes must be registered before the table is applied, because the table loop writes a
        // mapping only for each theme that the config already holds.
        addAllColorThemes(config);
        ColorDefs colorDefs = config.getColorDefs();
        addDefaultColors(config, COLORS_DEFAULT);
        // When the scheme name is not found, the lookup gives null and every table default stays
        // as written.
        ColorScheme colorScheme = getColorSchemes().getFromName(config.getColorScheme());
        if (colorScheme != null) {
            String schemeName = colorScheme.getName();
            String prColor = colorScheme.getPrimaryColor();
            String primaryColor = MaterialDesignColors.getColor(prColor, colorScheme.getPrimaryColorNumber());
            // The status shade is the primary shade number plus 200, or plus 100 once the number
            // reaches 1000. For example, primary 500 gives status 700.
            int prNum = StringUtils.getIntFromString(colorScheme.getPrimaryColorNumber());
            int darkInc = (prNum < 1000) ? 200 : 100;
            // White and Amber count as light primaries. For them, DialogButtonColor below points
            // at ControlColor instead of PrimaryColor.
            boolean isPrimaryColorLight = schemeName.equals("White") || schemeName.equals("Amber");
            // The dark and status shades fall back to black and shade 100 falls back to light
            // gray. These are passed as the third argument to the inherited getColor.
            String primaryColorDark = getColor(prColor, colorScheme.getDarkColorNumber(), "#000000");
            String primaryColorStatus = getColor(prColor, Integer.toString(prNum + darkInc), "#000000");
            String primaryColorLight = getColor(prColor, "100", "#e0e0e0");
            updateColorMapping(colorDefs, "PrimaryColor", "Normal", primaryColor);
            // PrimaryDarkColor takes the computed status shade, not the scheme's own dark shade.
            // The scheme's dark shade goes to LinkColor below.
            updateColorMapping(colorDefs, "PrimaryDarkColor", "Normal", primaryColorStatus);
            updateColorMapping(colorDefs, "AccentColor", "Normal", colorScheme.getAccentColor());
            updateColorMapping(colorDefs, "ControlColor", "Normal", colorScheme.getControlColor());
            updateColorMapping(colorDefs, "TitleBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "TabBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "LinkColor", "Normal", primaryColorDark);
            // Links in the Dark theme use the light shade 100, so they contrast with the dark
            // background.
            updateColorMapping(colorDefs, "LinkColor", "Dark", primaryColorLight);
            String iconOrTextColor = isPrimaryColorLight ? "ControlColor" : "PrimaryColor";
            updateColorMapping(colorDefs, "DialogButtonColor", "Normal", iconOrTextColor);
        }
    }

    /**
     * Applies every row of the given table to the config. Element 0 of each row is the color name,
     * and elements 1 to 6 are the theme values.
     */
    private static void addDefaultColors(AppConfig config, String[][] defaultColors) {
        for (String[] colors: defaultColors) {
            String colorName = colors[0];
            ColorDef color = config.getColorDefs().getFromName(colorName);
            // An existing ColorDef is reused, so calling this again overwrites its mappings
            // instead of adding a duplicate entry.
            if (color == null)
                color = config.getColorDefs().add(colorName);
            for (ColorTheme colorTheme: config.getColorThemes())
            {
                String theme = colorTheme.getName();
                // A theme name that getColumn does not know falls to column 1, so it receives the
                // Normal value.
                int column = getColumn(colorTheme.getName());
                color.updateColorMapping(theme, colors[column]);
            }
            // Every color touched by the table is flagged as a default, including colors that were
            // already defined before this call.
            color.setIsDefault(true);
        }
    }

    // Moves Indigo to the front and places Dark Green just before Green
    public static void reorderColorSchemesForDab(ColorSchemes colorSchemes) {
        ColorScheme indigo = colorSchemes.getFromName("Indigo");
        colorSchemes.remove(indigo);
        colorSchemes.add(0, indigo);
        // The Indigo move above leaves the relative order of the other schemes unchanged.
        ColorScheme darkGreen = colorSchemes.getFromName("Dark Green");
        ColorScheme green = colorSchemes.getFromName("Green");
        colorSchemes.remove(darkGreen);
        // The index is read after Dark Green is removed, so Dark Green lands directly before Green
        // whatever their earlier order. For example, [Green, Dark Green] becomes [Green], index 0,
        // then [Dark Green, Green].
        int index = colorSchemes.indexOf(green);
        colorSchemes.add(index, darkGreen);
    }

    /**
     * Maps a theme name to its column in COLORS_DEFAULT. Column 0 holds the color name, so results
     * run from 1 to 6.
     */
    private static int getColumn(String colorTheme) {
        // A null theme name is handled the same as Normal, so the switch never receives null.
        String theme = (colorTheme != null) ? colorTheme: "Normal";
        int result;
        switch (theme) {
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
            default: // "Normal"
                result = 1;
                break;
        }
        return result;
    }
}
