/*
 * Integer ids for build warnings, grouped by topic into numeric ranges with gaps between them.
 * BuildWarnings stores these ids on each warning and matches, counts and looks up warnings by
 * them, so every value here must stay distinct from all the others.
 */
package org.renvaren.app.builder.common.settings;

public class BuildWarningId {
    /**
     * Ids 1 to 14 cover app identity, the output filename, signing, tool locations and Android
     * settings.
     */
    public static final int BUILD_WARNING_APP_NAME = 1;
    public static final int BUILD_WARNING_PACKAGE = 2;
    public static final int BUILD_WARNING_APK_FILENAME = 3;
    public static final int BUILD_WARNING_SIGNING_KEYSTORE = 4;
    public static final int BUILD_WARNING_SIGNING_KEYSTORE_PASSWORD = 5;
    public static final int BUILD_WARNING_SIGNING_ALIAS = 6;
    public static final int BUILD_WARNING_SIGNING_ALIAS_PASSWORD = 7;
    public static final int BUILD_WARNING_JDK = 8;
    public static final int BUILD_WARNING_ANDROID_SDK = 9;
    public static final int BUILD_WARNING_APP_BUILDER_FOLDER = 10;
    public static final int BUILD_WARNING_ANDROID_PLATFORM = 11;
    public static final int BUILD_WARNING_ANDROID_ICON = 12;
    public static final int BUILD_WARNING_MIN_SDK_VERSION = 13;
    public static final int BUILD_WARNING_BUILD_DIR = 14;

    /**
     * The iOS block starts at 20, which leaves 15 to 19 unassigned.
     */
    public static final int BUILD_WARNING_IOS_SIGNING_IDENTITY = 20;
    public static final int BUILD_WARNING_IOS_PROVISIONING_PROFILE = 21;
    public static final int BUILD_WARNING_IOS_FASTLANE = 22;
    public static final int BUILD_WARNING_IOS_XCODE = 23;

    /**
     * Publishing ids occupy 50 to 53, and the single ids that follow sit at 60, 65, 68 and 69 with
     * gaps between them.
     */
    public static final int BUILD_WARNING_PUBLISH_DETAILS = 50;
    public static final int BUILD_WARNING_PUBLISH_ICON = 51;
    public static final int BUILD_WARNING_PUBLISH_FEATURE_GRAPHIC = 52;
    public static final int BUILD_WARNING_PUBLISH_SCREENSHOTS = 53;

    public static final int BUILD_WARNING_FONT = 60;

    public static final int BUILD_WARNING_INTERFACE_LANGUAGE = 65;

    public static final int BUILD_WARNING_ABOUT = 68;

    public static final int BUILD_WARNING_IPA_FILENAME = 69;

    /**
     * Ids 70 to 72 are used here and 73 is unassigned.
     */
    public static final int BUILD_WARNING_ANALYTICS = 70;
    public static final int BUILD_WARNING_FIREBASE = 71;
    public static final int BUILD_WARNING_SECURITY = 72;

    /**
     * Keyboard and lexical-model ids run from 74 to 79, then the last one jumps to 83, so a new id
     * in this area must avoid 80 to 82 as well as 83.
     */
    public static final int BUILD_WARNING_KEYBOARD_FILE_MISSING = 74;
    public static final int BUILD_WARNING_KEYBOARD_PARAMETERS = 75;
    public static final int BUILD_WARNING_LEXICAL_MODEL_FILE_MISSING = 76;
    public static final int BUILD_WARNING_LEXICAL_MODEL_PARAMETERS = 77;
    public static final int BUILD_WARNING_LEXICAL_MODEL_NO_MATCHING_KEYBOARD_LANGUAGE = 78;
    public static final int BUILD_WARNING_KEYBOARD_JS_FILE_MISSING = 79;
    public static final int BUILD_WARNING_LEXICAL_MODEL_JS_FILE_MISSING = 83;

    /**
     * Video ids 80 to 82 sit numerically between keyboard id 79 and lexical-model id 83, even
     * though they are declared after both.
     */
    public static final int BUILD_WARNING_VIDEO_SOURCE = 80;
    public static final int BUILD_WARNING_VIDEO_THUMBNAIL = 81;
    public static final int BUILD_WARNING_VIDEO_URL = 82;

    /**
     * Audio ids take 84 to 87, the first free values above 83.
     */
    public static final int BUILD_WARNING_AUDIO_SOURCE = 84;
    public static final int BUILD_WARNING_MISSING_AUDIO_TIMING_FILE = 85;
    public static final int BUILD_WARNING_MISSING_AUDIO_FILE = 86;
    public static final int BUILD_WARNING_MISSING_FROM_AUDIO_FOLDER = 87;

    /**
     * Ids 90 to 96 are used here, and 97 to 100 are unassigned.
     */
    public static final int BUILD_WARNING_DEEP_LINKING = 90;
    public static final int BUILD_WARNING_APPLE_ID = 91;
    public static final int BUILD_WARNING_GECKOVIEW = 92;
    public static final int BUILD_WARNING_CONTAINER_URL_MISSING = 93;
    public static final int BUILD_WARNING_ASSET_FILENAME_MISSING = 94;
    public static final int BUILD_WARNING_NOT_ASSET_PACKAGE = 95;
    public static final int BUILD_WARNING_BUNDLE_ID = 96;

    /**
     * The PWA block runs from 101 to 107.
     */
    public static final int BUILD_WARNING_PWA_LOCATION_FOLDER = 101;
    public static final int BUILD_WARNING_PWA_BOOK_COLLECTION_LANG_TAG = 102;
    public static final int BUILD_WARNING_PWA_BOOK_COLLECTION_ID = 103;
    public static final int BUILD_WARNING_PWA_BOOK_ID_LENGTH = 104;
    public static final int BUILD_WARNING_PWA_BOOK_ID_PATTERN = 105;
    public static final int BUILD_WARNING_PWA_SUB_DIRECTORY = 106;
    public static final int BUILD_WARNING_PWA_BOOK_ENCRYPTED = 107;

    /**
     * 108 is the highest id, so the next free value above all the others is 109.
     */
    public static final int BUILD_WARNING_CONTRIBUTE_FIREBASE_URL = 108;
}
