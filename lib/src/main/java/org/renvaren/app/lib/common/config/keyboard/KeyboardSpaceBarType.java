/*
 * Maps each space-bar label mode to the text stored in configuration and back. The static block
 * fills the text-to-constant lookup once at class load, so fromString is a plain map lookup:
 * "custom" gives CUSTOM_TEXT, while "Custom", unknown text or null give null.
 */
package org.renvaren.app.lib.common.config.keyboard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum KeyboardSpaceBarType
{
    KEYBOARD_NAME("keyboard-name"),
    LANGUAGE_NAME("language-name"),
    CUSTOM_TEXT("custom"),
    BLANK("blank");

    private final String mText;

    private static final Map<String, KeyboardSpaceBarType> mLookup;

    static
    {
        mLookup = new HashMap<String, KeyboardSpaceBarType>();
        for (KeyboardSpaceBarType t : EnumSet.allOf(KeyboardSpaceBarType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    private KeyboardSpaceBarType(String text)
    {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    public static KeyboardSpaceBarType fromString(String text)
    {
        return (text != null) ? mLookup.get(text) : null;
    }

}
