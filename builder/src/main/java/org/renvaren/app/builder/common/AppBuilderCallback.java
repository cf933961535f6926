/*
 * Callback through which the builder reports messages and warnings to its caller, hands off a
 * build for a platform and build type, and asks how to proceed when an IP check fails; onNewApp
 * does nothing unless overridden.
 */
package org.renvaren.app.builder.common;

import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;

/**
 * Interface for signaling back to the main program
 */
public interface AppBuilderCallback {
	void printMessage(String message);
	void showMessage(String message);
	void displayWarnings(String filename, AppChecker appChecker, BuildWarnings warnings, AppDefinition app);
	default void onNewApp(AppDefinition app) { }
	int buildApp(AppDefinition app, AppPlatform platform, AppBuildType buildVersion, int appElements);
	boolean onIPCheckFailure(AppDefinition app, IPCheckerInfo info);
}
