/*
 * Loads and manages the reader's data. It reads the app configuration, user preferences, layout
 * choices, books, chapters, glossaries and song indexes from asset files, and it keeps reading
 * history, verse-of-the-day lookups, the word search index and chapter resources in files and
 * SQLite. loadLibrary sets the order at startup: configuration, font size, preferences, layout,
 * the first book, the glossary and, with a splash screen, the chapters to show first. All of this
 * state lives in the shared AppLibrary, which is fetched lazily from the application. Display
 * writers are given this object as their callback, so they can ask for books and chapters that are
 * not loaded yet.
 */
package org.renvaren.app.android.scripture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.SQLiteDatabaseHelper;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.android.scripture.audio.MediaFileManager;
import org.renvaren.app.android.scripture.audio.ReaderMediaFileFinder;
import org.renvaren.app.android.scripture.components.SynchronizeWithServerTask;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.FactoryCommon;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.LoadContentsResult;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryItem;
import org.renvaren.app.lib.scripture.history.HistoryParser;
import org.renvaren.app.lib.scripture.history.HistoryWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookChapterVerse;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.References;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.resources.ResourceItems;
import org.renvaren.app.lib.scripture.search.SearchWord;
import org.renvaren.app.lib.scripture.search.SearchWordDatabaseBuilder;
import org.renvaren.app.lib.scripture.search.SearchWordLocations;
import org.renvaren.app.lib.scripture.search.SearchWords;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.DisplayWriterCallback;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * This class manages the data needed for the application.  This class is
 * responsible for loading and managing the library.
 *
 */
public class DataManager extends CommonDataManager implements DisplayWriterCallback {

    /**
     * Fetched from the application on first use by getLibrary; most code reads it through
     * getLibrary so that the first access fills it.
     */
    private AppLibrary mLibrary;
    /**
     * Set from the constructor's context by a cast, so the context passed in must be the
     * ReaderApplication itself; any other Context type throws ClassCastException.
     */
    private final ReaderApplication mApplication;
    private MediaFileManager mMediaFileManager;
    private ReaderMediaFileFinder mMediaFileFinder;
    /**
     * Set true by the three-argument parseGlossary and reset to false by loadLibrary when a
     * glossary book is reloaded; the no-argument parseGlossary does nothing while it is true.
     */
    private boolean mParsedGlossary = false;

    /**
     * Joined with the app files folder by getHistoryFolder and then with HISTORY_FILENAME, giving
     * the history file path.
     */
    private static final String HISTORY_FOLDER = "history";
    private static final String HISTORY_FILENAME = "history.xml";

    /**
     * Values for the loadMatchingChapters argument: true also loads the same chapter number in the
     * other book collections of the current layout; false loads only the given collection and its
     * book tabs.
     */
    static public final boolean LOAD_MATCHING_CHAPTERS = true;
    static public final boolean LOAD_JUST_THIS_CHAPTER = false;

    public DataManager(Context context) {
        super(context);
        mApplication = (ReaderApplication)context;
    }

    /**
     * The AppLibrary doubles as the app definition, both for the base class and for the media file
     * finder created in getMediaFileFinder.
     */
    protected AppDefinition getAppDefinition() {
        return getLibrary();
    }

    /**
     * The configuration must load first, because font size, preferences and layout all read it and
     * its success gates book loading; initFontSize, readUserPreferences and initLayout still run
     * after a failed load, but each of them does nothing when there is no Config.
     */
    public boolean loadLibrary() {
        AppLibrary library = getLibrary();
        // Only an already populated library is cleared, so a second call starts from scratch
        // instead of adding to the collections from the first load.
        if (library.hasBookCollection()) {
            library.clear();
        }
        boolean success = loadConfig();
        Config config = getConfig();
        initFontSize(library, config);
        readUserPreferences();
        initLayout();
        Book book = null;
        Book glossaryBook = null;
        BookCollection bc = library.getCurrentBookCollection();
        if (success) {
            // Uses the saved book id from preferences, so on a restart this is normally the book
            // the user last had open.
            book = getBookToShowFirst();
            if (book != null) {
                success = loadBook(bc, book);
            }
            else if (mustHaveBooks()) {
                // A missing first book is an error only when the app has books to show; for a
                // radio station app, loadLibrary continues and succeeds without one.
                success = false;
                setErrorMessage("No book found");
            }
        }
        if (success) {
            // The glossary is loaded with every chapter, and the flag is cleared so that glossary
            // words are parsed again for the newly loaded library.
            glossaryBook = bc.getGlossaryBook();
            if (glossaryBook != null) {
                mParsedGlossary = false;
                success = loadBookAndAllChapters(bc, glossaryBook);
            }
        }

        // Pre-building happens only with the splash-screen feature. The glossary is parsed before
        // the chapters are prepared, so that glossary words can already be found when the chapter
        // HTML is built.
        if (success && config != null && config.hasFeature("splash-screen")) {
            // prepare current chapter and next chapter, etc. so they are ready to display
            DisplayWriter writer = getDisplayWriter();
            parseGlossary(bc, glossaryBook, writer);
            prepareChapters(writer, bc, book);
        }
        return success;
    }

    /**
     * The configured font size is initialised first and is then replaced by the first book
     * collection's default text size when that size is positive; a value of zero or less leaves
     * the configured size unchanged.
     */
    private void initFontSize(AppLibrary library, Config config) {
        if (config != null) {
            config.initFontSize();
            if (library.hasBookCollection()) {
                // a default text size in the first book collection overrides the configured font size
                int fontSize = library.getFirstBookCollection().getStylesInfo().getDefaultTextSize();
                if (fontSize > 0) {
                    config.setFontSize(fontSize);
                }
            }
        }
    }

    /**
     * loadLibrary uses this to decide whether having no first book counts as a failure.
     */
    private boolean mustHaveBooks() {
        // a radio station app does not need books
        return !getLibrary().hasRadioStation();
    }

    /**
     * Each saved preference replaces the item list of its layout only when its first collection id
     * is non-blank. For example, a blank layout-two-pane-bc1 with a saved bc2 leaves the
     * configured two-pane items and sizes untouched.
     */
    private void initLayout() {
        Config config = getConfig();
        if (config != null) {
            SharedPreferences prefs = getSharedPreferences();
            // initialize layout config from user preferences
            String singleBc = prefs.getString("layout-single-bc", "");
            if (StringUtils.isNotBlank(singleBc)) {
                LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
                // The configured list is cleared before the saved id is added, so the layout holds
                // only the user's choice and not a mix of both lists.
                lc.getItems().clear();
                lc.getItems().add(singleBc);
            }
            String twoPaneBc1 = prefs.getString("layout-two-pane-bc1", "");
            String twoPaneBc2 = prefs.getString("layout-two-pane-bc2", "");
            if (StringUtils.isNotBlank(twoPaneBc1)) {
                LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
                lc.getItems().clear();
                lc.getItems().add(twoPaneBc1);
                // The second pane is added only when it was saved, so a two-pane layout can end up
                // with a single item.
                if (StringUtils.isNotBlank(twoPaneBc2)) {
                    lc.getItems().add(twoPaneBc2);
                }

                // -1 is the 'never saved' marker; any saved value of 0 or more, including 0,
                // overrides the configured pane size for that orientation.
                int portraitSize = prefs.getInt("layout-two-pane-size-portrait", -1);
                if (portraitSize >= 0) {
                    lc.getFeatures().setIntegerValue("size-portrait", portraitSize);
                }
                int landscapeSize = prefs.getInt("layout-two-pane-size-landscape", -1);
                if (landscapeSize >= 0) {
                    lc.getFeatures().setIntegerValue("size-landscape", landscapeSize);
                }
            }

            String verseByVerseBc1 = prefs.getString("layout-verse-by-verse-bc1", "");
            String verseByVerseBc2 = prefs.getString("layout-verse-by-verse-bc2", "");
            String verseByVerseBc3 = prefs.getString("layout-verse-by-verse-bc3", "");
            // Works like the two-pane case, with up to three collections; the second and third are
            // each added only when non-blank.
            if (StringUtils.isNotBlank(verseByVerseBc1)) {
                LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
                lc.getItems().clear();
                lc.getItems().add(verseByVerseBc1);
                if (StringUtils.isNotBlank(verseByVerseBc2)) {
                    lc.getItems().add(verseByVerseBc2);
                }
                if (StringUtils.isNotBlank(verseByVerseBc3)) {
                    lc.getItems().add(verseByVerseBc3);
                }
            }

            // set the layout
            if (getLibrary().getBookCollections().size() < 2) {
                // only allow single layout if there is only 1 book collection
                config.setLayoutMode(LayoutMode.SINGLE_PANE);
            }
            else {
                // both current-layout and config default layout can be set, so read them
                LayoutMode defaultLayout = config.getLayoutsConfig().getDefaultLayoutMode();
                // The saved current-layout is used, falling back to the configured default layout.
                // A name that is not enabled in the config, such as a saved layout that has since
                // been switched off, is replaced by the first enabled layout.
                String sPref = prefs.getString("current-layout", defaultLayout.getText());
                defaultLayout = LayoutMode.fromString(sPref);
                if (!config.getLayoutsConfig().isLayoutEnabled(defaultLayout)) {
                    // not a valid layout to use
                    defaultLayout = config.getLayoutsConfig().getFirstEnabledLayoutMode();
                }
                config.setLayoutMode(defaultLayout);
            }
            // Must run after the layout mode is set, because the library picks the current book
            // collections for whichever layout is now active.
            getLibrary().initCurrentBookCollectionsForLayout();
        }
    }

