/*
 * Copies each element's name and text into the shared ParatextProjectSettings as a key-value pair,
 * skipping only ScriptureText; start elements are ignored.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class ParatextProjectSettingsHandler extends XmlHandler {
	private final ParatextProjectSettings mProjSettings;

	public ParatextProjectSettingsHandler(ParatextProjectSettings projSettings) {
		mProjSettings = projSettings;
	}

	@Override
	protected void onStartElement(String elementName, Attributes atts) {}

	@Override
	protected void onEndElement(String elementName, String elementValue) {
		// A later element with the same name, in any letter case, overwrites the earlier value.
		if (!(elementName.equals("ScriptureText")))
			mProjSettings.setValue(elementName, elementValue);
	}
}
