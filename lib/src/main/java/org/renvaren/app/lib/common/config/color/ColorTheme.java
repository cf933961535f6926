package org.renvaren.app.lib.common.config.color;

/**
 * A named colour theme (Normal, Sepia, Dark...) that the app offers when enabled.
 */
public class ColorTheme {

	public static final String DEFAULT_COLOR_THEME = "Normal";

	private String mName;
	private boolean mEnabled = true;
	private boolean mDefault = false;

	public ColorTheme(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(boolean isDefault) {
		mDefault = isDefault;
	}

}