    /**
     * Writes the keys that initLayout reads. The caller owns the editor and must apply or commit
     * it for the values to be stored.
     */
    public void saveLayoutPreferences(SharedPreferences.Editor editor) {
        Config config = getConfig();
        if (config != null) {
            editor.putString("current-layout", config.getLayoutMode().getText());
            LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
            if (lc != null && !lc.getItems().isEmpty()) {
                // Only the first item is kept for the single pane; the stored value is the item's
                // collection id, which initLayout later adds back as the only item.
                editor.putString("layout-single-bc", lc.getItems().get(0).getBookCollectionId());
            }
            lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
            if (lc != null) {
                if (!lc.getItems().isEmpty()) {
                    editor.putString("layout-two-pane-bc1", lc.getItems().get(0).getBookCollectionId());
                }
                if (lc.getItems().size() > 1) {
                    editor.putString("layout-two-pane-bc2", lc.getItems().get(1).getBookCollectionId());
                }
                // Both pane sizes are written whenever a two-pane layout config exists, even when
                // the layout has no items.
                int portraitSize = lc.getFeatures().getIntegerValue("size-portrait");
                editor.putInt("layout-two-pane-size-portrait", portraitSize);
                int landscapeSize = lc.getFeatures().getIntegerValue("size-landscape");
                editor.putInt("layout-two-pane-size-landscape", landscapeSize);
            }
            lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
            if (lc != null) {
                if (!lc.getItems().isEmpty()) {
                    editor.putString("layout-verse-by-verse-bc1", lc.getItems().get(0).getBookCollectionId());
                }
                if (lc.getItems().size() > 1) {
                    editor.putString("layout-verse-by-verse-bc2", lc.getItems().get(1).getBookCollectionId());
                }
                // With fewer than three items, bc3 is written as blank, so the next initLayout
                // does not restore a stale third pane; bc2 is written only when a second item
                // exists.
                if (lc.getItems().size() > 2) {
                    editor.putString("layout-verse-by-verse-bc3", lc.getItems().get(2).getBookCollectionId());
                }
                else {
                    editor.putString("layout-verse-by-verse-bc3", "");
                }
            }
        }
    }

    /**
     * Returns null when there is no library yet, and each caller checks for this.
     */
    private Config getConfig() {
        AppLibrary library = getLibrary();
        return (library != null) ? library.getConfig() : null;
    }

    /**
     * Caches the application's library on first call; the result stays null only when the
     * application reference is null.
     */
    public AppLibrary getLibrary() {
        if (mLibrary == null) {
            if (mApplication != null) {
                mLibrary = mApplication.getLibrary();
            }
        }
        return mLibrary;
    }

    /**
     * Builds the chapter to show first, then the next one, then the previous one. For example,
     * chapter 3 prepares 3, 4 and 2, while chapter 1 prepares 1 and 2. Chapter numbers that the
     * book lacks give null and are skipped.
     */
    private void prepareChapters(DisplayWriter writer, BookCollection bc, Book book) {
        if (book != null && !book.getChapters().isEmpty()) {
            int chapterToShow = getChapterNumberToShowFirst(book);
            if (chapterToShow > 0) {
                // get prior chapter and next chapter to prepare
                Chapter chapter = book.getChapter(chapterToShow);
                if (chapter != null) {
                    prepareChapter(writer, bc, book, chapter);
                }
                chapter = book.getChapter(chapterToShow+1);
                if (chapter != null) {
                    prepareChapter(writer, bc, book, chapter);
                }
                if (chapterToShow > 1) {
                    chapter = book.getChapter(chapterToShow-1);
                    if (chapter != null) {
                        prepareChapter(writer, bc, book, chapter);
                    }
                }
            }
            else {
                // no chapter number to show, so prepare the first chapter
                Chapter chapter = book.getChapters().get(0);
                prepareChapter(writer, bc, book, chapter);
                if (book.getChapters().size() > 1) {
                    // also prepare second chapter
                    chapter = book.getChapters().get(1);
                    prepareChapter(writer, bc, book, chapter);
                }
            }
        }
    }

    /**
     * Audio timings for the chapter are loaded before its HTML is built; the HTML returned by the
     * writer is not used here.
     */
    private void prepareChapter(DisplayWriter writer, BookCollection bc, Book book, Chapter chapter) {
        // load the audio timings and prepare the html for the chapter
        getMediaFileManager().loadAudioTimingsForChapter(book, chapter);
        writer.getHtmlForChapter(bc, book, chapter);
    }

    public Book getBookToShowFirst() {
        // The saved id is an empty string when none has been stored, and null when preferences are
        // unavailable; FactoryCommon chooses the book in either case.
        return FactoryCommon.getBookToShowFirst(getLibrary(), getSavedBookId());
    }

    /**
     * A story book always opens at its first chapter. Other books use the saved chapter unless
     * start-at-reference-always is set, and fall back to the config's start chapter when the
     * result is still negative. For example, a saved chapter of 5 gives 5, but with that feature
     * present the config's start chapter is used. The result is -1 when there is no config either.
     */
    public int getChapterNumberToShowFirst(Book book) {
        int chapterNum = -1;
        if (Book.isStoryBook(book)) {
            chapterNum = book.getFirstChapterNumber();
        }
        else {
            if (!hasFeature("start-at-reference-always")) {
                chapterNum = getSavedChapterNumber();
            }
            if (chapterNum < 0) {
                Config config = getConfig();
                if (config != null) {
                    chapterNum = config.getStartChapterNumber();
                }
            }
        }
        return chapterNum;
    }

    /**
     * False when there is no config or it has no feature set, so a missing config reads as every
     * feature being off.
     */
    private boolean hasFeature(String featureName) {
        Features features = (getConfig() != null) ? getConfig().getFeatures() : null;
        return features != null && features.hasFeature(featureName);
    }

