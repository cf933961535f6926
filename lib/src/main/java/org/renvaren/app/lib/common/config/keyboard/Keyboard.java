/*
 * Stores a keyboard's descriptive properties as string entries in the map itself, under the key
 * constants, and reads them through getValue, which turns a missing key into "". The package file
 * name, enabled flag, space-bar type, display name and language codes are kept as fields outside
 * the map. Static helpers pull the keyboard id and version out of keyboard JavaScript text with
 * regular expressions. hasRequiredParameters checks that the five core map entries are non-blank.
 */
package org.renvaren.app.lib.common.config.keyboard;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Keyboard extends HashMap<String, String> {

    public static final String PACKAGE_ID = "packageId";
    public static final String LANGUAGE_ID = "langId";
    public static final String LANGUAGE_NAME = "langName";
    public static final String KEYBOARD_ID = "kbId";
    public static final String KEYBOARD_NAME = "kbName";
    public static final String KEYBOARD_VERSION = "version";
    public static final String KEYBOARD_FONT = "font";
    public static final String PACKAGE_CLOUD ="cloud";
    public static final String KEYBOARD_FONT_PREFIX ="font-kb-";
    public static final String JAVASCRIPT_FILENAME = "jsFileName";
    public static final String CUSTOM_HELP_LINK = "CustomHelpLink";
    public static final String SHOW_HELP_NAV_ITEM = "showHelpNavItem";
    private String mPackageFilename;
    private boolean mEnabled = false;
    private KeyboardSpaceBarType mSpacebarType = KeyboardSpaceBarType.KEYBOARD_NAME;
    private String mDisplayName;

    private final LangCodes mLangCodes;

    public Keyboard() {
        mLangCodes = new LangCodes();
    }

    public String getPackageFilename() {
        return mPackageFilename;
    }

    public void setPackageFilename(String filename) {
        mPackageFilename = filename;
    }

    public String getJsFilename() { return getValue(JAVASCRIPT_FILENAME); }
    public void setJsFilename(String filename) { put(JAVASCRIPT_FILENAME, filename); }

    public String getCustomHelpLink() {
        return getValue(CUSTOM_HELP_LINK);
    }
    public boolean hasCustomHelpLink() {
        return StringUtils.isNotBlank(getCustomHelpLink());
    }

    /**
     * A missing or blank entry means true. Otherwise Boolean.parseBoolean accepts only "true",
     * ignoring case, so a value such as "yes" reads as false.
     */
    public boolean isShowHelpNavItem() {
        String value = getValue(SHOW_HELP_NAV_ITEM);
        return (StringUtils.isBlank(value)|| Boolean.parseBoolean(value));
    }
    /**
     * Setting true deletes the key instead of storing "true", so the default of true applies.
     */
    public void setShowHelpNavItem(boolean value) {
        if (value) {
            remove(SHOW_HELP_NAV_ITEM);
        } else {
            put(SHOW_HELP_NAV_ITEM, "false");
        }
    }

    public String getKeyboardId() {
        return getValue(KEYBOARD_ID);
    }
    public boolean hasKeyboardId() {
        return StringUtils.isNotBlank(getKeyboardId());
    }

    public String getKeyboardName() {
        return getValue(KEYBOARD_NAME);
    }
    public boolean hasKeyboardName() {
        return StringUtils.isNotBlank(getKeyboardName());
    }

    public String getKeyboardVersion() {
        return getValue(KEYBOARD_VERSION);
    }
    private boolean hasKeyboardVersion() {
        return StringUtils.isNotBlank(getKeyboardVersion());
    }

    public String getKeyboardFontName() {
        return getValue(KEYBOARD_FONT);
    }
    public boolean hasKeyboardFontName() {
        return StringUtils.isNotBlank(getKeyboardFontName());
    }

    public String getLanguageId() {
        return getValue(LANGUAGE_ID);
    }
    public boolean hasLanguageId() {
        return StringUtils.isNotBlank(getLanguageId());
    }

    public String getLanguageName() {
        return getValue(LANGUAGE_NAME);
    }
    private boolean hasLanguageName() {
        return StringUtils.isNotBlank(getLanguageName());
    }

    public LangCodes getLangCodes() {
        return mLangCodes;
    }

    /**
     * Every map getter goes through this, so callers get "" rather than null for keys that are
     * absent.
     */
    protected String getValue(String key) {
        String result = get(key);
        return (result != null)? result :  "";
    }

    /**
     * Takes the first KI="..." made of letters, digits and underscores. Every occurrence of
     * "Keyboard_" is then removed, not only a leading one. Example: KI="Keyboard_sil_ipa" gives
     * "sil_ipa". Returns "" when there is no match.
     */
    public static String getKeyboardIdFromJs(String js) {
        // Use regex to parse out KI="(\w+)"
        String result = "";
        Pattern pattern = Pattern.compile("KI=\"(\\w+)\"");
        Matcher m = pattern.matcher(js);
        if (m.find()) {
            result = m.group(1);

            // Return value starts with "Keyboard_".  We want to remove it from the return value
            result = result.replace("Keyboard_", "");
        }
        return result;
    }

    /**
     * Takes the first KBVER value made only of digits and dots, for example KBVER="1.0.2" gives
     * "1.0.2". Any other character stops the match, so it returns "".
     */
    public static String getKeyboardVersionFromJs(String js) {
        // Use regex to parse out KBVER="#.#.#"
        String result = "";
        Pattern pattern = Pattern.compile("KBVER=\"([0-9.]+)\"");
        Matcher m = pattern.matcher(js);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }

    /**
     * Id, name, version, language id and language name must all be non-blank. The font, JavaScript
     * file name and package file name are not checked.
     */
    public boolean hasRequiredParameters() {
        return (hasKeyboardId() && hasKeyboardName() && hasKeyboardVersion() &&
                    hasLanguageId() && hasLanguageName());
    }

    public boolean isEnabled() {
        return mEnabled;
    }
    public void setEnabled(boolean value) {
        mEnabled = value;
    }

    public KeyboardSpaceBarType getSpaceBarType() {
        return mSpacebarType;
    }
    public void setSpacebarType(KeyboardSpaceBarType value) {
        mSpacebarType = value;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
    public void setDisplayName(String value) {
        mDisplayName = value;
    }
}
