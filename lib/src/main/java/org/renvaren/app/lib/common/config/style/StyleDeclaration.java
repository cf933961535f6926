package org.renvaren.app.lib.common.config.style;

/**
 * One CSS declaration: a property and its value, e.g. "font-size: 18px".
 */
public class StyleDeclaration {

	private String mProperty;
	private String mValue;

	public String getProperty() {
		return mProperty;
	}

	/**
	 * Surrounding spaces are dropped, as in "color: red" after the colon.
	 */
	public void setProperty(String property) {
		mProperty = (property != null) ? property.trim() : null;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = (value != null) ? value.trim() : null;
	}

	/**
	 * The whole number the value starts with, ignoring any unit ("18px" gives 18); 0 if none.
	 */
	public int getIntegerValue() {
		int result = 0;
		if (mValue != null) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(-?\\d+)").matcher(mValue);
			if (m.find()) {
				result = Integer.parseInt(m.group(1));
			}
		}
		return result;
	}

}
