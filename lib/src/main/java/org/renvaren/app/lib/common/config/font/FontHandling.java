/*
 * Records whether GeckoView or the Android WebView is in use, as one boolean where the WebView is
 * simply the inverse. A static helper checks whether a Unicode script is in a fixed set of complex
 * scripts that are likely to need GeckoView. The set is matched by the enum constant's name.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FontHandling {

    public static final boolean GECKOVIEW_AVAILABLE = true;
    public static final int GECKOVIEW_TOTAL_LIBRARY_SIZE_MB = 500;
    public static final int GECKOVIEW_EACH_LIBRARY_SIZE_MB = 150;

    public static final int GECKOVIEW_MIN_SDK_VERSION = 26;         // API Level 26 = Android 8.0
    public static final int KEYMAN_MIN_SDK_VERSION = 16;

    private static final Set<String> SCRIPTS_LIKELY_TO_NEED_GECKOVIEW = new HashSet<>(Arrays.asList(
            "ARABIC", "SYRIAC", "THAANA", "NKO", "MANDAIC",
            "DEVANAGARI", "BENGALI", "GURMUKHI", "GUJARATI", "ORIYA", "TAMIL", "TELUGU", "KANNADA", "MALAYALAM", "SINHALA",
            "THAI", "LAO", "TIBETAN", "MYANMAR", "KHMER", "MONGOLIAN",
            "BUGINESE", "BALINESE", "SUNDANESE", "BATAK", "LEPCHA", "TAI_THAM", "JAVANESE", "CHAM", "TAI_VIET", "MEETEI_MAYEK"));

    private boolean mGeckoViewUsed = false;

    public boolean isGeckoViewUsed() {
        return mGeckoViewUsed;
    }

    public void setGeckoViewUsed(boolean value) {
        mGeckoViewUsed = value;
    }

    public boolean isAndroidWebViewUsed() {
        return !isGeckoViewUsed();
    }

    /**
     * A null script returns false. Otherwise script.name() is looked up, for example
     * Character.UnicodeScript.THAI gives "THAI", which is in the set.
     */
    public static boolean isGeckoViewLikelyNeededForScript(Character.UnicodeScript script) {
        // Matches the script name against the list of scripts likely to need GeckoView
        return script != null && SCRIPTS_LIKELY_TO_NEED_GECKOVIEW.contains(script.name());
    }
}
