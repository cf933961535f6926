/*
 * Supplies shared builder code with the dictionary program's data safety manager and settings
 * dialog through ObjectBuilder's factory methods.
 */
package org.renvaren.app.builder.dictionary.settings;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.DabDataSafetyManager;
import org.renvaren.app.builder.dictionary.dialog.DabSettingsDialog;

public class DabObjectBuilder extends ObjectBuilder {

	@Override
	public DataSafetyManager createDataSafetyManager(Settings settings) {
		return new DabDataSafetyManager(settings);
	}

	@Override
	public SettingsDialog buildSettingsDialog(Window window, Settings settings) {
		// The settings must be a DabSettings instance, or this cast throws ClassCastException.
		return new DabSettingsDialog(window, (DabSettings) settings);
	}
}
