/*
 * Maps the element names used in config files to enum constants, each holding a long tag and an
 * optional short tag. When the class loads, a static block registers every constant in one HashMap
 * under its long tag. When hasShortTag is true, the constant is also registered under its short
 * tag, so fromString can resolve either spelling with a single lookup. Text that is null or absent
 * from the map resolves to UNKNOWN rather than null, so callers can switch on the result without a
 * null check.
 */
package org.renvaren.app.lib.common.parser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum ConfigTag {
    /**
     * Fallback returned by fromString for unmatched text; its own tag "unknown" also maps here.
     */
    UNKNOWN("unknown", ""),
    ABOUT("about", ""),
    ACCESS_METHODS("access-methods", ""),
    ANALYTICS("analytics", ""),
    ANALYTICS_PROVIDER("analytics-provider", ""),
    ANALYTICS_PARAMETER("analytics-parameter", ""),
    ANDROID_SDK("android-sdk", ""),
    APP_DEFINITION("app-definition", ""),
    APP_NAME("app-name", ""),
    APK_FILENAME("apk-filename", ""),
    AUDIO_SOURCE("audio-source", ""),
    BORDER_IMAGE("border-image", ""),
    BORDER_IMAGES("border-images", ""),
    BRANCH("branch", ""),
    CHANGE("change", ""),
    CHANGES("changes", ""),
    COLOR("color", ""),
    COLORS("colors", ""),
    /**
     * A non-empty second argument gives a short alias: fromString("cm") and
     * fromString("color-mapping") both return COLOR_MAPPING.
     */
    COLOR_MAPPING("color-mapping", "cm"),
    COLOR_THEME("color-theme", ""),
    COLOR_SCHEME("color-scheme", ""),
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
    FOREGROUND("foreground", ""),
    FORM("form", ""),
    GOOGLE_PLAY("google-play", ""),
    IMAGE("image", ""),
    IMAGES("images", ""),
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
    KEYBOARD("keyboard", ""),
    LEXICAL_MODEL("lexical-model", ""),
    LINK("link", ""),
    LINK_ID("link-id", ""),
    LIST_ITEM("list-item", ""),
    MENU_ITEM("menu-item", ""),
    MENU_ITEMS("menu-items", ""),
    META("meta", ""),
    MULTIPLE_APKS("multiple-apks", ""),
    NAME("name", ""),
    PLACEMENT("placement", ""),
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
    STYLE("style", ""),
    STYLES("styles", ""),
    STYLE_DECL("style-decl", "sd"),
    SYNC_OPTIONS("sync_options", ""),
    THUMBNAIL("thumbnail", ""),
    TITLE("title", ""),
    TRAIT("trait", ""),
    TRANSLATION("translation", "t"),
    TRANSLATION_MAPPING("translation-mapping", "tm"),
    TRANSLATION_MAPPINGS("translation-mappings", ""),
    URI("uri", ""),
    URL("url", ""),
    USER_DETAIL("user-detail",""),
    VERSION("version", ""),
    VIDEO("video", ""),
    VIEWER("viewer", ""),
    WRITING_SYSTEM("writing-system", "");
    
    private final String mTag;
    private final String mShortTag;
    
    ConfigTag(String tag, String shortTag) {
        mTag = tag;
        mShortTag = shortTag;
    }

    public String getTag() {
        return mTag;
    }

    public String getShortTag() {
        return mShortTag;
    }
    
    /**
     * Decides whether the static block adds the short tag as a second lookup key; most constants
     * pass an empty string as their short tag.
     */
    public boolean hasShortTag() {
        return StringUtils.isNotBlank(mShortTag);
    }
    
    /**
     * Filled once by the static block below. Static initializers run in textual order, so this
     * declaration must stay above that block or the map would still be null when the block fills
     * it.
     */
    private static final Map<String, ConfigTag> mlookup = new HashMap<>();

    static {
        for(ConfigTag t : EnumSet.allOf(ConfigTag.class)) {
            // Keys are exact strings, and a later put with the same key would replace the earlier
            // entry; none of the short tags here equals any long tag.
            mlookup.put(t.getTag(), t);
            if (t.hasShortTag())
                mlookup.put(t.getShortTag(), t);
        }
    }

    /**
     * Lookup is case-sensitive: "feature" and "e" give FEATURE, but "Feature" gives UNKNOWN, as
     * does null.
     */
    public static ConfigTag fromString(String text) {
        ConfigTag tag = text != null ? mlookup.get(text) : null;
        return tag != null ? tag : UNKNOWN;
    }
}
