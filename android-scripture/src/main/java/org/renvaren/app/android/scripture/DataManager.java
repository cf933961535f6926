/*
 * Loads the reader's library and its content for display. loadLibrary parses the config, copies
 * saved preferences into config features, rebuilds the pane layout, loads the first book to show
 * and its collection's glossary, and can pre-render nearby chapters. After that, books and
 * chapters load from assets on demand, and each load is repeated for the same book or chapter in
 * the other collections of the current layout. Display writers built here call back into it for
 * those loads. History is kept in an XML file or a SQLite table, and SQLite also serves verse of
 * the day, word search and resource lookups.
 */
package org.renvaren.app.android.scripture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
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
import org.renvaren.app.android.common.utils.Encryption;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.android.scripture.components.SynchronizeWithServerTask;
import org.renvaren.app.android.scripture.layout.YouVersionDataManager;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.ReaderMediaFileFinder;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.parser.BaseConfigParser;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.FactoryCommon;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.YouVersionConfig;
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
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;
import org.renvaren.app.lib.scripture.resources.ResourceDisplayWriter;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.resources.ResourceItems;
import org.renvaren.app.lib.scripture.search.SearchWord;
import org.renvaren.app.lib.scripture.search.SearchWordDatabaseBuilder;
import org.renvaren.app.lib.scripture.search.SearchWordLocations;
import org.renvaren.app.lib.scripture.search.SearchWords;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.DisplayWriterCallback;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import org.renvaren.app.lib.scripture.writer.SearchDisplayWriter;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;

/**
 * Acts as the DisplayWriterCallback for writers returned by getDisplayWriter, so rendering a book
 * or chapter that has not been parsed yet triggers a load through loadBookIfNotAlready or
 * loadChapterIfNotAlready.
 */
public class DataManager extends CommonDataManager implements DisplayWriterCallback {
	private static final String HISTORY_FOLDER = "history";
	private static final String HISTORY_FILENAME = "history.xml";
	/**
	 * Values for the loadMatchingChapters argument: true also loads the same chapter number in the
	 * other book collections of the current layout, and false loads only the given chapter and its
	 * book tabs.
	 */
	public static final boolean LOAD_MATCHING_CHAPTERS = true;
	public static final boolean LOAD_JUST_THIS_CHAPTER = false;

	/**
	 * Filled on first use by getLibrary from the application. Several writer factories and
	 * loadAllBookDetailsConfig read this field directly, so getLibrary must have run before they
	 * are called.
	 */
	private AppLibrary mLibrary;
	private final ReaderApplication mApplication;

	private MediaFileManager mMediaFileManager;
	private ReaderMediaFileFinder mMediaFileFinder;
	/**
	 * Set by parseGlossary(bc, book, writer) and checked by the no-argument parseGlossary.
	 * loadLibrary resets it before loading a glossary book, so the next parse covers the new
	 * content.
	 */
	private boolean mParsedGlossary = false;
	private YouVersionDataManager mYouVersionDataManager; // Lazy-initialized

	public DataManager(Context context) {
		super(context);
		// The context must be the ReaderApplication itself, because the cast fails for any other
		// context. The application supplies the library, the analytics manager and the database
		// manager.
		mApplication = (ReaderApplication)context;
	}

	@Override
	protected AppDefinition getAppDefinition() {
		return getLibrary();
	}

	@Override
	public boolean loadAppDefinition() {
		return loadLibrary();
	}

	/**
	 * This method loads a library from file.  To access the library,
	 * use getLibrary().
	 */
	public boolean loadLibrary() {
		return loadLibrary(false);
	}
	
	/**
	 * Synchronized on this object, so only one thread at a time runs the load body. Loading is
	 * skipped and true is returned when the library is already loaded and forceReload is false.
	 * Passing true reloads config, collections and the first book even if they are loaded. The
	 * result is false when config parsing, the first book or the glossary fails, or when the wait
	 * is interrupted.
	 */
	public synchronized boolean loadLibrary(boolean forceReload) {
		AppLibrary library = getLibrary();
		boolean shouldSkipLoad = false;
		
		// Prevent multiple simultaneous loads using synchronized block
		while (library.isLoading()) {
			try {
				shouldSkipLoad = true;
				wait(); // Wait for the current loading operation to complete
			} catch (InterruptedException e) {
				// Restores the interrupt status that InterruptedException cleared, so callers
				// further up can still see it, and records an error message before giving up.
				Thread.currentThread().interrupt();
				setErrorMessage("Library loading was interrupted");
				return false;
			}
		}
		
		// After waiting, check again if library is now loaded (by this or another thread)
		if (!forceReload && library.isLoaded()) {
			Log.i("AB-DataManager", shouldSkipLoad ? "Library already loaded by another thread" : "Library already loaded");
			return true;
		}
		
		// The flag is set before the try block so the finally block always clears it and wakes
		// waiters, even when a step below throws.
		library.setLoading(true);
		boolean success = false;
		
		try {
			Log.i("AB-DataManager", "Loading library...");
			
			// A reload starts by clearing the library whenever it already holds a book collection,
			// before the config is parsed into it again.
			if (library.hasBookCollection()) {
				library.clear();
			}

			success = loadConfig();
			Config config = getConfig();
			// User-added collections are loaded only after a successful config parse and only when
			// that feature is enabled. The returned count is only logged.
			if (success && library.getYouVersionConfig().isAddBiblesInAppEnabled()) {
				int loadedBookCollections = loadUserAddedBookCollections();
				Log.i("AB-DataManager", "Loaded user-added YouVersion book collections: " + loadedBookCollections);
			}
			
			// These three steps run even when the config failed to parse; initFontSize and
			// initLayout do nothing with a null config. initLayout runs after user-added
			// collections are loaded because it counts collections to decide whether multi-pane
			// layouts are allowed.
			initFontSize(library, config);
			readUserPreferences();
			initLayout();
			
			Book book = null;
			Book glossaryBook = null;
			// Taken after initLayout, which sets the current collections for the chosen layout
			// through initCurrentBookCollectionsForLayout.
			BookCollection bc = library.getCurrentBookCollection();
			if (success) {
				book = getBookToShowFirst();
				if (book != null) {
					success = loadBook(bc, book);
				} else if (mustHaveBooks()) {
					success = false;
					setErrorMessage("No book found");
				}
			}
			if (success) {
				glossaryBook = bc.getGlossaryBook();
				if (glossaryBook != null) {
					// Cleared before the glossary is loaded so that a later parseGlossary() call
					// parses this collection's glossary again, not the earlier one.
					mParsedGlossary = false; // Force re-load for this BC
					success = loadBookAndAllChapters(bc, glossaryBook);
				}
			}
			// With the splash-screen feature, glossary parsing and HTML for the first chapters
			// happen during the load, so the writer's cached HTML is ready when the chapter is
			// first shown.
			if (success && config != null && config.hasFeature("splash-screen")) {
				DisplayWriter writer = getDisplayWriter();
				parseGlossary(bc, glossaryBook, writer);
				prepareChapters(writer, bc, book);
			}
			
			// Schedule background feed refresh
			scheduleFeedRefreshWorkManagers();
			
			Log.i("AB-DataManager", "Library loaded");
		} finally {
			library.setLoading(false);
			notifyAll(); // Wake up any threads waiting for this library to finish loading
		}
		
		return success;
	}
	
