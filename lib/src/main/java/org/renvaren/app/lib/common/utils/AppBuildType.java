/*
 * Enumerates build kinds, each tied to a text key. A static block fills a text-to-constant HashMap
 * once at class load, and fromString looks text up there.
 */
package org.renvaren.app.lib.common.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AppBuildType {
    DEFAULT("default"),
    ANDROID_APK("android-apk"),
    ANDROID_APP_BUNDLE("android-app-bundle"),
    ANDROID_APP_ASSETS("android-app-assets"),
    ASSET_PACKAGE("asset-package"),
    PWA_DATA("pwa-data"),
    PWA_PREVIEW("pwa-preview");

    private final String mText;
    private static final Map<String, AppBuildType> mLookup = new HashMap<String, AppBuildType>();

    static
    {
        for (AppBuildType t: EnumSet.allOf(AppBuildType.class))
        {
            mLookup.put(t.getText(), t);
        }
    }

    private AppBuildType(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public static AppBuildType fromString(String text)
    {
        AppBuildType result = (text != null) ? mLookup.get(text) : null;
        // The lookup is case-sensitive, so null, an unknown key or "Android-APK" all yield
        // ANDROID_APK, not DEFAULT.
        return result != null ? result : ANDROID_APK;
    }
}
