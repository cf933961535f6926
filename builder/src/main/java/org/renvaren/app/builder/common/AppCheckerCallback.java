package org.renvaren.app.builder.common;

import org.renvaren.app.lib.common.AppDefinition;

/**
 * Interface for signaling back to the main program
 */
public interface AppCheckerCallback {
	boolean onCheckBeforePublish(AppDefinition app, AppCheckerOptions options);
	void onSaveBeforePublish(AppDefinition app);
}