	@Override
	protected BaseConfigParser getConfigParser() {
		return new ConfigParser();
	}
	
	/**
	 * initFontSize resets the config's font size, then the first collection's default text size
	 * replaces it when it is positive. For example, a default of 20 sets the font size to 20,
	 * while 0 leaves the value from initFontSize.
	 */
	private void initFontSize(AppLibrary library, Config config) {
		if (config != null) {
			config.initFontSize();
			if (library.hasBookCollection()) {
				int fontSize = library.getFirstBookCollection().getStylesInfo().getDefaultTextSize();
				if (fontSize > 0) {
					config.setFontSize(fontSize);
				}
			}
		}
	}
	
	private boolean mustHaveBooks() {
		// Ok to not have books if an SAB radio station is loaded, otherwise not
		return !getLibrary().hasRadioStation();
	}

	/**
	 * Applies saved pane choices to the layout configs, then picks the layout mode. A mode's item
	 * list is replaced only when its first saved collection id is not blank, and later blank ids
	 * are skipped. With no saved values the config's own lists are kept.
	 */
	private void initLayout() {
		Config config = getConfig();
		if (config != null) {
			SharedPreferences prefs = getSharedPreferences();
			
			String singleBc = prefs.getString("layout-single-bc", "");
			if (StringUtils.isNotBlank(singleBc)) {
				LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
                lc.getItems().clear();
				lc.getItems().add(singleBc);
			}
			Log.i("AB-DataManager", "Loading preference - Single Pane: " + singleBc);
			
			String twoPaneBc1 = prefs.getString("layout-two-pane-bc1", "");
			String twoPaneBc2 = prefs.getString("layout-two-pane-bc2", "");
			Log.i("AB-DataManager", "Loading preference - Two Pane 1: " + twoPaneBc1);
			Log.i("AB-DataManager", "Loading preference - Two Pane 2: " + twoPaneBc2);
			if (StringUtils.isNotBlank(twoPaneBc1)) {
				LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
                lc.getItems().clear();
				lc.getItems().add(twoPaneBc1);
				if (StringUtils.isNotBlank(twoPaneBc2)) {
					lc.getItems().add(twoPaneBc2);
				}
				
				// -1 is the default for a key that was never saved. Any saved value of 0 or more
				// replaces the config's size-portrait feature, and the same rule applies to
				// size-landscape below.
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
			
			// At least 2 book collections required for TWO_PANE or VERSE_BY_VERSE
			if (getLibrary().getBookCollections().size() < 2) {
				config.setLayoutMode(LayoutMode.SINGLE_PANE);
			} else {
				// The saved current-layout text falls back to the config's default mode. If the
				// saved mode is not enabled in this config, for example a saved two-pane mode that
				// the config disables, the first enabled mode is used.
				LayoutMode defaultLayout = config.getLayoutsConfig().getDefaultLayoutMode();
				String sPref = prefs.getString("current-layout", defaultLayout.getText());
				defaultLayout = LayoutMode.fromString(sPref);
				
				if (!config.getLayoutsConfig().isLayoutEnabled(defaultLayout)) {
					defaultLayout = config.getLayoutsConfig().getFirstEnabledLayoutMode();
				}
				config.setLayoutMode(defaultLayout);
			}
			// Runs after the mode is set so the current collections match the chosen layout.
			getLibrary().initCurrentBookCollectionsForLayout();
		}
	}
	
	/**
	 * Writes the same keys that initLayout reads. The caller owns the editor, and the values are
	 * only persisted when the caller calls apply or commit on it.
	 */
	public void saveLayoutPreferences(SharedPreferences.Editor editor) {
		Config config = getConfig();
		
		Log.i("AB-DataManager", "Saving layout preferences...");
		if (config != null) {
			editor.putString("current-layout", config.getLayoutMode().getText());

			LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
			if (lc != null && !lc.getItems().isEmpty()) {
				String bcId = lc.getItems().get(0).getBookCollectionId();
				editor.putString("layout-single-bc", bcId);
				Log.i("AB-DataManager", "Saving preference - Single Pane: " + bcId);
			}
			lc = config.getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
			if (lc != null) {
				if (!lc.getItems().isEmpty()) {
					editor.putString("layout-two-pane-bc1", lc.getItems().get(0).getBookCollectionId());
				}
				if (lc.getItems().size() > 1) {
					editor.putString("layout-two-pane-bc2", lc.getItems().get(1).getBookCollectionId());
				}
				
				// Both sizes are written even when they were never changed, so initLayout later
				// reads back whatever integer the features hold.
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
				if (lc.getItems().size() > 2) {
					editor.putString("layout-verse-by-verse-bc3", lc.getItems().get(2).getBookCollectionId());
				} else {
					// Writing an empty string when there are fewer than three verse-by-verse items
					// clears a third id saved earlier; initLayout skips blank ids.
					editor.putString("layout-verse-by-verse-bc3", "");
				}
			}
		}
	}
	
	private Config getConfig() {
		AppLibrary library = getLibrary();
		return (library != null ? library.getConfig() : null);
	}
	
	/**
	 * The application is asked for the library until it returns a non-null value. After that the
	 * field is returned on every call.
	 */
	public AppLibrary getLibrary() {
		if (mLibrary == null && mApplication != null) {
			mLibrary = mApplication.getLibrary();
		}
		return mLibrary;
	}

	/**
	 * Prepares the first few chapters for quick display by generating HTML
	 * 
	 * @param writer DisplayWriter to generate HTML
	 * @param bc Book collection containing the book
	 * @param book Book with chapters to prepare
	 */
	private void prepareChapters(DisplayWriter writer, BookCollection bc, Book book) {
		if (book != null && !book.getChapters().isEmpty()) {
			int chapterToShow = getChapterNumberToShowFirst(book);
			if (chapterToShow > 0) {
				// Get current chapter, then next chapter, then previous chapter - in case the user moves forward or back a chapter - which is likely
				Chapter chapter = book.getChapter(chapterToShow);
				if (chapter != null) {
					prepareChapter(writer, bc, book, chapter);
				}
				
				chapter = book.getChapter(chapterToShow + 1);
				if (chapter != null) {
					prepareChapter(writer, bc, book, chapter);
				}
				
				if (chapterToShow > 1) {
					chapter = book.getChapter(chapterToShow - 1);
					if (chapter != null) {
						prepareChapter(writer, bc, book, chapter);
					}
				}
			} else {
				// Just get the first and second chapters of the book
				Chapter chapter = book.getChapters().get(0);
				prepareChapter(writer, bc, book, chapter);
				
				if (book.getChapters().size() > 1) {
					chapter = book.getChapters().get(1);
					prepareChapter(writer, bc, book, chapter);
				}
			}
		}
	}
	
	private void prepareChapter(DisplayWriter writer, BookCollection bc, Book book, Chapter chapter) {
		// Audio timings for the chapter are loaded before the writer renders it.
		getMediaFileManager().loadAudioTimingsForChapter(book, chapter);
		
		// Just call this to generate the HTML which will then get cached
		writer.getHtmlForChapter(bc, book, chapter);
	}
	
	public Book getBookToShowFirst() {
		Log.i("AB-DataManager", "Saved book ID: " + getSavedBookId());
		// The saved id is null when there are no preferences and an empty string when no book was
		// ever saved. FactoryCommon picks the book from the library in either case.
		return FactoryCommon.getBookToShowFirst(getLibrary(), getSavedBookId());
	}
	
	/**
	 * Story books always open at their first chapter. Other books use the saved chapter unless the
	 * start-at-reference-always feature is set, then the config's start chapter. -1 is returned
	 * when there is no saved chapter and no config.
	 */
	public int getChapterNumberToShowFirst(Book book) {
		int chapterNum = -1;
		if (Book.isStoryBook(book)) {
			chapterNum = book.getFirstChapterNumber();
		} else {
			if (!hasFeature("start-at-reference-always")) {
				chapterNum = getSavedChapterNumber();
			}
			if (chapterNum < 0) {
				// No saved chapter, so get chapter number to open book from the config
				Config config = getConfig();
				if (config != null) {
					chapterNum = config.getStartChapterNumber();
				}
			}
		}
		return chapterNum;
	}

	private boolean hasFeature(String featureName) {
		Features features = (getConfig() != null ? getConfig().getFeatures() : null);
		return (features != null && features.hasFeature(featureName));
	}
	
	private String getSavedBookId() {
		String result = null;
		
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			result = prefs.getString("book", "");
		}
		
		return result;
	}
	
