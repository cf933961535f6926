/*
 * Copies the text of each closing element into the project settings under that element's exact
 * name, so a flat settings file becomes name-value pairs.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class ParatextProjectSettingsHandler extends XmlHandler {

    private final ParatextProjectSettings mProjSettings;

    public ParatextProjectSettingsHandler(ParatextProjectSettings projSettings) {
        mProjSettings = projSettings;
    }

    /**
     * Nothing is taken from start tags, so attributes are ignored.
     */
    @Override
    protected void onStartElement(String elementName, Attributes attributes) {}

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        String currentTag = elementName;

        // The root ScriptureText element is skipped so that the root does not become a setting
        // itself.
        if (!currentTag.equals("ScriptureText")) {
            mProjSettings.setValue(currentTag, elementValue);
        }
    }
}
