package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the possible install locations for the app
 */
public enum AppInstallLocation {

    // install location types
    AUTO("auto"),
    PREFER_EXTERNAL("preferExternal"),
    INTERNAL_ONLY("internalOnly");


    /**
     * Maps each text value to its constant; matching is case-sensitive, for example
     * "preferExternal".
     */
    private static final Map<String, AppInstallLocation> mLookup = new HashMap<String, AppInstallLocation>();
    static {
        for (AppInstallLocation t : EnumSet.allOf(AppInstallLocation.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private final String mText;

    AppInstallLocation(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * parses text into an enum
     *
     * @param text
     * @return
     */
    public static AppInstallLocation fromString(String text) {
        if(text != null) {
            return mLookup.get(text);
        }
        return null;
    }
}
