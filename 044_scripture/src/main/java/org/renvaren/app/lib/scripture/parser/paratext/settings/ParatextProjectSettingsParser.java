/*
 * Gives the XML parser a settings handler bound to the object from setProjectSettings; the setter
 * must run first, since the handler keeps the reference it was given.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class ParatextProjectSettingsParser extends XmlParser {
	private ParatextProjectSettings mProjSettings;

	@Override
	protected XmlHandler createHandler() {
		return new ParatextProjectSettingsHandler(mProjSettings);
	}

	public void setProjectSettings(ParatextProjectSettings projSettings) {
		mProjSettings = projSettings;
	}
}
