/*
 * Gives a fixed set of Android permission identifiers type-safe constants and converts in both
 * directions. Each constant keeps its full permission string, which getText returns. A map built
 * once when the class loads lets fromString turn a string back into its constant.
 */
package org.renvaren.app.lib.common.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

// Rather than hard-code these Android permissions as strings, we use a
// type-safe enumeration.

public enum AndroidPermission {
    ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE"),
    INTERNET("android.permission.INTERNET"),
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE"),
    READ_MEDIA_AUDIO("android.permission.READ_MEDIA_AUDIO"),
    READ_MEDIA_IMAGES("android.permission.READ_MEDIA_IMAGES"),
    READ_MEDIA_VIDEO("android.permission.READ_MEDIA_VIDEO"),
    RECEIVE_BOOT_COMPLETED("android.permission.RECEIVE_BOOT_COMPLETED"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    SCHEDULE_EXACT_ALARM("android.permission.SCHEDULE_EXACT_ALARM"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    VIBRATE("android.permission.VIBRATE"),
    WAKE_LOCK("android.permission.WAKE_LOCK");

    private final String mText;
    AndroidPermission(final String text) {
        mText = text;
    }
    public String getText() { return mText; }

    // Create a reverse lookup hash map
    private static final Map<String, AndroidPermission> mLookup = new HashMap<>();
    static {
        // Enum constants are created before this static block runs, so every constant is
        // registered; all texts differ, so no entry overwrites another.
        for (AndroidPermission t : EnumSet.allOf(AndroidPermission.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * The match is exact and case-sensitive; null input or an unlisted string such as
     * "android.permission.CAMERA" yields null.
     */
    public static AndroidPermission fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