	public boolean hasSavedBookId() {
		String savedBookId = getSavedBookId();
		return StringUtils.isNotBlank(savedBookId);
	}
	
	/**
	 * -1 means no chapter was saved or there are no preferences, and getChapterNumberToShowFirst
	 * then falls back to the config.
	 */
	private int getSavedChapterNumber() {
		int chapterNum = -1;
		
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			chapterNum = prefs.getInt("chapter", -1);
		}
		
		return chapterNum;
	}
	
	/**
	 * Copies each saved setting into the config features, but only when that setting's settings-
	 * feature is present. Otherwise the config value stands and any saved preference is ignored.
	 * Each preference defaults to the current config value, so an unsaved setting leaves the
	 * feature as it was.
	 */
	@Override
	public void readUserPreferences() {
		super.readUserPreferences();
		
		SharedPreferences prefs = getSharedPreferences();
		Config config = getConfig();
		if (prefs != null && config != null) {
			Features features = config.getFeatures();
			
			if (features.hasFeature("settings-red-letters")) {
				// Red letters default to on only when both wj-enabled and show-red-letters are set
				// in the config.
				boolean defaultSetting = features.hasFeature("wj-enabled") && features.hasFeature("show-red-letters");
				boolean bPref = prefs.getBoolean("red-letters", defaultSetting);
				features.setBooleanValue("show-red-letters", bPref);
			}
			
			if (features.hasFeature("settings-glossary-links")) {
				boolean bPref = prefs.getBoolean("glossary-words", features.hasFeature("show-glossary-words"));
				features.setBooleanValue("show-glossary-words", bPref);
			}
			
			if (features.hasFeature("settings-verse-numbers")) {
				boolean bPref = prefs.getBoolean("verse-numbers", features.hasFeature("show-verse-numbers"));
				features.setBooleanValue("show-verse-numbers", bPref);
			}
			
			if (features.hasFeature("settings-verse-layout")) {
				String sPref = prefs.getString("verse-layout", features.getValue("verse-layout"));
				features.setValue("verse-layout", sPref);
			}

			// Border is enabled unless the show-border setting is available and the user has saved a preference for it
			if (features.hasFeature("settings-show-border")) {
				// The saved value is read only after contains confirms it exists, so the default
				// passed to getBoolean does not come into play. The result goes to the runtime
				// value border-enabled, not to a feature.
				if (prefs.contains("show-border")) {
					boolean bPref = prefs.getBoolean("show-border", features.hasFeature("show-border"));
					getConfig().getRuntimeValues().putBoolean("border-enabled", bPref);

				} else {
					getConfig().getRuntimeValues().putBoolean("border-enabled", true);
				}
			} else {
				getConfig().getRuntimeValues().putBoolean("border-enabled", true);
			}

			if (features.hasFeature("settings-display-images-in-bible-text")) {
				String sPref = prefs.getString("display-images-in-bible-text", features.getValue("display-images-in-bible-text"));
				features.setValue("display-images-in-bible-text", sPref);
			}

			if (features.hasFeature("settings-display-videos-in-bible-text")) {
				String sPref = prefs.getString("display-videos-in-bible-text", features.getValue("display-videos-in-bible-text"));
				features.setValue("display-videos-in-bible-text", sPref);
			}
			
			if (features.hasFeature("settings-audio-highlight-phrase")) {
				boolean bPref = prefs.getBoolean("audio-highlight-phrase", features.hasFeature("audio-highlight-phrase"));
				features.setBooleanValue("audio-highlight-phrase", bPref);
			}

			if (features.hasFeature("settings-audio-speed")) {
				// The speed is stored as a string and defaults to 1.0. Float.parseFloat throws
				// NumberFormatException on a non-numeric string, and that exception leaves this
				// method.
				String valueStr = prefs.getString("audio-speed", "1.0");
				float value = Float.parseFloat(valueStr);
				features.setFloatValue("audio-speed",value);
			}

			if (features.hasFeature("settings-verse-of-the-day")) {
				boolean defaultValue = features.hasFeature("verse-of-the-day-default");
				boolean bPref = prefs.getBoolean("verse-of-the-day", defaultValue);
				features.setBooleanValue("verse-of-the-day", bPref);
			}

			if (features.hasFeature("settings-verse-of-the-day-time")) {
				String valueStr = prefs.getString("verse-of-the-day-time", features.getValue("verse-of-the-day-time"));
				features.setValue("verse-of-the-day-time", valueStr);
			}

			if (features.hasFeature("settings-verse-of-the-day-book-collection")) {
				String valueStr = prefs.getString("verse-of-the-day-book-collection", features.getValue("verse-of-the-day-book-collection"));
				features.setValue("verse-of-the-day-book-collection", valueStr);
			}
			
			if (features.hasFeature("settings-daily-reminder")) {
				boolean defaultValue = features.hasFeature("daily-reminder-default");
				boolean bPref = prefs.getBoolean("daily-reminder", defaultValue);
				features.setBooleanValue("daily-reminder", bPref);
			}

			if (features.hasFeature("settings-daily-reminder-time")) {
				String valueStr = prefs.getString("daily-reminder-time", features.getValue("daily-reminder-time"));
				features.setValue("daily-reminder-time", valueStr);
			}
			
			if (features.hasFeature("settings-book-selection")) {
				// The preference key book-selection maps to the feature book-select. Similarly,
				// glossary-words maps to show-glossary-words and verse-selection to
				// show-verse-selector.
				String sPref = prefs.getString("book-selection", features.getValue("book-select"));
				features.setValue("book-select", sPref);
			}

			if (features.hasFeature("settings-verse-selection")) {
				boolean bPref = prefs.getBoolean("verse-selection", features.hasFeature("show-verse-selector"));
				features.setBooleanValue("show-verse-selector", bPref);
			}
		}
	}

	/**
	 * Builds a new writer on each call. Of the writer factories shown, only this one sets the
	 * callback, so only this writer's output can trigger book and chapter loads. It and the quiz
	 * writer are the only ones given illustration filenames.
	 */
	public DisplayWriter getDisplayWriter() {
		DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
		writer.setIllustrationFilenames(getIllustrationFilenames());
		initWriter(writer);
		writer.setCallback(this);
		
		return writer;
	}

	public AnnotationsDisplayWriter getAnnotationsDisplayWriter() {
		AnnotationsDisplayWriter writer = new AnnotationsDisplayWriter(getLibrary());
		initWriter(writer);
		return writer;
	}

	public AssistantDisplayWriter getAssistantDisplayWriter() {
		AssistantDisplayWriter writer = new AssistantDisplayWriter(getLibrary(), getLibrary().getAssistant());
		initWriter(writer);
		return writer;
	}

	public ContentsDisplayWriter getContentsDisplayWriter() {
		ContentsDisplayWriter writer = new ContentsDisplayWriter(getLibrary(), ExportType.APP);
		initWriter(writer);
		return writer;
	}
	
	public LayoutDisplayWriter getLayoutDisplayWriter() {
		// Uses the mLibrary field rather than getLibrary, so getLibrary must already have been
		// called. The same applies to the plan, resource and search writers below.
		LayoutDisplayWriter writer = new LayoutDisplayWriter(mLibrary, ExportType.APP);
		initWriter(writer);
		return writer;
	}
	
	public PlanDisplayWriter getPlanDisplayWriter() {
		PlanDisplayWriter writer = new PlanDisplayWriter(mLibrary);
		initWriter(writer);
		return writer;
	}
	
	public ResourceDisplayWriter getResourceDisplayWriter() {
		ResourceDisplayWriter writer = new ResourceDisplayWriter(mLibrary);
		initWriter(writer);
		return writer;
	}

	public QuizDisplayWriter getQuizDisplayWriter(BookCollection bc, Book book) {
		QuizDisplayWriter quizWriter = new QuizDisplayWriter(getLibrary(), bc, book);
		quizWriter.setIllustrationFilenames(getIllustrationFilenames());
		initWriter(quizWriter);
		return quizWriter;
	}

	public SearchDisplayWriter getSearchDisplayWriter() {
		SearchDisplayWriter writer = new SearchDisplayWriter(mLibrary);
		initWriter(writer);
		return writer;
	}
	
	@Override
	public void loadBookForWriter(BookCollection bc, Book book) {
		loadBookIfNotAlready(bc, book);
	}

	@Override
	public void loadChapterForWriter(BookCollection bc, Book book, Chapter chapter) {
		// The writer asks for a single chapter, so LOAD_JUST_THIS_CHAPTER avoids loading the same
		// chapter in the other collections of the layout.
		loadChapterIfNotAlready(bc, book, chapter, LOAD_JUST_THIS_CHAPTER);
	}
	
	public void parseGlossary() {
		// The flag is checked only before the loop, so one call parses the glossary of every
		// collection. Later calls do nothing until loadLibrary clears the flag.
		if (!mParsedGlossary && getLibrary() != null) {
			for (BookCollection bc : getLibrary().getBookCollections()) {
				parseGlossary(bc);
			}
		}
	}

	public void parseGlossary(BookCollection bc) {
		Book glossaryBook = bc.getGlossaryBook();
		if (glossaryBook != null) {
			// The glossary book and all of its chapters must be loaded before FactoryCommon can
			// parse it.
			loadBookAndAllChaptersIfNotAlready(bc, glossaryBook);
			DisplayWriter writer = getDisplayWriter();
			parseGlossary(bc, glossaryBook, writer);
		}
	}

	public void parseGlossary(BookCollection bc, Book glossaryBook, DisplayWriter writer) {
		FactoryCommon.parseGlossary(bc, glossaryBook, writer);
		mParsedGlossary = true;
	}
	
	/**
	 * Order matters: the config is parsed, its encrypted values are decrypted, the app key is set,
	 * analytics starts, mappings are set, then the contents file is loaded. The return value
	 * reflects only the config parse; a contents failure sets the error message without changing
	 * it.
	 */
	public boolean loadConfig() {
		BaseConfigParser cfgParser = getConfigParser();
		String filename = getConfigFilename();
		boolean success = parseConfigFile(cfgParser, filename, "App configuration");
		if (success) {
			getFileManager().decryptConfig(getLibrary());
			// The builder writes the YouVersion app key encrypted with the config's key, as it does
			// the security key and PIN that decryptConfig reads.
			YouVersionConfig youVersion = getLibrary().getYouVersionConfig();
			// Only needed when the config gave no plain app key; the key is then decrypted from
			// the encrypted value stored in the config.
			if (!youVersion.hasAppKey()) {
				youVersion.setAppKey(new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(youVersion.getAppKeyEncrypted()));
			}
			Config config = getConfig();
			// Analytics is initialised only when the config enables it, using the application as
			// context.
			if (config != null && config.getAnalytics().isEnabled()) {
				mApplication.getAnalyticsManager().initialise(config.getAnalytics(), mApplication);
			}
			FactoryCommon.setMappings(getLibrary());
			loadContentsFromAssetsFile();
		}
		
		return success;
	}
	
	public void loadAllBookDetailsConfig() {
		for (BookCollection bc : mLibrary.getBookCollections()) {
			for (Book book : bc.getBooks()) {
				loadBookDetailsConfig(bc, book);
			}
		}
	}

	/**
	 * The details filename is cleared after a successful parse, so each book's details are parsed
	 * at most once. After a failure it stays set, and the next loadBook tries again.
	 */
	public void loadBookDetailsConfig(BookCollection bc, Book book) {
		if (book.hasBookDetailsConfigFilename()) {
			ConfigParser cfgParser = new ConfigParser();
			cfgParser.setBookCollection(bc);
			cfgParser.setBook(book);
			String filename = book.getBookDetailsConfigFilename();
			boolean success = parseConfigFile(cfgParser, filename, "Book details for " + getBcBookCodeForLog(bc, book));
			
			if (success) {
				book.setBookDetailsConfigFilename(null);
			}
		}
	}
	
	/**
	 * A non-blank string resource named cf gives the filename. It is used as is when it equals
	 * Config.xml and reversed otherwise; for example lmx.ppa becomes app.xml. Without the
	 * resource, FactoryCommon picks the name from the asset root listing. If listing fails, the
	 * error is logged and the blank resource value is returned.
	 */
	private String getConfigFilename() {
		String filename = getStringResourceByName("cf");
		if (StringUtils.isNotBlank(filename)) {
			if (!filename.equals("Config.xml")) {
				filename = StringUtils.reverse(filename);
			}
		} else {
			try {
				String[] assetFiles = mContext.getAssets().list("");
				if (assetFiles != null) {
					List<String> fileList = Arrays.asList(assetFiles);
					filename = FactoryCommon.getConfigFilename(fileList);
				}
			} catch (IOException e) {
				String message = "Unable to get config filename"; 
				if (e.getMessage() != null) {
					message += ": " + e.getMessage();
				}
				Log.e("DataManager", message);
			}
		}
		return filename;
	}

	public void loadBookIfNotAlready(BookCollection bc, Book book) {
		if (book != null && !book.isLoaded()) {
			loadBook(bc, book);
		}
	}
	
	/**
	 * Returns false for a null book, and for a book already being loaded. That guard matters
	 * because loadBookFromAssetsFile loads the first chapter through loadChapterIfNotAlready,
	 * which calls loadBookIfNotAlready on the same book. The nested loadBook call then returns at
	 * once instead of recursing.
	 */
	public boolean loadBook(BookCollection bc, Book book) {
		boolean success = false;
		if (book != null && !book.isLoading()) {
			book.setLoading(true);
			loadBookDetailsConfig(bc, book);

			// Audio-only books get chapters without text, and user-added online books get empty
			// chapters whose text arrives later. Setting success here skips the asset load below.
			if (book.isAudioOnly()) {
				book.loadChaptersForAudioOnlyBook();
				success = true;
			} else if (book.isFromUserAddedYouVersion()) {
				// User-added YouVersion books: create chapters without loading content from assets
				// Content is loaded later from YouVersion
				if (book.getChapters().isEmpty()) {
					book.addChaptersFromChapterNumbers();
				}
				success = true;
			}

			if (!success) {
				success = loadBookFromAssetsFile(bc, book);
			}
			if (success) {
				// Book tabs are loaded only when the main book loaded, and their results are
				// ignored.
				loadBookTabsFromAssets(bc, book);
			}

			// One annotation manager is shared by this book and the matching books loaded below.
			AnnotationDataManager mgr = new AnnotationDataManager(mContext, getLibrary());
			if (success) {
				loadAnnotationsForBook(bc, book, mgr);
			}
			// Outside single-pane mode, the book with the same id in each other current collection
			// gets its details config. Its content is loaded only when its filename differs from
			// this book's. Matching audio-only books get chapters but no annotations. The config
			// must be non-null here.
			if (success && getConfig().getLayoutMode() != LayoutMode.SINGLE_PANE) {
				// Get data for a matching book in other book collections
				String bookId = book.getBookId();
				List<BookCollection> bcsInLayout = getLibrary().getCurrentBookCollections();
				for (BookCollection bc1 : bcsInLayout) {
					if (bc1 != bc) {
						Book matchingBook = bc1.getBook(bookId);
						if (matchingBook != null && matchingBook != book) {
							loadBookDetailsConfig(bc1, matchingBook);
							if (!matchingBook.getFilename().equals(book.getFilename())) {
								if (matchingBook.isAudioOnly()) {
									matchingBook.loadChaptersForAudioOnlyBook();
								} else if (matchingBook.isFromUserAddedYouVersion()) {
									// Skip loading content - it is loaded later from YouVersion
									success = true;
								} else {
									if (loadBookFromAssetsFile(bc1, matchingBook)) {
										loadAnnotationsForBook(bc1, matchingBook, mgr);
									}
								}
							}
						}
					}
				}
			}

			// Cleared only after the matching books are loaded, so nested loads of this book
			// during that time still see it as loading.
			book.setLoading(false);
		}
		
		return success;
	}

	private void loadBookTabsFromAssets(BookCollection bc, Book book) {
		BookTabs bookTabs = bc.getBookTabs(book);
		if (bookTabs != null) {
			for (Book bookTab : bookTabs) {
				loadBookFromAssetsFile(bc, bookTab);
			}
		}
	}

	/**
	 * Calls loadBook even when the book is already loaded, then loads every chapter not yet
	 * loaded. The chapters are loaded even if loadBook failed, and the result is loadBook's.
	 */
	public boolean loadBookAndAllChapters(BookCollection bc, Book book) {
		boolean success = false;
		if (book != null) {
			success = loadBook(bc, book);
			for (Chapter chapter : book.getChapters()) {
				loadChapterIfNotAlready(bc, book, chapter);
			}
		}
		return success;
	}
	
	private void loadBookAndAllChaptersIfNotAlready(BookCollection bc, Book book) {
		if (book != null) {
			loadBookIfNotAlready(bc, book);
			
			for (Chapter chapter : book.getChapters()) {
				loadChapterIfNotAlready(bc, book, chapter);
			}
		}
	}

	/**
	 * Annotations are loaded per chapter, so they only reach chapters the book has after loading.
	 */
	private void loadAnnotationsForBook(BookCollection bc, Book book, AnnotationDataManager mgr) {
		for (Chapter chapter : book.getChapters()) {
			mgr.loadAnnotationsForChapter(bc, book, chapter);
		}
	}
	
	/**
	 * SFM books are parsed from one decrypted file. HTML books take their associated files and
	 * spread the content over chapters. Player-based and HTML5 module books only get chapter 1.
	 * Other formats return false, but the song index and first chapter steps below still run.
	 */
	private boolean loadBookFromAssetsFile(BookCollection bc, Book book) {
		boolean success = false;
		long startTime = getCurrentTimeMs();
		Log.i("AB-DataManager", "Loading book from assets: " + getBcBookCodeForLog(bc, book));
		switch (book.getContentFormat()) {
			case SFM:
				// Chapter 0 selects the whole-book filename, which getBookFilename resolves inside
				// the books assets folder. A null list from loadStringsAndDecrypt means the file
				// could not be loaded, and success stays false.
				String bookFilename = book.getFilenameForChapter(0);
				String filename = getBookFilename(bookFilename);
				List<String> strs = getFileManager().loadStringsAndDecrypt(filename);
				if (strs != null) {
					SfmParser parser = new SfmParser(getLibrary());
					parser.loadBookFromStringList(strs, book);
					success = true;
				}
				break;
			case HTML:
				if (!book.isUsingBloomPlayer() && !book.isHtml5Module()) {
					loadAssociatedFiles(book);
					book.assignContentToChapters();
				} else {
					// Make sure the book has a chapter
					book.getOrAddChapter(1);
				}
				success = true;
				break;
			default:
				break;
		}
		
		loadSongBookIndex(book);
		
		Chapter firstChapter = book.getFirstChapter();
		if (firstChapter != null) {
			// Loading the first chapter calls back into loadBookIfNotAlready. When this method
			// runs inside loadBook, the book is still marked as loading, so that nested call
			// returns without doing anything.
			loadChapterIfNotAlready(bc, book, firstChapter);
		}
		
		if (success) {
			logTimeTaken("Book " + getBcBookCodeForLog(bc, book) + " loaded", startTime);
		}
		
		return success;
	}

	/**
	 * Builds a log label from the collection id and the book id, plus the tab type for a book tab.
	 * For example, collection C01 and book MAT give C01|MAT.
	 */
	public String getBcBookCodeForLog(BookCollection bc, Book book) {
		String result = bc.getId() + "|" + book.getBookId();
		
		if (book.isBookTab()) {
			result = result + "|" + book.getTabTypeId();
		}
		
		return result;
	}
	
	/**
	 * Both song indexes are read as encrypted or plain according to the title index filename
	 * alone.
	 */
	private void loadSongBookIndex(Book book) {
		if (book.getBookType() == BookType.SONG_BOOK) {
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

	public void loadAllChaptersIfNotAlready(BookCollection bc, Book book) {
		for (Chapter chapter : book.getChapters()) {
			loadChapterIfNotAlready(bc, book, chapter);
		}
	}
	
	/**
	 * An unknown chapter number gives null. The four-argument method then only ensures the book is
	 * loaded.
	 */
	public void loadChapterIfNotAlready(BookCollection bc, Book book, int chapterNumber) {
		Chapter chapter = book.getChapter(chapterNumber);
		loadChapterIfNotAlready(bc, book, chapter, LOAD_MATCHING_CHAPTERS);
	}

	public void loadChapterIfNotAlready(BookCollection bc, Book book, Chapter chapter) {
		loadChapterIfNotAlready(bc, book, chapter, LOAD_MATCHING_CHAPTERS);
	}
	
	public void loadChapterIfNotAlready(BookChapter bookChapter) {
		if (bookChapter != null) {
			loadChapterIfNotAlready(bookChapter.getBookCollection(), bookChapter.getBook(), bookChapter.getChapter(), LOAD_MATCHING_CHAPTERS);
		}
	}
	
	/**
	 * Always ensures the book is loaded first. Introduction chapters and player-based books are
	 * skipped after that, resources included. Otherwise the chapter is loaded from assets if
	 * needed, then the same chapter number is loaded in the book tabs and, on request, in the
	 * other current collections. Resources are reloaded on every call, even when the chapter was
	 * already loaded.
	 */
	public void loadChapterIfNotAlready(BookCollection bc, Book book, Chapter chapter, boolean loadMatchingChapters) {
		if (book != null) {
			loadBookIfNotAlready(bc, book);
			
			if (chapter != null && !chapter.isIntroduction() && !book.isUsingBloomPlayer()) {
				if (!chapter.isLoaded()) {
					// Skip loading chapter from assets for user-added YouVersion books
					// Content will be loaded asynchronously via YouVersion API
					if (!book.isFromUserAddedYouVersion()) {
						Log.i("AB-DataManager", "Loading chapter from assets path: " + getBcBookCodeForLog(bc, book) + " " + chapter.getChapterNumber());
						loadChapterFromAssetsFile(bc, book, chapter);
					} else {
						Log.i("AB-DataManager", "Skipping asset chapter load for user-added YouVersion book: " + getBcBookCodeForLog(bc, book) + " " + chapter.getChapterNumber());
					}
				}
				
				// Get corresponding chapter for book tabs
				BookTabs bookTabs = bc.getBookTabs(book);
				if (bookTabs != null) {
					for (Book bookTab : bookTabs) {
						Chapter tabChapter = bookTab.getChapter(chapter.getChapterNumber());
						if (tabChapter != null && !tabChapter.isLoaded() && !bookTab.isFromUserAddedYouVersion()) {
							loadChapterFromAssetsFile(bc, bookTab, tabChapter);
						}
					}
				}

				// Only the main book's collection gets tab chapters loaded. For the other
				// collections only the main chapter with the same number is loaded, skipping
				// user-added online books.
				if (loadMatchingChapters) {
					// Get data for a matching chapter in other book collections
					String bookId = book.getBookId();
					for (BookCollection bc2 : getLibrary().getCurrentBookCollections()) {
						if (bc2 != bc) {
							Book book2 = bc2.getBook(bookId);
							if (book2 != null) {
								Chapter chapter2 = book2.getChapter(chapter.getChapterNumber());
								if (chapter2 != null && !chapter2.isLoaded() && !book2.isFromUserAddedYouVersion()) {
									loadChapterFromAssetsFile(bc2, book2, chapter2);
								}
							}
						}
					}
				}

				loadResourcesForChapter(bc, book, chapter);
			}
		}
	}

	/**
	 * The list is cleared first so repeated calls do not add duplicate groups. Groups are added in
	 * the order of the collection's resource config, and only for displayed collections.
	 */
	private void loadResourcesForChapter(BookCollection bc, Book book, Chapter chapter) {

		chapter.getResourceItemsList().clear();
		ResourceConfig resourceConfig = bc.getResourceConfig();
		ResourceCollections resourceCollections = getLibrary().getResourceCollections();
		for (ResourceCollectionConfig info : resourceConfig.getCollectionConfigList()) {
			if (info.isDisplayed()) {
				// A displayed collection id that is not in the library gives null, which is skipped.
				ResourceCollection resourceCollection = resourceCollections.getFromId(info.getId());
				if (resourceCollection != null) {
					loadResourceItemsForChapter(book, chapter, resourceCollection);
				}
			}
		}
	}

	private boolean loadChapterFromAssetsFile(BookCollection bc, Book book, Chapter chapter) {
		boolean success = false;
		long startTime = getCurrentTimeMs();
		String chapterName = getBcBookCodeForLog(bc, book) + " " + chapter.getChapterNumberAsString();
		Log.i("AB-DataManager", "Loading chapter from assets: " + chapterName);
		// Each chapter has its own file, chosen by chapter number. When the strings cannot be
		// loaded, the method returns false without parsing or timing.
		String filename = getBookFilename(book.getFilenameForChapter(chapter.getChapterNumber())); 
		List<String> strs = getFileManager().loadStringsAndDecrypt(filename);
		if (strs != null) {
			SfmParser parser = new SfmParser(getLibrary());
			parser.loadChapterFromStringList(strs, book, chapter);
			logTimeTaken("Chapter loaded: " + chapterName, startTime);
			success = true;
		}
		return success;
	}

	public void requestChapterFromYouVersion(BookCollection bc, Book book, Chapter chapter, ResponseListener listener) {
		getYouVersionDataManager().requestChapter(bc, book, chapter, listener);
	}

	public void requestBookCollectionFromYouVersion(int bibleId, ResponseListener listener) {
		getYouVersionDataManager().addBookCollection(bibleId, listener);
	}

	public void requestBibleInfoFromYouVersion(int bibleId, ResponseListener listener) {
		getYouVersionDataManager().requestBibleInfo(bibleId, listener);
	}

	public BibleItem getYouVersionBibleInfo() {
		return getYouVersionDataManager().getBibleInfo();
	}

	public boolean removeUserAddedYouVersionBookCollection(BookCollection bc) {
		return getYouVersionDataManager().removeBookCollection(bc);
	}

	public int loadUserAddedBookCollections() {
		return getYouVersionDataManager().loadUserAddedBookCollections();
	}

	public boolean shouldLoadChapterFromYouVersion(BookCollection bc, Book book, Chapter chapter) {
		return getYouVersionDataManager().shouldLoadChapter(bc, book, chapter);
	}

	public boolean requestChapterFromYouVersionIfNeeded(BookCollection bc, Book book, Chapter chapter, ResponseListener listener) {
		return getYouVersionDataManager().requestChapterIfNeeded(bc, book, chapter, listener);
	}

	public String getYouVersionChapterRequestId(BookCollection bc, Book book, Chapter chapter) {
		return getYouVersionDataManager().getChapterRequestId(bc, book, chapter);
	}

	/**
	 * All the YouVersion methods above share this one instance, created on first use from the
	 * library and file manager.
	 */
	private YouVersionDataManager getYouVersionDataManager() {
		if (mYouVersionDataManager == null) {
			mYouVersionDataManager = new YouVersionDataManager(getLibrary(), getFileManager());
		}
		return mYouVersionDataManager;
	}

	/**
	 * Clears the specified book - except song books.
	 * 
	 * @param currentBook Book to clear
	 * @param nextBook Book to load
	 */
	public void clearCurrentBook(Book currentBook, Book nextBook) {
		// Nothing is cleared when there is no current book, when it is the book about to be shown,
		// or when it is a song book. Song books keep the content and indexes they already parsed.
		if (currentBook != null && currentBook != nextBook && !currentBook.isSongBook()) {
			currentBook.clearForReload();
		}
	}
	
	private void loadAssociatedFiles(Book book) {
		if (book.hasAssociatedHtmlFiles()) {
			for (FileInfo fi : book.getAssociatedHtmlFiles()) {
				// The obf filename is used when the file info has one. Only CSS, JavaScript and
				// HTML files have their text loaded into the file info; other types are left as
				// they are.
				String filename = (fi.hasObfFilename() ? fi.getObfFilename() : fi.getFilename());
				switch (fi.getFileType()) {
					case CSS:
					case JAVASCRIPT:
					case HTML:
						String contents = FactoryCommon.loadStringFromAssetsFile(getFileManager(), getLibrary(), filename);
						fi.setContents(contents);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * On failure the error message is recorded for the caller. loadConfig calls this but does not
	 * use its result.
	 */
	private boolean loadContentsFromAssetsFile() {
		LoadContentsResult result = FactoryCommon.loadContentsFromAssetsFile(getFileManager(), getLibrary());
		if (!result.getSuccess()) {
			setErrorMessage(result.getErrorMessage());
		}
		return result.getSuccess();
	}
	
	/**
	 * Returns false when the plan file cannot be loaded and decrypted; the plan is then left
	 * untouched.
	 */
	public boolean loadPlan(Plan plan) {
		boolean result = false;
		List<String> lines = getFileManager().loadStringsAndDecrypt(plan.getPlanFilename());
		if (lines != null) {
			PlanParser parser = new PlanParser(getLibrary());
			parser.loadPlanFromStringList(plan, lines);
			result = true;
		}

		return result;
	}

	public String getBookFilename(String filename) {
		return FileUtils.getAssetsFilename(mContext, filename, "books");
	}
	
	public String getFontFilename(String filename) {
		return FileUtils.getAssetsFilename(mContext, filename, "fonts");
	}
	
	public MediaFileManager getMediaFileManager() {
		if (mMediaFileManager == null) {
			// The finder is created first through getMediaFileFinder because the media file
			// manager is built with it. Both stay for the life of this object.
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
	
	public void updateCurrentBookAndChapterFromPageIndex(BookCollection bc, int pageIndex) {
		// The current book, chapter and verse change only when a book was found for the page. The
		// verse is then always empty.
		BookChapterVerse bcv = getBookAndChapterFromPageIndex(bc, pageIndex);
		if (bcv.hasBook()) {
			AppLibrary library = getLibrary();
			library.setCurrentBook(bcv.getBook());
			library.setCurrentChapter(bcv.getChapter());
			library.setCurrentVerse(bcv.getVerse());
		}
	}
	
	/**
	 * With book-swipe-between-books, pages span the whole collection. The page index is mirrored
	 * for right-to-left text; for example 10 pages and page 2 give index 7. It is then made
	 * relative to the book's first page. Otherwise pages cover only the current book's chapters,
	 * plus one for an introduction.
	 */
	public BookChapterVerse getBookAndChapterFromPageIndex(BookCollection bc, int pageIndex) {
		BookChapterVerse bcv = new BookChapterVerse();
		
		Config config = getConfig();
		if (config != null && config.hasFeature("book-swipe-between-books")) {
			if (bc != null) {
				int numPages = bc.getPageCount();
				
				// Adjust for RTL books
				int index = (bc.isTextDirectionRTL() ? numPages - pageIndex - 1 : pageIndex);
			
				Book book = bc.getBookFromPageIndex(index);
				if (book != null) {
					loadBookIfNotAlready(bc, book);
					
					bcv.setBook(book);
					
					int bookStartIndex = bc.getPageIndexForBook(book);
					int indexInBook = index - bookStartIndex;
					Chapter chapter = getChapterFromIndexInBook(book, indexInBook);
					bcv.setChapter(chapter);
				}
			}
		} else {
			Book book = getLibrary().getCurrentBook();
			bcv.setBook(book);
			
			List<Chapter> chapters = getLibrary().getChapterListForBook(book);
			int numPages = chapters.size();
			// Example: three chapters and an introduction give 4 pages. In a right-to-left
			// collection, page 0 maps to index 3, which is the third chapter. bc must be non-null
			// on this path because its text direction is read.
			if (book.hasIntroduction()) {
				numPages++;
			}
			int index = (bc.isTextDirectionRTL() ? numPages - pageIndex - 1 : pageIndex);
			Chapter chapter = getChapterFromIndexInBook(book, index);
			bcv.setChapter(chapter);
		}
		bcv.setVerse("");
		
		return bcv;
	}

	/**
	 * Index 0 means the introduction when the book has one, and the remaining indexes shift down
	 * by one. Indexes outside the chapter list give null.
	 */
	private Chapter getChapterFromIndexInBook(Book book, int indexInBook) {
		Chapter chapter = null;
		List<Chapter> chapters = getLibrary().getChapterListForBook(book);
	
		if (book.hasIntroduction() && indexInBook == 0) {
			chapter = book.getIntroduction();
		} else {
			int index = (book.hasIntroduction() ? indexInBook - 1: indexInBook);
		
			if (index >= 0 && index < chapters.size()) {
				chapter = chapters.get(index);
			}
		}
	
		return chapter;
	}
	
	public History loadHistoryIfNotAlready() {
		History history = getLibrary().getHistory();
		// The history is marked loaded even when the file is missing or fails to parse, so the
		// file is read at most once per history object.
		if (!history.isLoaded()) {
			readHistoryFromFile(history);
			history.setLoaded(true);
		}
		return history;
	}

	private void readHistoryFromFile(History history) {
		String filename = getHistoryFilenameWithPath();
		if (FileUtils.fileExists(filename)) {
			StringBuilder sb = FileManager.loadExternalFileToStringBuilder(filename);
			try {
				// The file text is turned back into UTF-8 bytes because the parser reads an input
				// stream. Read errors are logged, and the history keeps whatever the parser had
				// added.
				InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
				try {
					HistoryParser parser = new HistoryParser();
					parser.setHistory(history);
					parser.setInputStream(is);
					parser.parse();
				} finally {
					is.close();
				}
			} catch (IOException e) {
				String message = (e.getMessage() != null ? e.getMessage() : ""); 
				Log.e("History", message);
			}
		}
	}
	
	public void clearHistory() {
		getLibrary().getHistory().clear();
		deleteHistoryFile();
	}
	
	public void writeHistory() {
		String filename = getHistoryFilenameWithPath();
		History history = getLibrary().getHistory();
		if (history != null) {
			// A non-empty history is written as XML after its folder is created. An empty history
			// deletes the file only once it has been loaded, so a history that was never read does
			// not erase the saved file.
			if (!history.isEmpty()) {
				HistoryWriter writer = new HistoryWriter();
				String xml = writer.getHistoryXml(getLibrary().getHistory());
				String folder = FileUtils.filePath(filename);
				FileUtils.makeDirectories(folder);
				getFileManager().saveToExternalFile(filename, xml);
			} else if (history.isLoaded()) {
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
		// History folder under the app files folder
		return FileUtils.fileSep(getFileManager().getAppFilesFolder(), HISTORY_FOLDER);
	}

	private String getHistoryFilenameWithPath() {
		return FileUtils.fileSep(getHistoryFolder(), HISTORY_FILENAME);
	}
	
	/**
	 * Replaces the in-memory history with every row of the history table, creating the table first
	 * when it is missing. Nothing changes, and the history is not marked loaded, when no database
	 * is available.
	 */
	@SuppressLint("Range")
	public void loadHistoryFromDatabase() {
		History history = getLibrary().getHistory();

		SQLiteDatabase db = getReadWriteSqlDatabase();
		if (db != null) {
			history.clear();
			// Create history table if it does not exist
			if (!SQLiteDatabaseHelper.tableExists(db, "history")) {
				db.execSQL(getSqlForCreateHistoryTable());
			}
			String sql = "SELECT id, date, reference FROM history";
			Cursor rs = db.rawQuery(sql, null);  
			if (rs.moveToFirst()) {  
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
	 * Only items without an id are inserted. Each gets a new unique id first, so items saved
	 * earlier are not inserted again on the next save. All inserts run in one transaction.
	 */
	public void saveHistoryToDatabase() {
		History history = getLibrary().getHistory();

		SQLiteDatabase db = getReadWriteSqlDatabase();
		if (db != null) {
			// Create history table if it does not exist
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
					item.setId(getUniqueId());

					statement.clearBindings();
					statement.bindString(1, item.getId());
					statement.bindString(2, dateFormat.format(item.getDate()));
					statement.bindString(3, item.getReference().getUsfmReferenceString());
					statement.executeInsert();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			statement.close();
		}
	}

	/**
	 * The column order matches the three bind positions used with getSqlForInsertHistoryRow: id,
	 * date and reference.
	 */
	public String getSqlForCreateHistoryTable() {
		return "CREATE TABLE history ("
			+ "    id TEXT PRIMARY KEY, "
			+ "    date TEXT NOT NULL, "
			+ "    reference TEXT NOT NULL"
			+ ");";
	}

	public String getSqlForInsertHistoryRow() {
		return "INSERT INTO history (id, date, reference) VALUES (?, ?, ?)";
	}

	/**
	 * Gets a verse of the day reference for the month and day of the given date.
	 * If nothing is found for the date's year, year 0 is tried.
	 */
	 public String getVerseOfTheDayReference(YearMonthDay date) {
		String refStr = null;
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null) {
				// Dates without a year are looked up under year 0, so for them both queries below
				// use year 0. Any exception is logged and null is returned.
				int year = (date.hasYear() ? date.getYear() : 0);
				refStr = getReferenceForDate(db, date, year);
				
				if (refStr == null) {
					refStr = getReferenceForDate(db, date, 0);
				}
			}
		} catch (Exception e) {
			Log.e("AB-DataManager", Log.getStackTraceString(e));
		}
		return refStr;
	}

	@SuppressLint("Range")
	private String getReferenceForDate(SQLiteDatabase db, YearMonthDay date, int year) {
		String refStr = null;
		
		String sql = "SELECT year, month, day, reference FROM verses"
				+ " WHERE year = " + year
				+ " AND month = " + date.getMonth()
				+ " AND day = " + date.getDay();
		Cursor rs = db.rawQuery(sql, null);  
		if (rs.moveToFirst()) {  
			refStr = rs.getString(rs.getColumnIndex("reference"));
		}
		rs.close();
		
		return refStr;
	}

	/**
	 * The word index is built in memory first. The table named by the builder is then created, and
	 * one row per word is inserted in a single transaction. The string builder is reused as
	 * scratch space for each word's locations string. Exceptions are logged and not rethrown.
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
				for (@SuppressWarnings("rawtypes") Map.Entry mapElement : searchWords.entrySet()) {
					SearchWord searchWord = (SearchWord)mapElement.getValue();
					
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
		} catch (Exception e) {
			Log.e("AB-DataManager", Log.getStackTraceString(e));
		}
	}

	/**
	 * The search text is lowercased and encoded for SQL, and accents are stripped unless accents
	 * must match. Whole-word search compares for equality; otherwise LIKE finds the text anywhere
	 * in a word. For example, Grâce with accents ignored matches rows where word or
	 * word_no_accents equals grace. References from every matching row are appended.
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

				String columns = (searchParams.isMatchAccents() ? "word" : "word, word_no_accents");
				String sql = "SELECT " + columns + ", locations ";
				sql += "FROM search_words ";
				if (searchParams.isMatchWholeWords()) {
					sql += "WHERE word = '" + searchWord + "'";
					if (!searchParams.isMatchAccents()) {
						sql += " OR word_no_accents = '" + searchWord + "'";
					}
				} else {
					sql += "WHERE word LIKE '%" + searchWord + "%'";
					if (!searchParams.isMatchAccents()) {
						sql += " OR word_no_accents LIKE '%" + searchWord + "%'";
					}
				}
				
				Cursor rs = db.rawQuery(sql, null);  
				if (rs.moveToFirst()) {  
				    do {  
						String locs = rs.getString(rs.getColumnIndexOrThrow("locations"));
						if (StringUtils.isNotBlank(locs)) {
							References refsForWord = SearchWordLocations.getReferencesFromString(locs);
							refs.addAll(refsForWord);
						}
				    } while(rs.moveToNext());  
				    
				}
				rs.close();
			}
		} catch (Exception e) {
		}
		
		return refs;
	}
	
	/**
	 * Runs only when the user is signed in. The internet check reports back through the listener,
	 * and with a connection the sync runs on a new thread. Completion is only logged.
	 */
	public void synchronizeAnnotationsWithServerDatabase() {
		DatabaseManager dbManager = mApplication.getDatabaseManager();
		
		if (dbManager.isSignedIn()) {
			initiateInternetCheck(mContext, new InternetCheck.InternetListener() {
				
				@Override
				public void onInternetCheckResult(boolean internet) {
					if (internet) {
						AnnotationDataManager mgr = new AnnotationDataManager(mApplication, getLibrary());
						AnnotationDataManager.SynchronizeWithServerCallback callback = new AnnotationDataManager.SynchronizeWithServerCallback() {

							@Override
							public void onSyncCompleted() {
								Log.i("AB-DataManager", "Completed synchronization of annotations with server");
							}
							
						};
						SynchronizeWithServerTask task = new SynchronizeWithServerTask(mgr, callback);
						Thread thread = new Thread(task);
						thread.start();
					} else {
						Log.i("AB-DataManager", "No internet connection to synchronize annotations with server");
					}
				}
			});
		}
	}

	/**
	 * The collection's position in the library's resource collections is used as the
	 * collection_index value in the table. Rows with a blank reference or blank content are
	 * skipped. The group is added to the chapter only when it holds at least one item, so chapters
	 * never get empty groups.
	 */
	public void loadResourceItemsForChapter(Book book, Chapter chapter, ResourceCollection resourceCollection) {
		ResourceItems resourceItems = new ResourceItems(resourceCollection.getId());
		int collectionIndex = getLibrary().getResourceCollections().indexOf(resourceCollection);
		
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null) {
				String sql = "SELECT reference, content FROM resources";
				sql += " WHERE collection_index = " + collectionIndex;
				sql += " AND book = '" + book.getBookId()  + "'";
				sql += " AND chapter = " + chapter.getChapterNumber();
				Cursor rs = db.rawQuery(sql, null);  
				if (rs.moveToFirst()) {  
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
		} catch (Exception e) {
			Log.e("AB-DataManager", Log.getStackTraceString(e));
		}
		
		if (!resourceItems.isEmpty()) {
			chapter.getResourceItemsList().add(resourceItems);
		}
	}
	
	/**
	 * If several rows share the id, the last row with a non-blank name and content wins. Null is
	 * returned when none qualifies or the query fails.
	 */
	public ResourceItem loadResourceItem(int resourceId) {
		ResourceItem resourceItem = null;
		
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null) {
				String sql = "SELECT resource_name, content FROM resources";
				sql += " WHERE resource_id = " + resourceId;
				Cursor rs = db.rawQuery(sql, null);  
				if (rs.moveToFirst()) {  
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
		} catch (Exception e) {
			Log.e("AB-DataManager", Log.getStackTraceString(e));
		}
		
		return resourceItem;
	}
}
