/*
 * Reads a settings XML file into the Settings object given at construction. Each SettingsHandler
 * it creates is wired to that same object, so parsed values are written straight into it.
 */
package org.renvaren.app.builder.common.settings;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class SettingsParser extends XmlParser {
	private final Settings mSettings;
	
	public SettingsParser(Settings settings) {
		mSettings = settings;
		}

	@Override
	protected XmlHandler createHandler() {
		SettingsHandler newHandler = new SettingsHandler();
		// The handler needs its Settings before parsing starts, because every element branch
		// writes into it.
		newHandler.setSettings(mSettings);
		return newHandler;
	}
	
	public void readFromFile(String settingsFilename) {
		FileManager.parseFile(this, settingsFilename);
	}
}
