/*
 * Ordered list of colour schemes: add creates and appends one by name, and getFromName returns the
 * first whose name matches exactly, with case, or null.
 */
package org.renvaren.app.lib.common.config.color;

import java.util.ArrayList;

public class ColorSchemes extends ArrayList<ColorScheme> {
	public ColorScheme add(String name) {
		ColorScheme scheme = new ColorScheme(name);
		add(scheme);
		return scheme;
	}

	public ColorScheme getFromName(String colorSchemeName) {
		ColorScheme result = null;
		for (ColorScheme scheme : this) {
			if (scheme.getName().equals(colorSchemeName)) {
				result = scheme;
				break;
			}
		}
		return result;
	}
}
