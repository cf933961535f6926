/*
 * Supplies default feature key/value pairs and writes them into a Features object, chosen by which
 * AppBuilderProgram is in use. The main and book-collection tables hold rows of program tag, key
 * and value. A row is copied only when its tag string contains the letter for the current program:
 * "S" for any program other than RAB, "R" for RAB. The public entry points differ in three ways:
 * where the program comes from (the Config or a parameter), whether rows go through add or
 * addOrModify, and whether a new Features is created or an existing one is filled. The EPUB table
 * has no program tag and is copied whole. The static tables are only read, so the methods can be
 * called in any order.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.media.StorageLocation;

public class DefaultFeatures {

    public static final int DEFAULT_STORY_IMAGE_MAX_HEIGHT = 45;

    // First column: programs the feature applies to ("S" = SAB, "R" = RAB)
    private static final String[][] DEFAULT_FEATURES =
            {
                    {"SR", "app-layout-direction", "ltr"},
                    {"SR", "search", "true"},
                    {"SR", "search-input-buttons", "true"},
                    {"SR", "search-whole-words-show", "true"},
                    {"SR", "search-whole-words-default", "true"},
                    {"SR", "search-accents-show", "false"},
                    {"SR", "search-accents-default", "false"},
                    {"SR", "search-accents-to-remove", "\\u0300 \\u0301 \\u0302 á>a à>a è>e é>e"},
                    {"SR", "start-at-reference", ""},
                    {"SR", "start-at-reference-always", "false"},
                    {"SR", "splash-screen", "false"},
                    {"SR", "splash-screen-duration", "800"},
                    {"SR", "splash-screen-ios", "false"},
                    {"SR", "splash-screen-duration-ios", "800"},
                    {"S-", "annotation-bookmarks", "true"},
                    {"S-", "annotation-notes", "true"},
                    {"S-", "annotation-highlights", "true"},
                    {"S-", "annotation-share", "true"},
                    {"S-", "annotation-share-email", ""},
                    {"S-", "annotation-share-subject", ""},
                    {"S-", "annotation-max-select", "20"},
                    {"-R", "annotation-bookmarks", "false"},
                    {"-R", "annotation-notes", "false"},
                    {"-R", "annotation-highlights", "false"},
                    {"-R", "annotation-share", "false"},
                    {"S-", "history", "true"},
                    {"-R", "history", "false"},
                    {"SR", "book-select", "list"},
                    {"SR", "book-group-titles", "true"},
                    {"S-", "book-show-glossary", "true"},
                    {"SR", "book-swipe-between-books", "true"},
                    {"SR", "pinch-zoom", "true"},
                    {"SR", "text-size-min", "10"},
                    {"SR", "text-size-max", "60"},
                    {"SR", "full-screen-double-tap", "true"},
                    {"SR", "text-font-size-slider", "true"},
                    {"SR", "text-line-height-slider", "true"},
                    {"SR", "audio-allow-turn-on-off", "true"},
                    {"SR", "audio-turn-on-at-startup", "false"},
                    {"SR", "audio-phrase-end-chars", ". ? ! : ; ,"},
                    {"SR", "audio-goto-next-chapter", "true"},
                    {"SR", "audio-goto-next-book", "false"},
                    {"SR", "audio-pause-on-phone-call", "true"},
                    {"SR", "audio-search-all", "true"},
                    {"SR", "audio-storage-location", StorageLocation.MEDIA_STORE.getText()},
                    {"SR", "audio-storage-location-webm", StorageLocation.APP_SPECIFIC.getText()},
                    {"SR", "audio-no-media-file", "false"},
                    {"SR", "audio-seekbar-style", AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO.getText()},
                    {"SR", "audio-highlight-phrase", "true"},
                    {"SR", "audio-speed", "1.0"},
                    {"SR", "audio-access-method", MediaAccessMethod.DOWNLOAD.getText()},
                    {"SR", "audio-download-mode", DownloadMode.ALWAYS_PROMPT.getText()},
                    {"SR", "audio-play-button-size", PlayPauseButtonSize.NORMAL.getText()},
                    {"SR", "audio-play-button-style", PlayPauseButtonStyle.ARROW.getText()},
                    {"SR", "audio-repeat-mode-button", "true"},
                    {"SR", "audio-repeat-mode-hint", "true"},
                    {"SR", "audio-sleep-timer-button", "true"},
                    {"SR", "audio-repeat-selection-button", "true"},
                    {"SR", "audio-repeat-selection-wait-time", "2000"},
                    {"SR", "audio-download-manager", "true"},
                    {"S-", "text-select-play-audio", "true"},
                    {"-R", "text-select-play-audio", "false"},
                    {"SR", "video-allow-fullscreen", "true"},
                    {"SR", "video-show-titles", "true"},
                    {"SR", "video-full-screen-width", "true"},
                    {"SR", "video-youtube-related-same-channel", "true"},
                    {"SR", "video-access-method", MediaAccessMethod.STREAM.getText()},
                    {"SR", "video-storage-location", StorageLocation.APP_SPECIFIC.getText()},
                    {"S-", "show-chapter-numbers", "true"},
                    {"S-", "show-verse-numbers", "true"},
                    {"S-", "chapter-number-format", "drop-cap"},
                    {"SR", "verse-layout", "paragraphs"},
                    {"S-", "wj-enabled", "false"},
                    {"SR", "show-red-letters", "true"},
                    {"SR", "show-glossary-words", "true"},
                    {"SR", "show-illustrations", "false"},
                    {"SR", "zoom-illustrations", "true"},
                    {"SR", "resize-illustrations", "true"},
                    {"SR", "resize-illustrations-width", "480"},
                    {"SR", "backgrounds-crop", "true"},
                    {"SR", "backgrounds-resize", "true"},
                    {"SR", "backgrounds-resize-width", "1080"},
                    {"S-", "scripture-refs-display", "popup"},
                    {"S-", "scripture-refs-display-from-popup", "popup"},
                    {"SR", "show-chapter-number-on-app-bar", "true"},
                    {"SR", "show-chapter-selector", "true"},
                    {"S-", "show-chapter-selector-after-book", "true"},
                    {"S-", "show-chapter-next-previous-buttons", "true"},
                    {"S-", "show-verse-selector", "true"},
                    {"SR", "display-images-in-bible-text", "normal"},
                    {"SR", "display-videos-in-bible-text", "normal"},
                    {"S-", "show-single-border-two-panes", "true"},
                    {"-R", "show-chapter-numbers", "false"},
                    {"-R", "show-verse-numbers", "false"},
                    {"-R", "chapter-number-format", "none"},
                    {"-R", "show-chapter-selector-after-book", "false"},
                    {"-R", "show-verse-selector", "false"},
                    {"S-", "hide-empty-verses", "true"},
                    {"SR", "hide-empty-chapters", "true"},
                    {"S-", "hide-verse-number-1", "true"},
                    {"S-", "verse-of-the-day", "false"},
                    {"S-", "verse-of-the-day-default", "false"},
                    {"S-", "verse-of-the-day-time", "12:00"},
                    {"S-", "verse-of-the-day-christmas-date", "default"},
                    {"S-", "verse-of-the-day-easter-date", "western"},
                    {"S-", "verse-of-the-day-book-collection", ""},
                    {"S-", "verse-of-the-day-style", "default"},
                    {"SR", "daily-reminder", "false"},
                    {"SR", "daily-reminder-default", "false"},
                    {"SR", "daily-reminder-time", "07:30"},
                    {"S-", "text-on-image", "false"},
                    {"S-", "text-on-image-video", "false"},
                    {"S-", "text-on-image-watermark-width", "20"},
                    {"S-", "text-on-image-watermark-margin", "1"},
                    {"S-", "text-on-image-watermark-position", "bottom-right"},
                    {"S-", "layout-config-change-nav-drawer-menu", "true"},
                    {"S-", "layout-config-change-toolbar-button", "true"},
                    {"S-", "layout-config-change-viewer-button", "true"},
                    {"S-", "layout-config-first-launch", "false"},
                    {"S-", "compare-versions", "true"},
                    {"SR", "security-prevent-screenshots", "false"},
                    {"SR", "settings-app-layout-direction", "false"},
                    {"SR", "settings-book-selection", "true"},
                    {"SR", "settings-interface-language", "true"},
                    {"S-", "settings-red-letters", "false"},
                    {"SR", "settings-daily-reminder", "false"},
                    {"SR", "settings-daily-reminder-time", "false"},
                    {"S-", "settings-verse-of-the-day", "false"},
                    {"S-", "settings-verse-of-the-day-time", "false"},
                    {"S-", "settings-verse-of-the-day-book-collection", "false"},
                    {"SR", "settings-display-images-in-bible-text", "true"},
                    {"SR", "settings-display-videos-in-bible-text", "true"},
                    {"SR", "settings-show-border", "true"},
                    {"S-", "settings-verse-numbers", "true"},
                    {"S-", "settings-verse-layout", "true"},
                    {"S-", "settings-verse-selection", "true"},
                    {"S-", "settings-glossary-links", "true"},
                    {"SR", "settings-audio-highlight-phrase", "true"},
                    {"SR", "settings-audio-speed", "true"},
                    {"SR", "settings-audio-download-mode", "true"},
                    {"SR", "settings-audio-access-method", "true"},
                    {"SR", "settings-video-access-method", "true"},
                    {"SR", "settings-keep-screen-on", "true"},
                    {"SR", "settings-share-usage-data", "true"},
                    {"SR", "share-app-link", "false"},
                    {"SR", "share-download-app-link", "false"},
                    {"SR", "share-download-app-link-url", ""},
                    {"SR", "share-apk-file", "true"},
                    {"SR", "settings-resize-keyboard", "true"},
                    {"S-", "user-accounts", "false"},
                    {"S-", "user-account-data-deletion-url", ""},
            };

    /**
     * EPUB defaults use a two-column layout (key, value) with no program tag, so every row applies
     * to every program; addDefaultEpubFeatures is the only reader and indexes them as [0] and [1].
     */
    private static final String[][] DEFAULT_EPUB_FEATURES =
            {
                    {"epub-toc-book-names", "true"},
                    {"epub-toc-chapter-numbers", "false"},
                    {"epub-toc-section-headings", "false"},
                    {"epub-toc-section-heading-references", "false"},
                    {"epub-chapter-index", "false"},
            };

    /**
     * Book-collection defaults share the three-column layout of DEFAULT_FEATURES and the same tag
     * filter. They are read only by addDefaultBookCollectionFeatures, which never uses
     * addOrModify.
     */
    private static final String[][] DEFAULT_BOOK_COLLECTION_FEATURES =
            {
                    {"SR", "show-scripture-refs", "true"},
                    {"SR", "ref-chapter-verse-separator", ":"},
                    {"SR", "ref-verse-range-separator", "-"},
                    {"SR", "ref-verse-list-separator", ","},
                    {"SR", "ref-chapter-range-separator", "—"},
                    {"SR", "ref-chapter-list-separator", ";"},
                    {"SR", "ref-extra-material", ""},
                    {"S-", "ref-parse-introductions", "false"},
                    {"S-", "ref-parse-glossary", "false"},
                    {"SR", "show-footnotes", "true"},
                    {"SR", "footnote-caller-type", "default"},
                    {"SR", "footnote-caller-symbol", ""},
                    {"SR", "footnote-caller-no-caller-to-auto", "true"},
                    {"SR", "show-cross-refs", "true"},
                    {"SR", "crossref-caller-type", "default"},
                    {"SR", "crossref-caller-symbol", ""},
                    {"SR", "crossref-caller-no-caller-to-auto", "true"},
                    {"SR", "numerals-type", "default"},
                    {"SR", "bc-allow-copy-text", "true"},
                    {"SR", "bc-allow-long-press-select", "true"},
                    {"SR", "bc-allow-share-text", "true"},
                    {"S-", "bc-allow-text-on-image", "true"},
                    {"S-", "bc-allow-text-on-image-edit-text", "true"},
                    {"S-", "bc-allow-verse-of-the-day", "true"},
                    {"SR", "bc-allow-share-audio", "false"},
                    {"SR", "bc-allow-share-video", "false"},
                    {"SR", "bc-layout-allow-single-pane", "true"},
                    {"S-", "bc-layout-allow-two-pane", "true"},
                    {"S-", "bc-layout-allow-verse-by-verse", "true"},
                    {"SR", "bc-layout-selector-single-pane", "true"},
                    {"S-", "bc-layout-selector-two-pane-1", "true"},
                    {"S-", "bc-layout-selector-two-pane-2", "true"},
                    {"S-", "bc-layout-selector-verse-by-verse-1", "true"},
                    {"S-", "bc-layout-selector-verse-by-verse-2", "true"},
                    {"SR", "bc-layout-restricted", "false"},
                    {"S-", "study-bible-explanatory-text-box", "false"},
                    {"S-", "study-bible-explanatory-text-collapsible", "false"},
                    {"S-", "study-bible-sidebars-collapsible", "true"},
                    {"S-", "study-bible-footnote-keyword-links", "true"},
            };

    /**
     * Fills the config's Features with the defaults for the config's own program through add, not
     * addOrModify. What add does with a key already present is left to Features.
     */
    public static void addDefaultFeatures(Config config) {
        Features features = config.getFeatures();
        // The program comes from the Config itself, so the rows selected always match the program
        // the config was built for.
        DefaultFeatures.addDefaultFeatures(config.getProgram(), features, false);
    }

    /**
     * Unlike addDefaultFeatures(Config), the program comes from the parameter rather than
     * config.getProgram(), and allowModify is true, so each selected row goes through addOrModify.
     * Example: a config whose program is not RAB, called with RAB, receives the "-R" and "SR"
     * rows, such as history=false.
     */
    public static void addOrModifyDefaultFeatures(Config config, AppBuilderProgram program) {
        Features features = config.getFeatures();
        DefaultFeatures.addDefaultFeatures(program, features, true);
    }

    /**
     * Starts from a new, empty Features, so the result holds only the rows selected for the given
     * program and nothing from any existing config.
     */
    public static Features getDefaultFeatures(AppBuilderProgram program) {
        Features features = new Features();
        addDefaultFeatures(program, features, false);
        return features;
    }
    /**
     * Shared worker for the three public main-table entry points. The allowModify flag picks add
     * or addOrModify for every included row, and program picks which rows are included.
     */
    private static void addDefaultFeatures(AppBuilderProgram program, Features features, boolean allowModify) {
        // Only RAB counts as the R program. Every other value, including null (null == RAB is
        // false), makes isSab true and selects the "S" rows.
        boolean isRab = (program == AppBuilderProgram.RAB);
        boolean isSab = !isRab;
        // Rows are visited in table order, which is the order in which they reach Features. Keys
        // split across a pair of rows, such as history, annotation-notes or show-verse-selector,
        // have one "S-" row and one "-R" row, so a single pass yields one value for them per
        // program.
        for (String[] feature : DEFAULT_FEATURES) {
            String programs = feature[0];
            // Worked example: the row {"S-", "history", "true"} with program RAB gives isSab
            // false, and "S-".contains("R") is false, so it is skipped. Its twin {"-R", "history",
            // "false"} passes, so RAB gets history=false. The "-" character matches neither
            // letter, and "SR" rows pass for both programs.
            boolean isFeatureIncluded = (isSab && programs.contains("S")) || (isRab && programs.contains("R"));
            if (isFeatureIncluded) {
                // True only when called from addOrModifyDefaultFeatures; the other two callers
                // pass false.
                if (allowModify) {
                    // Column 1 is the feature key and column 2 its default value; column 0 was
                    // used only for filtering.
                    features.addOrModify(feature[1], feature[2]);
                } else {
                    // Path used when filling a config from its own program and when building a
                    // fresh Features.
                    features.add(feature[1], feature[2]);
                }
            }
        }
    }

    /**
     * Applies the same program filter as the private worker to the book-collection table, but
     * always through add, with no modify variant. As there, a null or any non-RAB program is
     * treated as the S program.
     */
    public static void addDefaultBookCollectionFeatures(AppBuilderProgram program, Features features) {
        boolean isRab = (program == AppBuilderProgram.RAB);
        boolean isSab = !isRab;
        // Example: {"S-", "ref-parse-introductions", "false"} is left out for RAB, while {"SR",
        // "show-footnotes", "true"} is added for both programs.
        for (String[] feature : DEFAULT_BOOK_COLLECTION_FEATURES) {
            String programs = feature[0];
            // Same test as the main table: the tag must contain "S" when the program is not RAB,
            // or "R" when it is RAB.
            boolean isFeatureIncluded = (isSab && programs.contains("S")) || (isRab && programs.contains("R"));
            if (isFeatureIncluded) {
                // Rows are added in table order, and keys come from column 1 and values from
                // column 2, as in the main table.
                features.add(feature[1], feature[2]);
            }
        }
    }

    /**
     * Wraps addDefaultBookCollectionFeatures around a new, empty Features, so the result holds
     * only that program's book-collection defaults.
     */
    public static Features getDefaultBookCollectionFeatures(AppBuilderProgram program) {
        Features features = new Features();
        addDefaultBookCollectionFeatures(program, features);
        return features;
    }

    /**
     * Takes no program argument, so every EPUB row is added whatever program the caller uses. The
     * key is read from index 0 and the value from index 1, unlike the tagged tables, where the key
     * is at index 1.
     */
    public static void addDefaultEpubFeatures(Features features) {
        for (String[] feature : DEFAULT_EPUB_FEATURES) {
            // Uses add rather than addOrModify, so how an existing key is treated depends on
            // Features.add.
            features.add(feature[0], feature[1]);
        }
    }

}
