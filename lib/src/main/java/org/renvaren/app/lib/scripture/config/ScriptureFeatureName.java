/*
 * Supplies string constants only, each the key text of one named feature, grouped by comments into
 * areas such as annotations, audio, contents display, HTML export, verse of the day, layouts,
 * reference parsing and EPUB. Values are lower-case hyphenated words, often sharing a prefix per
 * group such as audio-, settings-, ref- or bc-. A constant's name does not always spell the same
 * words as its value, so trace a feature by its string text.
 */
package org.renvaren.app.lib.scripture.config;

/**
 * Declares no methods or instance state; every member is a public static final String, and the
 * default public constructor is left in place.
 */
public class ScriptureFeatureName {

    // annotations
    //
    public static final String ANNOTATION_HIGHLIGHTS = "annotation-highlights";
    public static final String ANNOTATION_NOTES = "annotation-notes";
    /**
     * Annotation keys all use the annotation- prefix, including the share, email, subject and
     * max-select entries.
     */
    public static final String ANNOTATION_BOOKMARKS = "annotation-bookmarks";
    public static final String ANNOTATION_SHARE = "annotation-share";
    public static final String ANNOTATION_SHARE_EMAIL = "annotation-share-email";
    public static final String ANNOTATION_SHARE_SUBJECT = "annotation-share-subject";
    public static final String ANNOTATION_MAX_SELECT = "annotation-max-select";

    // book chapter
    //
    public static final String HISTORY = "history";
    /**
     * Value is book-select, which differs from PREF_BOOK_SELECTION's book-selection in
     * ScripturePrefs and from SETTINGS_BOOK_SELECTION's settings-book-selection below, so the
     * three are separate keys.
     */
    public static final String BOOK_SELECTION = "book-select";
    public static final String BOOK_GROUP_TITLES = "book-group-titles";
    public static final String BOOK_SHOW_GLOSSARY = "book-show-glossary";
    public static final String BOOK_SWIPE_BETWEEN_BOOKS = "book-swipe-between-books";
    /**
     * HISTORY and the two start-at-reference keys sit in the book chapter group without a book-
     * prefix; the -always key is a string of its own.
     */
    public static final String START_AT_REFERENCE = "start-at-reference";
    public static final String START_AT_REFERENCE_ALWAYS = "start-at-reference-always";

    // audio
    //
    public static final String AUDIO_ALLOW_TURN_ON_OFF = "audio-allow-turn-on-off";
    /**
     * Every audio key here starts with audio-, while the audio keys under Settings put a settings-
     * prefix in front.
     */
    public static final String AUDIO_TURN_ON_AT_STARTUP = "audio-turn-on-at-startup";
    public static final String AUDIO_PHRASE_END_CHARS = "audio-phrase-end-chars";
    public static final String AUDIO_GOTO_NEXT_CHAPTER = "audio-goto-next-chapter";
    public static final String AUDIO_GOTO_NEXT_BOOK = "audio-goto-next-book";
    public static final String AUDIO_PAUSE_ON_PHONE_CALL = "audio-pause-on-phone-call";
    public static final String AUDIO_SEEKBAR_STYLE = "audio-seekbar-style";
    /**
     * Same text as ScripturePrefs.PREF_AUDIO_HIGHLIGHT_PHRASE; SETTINGS_AUDIO_HIGHLIGHT_PHRASE is
     * the prefixed counterpart.
     */
    public static final String AUDIO_HIGHLIGHT_PHRASE = "audio-highlight-phrase";
    public static final String AUDIO_PLAY_BUTTON_SIZE = "audio-play-button-size";
    public static final String AUDIO_PLAY_BUTTON_STYLE = "audio-play-button-style";
    public static final String AUDIO_REPEAT_MODE_BUTTON = "audio-repeat-mode-button";
    public static final String AUDIO_REPEAT_MODE_HINT = "audio-repeat-mode-hint";
    public static final String AUDIO_REPEAT_SELECTION_BUTTON = "audio-repeat-selection-button";
    public static final String AUDIO_REPEAT_SELECTION_WAIT_TIME = "audio-repeat-selection-wait-time";

