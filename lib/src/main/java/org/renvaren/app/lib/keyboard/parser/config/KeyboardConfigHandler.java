/*
 * Configuration parser handler for the keyboard app that passes each start and end element
 * straight to ConfigHandler and keeps a typed KeyboardAppDefinition alongside the base definition.
 */
package org.renvaren.app.lib.keyboard.parser.config;

import org.renvaren.app.lib.common.parser.ConfigHandler;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.xml.sax.Attributes;

public class KeyboardConfigHandler extends ConfigHandler
{
    private KeyboardAppDefinition mApp;

    @Override
    protected void onStartElement(String name, Attributes attributes)
    {
        super.onStartElement(name, attributes);
    }

    @Override
    protected void onEndElement(String name, String value)
    {
        super.onEndElement(name, value);
    }

    public KeyboardAppDefinition getApp()
    {
        return mApp;
    }

    /**
     * Stores the definition here and also hands it to the base handler, so both refer to the same
     * object; call this before parsing starts.
     */
    public void setApp(KeyboardAppDefinition value)
    {
        mApp = value;
        setAppDefinition(value);
    }
}
