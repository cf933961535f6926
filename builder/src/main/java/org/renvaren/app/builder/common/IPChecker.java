/*
 * Holds an app and settings but checks nothing: verifyAppIP always returns true without using the
 * callback, and no book collection counts as restricted.
 */
package org.renvaren.app.builder.common;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class IPChecker {

	private final AppDefinition mApp;
	private final Settings mSettings;

	public IPChecker(AppDefinition app, Settings settings) {
		mApp = app;
		mSettings = settings;
	}

	public boolean verifyAppIP(AppBuilderCallback callback) {
		// no IP checking is done here

		return true;
	}

	protected org.renvaren.app.builder.common.settings.Settings getSettings() {
		return mSettings;
	}

	public boolean isRestrictedBookCollection(String bookCollection) {
		return false;
	}

}
