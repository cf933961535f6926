/*
 * Adds a keyboard-specific preference key to the inherited common preference keys.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.config.CommonPrefs;

public class KeyboardPrefs extends CommonPrefs {

	public final static String PREF_KEYBOARD_CHOSEN      = "keyboard-chosen";

}
