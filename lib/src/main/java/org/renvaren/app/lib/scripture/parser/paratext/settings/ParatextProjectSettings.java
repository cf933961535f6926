/*
 * Stores a Paratext project's settings as name/value strings in one map whose keys are
 * lower-cased, so setValue and getValue match a name in any letter case. Each typed getter reads
 * one fixed setting name through getValue, and the ISO code getter also strips trailing colons. A
 * setting never set reads as null until setValue adds it, and clear removes every entry.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import java.util.HashMap;
import java.util.Map;

public class ParatextProjectSettings {
    public static final String SETTING_NAME = "Name";
    public static final String SETTING_FULL_NAME = "FullName";
    public static final String SETTING_LANGUAGE = "Language";
    public static final String SETTING_LANGUAGE_ISO_CODE = "LanguageIsoCode";
    public static final String SETTING_VERSIFICATION = "Versification";

    // Setting names are stored lower-cased so lookups are case-insensitive.
    private final Map<String, String> mPtSettings = new HashMap<String, String>();

    public void clear() {
        mPtSettings.clear();
    }

    public boolean isEmpty() {
        return mPtSettings.isEmpty();
    }

    public String getValue(String name) {
        // A null name throws NullPointerException from toLowerCase rather than returning null.
        return mPtSettings.get(name.toLowerCase());
    }

    public String getName() {
        return getValue(SETTING_NAME);
    }

    public String getFullName() {
        return getValue(SETTING_FULL_NAME);
    }

    public String getLanguage() {
        return getValue(SETTING_LANGUAGE);
    }

    /**
     * Returns the LanguageIsoCode setting with any trailing colons removed,
     * or null if it is not set.
     */
    public String getLanguageIsoCode() {
        return removeTrailingColons(getValue(SETTING_LANGUAGE_ISO_CODE));
    }

    public String getVersification() {
        return getValue(SETTING_VERSIFICATION);
    }

    public void setValue(String name, String value) {
        // Setting "NAME" after "Name" replaces the earlier value, since both map to the key
        // "name".
        mPtSettings.put(name.toLowerCase(), value);
    }

    private String removeTrailingColons(String value) {
        String trimedValue = value;
        if (trimedValue != null) {
            // Removes one colon per pass, so "en::" becomes "en" and "::" becomes an empty string.
            while (trimedValue.endsWith(":"))
                trimedValue = trimedValue.substring(0, trimedValue.length() - 1);
        }
        return trimedValue;
    }
}
