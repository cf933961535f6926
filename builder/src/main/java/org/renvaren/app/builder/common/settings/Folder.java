/*
 * A named path setting: a fixed key taken from the constants below, plus a value that starts empty
 * and is stored trimmed, so setValue(" tools ") keeps "tools". Folders keeps a list of these and
 * finds each one by its exact name.
 */
package org.renvaren.app.builder.common.settings;

public class Folder {

    // List of folder names
    public static final String JDK = "jdk";
    /**
     * The keys are plain strings, some dotted and some hyphenated, and Folders matches them with
     * equals, so the exact spelling of each constant matters.
     */
    public static final String ANDROID_SDK = "android.sdk";

    public static final String FASTLANE = "fastlane";

    public static final String APP_BUILDER = "app.builder";
    public static final String APK_OUTPUT = "apk.output";
    public static final String IPA_OUTPUT = "ipa.output";
    public static final String SIM_OUTPUT = "sim.output";
    public static final String GRADLE_CACHE = "gradle.cache";
    /**
     * The stored key is "app.def", which does not follow the constant's name, so saved settings
     * are found only by that text.
     */
    public static final String APP_PROJECTS = "app.def";

    public static final String REPOSITORY = "repository";
    public static final String EPUB_OUTPUT = "epub.output";
    public static final String HTML_OUTPUT = "html.output";
    public static final String PWA_OUTPUT = "pwa.output";
    public static final String CONVERT_AUDIO = "convert.audio";

    public static final String BUILD = "build";

    public static final String MAPPINGS = "mappings";
    public static final String VERSES = "verses";
    public static final String FONTS = "fonts";

    public static final String KEYMAN = "keyman";

    public static final String KEYSTORE = "keystore";

    public static final String PROVISIONING_PROFILE = "provisioning-profile";

    public static final String AUDIO = "audio";
    public static final String AUDIO_TIMING = "audio-timing";
    public static final String BOOKS = "books";
    public static final String BOOK_COLLECTIONS = "book-collections";
    public static final String CONTENTS = "contents";
    public static final String IMAGES = "images";
    public static final String LEXICON = "lexicon";
    public static final String PHRASES_OUTPUT = "phrases";
    public static final String TIMINGS_OUTPUT = "timings";
    public static final String STRING_TRANSLATIONS = "string-translations";
    public static final String DOWNLOADS = "downloads";

    public static final String ANALYTICS = "analytics";
    public static final String PLACEMENTS = "placements";
    public static final String PLANS = "plans";
    public static final String VIDEO = "video";

    public static final String THEMES = "themes";
    public static final String HTML = "html";

    public static final String SONGS = "songs";
    public static final String QUIZ = "quiz";

    // Program folders
    public static final String AENEAS = "aeneas";
    /**
     * The program-folder keys start here, and DIDO has the same text as the DIDO mode text in
     * AeneasProgramMode.
     */
    public static final String DIDO = "dido";
    public static final String ESPEAK = "espeak";
    public static final String LIBREOFFICE = "libreoffice";

    public static final String SLIDESHOWS = "slideshows";

    public static final String PWA_REPO = "pwa-repo";

    /**
     * The name is fixed at construction and only the value can change.
     */
    private final String mName;
    private String mValue;

    public Folder(String name){
        mName = name;
        // Starts empty rather than null, so callers of getValue can test its length without a null
        // check.
        mValue = "";
    }

    public String getName() { return mName; }
    public String getValue() { return mValue; }
    /**
     * value must not be null, since trim is called on it.
     */
    public void setValue(String value) { mValue = value.trim(); }
}