    private String getSavedBookId() {
        String result = null;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Gives "" when no book was saved and null when preferences are unavailable;
            // hasSavedBookId treats both as 'none'.
            result = prefs.getString("book", "");
        }
        return result;
    }

    public boolean hasSavedBookId() {
        String savedBookId = getSavedBookId();
        return StringUtils.isNotBlank(savedBookId);
    }

    /**
     * -1 means no saved chapter, which getChapterNumberToShowFirst uses as the cue to fall back to
     * the config's start chapter.
     */
    private int getSavedChapterNumber() {
        int chapterNum = -1;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            chapterNum = prefs.getInt("chapter", -1);
        }
        return chapterNum;
    }

    @Override
    public void readUserPreferences() {
        // Runs the base class preferences first, then copies app-specific settings into the config
        // features.
        super.readUserPreferences();

        SharedPreferences prefs = getSharedPreferences();
        Config config = getConfig();

        // Each setting is read from preferences only when the config enables its matching
        // settings- feature, with the configured value as the default; the preference then
        // overwrites that feature. A feature whose settings- entry is absent keeps its configured
        // value, whatever is stored.
        if (prefs != null && config != null) {
            Features features = config.getFeatures();

            if (features.hasFeature("settings-red-letters")) {
                // Red letters default to on only when both the words-of-Jesus markup and
                // show-red-letters are configured; with either missing, the default is off until
                // the user changes it.
                boolean defaultSetting = features.hasFeature("wj-enabled") &&
                        features.hasFeature("show-red-letters");
                boolean bPref = prefs.getBoolean("red-letters", defaultSetting);
                features.setBooleanValue("show-red-letters", bPref);
            }

            if (features.hasFeature("settings-glossary-links")) {
                boolean bPref = prefs.getBoolean("glossary-words",
                        features.hasFeature("show-glossary-words"));
                features.setBooleanValue("show-glossary-words", bPref);
            }

            if (features.hasFeature("settings-verse-numbers")) {
                boolean bPref = prefs.getBoolean("verse-numbers",
                        features.hasFeature("show-verse-numbers"));
                features.setBooleanValue("show-verse-numbers", bPref);
            }

            if (features.hasFeature("settings-verse-layout")) {
                String sPref = prefs.getString("verse-layout",
                        features.getValue("verse-layout"));
                features.setValue("verse-layout", sPref);
            }

            // border-enabled is always set in the runtime values. It is true unless the
            // settings-show-border feature is on and a show-border preference has actually been
            // stored, in which case the stored value is used. For example, with the setting
            // offered but never touched, the border is enabled even if show-border is not
            // configured.
            if (features.hasFeature("settings-show-border")) {
                if (prefs.contains("show-border")) {
                    boolean bPref = prefs.getBoolean("show-border",
                            features.hasFeature("show-border"));
                    getConfig().getRuntimeValues().putBoolean("border-enabled", bPref);
                }
                else {
                    getConfig().getRuntimeValues().putBoolean("border-enabled", true);
                }
            }
            else {
                getConfig().getRuntimeValues().putBoolean("border-enabled", true);
            }

            if (features.hasFeature("settings-display-images-in-bible-text")) {
                String sPref = prefs.getString("display-images-in-bible-text",
                        features.getValue("display-images-in-bible-text"));
                features.setValue("display-images-in-bible-text", sPref);
            }

            if (features.hasFeature("settings-display-videos-in-bible-text")) {
                String sPref = prefs.getString("display-videos-in-bible-text",
                        features.getValue("display-videos-in-bible-text"));
                features.setValue("display-videos-in-bible-text", sPref);
            }

            if (features.hasFeature("settings-audio-highlight-phrase")) {
                boolean bPref = prefs.getBoolean("audio-highlight-phrase",
                        features.hasFeature("audio-highlight-phrase"));
                features.setBooleanValue("audio-highlight-phrase", bPref);
            }

            if (features.hasFeature("settings-audio-speed")) {
                // The speed is stored as a string, so a saved "1.25" becomes 1.25f; it defaults to
                // "1.0", normal speed, when nothing is saved.
                String valueStr = prefs.getString("audio-speed", "1.0");
                float value = Float.parseFloat(valueStr);
                features.setFloatValue("audio-speed", value);
            }

            if (features.hasFeature("settings-verse-of-the-day")) {
                // The default on/off state comes from a separate -default feature and not from the
                // verse-of-the-day feature itself; the daily reminder below follows the same
                // pattern.
                boolean defaultValue = features.hasFeature("verse-of-the-day-default");
                boolean bPref = prefs.getBoolean("verse-of-the-day", defaultValue);
                features.setBooleanValue("verse-of-the-day", bPref);
            }

            if (features.hasFeature("settings-verse-of-the-day-time")) {
                String valueStr = prefs.getString("verse-of-the-day-time",
                        features.getValue("verse-of-the-day-time"));
                features.setValue("verse-of-the-day-time", valueStr);
            }

            if (features.hasFeature("settings-verse-of-the-day-book-collection")) {
                String valueStr = prefs.getString("verse-of-the-day-book-collection",
                        features.getValue("verse-of-the-day-book-collection"));
                features.setValue("verse-of-the-day-book-collection", valueStr);
            }

            if (features.hasFeature("settings-daily-reminder")) {
                boolean defaultValue = features.hasFeature("daily-reminder-default");
                boolean bPref = prefs.getBoolean("daily-reminder", defaultValue);
                features.setBooleanValue("daily-reminder", bPref);
            }

            if (features.hasFeature("settings-daily-reminder-time")) {
                String valueStr = prefs.getString("daily-reminder-time",
                        features.getValue("daily-reminder-time"));
                features.setValue("daily-reminder-time", valueStr);
            }

            if (features.hasFeature("settings-book-selection")) {
                // The preference key (book-selection) differs from the feature it sets
                // (book-select).
                String sPref = prefs.getString("book-selection",
                        features.getValue("book-select"));
                features.setValue("book-select", sPref);
            }

            if (features.hasFeature("settings-verse-selection")) {
                // The verse-selection preference drives the show-verse-selector feature.
                boolean bPref = prefs.getBoolean("verse-selection",
                        features.hasFeature("show-verse-selector"));
                features.setBooleanValue("show-verse-selector", bPref);
            }
        }
    }

    // interface to display writer

    public DisplayWriter getDisplayWriter() {
        // A new writer is created on each call. Setting this object as its callback lets the
        // writer load books and chapters on demand through loadBookForWriter and
        // loadChapterForWriter.
        DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
        writer.setIllustrationFilenames(getIllustrationFilenames());
        writer.setCssCalcSupport(true);
        writer.setCallback(this);
        return writer;
    }

    public QuizDisplayWriter getQuizDisplayWriter(BookCollection bc, Book book) {
        // Unlike the display writer, the quiz writer gets no callback, so the book it is given is
        // expected to be loaded already.
        QuizDisplayWriter quizWriter = new QuizDisplayWriter(getLibrary(), bc, book);
        quizWriter.setIllustrationFilenames(getIllustrationFilenames());
        return quizWriter;
    }

    @Override
    public void loadBookForWriter(BookCollection bc, Book book) {
        // Called by the display writer when it needs a book; a book that is already loaded is left
        // alone.
        loadBookIfNotAlready(bc, book);
    }

    @Override
    public void loadChapterForWriter(BookCollection bc, Book book, Chapter chapter) {
        // The writer asks for one chapter at a time, so matching chapters in the other layout
        // collections are not loaded here.
        loadChapterIfNotAlready(bc, book, chapter, LOAD_JUST_THIS_CHAPTER);
    }

    public ContentsDisplayWriter getContentsDisplayWriter() {
        // Gets neither illustration filenames nor a callback, unlike the writer from
        // getDisplayWriter.
        ContentsDisplayWriter writer = new ContentsDisplayWriter(getLibrary(), ExportType.APP);
        return writer;
    }

    /**
     * Parse all glossaries if they have not already been parsed so that they
     * can be used for finding glossary words and looking up definitions.
     */
    public void parseGlossary() {
        // Once any glossary has been parsed, including the one parsed by loadLibrary when there is
        // a splash screen, this call does nothing until loadLibrary resets the flag.
        if (!mParsedGlossary) {
            if (getLibrary() != null) {
                for (BookCollection bc : getLibrary().getBookCollections()) {
                    parseGlossary(bc);
                }
            }
        }
    }

    public void parseGlossary(BookCollection bc) {
        // The glossary book and all its chapters are loaded first, if needed, because parsing
        // reads every entry; collections without a glossary are skipped.
        Book glossaryBook = bc.getGlossaryBook();
        if (glossaryBook != null) {
            loadBookAndAllChaptersIfNotAlready(bc, glossaryBook);
            DisplayWriter writer = getDisplayWriter();
            parseGlossary(bc, glossaryBook, writer);
        }
    }

    public void parseGlossary(BookCollection bc, Book glossaryBook, DisplayWriter writer) {
        FactoryCommon.parseGlossary(bc, glossaryBook, writer);
        // The flag is set after any single collection's glossary is parsed.
        mParsedGlossary = true;
    }

    /**
     * Load the configuration file into the library
     */
    public boolean loadConfig() {
        // After the configuration parses, the steps run in order: decrypt its protected values,
        // start analytics if enabled, set the mappings and load the contents from assets. A
        // failure to load contents records an error message but does not change the returned
        // result, which reflects only the configuration parse.
        ConfigParser cfgParser = new ConfigParser();
        Config config = getConfig();
        String filename = getConfigFilename();
        boolean success = parseConfigFile(cfgParser, filename, "App configuration");
        if (success) {
            getFileManager().decryptConfig(getLibrary());
            if (config != null && config.getAnalytics().isEnabled()) {
                mApplication.getAnalyticsManager().initialise(config.getAnalytics(), mApplication);
            }
            FactoryCommon.setMappings(getLibrary());
            loadContentsFromAssetsFile();
        }
        return success;
    }

    /**
     * Returns false in three ways: a blank filename, which sets an error message; a blank file
     * body, which sets none; and an IOException, which sets a message naming the file. Loading and
     * parsing are timed and logged separately.
     */
    private boolean parseConfigFile(ConfigParser cfgParser, String filename, String logInfo) {
        boolean success = false;
        if (StringUtils.isBlank(filename)) {
            setErrorMessage(logInfo + " file not found");
        }
        else {
            long startTime = getCurrentTimeMs();
            String xml = loadStringAndDecrypt(filename);
            logTimeTaken(logInfo + " loaded", startTime);
            startTime = getCurrentTimeMs();
            if (StringUtils.isNotBlank(xml)) {
                try {
                    // getBytes with a named charset can throw UnsupportedEncodingException, a
                    // subclass of IOException, so the catch below also covers it.
                    InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                    try {
                        cfgParser.setLibrary(getLibrary());
                        cfgParser.setAndroidVersion(Build.VERSION.RELEASE);
                        cfgParser.setInputStream(is);
                        cfgParser.parse();
                    }
                    finally {
                        // Closed in finally so the stream is released even when parsing throws.
                        is.close();
                    }
                    success = true;
                    logTimeTaken(logInfo + " completed", startTime);
                }
                catch (IOException e) {
                    setErrorMessage("Could not process " + logInfo + ": " + filename);
                }
            }
        }
        return success;
    }

    public void loadAllBookDetailsConfig() {
        // Reads the field directly, so getLibrary must have filled it before this is called; books
        // whose details were already parsed are skipped by loadBookDetailsConfig.
        for (BookCollection bc : mLibrary.getBookCollections()) {
            for (Book book : bc.getBooks()) {
                loadBookDetailsConfig(bc, book);
            }
        }
    }

    public void loadBookDetailsConfig(BookCollection bc, Book book) {
        if (book.hasBookDetailsConfigFilename()) {
            ConfigParser cfgParser = new ConfigParser();
            cfgParser.setBookCollection(bc);
            cfgParser.setBook(book);
            String filename = book.getBookDetailsConfigFilename();
            boolean success = parseConfigFile(cfgParser, filename, "Book details for " + getBcBookCodeForLog(bc, book));
            if (success) {
                // Clearing the filename after a successful parse makes the many later calls from
                // loadBook skip the book; a failed parse keeps the name, so the file is tried
                // again next time.
                book.setBookDetailsConfigFilename(null); // don't load it again
            }
        }
    }

    /**
     * Get the configuration filename from the "cf" string resource or,
     * failing that, from the list of asset files.
     */
    private String getConfigFilename() {
        // Do not internationalize this file name.
        // Get it first from the "cf" entry of the string.xml file.
        // This will be set if the configuration file is named with
        // a reversed name.
        String filename = getStringResourceByName("cf");
        // A non-blank cf resource means the name was stored reversed: for example, "lmx.cba" would
        // become "abc.xml". The plain default name is used as it stands.
        if (StringUtils.isNotBlank(filename)) {
            // If resource ID "cf" was found in strings.xml, then we have
            // to reverse it unless it is the default config filename
            if (!filename.equals("Config.xml")) {
                filename = StringUtils.reverse(filename);
            }
        }
        else {
            try {
                // We did not find a config file name with the "cf" resource ID.
                // Let's try to get the list of files and find one based on a known pattern.
                String[] assetFiles = mContext.getAssets().list("");
                // Without a cf resource, the root asset listing is searched for a name that
                // FactoryCommon recognises. An IOException is logged, and null is then returned.
                if (assetFiles != null) {
                    List<String> fileList = Arrays.asList(assetFiles);
                    filename = FactoryCommon.getConfigFilename(fileList);
                }
            }
            catch (IOException e) {
                String message = "Unable to get config filename";
                if (e.getMessage() != null) {
                    message += ": " + e.getMessage();
                }
                Log.e("DataManager", message);
            }
        }
        return filename;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) throws NotFoundException,
     * which is turned into null here.
     */
    private String getStringResourceByName(String name) {
        String packageName = mContext.getPackageName();
        int resId = mContext.getResources().getIdentifier(name, "string", packageName);
        String result;
        try {
            result = mContext.getResources().getString(resId);
        }
        catch (Resources.NotFoundException e) {
            result = null;
        }
        return result;
    }

    public void loadBookIfNotAlready(BookCollection bc, Book book) {
        // Null-safe; a book that is already loaded is not reloaded.
        if (book != null && !book.isLoaded()) {
            loadBook(bc, book);
        }
    }

    /**
     * Load the book from the assets file, together with its book tabs and
     * annotations.  If the layout shows more than one book collection, the
     * matching books in the other book collections are loaded too.
     */
    public boolean loadBook(BookCollection bc, Book book) {
        boolean success = false;
        if (book != null) {
            // Book details may not have been parsed yet; calling this again is cheap, because the
            // details filename is cleared after the first successful parse.
            loadBookDetailsConfig(bc, book); // it may not be loaded yet
            // An audio-only book has no text file; its chapters come from the audio, and it still
            // gets book tabs and annotations below.
            if (book.isAudioOnly()) {
                // add chapters based on the audio. there is no book text
                book.loadChaptersForAudioOnlyBook();
                success = true;
            }
            if (!success) {
                success = loadBookFromAssetsFile(bc, book);
            }
            if (success) {
                // Book tabs of this book are loaded from assets too; their results do not affect
                // success.
                loadBookTabsFromAssets(bc, book);
            }
            // One annotations manager is shared by this book and all the matching books below.
            AnnotationsManager mgr = new AnnotationsManager(mContext, getLibrary());
            if (success) {
                // load all annotations for this book for each chapter
                loadAnnotationsForBook(bc, book, mgr);
            }
            // Outside the single-pane layout, the same book id is loaded in every other collection
            // of the layout. Each result overwrites success, so the return value then reflects the
            // last matching book loaded from assets.
            if (success && getConfig().getLayoutMode() != LayoutMode.SINGLE_PANE) {
                // load matching books for alternate book collections, including annotations
                String bookId = book.getBookId();
                List<BookCollection> bcsInLayout = getLibrary().getCurrentBookCollections();
                for (BookCollection bc1 : bcsInLayout) {
                    if (bc1 != bc) {
                        Book matchingBook = bc1.getBook(bookId);
                        if (matchingBook != null && matchingBook != book) {
                            loadBookDetailsConfig(bc1, matchingBook);
                            // skip a matching book that uses the same file
                            if (!matchingBook.getFilename().equals(book.getFilename())) {
                                if (matchingBook.isAudioOnly()) {
                                    // add chapters based on the audio. there is no book text
                                    matchingBook.loadChaptersForAudioOnlyBook();
                                }
                                else {
                                    success = loadBookFromAssetsFile(bc1, matchingBook);
                                    if (success) {
                                        // load all annotations for this book, for each chapter
                                        loadAnnotationsForBook(bc1, matchingBook, mgr);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Each tab is loaded whether or not it was loaded before, and failures are not reported.
     */
    private void loadBookTabsFromAssets(BookCollection bc, Book book) {
        BookTabs bookTabs = bc.getBookTabs(book);
        if (bookTabs != null) {
            for (Book bookTab : bookTabs) {
                loadBookFromAssetsFile(bc, bookTab);
            }
        }
    }

    /**
     * Load the book and all of its chapters from the assets file.
     */
    public boolean loadBookAndAllChapters(BookCollection bc, Book book) {
        boolean success = false;
        if (book != null) {
            // loadBook runs even for a book that is already loaded, and its chapters are loaded
            // whatever the result; only loadBook's result is returned.
            success = loadBook(bc, book);
            for (Chapter chapter : book.getChapters()) {
                loadChapterIfNotAlready(bc, book, chapter);
            }
        }
        return success;
    }

    /**
     * Load the book and all of its chapters from the assets file if they have
     * not already been loaded.
     */
    private void loadBookAndAllChaptersIfNotAlready(BookCollection bc, Book book) {
        // Unlike loadBookAndAllChapters, a book that is already loaded is not reloaded, and
        // nothing is returned.
        if (book != null) {
            loadBookIfNotAlready(bc, book);
            for (Chapter chapter : book.getChapters()) {
                loadChapterIfNotAlready(bc, book, chapter);
            }
        }
    }

    private void loadAnnotationsForBook(BookCollection bc, Book book, AnnotationsManager mgr) {
        // Annotations are attached chapter by chapter, so chapters added after this call get none.
        for (Chapter chapter : book.getChapters()) {
            mgr.loadAnnotationsForChapter(bc, book, chapter);
        }
    }

    /**
     * Load the book from the assets file
     */
    private boolean loadBookFromAssetsFile(BookCollection bc, Book book) {
        // SFM books are parsed from the file named for chapter 0, and HTML books are split into
        // chapters or given a single chapter 1. Any other content format matches no case and
        // returns false. The song index and the first chapter are still loaded even when loading
        // failed.
        boolean success = false;
        long startTime = getCurrentTimeMs();

        Log.i("DataManager", "Loading book from assets: " + getBcBookCodeForLog(bc, book));
        switch (book.getContentFormat()) {
            case SFM: {
                String bookFilename = book.getFilenameForChapter(0);
                String filename = getBookFilename(bookFilename);
                List<String> strs = loadStringsAndDecrypt(filename);
                // A null list means the file could not be loaded or its name was blank, so the
                // book stays unparsed and success stays false.
                if (strs != null) {
                    SfmParser parser = new SfmParser(getLibrary());
                    parser.loadBookFromStringList(strs, book);
                    success = true;
                }
            }
            break;
            case HTML: {
                // Books that use this player get only a placeholder chapter 1; the chapter loader
                // skips them, and their associated files are not loaded here.
                if (book.isUsingBloomPlayer()) {
                    book.getOrAddChapter(1);
                }
                else {
                    // load all the associated files for the book
                    loadAssociatedFiles(book);
                    // split the full book up into chapters
                    book.assignContentToChapters();
                }
                success = true;
            }
            break;
        }
        loadSongBookIndex(book);
        Chapter firstChapter = book.getFirstChapter();
        if (firstChapter != null) {
            // The first chapter is loaded at once, together with matching chapters in the other
            // collections of the layout.
            loadChapterIfNotAlready(bc, book, firstChapter);
        }
        if (success) {
            logTimeTaken("Book " + getBcBookCodeForLog(bc, book) + " loaded", startTime);
        }

        return success;
    }

    /**
     * For example, collection C01 and book JHN give "C01|JHN", and a book tab adds "|" and its tab
     * type id.
     */
    public String getBcBookCodeForLog(BookCollection bc, Book book) {
        String result = bc.getId() + "|" + book.getBookId();
        if (book.isBookTab()) {
            result += "|" + book.getTabTypeId();
        }
        return result;
    }

    private void loadSongBookIndex(Book book) {
        if (book.getBookType() == BookType.SONG_BOOK) {
            // Both index files use the encryption flag worked out from the by-title filename.
            boolean isEncrypted = FileManager.isEncryptedFile(book.getSongIndexByTitleFilename());

            List<String> strs = getFileManager().loadAssetsFileToStringList(book.getSongIndexByNumberFilename(), isEncrypted);
            SongItems items = new SongItems();
            items.addFromStringList(strs);
            book.setSongItemsByNumber(items);

            strs = getFileManager().loadAssetsFileToStringList(book.getSongIndexByTitleFilename(), isEncrypted);
            items = new SongItems();
            items.addFromStringList(strs);
            book.setSongItemsByTitle(items);
        }
    }

    /**
     * Load all chapters for the book from the assets file if they have not
     * already been loaded.
     */
    public void loadAllChaptersIfNotAlready(BookCollection bc, Book book) {
        // Each chapter also brings in its tab and matching chapters in the layout, and reloads its
        // resources.
        for (Chapter chapter : book.getChapters()) {
            loadChapterIfNotAlready(bc, book, chapter);
        }
    }

    /**
     * Load the chapter in all book collections of the layout from the assets
     * file if it has not already been loaded.
     */
    public void loadChapterIfNotAlready(BookCollection bc, Book book, int chapterNumber) {
        // A chapter number the book does not have gives null, in which case only the book is
        // ensured loaded.
        Chapter chapter = book.getChapter(chapterNumber);
        loadChapterIfNotAlready(bc, book, chapter, LOAD_MATCHING_CHAPTERS);
    }

    public void loadChapterIfNotAlready(BookCollection bc, Book book, Chapter chapter) {
        // Defaults to loading matching chapters in the other layout collections.
        loadChapterIfNotAlready(bc, book, chapter, LOAD_MATCHING_CHAPTERS);
    }

    public void loadChapterIfNotAlready(BookChapter bookChapter) {
        // Null-safe; the book collection, book and chapter are all taken from the one BookChapter.
        if (bookChapter != null) {
            loadChapterIfNotAlready(bookChapter.getBookCollection(), bookChapter.getBook(),
                    bookChapter.getChapter(), LOAD_MATCHING_CHAPTERS);
        }
    }

    /**
     * Load the chapter from the assets file if it has not already been loaded,
     * and, if requested, the matching chapters in the other book collections
     * of the layout.
     */
    public void loadChapterIfNotAlready(BookCollection bc, Book book, Chapter chapter, boolean loadMatchingChapters) {
        // The book is made sure of first. Introductions and books using the player skip all
        // chapter loading and resources. For other chapters, resources are cleared and reloaded on
        // every call, even when the chapter text was already loaded.
        if (book != null) {
            loadBookIfNotAlready(bc, book);
            if (chapter != null && !chapter.isIntroduction() && !book.isUsingBloomPlayer()) {
                if (!chapter.isLoaded()) {
                    loadChapterFromAssetsFile(bc, book, chapter);
                }
                // load the chapters for book tabs that match the current book
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null) {
                    for (Book bookTab : bookTabs) {
                        Chapter tabChapter = bookTab.getChapter(chapter.getChapterNumber());
                        if (tabChapter != null && !tabChapter.isLoaded()) {
                            loadChapterFromAssetsFile(bc, bookTab, tabChapter);
                        }
                    }
                }
                if (loadMatchingChapters) {
                    // load this chapter for any matching book collections that are being displayed in layout
                    String bookId = book.getBookId();
                    for (BookCollection bc1 : getLibrary().getCurrentBookCollections()) {
                        if (bc1 != bc) {
                            // Books are matched by book id, and missing books or chapter numbers
                            // are skipped. Only the chapter is loaded: book1 itself is not passed
                            // through loadBookIfNotAlready here.
                            Book book1 = bc1.getBook(bookId);

                            if (book1 != null) {
                                Chapter chapter1 = book1.getChapter(chapter.getChapterNumber());
                                if (chapter1 != null && !chapter1.isLoaded()) {
                                    loadChapterFromAssetsFile(bc1, book1, chapter1);
                                }
                            }
                        }
                    }
                }
                loadResourcesForChapter(bc, book, chapter);
            }
        }
    }

    private void loadResourcesForChapter(BookCollection bc, Book book, Chapter chapter) {
        // The list is cleared first, so repeated calls do not pile up duplicate resource groups.
        chapter.getResourceItemsList().clear();
        ResourceConfig resourceConfig = bc.getResourceConfig();
        ResourceCollections resourceCollections = getLibrary().getResourceCollections();
        for (ResourceCollectionConfig info : resourceConfig.getCollectionConfigList()) {
            if (info.isDisplayed()) {
                // A displayed collection id that is not in the library gives null, which is
                // skipped.
                ResourceCollection resourceCollection = resourceCollections.getFromId(info.getId());
                if (resourceCollection != null) {
                    // Each displayed collection adds one group, and only when it has items for
                    // this chapter.
                    loadResourceItemsForChapter(book, chapter, resourceCollection);
                }
            }
        }
    }

    private boolean loadChapterFromAssetsFile(BookCollection bc, Book book, Chapter chapter) {
        boolean success = false;
        long startTime = getCurrentTimeMs();
        // Used only in the log lines, for example "C01|JHN 3".
        String chapterName = getBcBookCodeForLog(bc, book) + " " + chapter.getChapterNumberAsString();

        Log.i("DataManager", "Loading chapter from assets: " + chapterName);

        // Each chapter has its own file name, resolved under the books asset folder.
        String filename = getBookFilename(book.getFilenameForChapter(chapter.getChapterNumber()));
        List<String> strs = loadStringsAndDecrypt(filename);
        if (strs != null) {
            SfmParser parser = new SfmParser(getLibrary());
            parser.loadChapterFromStringList(strs, book, chapter);
            logTimeTaken("Chapter loaded: " + chapterName, startTime);
            success = true;
        }
        return success;
    }

    /**
     * Reads from compressed data when the library is compressed; otherwise the asset is read and
     * decrypted if its filename marks it as encrypted. There is no blank-name check here, and
     * parseConfigFile checks the name before calling.
     */
    private String loadStringAndDecrypt(String filename) {
        String str;
        if (isDataCompressed()) {
            str = getFileManager().loadStringFromCompressedFile(filename);
        }
        else {
            boolean isEncrypted = FileManager.isEncryptedFile(filename);
            StringBuilder sb = getFileManager().loadAssetsFileToStringBuilder(filename, isEncrypted);
            str = sb.toString();
        }
        return str;
    }

    /**
     * Returns null for a blank filename, and callers treat null as a failed load.
     */
    private List<String> loadStringsAndDecrypt(String filename) {
        List<String> strs = null;
        if (StringUtils.isNotBlank(filename)) {
            if (isDataCompressed()) {
                strs = getFileManager().loadStringsFromCompressedFile(filename);
            }
            else {
                boolean isEncrypted = FileManager.isEncryptedFile(filename);
                strs = getFileManager().loadAssetsFileToStringList(filename, isEncrypted);
            }
        }
        return strs;
    }

    public void clearCurrentBook(Book currentBook, Book nextBook) {
        // Clearing happens only when switching to a different book, and never for song books.
        if (currentBook != null && currentBook != nextBook && !currentBook.isSongBook()) {
            // Don't clear the book if it is also the next current book.
            // Don't clear a book if it is a song book.
            currentBook.clearForReload();
        }
    }

    /**
     * CSS, JavaScript and HTML files fall through to the same branch and have their text loaded;
     * the obf filename is used when present. Other file types are left without contents.
     */
    private void loadAssociatedFiles(Book book) {
        if (book.hasAssociatedHtmlFiles()) {
            for (FileInfo fi : book.getAssociatedHtmlFiles()) {
                String filename = fi.hasObfFilename() ? fi.getObfFilename() : fi.getFilename();
                switch (fi.getFileType()) {
                    case CSS:

                    case JAVASCRIPT:

                    case HTML: {
                        String contents = FactoryCommon.loadStringFromAssetsFile(getFileManager(), getLibrary(), filename);
                        fi.setContents(contents);
                    }
                    break;
                }
            }
        }
    }

    private boolean isDataCompressed() {
        return getLibrary().isDataCompressed();
    }

    private boolean loadContentsFromAssetsFile() {
        // A failure records the loader's error message; the result is returned, but loadConfig
        // does not use it.
        LoadContentsResult result = FactoryCommon.loadContentsFromAssetsFile(getFileManager(), getLibrary());
        if (!result.getSuccess()) {
            setErrorMessage(result.getErrorMessage());
        }
        return result.getSuccess();
    }

    /**
     * True when the plan file was read, even if parsing found nothing; false for a blank or
     * unreadable file.
     */
    public boolean loadPlan(Plan plan) {
        boolean result = false;
        List<String> lines = loadStringsAndDecrypt(plan.getPlanFilename());
        if (lines != null) {
            PlanParser parser = new PlanParser(getLibrary());
            parser.loadPlanFromStringList(plan, lines);
            result = true;
        }
        return result;
    }

    public String getBookFilename(String filename) {
        // Names are resolved inside the books asset folder; fonts use the fonts folder in the same
        // way.
        return FileUtils.getAssetsFilename(mContext, filename, "books");
    }

    public String getFontFilename(String filename) {
        return FileUtils.getAssetsFilename(mContext, filename, "fonts");
    }

    public MediaFileManager getMediaFileManager() {
        // Created once and reused. The finder is created first through getMediaFileFinder, so both
        // objects share one instance.
        if (mMediaFileManager == null) {
            mMediaFileManager = new MediaFileManager(mContext, getLibrary(), getFileManager(), getMediaFileFinder());
        }
        return mMediaFileManager;
    }

    public ReaderMediaFileFinder getMediaFileFinder() {
        if (mMediaFileFinder == null) {
            mMediaFileFinder = new ReaderMediaFileFinder(mApplication, getAppDefinition(), getFileManager());
        }
        return mMediaFileFinder;
    }

    /**
     * The library's current book, chapter and verse change only when the page maps to a book; the
     * verse is always reset to empty.
     */
    public void updateCurrentBookAndChapterFromPageIndex(BookCollection bc, int pageIndex) {
        BookChapterVerse bcv = getBookAndChapterFromPageIndex(bc, pageIndex);
        if (bcv.hasBook()) {
            AppLibrary library = getLibrary();
            library.setCurrentBook(bcv.getBook());
            library.setCurrentChapter(bcv.getChapter());
            library.setCurrentVerse(bcv.getVerse());
        }
    }

    /**
     * With book-swipe-between-books, pages run across every book in the collection. Otherwise they
     * cover only the current book, with one extra page when it has an introduction. Right-to-left
     * text counts pages from the other end.
     */
    public BookChapterVerse getBookAndChapterFromPageIndex(BookCollection bc, int pageIndex) {
        BookChapterVerse bcv = new BookChapterVerse();
        Config config = getConfig();
        if (config != null && config.hasFeature("book-swipe-between-books")) {
            if (bc != null) {
                int numPages = bc.getPageCount();
                // For example, with 10 pages in right-to-left text, page index 0 becomes index 9.
                int index = bc.isTextDirectionRTL() ? numPages - pageIndex - 1 : pageIndex;
                Book book = bc.getBookFromPageIndex(index);
                if (book != null) {
                    loadBookIfNotAlready(bc, book);
                    bcv.setBook(book);
                    int bookStartIndex = bc.getPageIndexForBook(book);
                    // The book's first page index is subtracted, so index 0 is the book's first
                    // page (its introduction, when it has one).
                    int indexInBook = index - bookStartIndex;
                    Chapter chapter = getChapterFromIndexInBook(book, indexInBook);
                    bcv.setChapter(chapter);
                }
            }
        }
        else {
            Book book = getLibrary().getCurrentBook();
            bcv.setBook(book);
            List<Chapter> chapters = getLibrary().getChapterListForBook(book);
            int numPages = chapters.size();
            if (book.hasIntroduction()) {
                numPages++;
            }
            // For example, 5 chapters plus an introduction make 6 pages; in right-to-left text,
            // page 0 becomes index 5, which is the fifth chapter.
            int index = bc.isTextDirectionRTL() ? numPages - pageIndex - 1 : pageIndex;
            Chapter chapter = getChapterFromIndexInBook(book, index);
            bcv.setChapter(chapter);
        }

        bcv.setVerse("");
        return bcv;
    }

    /**
     * Index 0 is the introduction when the book has one, and the remaining indexes shift down by
     * one. For example, with an introduction, index 3 gives the chapter at list position 2. An
     * index out of range gives null.
     */
    private Chapter getChapterFromIndexInBook(Book book, int indexInBook) {
        Chapter chapter = null;
        List<Chapter> chapters = getLibrary().getChapterListForBook(book);
        if (book.hasIntroduction() && indexInBook == 0) {
            chapter = book.getIntroduction();
        }
        else {
            int index = book.hasIntroduction() ? indexInBook-1 : indexInBook;
            if (index >= 0 && index < chapters.size()) {
                chapter = chapters.get(index);
            }
        }
        return chapter;
    }

    /**
     * Load the history from the XML file if it has not already been loaded.
     */
    public History loadHistoryIfNotAlready() {
        // Loaded once; marked loaded even when no file exists, so the file is not read again
        // later.
        History history = getLibrary().getHistory();
        if (!history.isLoaded()) {
            readHistoryFromFile(history);
            history.setLoaded(true);
        }
        return history;
    }

    /**
     * Read the history from the XML file.
     */
    private void readHistoryFromFile(History history) {
        String filename = getHistoryFilenameWithPath();
        // With no file, the history is left as it is; parse and read errors are logged, not
        // thrown.
        if (FileUtils.fileExists(filename)) {
            StringBuilder sb = FileManager.loadExternalFileToStringBuilder(filename);
            try {
                InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                try {
                    HistoryParser parser = new HistoryParser();
                    parser.setHistory(history);
                    parser.setInputStream(is);
                    parser.parse();
                }
                finally {
                    is.close();
                }
            }
            catch (IOException e) {
                String message = (e.getMessage() != null) ? e.getMessage() : "";
                Log.e("History", message);
            }
        }
    }

    public void clearHistory() {
        // Both the in-memory items and the saved file are removed.
        getLibrary().getHistory().clear();
        deleteHistoryFile();
    }

    public void writeHistory() {
        // only write the history to a file if it has items
        String filename = getHistoryFilenameWithPath();
        History history = getLibrary().getHistory();
        if (history != null) {
            // An empty history deletes the file only if it was loaded. If it was never loaded,
            // being empty does not mean it was cleared, and the unread file is kept.
            if (!history.isEmpty()) {
                HistoryWriter writer = new HistoryWriter();
                String xml = writer.getHistoryXml(getLibrary().getHistory());
                String folder = FileUtils.filePath(filename);
                // The history folder is created before saving, because saveToExternalFile writes
                // to a path that may not exist yet.
                FileUtils.makeDirectories(folder);
                getFileManager().saveToExternalFile(filename, xml);
            }
            else if (history.isLoaded()) {
                deleteHistoryFile();
            }
        }
    }

    private void deleteHistoryFile() {
        String filename = getHistoryFilenameWithPath();
        if (FileUtils.fileExists(filename)) {
            FileUtils.deleteFile(filename);
        }
    }

    private String getHistoryFolder() {
        return FileUtils.fileSep(getFileManager().getAppFilesFolder(), HISTORY_FOLDER);
    }

    private String getHistoryFilenameWithPath() {
        return FileUtils.fileSep(getHistoryFolder(), HISTORY_FILENAME);
    }

    @SuppressLint("Range")
    public void loadHistoryFromDatabase() {
        History history = getLibrary().getHistory();
        // With no database, the history is left untouched and is not marked loaded; otherwise it
        // is replaced by every row in the table.
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null) {
            history.clear();
            String sql = "SELECT id, date, reference FROM history";
            Cursor rs = db.rawQuery(sql, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                do {
                    String idStr = rs.getString(rs.getColumnIndex("id"));
                    String dateStr = rs.getString(rs.getColumnIndex("date"));
                    String refStr = rs.getString(rs.getColumnIndex("reference"));

                    history.addItem(idStr, dateStr, refStr);
                } while(rs.moveToNext());
            }
            rs.close();
            history.setLoaded(true);
        }
    }

    /**
     * Creates the table the first time. Only items without an id are inserted, each given a new
     * unique id first, so items saved earlier or loaded from the database are not inserted twice.
     */
    public void saveHistoryToDatabase() {
        History history = getLibrary().getHistory();
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null) {
            if (!SQLiteDatabaseHelper.tableExists(db, "history")) {
                String sql = getSqlForCreateHistoryTable();
                db.execSQL(sql);
            }
            db.beginTransaction();
            String sql = getSqlForInsertHistoryRow();
            SQLiteStatement statement = db.compileStatement(sql);
            SimpleDateFormat dateFormat = History.getDateFormat();
            for (HistoryItem item : history) {
                if (!item.hasId()) {
                    item.setId(this.getUniqueId());
                    statement.clearBindings();
                    statement.bindString(1, item.getId());
                    statement.bindString(2, dateFormat.format(item.getDate()));
                    statement.bindString(3, item.getReference().getUsfmReferenceString());
                    statement.executeInsert();
                }
            }
            // Android commits the inserts only if setTransactionSuccessful is called before
            // endTransaction; otherwise they are rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * id is the primary key, so a second row with the same id is refused.
     */
    public String getSqlForCreateHistoryTable() {
        String sql =
                "CREATE TABLE history (" +
                        "    id TEXT PRIMARY KEY, " +
                        "    date TEXT NOT NULL, " +
                        "    reference TEXT NOT NULL);";
        return sql;
    }

    public String getSqlForInsertHistoryRow() {
        String sql = "INSERT INTO history (id, date, reference) VALUES (?, ?, ?)";
        return sql;
    }

    /**
     * A row for the date's own year is preferred, with rows stored under year 0 as the fallback
     * for any year. A date without a year queries year 0 twice. Any error is logged, and null is
     * returned.
     */
    public String getVerseOfTheDayReference(YearMonthDay date) {
        String refStr = null;
        try {
            SQLiteDatabase db = getReadOnlySqlDatabase();
            if (db != null) {
                int year = date.hasYear() ? date.getYear() : 0;
                // first try to find the verse for the desired year
                refStr = getReferenceForDate(db, date, year);
                if (refStr == null) {
                    // if not, get one for any year, same month and day
                    refStr = getReferenceForDate(db, date, 0);
                }
            }
        }
        catch(Exception e) {
            Log.e("DataManager", Log.getStackTraceString(e));
        }
        return refStr;
    }

    /**
     * Only the first matching row is used when several match.
     */
    @SuppressLint("Range")
    private String getReferenceForDate(SQLiteDatabase db, YearMonthDay date, int year) {
        String refStr = null;
        String sql = "SELECT year, month, day, reference FROM verses" +
                " WHERE year = " + year  +
                " AND month = " + date.getMonth() +
                " AND day = " + date.getDay();

        Cursor rs = db.rawQuery(sql, null);
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            refStr = rs.getString(rs.getColumnIndex("reference"));
        }
        rs.close();
        return refStr;
    }

    /**
     * The whole word index is built in memory first, and then every word is inserted in one
     * transaction. One StringBuilder is reused to format each word's location string.
     */
    public void buildSearchWordDatabaseTable(BookCollection bc) {
        SearchWordDatabaseBuilder builder = new SearchWordDatabaseBuilder(getLibrary());
        SearchWords searchWords = builder.buildSearchWordsIndex(bc);
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null) {
                String tableName = builder.getTableName(bc);
                String sql = builder.getSqlForCreateTable(tableName);
                db.execSQL(sql);
                db.beginTransaction();
                sql = builder.getSqlForInsertRow(tableName);
                SQLiteStatement statement = db.compileStatement(sql);
                StringBuilder sb = new StringBuilder();
                // Each entry's value is cast to SearchWord, and one row holds the word, its
                // accent-free form and its locations.
                for (Map.Entry mapElement : searchWords.entrySet() ) {
                    SearchWord searchWord = (SearchWord) ((Map.Entry) mapElement).getValue();
                    statement.clearBindings();
                    statement.bindString(1, searchWord.getName());
                    statement.bindString(2, searchWord.getNameNoAccents());
                    statement.bindString(3, searchWord.getLocations().getLocationsString(sb));
                    statement.executeInsert();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                statement.close();
            }
        }
        catch(Exception e) {
            Log.e("DataManager", Log.getStackTraceString(e));
        }
    }

    /**
     * The search text is lowercased, escaped and, unless matching accents, stripped of accents.
     * For example, a partial search for "Gr" without accent matching gives: WHERE word LIKE '%gr%'
     * OR word_no_accents LIKE '%gr%'. Any exception ends the search, and the references gathered
     * so far are returned.
     */
    public References searchWithDatabase(SearchParameters searchParams) {
        References refs = new References();
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null) {
                String searchWord = searchParams.getSearchText();
                searchWord = searchWord.toLowerCase();
                searchWord = StringUtils.encodeForSql(searchWord);
                if (!searchParams.isMatchAccents()) {
                    searchWord = StringUtils.stripAccents(searchWord);
                }

                String columns = searchParams.isMatchAccents() ? "word" : "word, word_no_accents";
                String sql = "SELECT " + columns + ", locations FROM search_words ";
                // Whole-word matching compares the word exactly; otherwise any word that contains
                // the text matches.
                if (searchParams.isMatchWholeWords()) {
                    sql += "WHERE word = '" + searchWord + "'";
                    if (!searchParams.isMatchAccents()) {
                        sql += " OR word_no_accents = '" + searchWord + "'";
                    }
                }
                else {
                    sql += "WHERE word LIKE '%" + searchWord + "%'";
                    if (!searchParams.isMatchAccents()) {
                        sql += " OR word_no_accents LIKE '%" + searchWord + "%'";
                    }
                }
                Cursor rs = db.rawQuery(sql, null);
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    do {
                        String locs = rs.getString(rs.getColumnIndexOrThrow("locations"));
                        if (StringUtils.isNotBlank(locs)) {
                            // The stored locations of each matching word are turned into
                            // references and appended together into one list.
                            References refsForWord = SearchWordLocations.getReferencesFromString(locs);
                            refs.addAll(refsForWord);
                        }
                    } while(rs.moveToNext());
                }
                rs.close();
            }
        }
        catch(Exception e) {
        }
        return refs;
    }

    public void synchronizeAnnotationsWithServerDatabase() {
        DatabaseManager dbManager = mApplication.getDatabaseManager();
        // Does nothing unless the user is signed in. The internet check answers through a
        // callback, and the sync then runs on a new thread, so this method returns before it
        // finishes.
        if (dbManager.isSignedIn()) {
            initiateInternetCheck(mContext, new InternetCheck.InternetListener() {
                @Override
                public void onInternetCheckResult(boolean internet) {
                    if (internet) {
                        AnnotationsManager mgr = new AnnotationsManager(mApplication, getLibrary());
                        AnnotationsManager.SynchronizeWithServerCallback callback =
                                                                new AnnotationsManager.SynchronizeWithServerCallback() {
                            @Override
                            public void onSyncCompleted() {
                                Log.i("DataManager", "Completed synchronization of annotations with server");
                            }
                        };
                        SynchronizeWithServerTask task = new SynchronizeWithServerTask(mgr, callback);
                        new Thread(task).start();
                    }
                    else {
                        Log.i("DataManager", "No internet connection to synchronize annotations with server");
                    }
                }
            });
       }
    }

    /**
     * Rows are matched by the collection's position in the library's list (-1 if absent), the book
     * id and the chapter number. Rows with a blank reference or content are skipped, and the group
     * is added only when it has items.
     */
    public void loadResourceItemsForChapter(Book book, Chapter chapter, ResourceCollection resourceCollection) {
        ResourceItems resourceItems = new ResourceItems(resourceCollection.getId());
        int collectionIndex = getLibrary().getResourceCollections().indexOf(resourceCollection);

        try {
            SQLiteDatabase db = getReadOnlySqlDatabase();
            if (db != null) {
                String sql = "SELECT reference, content FROM resources" +
                        " WHERE collection_index = " + collectionIndex  +
                        " AND book = '" + book.getBookId() + "'" +
                        " AND chapter = " + chapter.getChapterNumber();

                Cursor rs = db.rawQuery(sql, null);
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    do {
                        String ref = rs.getString(rs.getColumnIndexOrThrow("reference"));
                        String content = rs.getString(rs.getColumnIndexOrThrow("content"));

                        if (StringUtils.isNotBlank(ref) && StringUtils.isNotBlank(content)) {
                            ResourceItem resourceItem = new ResourceItem();
                            resourceItem.setReference(new Reference(ref));
                            resourceItem.setContent(content);
                            resourceItems.add(resourceItem);
                        }
                    } while(rs.moveToNext());
                }
                rs.close();
            }
        }
        catch(Exception e) {
            Log.e("DataManager", Log.getStackTraceString(e));
        }
        if (!resourceItems.isEmpty()) {
            chapter.getResourceItemsList().add(resourceItems);
        }
    }

    /**
     * If several rows match, the last one with a non-blank name and content wins; null is returned
     * when none qualifies or an error occurs.
     */
    public ResourceItem loadResourceItem(int resourceId) {
        ResourceItem resourceItem = null;

        try {
            SQLiteDatabase db = getReadOnlySqlDatabase();
            if (db != null) {
                String sql = "SELECT resource_name, content FROM resources" +
                        " WHERE resource_id = " + resourceId;

                Cursor rs = db.rawQuery(sql, null);
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    do {
                        String name = rs.getString(rs.getColumnIndexOrThrow("resource_name"));
                        String content = rs.getString(rs.getColumnIndexOrThrow("content"));

                        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(content)) {
                            resourceItem = new ResourceItem();
                            resourceItem.setName(name);
                            resourceItem.setContent(content);
                        }
                    } while(rs.moveToNext());
                }
                rs.close();
            }
        }
        catch(Exception e) {
            Log.e("DataManager", Log.getStackTraceString(e));
        }
        return resourceItem;
    }
}
