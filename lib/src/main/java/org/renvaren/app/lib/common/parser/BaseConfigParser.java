package org.renvaren.app.lib.common.parser;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Base for app config parsers: holds the app definition to fill, the Android version the app
 * runs on and the builder program doing the reading, for the handler the subclass creates.
 */
public abstract class BaseConfigParser extends XmlParser {
	private AppDefinition mAppDefinition;
	/**
	 * Empty rather than null until set, unlike the app definition and builder program, which start
	 * null.
	 */
	private String mAndroidVersion = "";
	private AppBuilderProgram mBuilderProgram;

	public AppDefinition getAppDefinition() {
		return mAppDefinition;
	}

	public void setAppDefinition(AppDefinition appDefinition) {
		mAppDefinition = appDefinition;
	}

	public String getAndroidVersion() {
		return mAndroidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		mAndroidVersion = androidVersion;
	}

	public AppBuilderProgram getBuilderProgram() {
		return mBuilderProgram;
	}

	public void setBuilderProgram(AppBuilderProgram builderProgram) {
		mBuilderProgram = builderProgram;
	}
}
