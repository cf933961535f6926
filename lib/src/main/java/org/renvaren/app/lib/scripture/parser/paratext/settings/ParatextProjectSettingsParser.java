/*
 * Parses a project settings file into the ParatextProjectSettings object supplied through
 * setProjectSettings.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class ParatextProjectSettingsParser extends XmlParser {

    private ParatextProjectSettings mProjSettings;

    public ParatextProjectSettingsParser() {

    }

    @Override
    protected XmlHandler createHandler() {
        // The handler keeps this reference in a final field, so setProjectSettings must be called
        // before the handler is created.
        return new ParatextProjectSettingsHandler(mProjSettings);
    }

    public void setProjectSettings(ParatextProjectSettings projSettings) {
        mProjSettings = projSettings;
    }
}
