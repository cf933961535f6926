package org.renvaren.app.builder.common.reader.writer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.AttributedString;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.Nullable;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.feed.FeedManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.aquifer.ResourceDatabaseWriter;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.books.ChapterSelectorText;
import org.renvaren.app.builder.common.reader.importing.HtmlImportManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneAudioBarHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneCompareVersionsHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneLayoutChoice;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneLayoutHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneNavigationDrawerItems;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneNotePopupHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneResourceConfigHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSearchHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSelectedTextBarHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSelectorHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSongFavorites;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSongIndexHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneTextAppearanceHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneTextChoices;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneTwoPaneHtml;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.builder.common.writer.phone.PhoneBorderImages;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneListDialogHtml;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AppLayoutDirection;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.config.PwaSettings;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.config.AudioSeekBarStyle;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.DefaultFeatures;
import org.renvaren.app.lib.scripture.config.SelectedTextToolbarButton;
import org.renvaren.app.lib.scripture.config.TextSelectionToolbarStyle;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsNavigationType;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.parser.bloom.BloomBookParser;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.verseoftheday.Verse;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class HtmlFileWriter extends BaseHtmlFileWriter
{
	// Max width of the viewer content column on a phone device.
	public static final int VIEWER_CONTENT_WIDTH_PHONE = 360;

	// Top margin of the story image box in the audio-only preview.
	private static final int AUDIO_ONLY_IMAGE_TOP_MARGIN = 32;

	// Room kept around the story image for its drop shadow in the audio-only preview.
	private static final int AUDIO_ONLY_IMAGE_SHADOW_PADDING = 12;

	// Blur radius of the story image's drop shadow in the audio-only preview.
	private static final int AUDIO_ONLY_IMAGE_SHADOW_BLUR = 14;

	// Max width of the viewer content column on a desktop device.
	public static final int VIEWER_CONTENT_WIDTH_DESKTOP = 800;

	private static final String VIEWER_SIDE_BACKGROUND_COLOR = "#E6E6E6";
	// Script files copied to the HTML export js folder, including the files referenced in
	// index.html and their dependencies.
	private static final List<String> JS_FILES_FOR_HTML = List.of(
		"app-builder-audio.js",
		"app-builder-footnotes.js",
		"app-builder-menus.js",
		"app-builder-video.js",
		"popcorn-complete.min.js",
		"jquery-1.11.3.min.js",
		"jquery.tooltipster.min.js");

	// Links reported through the viewer's app-link callback to go back to the contents
	// screen or to the song index.
	public static final String VIEWER_LINK_CONTENTS_BACK = "CONTENTS-BACK";
	public static final String VIEWER_LINK_SONG_INDEX = "SONG-INDEX";

	// A link returned when the viewer's app-link callback is called, from the Song Index,
	// to open the chosen song.
	public static final String VIEWER_LINK_SONG_CHAPTER_PREFIX = "SONG-CHAPTER-";

	// Matches a chapter file link. The optional group 1 is the book collection abbreviation
	// (prefix), group 2 is the book code, and group 3 is the chapter number.
	public static final String CHAPTER_LINK_PATTERN = "^(?:(.*)-)?\\d{2,}-([A-Za-z0-9]+)-(\\d{3})\\.html(?:#.*)?$";
	private static final Pattern CHAPTER_LINK = Pattern.compile(CHAPTER_LINK_PATTERN);
	// A link in the chapter's HTML to a linked resource, with the resource number as group 1.
	private static final Pattern VIEWER_RESOURCE_LINK = Pattern.compile("href=\"r-(\\d+)\"");
	// Caps how many linked resources a single chapter will send to the viewer, in case of
	// very large numbers of resource links or deeply nested resources.
	private static final int MAX_VIEWER_LINKED_RESOURCES = 200;
	// The audio source lines in the chapter's HTML, plus any trailing spaces and the
	// line break, with the source URL in group 1.
	private static final Pattern VIEWER_AUDIO_SOURCE =
		Pattern.compile("[ \\t]*<source id=\"audio\\d+\" src=\"([^\"]*)\"[^>]*>[ \\t]*(\\r?\\n)?");
	// URLs for chapters are built by getHtmlFilename, which the contents screen file names
	// are not, since no book or chapter is involved.
	private static final String CONTENTS_SCREEN_FILENAME_START = "contents-menu-";
	private static final String CONTENTS_SCREEN_FILENAME_END = ".html";

	private boolean mTopHtmlToolbarDisplayed = true;
	private boolean mBottomHtmlToolbarDisplayed = true;
	private BloomBookParser mBloomBookParser;
	private Window mRootWindow;
	private boolean mCacheBusting = false;
	private boolean mAudioOnlyViewerPreviewDisplayed = false;
	// The viewer's maximum content width, or 0 when not set.
	private int mViewerContentMaxWidth = 0;
	// The viewer's screen height, or 0 when not set.
	private int mViewerScreenHeight = 0;
	// The link for the viewer's Back button.
	private String mViewerBackLink;
	// The verse to highlight and scroll to when the chapter first opens, or 0 for none.
	private int mViewerHighlightVerse = 0;
	// Whether the highlighted verse's section is colored with the highlighting color, when
	// highlighting a verse.
	private boolean mViewerHighlightVerseColored = true;
	// The book collection used for the second reading pane when the layout mode is two-pane.
	private BookCollection mViewerPane2BookCollection;
	// The book collections shown on the page being written by writeChapterToHtmlInViewerLayout().
	private List<BookCollection> mViewerPageBookCollections = null;
	// The audio choices for the chapter being viewed.
	private Boolean mViewerAudioOn = null;
	private double mViewerAudioSpeed = 1.0;
	private String mViewerAudioRepeatMode = null;
	private boolean mViewerAudioAutoPlay = false;
	private int mViewerAudioTimerMinutes = 0;
	private long mViewerAudioTimerRemainingMs = 0;
	// The text appearance settings for the chapter being viewed, with 0 or null not specified.
	private int mViewerFontSize = 0;
	private int mViewerLineHeight = 0;
	private String mViewerColorTheme = null;
	// The text size for the contents screen being viewed or previewed, with 0 not specified.
	private int mViewerContentsFontSize = 0;
	// The reference text displayed on the Verse of the Day preview image.
	private String mVerseOfTheDayPreviewReferenceText;

	public HtmlFileWriter(AppLibrary appLibrary, CommonReaderSettings settings)
	{
		super(appLibrary, settings);
		appLibrary.getConfig().initFontSize();
	}
	
	private AppLibrary getLibrary()
	{
		return (AppLibrary)getAppDefinition();
	}

	public void exportBookToHtml(Book book)
	{
		exportBooksToHtml(List.of(book));
	}

	public void exportBooksToHtml(List<Book> books)
	{
		if (books == null || books.isEmpty())
			return;

		// Keep the project's modified state as it was before the export.
		boolean savedModified = getLibrary().isModified();

		boolean isPWA = isPWA();
		
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName());
		FileUtils.makeDirectories(destDir);
		
		Book firstBook = books.get(0);
		BookCollection bc1 = getLibrary().getBookCollectionFromBook(firstBook);
		DisplayWriter writer = getDisplayWriter(bc1);
		writer.setPwa(isPWA);
		
		writeCssJsAndCopyFonts(bc1, firstBook, writer, destDir);
		
		if (isPWA)
			writePWAResources(destDir);
		
		String startBookId = getLibrary().getConfig().getStartBookId();
		String indexHtmlFilename = null;
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			BookCollection bc = getLibrary().getBookCollectionFromBook(book);
			// The next book is loaded first so the file name of its first page is known for the
			// "next book" link.
			Book nextBook = (i < books.size() - 1) ? books.get(i + 1) : null;
			
			if (nextBook != null)
			{
				loadBookIfNotAlready(bc, nextBook);
				String nextFilename = getHtmlFilename(bc, nextBook, nextBook.getFirstChapterOrIntroduction());
				writer.setNavNextBook(nextFilename);
			}
			else
				writer.setNavNextBook("");
			
			writeHtmlForBook(writer, bc, book, nextBook, destDir);
			String filename = getHtmlFilename(bc, book, book.getFirstChapterOrIntroduction());
			// This is set after the book is written, so it becomes the "previous book" link for
			// the next book.
			writer.setNavPrevBook(filename);
			
			// Set the file for the index.html page to the first chapter of the start book,
			// or the first chapter of the first book if we can't find the start book.
			if (book.getBookId().equals(startBookId))
			{
				int startChapterNumber = getLibrary().getConfig().getStartChapterNumber();
				Chapter startChapter = book.getChapter(startChapterNumber);
				String firstBookFilename = getHtmlFilename(bc, book, startChapter);
				indexHtmlFilename = writeIndexHtml(firstBookFilename, bc1, book, startChapter, destDir);
			}
		}
		
		// Write the book names script for all the exported books.
		writeBookNamesJs(books, getBookNamesJsFilename(destDir));
		
		if (indexHtmlFilename == null)
		{
			Chapter firstChapter = (firstBook.hasChapter()) ? firstBook.getFirstChapter() :
				firstBook.getIntroduction();
			String filename = getHtmlFilename(bc1, firstBook, firstChapter);
			indexHtmlFilename = writeIndexHtml(filename, bc1, firstBook, firstChapter, destDir);
		}
		
		if (isPWA())
		{
			String workboxScriptName = getSettings().getBuildEnv().getWorkboxScript(destDir,
				"workbox-config.js");
			String dialogTitle = StringManager.INSTANCE.getString("Book_Source_Export_Dialog_Title");
			// The workbox script is run after all pages and the PWA files are written, so it sees
			// the whole output folder.
			getSettings().getBuildEnv().executeScript(workboxScriptName, this.hasUserInterface(), getSettings(),
				getRootWindow(), dialogTitle, false, false);
		}

		if (isLaunchViewer())
		{
			FileUtils.viewFolder(destDir);
			FileUtils.viewHtmlFile(indexHtmlFilename);
		}

		getLibrary().setModified(savedModified);
	}
	
	private void loadBookIfNotAlready(BookCollection bc, Book book)
	{
		BookManager bm = new BookManager(getLibrary(), getSettings());
		bm.setBookCollection(bc);
		bm.loadBookIfNotAlready(bc, book);
	}
	
	public String exportChapterToHtml(BookCollection bc, Book book, Chapter chapter)
	{
		if (isViewerPhone())
		{
			// Render the chapter using the viewer's text appearance settings, restoring the
			// config afterward.
			AppConfig config = getLibrary().getConfig();
			int savedFontSize = config.getFontSize();
			int savedLineHeight = config.getLineHeight();
			String savedColorTheme = config.getCurrentColorTheme();
			// The text choices are applied before the viewer settings. The finally block puts back
			// the saved font size, line height and theme, then undoes the text choices and reloads
			// any resources that were loaded for the preview.
			Runnable restoreChoices = PhoneTextChoices.apply(getLibrary());
			try
			{
				// Apply the viewer's text appearance settings (font size, line height and color theme).
				applyViewerTextAppearance(config);
				return writeChapterToHtmlInViewerLayout(bc, book, chapter);
			}
			finally
			{
				config.setFontSize(savedFontSize);
				config.setLineHeight(savedLineHeight);
				config.setCurrentColorTheme(savedColorTheme);
				restoreChoices.run();
				reloadProjectResources();
			}
		}
		else
			return writeChapterToHtml(bc, book, chapter);
	}
	
	/*----------------------------------------------------------------------------------------------
		Export the song index of a song book to HTML.
	----------------------------------------------------------------------------------------------*/
	public String exportSongIndexToHtml(BookCollection bc, Book book)
	{
		AppConfig config = getLibrary().getConfig();
		// Saved so they can be restored afterward.
		int savedFontSize = config.getFontSize();
		int savedLineHeight = config.getLineHeight();
		String savedColorTheme = config.getCurrentColorTheme();
		
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName());
		FileUtils.makeDirectories(destDir);
		String htmlFilename = FileUtils.fileSep(destDir, "song-index-preview.html");
		try
		{
			if (isViewerPhone())
			{
				// Apply the viewer's text appearance settings (font size, line height and color theme).
				applyViewerTextAppearance(config);
			}
			
			DisplayWriter writer = getDisplayWriter(bc);
			writeCssJsAndCopyFonts(bc, book, writer, destDir);
			String html = new PhoneSongIndexHtml(getLibrary(), bc, book, writer,
				getAppString("Song_List_By_Number", "BY NUMBER"),
				getAppString("Song_List_By_Title", "BY TITLE"),
				getAppString("Song_List_Favorites", "FAVORITES"),
				getAppString("Search_Text_Hint", "Search"))
				.getHtml(writer.getStylesheetFilename() + (writer.isCacheBusting() ? "?t=" + System.currentTimeMillis() : ""));
			if (isViewerPhone())
			{
				// Wrap the song index in the phone app frame.
				PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
				phone.setHideActionsWithoutRoom(true);
				phone.setShowMenuButton(isViewerMenuButtonShown(book, true));
				PhoneNavigationDrawerItems.addTo(phone, getLibrary(), getSettings());
				String bookName = StringUtils.isNotBlank(book.getName()) ? book.getName() : book.getBookId();
				// The song index shows chapter "1" in the book collection's numerals when chapter
				// numbers are shown on the app bar.
				String chapterText = config.hasFeature("show-chapter-number-on-app-bar")
					? bc.convertNumerals(book, "1") : "";
				addViewerAppBarSelectors(phone, bc, book, null, bookName, chapterText);
				addViewerSearchAction(phone);
				html = phone.insertIntoHtml(html, bookName, mViewerBackLink,
					mViewerContentMaxWidth, mViewerScreenHeight, getViewerContentBackgroundColor(), "");
			}
			FileUtils.writeToFile(html, htmlFilename);
		}
		finally
		{
			config.setFontSize(savedFontSize);
			config.setLineHeight(savedLineHeight);
			config.setCurrentColorTheme(savedColorTheme);
		}
		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);
		
		return htmlFilename;
	}
	
	/*----------------------------------------------------------------------------------------------
		Apply the viewer's text appearance settings (font size, line height and color theme)
		for a viewer rendering.
	----------------------------------------------------------------------------------------------*/
	private void applyViewerTextAppearance(AppConfig config)
	{
		// A value of 0 or less leaves the config's font size as it is. The line height and a blank
		// theme follow the same rule.
		if (mViewerFontSize > 0)
			config.setFontSize(mViewerFontSize);
		if (mViewerLineHeight > 0)
		{
			// The line height is kept within the config's minimum and maximum. For example, with
			// limits of 100 and 200, a request of 250 becomes 200.
			config.setLineHeight(Math.max(config.getMinLineHeight(),
				Math.min(config.getMaxLineHeight(), mViewerLineHeight)));
		}
		if (StringUtils.isNotBlank(mViewerColorTheme))
			config.setCurrentColorTheme(mViewerColorTheme);
		// Fall back to an available color theme when the chosen one is not available.
		config.ensureCurrentColorThemeIsAvailable();
	}
	
	/*----------------------------------------------------------------------------------------------
		Load the project resource collections so chapter links can be matched to them, when the
		app has a resource choice for them.
	----------------------------------------------------------------------------------------------*/
	private void loadViewerResources(BookCollection bc, Book book, Chapter chapter)
	{
		AppLibrary library = getLibrary();
		if (chapter == null || !library.hasResourceCollections())
			return;
		new ResourceDatabaseWriter(library, null, null).loadResourceCollectionsForPreview(
			library.getResourceCollections());
		library.loadResourcesForChapter(bc, book, chapter);
		// The chapter is remembered only when text choices may have replaced the resources, so
		// reloadProjectResources reloads them for the project.
		if (PhoneTextChoices.hasResourceChoices(library, bc))
		{
			// Remembered so the project resources can be reloaded once writing is finished.
			mViewerResourcesBookCollection = bc;
			mViewerResourcesBook = book;
			mViewerResourcesChapter = chapter;
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		The linked resources for the chapter, keyed by resource number, so that tapping a
		resource link in the chapter can display the resource text. The resources linked from
		each resource are included too, so that their links can also be tapped.
	----------------------------------------------------------------------------------------------*/
	private Map<Integer, String> getViewerLinkedResources(BookCollection bc, String pageHtml)
	{
		Map<Integer, String> resources = new LinkedHashMap<Integer, String>();
		AppLibrary library = getLibrary();
		// This is a quick string check so that pages without resource links skip the regex scan
		// and never create a writer.
		if (!library.hasResourceCollections() || !pageHtml.contains("href=\"r-"))
			return resources;
		DisplayWriter writer = null;
		// Resources whose linked resources still need to be scanned.
		Deque<String> pending = new ArrayDeque<String>();
		pending.add(pageHtml);
		// Both loops stop once MAX_VIEWER_LINKED_RESOURCES (200) bodies are collected. Links past
		// that point are left without a popup body.
		while (!pending.isEmpty() && resources.size() < MAX_VIEWER_LINKED_RESOURCES)
		{
			// The queue starts with the page HTML. Each resource body that is added is queued in
			// turn, so resources linked only from other resources are also found.
			Matcher m = VIEWER_RESOURCE_LINK.matcher(pending.poll());
			while (m.find() && resources.size() < MAX_VIEWER_LINKED_RESOURCES)
			{
				// A number that fails to parse becomes -1. That id is only skipped if
				// getResourceItem finds no item for it.
				int id = StringUtils.parseToInt(m.group(1), -1);
				// Skip the resource when it has already been added, so a link cycle between
				// two resources cannot make the scan run forever.
				ResourceItem item = resources.containsKey(id) ? null : getResourceItem(id);
				if (item == null)
					continue;
				// The display writer is created only when the first resource is found, because
				// getDisplayWriter also loads and parses the glossary book.
				if (writer == null)
					writer = getDisplayWriter(bc);
				// Only the inside of the body is kept, so the popup can insert it into the chapter
				// page.
				String body = getBodyContent(writer.getHtmlForResource(item, new Links()));
				resources.put(id, body);
				pending.add(body);
			}
		}
		return resources;
	}
	
	private ResourceItem getResourceItem(int id)
	{
		ResourceItem result = null;
		for (ResourceCollection resourceCollection : getLibrary().getResourceCollections())
		{
			result = resourceCollection.getResourceItems().getFromId(id);
			if (result != null)
				break;
		}
		return result;
	}
	
	private static String getBodyContent(String html)
	{
		String result = html;
		// When there is no "<body" or no "</body>" after it, the whole HTML is returned unchanged.
		// The body's opening tag, including its attributes, is left out up to its '>'.
		int bodyStart = html.indexOf("<body");
		int bodyEnd = html.lastIndexOf("</body>");
		if (bodyStart >= 0 && bodyEnd > bodyStart)
			result = html.substring(html.indexOf('>', bodyStart) + 1, bodyEnd);
		return result;
	}
	
	// The chapter whose project resources are reloaded once the viewer chapter is written.
	private BookCollection mViewerResourcesBookCollection = null;
	private Book mViewerResourcesBook = null;
	private Chapter mViewerResourcesChapter = null;
	
	private void reloadProjectResources()
	{
		// This does nothing unless loadViewerResources remembered a chapter. The fields are
		// cleared so the reload happens at most once.
		if (mViewerResourcesChapter != null)
		{
			getLibrary().loadResourcesForChapter(mViewerResourcesBookCollection,
				mViewerResourcesBook, mViewerResourcesChapter);
			mViewerResourcesBookCollection = null;
			mViewerResourcesBook = null;
			mViewerResourcesChapter = null;
		}
	}

	/*----------------------------------------------------------------------------------------------
		Render the chapter in the chosen layout: a single pane, two panes showing the second
		book collection, or verse by verse.
	----------------------------------------------------------------------------------------------*/
	private String writeChapterToHtmlInViewerLayout(BookCollection bc, Book book, Chapter chapter)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		// The first book collection chosen for the layout.
		BookCollection chosenBc = PhoneLayoutChoice.getChosenFirstBookCollection(library,
			PhoneLayoutChoice.getLayoutMode(library));
		// When the layout's first book collection is another one holding the same book and
		// chapter, the page shows that one. Otherwise the requested chapter is kept.
		if (chosenBc != null && chosenBc != bc && chapter != null)
		{
			// Show the same chapter from the chosen book collection.
			Book chosenBook = chosenBc.getBook(book.getBookId());
			if (chosenBook != null)
			{
				loadBookIfNotAlready(chosenBc, chosenBook);
				Chapter chosenChapter = chosenBook.getChapter(chapter.getChapterNumber());
				if (chosenChapter != null)
				{
					bc = chosenBc;
					book = chosenBook;
					chapter = chosenChapter;
				}
			}
		}
		LayoutMode mode = PhoneLayoutChoice.getLayoutModeForBook(library, bc, book);
		List<BookCollection> bcs = PhoneLayoutChoice.getBookCollectionsForPage(library, mode, bc);
		// When the chosen book collections cannot fill the layout, fall back to a single pane.
		if (bcs.size() < 2)
			mode = LayoutMode.SINGLE_PANE;
		// Remember the book collections shown on this page so the text appearance dialog
		// can offer fonts for each pane; a single pane shows only this book collection.
		mViewerPageBookCollections = (mode == LayoutMode.SINGLE_PANE) ? List.of(bc)
			: (mode == LayoutMode.TWO_PANE) ? bcs.subList(0, 2) : bcs;
		loadViewerResources(bc, book, chapter);
		try
		{
			return writeChapterToHtmlInViewerLayout(bc, book, chapter, mode, bcs);
		}
		finally
		{
			// This is cleared afterward, because addViewerTextAppearance falls back to the page's
			// own book collection when it is null.
			mViewerPageBookCollections = null;
		}
	}
	
	private String writeChapterToHtmlInViewerLayout(BookCollection bc, Book book, Chapter chapter,
		LayoutMode mode, List<BookCollection> bcs)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		String result;
		if (mode == LayoutMode.VERSE_BY_VERSE)
		{
			LayoutMode savedMode = config.getLayoutMode();
			List<BookCollection> savedBcs = new ArrayList<BookCollection>(
				library.getCurrentBookCollections());
			// Added side by side style entries, removed again below so the
			// style editor only shows styles the user has actually set.
			List<String> addedStyleNames = new ArrayList<String>();
			// Index 0 is the page's own book collection. Extra collections 1, 2 and so on use the
			// styles "div.verse-by-verse-1", "div.verse-by-verse-2" and so on.
			for (int i = 1; i < bcs.size(); i++)
			{
				String styleName = "div.verse-by-verse-" + i;
				if (config.getStyles().getStyle(styleName) == null)
					addedStyleNames.add(styleName);
				// The other book collections must be loaded too before
				// they can be written out.
				Book otherBook = bcs.get(i).getBook(book.getBookId());
				if (otherBook != null)
					loadBookIfNotAlready(bcs.get(i), otherBook);
			}
			try
			{
				// Write the chapter verse by verse for the chosen book collections,
				// restoring the layout mode and book collections afterward.
				config.setLayoutMode(LayoutMode.VERSE_BY_VERSE);
				// The current book collections are replaced only while this chapter is written.
				// The finally block restores the saved list and removes the styles that had to be
				// added.
				library.getCurrentBookCollections().clear();
				library.getCurrentBookCollections().addAll(bcs);
				result = writeChapterToHtml(bc, book, chapter);
			}
			finally
			{
				config.setLayoutMode(savedMode);
				library.getCurrentBookCollections().clear();
				library.getCurrentBookCollections().addAll(savedBcs);
				for (String styleName : addedStyleNames)
					config.getStyles().removeStyle(styleName);
			}
		}
		else if (mode == LayoutMode.TWO_PANE)
		{
			try
			{
				// The second pane field is read while the chapter is written (getViewerPane2Html,
				// getViewerPane2Css and the resource buttons), so it is cleared in finally.
				mViewerPane2BookCollection = bcs.get(1);
				result = writeChapterToHtml(bc, book, chapter);
			}
			finally
			{
				mViewerPane2BookCollection = null;
			}
		}
		else
			result = writeChapterToHtml(bc, book, chapter);
		return result;
	}
	
	private String writeChapterToHtml(BookCollection bc, Book book, Chapter chapter)
	{
		DisplayWriter writer = getDisplayWriter(bc);
		
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName());
		FileUtils.makeDirectories(destDir);
		
		writeCssJsAndCopyFonts(bc, book, writer, destDir);

		// Make sure the chapter's book is loaded.
		loadBookIfNotAlready(bc, book);
		// Update which illustrations are available for this chapter's images.
		writer.updateAvailableIllustrations(bc, book);

		String htmlFilename = writeHtmlForChapter(writer, bc, book, chapter, destDir);
		
		writeBookNamesJs(book, getBookNamesJsFilename(destDir));

		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);

		return htmlFilename;
	}
	
	/*----------------------------------------------------------------------------------------------
		Copy the HTML5 module's files to the HTML output folder.
	----------------------------------------------------------------------------------------------*/
	public String exportHtml5ModuleFilesToHtml(BookCollection bc, Book book)
	{
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName());
		FileUtils.makeDirectories(destDir);
		// The folder is emptied first, so files from an earlier module do not stay beside this
		// one.
		FileUtils.cleanDirectory(destDir);
		
		// Copy the module folder; the main HTML file is the one opened.
		String htmlFilename = FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(
			book.getFilename()));
		String srcDir = CommonReaderFileManager.getFullPathForBookFolder(bc, book, getLibrary().getDataDir());
		FileUtils.copyFolders(srcDir, destDir);

		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);

		return htmlFilename;
	}
	
	/*----------------------------------------------------------------------------------------------
		Write a single question to HTML.
	----------------------------------------------------------------------------------------------*/
	public String exportQuizQuestionToHtml(Book book, QuizQuestion question)
	{
		return exportQuizPageToHtml(book, question, QuizPage.QUESTION);
	}

	/*----------------------------------------------------------------------------------------------
		Write the quiz intro page to HTML.
	----------------------------------------------------------------------------------------------*/
	public String exportQuizIntroPageToHtml(Book book)
	{
		return exportQuizPageToHtml(book, null, QuizPage.INTRO);
	}

	/*----------------------------------------------------------------------------------------------
		Write the quiz score page to HTML.
	----------------------------------------------------------------------------------------------*/
	public String exportQuizScorePageToHtml(Book book)
	{
		return exportQuizPageToHtml(book, null, QuizPage.SCORE);
	}

	private enum QuizPage
	{
		INTRO,
		QUESTION,
		SCORE
	}
	
	private String exportQuizPageToHtml(Book book, QuizQuestion question, QuizPage page)
	{
		BookCollection bc = getLibrary().getBookCollectionFromBook(book);
		DisplayWriter writer = getDisplayWriter(bc);
		
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName());
		FileUtils.makeDirectories(destDir);
		
		writeCssJsAndCopyFonts(bc, book, writer, destDir);

		// Make sure the quiz's book is loaded.
		loadBookIfNotAlready(bc, book);
		// Update which illustrations are available for this quiz's images.
		writer.updateAvailableIllustrations(bc, book);

		QuizDisplayWriter quizWriter = new QuizDisplayWriter(getLibrary(), bc, book);
		quizWriter.setExportType(ExportType.HTML);
		
		// Update which illustrations are available for each quiz image.
		quizWriter.updateAvailableIllustrations(bc, book);

		String htmlFilename;
		switch (page)
		{
			case INTRO:
				htmlFilename =
					writeHtmlForQuizPage(quizWriter.getHtmlForQuizIntroPage(), bc, book, 0, destDir);
				break;
			case SCORE:
				// Quiz pages are numbered with 0 for the intro, 1 to n for the questions, and n +
				// 1 for the score page.
				int scorePageNumber = book.getQuiz().getQuestions().size() + 1;
				htmlFilename =
					writeHtmlForQuizPage(quizWriter.getHtmlForScorePage(), bc, book, scorePageNumber, destDir);
				break;
			default:
				htmlFilename =
					writeHtmlForQuizQuestion(quizWriter, bc, book, question, destDir);
				break;
		}
		
		writeBookNamesJs(book, getBookNamesJsFilename(destDir));
		
		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);
		
		return htmlFilename;
	}
	
	public String exportAboutToHtml(String aboutText)
	{
		DisplayWriter writer = getDisplayWriter(null);
		
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName(), "about");
		FileUtils.makeDirectories(destDir);
		
		writeCssJsAndCopyFonts(null, null, writer, destDir);
		copyImagesUsedToFolder(aboutText, destDir);
		
		// In case the about box uses images, make sure the available illustrations is updated.
		writer.updateAvailableIllustrations(null, null);
		
		String html = writer.getHtmlForAboutBox(aboutText);
		String htmlFilename = FileUtils.fileSep(destDir, "about.html");
		FileUtils.writeToFile(html, htmlFilename);
		
		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);
		
		return htmlFilename;
	}
	
	public String exportResourceItemsToHtml(ResourceCollection resourceCollection, List<ResourceItem> resourceItems)
	{
		BookCollection bc = getLibrary().getFirstBookCollection();
		DisplayWriter writer = getDisplayWriter(bc);
		
		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			getLibrary().getPackageName(), "resources");
		FileUtils.makeDirectories(destDir);
		
		writeCssJsAndCopyFonts(bc, null, writer, destDir);

		String html = writer.getHtmlForResourceItems(resourceCollection, resourceItems);
		String htmlFilename = FileUtils.fileSep(destDir, "resources.html");
		FileUtils.writeToFile(html, htmlFilename);
		
		if (isLaunchViewer())
			FileUtils.viewHtmlFile(htmlFilename);
		
		return htmlFilename;
	}
	
	/**
	 * Search the text for any images found in it, and copy those images to the images subdirectory
	 * of the destination directory.
	 */
	private void copyImagesUsedToFolder(String text, String destDir)
	{
		List<String> imgFilenames = StringUtils.getImageFilenamesFromText(text);
		if (!imgFilenames.isEmpty())
		{
			// Make the images subdirectory:
			String imgDir = FileUtils.fileSep(destDir, "images");
			FileUtils.makeDirectories(imgDir);
			
			// Copy the images:
			for (String imgFilename : imgFilenames)
			{
				String filenameWithoutPath = FileUtils.filenameWithoutPath(imgFilename);
				String srcFilename = CommonReaderFileManager.getFullIllustrationFilename(
					filenameWithoutPath, null, null, FileManager.getDataDir(getLibrary()));
				if (FileUtils.fileExists(srcFilename))
				{
					String destFilename = FileUtils.fileSep(imgDir, filenameWithoutPath);
					FileUtils.copy(srcFilename, destFilename);
				}
			}
		}
	}

	/*----------------------------------------------------------------------------------------------
		Write the contents screens to HTML, for display in the HTML viewer.

		@param contents The contents.
		@param currentScreen The contents screen whose filename is returned and shown when the
			viewer is launched.

		@return The HTML filename for the current contents screen, or empty when it isn't found.
	----------------------------------------------------------------------------------------------*/
	public String exportContentsScreensAsHtml(Contents contents, ContentsScreen currentScreen)
	{
		AppLibrary library = getLibrary();

		// Make the destination directory:
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "contents");
		FileUtils.makeDirectories(destDir);
		String imgDir = FileUtils.fileSep(destDir, "images");
		FileUtils.makeDirectories(imgDir);

		// Copy over the contents images (and the images for any feed items and sub-items).
		for (ContentsScreen screen : contents.getScreens())
		{
			for (ContentsItem item : screen.getItems())
			{
				if (item.hasImage())
					copyItemImageToFolder(item, imgDir);
				if (item.getItemType().isFeed())
				{
					Feed feed = library.getFeeds().getFromId(item.getLinkTarget());
					if (feed != null)
					{
						if (feed.isEmpty())
						{
							// Load the feed items from the feed file so that any feed item
							// images can be copied below.
							FeedManager feedManager = new FeedManager(library, getSettings());
							feedManager.loadFeedFromFile(feed);
						}
						copyFeedItemImagesToFolder(item, imgDir);
					}
				}
				if (item.hasSubItems())
				{
					for (ContentsItem subItem : item.getSubItems())
					{
						if (subItem.hasImage())
							copyItemImageToFolder(subItem, imgDir);
					}
				}
			}
		}

		// Copy the audio play and audio restriction images.
		String srcDir = FileUtils.fileSep(getSettings().getImagesDir(), "html");
		FileUtils.copy(FileUtils.fileSep(srcDir, "ic_volume_up_black_24.png"),
			FileUtils.fileSep(imgDir, "ic_volume_up_black_24.png"));
		FileUtils.copy(FileUtils.fileSep(srcDir, "ic_lock_black_24.png"),
			FileUtils.fileSep(imgDir, "ic_lock_black_24.png"));

		// Copy the fonts, and the available italic fonts missing from the font groups, which
		// are added to the config while the HTML is written.
		Fonts italicFonts = getMissingItalicFontsFromFontGroups();
		copyFontsToDestDir(destDir);
		Fonts copiedItalicFonts = copyAvailableFontsToDestDir(destDir, italicFonts,
			getSettings().getFontSourceDir());
		String currentScreenFilename = "";
		addFontsToAppConfig(copiedItalicFonts);
		String savedColorTheme = library.getConfig().getCurrentColorTheme();
		try
		{
			// Render the contents screens in the chosen color theme, when using the phone
			// app frame.
			if (hasPreviewSize() && StringUtils.isNotBlank(mViewerColorTheme))
			{
				library.getConfig().setCurrentColorTheme(mViewerColorTheme);
				library.getConfig().ensureCurrentColorThemeIsAvailable();
			}

			// Write the HTML for each screen.
			ContentsDisplayWriter writer = new ContentsDisplayWriter(library, ExportType.HTML);
			writer.setFontDir("fonts");
			// Use the app layout when using the phone app frame.
			writer.setAppLayout(hasPreviewSize());
			writer.setFeedImageFilenames(getImageFilenamesForHtml(imgDir));
			ContentsDisplayWriter.ContentsDisplayCallback callback = imageFilename ->
				FileUtils.fileExists(fileSep(imgDir, FileUtils.filenameWithoutPath(imageFilename)));
			writer.setCallback(callback);
			writer.setVerseOfTheDayDisplayCallback(buildVerseOfTheDayPreviewCallback(imgDir));

			for (ContentsScreen screen : contents.getScreens())
			{
				String html = writer.getHtmlForContentsScreen(screen);

				// Mark the links between contents screens with the target screen's HTML file.
				html = replaceContentsScreenLinksInPreview(html, contents, screen, library.getConfig().getTranslationMappings().getLanguage());

				// Report clicks on the contents items to the viewer.
				html = insertContentsPreviewClickScript(html, screen);

				// Wrap the contents screen in the phone app frame, when using the phone app frame.
				html = insertContentsPhonePreview(html, contents, screen);

				String filename = CONTENTS_SCREEN_FILENAME_START +
					screen.getId() + CONTENTS_SCREEN_FILENAME_END;
				String htmlFilename = FileUtils.fileSep(destDir, filename);
				FileUtils.writeToFile(html, htmlFilename);

				if (screen == currentScreen)
					currentScreenFilename = htmlFilename;
			}
		}
		finally
		{
			library.getConfig().setCurrentColorTheme(savedColorTheme);
			removeFontsFromAppConfig(copiedItalicFonts);
		}

		if (isLaunchViewer())
			FileUtils.viewHtmlFile(currentScreenFilename);

		return currentScreenFilename;
	}

	/*----------------------------------------------------------------------------------------------
		Report clicks on contents items to the viewer: previewable items are reported by their
		index, links to other contents screens are left to navigate, and other items flash the
		touch color and report that there is no preview.
	----------------------------------------------------------------------------------------------*/
	private String insertContentsPreviewClickScript(String html, ContentsScreen screen)
	{
		String result = html;
		int bodyEnd = result.lastIndexOf("</body>");
		if (bodyEnd >= 0)
		{
			AppConfig config = getLibrary().getConfig();
			// Captured in the script when the preview is written for the current color theme.
			String touchColor = config.getColorDefs().getColorStringFromName(
				"ContentsItemTouchColor", config.getCurrentColorTheme());
			// The clickable elements of a contents screen.
			String clickable = ".contents-item-block, .contents-grid-item-block, "
				+ ".contents-carousel-item-block, .contents-feed-heading, .feed-item-base, "
				+ ".contents-item-audio-image, .contents-verse-of-the-day-edit, "
				+ ".contents-verse-of-the-day-share";
			// The listener is registered in the capture phase (the final true), so it runs before
			// the page's own click handlers and can stop them.
			String script = "<script type=\"text/javascript\">\n"
				+ "document.addEventListener('click', function(e) {\n"
				+ "  var item = e.target.closest ? e.target.closest('" + clickable + "') : null;\n"
				+ "  if (!item) { return; }\n"
				+ "  var target = e.target;\n"
				+ "  while (target && !target.id) { target = target.parentNode; }\n"
				+ "  var address = target ? target.id : '';\n"
				+ "  if (address.indexOf('" + CONTENTS_SCREEN_FILENAME_START + "') !== 0) {\n"
				+ "    var itemIndex = address.match(/^I-(\\d+)$/);\n"
				+ "    if (itemIndex && window.appBuilderViewer && "
				+ getPreviewableContentsItemIndexes(screen)
				+ ".indexOf(parseInt(itemIndex[1], 10)) >= 0) {\n"
				+ "      e.stopPropagation();\n"
				+ "      e.preventDefault();\n"
				+ "      window.appBuilderViewer.onAppLink('CONTENTS-ITEM-' + itemIndex[1]);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    e.stopPropagation();\n"
				+ "    e.preventDefault();\n"
				+ "    var block = item.closest('.contents-item-block, "
				+ ".contents-grid-item-block, .contents-carousel-item-block, "
				+ ".contents-feed-heading, .feed-item-base') || item;\n"
				+ "    var background = block.style.background;\n"
				+ "    block.style.background = '" + StringUtils.nullToEmpty(touchColor) + "';\n"
				+ "    setTimeout(function() { block.style.background = background; }, 200);\n"
				+ "    if (window.appBuilderViewer && (!itemIndex || "
				+ getUnpreviewableContentsItemIndexes(screen)
				+ ".indexOf(parseInt(itemIndex[1], 10)) >= 0)) {\n"
				+ "      window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW');\n"
				+ "    }\n"
				+ "  }\n"
				+ "}, true);\n"
				+ "</script>\n";
			// The script goes just before the last closing body tag. A page without one is
			// returned unchanged.
			result = result.substring(0, bodyEnd) + script + result.substring(bodyEnd);
		}
		return result;
	}

	// Whether the item's link location can be opened from the preview.
	private static boolean isPreviewableLinkLocation(ContentsItem item)
	{
		LinkLocation location = item.getLinkLocation();
		boolean needsTarget = (location == LinkLocation.FEED || location == LinkLocation.RADIO
			|| location == LinkLocation.IMAGE || location == LinkLocation.WEBSITE
			|| location == LinkLocation.DOCUMENT);
		boolean previewable = (location == LinkLocation.PLANS
			|| location == LinkLocation.ABOUT
			|| location == LinkLocation.CHAT
			|| location == LinkLocation.SETTINGS
			|| location == LinkLocation.LAYOUT
			|| needsTarget);
		// Feed, radio, image, website and document locations only count when the item has a link
		// target. The other listed locations count without one.
		return previewable && (!needsTarget || item.hasLinkTarget());
	}

	private String getPreviewableContentsItemIndexes(ContentsScreen screen)
	{
		List<Integer> indexes = new ArrayList<Integer>();
		int itemIndex = 0;
		for (ContentsItem item = screen.getItemFromIndex(itemIndex,
			getLibrary().getConfig().getTranslationMappings().getLanguage());
			item != null; item = screen.getItemFromIndex(itemIndex,
				getLibrary().getConfig().getTranslationMappings().getLanguage()))
		{
			if (item.isLinkToReference() || isPreviewableLinkLocation(item))
				indexes.add(itemIndex);
			itemIndex++;
		}
		return indexes.toString();
	}

	private String getUnpreviewableContentsItemIndexes(ContentsScreen screen)
	{
		List<Integer> indexes = new ArrayList<Integer>();
		String language = getLibrary().getConfig().getTranslationMappings().getLanguage();
		int itemIndex = 0;
		for (ContentsItem item = screen.getItemFromIndex(itemIndex, language);
			item != null; item = screen.getItemFromIndex(itemIndex, language))
		{
			// An item with no link location is in neither list, so clicking it only flashes the
			// block.
			if (item.hasLinkLocation() && !isPreviewableLinkLocation(item))
				indexes.add(itemIndex);
			itemIndex++;
		}
		return indexes.toString();
	}

	/*----------------------------------------------------------------------------------------------
		Replace the item ids of links to other contents screens with the target screen's HTML
		filename, so that the click script leaves them to navigate.
	----------------------------------------------------------------------------------------------*/
	private String replaceContentsScreenLinksInPreview(String html, Contents contents,
		ContentsScreen screen, String language)
	{
		String result = html;

		// Walk the items in the same order as the HTML gives them their index ids.
		int itemIndex = 0;
		for (ContentsItem item = screen.getItemFromIndex(itemIndex, language); item != null;
			item = screen.getItemFromIndex(itemIndex, language))
		{
			if (item.isLinkToScreen()
				&& contents.getScreens().getFromId(item.getLinkTarget()) != null)
			{
				// Each item has an id made from its index.
				String itemIdAttr = " id=\"I-" + itemIndex + "\"";
				String screenIdAttr = " id=\"" + CONTENTS_SCREEN_FILENAME_START
					+ item.getLinkTarget() + CONTENTS_SCREEN_FILENAME_END + "\"";
				// Only the first occurrence of the id is replaced. The id is then replaced by the
				// target screen's file name, which the click script recognizes by its prefix and
				// lets through as a normal link.
				int position = result.indexOf(itemIdAttr);
				if (position >= 0)
					result = result.substring(0, position) + screenIdAttr
						+ result.substring(position + itemIdAttr.length());
			}
			itemIndex++;
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Get the id of the contents screen, when a contents screen link is clicked in the HTML
		viewer, from the link location. Return empty when the link is not to a contents screen.
	----------------------------------------------------------------------------------------------*/
	public static String getContentsScreenIdFromLocation(String location)
	{
		// Worked example: ".../contents/contents-menu-12.html?t=5" gives "12". A location without
		// the prefix or the ".html" ending gives "".
		String result = "";
		String filename = StringUtils.nullToEmpty(location);
		// Drop any query from the location.
		int queryStart = filename.indexOf('?');
		if (queryStart >= 0)
			filename = filename.substring(0, queryStart);
		// Keep only the file name.
		filename = filename.substring(filename.lastIndexOf('/') + 1);
		if (filename.startsWith(CONTENTS_SCREEN_FILENAME_START) && filename.endsWith(CONTENTS_SCREEN_FILENAME_END))
			result = filename.substring(CONTENTS_SCREEN_FILENAME_START.length(),
				filename.length() - CONTENTS_SCREEN_FILENAME_END.length());
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Wrap the contents screen in the phone app frame, when using the phone app frame.
	----------------------------------------------------------------------------------------------*/
	private String insertContentsPhonePreview(String html, Contents contents, ContentsScreen screen)
	{
		String result = html;
		if (hasPreviewSize())
		{
			AppLibrary library = getLibrary();
			String lang = library.getConfig().getTranslationMappings().getLanguage();
			String title = contents.getContentsScreenTitle(screen, lang, library.getAppNames());
			PhonePreviewHtml phone = PhonePreviewHtml.forApp(library.getConfig());
			phone.setHideActionsWithoutRoom(true);
			// The first screen of the contents shows the menu button; the other screens
			// show a back button instead.
			boolean isFirstScreen = (screen == contents.getFirstScreen());
			phone.setShowMenuButton(isFirstScreen);
			PhoneNavigationDrawerItems.addTo(phone, library, getSettings());
			// The app bar title is styled by the ui.contents-title style.
			phone.setTitleStyle(library.getConfig(), library.getConfig().getStyles().getStyle("ui.contents-title"));
			String screenId = (screen != null) ? screen.getId() : null;
			// The screen id is passed only when the bottom navigation has an item for this screen,
			// so that item can be marked. Otherwise nothing is marked.
			if (!library.getConfig().getBottomNavigationItems().hasItem(NavigationMenuItemType.CONTENTS, screenId))
				screenId = null;
			PhoneBottomNavigationHtml.addTo(phone, library, NavigationMenuItemType.CONTENTS, screenId);
			addViewerSearchAction(phone);
			// Add the text size choices for the contents screen.
			boolean textAppearance = addContentsTextAppearance(phone, contents, screen);
			// The chosen contents text size applies only when the text appearance action is shown.
			String extraCss = (textAppearance && mViewerContentsFontSize > 0)
				? "body.contents { font-size: " + mViewerContentsFontSize + "px; }" : null;
			// Only the first screen has no back link. The other screens return through
			// VIEWER_LINK_CONTENTS_BACK.
			result = phone.insertIntoHtml(html, title, isFirstScreen ? null : VIEWER_LINK_CONTENTS_BACK,
				getPreviewContentMaxWidth(), getPreviewScreenHeight(),
				getPageBackgroundColor("body.contents", "ContentsBackgroundColor"), extraCss);
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Add the app bar action and dialog for the text size choices for a contents screen, and
		return whether they were added (when the feature is used and the contents screen has
		text).
	----------------------------------------------------------------------------------------------*/
	private boolean addContentsTextAppearance(PhonePreviewHtml phone, Contents contents,
		ContentsScreen screen)
	{
		// The action needs the feature, a screen, and text on that screen.
		boolean result = contents.getFeatures().hasFeature("show-text-size-button") && (screen != null) && screen.hasText();
		if (result)
		{
			Config config = getLibrary().getConfig();
			int fontSize = (mViewerContentsFontSize > 0) ? mViewerContentsFontSize : config.getContentsFontSize();
			PhoneTextAppearanceHtml textAppearance = PhoneTextAppearanceHtml.forContents(config,
				isViewerAppRightToLeft(getLibrary().getCurrentBookCollection()),
				fontSize);
			phone.addAction("<span class=\"app-text-appearance-icon\" aria-hidden=\"true\"></span>",
				getAppString("Menu_Text_Appearance", "Text Appearance"),
				"appToggleSelector('app-text-appearance', this)", 6);
			phone.addAppBarHtml("<style type=\"text/css\">\n"
				+ PhoneSelectorHtml.getPopupCss(config, getPreviewScreenHeight() - phone.getBarsHeight())
				+ textAppearance.getCss() + "</style>\n"
				+ textAppearance.getHtml() + PhoneSelectorHtml.getPopupScript());
		}
		return result;
	}

	private ContentsDisplayWriter.VerseOfTheDayDisplayCallback buildVerseOfTheDayPreviewCallback(String imgDir)
	{
		// The preview image is the background image (or a fallback gradient) with a dark
		// overlay, the centered verse text and its reference.
		final String imageSrc = getVerseOfTheDayPreviewImageSrc(imgDir);
		// The reference text is read after getVerseOfTheDayPreviewImageSrc, because that call sets
		// mVerseOfTheDayPreviewReferenceText.
		final String referenceText = mVerseOfTheDayPreviewReferenceText;
		return new ContentsDisplayWriter.VerseOfTheDayDisplayCallback()
		{
			@Override
			public String getImageDataUri()
			{
				return imageSrc;
			}

			@Override
			public String getReferenceText()
			{
				return referenceText;
			}

			@Override
			public String getShareIconColor()
			{
				// White so it shows over the darkened image.
				return "#FFFFFF";
			}
		};
	}

	private String getVerseOfTheDayPreviewImageSrc(String imgDir)
	{
		String result = "";
		String imageFilename = FileUtils.fileSep(imgDir, "verse-of-the-day-preview.jpg");
		VerseOfTheDayPreviewText previewText = getVerseOfTheDayPreviewText();
		BufferedImage image = getVerseOfTheDayPreviewBackground();
		if (image != null)
		{
			drawVerseOfTheDayPreviewText(image, previewText);
			try
			{
				ImageIO.write(image, "jpg", new File(imageFilename));
				// The returned path is relative to the contents pages. It stays empty when no
				// image could be made or written, and then no image source is given.
				result = "images/verse-of-the-day-preview.jpg";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private BufferedImage getVerseOfTheDayPreviewBackground()
	{
		BufferedImage result = loadVerseOfTheDayBackgroundImage();
		if (result == null)
		{
			// With no usable background image, a 1080x1080 diagonal gradient is drawn, with a
			// translucent band across the lower part.
			result = new BufferedImage(1080, 1080, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = result.createGraphics();

			g.setPaint(new GradientPaint(0, 0, new Color(31, 71, 96), 1080, 1080, new Color(21, 25, 31)));
			g.fillRect(0, 0, 1080, 1080);

			g.setColor(new Color(17, 24, 32, 150));
			int[] xPoints = new int[] { 0, 260, 540, 780, 1080, 1080, 0 };
			int[] yPoints = new int[] { 760, 700, 760, 690, 640, 1080, 1080 };
			g.fillPolygon(xPoints, yPoints, xPoints.length);
			g.dispose();
		}
		else
			result = cropCenterSquare(result);
		return result;
	}

	private BufferedImage loadVerseOfTheDayBackgroundImage()
	{
		BufferedImage result = null;
		Image image = getFirstBackgroundImage();
		if (image != null)
		{
			String filename = getFullBackgroundImageFilename(image);
			if (StringUtils.isNotBlank(filename))
			{
				try
				{
					result = ImageIO.read(new File(filename));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private Image getFirstBackgroundImage()
	{
		Image result = null;
		Images images = getLibrary().getAppConfig().getImageCollections().getImages("background");
		if (images != null && !images.isEmpty())
			result = images.get(0);
		return result;
	}

	private String getFullBackgroundImageFilename(Image image)
	{
		String result = "";
		if (image != null && image.hasFilename())
		{
			String filename = image.getFilename();
			if (FileUtils.fileExists(filename))
				result = filename;
			else
			{
				result = FileUtils.fileSep(FileManager.getBackgroundImagesFolder(getLibrary().getDataDir()),
					FileUtils.filenameWithoutPath(filename));
			}
		}
		return FileUtils.fileExists(result) ? result : "";
	}

	private BufferedImage cropCenterSquare(BufferedImage source)
	{
		// Worked example: a 1920x1080 source gives size 1080, x = 420 and y = 0. That middle
		// square is scaled to 1080x1080.
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = Math.max(0, (source.getWidth() - size) / 2);
		int y = Math.max(0, (source.getHeight() - size) / 2);
		BufferedImage result = new BufferedImage(1080, 1080, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(source, 0, 0, 1080, 1080, x, y, x + size, y + size, null);
		g.dispose();
		return result;
	}

	private VerseOfTheDayPreviewText getVerseOfTheDayPreviewText()
	{
		VerseOfTheDayPreviewText result = getTodaysVerseOfTheDayPreviewText();
		// The fixed sample verse is used when no verse of the day is set for today or its text
		// cannot be found.
		if (result == null)
			result = new VerseOfTheDayPreviewText("For God so loved the world", "John 3:16");
		mVerseOfTheDayPreviewReferenceText = result.referenceText;
		return result;
	}

	private VerseOfTheDayPreviewText getTodaysVerseOfTheDayPreviewText()
	{
		VerseOfTheDayPreviewText result = null;
		String reference = getTodaysVerseOfTheDayReference();
		if (StringUtils.isNotBlank(reference))
		{
			Reference ref = new Reference(reference);
			BookCollection bc = getBookCollectionForVerseOfTheDay(ref);
			Book book = (bc != null) ? bc.getBook(ref.getBookId()) : null;
			if (book != null)
			{
				loadBookIfNotAlready(bc, book);
				DisplayWriter writer = getDisplayWriter(bc);
				String verseText = writer.getNotificationVerseText(bc, ref);
				String referenceText = getLibrary().getReferenceDisplayString(bc, ref);
				if (StringUtils.isNotBlank(verseText))
					result = new VerseOfTheDayPreviewText(verseText, referenceText);
			}
		}
		return result;
	}

	private String getTodaysVerseOfTheDayReference()
	{
		String result = "";
		YearMonthDay today = YearMonthDay.today();
		// Verses for a special date must match year, month and day. Only when none match are the
		// yearly verses checked, and those match on month and day alone.
		for (Verse verse : getLibrary().getVersesOfTheDay().getSpecialDateVerses())
		{
			YearMonthDay date = verse.getDate();
			if (date != null && date.getYear() == today.getYear()
				&& date.getMonth() == today.getMonth() && date.getDay() == today.getDay())
			{
				result = verse.getReference();
				break;
			}
		}
		if (StringUtils.isBlank(result))
		{
			for (Verse verse : getLibrary().getVersesOfTheDay().getYearVerses())
			{
				YearMonthDay date = verse.getDate();
				if (date != null && date.getMonth() == today.getMonth()
					&& date.getDay() == today.getDay())
				{
					result = verse.getReference();
					break;
				}
			}
		}
		return result;
	}

	private BookCollection getBookCollectionForVerseOfTheDay(Reference reference)
	{
		// The book collection is chosen in this order: the reference's own collection, then the
		// verse-of-the-day-book-collection feature, then the first book collection.
		BookCollection result = null;
		if (reference != null && reference.hasBookCollectionId())
			result = getLibrary().getBookCollection(reference.getBookCollectionId());
		if (result == null)
		{
			String bcId = getLibrary().getConfig().getFeatures().getValue("verse-of-the-day-book-collection");
			if (StringUtils.isNotBlank(bcId))
				result = getLibrary().getBookCollectionFromId(bcId);
		}
		if (result == null)
			result = getLibrary().getFirstBookCollection();
		return result;
	}

	private static class VerseOfTheDayPreviewText
	{
		private final String verseText;
		private final String referenceText;

		public VerseOfTheDayPreviewText(String verseText, String referenceText)
		{
			super();
			this.verseText = verseText;
			this.referenceText = referenceText;
		}
	}

	private void drawVerseOfTheDayPreviewText(BufferedImage image, VerseOfTheDayPreviewText previewText)
	{
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Apply a dark overlay over the whole image.
		g.setColor(new Color(0, 0, 0, 90));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());

		Font textFont = new Font("Serif", Font.BOLD, 64);
		Font refFont = textFont.deriveFont(36f);
		Rectangle textArea = getVerseOfTheDayPreviewTextArea(image);
		int maxTextWidth = textArea.width;

		List<TextLayout> layouts = getTextLayouts(previewText.verseText, textFont, maxTextWidth, g);
		// 68 pixels are kept below the verse for the reference line, so the verse and reference
		// are centered together in the text area.
		float totalHeight = getTextLayoutsHeight(layouts) + 68;
		float y = (float)textArea.y + (textArea.height - totalHeight) / 2;

		g.setColor(Color.WHITE);

		float centerX = (float)textArea.x + (textArea.width / 2.0f);
		y = drawCenteredTextLayouts(layouts, centerX, y, g);

		if (StringUtils.isNotBlank(previewText.referenceText))
		{
			g.setFont(refFont);
			FontMetrics metrics = g.getFontMetrics();
			int x = Math.round(centerX - (metrics.stringWidth(previewText.referenceText) / 2.0f));
			// The reference baseline is 56 pixels below the bottom of the last verse line.
			g.drawString(previewText.referenceText, x, Math.round(y + 56));
		}
		g.dispose();
	}

	private Rectangle getVerseOfTheDayPreviewTextArea(BufferedImage image)
	{
		ImageRect rect = TextOnImageSettings.createDefaultTextAreaRect();
		// The text area is given as fractions of the image. For example, left 0.1 on a 1080 pixel
		// image gives x = 108. The background image's own rectangle takes the place of the default
		// when it has one.
		Rectangle result = new Rectangle(
			Math.round(rect.left * image.getWidth()),
			Math.round(rect.top * image.getHeight()),
			Math.round(rect.width * image.getWidth()),
			Math.round(rect.height * image.getHeight()));
		Image backgroundImage = getFirstBackgroundImage();
		if (backgroundImage != null && backgroundImage.hasTextAreaRect())
		{
			rect = backgroundImage.getTextAreaRect();
			result = new Rectangle(
				Math.round(rect.left * image.getWidth()),
				Math.round(rect.top * image.getHeight()),
				Math.round(rect.width * image.getWidth()),
				Math.round(rect.height * image.getHeight()));
		}
		return result;
	}

	private List<TextLayout> getTextLayouts(String text, Font font, int maxTextWidth, Graphics2D g)
	{
		List<TextLayout> layouts = new ArrayList<>();
		AttributedString attributedString = new AttributedString(text);
		attributedString.addAttribute(TextAttribute.FONT, font);
		FontRenderContext context = g.getFontRenderContext();
		LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), context);
		// Each layout is one wrapped line no wider than maxTextWidth. The loop ends once the
		// measurer has consumed the whole text.
		while (measurer.getPosition() < text.length())
			layouts.add(measurer.nextLayout(maxTextWidth));
		return layouts;
	}

	private float getTextLayoutsHeight(List<TextLayout> layouts)
	{
		float result = 0;
		for (TextLayout layout : layouts)
			result += layout.getAscent() + layout.getDescent() + layout.getLeading();
		return result;
	}

	private float drawCenteredTextLayouts(List<TextLayout> layouts, float centerX, float y, Graphics2D g)
	{
		float result = y;
		for (TextLayout layout : layouts)
		{
			// The baseline of each line sits one ascent below the current top. The descent and
			// leading are then added to reach the next line's top.
			result += layout.getAscent();
			float x = centerX - (layout.getAdvance() / 2);
			layout.draw(g, x, result);
			result += layout.getDescent() + layout.getLeading();
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Copy all feed item images to the images folder for HTML.
	----------------------------------------------------------------------------------------------*/
	private void copyFeedItemImagesToFolder(ContentsItem item, String imgDir)
	{
		Feed feed = getLibrary().getFeeds().getFromId(item.getLinkTarget());
		if (feed != null)
		{
			String feedImagesFolder = FileManager.getFullFeedImagesFolder(feed,
				getLibrary().getDataDir());

			// Copy the images:
			for (FeedItem feedItem : feed.getItems())
			{
				String srcFilename = getFullFeedImageFilename(feedImagesFolder, feedItem);
				if (FileUtils.fileExists(srcFilename))
				{
					String destFilename = FileUtils.fileSep(imgDir, FileUtils.filenameWithoutPath(srcFilename));
					FileUtils.copy(srcFilename, destFilename);
				}
			}
		}
	}

	/*----------------------------------------------------------------------------------------------
		Find the feed item's image in the feed images folder, returning empty when the item has
		no image or it isn't found there.
	----------------------------------------------------------------------------------------------*/
	private String getFullFeedImageFilename(String feedImagesFolder, FeedItem feedItem)
	{
		String imgFilename = "";
		if (feedItem.hasImage())
		{
			for (String filename : FileUtils.getFilenameList(feedImagesFolder))
			{
				if (FeedImageFilenameHelper.matchesImageFilename(filename, feedItem.getImageUrl()))
				{
					imgFilename = FileUtils.fileSep(feedImagesFolder, filename);
					break;
				}
			}
		}
		return imgFilename;
	}
	
	/*----------------------------------------------------------------------------------------------
		Get the filenames in the images folder, with the "images/" subfolder prefix.
	----------------------------------------------------------------------------------------------*/
	private List<String> getImageFilenamesForHtml(String imgDir)
	{
		List<String> imageFilenames = new ArrayList<String>();
		// Each name is given the "images/" prefix used in the contents HTML. For example, "a.jpg"
		// becomes "images/a.jpg".
		for (String filename : FileUtils.getFilenameList(imgDir))
			imageFilenames.add("images" + "/" + filename);
		return imageFilenames;
	}
	
	private void copyItemImageToFolder(ContentsItem item, String imgDir)
	{
		BookCollection bc = getBookCollectionForContentsItem(item);
		String imgFilename = getFullImageFilenameForContents(item, bc);
		String outputImageFilename = CommonReaderAppWriter.getContentsImageFilenameForOutput(getLibrary(),
			imgFilename, true);
		if (FileUtils.fileExists(outputImageFilename))
		{
			String destFilename = FileUtils.filenameWithoutPath(item.getImageFilename());
			String destFilenameWithPath = FileUtils.fileSep(imgDir, destFilename);
			FileUtils.copy(outputImageFilename, destFilenameWithPath);
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		Get the book collection for the contents image (only used if the link is to a reference).
	----------------------------------------------------------------------------------------------*/
	@Nullable
	private BookCollection getBookCollectionForContentsItem(ContentsItem item)
	{
		BookCollection bc = null;
		if (item.isLinkToReference())
		{
			Reference ref = item.getReference();
			if (ref.hasBookCollectionId())
				bc = getLibrary().getBookCollection(ref.getBookCollectionId());
			else
				bc = getLibrary().getFirstBookCollection();
		}
		return bc;
	}
	
	private Book getBookForItem(ContentsItem item, BookCollection bc)
	{
		String bookId = (item.isLinkToReference()) ? item.getReference().getBookId() : "";
		return (bc != null) ? bc.getBook(bookId) : null;
	}
	
	private String getFullImageFilenameForContents(ContentsItem item, BookCollection bc)
	{
		Book book = getBookForItem(item, bc);
		return CommonReaderFileManager.getFullContentsImageFilename(item.getImageFilename(),
			getLibrary(), bc, book);
	}
	
	/*----------------------------------------------------------------------------------------------
		Get the full filename with the path.

		@param destDir Destination main project folder where all files should go, under which the
			js folder will be created if it doesn't already exist.

		@return A String with the full filename of the book-names.js file.
	----------------------------------------------------------------------------------------------*/
	private String getBookNamesJsFilename(String destDir)
	{
		String destJsDir = FileUtils.fileSep(destDir, "js");
		FileUtils.makeDirectories(destJsDir);
		return FileUtils.fileSep(destJsDir, "book-names.js");
	}
	
	/**
	 * Search the chapter for any images found in it, and copy those images to the images
	 * subdirectory of the destination directory.
	 */
	private void copyImages(BookCollection bc, Book book, Chapter chapter, String destDir)
	{
		// The chapter's image list is extended with the chapter image, images in its content HTML,
		// and footer images. The footer images come from the book, or from the book collection
		// when the book has no footer.
		List<String> imgFilenames = chapter.getLinks().getImages();
		if (chapter.hasImage())
			imgFilenames.add(chapter.getImageFilename());
		if (chapter.hasContentHtml())
		{
			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			FileInfoList files = new FileInfoList();
			htmlImport.addLocalFilenamesFoundInHtml("", chapter.getContentHtml(), files);
			for (FileInfo file : files)
			{
				if (file.isImage())
					imgFilenames.add(file.getFilename());
			}
		}
		
		// Add any images referenced in the footer.
		if (book.hasFooter())
		{
			List<String> filenames = StringUtils.getImageFilenamesFromText(book.getFooter().getFirstText());
			imgFilenames.addAll(filenames);
		}
		else if (bc.hasFooter())
		{
			List<String> filenames = StringUtils.getImageFilenamesFromText(bc.getFooter().getFirstText());
			imgFilenames.addAll(filenames);
		}

		if (!imgFilenames.isEmpty())
		{
			// Make the images subdirectory:
			String imgDir = FileUtils.fileSep(destDir, "images");
			FileUtils.makeDirectories(imgDir);
			// Copy the images:
			for (String filename : imgFilenames)
			{
				String filenameNoPath = FileUtils.filenameWithoutPath(filename);
				String srcFilename = CommonReaderFileManager.getFullIllustrationFilename(
					filenameNoPath, bc, book, FileManager.getDataDir(getLibrary()));
				// Prefix the image with the book collection and book prefix so images with the
				// same name in different books are not mistaken for one another. Images in the
				// app-level illustrations folder, and images already prefixed, are not prefixed.
				if (!CommonReaderFileManager.isImageInAppLevelIllustrationsFolder(filenameNoPath, FileManager.getDataDir(getLibrary())))
				{
					// The prefix is left off for images in the app-level illustrations folder and
					// for names that already start with it (compared without regard to case),
					// matching getHtmlImageFilename.
					String prefix = AppLibrary.getImageFilenamePrefix(bc, book);
					if (StringUtils.isNotBlank(prefix) && !filenameNoPath.regionMatches(true, 0, prefix, 0, prefix.length()))
						filenameNoPath = prefix + filenameNoPath;
				}
				String destFilename = FileUtils.fileSep(imgDir, filenameNoPath);
				FileUtils.copy(srcFilename, destFilename);
			}
		}

		copyAudioOnlyViewerPreviewImage(bc, book, chapter, destDir);
	}
	
	/*----------------------------------------------------------------------------------------------
		Copy the story image to HTML, so that it can be shown at the top of the audio-only
		viewer preview.
	----------------------------------------------------------------------------------------------*/
	private void copyAudioOnlyViewerPreviewImage(BookCollection bc, Book book, Chapter chapter,
		String destDir)
	{
		if (isAudioOnlyViewerPreviewDisplayed() && Book.isAudioOnly(book) && chapter != null)
		{
			String imageFilename = getAudioOnlyViewerPreviewImageFilename(book, chapter,
				book.getAudioInfo(chapter));
			String srcFilename = getAudioOnlyViewerPreviewImageSourceFilename(bc, book,
				imageFilename);
			if (StringUtils.isNotBlank(srcFilename))
			{
				String htmlImageFilename = getHtmlImageFilename(bc, book, imageFilename);
				String destFilename = FileUtils.fileSep(destDir, htmlImageFilename);
				FileUtils.makeDirectories(FileUtils.filePath(destFilename));
				FileUtils.copy(srcFilename, destFilename);
			}
		}
	}
	
	private String getAudioOnlyViewerPreviewImageSourceFilename(BookCollection bc, Book book,
		String imageFilename)
	{
		String result = "";
		if (StringUtils.isNotBlank(imageFilename))
		{
			String filenameNoPath = FileUtils.filenameWithoutPath(imageFilename);
			String dataDir = FileManager.getDataDir(getLibrary());
			String bookDir = CommonReaderFileManager.getAppBookDir(bc, book, dataDir);
			String bookImageFilename = FileUtils.fileSep(bookDir, filenameNoPath);
			if (FileUtils.fileExists(bookImageFilename))
				result = bookImageFilename;
			else
			{
				String illustrationFilename = CommonReaderFileManager.getFullIllustrationFilename(
					filenameNoPath, bc, book, dataDir);
				if (FileUtils.fileExists(illustrationFilename))
					result = illustrationFilename;
			}
		}
		return result;
	}
	
	private String insertAudioOnlyViewerPreviewIntoHtml(String html, BookCollection bc, Book book,
		Chapter chapter, AudioInfo audioInfo)
	{
		String result = html;
		if (isAudioOnlyViewerPreviewDisplayed() && Book.isAudioOnly(book) && chapter != null)
		{
			String previewHtml = getAudioOnlyViewerPreviewHtml(bc, book, chapter, audioInfo);
			if (StringUtils.isNotBlank(previewHtml))
				result = insertHtmlAfterContentStart(html, previewHtml);
		}
		return result;
	}
	
	private String getAudioOnlyViewerPreviewHtml(BookCollection bc, Book book, Chapter chapter,
		AudioInfo audioInfo)
	{
		String imageFilename = getAudioOnlyViewerPreviewImageFilename(book, chapter, audioInfo);
		String referenceText = getAudioOnlyViewerPreviewReferenceText(bc, book, chapter);
		StringBuilder html = new StringBuilder();
		if (StringUtils.isNotBlank(imageFilename) || StringUtils.isNotBlank(referenceText))
		{
			// In the phone app frame, the story image is given an exact size when it can be
			// measured; otherwise it is sized by CSS.
			Dimension phoneImageSize = isViewerPhone()
				? getAudioOnlyPhoneImageSize(bc, book, imageFilename) : null;
			// When the size is known, the phone image HTML replaces the centered wrapper. That is
			// why the closing div below is only added when no size was found.
			if (phoneImageSize != null)
				html.append(getAudioOnlyPhoneImageHtml(bc, book, imageFilename, phoneImageSize));
			else
			{
				html.append("<div class=\"audio-only-viewer-preview\" style=\"text-align:center; ");
				html.append("margin:18px auto 20px; padding:0 12px;\">");
				if (StringUtils.isNotBlank(imageFilename))
				{
					String htmlImageFilename = getHtmlImageFilename(bc, book, imageFilename);
					html.append("<img src=\"").append(StringUtils.encodeForXml(htmlImageFilename)).append("\" ");
					html.append("style=\"display:block; max-width:86%; max-height:55vh; height:auto; margin:0 auto; ");
					html.append("object-fit:contain;\" />");
				}
			}
			if (StringUtils.isNotBlank(referenceText))
			{
				html.append("<div class=\"audio-only-viewer-reference\" style=\"text-align:center; ");
				html.append("font-weight:bold; margin-top:1em; margin-bottom:0.75em;\">");
				// The reference text is appended as given, without XML encoding, unlike the image
				// source above.
				html.append(referenceText).append("</div>");
			}
			if (phoneImageSize == null)
				html.append("</div>");
		}
		return html.toString();
	}

	/*----------------------------------------------------------------------------------------------
		The size to show the story image in the phone app frame. The image height is limited to
		the story image max height (default 45%) of the content height, keeping the aspect
		ratio. Null when the image can't be measured or the viewer size isn't set.
	----------------------------------------------------------------------------------------------*/
	private Dimension getAudioOnlyPhoneImageSize(BookCollection bc, Book book, String imageFilename)
	{
		Dimension result = null;
		String srcFilename = getAudioOnlyViewerPreviewImageSourceFilename(bc, book, imageFilename);
		Dimension imageSize = StringUtils.isNotBlank(srcFilename)
			? ImageUtils.getImageDimension(srcFilename) : null;
		if (imageSize != null && imageSize.width > 0 && imageSize.height > 0
			&& mViewerContentMaxWidth > 0 && mViewerScreenHeight > 0)
		{
			// The story image max height, as a percentage of the content height, from the
			// book feature; 45% when not specified.
			int maxPercent = book.getFeatures().getIntegerValue("story-image-max-height");
			// A feature value of 0, or no value, falls back to 45 percent.
			if (maxPercent == 0)
				maxPercent = 45;
			// 24 pixels are taken off the screen height before the percentage is applied.
			int contentHeight = mViewerScreenHeight - 24;
			// Worked example: a screen height of 640 gives a content height of 616, and 45% of
			// that allows 277 pixels. With a content width of 360 and a 1000x800 image, the ratio
			// is 0.8. 360 * 0.8 = 288 is more than 277, so the image is 346x277.
			int allowableHeight = (int)(contentHeight * maxPercent / 100.0);
			double hwRatio = imageSize.height / (double)imageSize.width;
			// This compares the height the image would have at the full content width with the
			// allowed height.
			if ((int)(mViewerContentMaxWidth * hwRatio) > allowableHeight)
			{
				// The image hits the max height, scale it back to not exceed it.
				result = new Dimension((int)(allowableHeight / hwRatio), allowableHeight);
			}
			else
			{
				// The content width less the shadow room on each side, keeping the aspect ratio.
				int width = mViewerContentMaxWidth - 2 * AUDIO_ONLY_IMAGE_SHADOW_PADDING;
				result = new Dimension(width, (int)(width * hwRatio));
			}
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		The story image HTML for the phone app frame, sized by getAudioOnlyPhoneImageSize() and
		centered, with room for its drop shadow.
	----------------------------------------------------------------------------------------------*/
	private String getAudioOnlyPhoneImageHtml(BookCollection bc, Book book, String imageFilename,
		Dimension size)
	{
		// The body margins and paddings, so that the image box can reach the content edges.
		String top = "(var(--app-body-margin-top, 0px) + var(--app-body-padding-top, 0px))";
		String left = "(var(--app-body-margin-left, 0px) + var(--app-body-padding-left, 0px))";
		String right = "(var(--app-body-margin-right, 0px) + var(--app-body-padding-right, 0px))";
		String htmlImageFilename = getHtmlImageFilename(bc, book, imageFilename);
		// The negative side margins cancel the body margins and paddings, so the image box reaches
		// the content edges. The top margin is AUDIO_ONLY_IMAGE_TOP_MARGIN from the content top,
		// whatever the body spacing is.
		return "<div class=\"audio-only-viewer-preview\" style=\"margin: "
			+ "calc(" + AUDIO_ONLY_IMAGE_TOP_MARGIN + "px - " + top + ") "
			+ "calc(0px - " + right + ") "
			+ "calc(" + AUDIO_ONLY_IMAGE_SHADOW_PADDING + "px + " + top + ") "
			+ "calc(0px - " + left + ");\">"
			+ "<img src=\"" + StringUtils.encodeForXml(htmlImageFilename) + "\" alt=\"\" "
			+ "style=\"display: block; width: " + size.width + "px; height: " + size.height
			+ "px; margin: 0 auto; box-shadow: 0 0 " + AUDIO_ONLY_IMAGE_SHADOW_BLUR
			+ "px rgba(0,0,0,.35);\" /></div>";
	}
	
	private String getAudioOnlyViewerPreviewImageFilename(Book book, Chapter chapter, AudioInfo audioInfo)
	{
		String imageFilename = "";
		if (Book.isAudioOnly(book) && chapter != null)
		{
			// The image is chosen in order: the chapter image, then the audio section image, then
			// the audio info image, and finally the book's audio-only image when nothing else is
			// set.
			if (chapter.hasImage())
				imageFilename = chapter.getImageFilename();
			else if (audioInfo != null)
			{
				if (audioInfo.hasAudioSection() && audioInfo.getAudioSection().hasImageFilename())
					imageFilename = audioInfo.getAudioSection().getImageFilename();
				else if (audioInfo.hasImageFilename())
					imageFilename = audioInfo.getImageFilename();
			}
			if (StringUtils.isBlank(imageFilename) && book.hasAudioOnlyImage())
				imageFilename = book.getAudioOnlyImageFilename();
		}
		return imageFilename;
	}
	
	private String getAudioOnlyViewerPreviewReferenceText(BookCollection bc, Book book,
		Chapter chapter)
	{
		String text = "";
		if (Book.isAudioOnly(book) && bc != null && chapter != null)
		{
			String featureValue = book.getFeatures().getValue(
				"show-reference-under-audio-image");
			// The reference is shown unless the feature says otherwise. A missing or unreadable
			// value counts as true.
			if (StringUtils.getBooleanFromString(featureValue, true))
			{
				Reference reference = getAudioOnlyViewerPreviewReference(bc, book, chapter);
				// With no reference available, the book name is shown instead.
				text = (reference != null)
					? getLibrary().getReferenceDisplayString(bc, reference, true, true)
					: book.getName();
			}
		}
		return text;
	}
	
	private Reference getAudioOnlyViewerPreviewReference(BookCollection bc, Book book,
		Chapter chapter)
	{
		Reference reference = null;
		if (chapter.hasAudioSection() && chapter.getAudioSection().hasReference())
			reference = chapter.getAudioSection().getReference();
		else if (!book.hasSingleChapter())
			reference = new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber());
		return reference;
	}
	
	private String getHtmlImageFilename(BookCollection bc, Book book, String imageFilename)
	{
		String filenameNoPath = FileUtils.filenameWithoutPath(imageFilename);
		if (!CommonReaderFileManager.isImageInAppLevelIllustrationsFolder(filenameNoPath,
			FileManager.getDataDir(getLibrary())))
		{
			String prefix = AppLibrary.getImageFilenamePrefix(bc, book);
			// The prefix is compared without regard to case. A file already starting with it, such
			// as "abc-x.jpg" with prefix "ABC-", is not prefixed again.
			if (StringUtils.isNotBlank(prefix) && !filenameNoPath.regionMatches(true, 0, prefix, 0, prefix.length()))
				filenameNoPath = prefix + filenameNoPath;
		}
		// This is the path relative to the page, and copyImages and
		// copyAudioOnlyViewerPreviewImage write the file under the same name.
		return "images" + "/" + filenameNoPath;
	}
	
	private String insertHtmlAfterContentStart(String html, String htmlToInsert)
	{
		String result;
		// The HTML is inserted just inside the content div when it exists. Otherwise it goes just
		// inside the body tag, and failing that, in front of the whole page.
		String contentMarker = "<div id=\"content\">";
		int contentPosition = html.indexOf(contentMarker);
		if (contentPosition >= 0)
		{
			int insertPosition = contentPosition + contentMarker.length();
			result = html.substring(0, insertPosition) + "\n" + htmlToInsert
				+ "\n" + html.substring(insertPosition);
		}
		else
		{
			int bodyPosition = html.indexOf("<body");
			// indexOf returns -1 when '>' is missing, so insertPosition becomes 0 and the HTML is
			// put in front of the page.
			int insertPosition = (bodyPosition >= 0) ? html.indexOf(">", bodyPosition) + 1 : -1;
			if (insertPosition > 0)
			{
				result = html.substring(0, insertPosition) + "\n" + htmlToInsert
					+ "\n" + html.substring(insertPosition);
			}
			else
				result = htmlToInsert + "\n" + html;
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Fit the HTML to the viewer: wrap the page in the phone app frame when the viewer has a
		phone size, otherwise limit the content width.
	----------------------------------------------------------------------------------------------*/
	private String insertViewerSizeIntoHtml(String html, BookCollection bc, Book book,
		Chapter chapter)
	{
		if (isViewerPhone())
			return insertViewerPhoneIntoHtml(html, bc, book, chapter);
		return insertViewerContentMaxWidthIntoHtml(html);
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the viewer has both a content width and a screen height, so that pages are
		shown in the phone app frame.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerPhone()
	{
		return (mViewerContentMaxWidth > 0) && (mViewerScreenHeight > 0);
	}
	
	/*----------------------------------------------------------------------------------------------
		Defer loading the chapter's audio in the viewer until the page has loaded, so that the
		page isn't held up by the audio. The audio sources start without their file and get it
		once the page loads.
	----------------------------------------------------------------------------------------------*/
	private String deferViewerAudioLoading(String html)
	{
		String result = html;
		// The audio is only deferred in the viewer, that is, when a content width is set. Other
		// exports keep src as written.
		if (mViewerContentMaxWidth > 0 && result.contains("<source id=\"audio"))
		{
			// Leave out the audio sources of files which are no longer available locally, so
			// the live preview doesn't try to fetch them.
			result = removeMissingViewerAudioSources(result);
			// Each numbered audio source gets data-src in place of src, so the browser does not
			// fetch it while the page loads. The script added below copies it back after the load
			// event.
			result = result.replaceAll("(<source id=\"audio\\d+\") src=", "$1 data-src=");
			String script = "<script type=\"text/javascript\">\n" +
				"window.addEventListener('load', function() {\n" +
				"  setTimeout(function() {\n" +
				"    var au = document.getElementById('audio');\n" +
				"    var sources = au ? au.querySelectorAll('source[data-src]') : [];\n" +
				"    for (var i = 0; i < sources.length; i++) {\n" +
				"      sources[i].setAttribute('src', sources[i].getAttribute('data-src'));\n" +
				"      sources[i].removeAttribute('data-src');\n" +
				"    }\n" +
				"    if (sources.length > 0) { au.load(); }\n" +
				"  }, 0);\n" +
				"});\n" +
				"</script>\n";
			// Put it at the end of the page body.
			int bodyEnd = result.lastIndexOf("</body>");
			if (bodyEnd >= 0)
				result = result.substring(0, bodyEnd) + script + result.substring(bodyEnd);
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Leave out the audio sources whose file URL no longer points to a file on disk, such as
		after the project has been moved.
	----------------------------------------------------------------------------------------------*/
	static String removeMissingViewerAudioSources(String html)
	{
		Matcher matcher = VIEWER_AUDIO_SOURCE.matcher(html);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (matcher.find())
		{
			String src = matcher.group(1);
			// Only sources whose URL starts with "file:" (in any case) are checked against the
			// disk. Any other source is always kept, because it cannot be tested here.
			boolean isLocal = src.regionMatches(true, 0, "file:", 0, "file:".length());
			String path = isLocal ? src.substring("file:".length())
				.replaceFirst("^/+(?=[A-Za-z]:)", "")
				.replaceFirst("^/{3,}", "/")
				.replace("%20", " ") : "";
			// A missing file's match is dropped, and the match includes its indentation and line
			// break, so no blank line is left behind. Text between matches is copied unchanged.
			if (isLocal && !new File(path).exists())
			{
				sb.append(html, last, matcher.start());
				last = matcher.end();
			}
		}
		// Copies everything after the last dropped source. When nothing was dropped, this is the
		// whole page.
		sb.append(html.substring(last));
		return sb.toString();
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the audio bar to a phone frame page.
	----------------------------------------------------------------------------------------------*/
	private String insertViewerAudioBarIntoHtml(String html, BookCollection bc, Book book,
		Chapter chapter, AudioInfo audioInfo)
	{
		String result = html;
		if (isViewerPhone())
		{
			AppConfig config = getLibrary().getConfig();
			boolean isAudioOnly = Book.isAudioOnly(book);
			// Audio-only books take the page background color, so the bar blends into the page.
			String barColor = PhonePreviewHtml.getColor(config, "ui.bar.audio", "background-color", "#FAFAFA");
			// Audio-only books show the bar in the page background color.
			if (isAudioOnly)
			{
				barColor = PhonePreviewHtml.getColor(config, "ui.background",
					"background-color", getViewerContentBackgroundColor());
			}
			PhoneAudioBarHtml audioBar = new PhoneAudioBarHtml(barColor,
				PhonePreviewHtml.getColor(config, "ui.bar.audio.icon", "color", "#757575"),
				PhonePreviewHtml.getColor(config, "ui.bar.audio.play.icon", "color", "#3F51B5"));
			audioBar.setAudioOnly(isAudioOnly);
			// The phrases and section starts come from the audio timings.
			List<Timing> timings = isAudioOnly ? new ArrayList<Timing>()
				: getViewerTimings(book, chapter, audioInfo);
			audioBar.setPhrases(getViewerPhraseStarts(timings), getViewerPhraseVerses(timings));
			audioBar.setSectionStarts(getViewerSectionStarts(chapter, timings));
			// Show the skip seconds buttons for audio-only books, or when there are no
			// timings outside story books.
			audioBar.setSkipSecondsShown(isAudioOnly || timings.isEmpty()
				&& !Book.isStoryBook(book));
			audioBar.setSeekBarShown(isViewerAudioSeekBarShown(isAudioOnly, audioInfo != null && audioInfo.hasTimings()));
			audioBar.setPlayButton(getViewerPlayButtonStyle(isAudioOnly),
				isViewerPlayButtonLarge(isAudioOnly));
			audioBar.setRightToLeft(isViewerAppRightToLeft(bc));
			// The dialogs won't fit on the screen when too tall, so let the list dialogs scroll.
			if (isViewerPhone() && mViewerScreenHeight > 0)
			{
				// The list dialogs are limited to the screen height minus 24 pixels.
				audioBar.setListDialogs(new PhoneListDialogHtml(getLibrary(),
					FileUtils.fileSep(getSettings().getImagesDir(), "html"),
					mViewerScreenHeight - 24));
			}
			// The audio bar choices are only available when their feature is turned on.
			if (config.hasFeature("settings-audio-speed"))
			{
				audioBar.setSpeed(getAppString("Settings_Audio_Speed", "Playback speed"),
					getAppString("Settings_Audio_Speed_Menu_Item", "Speed:"),
					getAppString("Settings_Audio_Speed_Normal", "Normal"), mViewerAudioSpeed);
			}
			if (config.hasFeature("audio-sleep-timer-button"))
			{
				audioBar.setTimer(getAppString("Settings_Audio_Timer", "Timer"),
					getViewerTimerChoiceTexts(), mViewerAudioTimerMinutes, mViewerAudioTimerRemainingMs);
			}
			addViewerRepeatModes(audioBar, book, chapter, barColor);
			// The chapter navigation buttons are enabled when there is a previous chapter (or
			// introduction) or a next chapter.
			audioBar.setChapterNavigation(book.getPreviousChapterOrIntroduction(chapter) != null,
				book.getNextChapter(chapter) != null);
			audioBar.setAutoPlay(mViewerAudioAutoPlay);
			audioBar.setAudioOn(isAudioOnly || isViewerAudioOn());
			result = audioBar.insertIntoHtml(result);
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Add the repeat mode choices available for the book and chapter to the audio bar, with
		their hints when the hint feature is turned on.
	----------------------------------------------------------------------------------------------*/
	private void addViewerRepeatModes(PhoneAudioBarHtml audioBar, Book book, Chapter chapter,
		String barColor)
	{
		AppConfig config = getLibrary().getConfig();
		AudioRepeatMode defaultMode = getLibrary().getDefaultAudioRepeatModeForChapter(book, chapter);
		List<AudioRepeatMode> modes = new ArrayList<AudioRepeatMode>();
		if (config.hasFeature("audio-repeat-mode-button") && !Book.isStoryBook(book))
		{
			// Repeat selection is only available when the chapter has verses and timings.
			boolean canRepeatVerse = chapter.hasVerseNumbers() && chapter.hasAudioTimings();
			for (AudioRepeatMode mode : AudioRepeatMode.values())
			{
				// The chapter's default mode, "stop at end of page" and "repeat page" are always
				// offered. "Repeat selection" also needs verse numbers and audio timings.
				if (mode == defaultMode || (mode == AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE)
					|| (mode == AudioRepeatMode.REPEAT_PAGE)
					|| (mode == AudioRepeatMode.REPEAT_SELECTION && canRepeatVerse))
				{
					modes.add(mode);
				}
			}
			boolean showHints = config.hasFeature("audio-repeat-mode-hint");
			for (AudioRepeatMode mode : modes)
				audioBar.addRepeatMode(mode.getText(), showHints ? getViewerRepeatModeHint(mode) : "");
		}
		// The chosen repeat mode, or the default mode for the chapter when the chosen mode
		// isn't available.
		AudioRepeatMode chosenMode = AudioRepeatMode.fromString(mViewerAudioRepeatMode);
		// A chosen mode that is missing or not offered, including the case where the feature is
		// off and nothing is offered, falls back to the chapter's default mode.
		audioBar.setRepeatMode(modes.contains(chosenMode) ? chosenMode.getText() : defaultMode.getText());
		audioBar.setRepeatDetails(
			config.getFeatures().getIntegerValue("audio-repeat-selection-wait-time", 2000),
			PhonePreviewHtml.getColor(config, "ui.bar.audio.hint.text", "color", "#000000"),
			PhonePreviewHtml.getColor(config, "ui.bar.audio.hint.text", "background-color", barColor));
	}

	/*----------------------------------------------------------------------------------------------
		The hint shown for a repeat mode.
	----------------------------------------------------------------------------------------------*/
	private String getViewerRepeatModeHint(AudioRepeatMode mode)
	{
		String id;
		switch (mode)
		{
			case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
				id = "Audio_Repeat_Off_Continue";
				break;
			case REPEAT_OFF_STOP_AT_END_OF_PAGE:
				id = "Audio_Repeat_Off_Stop";
				break;
			case REPEAT_PAGE:
				id = "Audio_Repeat_Page";
				break;
			default:
				id = "Audio_Repeat_Selection";
				break;
		}
		return getAppString(id, "");
	}

	/*----------------------------------------------------------------------------------------------
		The style of the play and pause button, from the audio-play-button-style feature, except
		for audio-only books, which show the filled circle play and pause button.
	----------------------------------------------------------------------------------------------*/
	private PlayPauseButtonStyle getViewerPlayButtonStyle(boolean isAudioOnly)
	{
		PlayPauseButtonStyle result = PlayPauseButtonStyle.FILLED_CIRCLE;
		if (!isAudioOnly)
		{
			result = PlayPauseButtonStyle.fromString(getLibrary().getConfig().getFeatures()
				.getValueOrDefault("audio-play-button-style",
					PlayPauseButtonStyle.ARROW.getText()));
		}
		return result;
	}

	/*----------------------------------------------------------------------------------------------
		Whether the play and pause button is large, from the audio-play-button-size feature;
		always large for audio-only books.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerPlayButtonLarge(boolean isAudioOnly)
	{
		String size = getLibrary().getConfig().getFeatures()
			.getValueOrDefault("audio-play-button-size", PlayPauseButtonSize.NORMAL.getText());
		return isAudioOnly || PlayPauseButtonSize.fromString(size) == PlayPauseButtonSize.LARGE;
	}

	/*----------------------------------------------------------------------------------------------
		Whether the app layout is right to left, from the layout direction setting: always,
		from the interface language, or from the book collection's text direction.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerAppRightToLeft(BookCollection bc)
	{
		AppConfig config = getLibrary().getConfig();
		AppLayoutDirection direction = config.getAppLayoutDirection();
		boolean result = false;
		if (direction == AppLayoutDirection.RIGHT_TO_LEFT)
			result = true;
		else if (direction == AppLayoutDirection.FROM_INTERFACE_LANGUAGE)
			result = (config.getCurrentInterfaceLanguage() != null)
				&& config.getCurrentInterfaceLanguage().getTextDirection().isRTL();
		else if (direction == AppLayoutDirection.FROM_TEXT)
			result = (bc != null) && bc.isTextDirectionRTL();
		return result;
	}
	
	private List<String> getViewerTimerChoiceTexts()
	{
		List<String> result = new ArrayList<String>();
		for (int minutes : PhoneAudioBarHtml.TIMER_MINUTES)
		{
			String text;
			if (minutes == 0)
				text = getAppString("Settings_Audio_Timer_Off", "Off");
			else if (minutes == 1)
				text = getAppString("Settings_Audio_Timer_1_Minute", "1 minute");
			else
			{
				text = getAppString("Settings_Audio_Timer_N_Minutes", "%d minutes")
					.replace("%d", String.valueOf(minutes));
			}
			result.add(text);
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the audio is on: the viewer's choice when given, otherwise on when audio cannot
		be turned on or off or is turned on at startup.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerAudioOn()
	{
		boolean result;
		if (mViewerAudioOn != null)
			result = mViewerAudioOn;
		else
		{
			AppConfig config = getLibrary().getConfig();
			result = !config.hasFeature("audio-allow-turn-on-off")
				|| config.hasFeature("audio-turn-on-at-startup");
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		The audio timings for the chapter, or an empty list when there are none. A story book
		with a single audio file gives only the timings of this chapter's page.
	----------------------------------------------------------------------------------------------*/
	private List<Timing> getViewerTimings(Book book, Chapter chapter, AudioInfo audioInfo)
	{
		List<Timing> result = new ArrayList<Timing>();
		if (audioInfo != null && audioInfo.hasTimings())
		{
			boolean isSingleFileStoryBook = book.isSingleAudioFileStoryBook();
			for (Timing timing : audioInfo.getTimings())
			{
				// A story book with a single audio file holds timings for every page in one list,
				// so only the timings for this page number are kept.
				if (isSingleFileStoryBook
					&& timing.getStoryBookPageNumber() != chapter.getChapterNumber())
				{
					continue;
				}
				result.add(timing);
			}
		}
		return result;
	}
	
	private List<Double> getViewerPhraseStarts(List<Timing> timings)
	{
		List<Double> result = new ArrayList<Double>();
		for (Timing timing : timings)
			result.add(timing.getStart() / 1000.0);
		return result;
	}
	
	private List<String> getViewerPhraseVerses(List<Timing> timings)
	{
		List<String> result = new ArrayList<String>();
		for (Timing timing : timings)
			result.add(StringUtils.nullToEmpty(timing.getVerse()));
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		The audio start time, in seconds, of each section of the chapter, taken from the first
		timing whose verse belongs to a new section.
	----------------------------------------------------------------------------------------------*/
	private List<Double> getViewerSectionStarts(Chapter chapter, List<Timing> timings)
	{
		List<Double> result = new ArrayList<Double>();
		if (chapter.hasVerseNumbers())
		{
			Markers markers = getLibrary().getConfig().getMarkers();
			// The verse at the start of the most recent section.
			String previousSectionVerse = "";
			for (Timing timing : timings)
			{
				if (!timing.hasVerse())
					continue;
				// The verse at the start of the section containing the timing's verse.
				String sectionVerse = chapter.getVerseAtStartOfSection(timing.getVerse(),
					markers);
				// A new section start is added only when the section's starting verse changes.
				// Consecutive timings in the same section add nothing.
				if (StringUtils.isNotBlank(sectionVerse)
					&& !sectionVerse.equals(previousSectionVerse))
				{
					result.add(timing.getStart() / 1000.0);
					previousSectionVerse = sectionVerse;
				}
			}
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the audio bar shows the seek bar, from the audio-seekbar-style feature. By
		default it is shown for audio-only books and audio without timings.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerAudioSeekBarShown(boolean isAudioOnly, boolean hasTimings)
	{
		String featureValue = getLibrary().getConfig().getFeatures().getValue("audio-seekbar-style");
		AudioSeekBarStyle style = AudioSeekBarStyle.fromString(featureValue);
		boolean result;
		if (style == AudioSeekBarStyle.SHOW_ALWAYS)
			result = true;
		else if (style == AudioSeekBarStyle.NEVER)
			result = false;
		else
			result = isAudioOnly || !hasTimings;
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		The CSS which puts the app body style margins (or the body style margins) on the page
		body, in place of the content's own width and margins, and stretches the toolbars to the
		frame width.
	----------------------------------------------------------------------------------------------*/
	private String getViewerAppBodyMarginsCss(BookCollection bc, Book book)
	{
		Config config = getLibrary().getConfig();
		Style appBodyStyle = config.getMergedStyle("body." + getDisplayWriter(bc).getAppBodyStyle(book), bc, book);
		Style bodyStyle = config.getMergedStyle("body", bc, book);
		StringBuilder margins = new StringBuilder();
		for (String side : new String[] { "top", "right", "bottom", "left" })
		{
			String property = "margin-" + side;
			// Each side takes the app body style margin, then the body style margin, then 0. For
			// example, "10px", then unset with a body value of "8px", gives " 10px 8px ...".
			String value = (appBodyStyle != null) ? appBodyStyle.getPropertyValue(property) : "";
			// Fall back to the body style margin.
			if (StringUtils.isBlank(value) && bodyStyle != null)
				value = bodyStyle.getPropertyValue(property);
			margins.append(" ").append(StringUtils.isNotBlank(value) ? value : "0");
		}
		return "body.browser { margin:" + margins + "; }\n"
			+ "body.browser #content { max-width: none; padding: 0; margin: 0; }\n"
			+ "html.phone-frame #toolbar-top, html.phone-frame #toolbar-bottom { left: 0; right: 0; width: auto; }";
	}
	
	/*----------------------------------------------------------------------------------------------
		The HTML of the same chapter in the second pane's book collection. Returns an empty
		HTML document when the book isn't in that book collection.
	----------------------------------------------------------------------------------------------*/
	private String getViewerPane2Html(Book book, Chapter chapter)
	{
		BookCollection bc2 = mViewerPane2BookCollection;
		// For the introduction, the second book's introduction is written even when chapter2 is
		// null. Images are only copied when chapter2 exists.
		Book book2 = bc2.getBook(book.getBookId());
		String result = "<html><head></head><body></body></html>";
		if (book2 != null)
		{
			loadBookIfNotAlready(bc2, book2);
			Chapter chapter2 = book2.getChapter(chapter.getChapterNumber());
			DisplayWriter writer = getViewerPane2DisplayWriter(bc2, book2);
			if (chapter.isIntroduction())
				result = writer.getHtmlForIntroduction(bc2, book2);
			else if (chapter2 != null)
				result = writer.getHtmlForChapter(bc2, book2, chapter2);
			if (chapter2 != null)
			{
				String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
					getLibrary().getPackageName());
				copyImages(bc2, book2, chapter2, destDir);
			}
		}
		return result;
	}
	
	private String getViewerPane2Css(Book book)
	{
		BookCollection bc2 = mViewerPane2BookCollection;
		Book book2 = bc2.getBook(book.getBookId());
		String css = getViewerPane2DisplayWriter(bc2, book2).getStylesheetCss(bc2, book2, "fonts");
		// When the second book collection lacks the book, the margins fall back to the page's own
		// book.
		String margins = getViewerAppBodyMarginsCss(bc2, book2 != null ? book2 : book);
		// Only the page margin rules are needed, without the frame toolbar rule, and selected
		// text sections are shown inline.
		int barsRule = margins.indexOf("html.phone-frame");
		return css + "\n" + (barsRule >= 0 ? margins.substring(0, barsRule) : margins)
			+ "\ndiv.seltxt { display: inline; }";
	}
	
	/*----------------------------------------------------------------------------------------------
		A display writer for the second pane, without the top and bottom HTML toolbars, and with
		selectable text sections.
	----------------------------------------------------------------------------------------------*/
	private DisplayWriter getViewerPane2DisplayWriter(BookCollection bc2, Book book2)
	{
		DisplayWriter writer = getDisplayWriter(bc2);
		writer.setTopHtmlToolbarDisplayed(false);
		writer.setBottomHtmlToolbarDisplayed(false);
		writer.setSelectableTextSections(true);
		writer.updateAvailableIllustrations(bc2, book2);
		return writer;
	}
	
	private String insertViewerPhoneIntoHtml(String html, BookCollection bc, Book book,
		Chapter chapter)
	{
		PhonePreviewHtml phone = PhonePreviewHtml.forApp(getLibrary().getConfig());
		String bookName = StringUtils.isNotBlank(book.getName()) ? book.getName() : book.getBookId();
		if (chapter != null)
		{
			// Actions are only shown when there is room for them.
			phone.setHideActionsWithoutRoom(true);
			phone.setShowMenuButton(isViewerMenuButtonShown(book, false));
			PhoneNavigationDrawerItems.addTo(phone, getLibrary(), getSettings());
			addViewerAppBarSelectors(phone, bc, book, chapter, bookName,
				getViewerAppBarChapterText(bc, book, chapter));
			if (isViewerAudioButtonShown(book, chapter))
				phone.addAction(PhoneAudioBarHtml.getAudioOnOffIcons(), "", "appAudioToggle()", 1);
			// A song shows the favorite star button.
			if (book.isSongBook())
			{
				phone.addAction(PhoneSongFavorites.getStarIcons(),
					getViewerSongFavoriteTitle(
						PhoneSongFavorites.isFavorite(getLibrary(), bc, book, chapter.getChapterNumber())),
					"appToggleSongFavorite(this)", 2);
			}
			// Quiz books and audio-only books don't have search.
			if (!book.isQuizBook() && !Book.isAudioOnly(book))
				addViewerSearchAction(phone);
			addViewerTextAppearance(phone, bc, book);
			PhoneNavigationDrawerItems.addLayoutAction(phone, getLibrary(), book);
			// The border images, when a border is shown for the chapter.
			if (isViewerBorderShown(book, chapter))
				PhoneBorderImages.addTo(phone, getLibrary(), getViewerContentBackgroundColor());
		}
		// The bottom navigation bar, except for quiz books, HTML5 modules and plan notes books.
		boolean hasBottomNavigation = !book.isQuizBook() && !book.isHtml5Module()
			&& !book.isPlanNotesBook()
			&& PhoneBottomNavigationHtml.addTo(phone, getLibrary(), NavigationMenuItemType.BOOK, "");
		// The bars height has to be read after every action and the bottom navigation are added,
		// because the quiz header top is placed below it.
		int barsHeight = phone.getBarsHeight();
		// The quiz header and keypad are placed below the frame's bars, and the quiz screens
		// keep the quiz body margins and paddings.
		String quizMarginLeft = getCssPropertyValue(html, "body.quiz", "margin-left", "0");
		String quizMarginRight = getCssPropertyValue(html, "body.quiz", "margin-right", "0");
		String quizTimedPaddingTop = getCssPropertyValue(html, "body.quiz-timed", "padding-top", "0");
		String quizStatusPaddingTop = getCssPropertyValue(html, "body.quiz-status", "padding-top", "0");
		String css =
			"html.phone-frame body { transform: translateZ(0); }\n"
			+ "html.phone-frame #toolbar-bottom { z-index: 2000; }\n"
			+ "html.phone-frame #quiz-header,\n"
			+ "html.phone-frame body.quiz-keypad #quiz-keypad-container { "
			+ "top: calc(" + barsHeight + "px + var(--phone-border-top, 0px)); left: var(--phone-border-left, 0px); right: var(--phone-border-right, 0px); }\n"
			+ "html.phone-frame body.quiz-keypad #quiz-keypad-container { bottom: var(--phone-border-bottom, 0px); }\n"
			+ "html.phone-frame body.quiz .screen { box-sizing: border-box; padding-left: " + quizMarginLeft + "; padding-right: " + quizMarginRight + "; }\n"
			+ "html.phone-frame body.quiz-timed .screen { padding-top: " + quizTimedPaddingTop + "; }\n"
			+ "html.phone-frame body.quiz-status .screen { padding-top: " + quizStatusPaddingTop + "; }";
		if (chapter != null)
		{
			// Use the app body style margins for the page.
			css += "\n" + getViewerAppBodyMarginsCss(bc, book);
			// Selected text sections are shown inline.
			css += "\ndiv.seltxt { display: inline; }";
		}
		if (hasBottomNavigation)
		{
			// Keep the bottom toolbar above the bottom navigation bar.
			css += "\nhtml.phone-frame #toolbar-bottom { bottom: 56px; }";
		}
		String pageHtml = html;
		String noteBackground;
		if (chapter != null)
		{
			// Footnote and linked resource popups, in the footnote background color.
			noteBackground = getLibrary().getConfig().getStylePropertyColorValue(
				"body.footnote", "background-color");
			if (StringUtils.isBlank(noteBackground))
				noteBackground = "#FFFFFF";
			// The linked resources are scanned from the chapter HTML before the selected-text bar
			// and scripts are added.
			pageHtml = PhoneNotePopupHtml.insertIntoHtml(html, noteBackground,
				getViewerLinkedResources(bc, html));
			// The toolbar shown when text is selected.
			pageHtml = insertViewerSelectedTextBarIntoHtml(pageHtml, bc, book, chapter);
			// Scroll to and highlight the chosen verse.
			if (mViewerHighlightVerse > 0)
				pageHtml = insertViewerHighlightVerseScript(pageHtml);
			// Songs can be added to and removed from the favorites.
			if (book.isSongBook())
			{
				pageHtml = insertViewerSongFavoriteScript(pageHtml, bc, book, chapter);
				css += "\n" + PhoneSongFavorites.getStarCss();
			}
		}
		if (chapter != null && mViewerPane2BookCollection != null)
		{
			// The second pane shows the same chapter from the second book collection.
			pageHtml = PhoneTwoPaneHtml.insertIntoHtml(pageHtml, getViewerPane2Html(book, chapter),
				getViewerPane2Css(book), PhoneLayoutChoice.isPaneScrollLinked(getLibrary()));
			css += "\n" + PhoneTwoPaneHtml.getCss(getLibrary(), getViewerContentBackgroundColor());
		}
		// With no back link given, a song goes back to the song index.
		String backLink = mViewerBackLink;
		// A null back link on a song page goes to the song index. An empty string is kept as
		// given.
		if (backLink == null && chapter != null && book.isSongBook())
			backLink = VIEWER_LINK_SONG_INDEX;
		return phone.insertIntoHtml(pageHtml, bookName, backLink,
			mViewerContentMaxWidth, mViewerScreenHeight, getViewerContentBackgroundColor(), css);
	}
	
	/*----------------------------------------------------------------------------------------------
		Scroll to the chosen verse when the page loads, and color its sections with the
		highlighting color, fading back to their own color. The color is left out when
		coloring is turned off.
	----------------------------------------------------------------------------------------------*/
	private String insertViewerHighlightVerseScript(String html)
	{
		String result = html;
		int bodyEnd = html.lastIndexOf("</body>");
		if (bodyEnd >= 0)
		{
			String color = mViewerHighlightVerseColored
				? StringUtils.nullToEmpty(getLibrary().getConfig().getStylePropertyColorValue(
					"highlighting", "background-color")) : "";
			String script = "<script type=\"text/javascript\">\n"
				+ "window.addEventListener('load', function() {\n"
				+ "  var re = /^" + mViewerHighlightVerse + "(?![0-9])/;\n"
				+ "  var color = '" + color.replace("'", "") + "';\n"
				+ "  var sections = document.querySelectorAll('div.seltxt[data-section]');\n"
				+ "  var found = [];\n"
				+ "  for (var i = 0; i < sections.length; i++) {\n"
				+ "    if (re.test(sections[i].getAttribute('data-section'))) { found.push(sections[i]); }\n"
				+ "  }\n"
				+ "  if (found.length > 0) {\n"
				+ "    found[0].scrollIntoView({ block: 'center' });\n"
				+ "    if (color) {\n"
				+ "      found.forEach(function(el) { el.style.backgroundColor = color; });\n"
				+ "      setTimeout(function() {\n"
				+ "        found.forEach(function(el) { el.style.transition = 'background-color 3s'; "
				+ "el.style.backgroundColor = ''; });\n"
				+ "      }, 50);\n"
				+ "    }\n"
				+ "  }\n"
				+ "});\n"
				+ "</script>\n";
			result = html.substring(0, bodyEnd) + script + html.substring(bodyEnd);
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the app bar search action, when search is available.
	----------------------------------------------------------------------------------------------*/
	private void addViewerSearchAction(PhonePreviewHtml phone)
	{
		if (PhoneSearchHtml.isAvailable(getLibrary()))
		{
			phone.addAction("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z\"/></svg>",
				getAppString("Menu_Search", "Search"),
				"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('SEARCH-OPEN'); }", 10);
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		The title of the favorite song button, describing what a tap will do.
	----------------------------------------------------------------------------------------------*/
	private String getViewerSongFavoriteTitle(boolean favorite)
	{
		String result;
		if (favorite)
			result = getAppString("Song_Favorite_Remove", "Remove from favorites");
		else
			result = getAppString("Song_Favorite_Add", "Add to favorites");
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Toggle the chapter in or out of the favorites, from a favorite button tap.
	----------------------------------------------------------------------------------------------*/
	private String insertViewerSongFavoriteScript(String html, BookCollection bc, Book book,
		Chapter chapter)
	{
		String result = html;
		int bodyEnd = html.lastIndexOf("</body>");
		if (bodyEnd >= 0)
		{
			boolean favorite = PhoneSongFavorites.isFavorite(getLibrary(), bc, book,
				chapter.getChapterNumber());
			String script = PhoneSongFavorites.getStarScript(bc, book,
				chapter.getChapterNumber(), favorite,
				getViewerSongFavoriteTitle(false), getViewerSongFavoriteTitle(true));
			result = html.substring(0, bodyEnd) + script + html.substring(bodyEnd);
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the border images are shown around the page.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerBorderShown(Book book, Chapter chapter)
	{
		return getLibrary().getConfig().isBorderImageSpecified()
			&& !book.isHtml5Module() && getLibrary().isBorderDisplayed(book, chapter);
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the toolbar shown when text is selected, with the buttons in the configured order
		which are available for the chapter.
	----------------------------------------------------------------------------------------------*/
	private String insertViewerSelectedTextBarIntoHtml(String html, BookCollection bc, Book book,
		Chapter chapter)
	{
		AppConfig config = getLibrary().getConfig();
		Features features = config.getFeatures();
		boolean showLabels = (TextSelectionToolbarStyle.fromString(features.getValueOrDefault(
			"text-select-toolbar-style", TextSelectionToolbarStyle.ICONS_WITH_LABELS.getText()))
			== TextSelectionToolbarStyle.ICONS_WITH_LABELS);
		PhoneSelectedTextBarHtml bar = new PhoneSelectedTextBarHtml(
			PhonePreviewHtml.getColor(config, "ui.bar.text-select", "background-color", "#FFFFFF"),
			PhonePreviewHtml.getColor(config, "ui.bar.text-select.icon", "color", "#808080"),
			showLabels);
		// Up to 20 selections are allowed when annotation-max-select is not set.
		bar.setMaxSelections(features.getIntegerValue("annotation-max-select", 20));
		// The style of the selected sections.
		bar.setSelectedCss(getViewerSelectedTextCss(getLibrary().getConfig(), bc, book));
		bar.setRightToLeft(isViewerAppRightToLeft(bc));
		// The chapter used when comparing versions.
		bar.setCompareChapter(bc.getId(), book.getBookId(), chapter.getChapterNumber());
		boolean hasTimings = chapter.hasAudioTimings();
		boolean hasAssistant = getLibrary().isAssistantAvailable(bc, book);
		// Follow the configured order of the text select toolbar buttons, skipping the ones
		// which are not available.
		String order = features.getValueOrDefault("text-select-toolbar-order",
			DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER);
		// The buttons appear in the configured order. Each one is added only when its feature,
		// timings or assistant is available, so unknown or unavailable entries are skipped.
		for (SelectedTextToolbarButton button : SelectedTextToolbarButton.parseOrder(order))
		{
			String action = button.getText();
			switch (button)
			{
				case PLAY_AUDIO:
					if (config.hasFeature("text-select-play-audio") && hasTimings)
						bar.addButton(action, getAppString("Button_Audio_Play", "Play"), "<path d=\"M8 5v14l11-7z\"/>");
					break;
				case REPEAT_AUDIO:
					if (config.hasFeature("text-select-play-audio")
						&& config.hasFeature("audio-repeat-selection-button") && hasTimings)
					{
						bar.addButton(action, getAppString("Audio_Repeat_Selection", "Repeat selection"),
							"<path d=\"M7 7h10v3l4-4-4-4v3H5v6h2V7zm10 10H7v-3l-4 4 4 4v-3h12v-6h-2v4z\"/>"
								+ "<path d=\"M10 8.5v7l5.5-3.5z\"/>");
					}
					break;
				case IMAGE:
					if (config.hasFeature("text-on-image"))
					{
						bar.addButton(action, getAppString("Menu_Item_Image", "Image"),
							"<path d=\"M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z\"/>");
					}
					break;
				case SHARE:
					bar.addButton(action, getAppString("Menu_Item_Share", "Share"),
						"<path d=\"M18,16.08c-0.76,0 -1.44,0.3 -1.96,0.77L8.91,12.7c0.05,-0.23 0.09,-0.46 0.09,-0.7s-0.04,-0.47 -0.09,-0.7l7.05,-4.11c0.54,0.5 1.25,0.81 2.04,0.81 1.66,0 3,-1.34 3,-3s-1.34,-3 -3,-3 -3,1.34 -3,3c0,0.24 0.04,0.47 0.09,0.7L8.04,9.81C7.5,9.31 6.79,9 6,9c-1.66,0 -3,1.34 -3,3s1.34,3 3,3c0.79,0 1.5,-0.31 2.04,-0.81l7.12,4.16c-0.05,0.21 -0.08,0.43 -0.08,0.65 0,1.61 1.31,2.92 2.92,2.92 1.61,0 2.92,-1.31 2.92,-2.92s-1.31,-2.92 -2.92,-2.92z\"/>");
					break;
				case HIGHLIGHT:
					if (config.hasFeature("annotation-highlights"))
					{
						bar.addButton(action, getAppString("Annotation_Highlight", "Highlight"),
							"<path d=\"M17.75 7L14 3.25l-10 10V17h3.75l10-10zm2.96-2.96c.39-.39.39-1.02 0-1.41L18.37.29c-.39-.39-1.02-.39-1.41 0L15 2.25 18.75 6l1.96-1.96z\"/>"
								+ "<path fill-opacity=\".36\" d=\"M0 20h24v4H0z\"/>");
					}
					break;
				case NOTE:
					if (config.hasFeature("annotation-notes"))
					{
						bar.addButton(action, getAppString("Annotation_Note", "Note"),
							"<path d=\"M20,2L4,2c-1.1,0 -1.99,0.9 -1.99,2L2,22l4,-4h14c1.1,0 2,-0.9 2,-2L22,4c0,-1.1 -0.9,-2 -2,-2zM18,14L6,14v-2h12v2zM18,11L6,11L6,9h12v2zM18,8L6,8L6,6h12v2z\"/>");
					}
					break;
				case BOOKMARK:
					if (config.hasFeature("annotation-bookmarks"))
					{
						bar.addButton(action, getAppString("Annotation_Bookmark", "Bookmark"),
							"<path d=\"M17,3L7,3c-1.1,0 -1.99,0.9 -1.99,2L5,21l7,-3 7,3L19,5c0,-1.1 -0.9,-2 -2,-2zM17,18l-5,-2.18L7,18L7,5h10v13z\"/>");
					}
					break;
				case COPY:
					bar.addButton(action, getAppString("Menu_Item_Copy", "Copy"),
						"<path d=\"M16,1L4,1c-1.1,0 -2,0.9 -2,2v14h2L4,3h12L16,1zM19,5L8,5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h11c1.1,0 2,-0.9 2,-2L21,7c0,-1.1 -0.9,-2 -2,-2zM19,21L8,21L8,7h11v14z\"/>");
					break;
				case COMPARE_VERSIONS:
					// Compare Versions and Ask Assistant are only added in the label style.
					if (showLabels && config.hasFeature("compare-versions"))
					{
						bar.addButton(action, getAppString("Menu_Compare_Versions", "Compare Versions"),
							"<path d=\"M3,6v2h10v3l4,-4l-4,-4v3L3,6zM21,16v-2L11,14v-3l-4,4l4,4v-3h10z\"/>");
					}
					break;
				case ASK_ASSISTANT:
					if (showLabels && hasAssistant)
					{
						bar.addButton(action, getAppString("Menu_Ask_Assistant", "Ask Assistant"),
							"<path transform=\"scale(0.025)\" d=\"M331,309L211,189L268,132L388,252L331,309ZM480,214L480,44L560,44L560,214L480,214ZM771,749L651,629L708,572L828,692L771,749ZM708,309L651,252L771,132L828,189L708,309ZM746,480L746,400L916,400L916,480L746,480ZM205,868L92,755Q80,743 80,727Q80,711 92,699L455,335Q490,300 540,300Q590,300 625,335Q660,370 660,420Q660,470 625,505L261,868Q249,880 233,880Q217,880 205,868ZM233,784L484,533L427,477L177,727L233,784Z\"/>");
					}
					break;
				default:
					break;
			}
		}
		// Always show the overflow button when versions can be compared or an assistant is
		// available.
		boolean hasComparison = config.hasFeature("compare-versions")
			&& getLibrary().getBookCollections().size() > 1;
		// The overflow is always shown for comparison when there is more than one book collection,
		// or when an assistant is available.
		bar.setOverflowAlwaysShown(hasComparison || hasAssistant);
		return bar.insertIntoHtml(html);
	}
	
	/*----------------------------------------------------------------------------------------------
		The CSS for the selected sections, from the div.selected style: its bottom border (a
		dotted line by default), text color and background color.
	----------------------------------------------------------------------------------------------*/
	private String getViewerSelectedTextCss(Config config, BookCollection bc, Book book)
	{
		Style style = config.getMergedStyle("div.selected", bc, book);
		StringBuilder sb = new StringBuilder();
		String border = (style != null) ? style.getPropertyValue("border-bottom") : "";
		sb.append("border-bottom: ").append(StringUtils.isNotBlank(border) ? border : "1px dotted").append(";");
		for (String property : new String[] { "color", "background-color" })
		{
			String color = config.getStylePropertyColorValue("div.selected", property);
			if (StringUtils.isNotBlank(color))
				sb.append(" ").append(property).append(": ").append(color).append(";");
		}
		return sb.toString();
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the book and chapter selectors to the app bar, with their selector popups.
	----------------------------------------------------------------------------------------------*/
	private void addViewerAppBarSelectors(PhonePreviewHtml phone, BookCollection bc, Book book,
		Chapter chapter, String bookName, String chapterText)
	{
		Config config = getLibrary().getConfig();
		String bookSelection = config.getFeatures().getValue("book-select");
		// The book selector is on unless the book-select feature is exactly "none".
		boolean hasBookSelector = (bookSelection == null || !bookSelection.equals("none"));
		// The book arrow is shown only when there is more than one book, the selector has books to
		// list, and the book is not a plan notes book.
		boolean showBookArrow = hasBookSelector && (bc.getBooks().size() > 1)
			&& (getLibrary().getBooksForBookSelectorCount(bc) > 0)
			&& !book.isPlanNotesBook();
		// The book name opens the book selector only when the arrow is shown.
		phone.addTitleSelector(bookName, showBookArrow,
			showBookArrow ? "appToggleSelector('app-book-selector', this)" : null,
			config, config.getMergedStyleWithTextFont("ui.selector.book", bc, book));
		if (StringUtils.isNotBlank(chapterText))
		{
			boolean hasChapterSelector = config.hasFeature("show-chapter-selector");
			phone.addTitleSelector(chapterText, hasChapterSelector,
				hasChapterSelector ? "appToggleSelector('app-chapter-selector', this)" : null,
				config, config.getMergedStyleWithTextFont("ui.selector.chapter", bc, book));
		}
		// A shortened book name for when the full name doesn't fit.
		String abbrev = book.getAbbrevName();
		if (StringUtils.isNotBlank(abbrev) && !abbrev.equals(bookName))
			phone.setTitleAbbreviation(abbrev);
		// The book and chapter selector popups, as part of the app bar.
		PhoneSelectorHtml selectors = new PhoneSelectorHtml(getLibrary(), bc, book, chapter,
			mViewerContentMaxWidth, mViewerScreenHeight - phone.getBarsHeight());
		phone.addAppBarHtml("<style type=\"text/css\">\n" + selectors.getCss() + "</style>\n"
			+ selectors.getHtml());
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the text appearance action and dialog, with font choosers and resource buttons for
		the panes shown on the page.
	----------------------------------------------------------------------------------------------*/
	private void addViewerTextAppearance(PhonePreviewHtml phone, BookCollection bc, Book book)
	{
		PhoneTextAppearanceHtml textAppearance = new PhoneTextAppearanceHtml(
			getLibrary().getConfig(), isViewerAppRightToLeft(bc));
		if (textAppearance.isEnabled() && !book.isAudioOnly() && !book.isUsingBloomPlayer()
			&& !book.isHtml5Module())
		{
			List<BookCollection> bcs = (mViewerPageBookCollections != null)
				? mViewerPageBookCollections : List.of(bc);
			addViewerFontChoosers(textAppearance, bcs, book);
			addViewerResourceButtons(textAppearance, bcs);
			textAppearance.setDialogButtonTexts(getAppString("Button_OK", "OK"),
				getAppString("Button_Cancel", "Cancel"));
			phone.addAction("<span class=\"app-text-appearance-icon\" aria-hidden=\"true\"></span>",
				getAppString("Menu_Text_Appearance", "Text Appearance"),
				"appToggleSelector('app-text-appearance', this)", 6);
			phone.addAppBarHtml("<style type=\"text/css\">\n" + textAppearance.getCss() + "</style>\n"
				+ textAppearance.getHtml());
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		Add a font chooser for each pane shown, when the config has more than one text font.
		A single pane only gets a chooser when it has more than one font to choose from.
	----------------------------------------------------------------------------------------------*/
	private void addViewerFontChoosers(PhoneTextAppearanceHtml textAppearance,
		List<BookCollection> bcs, Book book)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		// With one text font or none, no font chooser is added to any pane.
		if (config.getFonts().getTextFamilyNames().size() <= 1)
			return;
		int index = 0;
		for (BookCollection pageBc : bcs)
		{
			Book pageBook = pageBc.getBook(book.getBookId());
			List<String> families = pageBc.getChoosableFontFamilies(pageBook, config.getFonts());
			// With more than one pane, every pane gets a chooser so the panes stay in line, even
			// one with a single font.
			if (bcs.size() > 1 || families.size() > 1)
			{
				String selected = PhoneTextChoices.getSelectedFontFamily(library, pageBc, pageBook);
				List<String> names = new ArrayList<String>();
				for (String family : families)
					names.add(PhoneTextChoices.getFontDisplayName(library, family));
				textAppearance.addFontChooser(pageBc.getId(), families, names, selected,
					PhoneTextChoices.getFontDisplayName(library, selected),
					getViewerTextColorByIndex(config, index));
			}
			index++;
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		Add the resource buttons: for the first book collection only, or for each book
		collection in two pane mode, with its name in the caption. Only book collections with
		available resource collections get a button.
	----------------------------------------------------------------------------------------------*/
	private void addViewerResourceButtons(PhoneTextAppearanceHtml textAppearance,
		List<BookCollection> bcs)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		if (!library.hasResourceCollections())
			return;
		boolean twoPane = (mViewerPane2BookCollection != null);
		String fontFamily = config.getFonts().isEmpty() ? ""
			: config.getFonts().get(0).getFamily();
		int index = 0;
		for (BookCollection pageBc : bcs)
		{
			if (pageBc.getResourceConfig().hasAvailableCollections())
			{
				String text;
				if (twoPane)
				{
					String name = pageBc.getAbbrev().getStringForLanguageOrDefaultOrFirst(
						config.getTranslationMappings().getLanguage());
					text = String.format(getAppString("Resources_Config_Caption_With_Name",
						"Resources - %s"), StringUtils.nullToEmpty(name));
				}
				else
					text = getAppString("Resources_Config_Caption", "Resources");
				// The resources button uses the book collection's text color.
				textAppearance.addResourceButton(pageBc.getId(), text,
					getViewerTextColorByIndex(config, index), fontFamily);
				index++;
			}
			// Only the first book collection is used unless two panes are shown.
			if (!twoPane)
				break;
		}
	}
	
	/*----------------------------------------------------------------------------------------------
		The text color for a pane: the verse-by-verse style color for the second and third
		panes, otherwise the TextColor color name.
	----------------------------------------------------------------------------------------------*/
	private static String getViewerTextColorByIndex(Config config, int index)
	{
		String result = "TextColor";
		// Index 0 gets the color name "TextColor". Indexes 1 and 2 get the style's color value,
		// which may be empty when the style has no color.
		if (index == 1 || index == 2)
			result = config.getStylePropertyValue("div.verse-by-verse-" + index, "color");
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the app bar shows the menu button rather than an up arrow.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerMenuButtonShown(Book book, boolean songList)
	{
		AppLibrary library = getLibrary();
		// A song page shows the up arrow. The song list itself does not, and with a contents
		// screen, Bloom books and up navigation also show the arrow.
		boolean upArrow = !songList && book.isSongBook();
		if (!upArrow && library.hasContentsScreen())
		{
			upArrow = Book.isBloomBook(book) ||
				library.getContents().getNavigationType() == ContentsNavigationType.UP_NAVIGATION;
		}
		return !upArrow;
	}
	
	/*----------------------------------------------------------------------------------------------
		The chapter text shown on the app bar when the show-chapter-number-on-app-bar feature is
		turned on: the introduction symbol, the audio section reference, the published chapter
		character or the chapter number in the book collection's numerals. Empty for plan notes
		books and single page glossaries.
	----------------------------------------------------------------------------------------------*/
	private String getViewerAppBarChapterText(BookCollection bc, Book book, Chapter chapter)
	{
		String result = "";
		int pageCount = book.getPageCount();
		if (getLibrary().getConfig().hasFeature("show-chapter-number-on-app-bar")
			&& !book.isPlanNotesBook() && !(book.isGlossary() && pageCount == 1))
		{
			if (chapter.isIntroduction())
				result = getAppString("Chapter_Introduction_Symbol", "i");
			else if (chapter.hasAudioSection())
				result = ChapterSelectorText.getAudioSectionReferenceText(bc, book, chapter.getAudioSection());
			else if (pageCount > 1 || chapter.hasNumber())
			{
				result = (chapter.hasPublishedChapterCharacter()) ? chapter.getPublishedChapterCharacter()
					: bc.convertNumerals(book, chapter.getChapterNumberAsString());
			}
		}
		return result;
	}
	
	/*----------------------------------------------------------------------------------------------
		Whether the app bar shows the audio on/off button: the chapter has an audio file, the
		book isn't audio-only, and audio can be turned on and off.
	----------------------------------------------------------------------------------------------*/
	private boolean isViewerAudioButtonShown(Book book, Chapter chapter)
	{
		AudioInfo audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
		return !Book.isAudioOnly(book) && (audioInfo != null) && audioInfo.hasAudioFilename() &&
			getLibrary().getConfig().hasFeature("audio-allow-turn-on-off");
	}
	
	private String getAppString(String id, String defaultText)
	{
		String text = getLibrary().getConfig().getTranslationMappings().getTranslatedString(id);
		return StringUtils.isNotBlank(text) ? text : defaultText;
	}

	private String insertViewerContentMaxWidthIntoHtml(String html)
	{
		String result = html;
		if (mViewerContentMaxWidth > 0)
		{
			// Use the page's background color so that the area that is not the content looks
			// like part of the page if the page is not vertically scrollable.
			String contentBackgroundColor = getViewerContentBackgroundColor();
			// The quiz body is limited to the content width, and its content keeps the quiz
			// body margins.
			String quizMarginLeft = getCssPropertyValue(html, "body.quiz", "margin-left", "0");
			String quizMarginRight = getCssPropertyValue(html, "body.quiz", "margin-right", "0");
			String css = "<style type=\"text/css\">\n"
				+ "body {\n"
				+ "    background-color: " + contentBackgroundColor + ";\n"
				+ "    overflow-x: hidden;\n"
				+ "    position: relative;\n"
				+ "}\n"
				+ "#content {\n"
				+ "    background-color: " + contentBackgroundColor + ";\n"
				+ "    width: 100%;\n"
				+ "    max-width: " + mViewerContentMaxWidth + "px;\n"
				+ "    margin-left: auto;\n"
				+ "    margin-right: auto;\n"
				+ "    position: relative;\n"
				+ "    box-sizing: border-box;\n"
				+ "}\n"
				+ "body.quiz {\n"
				+ "    width: 100%;\n"
				+ "    max-width: " + mViewerContentMaxWidth + "px;\n"
				+ "    margin-left: auto;\n"
				+ "    margin-right: auto;\n"
				+ "    box-sizing: border-box;\n"
				+ "}\n"
				+ "body.quiz #content {\n"
				+ "    width: auto;\n"
				+ "    max-width: none;\n"
				+ "    margin-left: " + quizMarginLeft + ";\n"
				+ "    margin-right: " + quizMarginRight + ";\n"
				+ "}\n"
				+ "#toolbar-bottom {\n"
				+ "    z-index: 2000;\n"
				+ "}\n"
				+ "#quiz-header {\n"
				+ "    left: 50%;\n"
				+ "    right: auto;\n"
				+ "    width: 100%;\n"
				+ "    max-width: " + mViewerContentMaxWidth + "px;\n"
				+ "    transform: translateX(-50%);\n"
				+ "    box-sizing: border-box;\n"
				+ "}\n"
				// Add background side areas outside the content so the content area is centered in a wide screen.
				+ "@media (min-width: " + mViewerContentMaxWidth + "px) {\n"
				+ "body::before,\n"
				+ "body::after {\n"
				+ "    content: \"\";\n"
				+ "    position: fixed;\n"
				+ "    top: 0;\n"
				+ "    bottom: 0;\n"
				+ "    width: calc((100% - " + mViewerContentMaxWidth + "px) / 2);\n"
				+ "    background-color: " + VIEWER_SIDE_BACKGROUND_COLOR + ";\n"
				+ "    pointer-events: none;\n"
				+ "    z-index: -1;\n"
				+ "}\n"
				+ "body::before {\n"
				+ "    left: 0;\n"
				+ "}\n"
				+ "body::after {\n"
				+ "    right: 0;\n"
				+ "}\n"
				+ "}\n"
				+ "</style>\n";
			int headEndPosition = html.indexOf("</head>");
			if (headEndPosition >= 0)
				result = html.substring(0, headEndPosition) + css + html.substring(headEndPosition);
		}
		return result;
	}
	
	private String getCssPropertyValue(String html, String selector, String propertyName, String defaultValue)
	{
		String result = defaultValue;
		// Every matching rule is searched, and the last one that sets the property wins, as in
		// CSS. The default is returned when no rule sets it.
		Pattern selectorPattern = Pattern.compile(Pattern.quote(selector) + "\\s*\\{([^}]*)}", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher selectorMatcher = selectorPattern.matcher(html);
		while (selectorMatcher.find())
		{
			String declarations = selectorMatcher.group(1);
			// The property must start the declaration block or follow a ';', so "margin-left" does
			// not match inside "x-margin-left".
			Pattern propertyPattern = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(propertyName) + "\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
			Matcher propertyMatcher = propertyPattern.matcher(declarations);
			if (propertyMatcher.find())
				result = propertyMatcher.group(1).trim();
		}
		return result;
	}
	
	private String getViewerContentBackgroundColor()
	{
		String color = getLibrary().getConfig().getViewerBackgroundColor();
		if (StringUtils.isBlank(color))
			color = "#FFFFFF";
		return color;
	}

	private void copyVideosAndThumbnails(Chapter chapter, String destDir)
	{
		Videos videos = chapter.getLinks().getVideos();
		if (!videos.isEmpty())
		{
			// Make the images subdirectory:
			String imgDir = FileUtils.fileSep(destDir, "images");
			FileUtils.makeDirectories(imgDir);
			
			// Copy the play button image.
			String srcDir = FileUtils.fileSep(getSettings().getImagesDir(), "html");
			String playImageFilename = FileUtils.fileSep(srcDir, "video_play_01.png");
			FileUtils.copy(playImageFilename, FileUtils.fileSep(imgDir, "video_play_01.png"));
			
			// Make the video subdirectory, and copy the local video files to it:
			String videoDir = FileUtils.fileSep(destDir, "video");
			FileUtils.makeDirectories(videoDir);
			
			// Copy the video thumbnail images, and the video files which are not online:
			for (Video video : videos)
			{
				String srcFilename = FileManager.getFullVideoThumbnailFilename(video, FileManager.getDataDir(getLibrary()));
				String destFilename = FileUtils.fileSep(imgDir, FileUtils.filenameWithoutPath(srcFilename));
				FileUtils.copy(srcFilename, destFilename);
				// Online videos only need their thumbnails. The video file is copied only for
				// local videos.
				if (!video.hasOnlineVideoUrl())
				{
					srcFilename = FileManager.getFullVideoFilename(video, FileManager.getDataDir(getLibrary()));
					destFilename = FileUtils.fileSep(videoDir, FileUtils.filenameWithoutPath(srcFilename));
					FileUtils.copy(srcFilename, destFilename);
				}
			}
		}
	}

	private void writeCssJsAndCopyFonts(BookCollection bc, Book book, DisplayWriter writer,
		String destDir)
	{
		// Copy the fonts, and the available italic fonts missing from the font groups, which
		// are added to the config while the stylesheet is written.
		Fonts italicFonts = getMissingItalicFontsFromFontGroups();
		copyFontsToDestDir(destDir);
		Fonts copiedItalicFonts = copyAvailableFontsToDestDir(destDir, italicFonts, getSettings().getFontSourceDir());
		// The italic fonts are in the config only while the stylesheet is written. The finally
		// block removes them even when writing fails.
		addFontsToAppConfig(copiedItalicFonts);
		try
		{
			// "../fonts" is used because the stylesheet lives in the css folder next to the fonts
			// folder.
			String css = writer.getStylesheetCss(bc, book, "../fonts");
			FileUtils.writeToFile(css, FileUtils.fileSep(destDir, writer.getStylesheetFilename()));
		}
		finally
		{
			removeFontsFromAppConfig(copiedItalicFonts);
		}
		
		copyJsForHtmlExportToDestDir(destDir);
		copyCssToDestDir(destDir);
	}

	/**
	 * Copy the files whose names are listed in JS_FILES_FOR_HTML, which are needed by index.html,
	 * to destDir/js.
	 * @param destDir a full path to the parent of the js folder to write to
	 */
	private void copyJsForHtmlExportToDestDir(String destDir)
	{
		String srcHtmlDir = getSettings().getBuildEnv().getAdkHtmlDir();
		if (FileUtils.directoryExists(srcHtmlDir))
		{
			String srcJsDir = FileUtils.fileSep(srcHtmlDir, "js");
			String destJsDir = FileUtils.fileSep(destDir, "js");
			FileUtils.makeDirectories(destJsDir);
			// Delete the files and folders in the js folder that aren't in JS_FILES_FOR_HTML
			// and aren't book-names.js, to prune old files that we no longer use.
			File[] existingFiles = new File(destJsDir).listFiles();
			if (existingFiles != null)
			{
				for (File file : existingFiles)
				{
					String name = file.getName();
					if (!JS_FILES_FOR_HTML.contains(name) && !name.equals("book-names.js"))
					{
						if (file.isDirectory())
							FileUtils.deleteFolder(file.getPath());
						else
							FileUtils.deleteFile(file.getPath());
					}
				}
			}
			// Copy the files in JS_FILES_FOR_HTML that differ to the js folder, overwriting any
			// that already exist there.
			for (String filename : JS_FILES_FOR_HTML)
				copyFileIfDifferent(filename, srcJsDir, destJsDir);
		}
	}

	private void copyFile(String filename, String srcDir, String destDir)
	{
		String srcFilename = FileUtils.fileSep(srcDir, filename);
		String destFilename = FileUtils.fileSep(destDir, filename);
		FileUtils.copy(srcFilename, destFilename);
	}

	private void copyFileIfDifferent(String filename, String srcDir, String destDir)
	{
		String srcFilename = FileUtils.fileSep(srcDir, filename);
		String destFilename = FileUtils.fileSep(destDir, filename);
		if (FileUtils.fileExists(srcFilename))
		{
			try
			{
				// The copy is tried up to 3 times, 200 apart, and only when the contents differ.
				// Any runtime failure falls back to a plain copy.
				FileUtils.copyFileWithRetryIfDifferent(srcFilename, destFilename, 3, 200);
			}
			catch (RuntimeException e)
			{
				// Fall back to an unconditional copy.
				FileUtils.copy(srcFilename, destFilename);
			}
		}
	}

	/**
	 * Copy the CSS directory from the ADK HTML folder to destDir/css.
	 * @param destDir a full path to the parent of the css folder to write to
	 */
	private void copyCssToDestDir(String destDir)
	{
		String srcHtmlDir = getSettings().getBuildEnv().getAdkHtmlDir();
		if (FileUtils.directoryExists(srcHtmlDir))
		{
			// Copy the css folder:
			String srcCssDir = FileUtils.fileSep(srcHtmlDir, "css");
			String destCssDir = FileUtils.fileSep(destDir, "css");
			FileUtils.makeDirectories(destCssDir);
			FileUtils.copyFolders(srcCssDir, destCssDir);
		}
	}

	private String writeIndexHtml(String firstBookFilename, BookCollection bc, Book book,
		Chapter chapter, String destDir)
	{
		DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.HTML);
		writer.setJavaScriptInHead(false);
		writer.setPwa(isPWA());
		
		initStylesheetFilename(writer);
		
		String indexFilename = fileSep(destDir, "index.html");
		// index.html only redirects to the first page, so it is written without a stylesheet or
		// toolbars of its own.
		String body = String.format(
			"<body>\n" +
			"<script type=\"text/javascript\">\n" +
			"<!--\n" +
			"location.href = '%s';\n" +
			"// -->\n" +
			"</script>\n" +
			"</body>\n", firstBookFilename);
		String html = writer.getHtmlForBody(body, bc, book, chapter);
		FileUtils.writeToFile(html, indexFilename);
		
		return indexFilename;
	}

	private void writeHtmlForBook(DisplayWriter writer, BookCollection bc, Book book, Book nextBook,
		String destDir)
	{
		loadBookIfNotAlready(bc, book);

		// Update which illustrations are available.
		writer.updateAvailableIllustrations(bc, book);

		String srcFolder = null;
		if (book.getBookSourceType() == BookSourceType.EPUB)
		{
			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			srcFolder = htmlImport.addEpubFilesForBook(bc, book);
		}
		
		if(book.hasIntroduction())
		{
			Chapter nextChapter = book.getFirstChapter();
			if (nextChapter != null)
				writer.setNavNextChapter(getHtmlFilename(bc, book, nextChapter));
			else if (nextBook != null)
			{
				nextChapter = nextBook.getFirstChapterOrIntroduction();
				writer.setNavNextChapter(getHtmlFilename(bc, nextBook, nextChapter));
			}
			else
				writer.setNavNextChapter("");
			writeHtmlForChapter(writer, bc, book, book.getIntroduction(), destDir);
			// After the introduction is written, it becomes the "previous" page of the first
			// chapter.
			writer.setNavPrevChapter(getHtmlFilename(bc, book, book.getIntroduction()));
		}
		
		if (book.isQuizBook())
		{
			QuizDisplayWriter quizWriter = new QuizDisplayWriter(getLibrary(), bc, book);
			quizWriter.setExportType(ExportType.HTML);
			
			// Update which illustrations are available for each quiz image.
			quizWriter.updateAvailableIllustrations(bc, book);
			
			for (QuizQuestion question : book.getQuiz().getQuestions())
				writeHtmlForQuizQuestion(quizWriter, bc, book, question, destDir);
		}
		else
		{
			// Write each chapter HTML file, with next and previous pointing to the neighboring chapters.
			for(int i = 0; i < book.getChapters().size(); i++)
			{
				Chapter chapter = book.getChapters().get(i);
				Chapter nextChapter = (i < book.getChapters().size() - 1) ? book.getChapters().get(i + 1) : null;
				if (nextChapter != null)
					writer.setNavNextChapter(getHtmlFilename(bc, book, nextChapter));
				else if (nextBook != null)
				{
					nextChapter = nextBook.getFirstChapterOrIntroduction();
					writer.setNavNextChapter(getHtmlFilename(bc, nextBook, nextChapter));
				}
				else
					writer.setNavNextChapter("");
				// The next link is set before each chapter is written. The chapter then becomes
				// the previous link for the one after it.
				writeHtmlForChapter(writer, bc, book, chapter, destDir);
				writer.setNavPrevChapter(getHtmlFilename(bc, book, chapter));
			}
			// Associated files are only copied for books that are not quizzes.
			writeAssociatedHtmlFilesForBook(bc, book, destDir, srcFolder);
		}
	}

	private String writeHtmlForChapter(DisplayWriter writer, BookCollection bc, Book book,
		Chapter chapter, String destDir)
	{
		// Load the audio timings for the chapter.
		AudioInfo audioInfo = book.getAudioInfo(chapter);
		BookManager.loadAudioTimingsForChapter(getLibrary(), chapter, audioInfo);
		// Text sections are selectable in the phone app frame.
		writer.setSelectableTextSections(isViewerPhone());
		
		String html;
		if (chapter.isIntroduction())
			html = writer.getHtmlForIntroduction(bc, book);
		else
			html = writer.getHtmlForChapter(bc, book, chapter);
		// The steps must run in this order. The frame is wrapped after the audio bar is added, and
		// the audio sources are deferred last, so the deferral script goes at the end of the
		// finished body.
		html = insertAudioOnlyViewerPreviewIntoHtml(html, bc, book, chapter, audioInfo);
		html = insertViewerAudioBarIntoHtml(html, bc, book, chapter,
			book.getAudioInfoForAudioFileAndTimings(chapter));
		html = insertViewerSizeIntoHtml(html, bc, book, chapter);
		html = deferViewerAudioLoading(html);
		
		String filename = getHtmlFilename(bc, book, chapter);
		String fullFilename = fileSep(destDir, filename);
		FileUtils.writeToFile(html, fullFilename);
		
		copyImages(bc, book, chapter, destDir);
		copyVideosAndThumbnails(chapter, destDir);
		copyAudioClips(writer, destDir);
		
		return fullFilename;
	}

	private String writeHtmlForQuizQuestion(QuizDisplayWriter writer, BookCollection bc, Book book,
		QuizQuestion question, String destDir)
	{
		String html = writer.getHtmlForQuizQuestion(question);
		String fullFilename = writeHtmlForQuizPage(html, bc, book, question.getNumber(), destDir);
		
		String imgDir = FileUtils.fileSep(destDir, "images");
		if (question.hasImage())
			copyImageForHtml(bc, book, imgDir, question.getImageFilename());
		for (QuizAnswer answer : question.getAnswers())
		{
			if (answer.hasImage())
				copyImageForHtml(bc, book, imgDir, answer.getImageFilename());
		}
		return fullFilename;
	}
	
	private String writeHtmlForQuizPage(String html, BookCollection bc, Book book,
		int pageNumber, String destDir)
	{
		String filename = getHtmlFilename(bc, book, pageNumber);
		String fullFilename = fileSep(destDir, filename);
		FileUtils.writeToFile(insertViewerSizeIntoHtml(html, bc, book, null), fullFilename);
		
		String imgDir = FileUtils.fileSep(destDir, "images");
		FileUtils.makeDirectories(imgDir);
		copyQuizInterfaceImagesForHtml(destDir);
		return fullFilename;
	}

	/**
	 * Copy the images used by the quiz interface to destDir.
	 * @param destDir full path of the directory to copy the images to
	 */
	private void copyQuizInterfaceImagesForHtml(String destDir)
	{
		String srcDir = FileUtils.fileSep(getSettings().getImagesDir(), "html");
		copyQuizInterfaceImageForHtml(srcDir, destDir, "arrow_right_48_black.png");
		copyQuizInterfaceImageForHtml(srcDir, destDir, "arrow_left_48_black.png");
		copyQuizInterfaceImageForHtml(srcDir, destDir, "ic_backspace_black_24.png");
		copyQuizInterfaceImageForHtml(srcDir, destDir, "ic_lock_open_black_24.png");
	}

	private void copyQuizInterfaceImageForHtml(String srcDir, String destDir, String imageFilename)
	{
		FileUtils.copy(fileSep(srcDir, imageFilename), fileSep(destDir, imageFilename));
	}

	private void copyImageForHtml(BookCollection bc, Book book, String imgDir, String imageFilename)
	{
		String filenameWithoutPath = FileUtils.filenameWithoutPath(imageFilename);
		String srcFilename = CommonReaderFileManager.getFullIllustrationFilename(
			filenameWithoutPath, bc, book, FileManager.getDataDir(getLibrary()));
		if (FileUtils.fileExists(srcFilename))
		{
			// Prefix the book's own images with the book collection and book prefix so images
			// with the same name in different books are not mistaken for one another.
			String prefix = "";
			// Only images listed in the book get the prefix. Other images keep their plain names.
			if (book.hasImages() && book.getImages().hasFilename(filenameWithoutPath))
				prefix = AppLibrary.getImageFilenamePrefix(bc, book);
			String destFilename = FileUtils.fileSep(imgDir, prefix + filenameWithoutPath);
			FileUtils.copy(srcFilename, destFilename);
		}
	}
	
	/**
	 * If there are audio clips, copy them to a subdirectory of the html directory
	 * @param destDir the Html directory of this project
	 */
	private void copyAudioClips(DisplayWriter writer, String destDir)
	{
		if (writer.hasAudioClipFilenames())
		{
			String audioDir = fileSep(destDir, "audio");
			FileUtils.makeDirectories(audioDir);
			for (String audioFilename : writer.getAudioClipFilenames())
			{
				String srcFilename = FileManager.getFullAudioFilename(audioFilename,
					getLibrary().getDataDir());
				if (FileUtils.fileExists(srcFilename))
				{
					String destFilename = fileSep(audioDir, audioFilename);
					FileUtils.copy(srcFilename, destFilename);
				}
			}
		}
	}
	
	private String fileSep(String destDir, String filename)
	{
		return FileUtils.fileSep(destDir, filename);
	}
	
	/**
	 * Copy associated Html files and put them in the same directory as the written .html files
	 * (like index.html). There are usually pictures, style sheets, and javascript files.
	 * @param bc the book collection
	 * @param book the book
	 * @param destDir the destination folder to copy the assocated files to
	 * @param srcFolder The source folder, or null if it's not a separate source folder
	 */
	private void writeAssociatedHtmlFilesForBook(BookCollection bc, Book book, String destDir,
		String srcFolder)
	{
		BookSourceType bst = book.getBookSourceType();
		if (book.hasAssociatedHtmlFiles())
		{
			for (FileInfo fi : book.getAssociatedHtmlFiles())
			{
				HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
				String srcFilename = htmlImport.getFullFilenameForFile(bc, book, fi, srcFolder);
				if (StringUtils.isNotBlank(srcFilename))
				{
					String subFolder = "";
					String filenameWithoutPath = FileUtils.filenameWithoutPath(fi.getFilename());
					// Bloom CSS files are processed, and the book's main HTML file is skipped
					// since it has been written as chapters.
					boolean isUsed = true;
					switch (fi.getFileType())
					{
						case CSS:
							subFolder = "css";
							// The book's Bloom CSS is rewritten into a temporary file, and that
							// file is the one copied.
							if (book.isBloomBook())
								srcFilename = processBloomCssFile(srcFilename, book);
							break;
						case JAVASCRIPT:
							subFolder = "js";
							break;
						case IMAGE_JPEG:
						case IMAGE_PNG:
						case IMAGE_GIF:
							subFolder = "images";
							break;
						case HTML:
							if (bst == BookSourceType.EPUB)
							{
								// The HTML files of an EPUB book are not copied.
								isUsed = false;
								break;
							}
							// The book's main HTML file is skipped because its content has already
							// been written as chapter pages. Other HTML files are processed into a
							// temporary copy first.
							isUsed = !filenameWithoutPath.equalsIgnoreCase(
								FileUtils.filenameWithoutPath(book.getFilename()));
							if (isUsed)
								srcFilename = processAssociatedHtmlFile(bc, book, srcFilename);
							break;
					}
					if (isUsed)
					{
						String destFolder = fileSep(destDir, subFolder);
						String destFilename = fileSep(destFolder, filenameWithoutPath);
						FileUtils.makeDirectories(destFolder);
						FileUtils.copy(srcFilename, destFilename);
					}
				}
			}
		}
	}
	
	private String processAssociatedHtmlFile(BookCollection bc, Book book, String srcFilename)
	{
		String processedFilename = srcFilename;
		String html = FileUtils.readFileToString(srcFilename);
		if (StringUtils.isNotBlank(html))
		{
			String processedHtml = getDisplayWriter(bc).prepareHtmlContent(bc, book, null, html);
			String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "html");
			processedFilename = FileUtils.fileSep(tempDir,
				FileUtils.filenameWithoutPath(srcFilename));
			FileUtils.makeDirectories(tempDir);
			FileUtils.writeToFile(processedHtml, processedFilename);
		}
		return processedFilename;
	}
	
	/**
	 * Process a Bloom book's cascading style sheet into a temporary file.
	 * @return processed filename
	 */
	private String processBloomCssFile(String cssFilename, Book book)
	{
		String processedFilename = cssFilename;
		String css = FileUtils.readFileToString(cssFilename);
		if (StringUtils.isNotBlank(css))
		{
			BloomBookParser parser = getBloomBookParser(book);
			String processedCss = parser.processCss(cssFilename, css);
			String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "css");
			processedFilename = FileUtils.fileSep(tempDir,
				FileUtils.filenameWithoutPath(cssFilename));
			FileUtils.makeDirectories(tempDir);
			FileUtils.writeToFile(processedCss, processedFilename);
		}
		return processedFilename;
	}
	
	/**
	 * Get the BloomBookParser instance, set to the given book.
	 */
	private BloomBookParser getBloomBookParser(Book book)
	{
		// One parser is reused and pointed at each book in turn.
		if (mBloomBookParser == null)
			mBloomBookParser = new BloomBookParser(book);
		else
			mBloomBookParser.setBook(book);
		return mBloomBookParser;
	}
	
	private DisplayWriter getDisplayWriter(BookCollection bc)
	{
		DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.HTML);
		writer.setTopHtmlToolbarDisplayed(isTopHtmlToolbarDisplayed());
		writer.setBottomHtmlToolbarDisplayed(isBottomHtmlToolbarDisplayed());
		initStylesheetFilename(writer);
		writer.setAudioPath(FileManager.getDataAudioDir(getLibrary()));
		// Update which illustrations are available.
		writer.updateAvailableIllustrations(null, null);
		if (bc != null)
		{
			Book glossaryBook = bc.getGlossaryBook();
			if (glossaryBook != null)
			{
				// The glossary book is loaded and parsed for every writer that has a book
				// collection, so glossary links resolve.
				loadBookIfNotAlready(bc, glossaryBook);
				writer.parseGlossary(bc, glossaryBook);
			}
		}
		return writer;
	}
	
	/**
	 * Set the stylesheet filename of the writer, which looks like
	 * "css/<program abbreviation>-stylesheet.css", and its cache busting.
	 */
	private void initStylesheetFilename(DisplayWriter writer)
	{
		// For example, a program abbreviation of "SAB" gives "css/sab-stylesheet.css".
		String filename = "css/" + getSettings().getProgramAbbrev().toLowerCase() +
			"-stylesheet.css";
		writer.setStylesheetFilename(filename);
		writer.setCacheBusting(isCacheBusting());
	}
	
	public static class ChapterLink
	{
		private final String mBookCollectionAbbrev;
		private final String mBookId;
		private final int mChapterNumber;
		
		ChapterLink(String bookCollectionAbbrev, String bookId, int chapterNumber)
		{
			// A link without a book collection prefix gives an empty abbreviation rather than
			// null.
			mBookCollectionAbbrev = StringUtils.nullToEmpty(bookCollectionAbbrev);
			mBookId = bookId;
			mChapterNumber = chapterNumber;
		}

		public String getBookCollectionAbbrev()
		{
			return mBookCollectionAbbrev;
		}
		
		public String getBookId()
		{
			return mBookId;
		}
		
		public int getChapterNumber()
		{
			return mChapterNumber;
		}
	}
	
	public static ChapterLink getChapterLink(String link)
	{
		ChapterLink result = null;
		// A null link is treated as empty, which never matches, so null is returned.
		Matcher matcher = CHAPTER_LINK.matcher(StringUtils.nullToEmpty(link));
		if (matcher.matches())
			result = new ChapterLink(matcher.group(1), matcher.group(2),
				Integer.parseInt(matcher.group(3)));
		return result;
	}
	
	private String getHtmlFilename(BookCollection bc, Book book, Chapter chapter)
	{
		// Introduction gets the file number of zero.
		int chapterIndex = (chapter != null && !chapter.isIntroduction()) ? chapter.getChapterNumber() : 0;
		return getHtmlFilename(bc, book, chapterIndex);
	}

	/*----------------------------------------------------------------------------------------------
		Build an HTML filename for a book in the library, formatted as <abbrev>-<book number>
		-<book code>-<chapter number>.html; <abbrev> is the first text of the book collection's
		abbreviation (left out when blank), <book number> is the one-based index of the book in
		the canon, or in the book collection when there is no canon, padded to two digits,
		<book code> is the book id, and <chapter number> is the chapter index padded to three
		digits.
	
		@param bc The book collection the book is in.
		@param book The book.
		@param chapterIndex The chapter number (zero is the introduction)
		@return HTML filename
	----------------------------------------------------------------------------------------------*/
	private String getHtmlFilename(BookCollection bc, Book book, int chapterIndex)
	{
		// Worked example: an abbreviation of "KJV", a zero-based book index of 39, book id "MAT"
		// and chapter 5 give "KJV-40-MAT-005.html". The introduction gives "KJV-40-MAT-000.html".
		String prefix = (bc != null) ? bc.getAbbrev().getFirstText() : "";
		if (StringUtils.isNotBlank(prefix))
			prefix += "-";
		
		// With no book collection there is no prefix and the book number is always 01.
		int bookIndex = 1;
		if (bc != null)
		{
			if (bc.hasCanon())
				bookIndex = bc.getCanon().getBookIndex(book.getBookId());
			else
				bookIndex = bc.getBookIndex(book.getBookId());
			// The index stored is zero-based, and file names number books from 1.
			bookIndex++;
		}
		
		String chapterNumber = StringUtils.padWithInitialZeros(chapterIndex, 3);
		
		String filename = prefix + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" +
			book.getBookId() + "-" + chapterNumber + ".html";
		
		return filename;
	}
	
	private void writeBookNamesJs(Book book, String filename)
	{
		List<Book> books = new ArrayList<Book>();
		books.add(book);
		writeBookNamesJs(books, filename);
	}
	
	private void writeBookNamesJs(List<Book> books, String filename)
	{
		List<String> strs = new ArrayList<String>();
		strs.add("var books = [");
		
		for(Book book : books)
		{
			BookCollection bc = getLibrary().getBookCollectionFromBook(book);
			strs.add("  { name: \"" + escapeBookName(book.getName()) + "\", ref: \"" +
				getHtmlFilename(bc, book, book.getFirstChapter()) + "\" },");
		}
		
		strs.add("];");
		
		FileUtils.writeToFile(strs, filename);
	}
	
	/*----------------------------------------------------------------------------------------------
		Replaces quotes in the string with escaped quotes for a JavaScript string.
		@param bookName Original book name
		@return Escaped book name
	----------------------------------------------------------------------------------------------*/
	private String escapeBookName(String bookName)
	{
		// Only double quotes are escaped, because the name is written inside a double-quoted
		// JavaScript string.
		return bookName.replace("\"", "\\\"");
	}

	
	private boolean isPWA()
	{
		return getLibrary().getAppConfig().getFeatures().getBooleanValue("export-html-pwa");
	}
	
	private void writePWAResources(String destDir)
	{
		String srcWpaDir = fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "pwa");
		PwaSettings pwaSettings = new PwaSettings();
		pwaSettings.setName(getLibrary().getAppConfig().getFeatures().getValue("export-html-pwa-name"));
		pwaSettings.setShortName(getLibrary().getAppConfig().getFeatures().getValue("export-html-pwa-short-name"));
		String templateWebmanifest = fileSep(srcWpaDir, "manifest.webmanifest");
		writePWAManifest(destDir, templateWebmanifest, pwaSettings);
		copyFile("pwa-main.js", srcWpaDir, destDir);
		copyFile("workbox-config.js", srcWpaDir, destDir);
	}
	
	private boolean isTopHtmlToolbarDisplayed()
	{
		return mTopHtmlToolbarDisplayed;
	}
	
	public void setTopHtmlToolbarDisplayed(boolean b)
	{
		mTopHtmlToolbarDisplayed = b;
	}
	
	private boolean isBottomHtmlToolbarDisplayed()
	{
		return mBottomHtmlToolbarDisplayed;
	}
	
	public void setBottomHtmlToolbarDisplayed(boolean b)
	{
		mBottomHtmlToolbarDisplayed = b;
	}
	
	private boolean isAudioOnlyViewerPreviewDisplayed()
	{
		// The phone frame always shows the audio-only preview, whatever the setting is.
		return mAudioOnlyViewerPreviewDisplayed || isViewerPhone();
	}
	
	public void setAudioOnlyViewerPreviewDisplayed(boolean b)
	{
		mAudioOnlyViewerPreviewDisplayed = b;
	}
	
	public void setViewerContentMaxWidth(int viewerContentMaxWidth)
	{
		mViewerContentMaxWidth = viewerContentMaxWidth;
	}
	
	public void setViewerScreenHeight(int viewerScreenHeight)
	{
		mViewerScreenHeight = viewerScreenHeight;
	}
	
	public void setViewerBackLink(String link)
	{
		mViewerBackLink = link;
	}
	
	public void setViewerHighlightVerse(int verse)
	{
		setViewerHighlightVerse(verse, true);
	}
	
	public void setViewerHighlightVerse(int verse, boolean highlight)
	{
		mViewerHighlightVerse = verse;
		mViewerHighlightVerseColored = highlight;
	}
	
	public void setViewerAudio(Boolean audioOn, double speed, String repeatMode,
		boolean autoPlay)
	{
		mViewerAudioOn = audioOn;
		mViewerAudioSpeed = speed;
		mViewerAudioRepeatMode = repeatMode;
		mViewerAudioAutoPlay = autoPlay;
	}
	
	public void setViewerAudioTimer(int minutes, long remainingMs)
	{
		mViewerAudioTimerMinutes = minutes;
		mViewerAudioTimerRemainingMs = remainingMs;
	}
	
	public void setViewerTextAppearance(int fontSize, int lineHeight, String colorTheme)
	{
		mViewerFontSize = fontSize;
		mViewerLineHeight = lineHeight;
		mViewerColorTheme = colorTheme;
	}
	
	public void setViewerContentsTextAppearance(int fontSize, String colorTheme)
	{
		mViewerContentsFontSize = fontSize;
		// The contents text size setter also sets the shared color theme that is used by chapter
		// previews.
		mViewerColorTheme = colorTheme;
	}

	/*----------------------------------------------------------------------------------------------
		Write the layout preview to HTML, for the phone app frame. The fonts and each book
		collection's image are copied to the layout folder.

		@return The HTML filename to load into the preview.
	----------------------------------------------------------------------------------------------*/
	public String exportLayoutPreviewAsHtml(PhoneLayoutHtml layoutHtml)
	{
		AppLibrary library = getLibrary();
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "layout");
		FileUtils.makeDirectories(destDir);
		// A failure to copy the fonts doesn't stop the preview.
		try
		{
			copyFontsToDestDir(destDir);
		}
		catch (UncheckedIOException e)
		{
			e.printStackTrace();
		}

		// Copy each book collection's image to an images subdirectory.
		String imgDir = fileSep(destDir, "images");
		FileUtils.makeDirectories(imgDir);
		for (BookCollection bc : library.getBookCollections())
		{
			if (bc.hasImage())
			{
				String srcFilename = fileSep(CommonReaderFileManager.getAppBookDir(bc, library.getDataDir(), null),
					bc.getImage().getFilename());
				if (FileUtils.fileExists(srcFilename))
				{
					// Prefix the image with the book collection prefix.
					String imgPrefix = AppLibrary.getImageFilenamePrefix(bc, null);
					FileUtils.copy(srcFilename, fileSep(imgDir, imgPrefix + bc.getImage().getFilename()));
				}
			}
		}
		
		// The layout HTML asks whether an image file name, relative to the layout folder, exists
		// there.
		layoutHtml.setImageExists(filename -> FileUtils.fileExists(fileSep(destDir, filename)));

		// Use the app's translation mappings while writing the HTML, restoring the builder's
		// mappings afterward.
		TranslationMappings builderMappings = StringManager.INSTANCE.getMappings();
		String html;
		try
		{
			// The builder's string mappings are swapped for the app's while the HTML is built, and
			// the finally block restores them.
			StringManager.INSTANCE.setMappings(library.getConfig().getTranslationMappings());
			html = layoutHtml.getHtml("fonts", getPreviewContentMaxWidth(), getPreviewScreenHeight());
		}
		finally
		{
			StringManager.INSTANCE.setMappings(builderMappings);
		}
		String htmlFilename = fileSep(destDir, "layout.html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/*----------------------------------------------------------------------------------------------
		Write the resource configuration preview to HTML, for the phone app frame.

		@return The HTML filename to load into the preview.
	----------------------------------------------------------------------------------------------*/
	public String exportResourceConfigPreviewAsHtml(BookCollection bc)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "resource-config");
		FileUtils.makeDirectories(destDir);
		// A failure to copy the fonts doesn't stop the preview.
		try
		{
			copyFontsToDestDir(destDir);
		}
		catch (UncheckedIOException e)
		{
			e.printStackTrace();
		}

		// Use the app's translation mappings and the chosen text choices and color theme while
		// writing the HTML, restoring them afterward.
		String savedColorTheme = config.getCurrentColorTheme();
		TranslationMappings builderMappings = StringManager.INSTANCE.getMappings();
		Runnable restoreChoices = PhoneTextChoices.apply(library);
		String html;
		try
		{
			if (StringUtils.isNotBlank(mViewerColorTheme))
				config.setCurrentColorTheme(mViewerColorTheme);
			config.ensureCurrentColorThemeIsAvailable();
			StringManager.INSTANCE.setMappings(config.getTranslationMappings());
			html = new PhoneResourceConfigHtml(library, bc).getHtml("fonts",
				getPreviewContentMaxWidth(), getPreviewScreenHeight());
		}
		finally
		{
			StringManager.INSTANCE.setMappings(builderMappings);
			restoreChoices.run();
			// Restoring happens in reverse: the mappings, then the text choices, then the theme.
			config.setCurrentColorTheme(savedColorTheme);
		}
		String htmlFilename = fileSep(destDir, "resource-config.html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/*----------------------------------------------------------------------------------------------
		Write the search preview to HTML, for the phone app frame, using the given view to
		render the search page.

		@return The HTML filename to load into the preview.
	----------------------------------------------------------------------------------------------*/
	public String exportSearchPreviewAsHtml(Function<PhoneSearchHtml, String> view)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "search");
		FileUtils.makeDirectories(destDir);
		// A failure to copy the fonts doesn't stop the preview.
		try
		{
			copyFontsToDestDir(destDir);
		}
		catch (UncheckedIOException e)
		{
			e.printStackTrace();
		}

		String savedColorTheme = config.getCurrentColorTheme();
		String html;
		try
		{
			// Use the chosen color theme while writing the HTML.
			if (StringUtils.isNotBlank(mViewerColorTheme))
				config.setCurrentColorTheme(mViewerColorTheme);
			config.ensureCurrentColorThemeIsAvailable();
			html = view.apply(new PhoneSearchHtml(library,
				library.getSearchableBookCollectionForSearch()));
		}
		finally
		{
			config.setCurrentColorTheme(savedColorTheme);
		}
		String htmlFilename = fileSep(destDir, "search.html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/*----------------------------------------------------------------------------------------------
		Write the compare versions view of the selected items to HTML, for the phone app frame.

		@return The HTML filename to load into the preview.
	----------------------------------------------------------------------------------------------*/
	public String exportCompareVersionsPreviewAsHtml(BookCollection sourceCollection,
		String bookId, int chapterNumber, List<String> selectedItemIds)
	{
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "compare");
		FileUtils.makeDirectories(destDir);
		// A failure to copy the fonts doesn't stop the preview.
		try
		{
			copyFontsToDestDir(destDir);
		}
		catch (UncheckedIOException e)
		{
			e.printStackTrace();
		}

		// Apply the text appearance and text choices while writing the HTML, restoring them
		// afterward.
		int savedFontSize = config.getFontSize();
		int savedLineHeight = config.getLineHeight();
		String savedColorTheme = config.getCurrentColorTheme();
		Runnable restoreChoices = PhoneTextChoices.apply(library);
		String html;
		try
		{
			applyViewerTextAppearance(config);

			// Load the books of the compared references in each book collection.
			DisplayWriter writer = getDisplayWriter(sourceCollection);
			for (BookCollection bc : library.getBookCollections())
			{
				for (String selectedItemId : selectedItemIds)
				{
					Reference comparisonReference = writer.getComparisonReference(
						sourceCollection, bc, new Reference(bookId, chapterNumber, selectedItemId));
					Book book = (comparisonReference != null) ? bc.getBook(comparisonReference.getBookId())
						: null;
					// The books of each compared reference are loaded in every book collection
					// before the comparison HTML is written.
					if (book != null && !book.isLoaded())
						loadBookIfNotAlready(bc, book);
				}
			}
			html = PhoneCompareVersionsHtml.getHtml(config,
				writer.getHtmlForCompareVersions(sourceCollection.getId(), bookId, chapterNumber, selectedItemIds),
				mViewerContentMaxWidth, mViewerScreenHeight);
		}
		finally
		{
			// The text choices are undone before the saved font size, line height and theme are
			// set back.
			restoreChoices.run();
			config.setFontSize(savedFontSize);
			config.setLineHeight(savedLineHeight);
			config.setCurrentColorTheme(savedColorTheme);
		}
		String htmlFilename = fileSep(destDir, "compare.html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/*----------------------------------------------------------------------------------------------
		The display writer to use for search results, configured with the book collection's
		style choices and images.
	----------------------------------------------------------------------------------------------*/
	public DisplayWriter getSearchDisplayWriter(BookCollection bc)
	{
		return getDisplayWriter(bc);
	}

	private Window getRootWindow()
	{
		return mRootWindow;
	}
	
	public void setRootWindow(Window window)
	{
		mRootWindow = window;
	}
	
	public boolean isCacheBusting()
	{
		return mCacheBusting;
	}
	
	public void setCacheBusting(boolean value)
	{
		mCacheBusting = value;
	}
}
