package org.renvaren.app.builder.common.reader.contents;

import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.panel.PhoneColorTheme;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneCompareVersionsHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneImageViewerHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneLayoutChoice;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSearchHtml;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSongFavorites;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneTextChoices;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.FactoryCommon;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Follows links clicked in a phone preview's viewer: app links (contents
 * items, navigation, settings, search, and so on) and links on book pages are
 * handled here, showing the linked pages in the same viewer.
 */
public class PhonePreviewNavigator implements PhonePreviewNavigation
{
	// Site-relative hrefs recognized as app links.
	public static final String APP_LINK_PATTERN =
		"^(CONTENTS-BACK|CONTENTS-ITEM-\\d+|P-.+"
		+ "|PLAN-TAB-(INFO|DAYS)|PLAN-DAY-\\d+|feed-back"
		+ "|NAV-\\d+|DRAWER-.+|CONTENTS-TEXT-SIZE-\\d+|CONTENTS-COLOR-THEME-.+|LAYOUT-.+|TEXT-RESOURCES-.+|RESOURCE-CONFIG-\\d+|RESOURCE-CONFIG-BACK|ONBOARDING-NEXT|ONBOARDING-DONE"
		+ "|(?:SONG-FAVORITE-\\d+|SONG-TAB-(?:number|title|favorites))-[^-]+-.+"
		+ "|SEARCH-RUN-[01]{2}-.*|SEARCH-RESULT-\\d+|SEARCH-CANCEL|SEARCH-AGAIN|SEARCH-CLOSE|SEARCH-OPEN|SEARCH-BACK"
		+ "|COMPARE-OPEN-.+|COMPARE-VERSE-.+|COMPARE-CLOSE|PANE-SIZE-[PL]-\\d+)$";

	// Pattern matching the href of a book chapter page. This allows the complete
	// HtmlFileWriter filename format, including a custom start string at the front,
	// and an optional anchor (e.g. to a specific verse) at the end, as well as
	// the song index and song chapter links.
	private static final String BOOK_PAGE_LINK_PATTERN =
		"(?:^(?:(.*)-)?\\d{2,}-([A-Za-z0-9]+)-(\\d{3})\\.html(?:#.*)?$)|^SONG-INDEX$|^SONG-CHAPTER-\\d+$";

	// Prefix of the app link to a contents item: "CONTENTS-ITEM-<index>".
	private static final String LINK_CONTENTS_ITEM_PREFIX = "CONTENTS-ITEM-";

	/**
	 * App-link prefix of a link to a plan: "{@code P-}" plus the plan id.
	 */
	private static final String LINK_PLAN_PREFIX = "P-";

	/** App link for the Plans tab's Information view. */
	private static final String LINK_PLAN_TAB_INFO = "PLAN-TAB-INFO";

	/** App link for the Plans tab's Days to Readings view. */
	private static final String LINK_PLAN_TAB_DAYS = "PLAN-TAB-DAYS";

	/**
	 * App-link prefix of a link to a reading plan day: "{@code PLAN-DAY-}"
	 * plus the (1-based) day number.
	 */
	private static final String LINK_PLAN_DAY_PREFIX = "PLAN-DAY-";

	private final ContentsPanel mContents;
	private final ViewerPanel mViewer;
	/** current width of the preview body, in CSS pixels */
	private final java.util.function.IntSupplier mContentMaxWidth;
	/** current height of the preview page, in CSS pixels */
	private final java.util.function.IntSupplier mScreenHeight;
	/** the hosting phone preview, or null for another viewer */
	private final PhonePreviewPanel mContentsPreview;
	/** called with the current screen number each time it is shown (contents viewer only) */
	private final java.util.function.IntConsumer mOnScreenShown;
	/** the screen this preview navigates, or CONTENTS for the contents viewer */
	private final org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType mOwnScreenType;
	/** shows this viewer's own screen afresh, or null for the contents viewer */
	private final Runnable mShowOwnScreen;
	/** the contents screen currently displayed (0-based index into the contents screens) */
	private int mScreenIndex = 0;
	/** true while a non-screen page (e.g. a Bible chapter) overlays the contents screens */
	private boolean mShowingOtherScreen = false;
	/** minimum time, in milliseconds, between back navigations */
	private static final long BACK_REPEAT_MILLIS = 500;
	/** the system time (in milliseconds) the back link was last followed */
	private long mLastBackTime = 0;
	/** stack of screen numbers visited, so back returns to the previous contents screen */
	private final java.util.Deque<Integer> mScreenHistory = new java.util.ArrayDeque<>();
	/** true while a linked (non-contents-screen) page overlays the contents screen */
	private boolean mShowingLinkedPage = false;
	/** whether the linked page in view was opened from a contents screen */
	private boolean mLinkedFromScreen = false;
	/** filename of the feed page last shown, for returning to it (may be null) */
	private String mFeedPageFilename;
	/** manager for serving Bloom player books (may be null) */
	private org.renvaren.app.builder.common.reader.books.BloomPreviewManager mBloomPreview;
	/** true while a Bloom player book overlays the contents screen */
	private boolean mShowingBloomBook = false;
	/** the phone preview that hosts the Bloom book shown */
	private PhonePreviewPanel mBloomPhone;
	/** true while the viewer's page has been cleared on hiding a Bloom book */
	private boolean mViewerPageCleared = false;
	/** quiz shown in-page by a linked quiz book, or null */
	private org.renvaren.app.builder.common.reader.quiz.QuizPreview mQuizPreview;
	/** the quiz book currently shown in the viewer, or null */
	private org.renvaren.app.lib.scripture.library.Book mQuizBook;
	/** back link of the quiz pages */
	private String mQuizBackLink;
	/** state of the Layout menu preview, or null */
	private PhoneLayoutPreview mLayoutPreview;
	/** book collection of the translation resources screen in view, or null */
	private org.renvaren.app.lib.scripture.library.BookCollection mResourcesBookCollection;
	/** true if the screen the resources screen overlays is a Bible chapter page */
	private boolean mResourcesReturnToPage = false;
	/** whether the resources screen was opened from a contents screen */
	private boolean mResourcesLinkedFromScreen = false;
	/** index of the onboarding walkthrough screen currently shown, or -1 */
	private int mOnboardingIndex = -1;
	/** the live Search screen feature, or null (see {@link PhoneSearchPreview}) */
	private PhoneSearchPreview mSearch;
	/** true if the Search screen is showing a result's chapter page */
	private boolean mSearchShowingResult = false;
	/** true if closing the search returns to the Bible chapter page underneath */
	private boolean mSearchReturnToPage = false;
	/** true if the page underneath the Search screen is the contents screen itself */
	private boolean mSearchReturnToScreen = false;
	/** whether the search was opened from a contents screen */
	private boolean mSearchReturnLinkedFromScreen = false;
	/** the contents screen shown underneath the Search screen, if not returning to a page */
	private int mSearchReturnScreenIndex = 0;
	/** the Bible chapter page underneath the Search screen, if any */
	private org.renvaren.app.lib.scripture.library.BookCollection mSearchReturnBookCollection;
	private org.renvaren.app.lib.scripture.library.Book mSearchReturnBook;
	private int mSearchReturnChapterNumber = 0;
	private String mSearchReturnBackLink;
	/** verse highlighted on the chapter page being written (0 if none) */
	private int mHighlightVerse = 0;
	private boolean mHighlightVerseColored = true;
	/** where "close" returns after Compare versions (see {@link ReturnPoint}), or null */
	private ReturnPoint mCompareReturn;
	/** server for showing a document page, or null (see {@link #serveDocumentPreview}) */
	private LocalWebServer mDocumentServer;
	/** id of the plan currently shown, for the Information and Days views (may be empty) */
	private String mPlanId;
	/** day number (1-based) of the plan day currently shown */
	private int mPlanDay = 1;

	/** where "close" returns to after Compare versions */
	private static final class ReturnPoint
	{
		boolean toPage;
		boolean toScreen;
		boolean linkedFromScreen;
		int screenIndex;
		org.renvaren.app.lib.scripture.library.BookCollection bookCollection;
		org.renvaren.app.lib.scripture.library.Book book;
		int chapterNumber;
		String backLink;
	}

	// The Bible chapter page currently overlaying the contents screen.
	private org.renvaren.app.lib.scripture.library.BookCollection mPageBookCollection;
	private org.renvaren.app.lib.scripture.library.Book mPageBook;
	/** font size and line height chosen from the chapter page's quick settings panel */
	private int mPageFontSize = 0;
	private int mPageLineHeight = 0;
	private int mPageChapterNumber;
	private String mPageBackLink;
	/** back link of the Song list being browsed, kept onto song chapter pages */
	private String mSongListBackLink;

	/**
	 * Constructor for previewing the contents viewer, hosted by its preview.
	 */
	PhonePreviewNavigator(ContentsPanel contents, ViewerPanel viewer,
		PhonePreviewPanel preview, java.util.function.IntConsumer onScreenShown)
	{
		mContents = contents;
		mViewer = viewer;
		mContentsPreview = preview;
		mContentMaxWidth = preview::getContentMaxWidth;
		mScreenHeight = preview::getScreenHeight;
		mOnScreenShown = onScreenShown;
		mOwnScreenType = org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.CONTENTS;
		mShowOwnScreen = null;
		initViewer();
	}

	/**
	 * Constructor for previewing another viewer (Settings, About, Chat, etc.),
	 * with the preview size supplied by the caller.
	 *
	 * @param ownScreenType the screen being previewed
	 * @param showOwnScreen shows this viewer's own screen afresh
	 */
	PhonePreviewNavigator(ContentsPanel contents, ViewerPanel viewer,
		java.util.function.IntSupplier contentMaxWidth,
		java.util.function.IntSupplier screenHeight,
		org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType ownScreenType, Runnable showOwnScreen)
	{
		mContents = contents;
		mViewer = viewer;
		mContentsPreview = null;
		mContentMaxWidth = contentMaxWidth;
		mScreenHeight = screenHeight;
		mOnScreenShown = null;
		mOwnScreenType = ownScreenType;
		mShowOwnScreen = showOwnScreen;
		initViewer();
		addBloomHidingListener();
	}

