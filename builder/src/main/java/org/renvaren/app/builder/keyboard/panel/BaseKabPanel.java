/*
 * Base for keyboard-app panels: takes keyboard-app settings and adds a typed accessor for the
 * current app.
 */
package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Base panel that allows easy access to app definition 
 * 
 *
 */
public class BaseKabPanel extends BasePanel {
	private static final long serialVersionUID = 1L;

	public BaseKabPanel(KabSettings settings) {
		super(settings);
	}
	
	/**
	 * Plain cast: a non-keyboard definition throws ClassCastException, while null passes through
	 * as null.
	 */
	protected KeyboardAppDefinition getKeyboardAppDefinition() {
		return (KeyboardAppDefinition)getAppDefinition();
	}
}
