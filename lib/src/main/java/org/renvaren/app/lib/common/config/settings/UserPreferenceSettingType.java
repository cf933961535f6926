/*
 * Maps user preference setting types to text keys and back; the static block indexes every
 * constant by getText, and fromString resolves a key through that index.
 */
package org.renvaren.app.lib.common.config.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UserPreferenceSettingType {
    LIST("list"),
    CHECKBOX("checkbox"),
    TIME("time"),
    RESIZE_KEYBOARD("resize-keyboard");

    private String mText;

    private static final Map<String, UserPreferenceSettingType> mlookup = new HashMap<>();

    static {
        for (UserPreferenceSettingType t : EnumSet.allOf(UserPreferenceSettingType.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the UserPreferenceSettingType enum
     * @param text The text value for this setting type
     */
    UserPreferenceSettingType(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Null or any unlisted key returns null, so "resize_keyboard" gives null where
     * "resize-keyboard" gives RESIZE_KEYBOARD.
     */
    public static UserPreferenceSettingType fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }
}