    // contents display
    //
    public static final String TEXT_SELECT_PLAY_AUDIO = "text-select-play-audio";
    public static final String SHOW_CHAPTER_NUMBERS = "show-chapter-numbers";
    public static final String SHOW_VERSE_NUMBERS = "show-verse-numbers";
    /**
     * Same text as ScripturePrefs.PREF_VERSE_LAYOUT.
     */
    public static final String VERSE_LAYOUT = "verse-layout";
    /**
     * The value says format, not position: chapter-number-format.
     */
    public static final String CHAPTER_NUMBER_POSITION = "chapter-number-format";
    public static final String SHOW_RED_LETTERS = "show-red-letters";
    public static final String SHOW_GLOSSARY_WORDS = "show-glossary-words";
    public static final String SHOW_FOOTNOTES = "show-footnotes";
    public static final String SHOW_CROSS_REFS = "show-cross-refs";
    public static final String SHOW_SCRIPTURE_REFS = "show-scripture-refs";
    /**
     * The value is show-chapter-number-on-app-bar, which is longer than the constant name.
     */
    public static final String SHOW_CHAPTER_ON_APP_BAR = "show-chapter-number-on-app-bar";

    // verse selector
    //
    public static final String SHOW_CHAPTER_SELECTOR = "show-chapter-selector";
    /**
     * The chapter, verse and in-book selector keys use show- like the display keys above, and the
     * after-book variant is a key of its own.
     */
    public static final String SHOW_CHAPTER_SELECTOR_AFTER_BOOK = "show-chapter-selector-after-book";
    public static final String SHOW_VERSE_SELECTOR = "show-verse-selector";
    public static final String SHOW_IN_BOOK_SELECTOR = "show-in-book-selector";

    // scripture references
    //
    public static final String SCRIPTURE_REFS_DISPLAY = "scripture-refs-display";
    /**
     * The from-popup variant is its own key, distinct from scripture-refs-display.
     */
    public static final String SCRIPTURE_REFS_DISPLAY_FROM_POPUP = "scripture-refs-display-from-popup";

    // book style
    //
    public static final String SHOW_BORDER_INTRODUCTION = "show-border-intro";

    // html export
    //
    public static final String WORDS_OF_JESUS_ENABLED = "wj-enabled";
    /**
     * Same text as ScripturePrefs.PREF_DISPLAY_IMAGES_IN_BIBLE_TEXT, and the videos key below
     * likewise; the settings- prefixed forms appear under Settings.
     */
    public static final String DISPLAY_IMAGES_IN_BIBLE_TEXT = "display-images-in-bible-text";
    public static final String DISPLAY_VIDEOS_IN_BIBLE_TEXT = "display-videos-in-bible-text";
    /**
     * The hide keys, like WORDS_OF_JESUS_ENABLED above with its value wj-enabled, sit in the html
     * export group; wj-marked under Miscellaneous is a different key.
     */
    public static final String HIDE_EMPTY_VERSES = "hide-empty-verses";
    public static final String HIDE_EMPTY_CHAPTERS = "hide-empty-chapters";
    public static final String HIDE_VERSE_NUMBER_1 = "hide-verse-number-1";
    /**
     * Footnote and cross-reference callers use matching triples of type, symbol and
     * no-caller-to-auto keys that differ only by the footnote- or crossref- prefix.
     */
    public static final String FOOTNOTE_CALLER_TYPE = "footnote-caller-type";
    public static final String FOOTNOTE_CALLER_SYMBOL = "footnote-caller-symbol";
    public static final String FOOTNOTE_CALLER_NO_CALLER_TO_AUTO = "footnote-caller-no-caller-to-auto";
    public static final String CROSSREF_CALLER_TYPE = "crossref-caller-type";
    public static final String CROSSREF_CALLER_SYMBOL = "crossref-caller-symbol";
    public static final String CROSSREF_CALLER_NO_CALLER_TO_AUTO = "crossref-caller-no-caller-to-auto";
    /**
     * Export keys share the export-html- prefix; the audio path pair and the three pwa keys are
     * distinct strings.
     */
    public static final String EXPORT_HTML_AUDIO_PATH_TYPE = "export-html-audio-path-type";
    public static final String EXPORT_HTML_AUDIO_PATH = "export-html-audio-path";
    public static final String EXPORT_HTML_PWA = "export-html-pwa";
    public static final String EXPORT_HTML_PWA_NAME = "export-html-pwa-name";
    public static final String EXPORT_HTML_PWA_SHORT_NAME = "export-html-pwa-short-name";

    // Verse of the Day
    //
    public static final String VERSE_OF_THE_DAY = "verse-of-the-day";
    /**
     * Verse of the day keys all extend verse-of-the-day, which is also the exact text of
     * ScripturePrefs.PREF_VERSE_OF_THE_DAY, as are the -time and -book-collection keys.
     */
    public static final String VERSE_OF_THE_DAY_DEFAULT = "verse-of-the-day-default";
    public static final String VERSE_OF_THE_DAY_TIME = "verse-of-the-day-time";
    public static final String VERSE_OF_THE_DAY_EASTER_DATE = "verse-of-the-day-easter-date";
    public static final String VERSE_OF_THE_DAY_CHRISTMAS_DATE = "verse-of-the-day-christmas-date";
    public static final String VERSE_OF_THE_DAY_BOOK_COLLECTION = "verse-of-the-day-book-collection";
    public static final String VERSE_OF_THE_DAY_STYLE = "verse-of-the-day-style";

