/*
 * Resolves XML tag names of the main local settings file to ConfigTag constants. Each constant
 * holds a full tag name and a short alias that may be empty. The static block indexes both names
 * in one map. fromString looks text up there and falls back to UNKNOWN instead of null, so callers
 * can switch on the result without a null check.
 */
package org.renvaren.app.lib.common.parser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/** ConfigTag structures the XML tag settings for the main XML local settings file
 *
 */
public enum ConfigTag {
    /**
     * fromString returns this for null and unmatched text, and it is also found by the literal key
     * "unknown".
     */
    UNKNOWN("unknown", ""),
    ABOUT("about", ""),
    ACCESS_METHODS("access-methods", ""),
    ANALYTICS("analytics", ""),
    ANALYTICS_PROVIDER("analytics-provider", ""),
    ANALYTICS_PARAMETER("analytics-parameter", ""),
    ANDROID_ASSET_PACKS("android-asset-packs", ""),
    ANDROID_SDK("android-sdk", ""),
    ANDROID_DEVELOPER_IDENTIFIER("android-developer-identifier", ""),
    APP_DEFINITION("app-definition", ""),
    APP_NAME("app-name", ""),
    APK_FILENAME("apk-filename", ""),
    AUDIO_SOURCE("audio-source", ""),
    BORDER_IMAGE("border-image", ""),
    BORDER_IMAGES("border-images", ""),
    BRANCH("branch", ""),
    CHANGE("change", ""),
    CHANGES("changes", ""),
    COLOR("color",""),
    COLORS("colors", ""),
    /**
     * The second argument is a short alias; this one and the other non-empty ones ("e", "f", "sd",
     * "t", "tm") resolve to the same constant as their full tag.
     */
    COLOR_MAPPING("color-mapping","cm"),
    COLOR_THEME("color-theme", ""),
    COLOR_SCHEME("color-scheme",""),
    COMPRESSION("compression", ""),
    DEEP_LINKING("deep-linking", ""),
    DESCRIPTION("description", ""),
    DEVICE("device", ""),
    DISPLAY_NAME("display-name", ""),
    DOCUMENT("document", ""),
    EXPIRY("expiry", ""),
    EXPIRY_DATE("expiry-date", ""),
    EXPIRY_DAYS("expiry-days", ""),
    FEED("feed", ""),
    FEATURE("feature", "e"),
    FEATURES("features", ""),
    FILENAME("filename", "f"),
    FONT("font", ""),
    FONT_NAME("font-name", ""),
    FONTS("fonts", ""),
    FOREGROUND("foreground",""),
    FORM("form", ""),
    GOOGLE_PLAY("google-play", ""),
    IMAGE("image",""),
    IMAGES("images",""),
    IPA_APP_TYPE("ipa-app-type", ""),
    IPA_ASSET_FILENAME("ipa-asset-filename", ""),
    IPA_BUNDLE_ID("ipa-bundle-id", ""),
    IPA_CONTAINER_AUDIO("ipa-container-audio", ""),
    IPA_CONTAINER_URL("ipa-container-url", ""),
    IPA_FILENAME("ipa-filename", ""),
    IPA_VERSION("ipa-version", ""),
    INSTALL_LOCATION("install-location", ""),
    INTERFACE_LANGUAGES("interface-languages", ""),
    KEY("key", ""),
    KEYBOARD("keyboard",""),
    LAST_MODIFIED("last-modified", ""),
    LEXICAL_MODEL("lexical-model", ""),
    LINK("link",""),
    LINK_ID("link-id",""),
    LIST_ITEM("list-item",""),
    MENU_ITEM("menu-item",""),
    MENU_ITEMS("menu-items",""),
    META("meta",""),
    MULTIPLE_APKS("multiple-apks", ""),
    NAME("name",""),
    ONBOARDING("onboarding", ""),
    ONBOARDING_SCREEN("onboarding-screen", ""),
    ONBOARDING_SCREEN_IMAGE("onboarding-screen-image", ""),
    PLACEHOLDER("placeholder", ""),
    PLACEMENT("placement",""),
    PUBLISHING("publishing", ""),
    PWA_APP_STORE_LINK("pwa-app-store-link", ""),
    PWA_DESCRIPTION("pwa-description", ""),
    PWA_MANIFEST("pwa-manifest", ""),
    PWA_PLAY_LINK("pwa-play-link", ""),
    PWA_REPOSITORY("pwa-repository", ""),
    PWA_SUB_DIRECTORY("pwa-sub-directory", ""),
    PWA_TEXT("pwa-text", ""),
    SCRIPTURE_EARTH("scripture-earth", ""),
    SECURITY("security", ""),
    SIGNING_IDENTITY("signing-identity", ""),
    SPACE_BAR("space-bar", ""),
    STYLE("style",""),
    STYLES("styles",""),
    STYLE_DECL("style-decl", "sd"),
    /**
     * The key is "sync_options" with an underscore, so fromString("sync-options") returns UNKNOWN.
     */
    SYNC_OPTIONS("sync_options", ""),
    THUMBNAIL("thumbnail", ""),
    TITLE("title",""),
    TRAIT("trait", ""),
    TRANSLATION("translation", "t"),
    TRANSLATION_MAPPING("translation-mapping", "tm"),
    TRANSLATION_MAPPINGS("translation-mappings", ""),
    URI("uri", ""),
    URL("url", ""),
    USER_DETAIL("user-detail", ""),
    VERSION("version", ""),
    VIDEO("video",""),
    VIEWER("viewer", ""),
    WRITING_SYSTEM("writing-system", "");

    private final String mTag;
    private final String mShortTag;

    /**
     * One map holds both full tags and short aliases; if an alias ever equalled another constant's
     * full tag, whichever put runs later in declaration order would win.
     */
    private static final Map<String, ConfigTag> mlookup = new HashMap<>();

    static {
        // EnumSet.allOf walks the constants in declaration order, and by the time the static block
        // runs every constant is built, so getTag and getShortTag already hold their values.
        for (ConfigTag t : EnumSet.allOf(ConfigTag.class)) {
            mlookup.put(t.getTag(), t);
            // Only constants whose short tag passes StringUtils.isNotBlank get a second key, so
            // the empty aliases are not added to the map.
            if (t.hasShortTag()) {
                mlookup.put(t.getShortTag(), t);
            }
        }
    }

    private ConfigTag(String tag, String shortTag) {
        mTag = tag;
        mShortTag = shortTag;
    }

    public String getTag() { return mTag; }
    public String getShortTag() { return mShortTag; }
    public boolean hasShortTag() { return StringUtils.isNotBlank(mShortTag); }
    /**
     * Lookup is exact and case-sensitive: "sd" and "style-decl" both give STYLE_DECL, while
     * "Style-Decl" gives UNKNOWN.
     */
    public static ConfigTag fromString(String text) {
        ConfigTag tag = (text != null) ? mlookup.get(text) : null;
        return (tag != null) ? tag : UNKNOWN;
    }
}
