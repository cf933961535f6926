/*
 * Holds one keyboard package's metadata as a string map keyed by the constants below, and its
 * getters read through getValue so an absent key comes back as an empty string rather than null.
 * The has* checks treat blank values as missing, and hasRequiredParameters combines five of them
 * to decide whether an entry is complete. Two static helpers pull the keyboard id and version out
 * of keyboard JavaScript source by regex. The package filename, enabled flag, space-bar type,
 * display name and language codes live in fields outside the map, so the equality and hashing
 * inherited from HashMap ignore them.
 */
package org.renvaren.app.lib.common.config.keyboard;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Keyboard extends HashMap<String, String>
{
    public final static String PACKAGE_ID = "packageId";
    public final static String LANGUAGE_ID = "langId";
    public final static String LANGUAGE_NAME = "langName";
    public final static String KEYBOARD_ID = "kbId";
    public final static String KEYBOARD_NAME = "kbName";
    public final static String KEYBOARD_VERSION = "version";
    public final static String KEYBOARD_FONT = "font";
    public final static String PACKAGE_CLOUD = "cloud";
    public final static String KEYBOARD_FONT_PREFIX = "font-kb-";
    public final static String JAVASCRIPT_FILENAME = "jsFileName";

    private String mPackageFilename;
    private final LangCodes mLangCodes;
    private boolean mEnabled = false;
    /**
     * Starts as KEYBOARD_NAME until setSpacebarType is called.
     */
    private KeyboardSpaceBarType mSpacebarType = KeyboardSpaceBarType.KEYBOARD_NAME;
    /**
     * Unlike the map-backed getters, getDisplayName returns null until a value is set.
     */
    private String mDisplayName;

    public Keyboard()
    {
        mLangCodes = new LangCodes();
    }

    public String getPackageFilename()
    {
        return mPackageFilename;
    }

    public void setPackageFilename(String filename)
    {
        mPackageFilename = filename;
    }

    public String getJsFilename()
    {
        return getValue(JAVASCRIPT_FILENAME);
    }

    public void setJsFilename(String filename)
    {
        put(JAVASCRIPT_FILENAME, filename);
    }

    public String getKeyboardId()
    {
        return getValue(KEYBOARD_ID);
    }

    public boolean hasKeyboardId()
    {
        return StringUtils.isNotBlank(getKeyboardId());
    }

    public String getKeyboardName()
    {
        return getValue(KEYBOARD_NAME);
    }

    public boolean hasKeyboardName()
    {
        return StringUtils.isNotBlank(getKeyboardName());
    }

    public String getKeyboardVersion()
    {
        return getValue(KEYBOARD_VERSION);
    }

    private boolean hasKeyboardVersion()
    {
        return StringUtils.isNotBlank(getKeyboardVersion());
    }

    public String getKeyboardFontName()
    {
        return getValue(KEYBOARD_FONT);
    }

    public boolean hasKeyboardFontName()
    {
        return StringUtils.isNotBlank(getKeyboardFontName());
    }

    public String getLanguageId()
    {
        return getValue(LANGUAGE_ID);
    }

    public boolean hasLanguageId()
    {
        return StringUtils.isNotBlank(getLanguageId());
    }

    public String getLanguageName()
    {
        return getValue(LANGUAGE_NAME);
    }

    private boolean hasLanguageName()
    {
        return StringUtils.isNotBlank(getLanguageName());
    }
    
    public LangCodes getLangCodes()
    {
        return mLangCodes;
    }

    /**
     * Turns both a missing key and a key mapped to null into "", so callers can call equals on the
     * result without a null check, and the has* methods only need isNotBlank.
     */
    protected String getValue(String key)
    {
        String result = get(key);
        return (result != null) ? result : "";
    }

    /**
     * Takes the first KI="..." made only of letters, digits and underscores, then removes every
     * "Keyboard_" in it: KI="Keyboard_foo" gives "foo". An id with other characters, or no KI at
     * all, leaves "".
     */
    public static String getKeyboardIdFromJs(String js)
    {
        String result = "";

        Pattern pattern = Pattern.compile("KI=\"(\\w+)\"");
        Matcher m = pattern.matcher(js);
        if (m.find())
        {
            result = m.group(1);
            result = result.replace("Keyboard_", "");
        }

        return result;
    }

    /**
     * Accepts only digits and dots: KBVER="1.0.2" gives "1.0.2", while a version with letters or a
     * missing KBVER leaves "".
     */
    public static String getKeyboardVersionFromJs(String js)
    {
        String result = "";

        Pattern pattern = Pattern.compile("KBVER=\"([0-9.]+)\"");
        Matcher m = pattern.matcher(js);
        if (m.find())
        {
            result = m.group(1);
        }

        return result;
    }

    /**
     * All five of id, name, version, language id and language name must be non-blank. The private
     * hasKeyboardVersion and hasLanguageName exist for this check, and LexicalModel overrides it
     * with a shorter set.
     */
    public boolean hasRequiredParameters()
    {
        return hasKeyboardId()
               && hasKeyboardName()
               && hasKeyboardVersion()
               && hasLanguageId()
               && hasLanguageName();
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean value)
    {
        mEnabled = value;
    }

    public KeyboardSpaceBarType getSpaceBarType()
    {
        return mSpacebarType;
    }

    public void setSpacebarType(KeyboardSpaceBarType value)
    {
        mSpacebarType = value;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public void setDisplayName(String value)
    {
        mDisplayName = value;
    }
}