    // Daily Reminder
    //
    public static final String DAILY_REMINDER = "daily-reminder";
    /**
     * daily-reminder and daily-reminder-time also match ScripturePrefs keys word for word; the
     * -default key has no counterpart there.
     */
    public static final String DAILY_REMINDER_DEFAULT = "daily-reminder-default";
    public static final String DAILY_REMINDER_TIME = "daily-reminder-time";

    // Text on Image
    //
    public static final String TEXT_ON_IMAGE = "text-on-image";
    /**
     * Text-on-image keys extend text-on-image; the video key and the three watermark keys for
     * width, margin and position are separate entries.
     */
    public static final String TEXT_ON_IMAGE_VIDEO = "text-on-image-video";
    public static final String TEXT_ON_IMAGE_WATERMARK_WIDTH = "text-on-image-watermark-width";
    public static final String TEXT_ON_IMAGE_WATERMARK_MARGIN = "text-on-image-watermark-margin";
    public static final String TEXT_ON_IMAGE_WATERMARK_POSITION = "text-on-image-watermark-position";

    // Layout Configuration
    //
    public static final String LAYOUT_CONFIG_CHANGE_USING_NAV_DRAWER_MENU = "layout-config-change-nav-drawer-menu";
    /**
     * The constant names contain USING but the values drop it, for example
     * layout-config-change-toolbar-button.
     */
    public static final String LAYOUT_CONFIG_CHANGE_USING_TOOLBAR_BUTTON = "layout-config-change-toolbar-button";
    public static final String LAYOUT_CONFIG_CHANGE_USING_VIEWER_BUTTON = "layout-config-change-viewer-button";
    public static final String LAYOUT_CONFIG_FIRST_LAUNCH = "layout-config-first-launch";

    // Settings
    //
    public static final String SETTINGS_BOOK_SELECTION = "settings-book-selection";
    /**
     * Settings keys put settings- in front of a feature-like name, for example
     * settings-verse-of-the-day beside verse-of-the-day above.
     */
    public static final String SETTINGS_RED_LETTERS = "settings-red-letters";
    public static final String SETTINGS_VERSE_NUMBERS = "settings-verse-numbers";
    public static final String SETTINGS_VERSE_LAYOUT = "settings-verse-layout";
    public static final String SETTINGS_VERSE_SELECTION = "settings-verse-selection";
    public static final String SETTINGS_AUDIO_HIGHLIGHT_PHRASE = "settings-audio-highlight-phrase";
    public static final String SETTINGS_AUDIO_SPEED = "settings-audio-speed";
    public static final String SETTINGS_AUDIO_AUTOMATIC_DOWNLOAD = "settings-audio-automatic-download";
    /**
     * The value ends in glossary-links, not glossary-words, unlike SHOW_GLOSSARY_WORDS and
     * ScripturePrefs.PREF_GLOSSARY_WORDS.
     */
    public static final String SETTINGS_GLOSSARY_WORDS = "settings-glossary-links";
    public static final String SETTINGS_DISPLAY_IMAGES_IN_BIBLE_TEXT = "settings-display-images-in-bible-text";
    public static final String SETTINGS_DISPLAY_VIDEOS_IN_BIBLE_TEXT = "settings-display-videos-in-bible-text";
    public static final String SETTINGS_DAILY_REMINDER = "settings-daily-reminder";
    public static final String SETTINGS_DAILY_REMINDER_TIME = "settings-daily-reminder-time";
    public static final String SETTINGS_VERSE_OF_THE_DAY = "settings-verse-of-the-day";
    public static final String SETTINGS_VERSE_OF_THE_DAY_TIME = "settings-verse-of-the-day-time";
    public static final String SETTINGS_VERSE_OF_THE_DAY_BOOK_COLLECTION = "settings-verse-of-the-day-book-collection";
    /**
     * Sits in the Settings group but has no settings- prefix.
     */
    public static final String STORY_IMAGE_MAX_HEIGHT = "story-image-max-height";

    // Miscellaneous
    //
    public static final String WORDS_OF_JESUS_MARKED = "wj-marked";

