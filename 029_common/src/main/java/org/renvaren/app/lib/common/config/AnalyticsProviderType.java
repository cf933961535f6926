/*
 * Maps analytics providers to two strings each, a long text name and a short prefix, and parses
 * either string back to a provider through one shared static lookup table.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * enumeration for analytics providers
 */
public enum AnalyticsProviderType {
    S3_DIGEST("s3-digest-analytics", "s3"),
    FCBH_DIGEST("faith-comes-by-hearing", "fcbh"),
    FIREBASE("firebase-analytics", "fb"),
    AMPLITUDE("amplitude-analytics", "amp"),
    FACEBOOK("facebook-analytics", "face");

    /**
     * Filled when the class loads, with both the text and the prefix of every constant as keys, so
     * fromString("fb") and fromString("firebase-analytics") both return FIREBASE; an unknown
     * string returns null.
     */
    private static final Map<String, AnalyticsProviderType> mLookup = new HashMap<String, AnalyticsProviderType>();
    static {
        for (AnalyticsProviderType t : EnumSet.allOf(AnalyticsProviderType.class)) {
            mLookup.put(t.getText(), t);
            mLookup.put(t.getPrefix(), t);
        }
    }

    private final String mText;
    private final String mPrefix;

    AnalyticsProviderType(String text, String prefix) {
        mText = text;
        mPrefix = prefix;
    }

    public String getText() {
        return mText;
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * parses text into an enum
     *
     * @param text
     * @return
     */
    public static AnalyticsProviderType fromString(String text) {
        if(text != null) {
            return mLookup.get(text);
        }
        return null;
    }

}
