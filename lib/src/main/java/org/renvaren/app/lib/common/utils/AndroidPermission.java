/*
 * Wraps Android manifest permission strings as constants and maps a full permission string back to
 * its constant through a lookup filled in the static block.
 */
package org.renvaren.app.lib.common.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/* AndroidPermission structures the Android permission strings */
public enum AndroidPermission {
    /**
     * Each text is the full dotted permission name that Android uses, not just the suffix.
     */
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

    /**
     * Keys are the full permission strings from getText, one per constant, filled once when the
     * enum class is initialised.
     */
    private static final Map<String, AndroidPermission> mLookup = new HashMap<>();

    static {
        for (AndroidPermission t : EnumSet.allOf(AndroidPermission.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the AndroidPermission enum
     * @param text The permission string for this AndroidPermission
     */
    AndroidPermission(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Needs the full name: "android.permission.INTERNET" gives INTERNET, but "INTERNET" alone, a
     * permission not listed here, or null gives null.
     */
    public static AndroidPermission fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