    // Scripture reference Parsing
    //
    public static final String REF_CHAPTER_VERSE_SEPARATOR = "ref-chapter-verse-separator";
    /**
     * Five separator keys cover chapter-verse, verse range, verse list, chapter range and chapter
     * list, each named ref-...-separator.
     */
    public static final String REF_VERSE_RANGE_SEPARATOR = "ref-verse-range-separator";
    public static final String REF_VERSE_LIST_SEPARATOR = "ref-verse-list-separator";
    public static final String REF_CHAPTER_RANGE_SEPARATOR = "ref-chapter-range-separator";
    public static final String REF_CHAPTER_LIST_SEPARATOR = "ref-chapter-list-separator";
    public static final String REF_EXTRA_MATERIAL = "ref-extra-material";
    /**
     * Extra-material and the two parse keys, for introductions and glossary, share the ref- prefix
     * with the separators but are not separators.
     */
    public static final String REF_PARSE_INTRODUCTIONS = "ref-parse-introductions";
    public static final String REF_PARSE_GLOSSARY = "ref-parse-glossary";

    // Book chapter Context menu (long press)
    //
    public static final String BC_ALLOW_COPY_TEXT = "bc-allow-copy-text";
    /**
     * Context menu keys use the short bc- prefix with allow- after it; the text-on-image edit-text
     * key is separate from bc-allow-text-on-image.
     */
    public static final String BC_ALLOW_LONG_PRESS_SELECT = "bc-allow-long-press-select";
    public static final String BC_ALLOW_SHARE_TEXT = "bc-allow-share-text";
    public static final String BC_ALLOW_SHARE_AUDIO = "bc-allow-share-audio";
    public static final String BC_ALLOW_SHARE_VIDEO = "bc-allow-share-video";
    public static final String BC_ALLOW_TEXT_ON_IMAGE = "bc-allow-text-on-image";
    public static final String BC_ALLOW_TEXT_ON_IMAGE_EDIT_TEXT = "bc-allow-text-on-image-edit-text";
    public static final String BC_ALLOW_VERSE_OF_THE_DAY = "bc-allow-verse-of-the-day";

    // Layouts
    //
    public static final String BC_LAYOUT_ALLOW_SINGLE_PANE = "bc-layout-allow-single-pane";
    /**
     * There is one allow key for each layout mode that LayoutsConfig seeds: single pane, two pane
     * and verse by verse.
     */
    public static final String BC_LAYOUT_ALLOW_TWO_PANE = "bc-layout-allow-two-pane";
    public static final String BC_LAYOUT_ALLOW_VERSE_BY_VERSE = "bc-layout-allow-verse-by-verse";

    /**
     * Selector keys number the panes: one for single pane, and -1 and -2 for both two pane and
     * verse by verse, while ScripturePrefs keeps three verse-by-verse bc keys.
     */
    public static final String BC_LAYOUT_SELECTOR_SINGLE_PANE = "bc-layout-selector-single-pane";
    public static final String BC_LAYOUT_SELECTOR_TWO_PANE_1 = "bc-layout-selector-two-pane-1";
    public static final String BC_LAYOUT_SELECTOR_TWO_PANE_2 = "bc-layout-selector-two-pane-2";
    public static final String BC_LAYOUT_SELECTOR_VERSE_BY_VERSE_1 = "bc-layout-selector-verse-by-verse-1";
    public static final String BC_LAYOUT_SELECTOR_VERSE_BY_VERSE_2 = "bc-layout-selector-verse-by-verse-2";

    // Restricted Layout
    //
    public static final String BC_LAYOUT_RESTRICTED = "bc-layout-restricted";

    // Study Bible
    //
    public static final String STUDY_BIBLE_EXPLANATORY_TEXT_BOX = "study-bible-explanatory-text-box";
    /**
     * Study Bible keys share study-bible-; explanatory text has both a box key and a collapsible
     * key, while sidebars have only a collapsible key.
     */
    public static final String STUDY_BIBLE_EXPLANATORY_TEXT_COLLAPSIBLE = "study-bible-explanatory-text-collapsible";
    public static final String STUDY_BIBLE_SIDEBARS_COLLAPSIBLE = "study-bible-sidebars-collapsible";
    public static final String STUDY_BIBLE_FOOTNOTE_KEYWORD_LINKS = "study-bible-footnote-keyword-links";

    // EPUB
    public static final String EPUB_TOC_BOOK_NAMES = "epub-toc-book-names";
    /**
     * EPUB table-of-contents keys cover book names, chapter numbers and section headings under the
     * epub-toc- prefix.
     */
    public static final String EPUB_TOC_CHAPTER_NUMBERS = "epub-toc-chapter-numbers";
    public static final String EPUB_TOC_SECTION_HEADINGS = "epub-toc-section-headings";

}