	/**
	 * When the viewer is hidden (other than by a move) while a Bloom book is
	 * shown, clears its page and leaves the book; when it is shown again,
	 * shows this viewer's own screen afresh.
	 */
	private void addBloomHidingListener()
	{
		mViewer.addHierarchyListener(e ->
		{
			if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) == 0
				|| mViewer.isMoving())
				return;
			if (!mViewer.isShowing() && mShowingBloomBook)
			{
				mViewer.clearPage();
				leaveBloomBook();
				mViewerPageCleared = true;
			}
			else if (mViewer.isShowing() && mViewerPageCleared)
			{
				// Show the own screen again once the current event is done.
				mViewerPageCleared = false;
				SwingUtilities.invokeLater(this::showOwnScreen);
			}
		});
	}

	private void initViewer()
	{
		// App links and book page links are both handled in onAppLink().
		mViewer.addAppLinkPattern(APP_LINK_PATTERN);
		mViewer.addAppLinkPattern(BOOK_PAGE_LINK_PATTERN);
		mViewer.setHandleClicks(true);
	}

	/**
	 * Indicates whether this navigator previews the contents viewer itself (as
	 * opposed to another viewer).
	 */
	private boolean isContentsViewer()
	{
		return mShowOwnScreen == null;
	}

	/**
	 * Returns the contents screen currently displayed (0-based index).
	 */
	int getScreenIndex()
	{
		return mScreenIndex;
	}

	/**
	 * Sets the contents screen to display (0-based index).
	 */
	void setScreenIndex(int index)
	{
		mScreenIndex = index;
		mScreenHistory.clear();
		mShowingLinkedPage = false;
	}

	/**
	 * Indicates whether a Bloom player book overlays the contents screen.
	 */
	boolean isShowingBloomBook()
	{
		return mShowingBloomBook;
	}

	/**
	 * Prepares viewer pages and confirms everything is in place for building
	 * or following links.
	 */
	private boolean preparePages()
	{
		// Use the viewer's own definition, if any, before the contents panel's.
		AppDefinition app = mViewer.getAppDefinition();
		if (app == null)
			app = mContents.getAppDefinition();
		if (app != null)
			mContents.preparePreviewPages(app);
		return app != null && mContents.getAppLibrary() != null;
	}

	@Override
	public boolean onAppLink(String link)
	{
		// Only links matching the app-link pattern go to followAppLink; everything else that the
		// viewer routed here matched the book page pattern instead. A quiz in view gets first
		// refusal of every link, so a quiz's own links never reach the chapter or app-link
		// handling. The returned value tells the viewer whether the link was consumed.
		boolean result = link.matches(APP_LINK_PATTERN);
		if (isShowingQuiz() && mQuizPreview.handleLink(link))
			result = true;
		else if (!result)
		{
			// Links on a book page overlaying the contents screen, and chapter
			// links from anywhere, show the matching page or apply its quick
			// settings.
			if ((mPageBook != null
				|| HtmlFileWriter.getChapterLink(link) != null) && preparePages())
				result = followBookPageLink(link);
		}
		else if (preparePages())
			followAppLink(link);
		return result;
	}

	/**
	 * Follows a link on a Bible chapter page overlaying the contents screen.
	 * @return true if the link was handled
	 */
	private boolean followBookPageLink(String link)
	{
		boolean result = true;
		org.renvaren.app.lib.scripture.library.BookCollection bc = mPageBookCollection;
		org.renvaren.app.lib.scripture.library.Book book = mPageBook;
		// Stays -1 unless a branch below picks a chapter; -1 means nothing is re-written, as in
		// the quick-settings branches that only change a field for the next page written.
		int chapterNumber = -1;

		HtmlFileWriter.ChapterLink chapterLink = HtmlFileWriter.getChapterLink(link);
		if (chapterLink != null)
		{
			// A link to a chapter page, possibly in another book collection.
			org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
			org.renvaren.app.lib.scripture.library.BookCollection linkCollection =
				StringUtils.isNotBlank(chapterLink.getBookCollectionAbbrev()) ?
				library.getBookCollectionFromAbbrevOrName(chapterLink.getBookCollectionAbbrev()) : null;
			// A collection named in the link wins; a blank or unknown name keeps the collection of
			// the page in view, and with no page in view the library's current collection is used.
			if (linkCollection != null)
				bc = linkCollection;
			if (bc == null)
				bc = library.getCurrentBookCollection();
			// A book id not found in the chosen collection leaves book null, so nothing is written
			// and the link is still reported as handled.
			book = bc != null ? bc.getBook(chapterLink.getBookId()) : null;
			chapterNumber = chapterLink.getChapterNumber();
		}
		else if (book == null)
		{
			// No book page is in view.
			result = false;
		}
		// Chapter and book selection links.
		else if (link.startsWith("SELECT-CHAPTER-"))
			chapterNumber = StringUtils.parseToInt(link.substring(
				"SELECT-CHAPTER-".length()), -1);
		else if (link.startsWith("SELECT-BOOK-"))
		{
			// A book in the reading menu: show its first chapter, or its
			// introduction when it has one.
			int bookIndex = StringUtils.parseToInt(link.substring(
				"SELECT-BOOK-".length()), -1);
			// The index counts books of the page's own collection, the same one the reading menu
			// listed; an index out of range gives no book and so no page.
			java.util.List<org.renvaren.app.lib.scripture.library.Book> books = mPageBookCollection.getBooks();
			book = (bookIndex >= 0 && bookIndex < books.size()) ? books.get(bookIndex) : null;
			// Chapter 0 makes writeReferencePreview fall back to the introduction or first chapter
			// when the book has no chapter 0.
			chapterNumber = 0;
		}
		else if (link.startsWith("SONG-CHAPTER-"))
			chapterNumber = StringUtils.parseToInt(link.substring(
				"SONG-CHAPTER-".length()), -1);
		else if ("SONG-INDEX".equals(link))
			chapterNumber = 0;
		// Previous/next chapter links, including the play forms.
		else if ("AUDIO-PREVIOUS-CHAPTER".equals(link)
			|| "AUDIO-PREVIOUS-CHAPTER-PLAY".equals(link)
			|| "AUDIO-NEXT-CHAPTER".equals(link)
			|| "AUDIO-NEXT-CHAPTER-PLAY".equals(link))
		{
			boolean next = "AUDIO-NEXT-CHAPTER".equals(link)
				|| "AUDIO-NEXT-CHAPTER-PLAY".equals(link);
			// The current chapter is looked up again so that the next or previous one can be found
			// relative to it; if it is missing, or there is no neighbour, chapterNumber stays -1
			// and the page is left as it is.
			org.renvaren.app.lib.scripture.library.Chapter chapter = book.getChapter(mPageChapterNumber);
			org.renvaren.app.lib.scripture.library.Chapter newChapter = chapter == null ? null :
				(next ? book.getNextChapter(chapter) : book.getPreviousChapterOrIntroduction(chapter));
			chapterNumber = (newChapter != null) ? newChapter.getChapterNumber() : -1;
		}
		// Text selection actions have no preview.
		else if (link.startsWith("TEXT-SELECT-ACTION-"))
			mViewer.showNoPreviewMessage();
		// Chapter page quick-settings changes, from the settings panel shown
		// inside the preview. A new color theme re-writes the current chapter.
		else if (link.startsWith("COLOR-THEME-"))
		{
			PhoneColorTheme.set(link.substring("COLOR-THEME-".length()));
			// Re-writing the same chapter applies the new theme at once.
			chapterNumber = mPageChapterNumber;
		}
		else if (link.startsWith("TEXT-SIZE-"))
			mPageFontSize = StringUtils.parseToInt(link.substring(
				"TEXT-SIZE-".length()), 0);
		else if (link.startsWith("LINE-HEIGHT-"))
			mPageLineHeight = StringUtils.parseToInt(link.substring(
				"LINE-HEIGHT-".length()), 0);
		// New font chosen in the settings panel: re-write the page if the
		// choice was taken.
		else if (link.startsWith("TEXT-FONT-"))
		{
			// The page is re-written only when the font choice was taken, otherwise the link is
			// still reported as handled.
			if (PhoneTextChoices.setFontChosenFromLink(mContents.getAppLibrary(),
				link.substring("TEXT-FONT-".length()), book))
				chapterNumber = mPageChapterNumber;
		}
		else
			result = false;

		// Every branch that picked a chapter re-writes the page through writeReferencePreview,
		// which also updates mPageBook and mPageChapterNumber for the next link.
		if (bc != null && book != null && chapterNumber >= 0)
		{
			// Each move keeps the page's back link, except that a song opened from the song list
			// is given the list as its back link (see getBookPageBackLink).
			String htmlFilename = writeReferencePreview(new Reference(bc.getId(),
				book.getBookId(), chapterNumber), bc, getBookPageBackLink(
				book, chapterNumber));
			if (StringUtils.isNotBlank(htmlFilename))
				loadPage(htmlFilename);
		}
		return result;
	}

	/**
	 * Returns the back link for a link-driven chapter page: a song opened from
	 * the song list goes back to the list, which keeps its own back link.
	 */
	private String getBookPageBackLink(org.renvaren.app.lib.scripture.library.Book book, int chapterNumber)
	{
		// When the page in view is a song reached from the list, its back link is "SONG-INDEX";
		// the list's own back link is then the one saved earlier, not that.
		String listBackLink = "SONG-INDEX".equals(mPageBackLink) ?
			mSongListBackLink : mPageBackLink;
		String result = listBackLink;
		boolean sameSongBook = book.isSongBook() && mPageBook != null
			&& book.getBookId().equals(mPageBook.getBookId());
		// A song counts as opened from the list when it is a song (chapter above 0) of the same
		// song book, and the page in view is either the list itself (chapter 0) or a song already
		// opened from it. For example, going from the list (chapter 0) to song 12 gives song 12
		// the back link "SONG-INDEX".
		boolean songFromList = sameSongBook && chapterNumber > 0
			&& (mPageChapterNumber == 0
				|| "SONG-INDEX".equals(mPageBackLink));
		// With no list back link to keep, the page keeps a null back link rather than pointing at
		// the list.
		if (songFromList && listBackLink != null)
		{
			// Remember the list's back link, so that going back returns to the
			// list, and the list back to where it was opened from.
			mSongListBackLink = listBackLink;
			result = "SONG-INDEX";
		}
		return result;
	}

	private void followAppLink(String link)
	{
		// Search and compare links are tested first, since their prefixes would otherwise be taken
		// by the broader tests below.
		if (link.matches("^(?:SEARCH-RUN-[01]{2}-.*|SEARCH-RESULT-\\d+|SEARCH-CANCEL|SEARCH-AGAIN|SEARCH-CLOSE|SEARCH-OPEN|SEARCH-BACK)$"))
			followSearchLink(link);
		else if (link.matches("^(?:COMPARE-OPEN-.+|COMPARE-VERSE-.+|COMPARE-CLOSE)$"))
			followCompareVersionsLink(link);
		else if ("RESOURCE-CONFIG-BACK".equals(link))
		{
			if (mResourcesBookCollection != null)
				closeResourcesPreview();
		}
		else if ("CONTENTS-BACK".equals(link))
		{
			// Ignore repeated triggering of the back link.
			long now = System.currentTimeMillis();
			// A back link followed again within 500 ms is ignored. The time is updated even when
			// the link is ignored, so a steady stream of repeats is ignored until a 500 ms gap
			// occurs.
			if (now > mLastBackTime + BACK_REPEAT_MILLIS)
			{
				goBack();
			}
			mLastBackTime = now;
		}
		// Song favorites and song list tabs are handled by PhoneSongFavorites.
		else if (PhoneSongFavorites.handleLink(mContents.getAppLibrary(), link))
		{
		}
		// Onboarding walkthrough screens: Next shows the next screen, and Done
		// goes back.
		else if ("ONBOARDING-NEXT".equals(link))
		{
			// Next and Done are ignored when no onboarding screen is in view.
			if (mOnboardingIndex >= 0)
				showOnboardingScreen(mOnboardingIndex + 1);
		}
		else if ("ONBOARDING-DONE".equals(link))
		{
			if (mOnboardingIndex >= 0)
			{
				// Clearing the index first lets a later DRAWER-ONBOARDING start again as a linked
				// page.
				mOnboardingIndex = -1;
				goBack();
			}
		}
		// Opening a book collection's translation resources screen.
		else if (link.startsWith("TEXT-RESOURCES-"))
			openResourcesPreview(link.substring("TEXT-RESOURCES-".length()));
		// Toggling a resource in the resources screen.
		else if (link.startsWith("RESOURCE-CONFIG-")
			&& mResourcesBookCollection != null)
		{
			PhoneTextChoices.toggleResource(mContents.getAppLibrary(), mResourcesBookCollection,
				StringUtils.parseToInt(link.substring(
				"RESOURCE-CONFIG-".length()), -1));
		}
		else if (link.matches("^" + LINK_CONTENTS_ITEM_PREFIX + "\\d+$"))
		{
			int itemIndex = StringUtils.parseToInt(
				link.substring(LINK_CONTENTS_ITEM_PREFIX.length()), -1);
			showContentsItem(itemIndex);
		}
		// A plan link opens the plan's Information view.
		else if (link.startsWith(LINK_PLAN_PREFIX))
			showPlan(link.substring(LINK_PLAN_PREFIX.length()), false, 1);
		// Switching between the Plans tab's Information and Days to Readings
		// views, from the in-page tab bar.
		else if (LINK_PLAN_TAB_INFO.equals(link)
			&& StringUtils.isNotBlank(mPlanId))
			showPlan(mPlanId, false, mPlanDay);
		else if (LINK_PLAN_TAB_DAYS.equals(link)
			&& StringUtils.isNotBlank(mPlanId))
			showPlan(mPlanId, true, mPlanDay);
		// A plan day in the Days to Readings view.
		else if (link.startsWith(LINK_PLAN_DAY_PREFIX)
			&& StringUtils.isNotBlank(mPlanId))
			showPlan(mPlanId, true, StringUtils.parseToInt(
				link.substring(LINK_PLAN_DAY_PREFIX.length()), 1));
		// Back to the feed page last shown.
		else if ("feed-back".equals(link)
			&& StringUtils.isNotBlank(mFeedPageFilename))
			loadPage(mFeedPageFilename);
		// Choosing a screen from the viewer's bottom navigation bar.
		else if (link.startsWith("NAV-"))
			showNavigationScreen(StringUtils.parseToInt(
				link.substring("NAV-".length()), -1));
		// Choosing an item from the navigation drawer menu (possibly an additional
		// menu item with its own link).
		else if (link.startsWith("DRAWER-"))
			showDrawerItem(link);
		// Layout menu links
		else if (PhoneLayoutPreview.isLayoutLink(link))
			followLayoutLink(link);
		// Pane size changes
		else if (link.startsWith("PANE-SIZE-"))
		{
			// The percent is parsed after "PANE-SIZE-P-", which has the same length as
			// "PANE-SIZE-L-", so the offset suits both orientations. For example, "PANE-SIZE-L-40"
			// gives landscape and 40.
			boolean landscape = link.startsWith("PANE-SIZE-L-");
			int percent = StringUtils.parseToInt(link.substring(
				"PANE-SIZE-P-".length()), -1);
			if (percent >= 0)
				PhoneLayoutChoice.setPaneSize(mContents.getAppLibrary(), landscape, percent);
		}
		// Text size and color theme choices for the contents screen.
		else if (link.startsWith("CONTENTS-TEXT-SIZE-"))
		{
			mContents.setViewerContentsFontSize(StringUtils.parseToInt(
				link.substring("CONTENTS-TEXT-SIZE-".length()), 0));
		}
		else if (link.startsWith("CONTENTS-COLOR-THEME-"))
		{
			PhoneColorTheme.set(link.substring(
				"CONTENTS-COLOR-THEME-".length()));
			// Re-showing the screen applies the new theme; the text size change is left to the
			// contents panel.
			showScreen(mScreenIndex);
		}
	}

	/**
	 * Handles an element clicked in the preview body, passing clicks on
	 * assistant elements to the contents panel's chat link handler.
	 *
	 * @return true if the click was handled here
	 */
	@Override
	public boolean onClick(String elementId)
	{
		java.util.function.BiConsumer<ViewerPanel, String> chat = mContents.getChatLinkHandler();
		// Only ids starting with "ASSISTANT-" are handled here, and only when the contents panel
		// has a chat link handler.
		boolean result = chat != null && elementId != null
			&& elementId.startsWith("ASSISTANT-");
		if (result && preparePages())
		{
			// Defer handling until the click itself is done.
			SwingUtilities.invokeLater(
				() -> chat.accept(mViewer, elementId));
		}
		return result;
	}

	/**
	 * Keeps the quiz, the search, and the current contents screen in step with
	 * the page just loaded.
	 */
	@Override
	public void onPageLoaded()
	{
		if (isShowingQuiz())
			mQuizPreview.onPageLoaded();
		// Let the search know which page loaded.
		if (mSearch != null)
			mSearch.onPageLoaded(mViewer.getPageLocation());
		// A contents screen page that has loaded becomes the current screen,
		// with the previous one kept for going back.
		org.renvaren.app.lib.scripture.contents.Contents contents =
			(mContents.getAppLibrary() != null) ? mContents.getContents() : null;
		String screenId = HtmlFileWriter.getContentsScreenIdFromLocation(
			mViewer.getPageLocation());
		org.renvaren.app.lib.scripture.contents.ContentsScreen screen = (contents != null) ?
			contents.getScreens().getFromId(screenId) : null;
		// Pages other than contents screens leave the current screen and its history unchanged.
		if (screen != null)
		{
			mShowingLinkedPage = false;
			int screenIndex = contents.getScreens().indexOf(screen);
			// Reloading the current screen pushes nothing, so going back does not land on the same
			// screen again.
			if (screenIndex != mScreenIndex)
			{
				// The screen left is pushed for goBack to pop.
				mScreenHistory.push(mScreenIndex);
				mScreenIndex = screenIndex;
				if (mOnScreenShown != null)
					mOnScreenShown.accept(screenIndex);
			}
		}
	}

	/**
	 * Indicates whether a non-screen page (e.g. a Bible chapter) is showing in
	 * place of own screens.
	 */
	@Override
	public boolean isShowingOtherScreen()
	{
		return mShowingOtherScreen;
	}

	/**
	 * Shows the given page in the viewer.
	 */
	private void loadPage(String htmlFilename)
	{
		// Every page loaded through here counts as a non-screen page, including contents screen
		// pages written for a viewer other than the contents viewer.
		mShowingOtherScreen = true;
		mViewer.loadHtmlFilename(htmlFilename);
	}

	/**
	 * Resets the navigation state (typically, after a screen change).
	 */
	@Override
	public void reset()
	{
		mShowingOtherScreen = false;
		mScreenHistory.clear();
		mShowingLinkedPage = false;
		mLinkedFromScreen = false;
		mLayoutPreview = null;
		mResourcesBookCollection = null;
		mOnboardingIndex = -1;
		closeSearch();
		// Search and compare are both left, since each would otherwise return to a screen that is
		// no longer current.
		mCompareReturn = null; // a screen change abandons the active compare
		// Viewers other than the contents viewer start again from the first screen.
		if (!isContentsViewer())
			mScreenIndex = 0;
		// Last, because it also stops the quiz and document server.
		leaveBloomBook();
	}

	/**
	 * Writes the initial preview page (the first contents screen, if there is
	 * one).
	 *
	 * @return the path of the HTML file to show
	 */
	@Override
	public String writeStartScreen()
	{
		String result = null;
		org.renvaren.app.lib.scripture.library.AppLibrary library = preparePages() ? mContents.getAppLibrary() : null;
		// Done even when pages can't be prepared, so a stale Bloom book never survives a fresh
		// start.
		leaveBloomBook(); // opening the viewer afresh starts without a Bloom book
		if (library != null)
		{
			org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
			// A contents screen is only used when the app has one and it has a first screen;
			// otherwise the preview opens on a radio station or the first book.
			if (library.hasContentsScreen() && contents != null && contents.getFirstScreen() != null)
			{
				org.renvaren.app.lib.scripture.contents.ContentsScreen screen = contents.getFirstScreen();
				mScreenIndex = contents.getScreens().indexOf(screen);
				result = mContents.writeContentsScreenPreview(screen, mContentMaxWidth.getAsInt(),
					mScreenHeight.getAsInt());
			}
			// For apps with no books but radio stations, open the first station
			// in its preview.
			else if (!library.hasBook() && library.hasRadioStation())
				result = writeLinkPreview(org.renvaren.app.lib.scripture.contents.LinkLocation.RADIO,
					library.getRadioStations().get(0).getId());
			else
				result = writeFirstBookPreview(library);
		}
		return result;
	}

	/**
	 * Writes a preview of the first book to show, for apps without a contents
	 * screen.
	 *
	 * @return the path of the HTML file to show
	 */
	private String writeFirstBookPreview(org.renvaren.app.lib.scripture.library.AppLibrary library)
	{
		String result = null;
		// An empty string is passed as the second argument.
		org.renvaren.app.lib.scripture.library.Book book = FactoryCommon.getBookToShowFirst(library, "");
		if (book != null)
		{
			int chapterNumber;
			// Song books start on their list, story books on their own first chapter, and other
			// books on the configured start chapter.
			if (book.isSongBook())
				chapterNumber = 0; // the song list
			else if (org.renvaren.app.lib.scripture.library.Book.isStoryBook(book))
				chapterNumber = book.getFirstChapterNumber();
			else
				chapterNumber = library.getConfig().getStartChapterNumber();
			org.renvaren.app.lib.scripture.library.BookCollection bc = library.getCurrentBookCollection();
			// With no current collection an empty collection id is passed, and
			// writeReferencePreview still looks the book up by id.
			result = writeReferencePreview(new Reference(
				bc != null ? bc.getId() : "", book.getBookId(),
				chapterNumber), bc, null);
		}
		return result;
	}

	/**
	 * Shows a contents screen, e.g. in response to a navigation bar item.
	 */
	private void showScreen(int screenIndex)
	{
		org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
		mShowingLinkedPage = false;
		// A negative index is clamped to the first screen.
		mScreenIndex = Math.max(0, screenIndex);
		if (isContentsViewer())
		{
			// The contents viewer owns this page, so it shows the screen itself.
			mContents.showViewerScreen();
		}
		else if (contents != null && mScreenIndex < contents.getScreens().size())
		{
			String htmlFilename = mContents.writeContentsScreenPreview(
				contents.getScreens().get(mScreenIndex), mContentMaxWidth.getAsInt(),
				mScreenHeight.getAsInt());
			if (StringUtils.isNotBlank(htmlFilename))
				loadPage(htmlFilename);
		}
	}

	/**
	 * Shows this viewer's own screen afresh (for viewers other than the
	 * contents viewer), resetting navigation.
	 */
	private void showOwnScreen()
	{
		reset();
		// Only for viewers other than the contents viewer, whose mShowOwnScreen is null.
		mShowOwnScreen.run();
	}

	/**
	 * Goes back, according to the back link: from a linked page to the
	 * contents screen, and onward through visited screens.
	 */
	private void goBack()
	{
		org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
		// A viewer that is not the contents viewer, showing its own screen, goes to the contents
		// screen.
		if (!isContentsViewer() && !mShowingOtherScreen)
		{
			// From a viewer's own screen, "back" goes to the contents screen.
			showContentsScreenFromNavigation("");
		}
		else if (mShowingLinkedPage)
		{
			mShowingLinkedPage = false;
			// A page linked from a screen returns to that screen; one opened from a viewer's own
			// screen returns to that screen.
			if (!mLinkedFromScreen && !isContentsViewer())
			{
				// This viewer's screen was left to follow a link - show it
				// again.
				showOwnScreen();
			}
			else
				showScreen(mScreenIndex);
		}
		else if (!mScreenHistory.isEmpty())
			showScreen(mScreenHistory.pop());
		else
		{
			org.renvaren.app.lib.scripture.contents.ContentsScreen screen = (contents != null
				&& mScreenIndex < contents.getScreens().size()) ? contents.getScreens().get(mScreenIndex) : null;
			// With no history, back goes to the screen that links to this one, then to the first
			// screen, or to the viewer's own screen.
			org.renvaren.app.lib.scripture.contents.ContentsScreen parent = (screen != null) ?
				contents.getScreenLinkingTo(screen) : null;
			if (parent != null)
				showScreen(contents.getScreens().indexOf(parent));
			else if (isContentsViewer())
				showScreen(0);
			else
				showOwnScreen();
		}
	}

	/**
	 * Shows a reading plan page, using the plan preview provider registered
	 * with the contents panel.
	 *
	 * @param planId plan id
	 * @param showDays true to show the Days to Readings tab; false for the
	 *        Information tab
	 * @param day 1-based plan day number (used by the Days view)
	 */
	private void showPlan(String planId, boolean showDays, int day)
	{
		ContentsPanel.PlanPreviewProvider plans = mContents.getPlanPreviewProvider();
		// With no plan provider the link is ignored and the plan id and day are kept as they were.
		if (plans != null)
		{
			mPlanId = planId;
			mPlanDay = day;
			// The plan page keeps the "from screen" state of the page it replaces, so back from
			// the plan returns where that page would have.
			showLinkedPage(plans.export(planId, showDays, day),
				mLinkedFromScreen);
		}
	}

	/**
	 * Shows a page overlaying the current contents screen.
	 *
	 * @param fromScreen true if the linked page was opened from a contents
	 *                   screen; otherwise (e.g. a navigation bar screen), back
	 *                   returns to this viewer's own screen
	 */
	private void showLinkedPage(String htmlFilename, boolean fromScreen)
	{
		// A blank filename leaves the page in view and the linked-page state unchanged, so callers
		// can pass the result of a failed write.
		if (StringUtils.isNotBlank(htmlFilename))
		{
			mShowingLinkedPage = true;
			mLinkedFromScreen = fromScreen;
			loadPage(htmlFilename);
		}
	}

	/**
	 * Shows the contents item at the given index of the current contents
	 * screen, depending on the item's link type.
	 */
	private void showContentsItem(int itemIndex)
	{
		org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
		// Negative indexes come from links whose number did not parse.
		if (contents == null || itemIndex < 0)
		{
			return;
		}

		// Determine from the page being previewed which contents screen it
		// belongs to, in case the cached screen index is out of step.
		org.renvaren.app.lib.scripture.contents.ContentsScreen screen =
			(mScreenIndex < contents.getScreens().size()) ?
			contents.getScreens().get(mScreenIndex) : null;
		String screenId = HtmlFileWriter.getContentsScreenIdFromLocation(
			mViewer.getPageLocation());
		org.renvaren.app.lib.scripture.contents.ContentsScreen pageScreen =
			contents.getScreens().getFromId(screenId);
		// The page's own screen, when it is a contents screen, takes precedence and also corrects
		// mScreenIndex.
		if (pageScreen != null)
		{
			screen = pageScreen;
			mScreenIndex = contents.getScreens().indexOf(pageScreen);
		}
		org.renvaren.app.lib.scripture.contents.ContentsItem item = (screen != null) ?
			screen.getItemFromIndex(itemIndex, mContents.getViewerLanguage()) : null;
		String htmlFilename = null;
		// Done before any page is written, so even an item that shows nothing ends a Bloom book.
		leaveBloomBook(); // an item link leads away from any Bloom book
		if (item != null)
		{
			org.renvaren.app.lib.scripture.contents.LinkLocation location =
				item.getLinkLocation();
			if (item.isLinkToReference())
			{
				if (item.hasTargetLayout())
					PhoneLayoutChoice.setFromTargetLayout(
						mContents.getAppLibrary(), item.getTargetLayout());
				// Pages opened from an item go back with "CONTENTS-BACK".
				htmlFilename = writeReferencePreview(item.getReference(),
					getPreferredBookCollection(item), "CONTENTS-BACK");
			}
			else if (location ==
				org.renvaren.app.lib.scripture.contents.LinkLocation.PLANS
				&& mContents.getPlanPreviewProvider() != null)
			{
				// Reading plan page, with a tab to view the days.
				htmlFilename = mContents.getPlanPreviewProvider().export(
					"", false, 1);
			}
			// A feed is written asynchronously and shown when ready.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.FEED
				&& item.hasLinkTarget())
				showFeed(item.getLinkTarget(), true);
			// An image opens in an image viewer page.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.IMAGE
				&& item.hasLinkTarget())
				htmlFilename = writeImagePreview(item.getLinkTarget());
			// A website opens in the user's browser.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.WEBSITE
				&& item.hasLinkTarget())
				openWebsite(item.getLinkTarget());
			// A document is served by a local web server and loaded in the
			// preview.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.DOCUMENT
				&& item.hasLinkTarget())
				htmlFilename = serveDocumentPreview(writeLinkPreview(
					location, item.getLinkTarget()));
			// Settings are shown inside the preview.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.SETTINGS)
				htmlFilename = writeSettingsPreview();
			// Layout settings are shown as the Layout menu.
			else if (location
				== org.renvaren.app.lib.scripture.contents.LinkLocation.LAYOUT)
				htmlFilename = openLayoutPreview();
			else
				htmlFilename = writeLinkPreview(location, item.getLinkTarget());
		}
		// Null or blank filenames, as from the feed and website branches, leave the page in view.
		showLinkedPage(htmlFilename, true);
	}

	/**
	 * Shows the bottom navigation item at the given index within the config's
	 * bottom navigation items.
	 */
	private void showNavigationScreen(int index)
	{
		// An index from a link that failed to parse (-1), or beyond the items, is ignored.
		org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems items =
			mContents.getAppLibrary().getConfig().getBottomNavigationItems();
		org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem item =
			(index >= 0 && index < items.size()) ? items.get(index) : null;
		if (item != null)
		{
			// Items without a link have an empty target.
			showNavigationItem(item.getType(), item.getLink().hasText() ?
				item.getLink().getFirstText() : "");
		}
	}

	/**
	 * Shows the navigation drawer menu item indicated by the given link.
	 */
	private void showDrawerItem(String link)
	{
		// The built-in drawer items are tested first; any other DRAWER- link is looked up as an
		// additional menu item.
		if ("DRAWER-CONTENTS".equals(link))
			showNavigationItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.CONTENTS, "");
		else if ("DRAWER-PLANS".equals(link))
			showNavigationItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.PLANS, "");
		else if ("DRAWER-ABOUT".equals(link))
			showNavigationItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.ABOUT, "");
		else if ("DRAWER-SETTINGS".equals(link))
			showNavigationItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.SETTINGS, "");
		else if ("DRAWER-LAYOUT".equals(link))
		{
			// The Layout menu is shown as a linked page.
			leaveBloomBook();
			// A null layout preview shows nothing, after openLayoutPreview has shown its message.
			showLinkedPage(openLayoutPreview(), false);
		}
		else if ("DRAWER-SEARCH".equals(link))
			openSearch();
		else if ("DRAWER-SHARE-APP".equals(link))
		{
			// Show the Share App screen inside the preview.
			leaveBloomBook();
			showLinkedPage(writeShareAppPreview(), false);
		}
		// The onboarding menu item shows the onboarding screens over the page
		// currently in view.
		else if ("DRAWER-ONBOARDING".equals(link))
		{
			leaveBloomBook();
			// Resetting the index makes the first screen open as a linked page over the page in
			// view.
			mOnboardingIndex = -1;
			showOnboardingScreen(0);
		}
		// An additional menu item (with its own link) in the navigation drawer.
		else
		{
			org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem item =
				PhoneNavigationDrawerHtml.getMenuItem(mContents.getAppLibrary().getConfig(), link);
			if (item != null)
				showMenuItem(item);
			else
				mViewer.showNoPreviewMessage();
		}
	}

	/**
	 * Shows an additional navigation drawer menu item: a document, feed, or
	 * image in the preview, the search screen, or otherwise its website in the
	 * user's browser.
	 */
	private void showMenuItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem item)
	{
		// The website address is found in the app's configured language.
		String lang = mContents.getAppLibrary().getConfig().getTranslationMappings().getLanguage();
		String website = PhoneNavigationDrawerHtml.getWebsiteAddress(item, lang);
		switch (item.getType())
		{
			case DOCUMENT:
			case FEED:
			case IMAGE:
				// A null link becomes an empty target.
				showNavigationItem(item.getType(), StringUtils.nullToEmpty(item.getLink(Translations.DEFAULT)));
				break;
			case SEARCH:
				openSearch();
				break;
			default:
				// An item with its own link, opened in the user's browser.
				if (!website.isEmpty())
					openWebsite(website);
				else
					mViewer.showNoPreviewMessage();
				break;
		}
	}

	/**
	 * Shows a navigation item, switching to its page (Bible, plans, about,
	 * chat, settings), the search screen, a feed, or an image page directly
	 * when supported; a website opens in the user's browser.
	 */
	private void showNavigationItem(org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType type, String target)
	{
		// Done first, so every item, including one that shows nothing, leaves any Bloom book.
		leaveBloomBook(); // a navigation item leads away from any Bloom book
		// The screen this viewer previews is shown afresh; feeds and contents
		// screens still open as pages.
        boolean isOwnScreen = !isContentsViewer() && type == mOwnScreenType &&
                type != org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.FEED &&
                type != org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.CONTENTS &&
				type != org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType.DEFAULT;
		// Choosing the screen this viewer previews shows it afresh instead of opening it over
		// itself; feeds, contents and default screens still open as pages.
		if (isOwnScreen)
			showOwnScreen();
		else
		switch (type)
		{
			case DOCUMENT: // a document is served and shown in the preview (see serveDocumentPreview)
				showLinkedPage(serveDocumentPreview(writeLinkPreview(
					org.renvaren.app.lib.scripture.contents.LinkLocation.DOCUMENT,
					target)), false);
				break;
			case FEED: // shown in the preview, over this viewer or its own screen
				showFeed(target, false);
				break;
			case IMAGE: // shown in the preview, over this viewer or its own screen
				showLinkedPage(writeImagePreview(target), false);
				break;
			case SEARCH:
				openSearch();
				break;
			case CONTENTS:
                showContentsScreenFromNavigation(target);
				break;
            case BOOK: // the current book
                // Opened as a linked page, so back returns to this viewer's own screen.
                showLinkedPage(writeCurrentBookPreview(), false);
                break;
	        case PLANS:
		        if (mContents.getPlanPreviewProvider() != null)
		            showLinkedPage(mContents.getPlanPreviewProvider().export(
                            "", false, 1), false);
		        else
		            mViewer.showNoPreviewMessage();
		        break;
			case ABOUT:
				showLinkedPage(writeLinkPreview(
					org.renvaren.app.lib.scripture.contents.LinkLocation.ABOUT, target), false);
				break;
			case CHAT:
				showLinkedPage(writeLinkPreview(
					org.renvaren.app.lib.scripture.contents.LinkLocation.CHAT, target), false);
				break;
			case SETTINGS:
				showLinkedPage(writeSettingsPreview(), false);
				break;
			case WEBSITE:
				openWebsite(target);
				break;
			default:
				// Other screens have no preview.
				mViewer.showNoPreviewMessage();
				break;
		}
	}

	/**
	 * Shows the contents screen with the given screen id; with no screen id
	 * or one that is not found, shows the first contents screen.
	 */
	private void showContentsScreenFromNavigation(String screenId)
	{
		org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
		if (contents != null)
		{
			org.renvaren.app.lib.scripture.contents.ContentsScreen screen = StringUtils.isNotBlank(screenId) ?
				contents.getScreens().getFromId(screenId) : null;
			// An id that is blank or not found falls back to the first screen; with no screens at
			// all, index 0 is shown.
			if (screen == null)
				screen = contents.getFirstScreen();
			// The history is cleared, so back from this screen cannot return to screens seen
			// before.
			mScreenHistory.clear();
			showScreen(screen != null ? contents.getScreens().indexOf(screen) : 0);
		}
	}

	/**
	 * Gets the preview page for a link location by calling the registered
	 * provider (if any) for the location.
	 */
	private String writeLinkPreview(org.renvaren.app.lib.scripture.contents.LinkLocation location,
		String target)
	{
		ContentsPanel.LinkPreviewProvider provider = mContents.getLinkPreviewProvider(location);
		// A location without a provider gives null, which shows nothing.
		return (provider != null) ? provider.writePreview(target, mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt()) : null;
	}

	/**
	 * Gets the page for the Settings screen.
	 */
	private String writeSettingsPreview()
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)mContents.getSettings());
		writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
		writer.setPreviewSize(mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt()); // match body to the hosting preview's screen size
		// Update the app traits before writing the settings page.
		new org.renvaren.app.builder.common.reader.books.BookManager(library, mContents.getSettings())
			.updateAppTraits();
		String originalLang = library.getConfig().getTranslationMappings().getLanguage();
		try
		{
			// The page is written in the viewer's language; the library's own language is restored
			// even if writing fails.
			library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
			String title = library.getConfig().getTranslationMappings().getTranslatedString(
				"Settings_Title");
			// An untranslated title falls back to "Settings".
			return writer.exportSettingsPreviewAsHtml(StringUtils.isNotBlank(title) ? title : "Settings",
				"CONTENTS-BACK");
		}
		finally
		{
			library.getConfig().getTranslationMappings().setLanguage(originalLang);
		}
	}

	/**
	 * Opens the Layout menu preview, if layout settings are available.
	 *
	 * @return the path of the HTML file to show; null if layout settings are
	 *         not available
	 */
	private String openLayoutPreview()
	{
		String result = null;
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		if (PhoneLayoutPreview.isAvailable(library))
		{
			// A fresh layout preview each time, so the menu always opens at its start.
			mLayoutPreview = new PhoneLayoutPreview(library);
			result = writeLayoutPreview();
		}
		else
			mViewer.showNoPreviewMessage(); // layout settings are not available
		return result;
	}

	/**
	 * Handles a link on the Layout preview page, showing the updated page or
	 * going back as requested.
	 */
	private void followLayoutLink(String link)
	{
		// With no layout preview open, a layout link is not handled and does nothing.
		PhoneLayoutPreview.Result result = (mLayoutPreview != null) ?
			mLayoutPreview.handleLink(link) : PhoneLayoutPreview.Result.NOT_HANDLED;
		if (result == PhoneLayoutPreview.Result.SHOW_PAGE)
		{
			String htmlFilename = writeLayoutPreview();
			if (StringUtils.isNotBlank(htmlFilename))
				loadPage(htmlFilename);
		}
		else if (result == PhoneLayoutPreview.Result.CLOSE)
		{
			// Go back from the layout preview.
			mLayoutPreview = null;
			// The layout preview is dropped first, so goBack does not return into it.
			goBack();
		}
	}

	/**
	 * Gets the web page for the Layout preview.
	 */
	private String writeLayoutPreview()
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)mContents.getSettings());
		writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
		writer.setPreviewSize(mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt()); // match body to the hosting preview's screen size
		String originalLang = library.getConfig().getTranslationMappings().getLanguage();
		try
		{
			library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
			// Assumes a layout preview is open, which holds for both callers.
			return mLayoutPreview.write(writer);
		}
		finally
		{
			library.getConfig().getTranslationMappings().setLanguage(originalLang);
		}
	}

	/**
	 * Opens the translation resources screen preview for the given book
	 * collection, overlaying the page in view.
	 */
	private void openResourcesPreview(String bookCollectionId)
	{
		org.renvaren.app.lib.scripture.library.BookCollection bc =
			mContents.getAppLibrary().getBookCollection(bookCollectionId);
		// An unknown collection id leaves the page in view.
		if (bc != null)
		{
			// The return target is taken before showLinkedPage changes the linked-page state.
			mResourcesReturnToPage = mShowingLinkedPage && mPageBook != null;
			mResourcesLinkedFromScreen = mLinkedFromScreen;
			mResourcesBookCollection = bc;
			leaveBloomBook(); // the resources screen leads away from any Bloom book
			showLinkedPage(writeResourcesPreview(bc), mLinkedFromScreen);
		}
	}

	/**
	 * Closes the translation resources screen preview, returning to the page
	 * underneath it.
	 */
	private void closeResourcesPreview()
	{
		mResourcesBookCollection = null;
		// Returns to the chapter page only if one was in view when the resources screen opened and
		// is still known.
		if (mResourcesReturnToPage && mPageBookCollection != null && mPageBook != null)
		{
			// Returning to the Bible chapter page, but re-written with any
			// changes made in the resources screen.
			String htmlFilename = writeReferencePreview(
				new Reference(mPageBookCollection.getId(), mPageBook.getBookId(),
				mPageChapterNumber), mPageBookCollection, mPageBackLink);
			// Cleared first so that showLinkedPage sets the "from screen" state of the page
			// returned to.
			mShowingLinkedPage = false;
			showLinkedPage(htmlFilename, mResourcesLinkedFromScreen);
		}
		else if (isContentsViewer())
			showScreen(mScreenIndex);
		else
			showOwnScreen();
	}

	/**
	 * Gets the translation resources screen preview page.
	 */
	private String writeResourcesPreview(org.renvaren.app.lib.scripture.library.BookCollection bc)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)mContents.getSettings());
		writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
		writer.setPreviewSize(mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt()); // match body to the hosting preview's screen size
		// Passing 0, 0 leaves the font size and line height of the page itself, not the chapter
		// page's quick settings.
		writer.setViewerTextAppearance(0, 0, PhoneColorTheme.get()); // use its own font size
		String originalLang = library.getConfig().getTranslationMappings().getLanguage();
		try
		{
			library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
			return writer.exportResourceConfigPreviewAsHtml(bc);
		}
		finally
		{
			library.getConfig().getTranslationMappings().setLanguage(originalLang);
		}
	}

	/**
	 * Opens or closes the Compare versions screen (see
	 * {@link PhoneCompareVersionsHtml}), or shows a compared verse on its
	 * chapter page.
	 */
	private void followCompareVersionsLink(String link)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		if (link.startsWith("COMPARE-OPEN-"))
		{
			String[] parts = PhoneCompareVersionsHtml.getLinkParts(link,
				"COMPARE-OPEN-");
			org.renvaren.app.lib.scripture.library.BookCollection bc = (parts != null) ?
				library.getBookCollection(parts[0]) : null;
			int chapterNumber = (parts != null) ?
				StringUtils.parseToInt(parts[2], -1) : -1;
			java.util.List<String> ids = (parts != null) ?
				PhoneCompareVersionsHtml.getSelectedItemIds(parts[3]) : null;
			// The compare opens only for a known collection, a chapter above 0 and at least one
			// chosen item; otherwise the link is ignored.
			if (bc != null && chapterNumber > 0 && ids != null && !ids.isEmpty())
			{
				// Remember where to return when done comparing. Opening the
				// compare again keeps the same return point.
				if (mCompareReturn == null)
					mCompareReturn = captureReturnPoint();
				leaveBloomBook();
				showLinkedPage(writeCompareVersionsPreview(bc, parts[1],
					chapterNumber, ids), mLinkedFromScreen);
			}
		}
		else if (mCompareReturn != null)
		{
			if ("COMPARE-CLOSE".equals(link))
			{
				// Closing means going back to where the compare was started,
				// whether a chapter page or a screen.
				ReturnPoint returnPoint = mCompareReturn;
				mCompareReturn = null;
				// The return point is cleared before returning, so the compare counts as closed
				// even if the page can't be written.
				returnTo(returnPoint);
			}
			else
			{
				// Tapping a card's verse shows it on its chapter page, leaving
				// the compare.
				Reference ref = PhoneCompareVersionsHtml.getCardReference(link);
				org.renvaren.app.lib.scripture.library.BookCollection bc = (ref != null) ?
					library.getBookCollection(ref.getBookCollectionId()) : null;
				if (bc != null)
				{
					ReturnPoint returnPoint = mCompareReturn;
					mCompareReturn = null;
					mHighlightVerse = ref.getFromVerse();
					// The verse is highlighted only for this one page; the finally block restores
					// the defaults for pages written later.
					mHighlightVerseColored = false; // marked without color
					String htmlFilename;
					try
					{
						htmlFilename = writeReferencePreview(new Reference(
							bc.getId(), ref.getBookId(), ref.getChapterNumber()),
							bc, returnPoint.backLink);
					}
					finally
					{
						mHighlightVerse = 0;
						mHighlightVerseColored = true;
					}
					// Cleared first so that showLinkedPage sets the "from screen" state of the
					// verse page.
					mShowingLinkedPage = false;
					showLinkedPage(htmlFilename, returnPoint.linkedFromScreen);
				}
			}
		}
	}

	/**
	 * Gets the Compare versions screen's page for the given chapter, comparing
	 * the selected items.
	 */
	private String writeCompareVersionsPreview(org.renvaren.app.lib.scripture.library.BookCollection bc, String bookId,
		int chapterNumber, java.util.List<String> ids)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		HtmlFileWriter writer = buildChapterWriter(null);
		String originalLang = library.getConfig().getTranslationMappings().getLanguage();
		try
		{
			library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
			return writer.exportCompareVersionsPreviewAsHtml(bc, bookId,
				chapterNumber, ids);
		}
		finally
		{
			library.getConfig().getTranslationMappings().setLanguage(originalLang);
		}
	}

	/**
	 * Captures the current page or screen, so that "close" can return to where
	 * the Compare versions screen was opened.
	 */
	private ReturnPoint captureReturnPoint()
	{
		ReturnPoint result = new ReturnPoint();
		// A chapter page counts only while it is the linked page in view; otherwise the last
		// page's fields are kept but not used.
		result.toPage = mShowingLinkedPage && mPageBook != null;
		result.bookCollection = mPageBookCollection;
		result.book = mPageBook;
		result.chapterNumber = mPageChapterNumber;
		result.backLink = mPageBackLink;
		result.linkedFromScreen = mLinkedFromScreen;
		result.screenIndex = mScreenIndex;
		// The contents viewer always returns to a screen; another viewer does only if a contents
		// screen page is in view.
		result.toScreen = isContentsViewer() || isShowingContentsScreen();
		return result;
	}

	/**
	 * Indicates whether the viewer is currently showing a contents screen page.
	 */
	private boolean isShowingContentsScreen()
	{
		// A blank screen id from the location means the page is not a contents screen.
		return StringUtils.isNotBlank(HtmlFileWriter.getContentsScreenIdFromLocation(
			mViewer.getPageLocation()));
	}

	/**
	 * Returns to the place captured by captureReturnPoint(): a chapter page, a
	 * contents screen, or this viewer's own screen.
	 */
	private void returnTo(ReturnPoint returnPoint)
	{
		// A page is returned to only if both its collection and book are still known; otherwise a
		// screen or the viewer's own screen is shown.
		if (returnPoint.toPage && returnPoint.book != null && returnPoint.bookCollection != null)
		{
			String htmlFilename = writeReferencePreview(new Reference(
				returnPoint.bookCollection.getId(), returnPoint.book.getBookId(),
				returnPoint.chapterNumber), returnPoint.bookCollection,
				returnPoint.backLink);
			// Cleared first so that showLinkedPage sets the "from screen" state of the page
			// returned to.
			mShowingLinkedPage = false;
			showLinkedPage(htmlFilename, returnPoint.linkedFromScreen);
		}
		else if (returnPoint.toScreen)
			showScreen(returnPoint.screenIndex);
		else
			showOwnScreen();
	}

	/**
	 * Opens the preview's live Search screen, overlaying the page in view.
	 */
	private void openSearch()
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		if (!PhoneSearchHtml.isAvailable(library))
			mViewer.showNoPreviewMessage();
		else
		{
			// The return point is taken only when no search is open, so searching again keeps the
			// place the first search was opened from.
			if (mSearch == null)
			{
				mSearchReturnToPage = mShowingLinkedPage && mPageBook != null;
				mSearchReturnBookCollection = mPageBookCollection;
				mSearchReturnBook = mPageBook;
				mSearchReturnChapterNumber = mPageChapterNumber;
				mSearchReturnBackLink = mPageBackLink;
				mSearchReturnLinkedFromScreen = mLinkedFromScreen;
				mSearchReturnScreenIndex = mScreenIndex;
				mSearchReturnToScreen = isContentsViewer() || isShowingContentsScreen();
			}
			else
				mSearch.stopSearch(); // searching again replaces an active search
			leaveBloomBook(); // the search replaces the viewer's content
			mSearchShowingResult = false;
			mSearch = new PhoneSearchPreview(library, mContents.getSettings(), mViewer, buildSearchHost());
			// A new search always starts at the entry page, not at a result.
			showLinkedPage(mSearch.writeEntryPage(), mLinkedFromScreen);
		}
	}

	/**
	 * Handles a link on the Search screen: running a search, showing a result,
	 * going back to the results page, or closing the search.
	 */
	private void followSearchLink(String link)
	{
		if ("SEARCH-OPEN".equals(link))
			openSearch();
		else if (mSearch != null)
		{
			if ("SEARCH-BACK".equals(link))
			{
				// Back only applies while a result's chapter is in view; on other search pages it
				// does nothing.
				if (mSearchShowingResult)
				{
					mSearchShowingResult = false;
					showLinkedPage(mSearch.writeResultsPage(), mLinkedFromScreen);
				}
			}
			else if (!mSearchShowingResult)
			{
				if ("SEARCH-CLOSE".equals(link))
					leaveSearch();
				else if (link.startsWith("SEARCH-RUN-"))
				{
					String htmlFilename = mSearch.startSearch(link);
					if (StringUtils.isNotBlank(htmlFilename))
						loadPage(htmlFilename);
				}
				else if ("SEARCH-CANCEL".equals(link)
					|| "SEARCH-AGAIN".equals(link))
				{
					loadPage(mSearch.writeEntryPage());
				}
				else if (link.startsWith("SEARCH-RESULT-"))
					showSearchResult(mSearch.getResult(StringUtils.parseToInt(
						link.substring("SEARCH-RESULT-".length()), -1)));
			}
		}
	}

	/**
	 * Shows a search result's verse highlighted on its Bible chapter page.
	 */
	private void showSearchResult(org.renvaren.app.lib.scripture.library.SearchResult result)
	{
		if (result != null)
		{
			org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
			Reference ref = result.getReference();
			// A result without a collection id is looked up in the current collection.
			org.renvaren.app.lib.scripture.library.BookCollection bc = ref.hasBookCollectionId() ?
				library.getBookCollectionFromId(ref.getBookCollectionId()) :
				library.getCurrentBookCollection();
			if (bc != null)
			{
				// The verse is highlighted only for this page; the finally block clears it so
				// later pages are written without it.
				mHighlightVerse = ref.getFromVerse();
				String htmlFilename;
				try
				{
					htmlFilename = writeReferencePreview(new Reference(bc.getId(),
						ref.getBookId(), ref.getChapterNumber()), bc,
						"SEARCH-BACK");
				}
				finally
				{
					mHighlightVerse = 0;
				}
				// A result whose chapter can't be written leaves the results page in view.
				if (StringUtils.isNotBlank(htmlFilename))
				{
					mSearchShowingResult = true;
					showLinkedPage(htmlFilename, mLinkedFromScreen);
				}
			}
		}
	}

	/**
	 * Leaves the Search screen, returning to the page or screen underneath it.
	 */
	private void leaveSearch()
	{
		// Read before closeSearch, though closeSearch does not clear the return fields.
		boolean returnToPage = mSearchReturnToPage && mSearchReturnBook != null;
		closeSearch();
		if (returnToPage)
		{
			// The chapter page is re-written, so changes made while searching appear.
			String htmlFilename = writeReferencePreview(new Reference(
				mSearchReturnBookCollection.getId(), mSearchReturnBook.getBookId(),
				mSearchReturnChapterNumber), mSearchReturnBookCollection,
				mSearchReturnBackLink);
			// Cleared first so that showLinkedPage sets the "from screen" state of the page
			// returned to.
			mShowingLinkedPage = false;
			showLinkedPage(htmlFilename, mSearchReturnLinkedFromScreen);
		}
		else if (mSearchReturnToScreen)
			showScreen(mSearchReturnScreenIndex);
		else
			showOwnScreen();
	}

	/**
	 * Stops and discards the Search screen.
	 */
	private void closeSearch()
	{
		if (mSearch != null)
		{
			mSearch.stopSearch();
			mSearch = null;
		}
		// Cleared even with no search open.
		mSearchShowingResult = false;
	}

	/**
	 * Builds the host supplying the Search screen with preview pages, the
	 * display writer of a book collection, and content size.
	 */
	private PhoneSearchPreview.Host buildSearchHost()
	{
		return new PhoneSearchPreview.Host()
		{
			@Override
			public String write(java.util.function.Function<PhoneSearchHtml, String> view)
			{
				org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
				HtmlFileWriter writer = new HtmlFileWriter(library,
					(CommonReaderSettings)mContents.getSettings());
				writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
				writer.setPreviewSize(mContentMaxWidth.getAsInt(), mScreenHeight.getAsInt());
				// Passing 0, 0 leaves the font size and line height of the page itself.
				writer.setViewerTextAppearance(0, 0, PhoneColorTheme.get()); // use its own font size
				String originalLang = library.getConfig().getTranslationMappings().getLanguage();
				try
				{
					library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
					return writer.exportSearchPreviewAsHtml(view);
				}
				finally
				{
					library.getConfig().getTranslationMappings().setLanguage(originalLang);
				}
			}

			@Override
			public org.renvaren.app.lib.scripture.writer.DisplayWriter getDisplayWriter(
				org.renvaren.app.lib.scripture.library.BookCollection bc)
			{
				// A fresh writer each call, so the display writer uses the current settings.
				return new HtmlFileWriter(mContents.getAppLibrary(),
					(CommonReaderSettings)mContents.getSettings()).getSearchDisplayWriter(bc);
			}

			@Override
			public int getContentMaxWidth()
			{
				return mContentMaxWidth.getAsInt();
			}

			@Override
			public int getScreenHeight()
			{
				return mScreenHeight.getAsInt();
			}
		};
	}

	/**
	 * Shows the onboarding walkthrough screen at the given index. The first one
	 * is shown as a linked page over the page in view; later ones replace it.
	 */
	private void showOnboardingScreen(int screenIndex)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		org.renvaren.app.lib.common.onboarding.OnboardingScreens screens = library.getOnboardingScreens();
		// An index beyond the last screen does nothing, so Next on the last screen stays there.
		if (screenIndex >= 0 && screenIndex < screens.size())
		{
			HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)mContents.getSettings());
			writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
			writer.setPreviewSize(mContentMaxWidth.getAsInt(), mScreenHeight.getAsInt());
			String htmlFilename;
			String originalLang = library.getConfig().getTranslationMappings().getLanguage();
			try
			{
				library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
				htmlFilename = writer.exportOnboardingScreenAsHtml(screens.get(screenIndex), true);
			}
			finally
			{
				library.getConfig().getTranslationMappings().setLanguage(originalLang);
			}
			if (StringUtils.isNotBlank(htmlFilename))
			{
				// Only the first screen is shown as a linked page, so back from any screen returns
				// to the page under the walkthrough; later screens just replace it.
				if (mOnboardingIndex < 0)
					showLinkedPage(htmlFilename, false);
				else
					loadPage(htmlFilename);
				// Set only once a page was written, so a failed write leaves Next and Done acting
				// on the screen still in view.
				mOnboardingIndex = screenIndex;
			}
		}
	}

	/**
	 * Gets the Share App screen's page, with its back link returning to the
	 * screen it is shown over.
	 *
	 * @return the path of the HTML file to show
	 */
	private String writeShareAppPreview()
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)mContents.getSettings());
		writer.setLaunchViewer(false); // the preview page is a fixed HTML file, to show in the hosting preview
		writer.setPreviewSize(mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt()); // match body to the hosting preview's screen size
		String originalLang = library.getConfig().getTranslationMappings().getLanguage();
		try
		{
			library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
			String title = library.getConfig().getTranslationMappings().getTranslatedString(
				"Menu_Share_App");
			// An untranslated title falls back to "Share App".
			return writer.exportShareAppPreviewAsHtml(StringUtils.isNotBlank(title)
				? title : "Share App", "CONTENTS-BACK");
		}
		finally
		{
			library.getConfig().getTranslationMappings().setLanguage(originalLang);
		}
	}

	/**
	 * Shows the feed with the given id in the preview, once its page has been
	 * written for the preview's size.
	 */
	private void showFeed(String feedId, boolean fromScreen)
	{
		ContentsPanel.AsyncLinkPreviewProvider feeds = mContents.getFeedPreviewProvider();
		if (feeds != null && StringUtils.isNotBlank(feedId))
		{
			feeds.writePreview(feedId, mContentMaxWidth.getAsInt(),
				mScreenHeight.getAsInt(), filename -> {
				mFeedPageFilename = filename; // kept for the feed-back link
				showLinkedPage(filename, fromScreen);
			});
		}
	}

	/**
	 * Writes an image viewer page for the image with the given filename into
	 * the output image folder.
	 *
	 * @return the path of the HTML file to show
	 */
	private String writeImagePreview(String filename)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		// Written into the "image" folder under the package's HTML output folder.
		String destDir = org.renvaren.app.builder.common.utils.FileUtils.fileSep(
			mContents.getSettings().getBuildEnv().getHtmlOutputDir(),
			library.getPackageName(), "image");
		return new PhoneImageViewerHtml(library).writeHtmlFile(filename, destDir,
			"CONTENTS-BACK", mContentMaxWidth.getAsInt(),
			mScreenHeight.getAsInt());
	}

	/**
	 * Opens a website in the user's default browser.
	 */
	private static void openWebsite(String url)
	{
		if (StringUtils.isNotBlank(url))
		{
			String address = url.contains(":") ? url.trim() : "http://" + url.trim();
			try
			{
				org.renvaren.app.builder.common.utils.OsUtils.viewWebsite(address);
			}
			catch (IllegalArgumentException e)
			{
				// The website could not be opened; ignore.
			}
		}
	}

    /**
     * Gets the preview page for the current book. If there is no current book
     * in the current book collection, falls back to the first book of the
     * current book collection.
     *
     * @return the path of the HTML file to show
     */
    private String writeCurrentBookPreview()
    {
        String result = null;
        org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
        org.renvaren.app.lib.scripture.library.BookCollection bc = library.getCurrentBookCollection();
        org.renvaren.app.lib.scripture.library.Book book = library.getCurrentBook();
        // Don't open a current book from a different book collection.
        if (book != null && bc != null && bc.getBook(book.getBookId()) == null)
            book = null;
        if (book == null && bc != null && !bc.getBooks().isEmpty())
            book = bc.getBooks().get(0);
        if (book != null)
            result = writeReferencePreview(new Reference(bc.getId(), book.getBookId(), 0), bc, null);
        return result;
    }

	/**
	 * Gets the preview page for a reference, showing the referenced chapter of
	 * the book, the song list, a Bloom book, or a quiz for a quiz book.
	 *
	 * @param backLink the back link of the page
	 * @return the path of the HTML file to show
	 */
	private String writeReferencePreview(Reference reference,
		org.renvaren.app.lib.scripture.library.BookCollection preferredBookCollection, String backLink)
	{
		String result = null;
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		// The book is found in the preferred collection, or through the library when it is in
		// another collection.
		org.renvaren.app.lib.scripture.library.BookCollection bookCollection = library.getBookCollectionForBookId(
			preferredBookCollection, reference.getBookId());
		org.renvaren.app.lib.scripture.library.Book book = (bookCollection != null) ?
			bookCollection.getBook(reference.getBookId()) : null;
		int chapterNumber = reference.getChapterNumber();
		boolean isBloomBook = (book != null && book.isUsingBloomPlayer());
        // Load books not yet loaded (Bloom books are read by the Bloom player).
        if (book != null && !isBloomBook && !book.isLoaded())
        {
            new org.renvaren.app.builder.common.reader.books.BookManager(library, mContents.getSettings())
                .loadBookIfNotAlready(bookCollection, book);
        }
		// A song book reference with no chapter number shows the list of songs.
		boolean showSongList = (book != null && book.isSongBook()
			&& chapterNumber < 1);
		org.renvaren.app.lib.scripture.library.Chapter chapter = (book != null && !isBloomBook) ?
			book.getChapter(chapterNumber) : null;
		// A chapter <= 0 that is not found shows the first chapter or the
		// introduction.
		if (book != null && !isBloomBook && chapter == null && chapterNumber <= 0)
			chapter = book.getFirstChapterOrIntroduction();
        if (isBloomBook)
        {
            // Bloom books are shown by the Bloom player.
            result = showBloomBook(bookCollection, book);
        }
        else if (book != null && book.isQuizBook())
		{
			// A quiz book starts the quiz, with the given back link.
			result = startQuiz(bookCollection, book, backLink);
		}
		else if (book != null && (showSongList || chapter != null))
		{
			HtmlFileWriter writer = buildChapterWriter(backLink);
			String originalLang = library.getConfig().getTranslationMappings().getLanguage();
			try
			{
				library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
				result = showSongList ? writer.exportSongIndexToHtml(bookCollection, book)
					: writer.exportChapterToHtml(bookCollection, book, chapter);
			}
			finally
			{
				library.getConfig().getTranslationMappings().setLanguage(originalLang);
			}
			// The page state is updated only for chapter and song list pages; Bloom, quiz and
			// failed pages leave the last page's state as it was.
			mPageBookCollection = bookCollection;
			mPageBook = book;
			// chapter is only null here when the song list is shown.
			mPageChapterNumber = showSongList ? 0 : chapter.getChapterNumber();
			mPageBackLink = backLink;
		}
		return result;
	}

	/**
	 * Builds a writer for chapter pages, sized for the preview and using the
	 * page's text appearance and highlighted verse.
	 */
	private HtmlFileWriter buildChapterWriter(String backLink)
	{
		HtmlFileWriter writer = new HtmlFileWriter(mContents.getAppLibrary(),
			(CommonReaderSettings)mContents.getSettings());
		// The page is a fixed file shown in the hosting preview, with no top toolbar.
		writer.setLaunchViewer(false);
		writer.setTopHtmlToolbarDisplayed(false);
		writer.setViewerContentMaxWidth(mContentMaxWidth.getAsInt());
		writer.setViewerScreenHeight(mScreenHeight.getAsInt());
		writer.setViewerBackLink(backLink);
		writer.setViewerTextAppearance(mPageFontSize, mPageLineHeight, PhoneColorTheme.get());
		writer.setViewerHighlightVerse(mHighlightVerse, mHighlightVerseColored);
		// Cache busting makes a re-written chapter load afresh in the viewer.
		writer.setCacheBusting(true);
		return writer;
	}

	private boolean isShowingQuiz()
	{
		// Both are needed, since stopQuiz clears them separately.
		return mQuizPreview != null && mQuizBook != null;
	}

	/**
	 * Starts the quiz of a quiz book and gets its first page.
	 */
	private String startQuiz(org.renvaren.app.lib.scripture.library.BookCollection bc,
		org.renvaren.app.lib.scripture.library.Book book, String backLink)
	{
		// Any quiz already running is stopped first.
		stopQuiz();
		mQuizBook = book;
		mQuizBackLink = backLink;
		mQuizPreview = new org.renvaren.app.builder.common.reader.quiz.QuizPreview(
			mContents.getAppLibrary(), mContents.getSettings(),
			new org.renvaren.app.builder.common.reader.quiz.QuizPreview.Host()
		{
			@Override
			public void runJavaScript(String js)
			{
				mViewer.runJavaScriptLater(js);
			}

			@Override
			public void showQuizPage()
			{
				String htmlFilename = writeQuizPage();
				if (StringUtils.isNotBlank(htmlFilename))
					loadPage(htmlFilename);
			}

			@Override
			public void onAppOnlyAction(org.renvaren.app.builder.common.reader.quiz.QuizPreview.AppOnlyAction action)
			{
				showQuizAppOnlyAction(action);
			}
		});
		// The quiz starts from its first page.
		mQuizPreview.start(bc, book, 0);
		return writeQuizPage();
	}

	/**
	 * Gets the page for the quiz preview's current page (intro, question, or
	 * score), with the quiz's back link.
	 */
	private String writeQuizPage()
	{
		String result = null;
		if (isShowingQuiz())
		{
			org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
			HtmlFileWriter writer = buildChapterWriter(mQuizBackLink);
			String originalLang = library.getConfig().getTranslationMappings().getLanguage();
			try
			{
				library.getConfig().getTranslationMappings().setLanguage(mContents.getViewerLanguage());
				// Written in the viewer's language; the library's language is restored even if
				// writing fails.
				switch (mQuizPreview.getPage())
				{
					case INTRO:
						result = writer.exportQuizIntroPageToHtml(mQuizBook);
						break;
					case SCORE:
						// Score and question pages are written with the chosen answers applied.
						result = mQuizPreview.writeWithAnswersApplied(
							() -> writer.exportQuizScorePageToHtml(mQuizBook));
						break;
					default:
						org.renvaren.app.lib.scripture.quiz.QuizQuestion question = mQuizPreview.getCurrentQuestion();
						if (question != null)
						{
							result = mQuizPreview.writeWithAnswersApplied(
								() -> writer.exportQuizQuestionToHtml(mQuizBook, question));
						}
						break;
				}
			}
			finally
			{
				library.getConfig().getTranslationMappings().setLanguage(originalLang);
			}
		}
		return result;
	}

	/**
	 * Handles a quiz action that only works in the app: Contents returns to
	 * the first contents screen when there is one; otherwise a message is
	 * shown.
	 */
	private void showQuizAppOnlyAction(org.renvaren.app.builder.common.reader.quiz.QuizPreview.AppOnlyAction action)
	{
		org.renvaren.app.lib.scripture.contents.Contents contents = mContents.getContents();
		// Contents only returns to the screens when the app has a first screen; otherwise the
		// app-only message is shown.
		if (action == org.renvaren.app.builder.common.reader.quiz.QuizPreview.AppOnlyAction.CONTENTS
			&& contents != null && contents.getFirstScreen() != null)
		{
			stopQuiz();
			showContentsScreenFromNavigation("");
		}
		else
		{
			String messageId = (action
				== org.renvaren.app.builder.common.reader.quiz.QuizPreview.AppOnlyAction.NEXT_QUIZ) ?
				"Viewer_Quiz_Next_Quiz_Message" : "Viewer_Quiz_Contents_Message";
			javax.swing.JOptionPane.showMessageDialog(
				javax.swing.SwingUtilities.getWindowAncestor(mViewer),
				mContents.getInterfaceString(messageId),
				mContents.getSettings().getProgramName(),
				javax.swing.JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Serves a written document page's folder with a local web server and
	 * returns the URL to show. The server stops when another document is
	 * shown, or the page is left.
	 *
	 * @return the URL to show; null if the page could not be served
	 */
	private String serveDocumentPreview(String htmlFilename)
	{
		String result = null;
		if (StringUtils.isNotBlank(htmlFilename)
			&& org.renvaren.app.builder.common.utils.FileUtils.fileExists(htmlFilename))
		{
			// Only one document server runs at a time.
			stopDocumentServer();
			mDocumentServer = new org.renvaren.app.builder.common.utils.LocalWebServer(
				org.renvaren.app.builder.common.utils.FileUtils.getParentDirOfFile(htmlFilename));
			try
			{
				// Port 0 lets the system choose a free port.
				mDocumentServer.start(0);
				// A fresh query string makes the preview load the page afresh.
				result = mDocumentServer.getServerUrl() + "/"
					+ org.renvaren.app.builder.common.utils.FileUtils.filenameWithoutPath(htmlFilename)
					+ "?t=" + System.currentTimeMillis();
			}
			catch (java.io.IOException e)
			{
				// A server that could not start is stopped and dropped, and null is returned.
				stopDocumentServer();
			}
		}
		return result;
	}

	private void stopDocumentServer()
	{
		if (mDocumentServer != null)
		{
			mDocumentServer.stop();
			mDocumentServer = null;
		}
	}

	/**
	 * Stops any active quiz and discards its state.
	 */
	private void stopQuiz()
	{
		if (mQuizPreview != null)
		{
			mQuizPreview.stop();
			mQuizPreview = null;
		}
		mQuizBook = null;
	}

	/**
	 * Gets the book collection in which to find a contents item's reference:
	 * the one indicated by the reference, else the first one found among the
	 * item's target layout items, else the current book collection.
	 */
	private org.renvaren.app.lib.scripture.library.BookCollection getPreferredBookCollection(
		org.renvaren.app.lib.scripture.contents.ContentsItem item)
	{
		org.renvaren.app.lib.scripture.library.AppLibrary library = mContents.getAppLibrary();
		Reference ref = item.getReference();
		org.renvaren.app.lib.scripture.library.BookCollection result = null;
		if (ref.hasBookCollectionId())
			result = library.getBookCollectionFromId(ref.getBookCollectionId());
		if (result == null && item.hasTargetLayout())
		{
			for (org.renvaren.app.lib.scripture.config.LayoutItem layoutItem : item.getTargetLayout().getItems())
			{
				result = library.getBookCollectionFromId(layoutItem.getBookCollectionId());
				if (result != null)
					break;
			}
		}
		if (result == null)
			result = library.getCurrentBookCollection();
		return result;
	}

	/**
	 * Gets the Bloom player preview URL for a Bloom book, and sets the hosting
	 * phone preview to the book's orientation.
	 *
	 * @return the URL to show; blank or null if the book can't be shown
	 */
	private String showBloomBook(org.renvaren.app.lib.scripture.library.BookCollection bookCollection,
		org.renvaren.app.lib.scripture.library.Book book)
	{
		// The Bloom preview manager is made once and kept.
		if (mBloomPreview == null)
			mBloomPreview = new org.renvaren.app.builder.common.reader.books.BloomPreviewManager(mContents.getSettings());
		String result = mBloomPreview.getPreviewUrl(mContents.getAppLibrary(), bookCollection, book,
			mContentMaxWidth.getAsInt(), mScreenHeight.getAsInt());
        // Only a book that gives a URL is shown as a Bloom book.
        if (StringUtils.isNotBlank(result))
        {
            // Let the hosting phone size itself for the book's orientation.
	        mShowingBloomBook = true;
            mBloomPhone = getPhone();
            if (mBloomPhone != null)
                mBloomPhone.setLandscape(mBloomPreview.isLandscape());
        }
        return result;
	}

	/**
	 * Gets the phone preview that hosts this navigator's viewer: the hosting
	 * panel itself, or the enclosing phone preview, if any.
	 */
	private PhonePreviewPanel getPhone()
	{
		PhonePreviewPanel result = mContentsPreview;
		if (result == null)
			result = (PhonePreviewPanel)javax.swing.SwingUtilities.getAncestorOfClass(
				PhonePreviewPanel.class, mViewer);
		return result;
	}

	/**
	 * Leaves any Bloom book: stops the quiz and the document server, returns
	 * the phone preview to portrait, and stops the Bloom preview.
	 */
	void leaveBloomBook()
	{
		stopQuiz();
		stopDocumentServer();
        mShowingBloomBook = false;
        // The contents preview is always returned to portrait, even when no Bloom book was shown.
        if (mContentsPreview != null)
            mContentsPreview.setLandscape(false);
        if (mBloomPhone != null)
        {
            mBloomPhone.setLandscape(false);
            mBloomPhone = null;
        }
        // The Bloom preview manager is kept for the next book.
        if (mBloomPreview != null)
            mBloomPreview.stop();
    }

}
