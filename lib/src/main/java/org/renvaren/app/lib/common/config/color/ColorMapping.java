/*
 * Pairs a fixed theme name with a colour string that can change; equality compares both.
 */
package org.renvaren.app.lib.common.config.color;

public class ColorMapping {
	private final String mColorTheme;
	private String mColor;

	public ColorMapping(String theme, String colorStr) {
		this.mColorTheme = theme;
		setColorString(colorStr);
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof ColorMapping) {
			ColorMapping mapping = (ColorMapping) object;
			result = mapping.getColorTheme().equals(this.getColorTheme())
					&& mapping.getColorString().equals(this.getColorString());
		}
		return result;
	}

	public String getColorTheme() {
		return mColorTheme;
	}

	public String getColorString() {
		return mColor;
	}

	public void setColorString(String colorStr) {
		// Hex values that start with "#" are uppercased, so "#ff9800" becomes "#FF9800" and equals
		// matches the same colour written in either case. Other text is kept as given. A null
		// colour string throws when startsWith is called on it.
		if (colorStr.startsWith("#")) {
			mColor = colorStr.toUpperCase();
		} else {
			mColor = colorStr;
		}
	}
}
