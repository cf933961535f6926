/*
 * Turns off "start-at-reference-always" when the library has a contents screen and that feature is
 * present. It returns true only when it changed the feature, so the caller can tell the settings
 * were modified.
 */
package org.renvaren.app.builder.common.reader.settings;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public final class AppLaunchSettings {
	private AppLaunchSettings() {}
	
	public static boolean normalizeForContentsMenu(AppLibrary library) {
		boolean modified = false;
		Features features = library.getConfig().getFeatures();
		if (library.hasContentsScreen() && (features.hasFeature("start-at-reference-always"))) {
			features.setBooleanValue("start-at-reference-always", false);
			modified = true;
		}
		return modified;
	}
}
