/*
 * List of colour themes looked up by name, ignoring case. getFromName returns the first match or
 * null, and contains(String) reports whether one exists. A null name throws, since
 * equalsIgnoreCase is called on it.
 */
package org.renvaren.app.lib.common.config.color;

import java.util.ArrayList;

public class ColorThemes extends ArrayList<ColorTheme> {
	public ColorThemes() {
		super();
	}

	public ColorTheme getFromName(String name) {
		ColorTheme result = null;
		for (ColorTheme theme : this) {
			if (name.equalsIgnoreCase(theme.getName())) {
				result = theme;
				break;
			}
		}
		return result;
	}

	public boolean contains(String name) {
		ColorTheme theme = getFromName(name);
		return theme != null;
	}
}
