/*
 * Adds string keys for stored preferences to whatever CommonPrefs declares, grouped into general
 * display, audio, verse of the day, daily reminder, plans, current display state, layouts, quiz
 * and assistant; it adds no methods or state.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.CommonPrefs;

public class ScripturePrefs  extends CommonPrefs {
    // general
    public static final String PREF_CURRENT_BOOK = "book";
    public static final String PREF_CURRENT_CHAPTER = "chapter";
    /**
     * The value book-selection differs from the feature key book-select in ScriptureFeatureName,
     * so the two are not interchangeable.
     */
    public static final String PREF_BOOK_SELECTION = "book-selection";
    public static final String PREF_RED_LETTERS = "red-letters";
    public static final String PREF_VERSE_NUMBERS = "verse-numbers";
    /**
     * Several keys here, such as verse-layout, audio-highlight-phrase and verse-of-the-day-time,
     * have the same text as a ScriptureFeatureName constant.
     */
    public static final String PREF_VERSE_LAYOUT = "verse-layout";
    public static final String PREF_VERSE_SELECTION = "verse-selection";
    public static final String PREF_INTERFACE_LANGUAGE = "interface-language";
    public static final String PREF_GLOSSARY_WORDS = "glossary-words";
    public static final String PREF_DISPLAY_IMAGES_IN_BIBLE_TEXT = "display-images-in-bible-text";
    public static final String PREF_DISPLAY_VIDEOS_IN_BIBLE_TEXT = "display-videos-in-bible-text";

    // audio
    public static final String PREF_AUDIO_HIGHLIGHT_PHRASE = "audio-highlight-phrase";
    public static final String PREF_AUDIO_SPEED = "audio-speed";
    public static final String PREF_AUDIO_DOWNLOAD_MODE = "audio-download-mode";

    // verse of the day
    public static final String PREF_VERSE_OF_THE_DAY = "verse-of-the-day";
    public static final String PREF_VERSE_OF_THE_DAY_TIME = "verse-of-the-day-time";
    public static final String PREF_VERSE_OF_THE_DAY_BOOK_COLLECTION = "verse-of-the-day-book-collection";

    // daily reminder
    public static final String PREF_DAILY_REMINDER = "daily-reminder";
    public static final String PREF_DAILY_REMINDER_TIME = "daily-reminder-time";

    // plans
    public static final String PREF_PLAN_FOR_NOTIFICATION = "plan-for-notification";

    // current display state
    public static final String PREF_CURRENT_CONTENTS_FONT_SIZE = "contents-font-size";
    public static final String PREF_CURRENT_LAYOUT = "current-layout";

    // layouts
    public static final String PREF_LAYOUT_SINGLE_BC = "layout-single-bc";
    /**
     * Single pane has one bc key, two pane has two and verse by verse has three, while
     * ScriptureFeatureName has only two verse-by-verse selector keys.
     */
    public static final String PREF_LAYOUT_TWO_PANE_BC1 = "layout-two-pane-bc1";
    public static final String PREF_LAYOUT_TWO_PANE_BC2 = "layout-two-pane-bc2";
    /**
     * These suffixes match the size-portrait and size-landscape features that LayoutsConfig seeds
     * at 60 for the two-pane layout.
     */
    public static final String PREF_LAYOUT_TWO_PANE_SIZE_PORTRAIT = "layout-two-pane-size-portrait";
    public static final String PREF_LAYOUT_TWO_PANE_SIZE_LANDSCAPE = "layout-two-pane-size-landscape";
    public static final String PREF_LAYOUT_VERSE_BY_VERSE_BC1 = "layout-verse-by-verse-bc1";
    public static final String PREF_LAYOUT_VERSE_BY_VERSE_BC2 = "layout-verse-by-verse-bc2";
    public static final String PREF_LAYOUT_VERSE_BY_VERSE_BC3 = "layout-verse-by-verse-bc3";

    // quiz
    public static final String PREF_QUIZ_AUDIO = "quiz-audio";

    // assistant
    public static final String PREF_ASSISTANT_USER = "assistant-user";

}
