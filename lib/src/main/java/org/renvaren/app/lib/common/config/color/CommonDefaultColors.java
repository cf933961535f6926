/*
 * Supplies built-in colour settings: the standard theme names, a table of colour schemes, and
 * helpers that add themes to an AppConfig and fill in colour definitions. Each COLOR_SCHEMES row
 * gives a scheme name, a colour family, primary, dark and status bar shade numbers, and an accent
 * hex colour. getColorSchemes turns the rows into ColorScheme objects in table order. getColor
 * resolves a family and shade through MaterialDesignColors and falls back to a default passed in.
 */
package org.renvaren.app.lib.common.config.color;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CommonDefaultColors {

	public static final String NORMAL = "Normal";
	public static final String SEPIA = "Sepia";
	public static final String DARK = "Dark";

	public static final String CS_DARK_GREEN = "Dark Green";
	public static final String CS_INDIGO = "Indigo";
	public static final String CS_GREEN = "Green";

	/**
	 * getColorSchemes and the two lookups below read the rows by index, so the column order must
	 * stay as the header comment gives it. Several rows share a family; "Dark Blue" and "Royal
	 * Blue" both use "Blue" with different shades.
	 */
	protected static final String[][] COLOR_SCHEMES = {
			//Name, Color, Primary #, Dark #, Status Bar #, Accent
			{ "Dark Green", CS_GREEN, "1000", "1000","1010", "#FF9800" },
			{ "Dark Blue", "Blue", "1100", "1100", "1180", "#FF4081" },
			{ "Royal Blue", "Blue", "900", "1000", "1100", "#FF4081" },
			{ "Indigo", CS_INDIGO, "500", "900", "700", "#FF5252" },
			{ "Dark Indigo", CS_INDIGO, "900", "900", "1000", "#FF5252" },
			{ "Blue", "Blue", "500", "900", "700", "#FF4081" },
			{ "Dark Red", "Red", "1400", "1400", "1450", "#03A9F4" },
			{ "Purple", "Purple", "500", "900", "700", "#03A9F4" },
			{ "Deep Purple", "Deep Purple", "500", "900", "700", "#FF5722" },
			{ "Light Blue", "Light Blue", "500", "900", "700", "#FF4081" },
			{ "Cyan", "Cyan", "500", "900", "700", "#FFC107" },
			{ "Teal", "Teal", "500", "900", "700", "#FF5722" },
			{ "Green", "Green", "500", "900", "700", "#FF9800" },
			{ "India Green", "India Green", "500", "900", "700", "#FF9800" },
			{ "Pakistan Green", "Pakistan Green", "500", "900", "700", "#FF9800" },
			{ "Asparagus Green", "Asparagus Green", "500", "900", "700", "#FF9800" },
			{ "Dark Olive Green", "Dark Olive Green", "500", "900", "700", "#FF9800" },
			{ "Shamrock Green", "Shamrock Green", "500", "900", "700", "#FF9800" },
			{ "Light Green", "Light Green", "500", "900", "700", "#FF5722" },
			{ "Lime", "Lime", "600", "900", "800", "#00BCD4" },
			{ "Amber", "Amber", "500", "900", "700", "#03A9F4" },
			{ "Orange", "Orange", "500", "900", "700", "#00BCD4" },
			{ "Deep Orange", "Deep Orange", "500", "900", "700", "#FFC107" },
			{ "Dark Orange", "Dark Orange", "500", "900", "700", "#FFC107" },
			{ "Red", "Red", "500", "900", "700", "#03A9F4" },
			{ "Brown", "Brown", "800", "900", "1000", "#FFC107" },
			{ "Chocolate", "Chocolate", "800", "900", "1000", "#FFC107" },
			{ "Black", "Black", "500", "500", "500", "#03A9F4" }
	};

	protected static void addDefaultColorThemes(AppConfig appConfig) {
		// Adds the three themes only when no theme exists yet, passing true for Normal. If any
		// theme is present, none of the three is added, even a missing one.
		if (appConfig.getColorThemes().isEmpty()) {
			appConfig.addColorTheme(NORMAL, true);
			appConfig.addColorTheme(SEPIA);
			appConfig.addColorTheme(DARK);
		}
	}

	/**
	 * Adds the theme unless a theme of that name (ignoring case) is already there.
	 */
	protected static void addDefaultColorTheme(AppConfig appConfig, String name) {
		if (!appConfig.getColorThemes().contains(name)) {
			appConfig.addColorTheme(name);
		}
	}

	/**
	 * The three built-in themes, then the reader themes Sage, Rose and Charcoal.
	 */
	protected static void addAllColorThemes(AppConfig appConfig) {
		// Runs the built-ins first, so an empty configuration still gets Normal added with true;
		// each extra theme is then added only when absent.
		addDefaultColorThemes(appConfig);
		addDefaultColorTheme(appConfig, "Sage");
		addDefaultColorTheme(appConfig, "Rose");
		addDefaultColorTheme(appConfig, "Charcoal");
	}

	/**
	 * Dark and Charcoal show light text on a dark background.
	 */
	public static boolean isDarkColorTheme(String colorTheme) {
		// Compares exactly, with case, so "dark" does not count as a dark theme.
		return DARK.equals(colorTheme) || "Charcoal".equals(colorTheme);
	}

	/**
	 * Black and White return the default unchanged, and so does a shade number that is not above
	 * zero. So ("Blue", "500", d) asks MaterialDesignColors for Blue 500, while ("Black", "500",
	 * d) gives d.
	 */
	protected static String getColor(String colorName, String colorNumber, String defaultColorStr) {
		String result = defaultColorStr;
		if (!colorName.equals("Black") && !colorName.equals("White")) {
			int number = StringUtils.getIntFromString(colorNumber);
			if (number > 0) {
				result = MaterialDesignColors.getColor(colorName, number);
			}
		}
		return result;
	}

	protected static void updateColorMapping(ColorDefs defs, String colorDefName, String theme,
											 String color) {
		ColorDef colorDef = defs.getFromName(colorDefName);
		// Changes nothing when the definition is unknown or the colour is blank, so a blank value
		// cannot overwrite an existing colour.
		if ((colorDef != null) && (StringUtils.isNotBlank(color))) {
			colorDef.updateColorMapping(theme, color);
		}
	}

	protected static String getColorSchemePrimaryColor(String colorSchemeName) {
		String result = "";
		// The loop does not stop at a match, so when names repeat the last row wins; an unknown
		// name gives "".
		for (String[] scheme : COLOR_SCHEMES) {
			if (colorSchemeName.equals(scheme[0])) {
				result = scheme[1];
			}
		}
		return result;
	}

	protected static String getColorSchemeAccentColor(String colorSchemeName) {
		String result = "";
		// Same lookup as above, but reads the accent column: "Teal" gives "#FF5722".
		for (String[] scheme : COLOR_SCHEMES) {
			if (colorSchemeName.equals(scheme[0])) {
				result = scheme[5];
			}
		}
		return result;
	}

	public static ColorSchemes getColorSchemes() {
		// Builds a new list on every call, one scheme per row in table order, and leaves each
		// scheme's definitions empty.
		ColorSchemes colorSchemes = new ColorSchemes();
		for (String[] schemeDef : COLOR_SCHEMES) {
			ColorScheme scheme = colorSchemes.add(schemeDef[0]);
			scheme.setPrimaryColor(schemeDef[1]);
			scheme.setPrimaryColorNumber(schemeDef[2]);
			scheme.setDarkColorNumber(schemeDef[3]);
			scheme.setStatusBarColorNumber(schemeDef[4]);
			scheme.setAccentColor(schemeDef[5]);
		}
		return colorSchemes;
	}
}
