/*
 * Lists the analytics back ends, each with a full key and a short prefix. Both strings are
 * registered in one lookup map, so either form resolves to the same constant.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnalyticsProviderType
{
    S3_DIGEST ("s3-digest-analytics", "s3"),
    FCBH_DIGEST ("faith-comes-by-hearing", "fcbh"),
    FIREBASE ("firebase-analytics", "fb"),
    AMPLITUDE ("amplitude-analytics", "amp"),
    MATOMO ("matomo-analytics", "matomo"),
    FACEBOOK ("facebook-analytics", "face"),
    ;

    private final String mText;
    private final String mPrefix;
    private AnalyticsProviderType(String text, String prefix) {
        this.mText = text;
        this.mPrefix = prefix;
    }

    public String getText() {
        return this.mText;
    }

    public String getPrefix() {
        return this.mPrefix;
    }

    /**
     * Accepts either form, so "fb" and "firebase-analytics" both return FIREBASE. Matching is
     * exact and case-sensitive, and null or unknown text returns null.
     */
    public static AnalyticsProviderType fromString(String text) {
        if (text != null) {
            return mLookup.get(text);
        }
        return null;
    }

    private static final Map<String, AnalyticsProviderType> mLookup = new HashMap<String, AnalyticsProviderType>();
    static {
        // populate hashmap
        for (AnalyticsProviderType t : EnumSet.allOf(AnalyticsProviderType.class)) {
            // Each constant adds two keys. All twelve strings are distinct, so no put overwrites
            // another; a new prefix that equals an existing key would silently replace it.
            mLookup.put(t.getText(), t);
            mLookup.put(t.getPrefix(), t);
        }
    }
}
