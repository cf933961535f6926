/*
 * Color editing for keyboard apps, reusing the shared colors panel and applying keyboard defaults
 * after a scheme change.
 */
package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BaseColorsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.config.Config;
import org.renvaren.app.lib.keyboard.config.DefaultColors;

/**
 * Panel for editing an app's colors
 *
 */
public class ColorsPanel extends BaseColorsPanel {
	private static final long serialVersionUID = 1L;
	
	public ColorsPanel(Settings settings) {
		super(settings);
	}

	/**
	 * Runs after each scheme change and passes the keyboard config to
	 * DefaultColors.addDefaultColors; the cast in the helper below means this only works with a
	 * keyboard app.
	 */
	@Override
	protected void updateAfterColorSchemeChanged() {
		Config config = getKeyboardAppDefinition().getConfig();
		DefaultColors.addDefaultColors(config);
	}
	
	private KeyboardAppDefinition getKeyboardAppDefinition() {
		return (KeyboardAppDefinition)getAppDefinition();
	}
}
