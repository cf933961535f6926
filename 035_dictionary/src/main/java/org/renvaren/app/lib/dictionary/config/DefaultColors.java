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

public class DefaultColors extends CommonDefaultColors {

	//colors: name, normal, sepia, dark
	private static final String[][] COLORS_DEFAULT = {
		//standard colors
		{"PrimaryColor", "#3F51B5", "#4E342E", "#181818"},							// Material Indigo 500
		{"PrimaryDarkColor", "#303F9F", "#3E2723", "#121212"},						// Indigo 700
		{"AccentColor", "#000000", "#3E2723", "#121212"},							// Black as default accent color
		{"ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},			// Same as PrimaryColor
		{"StatusBarColor", "PrimaryDarkColor", "PrimaryDarkColor", "PrimaryDarkColor"},			// Same as PrimaryDarkColor
		{"TextColor", "#000000", "#5a4129", "#e0e0e0"},								// Black = normal text color on standard background
		{"BackgroundColor", "#f0f0f0", "#e9d8ba", "#000000"},							// Light gray = normal background color
		{"TitleBackgroundColor", "#c5cae9", "#e9d8ba", "#303030"},					// Indigo 100 = header
		{"TabBackgroundColor", "#c5cae9", "#e9d8ba", "#303030"},						// Indigo 100 = tab header
		{"TabTextColor", "#000000", "#5a4129", "#e0e0e0"},							// Black = normal text color on standard background
		{"DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#202020"},					// Light gray = dialog popup
		{"PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#101010"},					// Slightly darker than dialog popup
		{"DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0"},				// Primary color for dialog buttons
		{"TextHighlightColor", "#d9d9d9", "", "#404040"},								// Light gray text highlight
		//specific colors
		{"LinkColor", "#000080", "#513a24", "cyan"},									// Navy link color
		//customizable colors
		{"ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
		{"ShareButtonTextColor", "#ffffff", "#ffffff", "#ffffff"},
		{"DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010"},
		{"DrawerItemTextColor", "#212121", "#212121", "#D0D0D0"},
		{"DrawerItemIconColor", "#757575", "#757575", "#C0C0C0"},
		{"TextColor1", "#000080", "#000080", "#00FFFF"},								//Navy 000080
		{"TextColor2", "#800000", "#800000", "#800000"},								//Maroon 800000
		{"TextColor3", "#008000", "#008000", "#008000"},								//Green 008000
		{"TextColor4", "#800080", "#800080", "#800080"},								//Purple 800080
		{"TextColor5", "#0000FF", "#0000FF", "#FFFFFF"},								//Blue 0000FF
		{"TextColor6", "#FF0000", "#FF0000", "#FFFFFF"},								//Red FF0000
		{"TextColor7", "#0000FF", "#0000FF", "#FFFFFF"},								//Blue 0000FF
		{"TextColor8", "#0000FF", "#0000FF", "#FFFFFF"},								//Blue 0000FF
		//advanced colors
		{"SearchTextColor", "#000000", "#000000", "#e0e0e0"},
		{"SearchButtonColor", "#505050", "#505050", "#505050"},
		{"SearchButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SearchProgressButtonColor", "#a0a0a0", "#a0a0a0", "#a0a0a0"},
		{"SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
		{"SettingsTitleColor", "#000000", "#000000", "#e0e0e0"},
		{"SettingsSummaryColor", "#606060", "#606060", "#b0b0b0"},
		{"SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040"},
	};

	/**
	 * Color themes are added first, because the per-theme mappings are written only for themes
	 * that already exist in the config.
	 */
	public static void addDefaultColors(AppConfig appConfig)
	{
		//add color theme info
		addDefaultColorThemes(appConfig);

		// add colors
		ColorDefs colorDefs = appConfig.getColorDefs();
		// The table must be applied before the scheme overrides below, or the overrides would be
		// overwritten by the table defaults.
		addDefaultColors(appConfig, COLORS_DEFAULT);

		// update to match color scheme, though this depends on the general color scheme already being set
		ColorScheme colorScheme = getColorSchemes().getFromName(appConfig.getColorScheme());
		// An unknown or unset scheme name leaves the table values untouched.
		if (colorScheme != null)
		{
			// These overrides only touch the Normal column, except LinkColor, which also gets the
			// light shade for Dark. Sepia and other Dark values keep the table defaults.
			String prColor = colorScheme.getPrimaryColor();
			String primaryColor = MaterialDesignColors.getColor(prColor, colorScheme.getPrimaryColorNumber());
			int prNum = StringUtils.getIntFromString(colorScheme.getPrimaryColorNumber());
			// Schemes numbered below 1000 step two shades darker for the status bar, others only
			// one step. For example 500 gives 700, while a number of 1000 or more gives that
			// number plus 100.
			int darkInc = prNum < 1000 ? 200 : 100;
			// The link color uses the scheme's dark color number, while PrimaryDarkColor below
			// uses the computed status shade, so the two can differ.
			String primaryColorDark = CommonDefaultColors.getColor(prColor, colorScheme.getDarkColorNumber(), "#000000");
			String primaryColorStatus = CommonDefaultColors.getColor(prColor, Integer.toString(prNum + darkInc), "#000000");
			String primaryColorLight = CommonDefaultColors.getColor(prColor, "100", "#e0e0e0");
			updateColorMapping(colorDefs, "PrimaryColor", "Normal", primaryColor);
			updateColorMapping(colorDefs, "PrimaryDarkColor", "Normal", primaryColorStatus);
			updateColorMapping(colorDefs, "AccentColor", "Normal", colorScheme.getAccentColor());
			updateColorMapping(colorDefs, "TitleBackgroundColor", "Normal", primaryColorLight);
			updateColorMapping(colorDefs, "TabBackgroundColor", "Normal", primaryColorLight);
			updateColorMapping(colorDefs, "LinkColor", "Normal", primaryColorDark);
			updateColorMapping(colorDefs, "LinkColor", "Dark", primaryColorLight);
		}
	}

	/**
	 * Each row needs a name plus one value per column that getColumn can return, so at least four
	 * entries, or indexing fails. An existing ColorDef with the same name is reused and its
	 * mappings are updated, not duplicated.
	 */
	private static void addDefaultColors(AppConfig appConfig, String[][] defaultColors)
	{
		for (String[] colors : defaultColors)
		{
			String colorName = colors[0];

			// add ColorDef item
			ColorDef colorDef = appConfig.getColorDefs().getFromName(colorName);
			if (colorDef == null)
				colorDef = appConfig.getColorDefs().add(colorName);

			// add color mapping for each color theme
			for (ColorTheme colorTheme : appConfig.getColorThemes())
			{
				int column = getColumn(colorTheme.getName());
				colorDef.updateColorMapping(colorTheme.getName(), colors[column]);
			}
			// Marks the definition as default even when it already existed before this call.
			colorDef.setIsDefault(true);
		}
	}

	/**
	 * Expects Indigo, Dark Green and Green all to exist. Dark Green is removed before Green's
	 * index is read, so it lands right before Green whatever their earlier order was.
	 */
	public static void reorderColorSchemesForDab(ColorSchemes colorSchemes)
	{
		// move indigo to first, dark green just before green
		ColorScheme indigo = colorSchemes.getFromName("Indigo");
		// Removing then inserting at 0 moves Indigo to the front rather than adding a second copy.
		colorSchemes.remove(indigo);
		colorSchemes.add(0, indigo);
		ColorScheme darkGreen = colorSchemes.getFromName("Dark Green");
		ColorScheme green = colorSchemes.getFromName("Green");
		colorSchemes.remove(darkGreen);
		int greenIndex = colorSchemes.indexOf(green);
		colorSchemes.add(greenIndex, darkGreen);
	}

	/**
	 * Maps a theme name to a table column. Names other than Normal, Sepia and Dark fall back to
	 * the Normal column.
	 */
	private static int getColumn(String colorTheme)
	{
		int result;
		if (colorTheme.equals("Normal"))
			result = 1;
		else if (colorTheme.equals("Sepia"))
			result = 2;
		else if (colorTheme.equals("Dark"))
			result = 3;
		else
			result = 1;
		return result;
	}
}
