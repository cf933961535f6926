/*
 * Edits one selected book through a tabbed Swing panel and previews it. updateTabs uses the book's
 * kind (audio-only, quiz, Bloom, HTML5 module, story, song, book tab and so on) and the
 * simple-view flag to decide which sub-panels appear, adds them in a fixed order, and records each
 * tab's position or -1. Later code compares the selected index with these positions, so a tab is
 * refreshed only when it is opened. update pushes the current book and collection into every
 * sub-panel while mPauseListeners is set, so the listeners that write control values back through
 * saveBook do nothing during the refresh. A Viewer shows generated HTML for one chapter, quiz
 * question or song index, and links clicked in it come back here to change chapter, book or phone
 * settings. The Book File tab reads the book's source text on a LoadFileThread, caches the lines,
 * and shows only those of the chosen chapter or page.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.DefaultFormatter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.AudioChangeListener;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.LeftRightSpinnerUI;
import org.renvaren.app.builder.common.components.ViewerWidthIcon;
import org.renvaren.app.builder.common.components.icons.OpenInNewIcon;
import org.renvaren.app.builder.common.components.icons.RefreshIcon;
import org.renvaren.app.builder.common.panel.AudioClipsPanel;
import org.renvaren.app.builder.common.panel.ChangesPanel;
import org.renvaren.app.builder.common.panel.FullScreenViewer;
import org.renvaren.app.builder.common.panel.PhoneColorTheme;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.aquifer.ResourceDatabaseWriter;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizard;
import org.renvaren.app.builder.common.reader.books.BloomPreviewManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.books.ChapterSelectorText;
import org.renvaren.app.builder.common.reader.components.BookTypeComboBox;
import org.renvaren.app.builder.common.reader.components.ChapterNumberPositionComboBox;
import org.renvaren.app.builder.common.reader.components.TabTypeComboBox;
import org.renvaren.app.builder.common.reader.dialog.BookNamesDialog;
import org.renvaren.app.builder.common.reader.quiz.QuizPreview;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTablePane;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSongFavorites;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneTextChoices;
import org.renvaren.app.builder.common.table.CharacterInventoryTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;

/**
 * Listens for audio table changes, audio sync progress and viewer events, so the sync panel, audio
 * table and ViewerPanel can all report back to this panel. Most methods work on mBook. Many of
 * them assume a book has been set through setBook before update is called.
 */
public class BookPanel extends BaseCommonReaderPanel implements AudioChangeListener,
											SyncListener, ViewerPanel.ViewerPanelListener {
	/**
	 * The book being edited. setBook replaces it, and nearly every update and save method reads it
	 * directly rather than taking it as a parameter.
	 */
	private Book mBook;
	/**
	 * Resolved lazily by getBookCollection from the library. setBook clears it, so a new book
	 * never reuses the previous book's collection.
	 */
	private BookCollection mBookCollection;
	// tabs
	private final JTabbedPane mBookTabs;
	// Book tab controls and info
	private JTextField txtBookId;
	private JTextField txtBookAbbrev;
	private JTextField txtBookName;
	private JTextField txtFilename;
	private JComboBox<String> cbxBookGroup;
	private JComboBox<String> cbxBookSubGroup;
	private BookTypeComboBox cbxBookType;
	/**
	 * A second book type selector that sits on the book-tab info panel. It is filled by the same
	 * updateBookTypeComboBox logic as cbxBookType.
	 */
	private BookTypeComboBox cbxBookTypeForBookTab;
	private JComboBox<String> cbxPortions;
	private JTextField txtPortions;
	private JComboBox<String> cbxChapterNumbers;
	private JComboBox<String> cbxReferenceUnderAudioImage;
	private JComboBox<String> cbxVerseNumbers;
	private ChapterNumberPositionComboBox cbxChapterNumPosition;
	private JComboBox<String> cbxBorder;
	private JComboBox<String> cbxBorderIntro;
	private JComboBox<String> cbxAudioGotoNextChapter;
	private JComboBox<String> cbxLockOrientation;
	private JComboBox<String> cbxBookFooter;
	/**
	 * Created only when the features panel is rebuilt for a book that is not a book tab. saveBook
	 * writes it only when it is non-null.
	 */
	private JComboBox<String> cbxShowInBookSelector;
	private JSpinner mSourceSpinner;
	private JSpinner mViewerSpinner;
	private JButton mViewerChapterSelectorButton;
	private JButton mViewerSongIndexButton;
	private JToggleButton mViewerPhoneWidthButton;
	private JToggleButton mViewerDesktopWidthButton;
	private JPanel mViewerWidthButtons;
	private JTextArea mFilePreview;
	/**
	 * The book whose source was last loaded into mFilePreview. Switching back to the Book File tab
	 * reloads only when this differs from mBook or no lines are cached.
	 */
	private Book mFilePreviewBook = null;
	/**
	 * Set while update or updateFeatures put values into controls. Each listener that calls
	 * saveBook, changeBookType, changeTabType or changeSelectedChapters checks it, so filling a
	 * control does not write back into the book.
	 */
	private boolean mPauseListeners = false;
	private BookChangeListener mBookChangeCallback = null;
	private AppNeedsLoadingListener mAppNeedsLoadingListener;
	/**
	 * The most recent loader thread. A running LoadFileThread stops appending once this no longer
	 * refers to it, so starting a new load silences the old one.
	 */
	private LoadFileThread mLoadingThread;
	/**
	 * The chapter (or story page) that the Book File tab filters the source text to. It follows
	 * mSourceSpinner and is reset to 1 by update.
	 */
	private int mPreviewChapter = 1;
	/**
	 * The chapter or question shown in the Viewer. Zero stands for the introduction page when the
	 * book or quiz has one, as the spinner minimum set in updateViewerNavigation shows.
	 */
	private int mViewerChapter = 1;
	/**
	 * True when the Viewer shows a song book's index instead of a song. setBook turns it on for
	 * song books and chapter selection turns it off.
	 */
	private boolean mViewerShowingSongIndex;
	/**
	 * Content width passed to the HTML writer and Bloom preview. The width buttons set it to 360
	 * or 800, and isViewerPhoneWidth treats 360 as phone width.
	 */
	private int mViewerContentMaxWidth = 360;
	private PhonePreviewNavigation mPreviewNavigation;
	/**
	 * Raised around programmatic spinner changes so the spinner's change listener does not treat
	 * them as user navigation and render the page twice.
	 */
	private boolean mUpdatingViewerNavigation = false;
	/**
	 * Source lines cached by LoadFileThread. Access goes through synchronized accessors because
	 * the loader thread and the Swing thread both use it. Null means the file must be read again.
	 */
	private List<String> mPreviewLines = null;
	private JCheckBox chkAfterChanges;
	private AudioTablePane mAudioTablePane;
	private final AudioClipsPanel mTabAudioClips;
	private final AudioSynchronizationPanel mTabAudioSync;
	private CharacterInventoryTablePane mCharsTablePane;
	private final BookAudioOnlyImagePanel mTabAudioOnlyImage;
	private final BookIllustrationsPanel mTabIllustrations;
	private final BookCoverPanel mTabEpubCover;
	private final BookHtmlPanel mTabHtml;
	private final BookFooterPanel mTabFooter;
	private final BookSongsPanel mTabSongBook;
	private final BookStoryPanel mTabStoryBook;
	private final BookTabsPanel mTabBookTabs;
	private final BookQuizQuestionsPanel mTabBookQuiz;
	private final BookQuizDisplayPanel mTabBookQuizDisplay;
	private final BookQuizAccessPanel mTabBookQuizAccess;
	private final ChangesPanel mTabChanges;
	private final JPanel mTabFeatures;			// features
	private final JPanel mTabBookNames;			// title, abbrev, etc.
	private final JPanel mTabBookTabInfo;		// the tab for this book
	private final BookStylesPanel mTabStyles;
	private final BookFontsPanel mTabFonts;
	private final JPanel mTabBookFile;			// book file tab
	private final JPanel mTabAudio;				// for adding audio files
	private final JPanel mTabCharacters;		// for viewing characters in book
	private float mFontSize = 0; // points; 0 means use default
	private JLabel lblAudioGotoNext;
	private JLabel mPageOrChapterLabel;
	private JLabel mViewerPageOrChapterLabel;
	/**
	 * False for books that bring their own navigation (HTML5 modules, Bloom player). In that case
	 * the Viewer's chapter label stays hidden whatever the toolbar width.
	 */
	private boolean mViewerHasChapters = true;
	/**
	 * Result of the last toolbar width check in updateViewerToolbarFits. It is combined with
	 * mViewerHasChapters to decide whether the chapter label shows.
	 */
	private boolean mViewerChapterLabelFits = true;
	private JLabel mViewerBloomVideoLabel;
	private JPanel mTabViewer;
	/**
	 * The mTabIndex fields hold each tab's position from the last rebuild in updateTabs, or -1
	 * when that tab is absent. They are compared with mBookTabs.getSelectedIndex to find out which
	 * tab is open.
	 */
	private int mTabIndexFeatures;
	private int mTabIndexQuiz;
	private int mTabIndexQuizDisplay;
	private int mTabIndexQuizAccess;
	private int mTabIndexAudio;
	private int mTabIndexAudioClips;
	private int mTabIndexAudioImage;
	private int mTabIndexAudioSync;
	private int mTabIndexBook;
	private int mTabIndexBookTab;
	private int mTabIndexChanges;
	private int mTabIndexChars;
	private int mTabIndexFonts;
	private int mTabIndexFooter;
	private int mTabIndexHtml;
	private int mTabIndexBookFile;
	private int mTabIndexStory;
	private int mTabIndexStyles;
	private int mTabIndexSongs;
	private int mTabIndexBookTabs;
	private int mTabIndexIllustrations;
	private PreviewBesideSettings mPreviewPlacement;
	private int mTabIndexEpubCover;
	private JRadioButton radAudioSingleFile;
	private JRadioButton radAudioFilePerPage;
	private JRadioButton radAudioFilePerPhrase;
	private JButton btnSourceExport;
	private JButton btnAddTimings;
	private Container mAudioTopPanel;
	private ImagePanel mAudioAlbumPicture;
	private JLabel mAudioAlbumFilenameLabel;
	private JLabel mAudioAlbumDimensionsTitle;
	private JLabel mAudioAlbumDimensionsLabel;
	private JButton mAudioAlbumImageButton;
	private JTextField mOriginalSource;
	private JTextField mProjectSource;
	private JLabel mStatusLabel;
	private ViewerPanel mBookViewer;
	private BloomPreviewManager mBloomPreviewManager;
	/**
	 * Last zoom applied to the viewer. updateViewerZoom calls setZoom only when the computed value
	 * differs from this.
	 */
	private double mViewerZoom = 1.0;
	private boolean mBloomLandscape = false;
	/**
	 * Set when a hidden Viewer drops its Bloom page or skips writing one. When the viewer is shown
	 * again, the hierarchy listener sees the flag and re-renders.
	 */
	private boolean mViewerPageCleared = false;
	/**
	 * Stays null until an AUDIO-ON or AUDIO-OFF link arrives from the viewer. It is passed
	 * unchanged to the HTML writer with the speed and repeat mode.
	 */
	private Boolean mViewerAudioOn = null;
	private double mViewerAudioSpeed = 1.0;
	private String mViewerAudioRepeatMode = null;
	private int mViewerAudioTimerMinutes = 0;
	/**
	 * Absolute end time in milliseconds for the audio sleep timer, or 0 when no timer is set.
	 * getViewerAudioTimerRemainingMs uses it to work out what is left.
	 */
	private long mViewerAudioTimerEndTime = 0;
	/**
	 * Asks the next generated page to start audio. writeBookHtmlFilesForViewer clears it right
	 * after passing it on, so it affects one page only.
	 */
	private boolean mViewerAudioAutoPlay = false;
	/**
	 * Viewer text size and line height chosen through TEXT-SIZE- and LINE-HEIGHT- links. 0 is the
	 * value used when nothing was chosen or a link failed to parse.
	 */
	private int mViewerFontSize = 0;
	private int mViewerLineHeight = 0;
	private QuizPreview mQuizPreview;
	private JLabel lblGroupInfo;
	private JLabel lblGroup;
	private JLabel lblSubGroup;
	private JLabel lblPortionsInfo;
	private JLabel lblPortionsChapters;
	private TabTypeComboBox cbxTabType;
	private JButton btnEditSource;
	private JButton btnUpdateFromSource;
	private JLabel lblProjectFileLastModified;
	private JLabel lblSourceFileLastModified;
	/**
	 * The font of the book name field captured on the first call to getFontForBookText. It is
	 * tried first on later calls, even after a custom font has replaced the field's font.
	 */
	private Font mDefaultFont;
	/**
	 * Suppresses the tab change listener while updateTabs adds tabs back one by one, so each
	 * addTab does not refresh a tab.
	 */
	private boolean mBuildingTabs = false; // set while update tabs calls JTabbedPane.removeAll()
	/**
	 * Marks the audio table as stale after update. Opening the Audio tab then refills it once and
	 * clears the flag.
	 */
	private boolean mAudioTabNeedsRefresh = true;
	/**
	 * Starts true. While true, updateTabs leaves out the Changes, Cover, Styles, Fonts and Tabs
	 * tabs.
	 */
	private boolean mSimpleView = true;

	/**
	 * Lower bound in points for the Book File preview font. Both the +/- buttons and the stored
	 * preference are checked against it.
	 */
	private static final float MIN_BOOK_SOURCE_FONT_SIZE = 7;
	private static final String PREFS_BOOK_SOURCE_FONT_SIZE = "prefs-book-source-font-size";

	/**
	 * Sub-panels are built before updateTabs, because updateTabs adds these same instances to
	 * mBookTabs. The Viewer tab is built only when the settings enable it. mTabViewer and
	 * mBookViewer must exist before PreviewBesideSettings is created.
	 */
	public BookPanel(CommonReaderSettings settings) {
		super(settings);
		setLayout(new BorderLayout());

		// create tabs
		mTabBookNames = buildBookInfoPanel();
		mTabBookTabInfo = buildBookTabInfoPanel();
		mTabHtml = new BookHtmlPanel(settings);
		mTabSongBook = new BookSongsPanel(settings);
		mTabStoryBook = new BookStoryPanel(settings);
		mTabBookFile = buildBookFilePanel();
		mTabBookTabs = new BookTabsPanel(settings);
		mTabBookQuiz = new BookQuizQuestionsPanel(settings);
		mTabBookQuizDisplay = new BookQuizDisplayPanel(settings);
		mTabBookQuizAccess = new BookQuizAccessPanel(settings);
		if (settings.isViewerEnabled())
			mTabViewer = buildViewerPanel();
		mTabFeatures = buildBookFeaturesPanel();
		mTabStyles = new BookStylesPanel(settings, StyleLevel.BOOK_LEVEL);
		mTabFonts = new BookFontsPanel(settings, StyleLevel.BOOK_LEVEL);
		mTabAudio = new JPanel();
		mTabAudio.setLayout(new BorderLayout());
		mTabAudioClips = new AudioClipsPanel(settings);
		mTabIllustrations = new BookIllustrationsPanel(settings);
		String moreInfo = getString("Changes_Book_Info");
		mTabChanges = new ChangesPanel(settings, false, moreInfo);
		// When the Changes tab edits find-and-replace rules, the cached Book File lines no longer
		// match the "after changes" text, so the cache is dropped.
		mTabChanges.setAppChangeListener(new AppChangeListener()
		{
			public void onChangesEdited(AppDefinition app)
			{
				setPreviewLines(null);
			}
		});
		mTabCharacters = new JPanel();
		mTabCharacters.setLayout(new BorderLayout());
		mTabAudioSync = new AudioSynchronizationPanel(settings, this);
		mTabEpubCover = new BookCoverPanel(settings);
		mTabFooter = new BookFooterPanel(settings);
		mTabAudioOnlyImage = new BookAudioOnlyImagePanel(settings);
		// Changing the audio-only image re-renders the preview only if it is on screen.
		mTabAudioOnlyImage.setImageChangeListener(this::scheduleViewerUpdateIfShown);

		mBookTabs = new JTabbedPane();
		mBookTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		updateTabs();
		add(mBookTabs, BorderLayout.CENTER);
		if (mTabViewer != null)
		{
			// PreviewBesideSettings places the Viewer beside the tabs. It is given updateViewerTab
			// as its render callback and an empty callback for open and close.
			mPreviewPlacement = new PreviewBesideSettings(this, mBookTabs, mTabViewer,
				mBookViewer, this::updateViewerTab, open -> {
				});
			mPreviewPlacement.setPreviewAvailable(isViewerTabNeeded(getBook()));
		}
		// Tab switches refresh the newly selected tab lazily. While mBuildingTabs is set, the
		// addTab calls made by updateTabs are ignored.
		mBookTabs.addChangeListener(e ->
		{
			if (!mBuildingTabs) {
				updateSelectedTabOnTabChange();
			}
		});

		// These run after updateTabs because they fill the Audio and Characters panels, and
		// buildAudioPanel creates mAudioTablePane, which later calls rely on.
		buildAudioPanel(mTabAudio);
		buildCharsPanel(mTabCharacters);
	}

	/**
	 * Refreshes only the tab the user just opened, found by matching the selected index with the
	 * indexes stored by updateTabs. Tabs not listed here are refreshed by update itself.
	 */
	private void updateSelectedTabOnTabChange() {
		int tabIndex = mBookTabs.getSelectedIndex();
		if (tabIndex == mTabIndexBookFile)
		{
			if (mBook != mFilePreviewBook || !hasPreviewLines()) // only reload when the book changed or nothing is loaded
				updateBookFile();
		}
		else if (tabIndex == mTabIndexFeatures)
		{
			updateFeaturesTab();
		}
		else if (tabIndex == mTabIndexStyles)
		{
			updateStylesTab();
		}
		else if (tabIndex == mTabIndexAudio)
		{
			// Reloads when update marked the table stale or the table has no rows, so an empty
			// table is retried each time the tab opens.
			if (mAudioTabNeedsRefresh || mAudioTablePane.isTableEmpty())
				updateAudioFilesTab();
		}
		else if (tabIndex == mTabIndexChars)
		{
			updateChars();
		}
		else if (tabIndex == mTabIndexStory)
		{
			updateStoryPageTab();
		}
	}

	/**
	 * Returns true only when a book is set, the viewer is enabled, and the viewer tab was built in
	 * the constructor.
	 */
	private boolean isViewerTabNeeded(Book book)
	{
		// The Viewer belongs beside the settings for any currently selected book whose formatted preview can be displayed.
		return book != null && getSettings().isViewerEnabled() && mTabViewer != null;
	}

	private boolean isViewerShown()
	{
		// True only when the placement helper exists and reports the preview as visible.
		return mPreviewPlacement != null && mPreviewPlacement.isPreviewShown();
	}

	/**
	 * Asks for a re-render whether or not the preview is showing. saveBook uses it after each
	 * edit.
	 */
	private void scheduleViewerUpdate()
	{
		if (mPreviewPlacement != null)
			mPreviewPlacement.scheduleUpdate();
	}

	/**
	 * Like scheduleViewerUpdate, but only re-renders when the preview is currently visible.
	 */
	private void scheduleViewerUpdateIfShown()
	{
		if (mPreviewPlacement != null)
			mPreviewPlacement.scheduleUpdateIfShown();
	}

	/**
	 * Works out which tabs the current book needs, then removes and re-adds all of them in display
	 * order, but only when a tab must appear or disappear. Each added tab gets the next index; an
	 * absent tab gets -1. For example, a quiz book that is not a book tab gets Book at 0, then
	 * Quiz Questions, Display and Access at 1, 2 and 3, then the other tabs it qualifies for.
	 */
	private void updateTabs() {
		int index = 0;
		Book book = getBook();
		boolean isAudioOnly = Book.isAudioOnly(book);
		boolean isHtml5Module = book != null && book.isHtml5Module();
		boolean isEncryptedBookSource = isEncryptedBookSourceBook(book);
		boolean needsAudioTab = book != null && !book.isUsingBloomPlayer() && !book.isQuizBook()
									&& !isHtml5Module;
		// Audio-only books get an Image tab beside their Audio tab. Quiz books get Audio Clips
		// instead of the Audio table.
		boolean needsAudioImageTab = isAudioOnly;
		boolean needsAudioClipsTab = Book.isQuizBook(book);
		boolean needsAudioSyncTab = book != null && !book.isUsingBloomPlayer() &&
															!isAudioOnly && !book.isQuizBook()
															&& !isHtml5Module;
		boolean needsBookTab = book != null && !book.isBookTab();
		boolean needsBookTabInfoTab = book != null && book.isBookTab();
		boolean needsChangesTab = !mSimpleView && book != null && !isEncryptedBookSource &&
															!book.isUsingBloomPlayer() &&
															!book.isAudioOnly() && !isHtml5Module;
		boolean needsCharsTab = book != null && !book.isUsingBloomPlayer() && !isAudioOnly
								&& !isHtml5Module;
		boolean needsEpubCoverTab = !mSimpleView && book != null && !book.isUsingBloomPlayer() && !isAudioOnly && !book.isQuizBook() && !book.isBookTab() && !isHtml5Module && !isEncryptedBookSource && !book.isPlanNotesBook();
		boolean needsFeaturesTab = book != null && !book.isUsingBloomPlayer() && !book.isPlanNotesBook();
		boolean needsBookFileTab = book != null && !isEncryptedBookSource && !isAudioOnly && !book.isBloomBook() && !isHtml5Module;
		boolean needsStoryTab = Book.isStoryBook(book);
		boolean needsStylesTab = !mSimpleView && book != null && !book.isUsingBloomPlayer() && !isAudioOnly && !isHtml5Module;
		boolean needsQuizTab = Book.isQuizBook(book);
		// Styles and Fonts are always shown or hidden together.
		boolean needsFontsTab = needsStylesTab; // any time we have styles, we need fonts
		boolean needsSongTab = Book.isSongBook(book);
		boolean needsIllustTab = book != null && canHaveBookSpecificIllustrations(book)
									&& !isHtml5Module;
		boolean needsFooterTab = book != null && book.hasFooter();
		boolean needsHtmlTab = book != null && book.hasAssociatedHtmlFiles();
		boolean needsTabsTab = !mSimpleView && book != null && !book.isBookTab() && !book.isBloomBook() && !book.isQuizBook() && !isHtml5Module && !book.isPlanNotesBook();
		boolean needsViewerTab = isViewerTabNeeded(book);

		// No tabs at all forces a build. Otherwise each call pairs a needs flag with the index
		// recorded at the last rebuild, so a mismatch for any tab triggers a full rebuild rather
		// than inserting or removing single tabs.
		boolean rebuildTabs = mBookTabs.getTabCount() == 0
			// check if any tab needs to be removed
			|| isTabRebuildNeeded(needsQuizTab, mTabIndexQuiz)
				|| isTabRebuildNeeded(needsQuizTab, mTabIndexQuizDisplay)
				|| isTabRebuildNeeded(needsQuizTab, mTabIndexQuizAccess)
				|| isTabRebuildNeeded(needsAudioTab, mTabIndexAudio)
				|| isTabRebuildNeeded(needsAudioClipsTab, mTabIndexAudioClips)
				|| isTabRebuildNeeded(needsAudioImageTab, mTabIndexAudioImage)
				|| isTabRebuildNeeded(needsAudioSyncTab, mTabIndexAudioSync)
				|| isTabRebuildNeeded(needsBookTab, mTabIndexBook)
				|| isTabRebuildNeeded(needsBookTabInfoTab, mTabIndexBookTab)
				|| isTabRebuildNeeded(needsChangesTab, mTabIndexChanges)
				|| isTabRebuildNeeded(needsCharsTab, mTabIndexChars)
				|| isTabRebuildNeeded(needsEpubCoverTab, mTabIndexEpubCover)
				|| isTabRebuildNeeded(needsFeaturesTab, mTabIndexFeatures)
				|| isTabRebuildNeeded(needsFontsTab, mTabIndexFonts)
				|| isTabRebuildNeeded(needsStylesTab, mTabIndexStyles)
				|| isTabRebuildNeeded(needsStoryTab, mTabIndexStory)
				|| isTabRebuildNeeded(needsSongTab, mTabIndexSongs)
				|| isTabRebuildNeeded(needsBookFileTab, mTabIndexBookFile)
				|| isTabRebuildNeeded(needsIllustTab, mTabIndexIllustrations)
				|| isTabRebuildNeeded(needsFooterTab, mTabIndexFooter)
				|| isTabRebuildNeeded(needsTabsTab, mTabIndexBookTabs)
				|| isTabRebuildNeeded(needsHtmlTab, mTabIndexHtml);

		if (rebuildTabs)
		{
			// All tabs are removed and re-added so that the stored indexes stay consecutive and
			// match the display order below.
			mBookTabs.removeAll();

			mBuildingTabs = true;
			// add tabs that are needed in the order that they should appear

			if (needsBookTab)
			{
				mBookTabs.addTab(getString("Book"), mTabBookNames);
				mTabIndexBook = index++;
			}
			else
				mTabIndexBook = -1;

			if (needsQuizTab)
			{
				mBookTabs.addTab(getString("Quiz_Questions"), mTabBookQuiz);
				mTabIndexQuiz = index++;
				mBookTabs.addTab(getString("Quiz_Display"), mTabBookQuizDisplay);
				mTabIndexQuizDisplay = index++;
				mBookTabs.addTab(getString("Quiz_Access"), mTabBookQuizAccess);
				mTabIndexQuizAccess = index++;
			}
			else
			{
				mTabIndexQuiz = -1;
				mTabIndexQuizDisplay = -1;
				mTabIndexQuizAccess = -1;
			}

			if (needsBookTabInfoTab)
			{
				mBookTabs.addTab(getString("Book_Tab"), mTabBookTabInfo);
				mTabIndexBookTab = index++;
			}
			else
				mTabIndexBookTab = -1;

			// Audio-only books show Audio and Image near the front, right after the book
			// information tabs. Other books get the Audio tab later, after Features and Footer.
			if (isAudioOnly)
			{
				mBookTabs.addTab(getString("Book_Tab_Audio"), mTabAudio);
				mTabIndexAudio = index++;
				mBookTabs.addTab(getString("Image"), mTabAudioOnlyImage);
				mTabIndexAudioImage = index++;
			}
			else
			{
				mTabIndexAudio = -1;
				mTabIndexAudioImage = -1;
			}

			if (needsStoryTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Story_Pages"), mTabStoryBook);
				mTabIndexStory = index++;
			}
			else
				mTabIndexStory = -1;

			if (needsSongTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Song_Book"), mTabSongBook);
				mTabIndexSongs = index++;
			}
			else
				mTabIndexSongs = -1;

			if (needsHtmlTab)
			{
				mBookTabs.addTab(getString("Book_Tab_HTML_Files"), mTabHtml);
				mTabIndexHtml = index++;
			}
			else
				mTabIndexHtml = -1;

			if (needsAudioClipsTab)
			{
				mBookTabs.addTab(getString("Audio_Clips"), mTabAudioClips);
				mTabIndexAudioClips = index++;
			}
			else
				mTabIndexAudioClips = -1;

			if (needsIllustTab)
			{
				mBookTabs.addTab(getString("Images_Illustrations"), mTabIllustrations);
				mTabIndexIllustrations = index++;
			}
			else
				mTabIndexIllustrations = -1;

			if (needsStylesTab)
			{
				mBookTabs.addTab(getString("Styles"), mTabStyles);
				mTabIndexStyles = index++;
			}
			else
				mTabIndexStyles = -1;

			if (needsFontsTab)
			{
				mBookTabs.addTab(getString("Fonts"), mTabFonts);
				mTabIndexFonts = index++;
			}
			else
				mTabIndexFonts = -1;

			if (needsFeaturesTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Features"), mTabFeatures);
				mTabIndexFeatures = index++;
			}
			else
				mTabIndexFeatures = -1;

			if (needsFooterTab)
			{
				mBookTabs.addTab(getString("Book_Collection_Tab_Footer"), mTabFooter);
				mTabIndexFooter = index++;
			}
			else
				mTabIndexFooter = -1;

			// Skipped for audio-only books so that the index assigned at the top of the list is
			// not overwritten.
			if (!isAudioOnly)
			{
				if (needsAudioTab)
				{
					mBookTabs.addTab(getString("Book_Tab_Audio"), mTabAudio);
					mTabIndexAudio = index++;
				}
				else
					mTabIndexAudio = -1;
			}

			if (needsAudioSyncTab)
			{
				mBookTabs.addTab(getString("Book_Collection_Tab_Audio_Sync"), mTabAudioSync);
				mTabIndexAudioSync = index++;
			}
			else
				mTabIndexAudioSync = -1;

			if (needsTabsTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Tabs"), mTabBookTabs);
				mTabIndexBookTabs = index++;
			}
			else
				mTabIndexBookTabs = -1;

			if (needsEpubCoverTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Cover"), mTabEpubCover);
				mTabIndexEpubCover = index++;
			}
			else
				mTabIndexEpubCover = -1;

			if (needsChangesTab)
			{
				mBookTabs.addTab(getString("Changes"), mTabChanges);
				mTabIndexChanges = index++;
			}
			else
				mTabIndexChanges = -1;

			if (needsCharsTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Characters"), mTabCharacters);
				mTabIndexChars = index++;
			}
			else
				mTabIndexChars = -1;

			if (needsBookFileTab)
			{
				mBookTabs.addTab(getString("Book_Tab_Book_File"), mTabBookFile);
				mTabIndexBookFile = index++;
			}
			else
				mTabIndexBookFile = -1;

			mBuildingTabs = false;
		}

		// Preview availability is updated on every call, even when no tabs were rebuilt, since the
		// viewer may be needed once a book is set.
		if (mPreviewPlacement != null)
			mPreviewPlacement.setPreviewAvailable(needsViewerTab);
	}

	/**
	 * Quiz books, DOCX sources and HTML sources that do not use the Bloom player can have their
	 * own illustrations.
	 */
	private boolean canHaveBookSpecificIllustrations(Book book) {
		return book.isQuizBook() ||
			book.getBookSourceType() == BookSourceType.DOCX ||
			(book.getBookSourceType() == BookSourceType.HTML && !book.isUsingBloomPlayer());
	}

	/**
	 * Checks both the project book filename and the original source path, so a book counts as
	 * encrypted if either one is an encrypted source file.
	 */
	private boolean isEncryptedBookSourceBook(Book book) {
		return (book != null && (BookManager.isEncryptedBookSourceFile(book.getFilename()) ||
			BookManager.isEncryptedBookSourceFile(book.getSourcePath())));
	}

	/**
	 * Builds the Book tab controls. FormLayout constraints read "column, row, column span, row
	 * span". Editing the name, abbreviation, group or sub-group text calls saveBook. The type and
	 * portions controls go through their own change methods.
	 */
	private JPanel buildBookInfoPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 70dlu, 170dlu, 6dlu, 10dlu:grow, 6dlu, 60dlu, 12dlu",
				"12dlu, 15dlu, 2dlu, 15dlu, 8dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);

		SimpleDocumentListener listener = (e) -> saveBook();

		ActionListener changeBookTypeListener = (e) ->
		{
			changeBookType();
		};

		ActionListener changePortionsActionListener = (e) ->
		{
			changeSelectedChapters();
		};

		SimpleDocumentListener changePortionsDocListener = (e) ->
		{
			changeSelectedChapters();
		};

		JLabel lblBookId = this.buildLabel(getString("Book_Id"));
		panel.add(lblBookId, "2, 2, 1, 1");
		txtBookId = new JTextField();
		panel.add(txtBookId, "3, 2, 1, 1");
		txtBookId.setEditable(false);

		JLabel lblFilename = this.buildLabel(getString("Filename"));
		panel.add(lblFilename, "2, 4, 1, 1");
		txtFilename = new JTextField();
		panel.add(txtFilename, "3, 4, 3, 1");
		txtFilename.setEditable(false);

		JLabel lblTitle = this.buildLabel(getString("Book_Name"));
		panel.add(lblTitle, "2, 6, 1, 1");
		txtBookName = new JTextField();
		panel.add(txtBookName, "3, 6, 3, 1");
		txtBookName.getDocument().addDocumentListener(listener);
		JButton btnBookNameMore = new JButton();
		btnBookNameMore.setText(getString("Book_Name_More"));
		btnBookNameMore.addActionListener(e -> showMoreBookNames());
		panel.add(btnBookNameMore, "7, 6, 1, 1");

		JLabel lblAbbrev = this.buildLabel(getString("Book_Abbreviation"));
		panel.add(lblAbbrev, "2, 8, 1, 1");
		txtBookAbbrev = new JTextField();
		panel.add(txtBookAbbrev, "3, 8, 1, 1");
		txtBookAbbrev.getDocument().addDocumentListener(listener);

		JLabel lblType = this.buildLabel(getString("Book_Type"));
		panel.add(lblType, "2, 10, 1, 1");
		cbxBookType = new BookTypeComboBox();
		cbxBookType.addActionListener(changeBookTypeListener);
		panel.add(cbxBookType, "3, 10, 1, 1");

		// SAB settings join two info strings and also get the sub-group row below.
		String label;
		if (getSettings().isSab())
			label = getString("Book_Group_Info_1") + " " + getString("Book_Group_Info_2");
		else
			label = getString("Book_Group_Info");
		lblGroupInfo = this.buildMultiLineLabel(label);
		panel.add(lblGroupInfo, "2, 12, 6, 1");
		lblGroup = this.buildLabel(getString("Book_Group"));
		panel.add(lblGroup, "2, 14, 1, 1");
		cbxBookGroup = new JComboBox<String>();
		// The group combos are editable. The listener is attached to the editor's text field, so
		// each keystroke saves the typed group, not only a pick from the list.
		cbxBookGroup.setEditable(true);
		panel.add(cbxBookGroup, "3, 14, 1, 1");
		JTextField tf = (JTextField) cbxBookGroup.getEditor().getEditorComponent();
		tf.getDocument().addDocumentListener(listener);

		if (getSettings().isSab())
		{
			lblSubGroup = this.buildLabel(getString("Book_Sub_Group"));
			panel.add(lblSubGroup, "2, 16, 1, 1");
			cbxBookSubGroup = new JComboBox<String>();
			cbxBookSubGroup.setEditable(true);
			panel.add(cbxBookSubGroup, "3, 16, 1, 1");
			JTextField tf2 = (JTextField) cbxBookSubGroup.getEditor().getEditorComponent();
			tf2.getDocument().addDocumentListener(listener);
		}
		
		lblPortionsInfo = this.buildMultiLineLabel(getString("Book_Portions_Info"));
		panel.add(lblPortionsInfo, "2, 18, 6, 1");
		lblPortionsChapters = this.buildLabel(getString("Book_Portions"));
		panel.add(lblPortionsChapters, "2, 20, 1, 1");
		cbxPortions = new JComboBox<String>();
		cbxPortions.addItem(getString("Book_Portions_All"));
		cbxPortions.addItem(getString("Book_Portions_Selected"));
		cbxPortions.addActionListener(changePortionsActionListener);
		panel.add(cbxPortions, "3, 20, 1, 1");
		txtPortions = new JTextField();
		panel.add(txtPortions, "5, 20, 3, 1");
		txtPortions.getDocument().addDocumentListener(changePortionsDocListener);

		return panel;
	}

	/**
	 * Hides group controls for plan notes books and portion controls for book kinds that cannot be
	 * split into portions. For audio-only books, portions are allowed only for Bible books, and
	 * the info label is switched to its audio-only wording.
	 */
	private void enableDisableControlsOnBookTab()
	{
		if (mBook != null)
		{
			// can assign book groups if the book is not a plan notes book
			boolean allowGroups = !mBook.isPlanNotesBook();

			// can't assign portions if the book type is Plan Notes, or the book is HTML content,
			//     or it is a Quiz, or it is a Bloom book
			boolean allowPortions = !mBook.isPlanNotesBook() && !mBook.isContentFormatHtml()
									&& !mBook.isQuizBook() && !mBook.isBloomBook();

			if (mBook.isAudioOnly()) // audio-only books allow portions only if they are Bible books
			{
				if (mBook.isBibleBook())
					updateMultiLineLabel(lblPortionsInfo, getString("Book_Portions_Info_Audio_Only"));
				else
					allowPortions = false;
			}
			else
			{
				updateMultiLineLabel(lblPortionsInfo, getString("Book_Portions_Info"));
			}
			lblGroupInfo.setVisible(allowGroups);
			lblGroup.setVisible(allowGroups);
			cbxBookGroup.setVisible(allowGroups);
			if (lblSubGroup != null)
				lblSubGroup.setVisible(allowGroups);
			if (cbxBookSubGroup != null)
				cbxBookSubGroup.setVisible(allowGroups);
			lblPortionsInfo.setVisible(allowPortions);
			lblPortionsChapters.setVisible(allowPortions);
			cbxPortions.setVisible(allowPortions);
			txtPortions.setVisible(allowPortions);
		}
	}

	/**
	 * Opens a dialog for the book's other names, built on the library, book and settings.
	 */
	private void showMoreBookNames()
	{
		BookNamesDialog dlg = new BookNamesDialog(getRootWindow(), getLibrary(), mBook, getSettings());
		dlg.setVisible(true);
	}

	/**
	 * Stores the chosen tab type on the book. Blank ids are ignored. The name-edited callback is
	 * reused to tell the owner that the book's listing changed.
	 */
	private void changeTabType()
	{
		if (getLibrary() != null && mBook != null && !mPauseListeners)
		{
			String tabTypeId = cbxTabType.getSelectedTabTypeId();
			if (StringUtils.isNotBlank(tabTypeId))
			{
				mBook.setTabTypeId(tabTypeId);
				if (mBookChangeCallback != null)
					mBookChangeCallback.onBookNameEdited(mBook);
			}
		}
	}

	/**
	 * Applies a new book type only when it differs from the current one. It clears cached book
	 * data so the book reloads under the new type. For a Bloom book, it either converts the book
	 * to a picture story or deletes the generated "psb" folder and clears the associated HTML
	 * list. It then marks the library modified and runs update, which rebuilds the tabs for the
	 * new type.
	 */
	private void changeBookType()
	{
		if (getLibrary() != null && mBook != null && !mPauseListeners)
		{
			BookType currentBookType = mBook.getBookType();
			BookType selectedBookType = cbxBookType.getSelectedBookType();
			if (currentBookType != selectedBookType)
			{
				mBook.setBookType(cbxBookType.getSelectedBookType());
				// if the book has info cached, clear some of it...
				mBook.clearForReload();
				if (mBook.isBloomBook())
				{
					if (mBook.isStoryBook())
					{
						getBookManager().convertBloomBookToPictureStoryBook(getBookCollection(), mBook);
					}
					else
					{
						String bookDir = CommonReaderFileManager.getAppBookDir(getBookCollection(), mBook, getLibrary().getDataDir());
						String psbDir = FileUtils.fileSep(bookDir, "psb");
						FileUtils.deleteFolder(psbDir);
						// reset associated html files so new psb files are used
						mBook.getAssociatedHtmlFiles().clear();
					}
				}
				getLibrary().setModified(true);
				update();
			}
		}
	}

	/**
	 * Portions index 0 means all chapters and index 1 means a chosen list. With index 0 the stored
	 * portions become an empty string. With index 1 the trimmed text is stored, for example "1-3,
	 * 5" as typed.
	 */
	private void changeSelectedChapters()
	{
		if (!mPauseListeners)
		{
			boolean hasSelectedChapters = (cbxPortions.getSelectedIndex() > 0);
			txtPortions.setVisible(hasSelectedChapters);
			mBook.setPortions(hasSelectedChapters ? txtPortions.getText().trim() : "");
			mBook.clearForReload();	// if the book has info cached, clear some of it...
			getLibrary().setModified();
		}
	}

	/**
	 * Panel shown instead of the Book tab for book-tab books: a tab type selector and a book type
	 * selector, each saving through its own change method.
	 */
	private JPanel buildBookTabInfoPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 70dlu, 170dlu, 6dlu, 10dlu:grow, 6dlu, 60dlu, 12dlu",
				"20dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout);
		ActionListener changeTabTypeListener = (e) -> changeTabType();
		ActionListener changeBookTypeListener = (e) -> changeBookType();

		JLabel lbl = this.buildLabel(getString("Tab_Type"));
		panel.add(lbl, "2, 4, 1, 1");
		cbxTabType = new TabTypeComboBox();
		cbxTabType.addActionListener(changeTabTypeListener);
		panel.add(cbxTabType, "3, 4, 1, 1");

		lbl = this.buildLabel(getString("Book_Type"));
		panel.add(lbl, "2, 6, 1, 1");
		cbxBookTypeForBookTab = new BookTypeComboBox();
		cbxBookTypeForBookTab.addActionListener(changeBookTypeListener);
		panel.add(cbxBookTypeForBookTab, "3, 6, 1, 1");

		return panel;
	}

	/**
	 * Builds the Book File tab: a chapter spinner, an "after changes" option, font size buttons,
	 * project and original source paths with their modification times, and source action buttons
	 * above a read-only, word-wrapped text area.
	 */
	private JPanel buildBookFilePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// top panel with buttons
		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 40dlu, 40dlu, 12dlu, 10dlu:grow, 6dlu, 20dlu, 30dlu, 3dlu, 30dlu, 3dlu",
				"6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
		formPanel.setLayout(layout);
		topPanel.add(formPanel, BorderLayout.CENTER);

		mPageOrChapterLabel = new JLabel(getString("Chapter"));
		formPanel.add(mPageOrChapterLabel, "2, 2, 1, 1");

		// Chapters run from 1 to 5000. Committing on each valid edit makes typed numbers fire the
		// change listener at once, without pressing Enter.
		SpinnerModel sm = new SpinnerNumberModel(1, 1, 5000, 1);
		mSourceSpinner = new JSpinner(sm);
		mSourceSpinner.setUI(new LeftRightSpinnerUI());
		formPanel.add(mSourceSpinner, "3, 2, 1, 1");
		JComponent comp = mSourceSpinner.getEditor();
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
		formatter.setCommitsOnValidEdit(true);
		// Each spinner change reloads the preview. Cached lines are reused, so only the chapter
		// filter is run again.
		mSourceSpinner.addChangeListener((e) ->
		{
			mPreviewChapter = (int) mSourceSpinner.getValue();
			updateBookFile();
		});

		chkAfterChanges = new JCheckBox(getString("Book_Source_Show_After_Changes"), false);
		formPanel.add(chkAfterChanges, "5, 2, 1, 1");
		// The cached lines hold either the raw or the changed text, so toggling this option must
		// drop them before reloading.
		chkAfterChanges.addActionListener((arg0) ->
		{
			setPreviewLines(null);
			updateBookFile();
		});

		// Decrease font size button
		JButton btnDecreaseFont = new JButton();
		// An en dash is used as the minus label so it matches the width of the "+" button.
		btnDecreaseFont.setText("\u2013");
		btnDecreaseFont.addActionListener((e) ->
		{
			Font font = mFilePreview.getFont();
			// Font sizes move in whole points from the current integer size. changeFontSize
			// ignores any result below 7.
			float newSize = font.getSize() - 1;
			changeFontSize(font, newSize);
		});
		formPanel.add(btnDecreaseFont, "8, 2, 1, 1");

		// Increase font size button
		JButton btnIncreaseFont = new JButton();
		btnIncreaseFont.setText("+");
		btnIncreaseFont.addActionListener((e) ->
		{
			Font font = mFilePreview.getFont();
			float newSize = font.getSize() + 1;
			changeFontSize(font, newSize);
		});
		formPanel.add(btnIncreaseFont, "10, 2, 1, 1");

		// Set up from preferences
		float fontSize = getSettings().getFloatPreference(PREFS_BOOK_SOURCE_FONT_SIZE, 0);
		if (fontSize >= MIN_BOOK_SOURCE_FONT_SIZE)
			mFontSize = fontSize;

		JLabel lbl = buildLabel(getString("Book_Source_Project_Source"));
		formPanel.add(lbl, "2, 4, 1, 1");
		mProjectSource = new JTextField();
		formPanel.add(mProjectSource, "3, 4, 3, 1");
		mProjectSource.setEditable(false);
		lblProjectFileLastModified = buildLabel("");
		formPanel.add(lblProjectFileLastModified, "7, 4, 4, 1");

		lbl = buildLabel(getString("Book_Source_Original_Source"));
		formPanel.add(lbl, "2, 6, 1, 1");
		mOriginalSource = new JTextField();
		formPanel.add(mOriginalSource, "3, 6, 3, 1");
		mOriginalSource.setEditable(false);
		lblSourceFileLastModified = buildLabel("");
		formPanel.add(lblSourceFileLastModified, "7, 6, 4, 1");

		JPanel buttonsPanel = new JPanel();
		// Dialog-unit borders keep the buttons lined up with the form fields above them.
		buttonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(2), dialogUnitXToPixels(6),
							0, 0));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		btnEditSource = new JButton(getString("Book_Source_Edit_Original_Source"));
		btnEditSource.addActionListener(e -> editOriginalSource());
		buttonsPanel.add(btnEditSource);
		btnUpdateFromSource = new JButton();
		btnUpdateFromSource.setText(getString("Book_Collection_Update_From_Source"));
		btnUpdateFromSource.addActionListener(e -> updateFromOriginalSource());
		buttonsPanel.add(btnUpdateFromSource);
		btnSourceExport = new JButton();
		btnSourceExport.setText(getString("Book_Source_Export_As_Text_File"));
		btnSourceExport.addActionListener(e -> exportSource());
		buttonsPanel.add(btnSourceExport);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);

		panel.add(topPanel, BorderLayout.NORTH);

		// book text preview area
		mFilePreview = new JTextArea();
		mFilePreview.setEditable(false);
		mFilePreview.setLineWrap(true);
		mFilePreview.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(mFilePreview);
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(1),
			dialogUnitXToPixels(3), dialogUnitYToPixels(3), dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Opens the original source outside the program. A .docx file is opened for editing, any other
	 * extension is viewed as text, and a file with no extension is left alone. Encrypted or
	 * missing sources return at once.
	 */
	private void editOriginalSource()
	{
		String sourceFilename = getBook().getSourcePath();
		if (BookManager.isEncryptedBookSourceFile(sourceFilename) || !FileUtils.fileExists(sourceFilename))
			return;
		String ext = FileUtils.getFilenameExt(sourceFilename);
		if (StringUtils.isNotBlank(ext))
		{
			if (ext.equalsIgnoreCase("docx"))
			{
				FileUtils.editFile(sourceFilename);
			}
			else
			{
				FileUtils.viewTextFile(sourceFilename);
			}
		}
	}

	private void updateFromOriginalSource()
	{
		// A fresh BookManager re-imports the book from its source and lists each file it rewrote
		// in updatedFiles.
		BookManager bkMgr = new BookManager(getLibrary(), getSettings());
		if (mBook != null)
		{
			List<String> updatedFiles = new ArrayList<>();
			bkMgr.updateBookFromSource(getBookCollection(), mBook, updatedFiles);
			bkMgr.showUpdatedBookFilesMessage(this, updatedFiles);
			// The preview is reloaded only if something was rewritten, and the cache is dropped
			// first so the new file is read.
			if (!updatedFiles.isEmpty())
			{
				setPreviewLines(null);
				updateBookFile();
			}
		}
	}

	/**
	 * Exports the book's project file as plain text. The user picks a destination, the file is
	 * converted into the temporary books folder with processBookFileToGetFormatForApp, and the
	 * result is copied to that destination. Encrypted sources return before any dialog opens.
	 */
	private void exportSource()
	{
		String srcFilename = CommonReaderFileManager.getFullBookFilename(getBookCollection(), mBook,
				getLibrary().getDataDir());
		if (BookManager.isEncryptedBookSourceFile(srcFilename))
			return;
		String startDir = getSettings().getDefaultFolder("books");
		// A missing default folder falls back to an empty path for the chooser.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		// The suggested name is the project file's name with its path and extension removed, plus
		// ".txt".
		fileChooser.setSelectedFile(new File(FileUtils.filenameWithoutPathAndExt(srcFilename) + ".txt"));
		String title = getString("Book_Source_Export_As_Text_File");
		// The dialog title reuses the button text without its trailing ellipsis.
		fileChooser.setDialogTitle(title.replace("...", ""));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Text File", "txt");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);

		int returnVal = fileChooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String destFilename = fileChooser.getSelectedFile().getPath();
			String ext = FileUtils.getFilenameExt(destFilename);
			// A name typed without an extension gets ".txt". A name with any other extension is
			// kept as typed.
			if (StringUtils.isBlank(ext))
				destFilename += ".txt";
			FileUtils.makeDirectories(FileUtils.filePath(destFilename));
			String tempFilename = getBookManager().processBookFileToGetFormatForApp(getBookCollection(), mBook,
					srcFilename, CommonReaderFileManager.getTempBooksDir(), null);
			// Nothing is copied if the conversion returned a blank name.
			if (StringUtils.isNotBlank(tempFilename))
				FileUtils.copy(tempFilename, destFilename);
		}
	}

	/**
	 * Applies and stores a preview font size. Sizes below MIN_BOOK_SOURCE_FONT_SIZE are ignored,
	 * so pressing minus at 7 pt leaves 7 pt.
	 */
	private void changeFontSize(Font font, float newSize)
	{
		if (newSize >= MIN_BOOK_SOURCE_FONT_SIZE)
		{
			Font newFont = font.deriveFont(newSize);
			mFilePreview.setFont(newFont);
			mFontSize = newSize;
			getSettings().setPreference(PREFS_BOOK_SOURCE_FONT_SIZE, mFontSize);
		}
	}

	/**
	 * Builds the Viewer tab: a toolbar with width toggles, chapter label, spinner, chapter
	 * selector, song index, refresh, browser and full-screen buttons above a ViewerPanel. The
	 * toolbar hides its parts as space runs out. The viewer re-renders when it is resized or shown
	 * again.
	 */
	private JPanel buildViewerPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel pnlPreviewTop = new JPanel();

		FormLayout layout = new FormLayout(
				"6dlu, pref, pref, 40dlu, 3dlu, 12dlu, 3dlu, pref, 10dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
				"6dlu, 15dlu, 3dlu,");
		// Honouring visibility lets hidden toolbar components give up their columns instead of
		// leaving gaps.
		layout.setHonorsVisibility(true);
		pnlPreviewTop.setLayout(layout);

		mViewerBloomVideoLabel = new JLabel(getString("Book_Viewer_Bloom_Video_Info"));
		mViewerBloomVideoLabel.setToolTipText(mViewerBloomVideoLabel.getText());
		// A minimum width of 1 pixel lets the Bloom video notice shrink in narrow toolbars. The
		// tooltip repeats the full text.
		mViewerBloomVideoLabel.setMinimumSize(new Dimension(1, mViewerBloomVideoLabel.getPreferredSize().height));
		mViewerBloomVideoLabel.setPreferredSize(mViewerBloomVideoLabel.getMinimumSize());
		mViewerBloomVideoLabel.setVisible(false);
		// The notice spans columns 3 to 7, the same cells as the chapter controls, which update
		// hides for Bloom books.
		pnlPreviewTop.add(mViewerBloomVideoLabel, "3, 2, 5, 1");

		mViewerPageOrChapterLabel = new JLabel(getString("Chapter"));
		mViewerPageOrChapterLabel.setBorder(new EmptyBorder(0, 0, 0, dialogUnitXToPixels(4)));
		pnlPreviewTop.add(mViewerPageOrChapterLabel, "3, 2, 1, 1");
		// Each toolbar resize decides again whether the width buttons and chapter label still fit.
		pnlPreviewTop.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				updateViewerToolbarFits(pnlPreviewTop);
			}
		});

		// Unlike the source spinner, the minimum is 0 so an introduction page can be chosen.
		// updateViewerNavigation later sets the real bounds for each book.
		SpinnerModel sm = new SpinnerNumberModel(1, 0, 5000, 1);
		mViewerSpinner = new JSpinner(sm);
		mViewerSpinner.setUI(new LeftRightSpinnerUI());
		pnlPreviewTop.add(mViewerSpinner, "4, 2, 1, 1");

		mViewerChapterSelectorButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		mViewerChapterSelectorButton.addActionListener(e -> showViewerChapterSelectorPopup());
		pnlPreviewTop.add(mViewerChapterSelectorButton, "6, 2, 1, 1");

		mViewerSongIndexButton = new JButton(getString("Book_Tab_Song_Book"));
		// Shows the song index page. The spinner listener and chapter selection turn this mode off
		// again.
		mViewerSongIndexButton.addActionListener(e -> {
			mViewerShowingSongIndex = true;
			updateViewerTab();
		});
		mViewerSongIndexButton.setVisible(false);
		pnlPreviewTop.add(mViewerSongIndexButton, "8, 2, 1, 1");

		JComponent comp = mViewerSpinner.getEditor();
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
		formatter.setCommitsOnValidEdit(true);
		// Programmatic value changes raise mUpdatingViewerNavigation, so only user edits change
		// the chapter and render here.
		mViewerSpinner.addChangeListener((e) ->
		{
			if (!mUpdatingViewerNavigation)
			{
				mViewerChapter = (int) mViewerSpinner.getValue();
				mViewerShowingSongIndex = false;
				updateViewerTab();
			}
		});

		mViewerPhoneWidthButton = buildViewerWidthButton(true);
		mViewerDesktopWidthButton = buildViewerWidthButton(false);
		// The button group makes the phone and desktop width toggles exclusive.
		ButtonGroup viewerWidthButtonGroup = new ButtonGroup();
		viewerWidthButtonGroup.add(mViewerPhoneWidthButton);
		viewerWidthButtonGroup.add(mViewerDesktopWidthButton);
		// A button with a single space measures the height of a text button, so the icon buttons
		// can be given the same height and the toolbar row stays even.
		JButton btnTextHeight = new JButton(" "); // used to measure the height of a text button
		int buttonHeight = btnTextHeight.getPreferredSize().height;
		setViewerWidthButtonSize(mViewerPhoneWidthButton, buttonHeight);
		setViewerWidthButtonSize(mViewerDesktopWidthButton, buttonHeight);
		mViewerWidthButtons = new JPanel();
		mViewerWidthButtons.setLayout(new BoxLayout(mViewerWidthButtons, BoxLayout.LINE_AXIS));
		mViewerWidthButtons.setOpaque(false);
		mViewerWidthButtons.add(mViewerPhoneWidthButton);
		mViewerWidthButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(3)));
		mViewerWidthButtons.add(mViewerDesktopWidthButton);
		mViewerWidthButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(9)));
		pnlPreviewTop.add(mViewerWidthButtons, "2, 2, 1, 1");

		mViewerSongIndexButton.setMargin(new Insets(2, 6, 2, 6));
		setViewerWidthButtonHeight(mViewerSongIndexButton, btnTextHeight);
		Dimension songIndexButtonSize = mViewerSongIndexButton.getPreferredSize();
		// The song index button is widened by 8 dialog units beyond its preferred width and may
		// not shrink below that.
		songIndexButtonSize.width += dialogUnitXToPixels(8);
		mViewerSongIndexButton.setPreferredSize(songIndexButtonSize);
		mViewerSongIndexButton.setMinimumSize(songIndexButtonSize);

		JButton btnRefresh = new JButton(new RefreshIcon());
		btnRefresh.setMargin(new Insets(2, 6, 2, 6));
		btnRefresh.setToolTipText(getString("Button_Refresh"));
		btnRefresh.addActionListener(e -> refreshViewer());
		setViewerWidthButtonHeight(btnRefresh, btnTextHeight);
		pnlPreviewTop.add(btnRefresh, "10, 2, 1, 1");

		JButton btnViewInBrowser = new JButton(new OpenInNewIcon());
		btnViewInBrowser.setMargin(new Insets(2, 6, 2, 6));
		btnViewInBrowser.setToolTipText(getString("Button_View_In_Browser"));
		btnViewInBrowser.addActionListener(e -> viewInBrowser());
		setViewerWidthButtonHeight(btnViewInBrowser, btnTextHeight);
		pnlPreviewTop.add(btnViewInBrowser, "12, 2, 1, 1");

		panel.add(pnlPreviewTop, BorderLayout.NORTH);
		// The panel registers itself as the viewer's listener and gives it a way to ask whether
		// phone width is active.
		mBookViewer = new ViewerPanel(getSettings(), this);
		mBookViewer.setPhoneShown(this::isViewerPhoneWidth);
		panel.add(mBookViewer, BorderLayout.CENTER);
		// Links matching this pattern are handed back to onAppLinkInViewer. They are either
		// chapter page names (an optional prefix and a dash, two or more digits, a
		// letters-and-digits id, a three-digit number, ".html" and an optional anchor) or
		// "SONG-INDEX" and "SONG-CHAPTER-" with a number.
		mBookViewer.setAppLinkPattern("(?:^(?:(.*)-)?\\d{2,}-([A-Za-z0-9]+)-(\\d{3})\\.html(?:#.*)?$)" +
			"|^SONG-(?:INDEX|CHAPTER-\\d+)$");
		pnlPreviewTop.add(FullScreenViewer.buildFullScreenButton(mBookViewer, buttonHeight), "14, 2, 1, 1");
		// Phone-width zoom depends on the viewer's size, so it is recomputed on each resize.
		mBookViewer.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				updateViewerZoom();
			}
		});
		// Reacts only to real show and hide changes, not to moves between containers. Hiding stops
		// media, or drops a Bloom page. Showing again after a page was dropped re-renders on a
		// later event, after checking again that the flag is still set and the viewer is still
		// showing.
		mBookViewer.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !mBookViewer.isMoving())
			{
				if (!mBookViewer.isShowing())
					onViewerHidden();
				else if (mViewerPageCleared)
					SwingUtilities.invokeLater(() -> {
						if (mViewerPageCleared && mBookViewer.isShowing())
						{
							updateViewerTab();
						}
					});
			}
		});

		return panel;
	}

	/**
	 * Decides from the toolbar's actual width whether the width buttons and then the chapter label
	 * fit. For example, a preferred width of 500 with a visible 60 px label and 80 px buttons
	 * leaves 360 for the rest. At 450 px the buttons fit (360 + 80) but the label does not (it
	 * needs 500), so only the label is hidden.
	 */
	private void updateViewerToolbarFits(JPanel toolbar)
	{
		int labelWidth = mViewerPageOrChapterLabel.getPreferredSize().width;
		int widthButtonsWidth = mViewerWidthButtons.getPreferredSize().width;
		int otherWidth = toolbar.getPreferredSize().width
			- (mViewerPageOrChapterLabel.isVisible() ? labelWidth : 0)
			- (mViewerWidthButtons.isVisible() ? widthButtonsWidth : 0);
		int toolbarWidth = toolbar.getWidth();
		boolean widthButtonsFit = toolbarWidth >= otherWidth + widthButtonsWidth;
		// The label is dropped before the width buttons: it can fit only when the buttons fit too.
		boolean labelFits = widthButtonsFit &&
			toolbarWidth >= otherWidth + widthButtonsWidth + labelWidth;
		if (widthButtonsFit != mViewerWidthButtons.isVisible())
		{
			mViewerWidthButtons.setVisible(widthButtonsFit);
			toolbar.revalidate();
		}
		if (labelFits != mViewerChapterLabelFits)
		{
			mViewerChapterLabelFits = labelFits;
			updateViewerChapterLabelVisibility();
		}
	}

	/**
	 * The chapter label shows only when the book has chapters and the last width check found room.
	 * The toolbar is revalidated only on an actual change.
	 */
	private void updateViewerChapterLabelVisibility()
	{
		boolean visible = mViewerHasChapters && mViewerChapterLabelFits;
		if (visible != mViewerPageOrChapterLabel.isVisible())
		{
			mViewerPageOrChapterLabel.setVisible(visible);
			mViewerPageOrChapterLabel.getParent().revalidate();
		}
	}

	/**
	 * Builds a phone (360) or desktop (800) width toggle. A click stores that width and reloads
	 * the viewer. The initial selection matches the current width.
	 */
	private JToggleButton buildViewerWidthButton(boolean phoneWidth)
	{
		JToggleButton button = new JToggleButton(new ViewerWidthIcon(phoneWidth));
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setFocusable(false);
		button.setSelected(isViewerWidthButtonSelected(phoneWidth));
		button.setToolTipText(getString(phoneWidth ? "Viewer_Phone_Width" : "Viewer_Desktop_Width"));
		button.addActionListener(e -> {
			mViewerContentMaxWidth = phoneWidth ? 360 : 800;
			refreshViewer();
		});
		return button;
	}

	private boolean isViewerWidthButtonSelected(boolean phoneWidth)
	{
		int width = phoneWidth ? 360 : 800;
		return mViewerContentMaxWidth == width;
	}

	/**
	 * Fixes preferred, minimum and maximum size so BoxLayout cannot stretch or squeeze the icon
	 * buttons. The width is 16 dialog units and the height comes from the measured text button.
	 */
	private void setViewerWidthButtonSize(AbstractButton button, int height)
	{
		Dimension buttonSize = new Dimension(dialogUnitXToPixels(16), height);
		button.setPreferredSize(buttonSize);
		button.setMinimumSize(buttonSize);
		button.setMaximumSize(buttonSize);
	}

	/**
	 * Keeps the button's own preferred width and takes the reference button's height.
	 */
	private void setViewerWidthButtonHeight(AbstractButton button, JButton referenceButton)
	{
		Dimension buttonSize = button.getPreferredSize();
		Dimension referenceSize = referenceButton.getPreferredSize();
		buttonSize.height = referenceSize.height;
		button.setPreferredSize(buttonSize);
		button.setMinimumSize(buttonSize);
	}

	/**
	 * Shows a popup with an optional introduction button above a grid of chapter buttons. The grid
	 * has 5 columns, or 3 when the book has audio sections. For example, 150 chapters in 5 columns
	 * make 30 rows, which go into a scroll pane 150 dialog units high. 40 chapters make 8 rows and
	 * are shown without scrolling. With no items, or no book, nothing is shown.
	 */
	private void showViewerChapterSelectorPopup()
	{
		if (mBook == null || mViewerChapterSelectorButton == null)
			return;

		int itemCount = getViewerSelectorItemCount();
		if (itemCount <= 0)
			return;

		JPopupMenu popup = new JPopupMenu();
		int buttonGap = getViewerSelectorButtonGap();
		int horizontalBorder = getViewerSelectorHorizontalBorder();
		JPanel contents = new JPanel(new BorderLayout(0, buttonGap));
		contents.setBackground(popup.getBackground());
		contents.setBorder(new EmptyBorder(buttonGap, horizontalBorder, buttonGap, horizontalBorder));
		popup.add(contents);

		if (hasViewerIntroduction())
		{
			JButton introButton = buildViewerIntroductionSelectorButton(popup);
			contents.add(introButton, BorderLayout.NORTH);
		}

		int columnCount = getViewerSelectorColumnCount();
		JPanel grid = new JPanel(new GridLayout(0, columnCount, buttonGap, buttonGap));
		grid.setBackground(popup.getBackground());
		int chapterCount = getViewerChapterCount();
		for (int i = 1; i <= chapterCount; i++)
		{
			JButton button = buildViewerChapterSelectorButton(popup, i);
			grid.add(button);
		}

		// The row count is rounded up, so 41 chapters in 5 columns count as 9 rows and scroll.
		int rowCount = (int)Math.ceil((double)chapterCount / columnCount);
		if (rowCount > 8) {
			JScrollPane scrollPane = new JScrollPane(grid);
			scrollPane.setBorder(null);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setPreferredSize(new Dimension(getViewerChapterSelectorScrollWidth(), dialogUnitYToPixels(150)));
			contents.add(scrollPane, BorderLayout.CENTER);
		}
		else if (chapterCount > 0)
		{
			contents.add(grid, BorderLayout.CENTER);
		}

		popup.show(mViewerChapterSelectorButton, 0, mViewerChapterSelectorButton.getHeight());
	}

	/**
	 * The introduction button spans the full grid width. It is bold when page 0 is current and
	 * selects page 0 when clicked.
	 */
	private JButton buildViewerIntroductionSelectorButton(JPopupMenu popup)
	{
		JButton button = buildViewerSelectorButton(getViewerIntroductionText(), popup, "ui.button.chapter-intro");
		button.setPreferredSize(new Dimension(getViewerChapterGridWidth(), getViewerSelectorButtonSize()));
		if (mViewerChapter == 0)
			button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.addActionListener(e -> {
			popup.setVisible(false);
			selectViewerChapter(0);
		});
		return button;
	}

	/**
	 * One chapter button. It is bold when it is the current chapter, and clicking it closes the
	 * popup and selects that chapter.
	 */
	private JButton buildViewerChapterSelectorButton(JPopupMenu popup, int chapterNumber)
	{
		JButton button = buildViewerSelectorButton(getViewerChapterButtonText(chapterNumber), popup,
			"ui.button.chapter-number");
		button.setPreferredSize(new Dimension(getViewerSelectorButtonWidth(), getViewerSelectorButtonSize()));
		if (chapterNumber == mViewerChapter)
			button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.addActionListener(e -> {
			popup.setVisible(false);
			selectViewerChapter(chapterNumber);
		});
		return button;
	}

	/**
	 * Builds a flat, borderless, non-focusable button coloured from the merged style named by
	 * styleName for this collection and book. Missing or unreadable colours fall back to the popup
	 * background and the button's default text colour.
	 */
	private JButton buildViewerSelectorButton(String text, JPopupMenu popup, String styleName)
	{
		JButton button = new JButton(text);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setFocusable(false);
		button.setOpaque(true);
		button.setBackground(popup.getBackground());
		Style style = getLibrary().getConfig().getMergedStyle(styleName, mBookCollection, mBook);
		button.setBackground(getStyleColor(style, "background-color", popup.getBackground()));
		button.setForeground(getStyleColor(style, "color", button.getForeground()));
		return button;
	}

	private int getViewerSelectorButtonSize()
	{
		return dialogUnitYToPixels(18);
	}

	/**
	 * Buttons that show audio section text are 2.5 times as wide. For example, a 27 px button
	 * becomes 67 px after the cast drops the fraction.
	 */
	private int getViewerSelectorButtonWidth()
	{
		int width = getViewerSelectorButtonSize();
		if (isViewerAudioSectionSelector())
			width = (int)(width * 2.5);
		return width;
	}

	private int getViewerSelectorButtonGap()
	{
		return 2;
	}

	private int getViewerSelectorHorizontalBorder()
	{
		return 6;
	}

	private int getViewerSelectorColumnCount()
	{
		return isViewerAudioSectionSelector() ? 3 : 5;
	}

	private boolean isViewerAudioSectionSelector()
	{
		return mBook != null && mBook.hasAudioSection();
	}

	/**
	 * Total grid width is the button widths plus the gaps between them. For example, 5 columns of
	 * 27 px with 2 px gaps give 135 + 8 = 143 px.
	 */
	private int getViewerChapterGridWidth()
	{
		int columnCount = getViewerSelectorColumnCount();
		return getViewerSelectorButtonWidth() * columnCount +
			getViewerSelectorButtonGap() * (columnCount - 1);
	}

	/**
	 * Adds one gap and a vertical scrollbar's preferred width, so a scrolled grid keeps all
	 * columns visible.
	 */
	private int getViewerChapterSelectorScrollWidth()
	{
		JScrollBar scrollBar = new JScrollBar(SwingConstants.VERTICAL);
		return getViewerChapterGridWidth() + getViewerSelectorButtonGap() +
			scrollBar.getPreferredSize().width;
	}

	/**
	 * Color.decode accepts "#", "0x" and plain integer forms. Any other non-blank value throws
	 * NumberFormatException and falls back to the default colour.
	 */
	private Color getStyleColor(Style style, String propertyName, Color defaultColor)
	{
		Color result = defaultColor;
		String colorValue = getLibrary().getConfig().getStylePropertyColorValue(style,
			propertyName);
		if (StringUtils.isNotBlank(colorValue))
		{
			try
			{
				result = Color.decode(colorValue);
			}
			catch (NumberFormatException ex)
			{
				result = defaultColor;
			}
		}
		return result;
	}

	/**
	 * Uses the current translation of the introduction title, then the first available
	 * translation, and finally the literal "Introduction".
	 */
	private String getViewerIntroductionText()
	{
		String text = getLibrary().getConfig().getTranslationMappings()
			.getTranslatedString("Chapter_Introduction_Title");
		if (StringUtils.isBlank(text))
		{
			text = getLibrary().getConfig().getTranslationMappings()
				.getFirstTranslatedString("Chapter_Introduction_Title");
		}
		return StringUtils.isNotBlank(text) ? text : "Introduction";
	}

	/**
	 * Uses the selector text computed for the chapter, or the chapter number when that text is
	 * blank.
	 */
	private String getViewerChapterButtonText(int chapterNumber)
	{
		Chapter chapter = mBook.getChapter(chapterNumber);
		String text = ChapterSelectorText.getChapterButtonText(mBookCollection, mBook, chapter);
		if (StringUtils.isBlank(text))
			text = String.valueOf(chapterNumber);
		return text;
	}

	/**
	 * Moves the Viewer to a chapter (0 for the introduction) and leaves song index mode. The
	 * spinner is kept in step without its listener rendering a second time.
	 */
	private void selectViewerChapter(int chapterNumber)
	{
		mViewerChapter = chapterNumber;
		mViewerShowingSongIndex = false;
		if (mViewerSpinner != null)
		{
			mUpdatingViewerNavigation = true;
			try
			{
				mViewerSpinner.setValue(chapterNumber);
			}
			finally
			{
				mUpdatingViewerNavigation = false;
			}
		}
		updateViewerTab();
	}

	/**
	 * Sets the spinner range for the current book and pulls mViewerChapter back into it. For
	 * example, a book without an introduction and 10 chapters gets 1..10, and a stored 0 or 12
	 * becomes 1. With an introduction the range starts at 0. A book with no chapters gets a
	 * single-value range.
	 */
	private void updateViewerNavigation()
	{
		if (mViewerSpinner == null)
			return;

		int itemCount = getViewerSelectorItemCount();
		int min = hasViewerIntroduction() ? 0 : 1;
		int max = Math.max(min, getViewerChapterCount());
		if (mViewerChapter < min || mViewerChapter > max)
			mViewerChapter = min;

		mUpdatingViewerNavigation = true;
		try
		{
			SpinnerNumberModel model = (SpinnerNumberModel)mViewerSpinner.getModel();
			model.setMinimum(min);
			model.setMaximum(max);
			if (!mViewerSpinner.getValue().equals(mViewerChapter))
				mViewerSpinner.setValue(mViewerChapter);
		}
		finally
		{
			mUpdatingViewerNavigation = false;
		}

		if (mViewerChapterSelectorButton != null)
			mViewerChapterSelectorButton.setEnabled(itemCount > 1);
		// The song index button is shown for song books and disabled while the index is already on
		// screen.
		boolean isSongIndex = mViewerShowingSongIndex && Book.isSongBook(mBook);
		if (mViewerSongIndexButton != null)
		{
			mViewerSongIndexButton.setVisible(Book.isSongBook(mBook));
			mViewerSongIndexButton.setEnabled(!isSongIndex);
		}
	}

	/**
	 * Counts the chapters plus one for an introduction page. It is 0 without a book.
	 */
	private int getViewerSelectorItemCount()
	{
		int count = 0;
		if (mBook != null)
		{
			count = getViewerChapterCount();
			if (hasViewerIntroduction())
				count++;
		}
		return count;
	}

	/**
	 * Quiz books ask their quiz whether it has an introduction page. Other books use the book's
	 * own introduction flag.
	 */
	private boolean hasViewerIntroduction()
	{
		boolean result;
		if (Book.isQuizBook(mBook))
			result = mBook.getQuiz().hasIntroductionPage();
		else
			result = mBook != null && mBook.hasIntroduction();
		return result;
	}

	/**
	 * Quiz books count questions, so the Viewer steps through questions like chapters. Other books
	 * take the larger of the last chapter number and the chapter count. For example, chapters
	 * numbered 1 to 5 with 3 missing still give a range up to 5.
	 */
	private int getViewerChapterCount()
	{
		int count = 0;
		if (mBook != null)
		{
			switch (mBook.getBookType())
			{
				case QUIZ:
					count = (mBook.getQuiz() != null) ? mBook.getQuiz().getQuestions().size() : 0;
					break;
				default:
					count = Math.max(mBook.getLastChapterNumber(), mBook.getChapterCount());
					break;
			}
		}
		return count;
	}

	/**
	 * Bloom player books open their preview URL in the browser when one can be made. Other books
	 * are exported to HTML and launched.
	 */
	private void viewInBrowser() {
		if (getBook().isUsingBloomPlayer())
		{
			String url = getBloomPreviewUrl();
			if (StringUtils.isNotBlank(url))
				FileUtils.viewWebsite(url);
		}
		else
		{
			viewBookInBrowser();
		}
	}

	/**
	 * Exports the book with viewer launching on. HTML5 modules go through their own export and
	 * other types export the whole book. failIfIsEncryptedBook is called first.
	 */
	private void viewBookInBrowser() {
		HtmlFileWriter htmlWriter = new HtmlFileWriter(getLibrary(), getSabSettings());
		htmlWriter.setLaunchViewer(true);
		htmlWriter.setAudioOnlyViewerPreviewDisplayed(true);
		Book book = getBook();
		BookManager bkMgr = new BookManager(getLibrary(), getSettings());
		bkMgr.failIfIsEncryptedBook(book, true);
		switch (book.getBookType()) {
		case HTML5_MODULE:
			htmlWriter.exportHtml5ModuleFilesToHtml(getBookCollection(), book);
			break;
		default:
			htmlWriter.exportBookToHtml(book);
			break;
		}
	}

	/**
	 * Only the layout is set here. The rows are filled for each book by
	 * addComponentsToFeaturesPanel, because the set of features depends on the book's kind.
	 */
	private JPanel buildBookFeaturesPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 140dlu, 180dlu, 10dlu:grow, 12dlu",
				"12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 12dlu");
		panel.setLayout(layout);

		return panel;
	}

	/**
	 * Rebuilds the Features tab for the current book. The conditional combo fields reset here
	 * start as null, so saveBook and updateFeatures skip any feature not shown for this book. Each
	 * feature added takes the next label-and-combo row.
	 */
	private void addComponentsToFeaturesPanel() {
		JLabel lbl;
		JPanel panel = mTabFeatures;
		panel.removeAll();
		cbxChapterNumbers = null;
		cbxReferenceUnderAudioImage = null;
		cbxAudioGotoNextChapter = null;
		cbxBorder = null;
		cbxBorderIntro = null;

		final boolean isHtml5Module = mBook.isHtml5Module();

		ActionListener actionListener = (e) -> saveBook();

		// Features
		lbl = this.buildBoldLabel(getString("Book_Features"));
		panel.add(lbl, "2, 2, 3, 1");
		// Rows advance by 2 because the layout alternates 15 dlu control rows with 6 dlu gap rows,
		// starting at row 4 below the heading.
		int row = 4;

		if (!mBook.isBookTab())
		{
			// Show in Book selector
			lbl = this.buildLabel(getString("Book_Features_Show_In_Book_Selector"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxShowInBookSelector = buildFeatureComboBox(true);
			cbxShowInBookSelector.addActionListener(actionListener);
			addToPanel(panel, cbxShowInBookSelector, 4, row, 1, 1);
			row += 2;
		}

		// Chapter numbers
		if (!mBook.isStoryBook() && !mBook.isQuizBook() && !isHtml5Module && !mBook.isPlanNotesBook())
		{
			lbl = this.buildLabel(getString("Features_Show_Chapter_Numbers"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxChapterNumbers = buildFeatureComboBox(true);
			cbxChapterNumbers.addActionListener(actionListener);
			addToPanel(panel, cbxChapterNumbers, 4, row, 1, 1);
			row += 2;
		}

		// Show reference under the audio image (for audio-only)
		if (mBook.isAudioOnly())
		{
			lbl = this.buildLabel(getString("Features_Show_Reference_Under_Audio_Image"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			// This combo has no "inherit" option, so it offers only yes and no.
			cbxReferenceUnderAudioImage = buildFeatureComboBox(false);
			cbxReferenceUnderAudioImage.addActionListener(actionListener);
			addToPanel(panel, cbxReferenceUnderAudioImage, 4, row, 1, 1);
			row += 2;
		}

		// chapter number position
		if (!mBook.isStoryBook() && !mBook.isAudioOnly() && !mBook.isQuizBook() && !isHtml5Module && !mBook.isPlanNotesBook())
		{
			lbl = this.buildLabel(getString("Book_Features_Chapter_Number_Position"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxChapterNumPosition = new ChapterNumberPositionComboBox(true);
			cbxChapterNumPosition.addActionListener(actionListener);
			addToPanel(panel, cbxChapterNumPosition, 4, row, 1, 1);
			row += 2;
		}

		// Verse numbers
		if (!mBook.isStoryBook() && !mBook.isQuizBook() && !mBook.isBloomBook() && !isHtml5Module && !mBook.isAudioOnly())
		{
			lbl = this.buildLabel(getString("Features_Show_Verse_Numbers"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxVerseNumbers = buildFeatureComboBox(true);
			cbxVerseNumbers.addActionListener(actionListener);
			addToPanel(panel, cbxVerseNumbers, 4, row, 1, 1);
			row += 2;
		}

		// Audio goto next chapter
		if (mBook.hasAudioFiles())
		{
			String lblId;

			lblId = "Book_Features_Audio_Goto_Next_Chapter";
			lblAudioGotoNext = this.buildLabel(getString(lblId));
			addToPanel(panel, lblAudioGotoNext, 3, row, 1, 1);
			cbxAudioGotoNextChapter = buildFeatureComboBox(true);
			cbxAudioGotoNextChapter.addActionListener(actionListener);
			addToPanel(panel, cbxAudioGotoNextChapter, 4, row, 1, 1);
			row += 2;
		}

		// Lock orientation
		lbl = this.buildLabel(getString("Book_Features_Lock_Orientation"));
		addToPanel(panel, lbl, 3, row, 1, 1);
		cbxLockOrientation = buildLockOrientationComboBox();
		cbxLockOrientation.addActionListener(actionListener);
		addToPanel(panel, cbxLockOrientation, 4, row, 1, 1);
		row += 2;

		// border - only add if border images exist and the book is not an HTML 5 module
		Images imgs = getLibrary().getConfig().getImageCollections().getImages("border");
		// The border rows appear only when the app has border images and the book is not an HTML5
		// module.
		if (!imgs.isEmpty() && !isHtml5Module)
		{
			// Show border on content pages
			lbl = this.buildLabel(getString("Book_Features_Show_Border"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxBorder = buildFeatureComboBox(true);
			cbxBorder.addActionListener(actionListener);
			addToPanel(panel, cbxBorder, 4, row, 1, 1);
			row += 2;

			// Show border on intro pages
			getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
			if (mBook.hasIntroduction())
			{
				lbl = this.buildLabel(getString("Book_Features_Show_Border_Introduction"));
				addToPanel(panel, lbl, 3, row, 1, 1);
				cbxBorderIntro = buildFeatureComboBox(true);
				cbxBorderIntro.addActionListener(actionListener);
				addToPanel(panel, cbxBorderIntro, 4, row, 1, 1);
				row += 2;
			}
		}

		// Book footer (Features_Use_Book_Collection_Level_Setting; Features_Use_Book_Level_Setting)
		if (!mBook.isQuizBook() && !isHtml5Module)
		{
			lbl = this.buildLabel(getString("Book_Collection_Tab_Footer"));
			addToPanel(panel, lbl, 3, row, 1, 1);
			cbxBookFooter = buildFooterComboBox();
			cbxBookFooter.addActionListener(actionListener);
			addToPanel(panel, cbxBookFooter, 4, row, 1, 1);
		}

		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Index 0 follows the collection's footer setting and index 1 gives the book its own footer.
	 * saveBook and updateFeatures rely on this order.
	 */
	private JComboBox<String> buildFooterComboBox() {
		JComboBox<String> cbx = new JComboBox<String>();
		cbx.addItem(getString("Features_Use_Book_Collection_Level_Setting"));
		cbx.addItem(getString("Features_Use_Book_Level_Setting"));
		return cbx;
	}

	/**
	 * With inherit the items are Inherit, Yes, No. Without it they are Yes, No. getFeatureValue
	 * and updateFeatureComboBox tell the two apart by the item count.
	 */
	private JComboBox<String> buildFeatureComboBox(boolean includeInherit) {
		JComboBox<String> comboBox = new JComboBox<String>();
		if (includeInherit)
			comboBox.addItem(getFeatureComboItem(0));

		comboBox.addItem(getFeatureComboItem(1));
		comboBox.addItem(getFeatureComboItem(2));

		return comboBox;
	}

	private JComboBox<String> buildLockOrientationComboBox() {
		JComboBox<String> comboBox = new JComboBox<String>();

		comboBox.addItem(getString("Book_Features_Lock_Orientation_None"));
		comboBox.addItem(getString("Book_Features_Lock_Orientation_Portrait"));
		comboBox.addItem(getString("Book_Features_Lock_Orientation_Landscape"));

		return comboBox;
	}


	/**
	 * Maps index 1 to "portrait" and 2 to "landscape". Index 0, or no selection, gives "none".
	 */
	private String getLockOrientationValue(JComboBox<String> comboBox) {
		String result;

		int index = comboBox.getSelectedIndex();
		switch (index) {
		case 1:
			result = "portrait";
			break;
		case 2:
			result = "landscape";
			break;
		case 0:
		default:
			result = "none";
		}

		return result;
	}

	/**
	 * The reverse mapping, compared without regard to case. Any other stored value selects "none".
	 */
	private int getComboIndexForLockOrientationValue() {
		int result = 0;
		String value = mBook.getFeatures().getValue("lock-orientation");
		if (value.equalsIgnoreCase("portrait"))
			result = 1;
		else if (value.equalsIgnoreCase("landscape"))
			result = 2;

		return result;
	}

	/**
	 * A blank stored format means INHERIT. Otherwise the text is converted with
	 * ChapterNumberPosition.fromString.
	 */
	private ChapterNumberPosition getChapterNumberPosition() {
		ChapterNumberPosition result = ChapterNumberPosition.INHERIT;
		String value = mBook.getFeatures().getValue("chapter-number-format");
		if (StringUtils.isNotBlank(value))
			result = ChapterNumberPosition.fromString(value);

		return result;
	}

	private String getFeatureComboItem(int index) {
		String result;
		switch (index) {
		case 1:
			result = getString("Book_Features_Yes");
			break;
		case 2:
			result = getString("Book_Features_No");
			break;
		case 0:
		default:
			result = getString("Book_Features_Inherit");
			break;
		}

		return result;
	}

	/**
	 * Turns a selection into "yes", "no" or "inherit". A two-item combo is shifted by one so its
	 * indexes line up with the three-item form. For example, "No" at index 1 of a yes/no combo
	 * becomes 2 and gives "no".
	 */
	private String getFeatureValue(JComboBox<String> comboBox) {
		String result;

		int index = comboBox.getSelectedIndex();
		if (comboBox.getItemCount() == 2)
			index++; // this is a yes/no combo, we have to offset the item index

		switch (index) {
		case 1:
			result = "yes";
			break;
		case 2:
			result = "no";
			break;
		case 0:
		default:
			result = "inherit";
		}

		return result;
	}

	/**
	 * Turns a stored value into a combo index. "yes" or "true" gives 1, "no" or "false" gives 2,
	 * anything else gives 0. Without an inherit item, a matched value is shifted down one, so
	 * "false" gives 1. An unmatched value stays 0, which is "Yes" in that case.
	 */
	private int getComboIndexForFeatureValue(String featureName, boolean includeInherit) {
		int result = 0;
		String value = mBook.getFeatures().getValue(featureName);
		if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
		{
			result = 1;
		}
		else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false"))
		{
			result = 2;
		}

		if (result > 0 && !includeInherit) // returning a value of 1 in the presence of inherit means Yes; otherwise if no inherit, we have to offset result to start at 0
			result--;

		return result;
	}

	/**
	 * Lays out the Audio tab: a top area rebuilt for each book, the audio table, and a status line
	 * that follows the table selection.
	 */
	private void buildAudioPanel(JPanel panel) {
		mAudioTopPanel = new JPanel();
		mAudioTopPanel.setLayout(new BorderLayout());
		JPanel btnPanel = buildAudioButtonsPanel();
		mAudioTopPanel.add(btnPanel, BorderLayout.SOUTH);
		panel.add(mAudioTopPanel, BorderLayout.NORTH);
		mAudioTablePane = new AudioTablePane(getSabSettings(), this);
		panel.add(mAudioTablePane, BorderLayout.CENTER);
		ListSelectionListener listener = (e) -> updateStatusLabel();
		mAudioTablePane.setListSelectionListener(listener);
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.setBorder(new EmptyBorder(2, 10, 2, 6));
		mStatusLabel = this.buildLabel("");
		bottomPanel.add(mStatusLabel, BorderLayout.LINE_START);
		panel.add(bottomPanel, BorderLayout.PAGE_END);
	}

	private void updateStatusLabel() {
		String status = mAudioTablePane.getStatusLine();
		mStatusLabel.setText(status);
	}

	/**
	 * Built again by updateAudioInfoPanel for each book, so these conditions read the current
	 * book. The FCBH button needs SAB settings and a book that is not plan notes. The images
	 * button appears only for audio-only books.
	 */
	private JPanel buildAudioButtonsPanel() {
		JPanel btnPanel = buildButtonPanel();
		JButton btnAddAudio = new JButton(getString("Audio_Add_Audio_Files"));
		btnPanel.add(btnAddAudio);
		btnAddAudio.addActionListener(e -> mAudioTablePane.selectAudioFilesToAdd());
		btnAddTimings = new JButton(getString("Audio_Add_Timing_Files"));
		btnPanel.add(btnAddTimings);
		btnAddTimings.addActionListener(e -> mAudioTablePane.selectAudioTimingFilesToAdd());
		if (getSettings().isSab() && (mBook == null || !mBook.isPlanNotesBook()))
		{
			JButton btnAddFromFcbh = new JButton(getString("Audio_Add_From_FCBH"));
			btnPanel.add(btnAddFromFcbh);
			btnAddFromFcbh.addActionListener(e -> addAudioFromFcbh());
		}
		if (isAudioOnly()) // book type == BookType.AUDIO_ONLY
		{
			JButton btnAddImages = new JButton(getString("Audio_Add_Images"));
			btnPanel.add(btnAddImages);
			btnAddImages.addActionListener(e -> mAudioTablePane.selectImageFilesToAdd());
		}
		return btnPanel;
	}

	/**
	 * The wizard's result is read once setVisible returns. On success the timing column may be
	 * shown, the table is reloaded and the owner is told the audio changed.
	 */
	private void addAudioFromFcbh()
	{
		AddAudioFromFcbhWizard wizard = new AddAudioFromFcbhWizard(getRootWindow(), getLibrary(),
			getBookCollection(), getBook(), getSettings());
		wizard.setVisible(true);
		if (wizard.isSuccessful())
		{
			mAudioTablePane.showTimingFileColumnIfUsingChapterAudio();
			mAudioTablePane.updateTable();
			if (mBookChangeCallback != null)
				mBookChangeCallback.onAudioFilesChanged(getLibrary(), getBook());
		}
	}

	private boolean isAudioOnly() {
		return Book.isAudioOnly(getBook());
	}

	/**
	 * Replaces the top area, because the info text and buttons depend on the book's type.
	 */
	private void updateAudioInfoPanel() {
		mAudioTopPanel.removeAll();
		JPanel infoPanel = buildAudioInfoPanel();
		mAudioTopPanel.add(infoPanel, BorderLayout.CENTER);
		JPanel btnPanel = buildAudioButtonsPanel();
		mAudioTopPanel.add(btnPanel, BorderLayout.SOUTH);
		mAudioTopPanel.revalidate();
	}

	/**
	 * Story books get three mutually exclusive audio mode buttons under their info text. Other
	 * books get only an info label, worded for audio-only or normal books.
	 */
	private JPanel buildAudioInfoPanel() {
		JPanel infoPanel = new JPanel();
		if (!mBook.isStoryBook())
		{
			FormLayout layout = new FormLayout("4dlu, 12dlu, 100dlu:grow, 6dlu",
																					"12dlu, pref, 2dlu");
			infoPanel.setLayout(layout);

			String stringId = mBook.isAudioOnly() ? "Audio_Add_Audio_Info_Audio_Only" : "Audio_Add_Audio_Info";
			JLabel lbl = buildMultiLineLabel(getString(stringId));
			infoPanel.add(lbl, "2, 2, 2, 1");
		}
		else
		{
			FormLayout layout = new FormLayout("4dlu, 12dlu, 100dlu:grow, 6dlu",
													"8dlu, pref, 6dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu");
			infoPanel.setLayout(layout);
			JLabel lbl;
			lbl = buildMultiLineLabel(getString("Audio_Add_Audio_Info_Story_Book"));
			infoPanel.add(lbl, "2, 2, 2, 1");

			ActionListener actionListener = (e) -> updateOnRadioButtonChange();
			radAudioSingleFile = new JRadioButton(getString("Audio_Single_File"), false);
			infoPanel.add(radAudioSingleFile, "3, 4, 1, 1");
			radAudioSingleFile.addActionListener(actionListener);

			radAudioFilePerPage = new JRadioButton(getString("Audio_File_Per_Page"), false);
			infoPanel.add(radAudioFilePerPage, "3, 6, 1, 1");
			radAudioFilePerPage.addActionListener(actionListener);

			radAudioFilePerPhrase = new JRadioButton(getString("Audio_File_Per_Phrase"), false);
			infoPanel.add(radAudioFilePerPhrase, "3, 8, 1, 1");
			radAudioFilePerPhrase.addActionListener(actionListener);

			ButtonGroup radGroup = new ButtonGroup();
			radGroup.add(radAudioSingleFile);
			radGroup.add(radAudioFilePerPage);
			radGroup.add(radAudioFilePerPhrase);
		}
		return infoPanel;
	}

	/**
	 * Applies a new story audio mode. With more than one audio or timing file the user must
	 * confirm, and confirming clears all filenames. A single file is kept and renumbered to
	 * chapter 1. Declining puts the radio buttons back to the book's current mode.
	 */
	private void updateOnRadioButtonChange()
	{
		StoryBookAudioMode currentMode = getBook().getStoryBookAudioMode();
		StoryBookAudioMode changeToMode = getSelectedAudioMode();
		if (currentMode != changeToMode)
		{
			boolean goAhead = true;
			int fileCount = getAudioFilenameCount();
			if (fileCount > 1)
			{
				int result = showYesNoDialog(getSettings().getProgramName(),
													getString("Audio_Remove_Files_On_Change"));
				goAhead = (result == JOptionPane.YES_OPTION);
			}
			if (goAhead)
			{
				// remove any audio filenames
				if (fileCount > 1)
					clearAudioFilenames();
				else if (fileCount == 1) // update the chapterNumber to 1 if it is not already
				{
					getBook().getFirstAudioInfo().setChapterNumber(1);
				}
				saveBook();
				mAudioTablePane.updateTable();
				mBookChangeCallback.onAudioFilesChanged(getLibrary(), getBook());
			}
			else
			{
				updateAudioMode(currentMode);
			}
		}
		enableDisableControlsOnAudioTab();
	}

	/**
	 * Timing files are not offered in per-phrase mode. Without story radio buttons the timing
	 * button stays visible.
	 */
	private void enableDisableControlsOnAudioTab()
	{
		boolean isVisible = (radAudioFilePerPhrase == null || !radAudioFilePerPhrase.isSelected());
		btnAddTimings.setVisible(isVisible);
	}

	/**
	 * Returns NONE when the radio buttons were never built (non-story books) or none is selected.
	 */
	private StoryBookAudioMode getSelectedAudioMode()
	{
		StoryBookAudioMode mode = StoryBookAudioMode.NONE;
		if (radAudioSingleFile != null)
		{
			if (radAudioSingleFile.isSelected())
				mode = StoryBookAudioMode.SINGLE_FILE;
			else if (radAudioFilePerPage.isSelected())
				mode = StoryBookAudioMode.FILE_PER_PAGE;
			else if (radAudioFilePerPhrase.isSelected())
				mode = StoryBookAudioMode.FILE_PER_PHRASE;
		}
		return mode;
	}

	/**
	 * Selects the radio button for a mode. For a story book, NONE or any other unhandled mode is
	 * stored as SINGLE_FILE, so each story book ends up with a mode.
	 */
	private void updateAudioMode(StoryBookAudioMode mode)
	{
		switch (mode)
		{
		case SINGLE_FILE:
			if (radAudioSingleFile != null)
				radAudioSingleFile.setSelected(true); break;
		case FILE_PER_PHRASE: if (radAudioFilePerPhrase != null)
								radAudioFilePerPhrase.setSelected(true); break;
		case FILE_PER_PAGE: if (radAudioFilePerPage != null)
								radAudioFilePerPage.setSelected(true); break;
		default:
			if (getBook().isStoryBook())
			{
				getBook().setStoryBookAudioMode(StoryBookAudioMode.SINGLE_FILE); // default
				if (radAudioSingleFile != null)
					radAudioSingleFile.setSelected(true);
			}
			break;
		}
		enableDisableControlsOnAudioTab();
	}

	/**
	 * Counts entries that have either an audio file or a timing file. An entry with both counts
	 * once.
	 */
	private int getAudioFilenameCount()
	{
		int result = 0;
		for (AudioInfo audioInfo : getBook().getAudioInfoList())
		{
			if (audioInfo.hasAudioFilename() || audioInfo.hasTimingFilename())
				result++;
		}
		return result;
	}

	/**
	 * Blanks both filenames on every entry but keeps the entries themselves.
	 */
	private void clearAudioFilenames()
	{
		for (AudioInfo audioInfo : getBook().getAudioInfoList())
		{
			audioInfo.getAudioFile().setFilename("");
			audioInfo.setTimingFilename("");
		}
	}

	/**
	 * Hands the sync request to the Audio Sync tab.
	 */
	public void launchSyncAudioWizard(AppLibrary library, BookCollection bc, Book book,
			 List<AudioInfo> audioList)
	{
		mTabAudioSync.launchSyncAudioWizard(library, bc, book, audioList);
	}

	/**
	 * Builds the Characters tab: info text, a font validation button, and a table of the
	 * characters found in the book.
	 */
	private void buildCharsPanel(JPanel panel) {
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
				"12dlu, pref, 6dlu");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Characters_Info_Book") + " " + getString("Characters_Info_Validate"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		btnPanel.setBorder(new EmptyBorder(0, 0, 6, 12));
		JButton btnValidateFont = new JButton();
		btnValidateFont.setText(getString("Characters_Validate_Font_Button"));
		btnPanel.add(btnValidateFont, BorderLayout.SOUTH);
		btnValidateFont.addActionListener((act) -> validateFont());

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		panel.add(topPanel, BorderLayout.NORTH);
		mCharsTablePane = new CharacterInventoryTablePane(getSabSettings());
		panel.add(mCharsTablePane, BorderLayout.CENTER);
	}

	/**
	 * Loads the book if needed, then checks the book's custom font against each character in its
	 * inventory.
	 */
	private void validateFont() {
		if (getLibrary() == null || mBook == null)
			return;
		getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
		CharacterInventory chars = mBook.getCharacterInventory();
		Font font = getCustomFont(getBookCollection(), mBook);
		validateFontForCharacterInventory(chars, font, true);
	}

	/**
	 * Writes every control on the Book and Features tabs back into the book and schedules a
	 * preview update. Combos that are null were not built for this book and are skipped. It does
	 * nothing while listeners are paused.
	 */
	private void saveBook() {
		if (getLibrary() != null && mBook != null && !mPauseListeners) {

			saveBookInfo();
			scheduleViewerUpdate();

			Features features = mBook.getFeatures();

			// Show in Book selector
			if (cbxShowInBookSelector != null)
			{
				features.setValue("show-in-book-selector", getFeatureValue(cbxShowInBookSelector));
			}

			// Show chapter numbers
			if (cbxChapterNumbers != null)
			{
				features.setValue("show-chapter-numbers", getFeatureValue(cbxChapterNumbers));
			}

			if (cbxReferenceUnderAudioImage != null)
			{
				features.setValue("show-reference-under-audio-image", getFeatureValue(cbxReferenceUnderAudioImage));
			}

			// chapter number position
			if (cbxChapterNumPosition != null)
			{
				ChapterNumberPosition chNumPos = cbxChapterNumPosition.getSelectedChapterNumberPosition();

				// INHERIT removes the key instead of storing a value, so the collection setting
				// applies again.
				if (chNumPos == ChapterNumberPosition.INHERIT)
					features.removeFeature("chapter-number-format");
				else
					features.setValue("chapter-number-format", chNumPos.getText());
			}

			// Show verse numbers
			if (cbxVerseNumbers != null)
			{
				features.setValue("show-verse-numbers", getFeatureValue(cbxVerseNumbers));
			}

			// Audio goto next chapter
			if (cbxAudioGotoNextChapter != null)
			{
				features.setValue("audio-goto-next-chapter", getFeatureValue(cbxAudioGotoNextChapter));
			}

			// Lock orientation
			if (cbxLockOrientation != null)
			{
				String value = getLockOrientationValue(cbxLockOrientation);
				features.setValue("lock-orientation", value);
			}

			// Show border on content pages
			if (cbxBorder != null)
			{
				features.setValue("show-border", getFeatureValue(cbxBorder));
			}

			// Show border on intro pages
			if (cbxBorderIntro != null)
			{
				features.setValue("show-border-intro", getFeatureValue(cbxBorderIntro));
			}

			// Story books also save the audio mode selected on the Audio tab.
			if (mBook.isStoryBook())
			{
				StoryBookAudioMode mode = getSelectedAudioMode();
				mBook.setStoryBookAudioMode(mode);
			}

			// Book footer on or off
			if (cbxBookFooter != null)
			{
				int selIndex = cbxBookFooter.getSelectedIndex();
				// Index 1 gives the book its own footer and index 0 removes it, matching the order
				// from buildFooterComboBox.
				if (selIndex == 1)
					mBook.addFooter();
				else
					mBook.removeFooter();
				updateTabs(); // add or removes footer tab if need be
				updateFooterTab();
			}
		}
	}

	/**
	 * Saves the Book tab fields only when that tab exists, so books without it keep their names
	 * and type. Names are trimmed and the group comes from the editor text, so unsaved typing is
	 * included.
	 */
	private void saveBookInfo() {
		if (mTabIndexBook >= 0)
		{
			mBook.setName(txtBookName.getText().trim());
			mBook.setAbbrevName(txtBookAbbrev.getText().trim());
			mBook.setBookType(cbxBookType.getSelectedBookType());
			String group = ((JTextField) cbxBookGroup.getEditor()
					.getEditorComponent()).getText();
			mBook.setGroup(group);
			if (cbxBookSubGroup != null)
			{
				String subGroup = ((JTextField) cbxBookSubGroup.getEditor()
						.getEditorComponent()).getText();
				mBook.setSubGroup(subGroup);
			}
			if (mBookChangeCallback != null)
			{
				mBookChangeCallback.onBookNameEdited(mBook);
			}
		}
	}

	/**
	 * Reloads the whole panel for the current book. The order matters: the tabs are rebuilt first
	 * so the index checks below see the right positions. Tabs that are not open are updated
	 * cheaply or only flagged. All of it runs with listeners paused so filling controls does not
	 * save back into the book.
	 */
	@Override
	public void update() {
		mPauseListeners = true;
		if (mBook != null) {
			AppLibrary library = getLibrary();
			// A load still running for the previous book is interrupted so it stops appending old
			// text.
			interruptLoadingThread();
			updateTabs();
			BookCollection bc = getBookCollection();

			updateBookInfo(bc);
			updateBookTabInfo();

			updateFontsTab();
			if (mBookTabs.getSelectedIndex() == mTabIndexStyles) {
				updateStylesTab();
			}

			// Each book starts the Book File tab at chapter 1 with no cached lines.
			mPreviewChapter = 1;
			setPreviewLines(null);
			mSourceSpinner.setValue(1);
			if (mBookTabs.getSelectedIndex() == mTabIndexBookFile) {
				updateBookFile();
			}
			// Story books count pages instead of chapters.
			String label = getBook().isStoryBook() ? getString("Page") : getString("Chapter");
			mPageOrChapterLabel.setText(label);
			// Text export is offered only for DOCX sources.
			btnSourceExport.setVisible(getBook().getBookSourceType() == BookSourceType.DOCX);

			if (mTabIndexBookTabs >= 0)
			{
				mTabBookTabs.setBook(mBook);
				mTabBookTabs.setBookCollection(getBookCollection());
				mTabBookTabs.update(library);
			}

			if (mBookTabs.getSelectedIndex() == mTabIndexFeatures)
				updateFeaturesTab();

			if (mBook.isAudioOnly())
			{
				mTabAudioOnlyImage.setAppDefinition(library);
				mTabAudioOnlyImage.setBook(mBook);
				mTabAudioOnlyImage.update();
			}

			// The audio table is reloaded now only if its tab is open. Otherwise the flag makes
			// the next opening reload it.
			mAudioTabNeedsRefresh = true;
			if (mBookTabs.getSelectedIndex() == mTabIndexAudio) {
				updateAudioFilesTab();
			}

			mTabAudioSync.setLibrary(library);
			mTabAudioSync.setBook(bc, mBook);
			mTabAudioSync.update();

			if (mTabIndexAudioClips > 0)
			{
				mTabAudioClips.setAudioClips(mBook.getAudioClips());
				mTabAudioClips.update(library);
			}

			if (mTabIndexHtml > 0)
			{
				mTabHtml.setAppDefinition(library);
				mTabHtml.setBook(mBook);
				mTabHtml.setBookCollection(bc);
				mTabHtml.update();
			}

			updateIllustrationsTab();
			if (mTabChanges != null)
			{
				mTabChanges.setAppDefinition(library);
				mTabChanges.setAppChangeListener(getAppChangeListener());
				mTabChanges.update(mBook.getChanges());
			}

			if (mBookTabs.getSelectedIndex() == mTabIndexChars)
				updateChars();

			mTabEpubCover.setEpubSettings(mBook.getEpubSettings());
			mTabEpubCover.update(library);

			updateFooterTab();
			updateQuizTab();

			if (mBook.isStoryBook())
			{
				mTabStoryBook.setBook(mBook);
				mTabStoryBook.setBookCollection(mBookCollection);
				mTabStoryBook.update(library);
			}

			if (mBook.isSongBook())
			{
				getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
				mTabSongBook.setBook(mBook);
				mTabSongBook.setBookCollection(bc);
				mTabSongBook.update(library);
			}

			if (isViewerShown())
				updateViewerTab();

			// HTML5 modules and Bloom player books navigate inside their own pages, so the chapter
			// label, spinner and selector are hidden for them.
			if (mViewerPageOrChapterLabel != null && mViewerSpinner != null)
			{
				boolean hasOwnNavigation = getBook().isHtml5Module() || getBook().isUsingBloomPlayer();
				boolean isSongIndex = mViewerShowingSongIndex && Book.isSongBook(getBook());
				mViewerHasChapters = !hasOwnNavigation;
				updateViewerChapterLabelVisibility();
				mViewerSpinner.setVisible(!hasOwnNavigation);
				if (mViewerChapterSelectorButton != null)
					mViewerChapterSelectorButton.setVisible(!hasOwnNavigation);
				if (mViewerSongIndexButton != null)
				{
					mViewerSongIndexButton.setVisible(Book.isSongBook(getBook()));
					mViewerSongIndexButton.setEnabled(!isSongIndex);
				}
			}
			if (mViewerBloomVideoLabel != null)
			{
				// The video notice shows only for Bloom player books that contain video.
				mViewerBloomVideoLabel.setVisible(getBook().isUsingBloomPlayer()
					&& BloomPreviewManager.hasVideo(getLibrary(), bc, getBook()));
			}

		}
		mPauseListeners = false;
	}

	/**
	 * Fills the Book tab fields. The name and abbreviation take a font able to show the name, and
	 * align and flow right-to-left when the app is RTL. The group combos list the groups already
	 * used in the collection, and the portions controls follow the book's stored portions.
	 */
	private void updateBookInfo(BookCollection bc) {
		if (mTabIndexBook >= 0)
		{
			txtBookId.setText(mBook.getBookId());
			// check if need a different font for RTL book names
			Font font = getFontForBookText(txtBookName, bc, mBook, mBook.getName(), txtBookName.getFont().getSize());
			txtBookName.setFont(font);
			txtBookName.setText(mBook.getName());
			txtBookAbbrev.setFont(font);
			txtBookAbbrev.setText(mBook.getAbbrevName());
			int align = isRtl() ? SwingConstants.RIGHT : SwingConstants.LEFT;
			txtBookName.setHorizontalAlignment(align);
			txtBookAbbrev.setHorizontalAlignment(align);
			ComponentOrientation orientation = isRtl() ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
			txtBookName.setComponentOrientation(orientation);
			txtBookAbbrev.setComponentOrientation(orientation);

			String filename = getBookFilenameToDisplay();
			txtFilename.setText(filename);

			updateBookTypeComboBox(cbxBookType);

			if (cbxBookGroup != null)
			{
				List<String> groups = bc.getUsedBookGroups();
				cbxBookGroup.removeAllItems();
				for (String group : groups)
					cbxBookGroup.addItem(group);
				cbxBookGroup.setSelectedItem(mBook.getGroup());
			}

			if (cbxBookSubGroup != null)
			{
				List<String> subGroups = bc.getUsedBookSubGroups();
				cbxBookSubGroup.removeAllItems();
				for (String group : subGroups)
					cbxBookSubGroup.addItem(group);
				cbxBookSubGroup.setSelectedItem(mBook.getSubGroup());
			}

			enableDisableControlsOnBookTab();

			if (mBook.hasPortions())
			{
				cbxPortions.setSelectedIndex(1);
				txtPortions.setText(mBook.getPortions());
				txtPortions.setVisible(true);
			}
			else
			{
				cbxPortions.setSelectedIndex(0);
				txtPortions.setText("");
				txtPortions.setVisible(false);
			}
		}
	}

	/**
	 * Picks the first font able to show the text: the field's first-seen font, then its current
	 * font, then the book's custom font, then a font found for the text at the given size.
	 */
	private Font getFontForBookText(Component component, BookCollection bc, Book book,
																						String text, int size)
	{
		Font font = null;
		if (mDefaultFont == null)
			mDefaultFont = component.getFont();
		if (FontUtils.canDisplay(mDefaultFont, text))
			font = mDefaultFont;
		if (font == null && FontUtils.canDisplay(component.getFont(), text))
			font = component.getFont();
		if (font == null)
		{
			// check if need to use a custom font
			Font customFont = this.getCustomFont(bc, mBook);
			if (FontUtils.canDisplay(customFont, text))
				font = customFont;
		}
		if (font == null)
		{
			font = getFontFileManager().getCustomFontForText(text, size);
		}
		return font;
	}

	/**
	 * Limits the type choices to what the book's source can become. For example, a CHORDPRO source
	 * offers only Default and Song Book, while an unlisted source type gets the general list. Quiz
	 * is never offered to other books. The book's current type is then selected.
	 */
	private void updateBookTypeComboBox(BookTypeComboBox comboBox)
	{
		BookSourceType sourceType = mBook.getBookSourceType();
		EnumSet<BookType> typesToDisplay;
		if (mBook.isBloomBook())
			typesToDisplay = EnumSet.of(BookType.BLOOM_PLAYER, BookType.PICTURE_STORY);
		else if (mBook.isAudioOnly())
			typesToDisplay = EnumSet.of(BookType.AUDIO_ONLY);
		else if (mBook.isQuizBook())
			typesToDisplay = EnumSet.of(BookType.QUIZ);
		else if (mBook.isBookTab())
			typesToDisplay = EnumSet.of(BookType.DEFAULT);
		else if (sourceType == BookSourceType.EPUB)
			typesToDisplay = EnumSet.of(BookType.DEFAULT);
		else if (sourceType == BookSourceType.HTML)
			typesToDisplay = EnumSet.of(BookType.DEFAULT, BookType.HTML5_MODULE);
		else if (sourceType == BookSourceType.YOUVERSION)
			typesToDisplay = EnumSet.of(BookType.DEFAULT);
		else if (sourceType == BookSourceType.CHORDPRO)
			typesToDisplay = EnumSet.of(BookType.DEFAULT, BookType.SONG_BOOK);
		else
			// quizzes can't be created through the UI
			typesToDisplay = EnumSet.of(BookType.DEFAULT, BookType.PICTURE_STORY, BookType.SONG_BOOK, BookType.GLOSSARY, BookType.PLAN_NOTES);
		comboBox.updateItems(typesToDisplay);
		comboBox.setSelectedBookType(mBook.getBookType());
	}

	/**
	 * Fills the tab type list from the app configuration and selects the book's tab type. This
	 * runs only when the book-tab info panel is present.
	 */
	private void updateBookTabInfo()
	{
		if (mTabIndexBookTab >= 0)
		{
			cbxTabType.updateItems(getLibrary().getConfig().getTabTypes());
			cbxTabType.setSelectedTabType(mBook.getTabTypeId());

			updateBookTypeComboBox(cbxBookTypeForBookTab);
		}
	}

	/**
	 * Audio-only books show the type label in place of a filename. Bloom books from .bloomd or
	 * .bloompub files show the original file name, compared without regard to case.
	 */
	private String getBookFilenameToDisplay() {
		String filename = mBook.getFilename();
		if (mBook.isAudioOnly()) {
			// display the book type label instead of the filename
			filename = getString("Book_Type_Audio_Only_Short"); // same label as drop-down
		}
		else if (mBook.isBloomBook()) {
			String source = mBook.getSourcePath();
			// for a Bloom source file, display the original file name
			if (source != null &&
					(source.toLowerCase().endsWith(".bloomd") || source.toLowerCase().endsWith(".bloompub"))) {
				filename = StringUtils.filenameWithoutPath(source);
			}
		}
		return filename;
	}

	private void updateFontsTab() {
		if (mTabFonts != null) {
			mTabFonts.update(getLibrary(), mBookCollection, mBook);
		}
	}

	private void updateStylesTab() {
		if (mTabStyles != null && mBook != null) {
			mTabStyles.updateStyles(getLibrary(), getBookCollection(), mBook);
		}
	}

	/**
	 * Rebuilding the panel before setting values ensures only this book's features are filled.
	 */
	private void updateFeaturesTab() {
		if (mTabFeatures != null && mBook != null) {
			addComponentsToFeaturesPanel();
			updateFeatures();
		}
	}

	/**
	 * Only books with their own footer push data into the footer tab.
	 */
	private void updateFooterTab() {
		if (mBook.hasFooter()) {
			mTabFooter.setAppDefinition(getLibrary());
			mTabFooter.setBookCollection(mBookCollection);
			mTabFooter.setBook(mBook);
			mTabFooter.update();
		}
	}

	private void updateIllustrationsTab() {
		if (mTabIllustrations != null) {
			mTabIllustrations.setAppDefinition(getLibrary());
			mTabIllustrations.setBook(mBook);
			mTabIllustrations.setBookCollection(mBookCollection);
			mTabIllustrations.update();
		}
	}

	/**
	 * Points the audio table at the current book and reloads it. It then clears the stale flag and
	 * rebuilds the top area, which also reselects the story audio mode.
	 */
	private void updateAudioFilesTab()
	{
		mAudioTablePane.setLibrary(getLibrary());
		mAudioTablePane.setBook(mBook);
		mAudioTablePane.setAppNeedsLoadingListener(getAppNeedsLoadingListener());
		mAudioTablePane.updateTable();
		mAudioTabNeedsRefresh = false;
		updateAudioInfoPanel();
		updateAudioMode(getBook().getStoryBookAudioMode());
	}

	/**
	 * Each quiz sub-tab is updated only when it is present.
	 */
	private void updateQuizTab() {
		if (mTabIndexQuiz >= 0)
		{
			mTabBookQuiz.setBook(mBook);
			mTabBookQuiz.update();
		}
		if (mTabIndexQuizDisplay >= 0)
		{
			mTabBookQuizDisplay.setBook(mBook);
			mTabBookQuizDisplay.update();
		}
		if (mTabIndexQuizAccess >= 0)
		{
			mTabBookQuizAccess.setBookCollection(mBookCollection);
			mTabBookQuizAccess.setBook(mBook);
			mTabBookQuizAccess.update();
		}
	}

	/**
	 * Creates the Bloom preview manager on first use. It passes the content width and a screen
	 * height of 720 for phone width, or 0 otherwise.
	 */
	private String getBloomPreviewUrl()
	{
		if (mBloomPreviewManager == null)
			mBloomPreviewManager = new BloomPreviewManager(getSettings());
		return mBloomPreviewManager.getPreviewUrl(getLibrary(), getBookCollection(), mBook,
			mViewerContentMaxWidth, isViewerPhoneWidth() ? 720 : 0);
	}

	/**
	 * Phone width is defined as the 360 content width set by the phone toggle.
	 */
	private boolean isViewerPhoneWidth()
	{
		return mViewerContentMaxWidth == 360;
	}

	/**
	 * At phone width the page is scaled to fit a phone, using both dimensions for a landscape
	 * Bloom book and only the height otherwise. Desktop width and HTML5 modules use zoom 1.0. The
	 * zoom is applied only when it changes.
	 */
	private void updateViewerZoom()
	{
		boolean isPhone = mBook != null && !mBook.isHtml5Module() && isViewerPhoneWidth();
		double zoom = 1.0;
		if (isPhone)
		{
			zoom = mBloomLandscape ?
				PhonePreviewPanel.getZoomToFitLandscapePhone(mBookViewer.getViewerWidth(),
				mBookViewer.getViewerHeight()) :
				PhonePreviewPanel.getZoomToFitPhone(mBookViewer.getViewerHeight());
		}
		if (zoom != mViewerZoom)
		{
			mViewerZoom = zoom;
			mBookViewer.setZoom(zoom);
		}
	}

	/**
	 * Stops any quiz session. A Bloom page is cleared and its preview stopped, with a flag so it
	 * is re-rendered when shown. Other pages only pause media.
	 */
	private void onViewerHidden()
	{
		stopQuizPreview();
		if (mBook != null && mBook.isUsingBloomPlayer())
		{
			mBookViewer.clearPage();
			mViewerPageCleared = true;
			stopBloomPreview();
		}
		else
		{
			mBookViewer.pauseMedia();
		}
	}

	/**
	 * The Bloom preview is stopped when the panel leaves its window hierarchy.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		stopBloomPreview();
	}

	private void stopBloomPreview()
	{
		if (mBloomPreviewManager != null)
			mBloomPreviewManager.stop();
	}

	/**
	 * Re-renders the Viewer. It fixes the navigation range first so mViewerChapter is valid,
	 * starts or stops the quiz session to match the book, and then asks the viewer to reload. The
	 * viewer in turn calls onWriteHtmlFilesForViewer.
	 */
	private void updateViewerTab()
	{
		mViewerPageCleared = false;
		updateViewerNavigation();
		if (Book.isQuizBook(mBook))
			getQuizPreview().start(getBookCollection(), mBook, mViewerChapter);
		else
			stopQuizPreview();
		mBookViewer.update(getLibrary());
	}

	private void refreshViewer()
	{
		if (Book.isQuizBook(mBook) || (mViewerShowingSongIndex && Book.isSongBook(mBook)))
		{
			// quiz and song index pages are regenerated rather than reloaded
			updateViewerTab();
		}
		else
		{
			mBookViewer.refreshViewer();
		}
	}

	/**
	 * Reuses the quiz session only while the library has not changed. The host callbacks route
	 * quiz scripts, page changes and app-only actions back through this panel.
	 */
	private QuizPreview getQuizPreview()
	{
		if (mQuizPreview != null && mQuizPreview.getLibrary() != getLibrary())
			stopQuizPreview();
		if (mQuizPreview == null)
		{
			mQuizPreview = new QuizPreview(getLibrary(), getSettings(), new QuizPreview.Host()
			{
				public void runJavaScript(String js)
				{
					mBookViewer.runJavaScriptLater(js);
				}

				public void showQuizPage()
				{
					BookPanel.this.showQuizPreviewPage();
				}

				public void onAppOnlyAction(QuizPreview.AppOnlyAction action)
				{
					BookPanel.this.showQuizPreviewAppOnlyMessage(action);
				}
			});
		}
		return mQuizPreview;
	}

	/**
	 * Stopping also drops the session, so the next getQuizPreview creates a new one.
	 */
	private void stopQuizPreview()
	{
		if (mQuizPreview != null)
		{
			mQuizPreview.stop();
			mQuizPreview = null;
		}
	}

	/**
	 * Called by the quiz session when its page changes. The viewer always reloads, and only
	 * question pages move the chapter spinner.
	 */
	private void showQuizPreviewPage()
	{
		if (mQuizPreview != null)
		{
			if (mQuizPreview.getPage() != QuizPreview.Page.SCORE)
			{
				// keep the viewer navigation in step with the current question
				mViewerChapter = mQuizPreview.getCurrentQuestionNumber();
				updateViewerNavigation();
			}
			mBookViewer.update(getLibrary());
		}
	}

	/**
	 * Explains, in an information dialog, actions that only work inside the built app: going to
	 * the next quiz or to the contents.
	 */
	private void showQuizPreviewAppOnlyMessage(QuizPreview.AppOnlyAction action)
	{
		String message;
		if (action == QuizPreview.AppOnlyAction.NEXT_QUIZ)
			message = getString("Viewer_Quiz_Next_Quiz_Message");
		else
			message = getString("Viewer_Quiz_Contents_Message");
		JOptionPane.showMessageDialog(getRootPane(), message, getSettings().getProgramName(),
			JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Handles links clicked in the Viewer.
	 */
	@Override
	public void onAppLinkInViewer(String link)
	{
		HtmlFileWriter.ChapterLink chapterLink = HtmlFileWriter.getChapterLink(link);
		// Order decides ownership. While the navigation shows another screen it gets every link.
		// Then chapter page links are handled, then links matching the navigation pattern, then
		// quiz links for quiz books. The rest go to handleViewerPhoneLink.
		if (mPreviewNavigation != null && mPreviewNavigation.isShowingOtherScreen())
			mPreviewNavigation.onAppLink(link);
		else if (chapterLink != null)
			showViewerChapterLink(chapterLink);
		else if (mPreviewNavigation != null &&
			link.matches("^(CONTENTS-BACK|CONTENTS-ITEM-\\d+|P-.+" +
			"|PLAN-TAB-(INFO|DAYS)|PLAN-DAY-\\d+|feed-back" +
			"|NAV-\\d+|DRAWER-.+|CONTENTS-TEXT-SIZE-\\d+|CONTENTS-COLOR-THEME-.+" +
			"|LAYOUT-.+|TEXT-RESOURCES-.+|RESOURCE-CONFIG-\\d+|RESOURCE-CONFIG-BACK|ONBOARDING-NEXT|ONBOARDING-DONE" +
			"|(?:SONG-FAVORITE-\\d+|SONG-TAB-(?:number|title|favorites))-[^-]+-.+" +
			"|SEARCH-RUN-[01]{2}-.*|SEARCH-RESULT-\\d+|SEARCH-CANCEL|SEARCH-AGAIN|SEARCH-CLOSE" +
			"|SEARCH-OPEN|SEARCH-BACK|COMPARE-OPEN-.+|COMPARE-VERSE-.+|COMPARE-CLOSE" +
			"|PANE-SIZE-[PL]-\\d+)$"))
			mPreviewNavigation.onAppLink(link);
		else if (mQuizPreview != null && Book.isQuizBook(mBook))
			mQuizPreview.handleLink(link);
		else
			handleViewerPhoneLink(link);
	}

	/**
	 * Finds the linked book by collection abbreviation, falling back to the current collection. A
	 * link into the current book only changes chapter. Any other book is switched to and then
	 * shown at that chapter.
	 */
	private void showViewerChapterLink(HtmlFileWriter.ChapterLink chapterLink)
	{
		BookCollection bc = null;
		if (StringUtils.isNotBlank(chapterLink.getBookCollectionAbbrev()))
			bc = getLibrary().getBookCollectionFromAbbrevOrName(chapterLink.getBookCollectionAbbrev());
		if (bc == null)
			bc = getBookCollection();
		Book book = bc != null ? bc.getBook(chapterLink.getBookId()) : null;
		if (book == mBook)
			selectViewerChapter(chapterLink.getChapterNumber());
		else
			showBookInViewer(book, chapterLink.getChapterNumber());
	}

	/**
	 * Handles phone-style links. Chapter moves and selections render a new page. Audio and text
	 * settings are only stored, to be used by the next page written. For example,
	 * "AUDIO-SPEED-1.25" stores 1.25, and text that does not parse gives 1.0.
	 */
	private void handleViewerPhoneLink(String link)
	{
		switch (link)
		{
			case "AUDIO-PREVIOUS-CHAPTER":
			case "AUDIO-PREVIOUS-CHAPTER-PLAY":
				moveViewerChapter(false, link.equals("AUDIO-PREVIOUS-CHAPTER-PLAY"));
				break;
			case "AUDIO-NEXT-CHAPTER":
			case "AUDIO-NEXT-CHAPTER-PLAY":
				moveViewerChapter(true, link.equals("AUDIO-NEXT-CHAPTER-PLAY"));
				break;
			case "SONG-INDEX":
				mViewerShowingSongIndex = true;
				updateViewerTab();
				break;
			case "AUDIO-ON":
			{
				mViewerAudioOn = true;
				break;
			}
			case "AUDIO-OFF":
			{
				mViewerAudioOn = false;
				break;
			}
			default:
				if (link.startsWith("AUDIO-SPEED-"))
				{
					mViewerAudioSpeed = StringUtils.parseToFloat(
						link.substring("AUDIO-SPEED-".length()), 1.0f);
				}
				else if (link.startsWith("AUDIO-REPEAT-"))
				{
					mViewerAudioRepeatMode = link.substring("AUDIO-REPEAT-".length());
				}
				else if (link.startsWith("SELECT-CHAPTER-"))
				{
					int chapterNumber = StringUtils.parseToInt(
						link.substring("SELECT-CHAPTER-".length()), -1);
					// "SELECT-CHAPTER-0" is accepted so the introduction can be chosen. An
					// unparsable number becomes -1 and is ignored.
					if (chapterNumber >= 0)
						selectViewerChapter(chapterNumber);
				}
				else if (link.startsWith("SELECT-BOOK-"))
				{
					int bookIndex = StringUtils.parseToInt(
						link.substring("SELECT-BOOK-".length()), -1);
					selectViewerBook(bookIndex);
				}
				else if (link.startsWith("TEXT-SELECT-ACTION-"))
				{
					mBookViewer.showNoPreviewMessage();
				}
				else if (link.startsWith("SONG-CHAPTER-"))
				{
					int chapterNumber = StringUtils.parseToInt(
						link.substring("SONG-CHAPTER-".length()), -1);
					// Song chapters start at 1, so 0 and unparsable numbers are ignored.
					if (chapterNumber > 0)
						selectViewerChapter(chapterNumber);
				}
				else if (link.startsWith("TEXT-SIZE-"))
				{
					mViewerFontSize = StringUtils.parseToInt(
						link.substring("TEXT-SIZE-".length()), 0);
				}
				else if (link.startsWith("LINE-HEIGHT-"))
				{
					mViewerLineHeight = StringUtils.parseToInt(
						link.substring("LINE-HEIGHT-".length()), 0);
				}
				else if (link.startsWith("COLOR-THEME-"))
				{
					PhoneColorTheme.set(link.substring("COLOR-THEME-".length()));
					updateViewerTab();
				}
				else if (link.startsWith("TEXT-FONT-"))
				{
					if (PhoneTextChoices.setFontChosenFromLink(getLibrary(),
						link.substring("TEXT-FONT-".length()), mBook))
					{
						updateViewerTab();
					}
				}
				else if (PhoneSongFavorites.handleLink(getLibrary(), link))
				{
					// song favorites link has been handled
				}
				else if (link.startsWith("TEXT-RESOURCES-"))
				{
					mBookViewer.showNoPreviewMessage();
				}
				else if (link.startsWith("AUDIO-TIMER-"))
				{
					mViewerAudioTimerMinutes = StringUtils.parseToInt(
						link.substring("AUDIO-TIMER-".length()), 0);
					// For example, "AUDIO-TIMER-15" ends 15 × 60 × 1000 = 900000 ms from now. The
					// long constants keep the product from overflowing an int. 0 or an unparsable
					// value clears the timer.
					mViewerAudioTimerEndTime =
						(mViewerAudioTimerMinutes > 0) ? (System.currentTimeMillis() +
						(mViewerAudioTimerMinutes * 60L * 1000L)) : 0;
				}
				break;
		}
	}

	/**
	 * Returns the timer's remaining milliseconds. Once it reaches zero, both timer fields are
	 * reset so later pages no longer carry the timer.
	 */
	private long getViewerAudioTimerRemainingMs()
	{
		long remainingMs = (mViewerAudioTimerEndTime > 0) ?
			mViewerAudioTimerEndTime - System.currentTimeMillis() : 0;
		if (remainingMs <= 0)
		{
			remainingMs = 0;
			mViewerAudioTimerMinutes = 0;
			mViewerAudioTimerEndTime = 0;
		}
		return remainingMs;
	}

	/**
	 * An index outside the collection's book list, or an unparsable one (-1), results in no book
	 * and so nothing happens.
	 */
	private void selectViewerBook(int bookIndex)
	{
		BookCollection bc = getBookCollection();
		Book book = (bc != null && bookIndex >= 0 && bookIndex < bc.getBooks().size()) ?
			bc.getBooks().get(bookIndex) : null;
		showBookInViewer(book, -1);
	}

	/**
	 * Asks the owner to select another book. Once that selection has run, the preview is opened
	 * beside the settings and the chapter is chosen. -1 keeps the default chapter. Nothing happens
	 * for the same book or without a callback.
	 */
	private void showBookInViewer(Book book, int chapterNumber)
	{
		if (book != null && book != mBook && mBookChangeCallback != null)
		{
			mBookChangeCallback.onBookSelected(book);
			SwingUtilities.invokeLater(() ->
			{
				if (isViewerTabNeeded(getBook()) && mPreviewPlacement != null)
				{
					mPreviewPlacement.selectPreview();
					if (chapterNumber >= 0)
						selectViewerChapter(chapterNumber);
				}
			});
		}
	}

	/**
	 * Steps to the next chapter, or to the previous chapter or introduction, and records whether
	 * the new page should start playing. Nothing happens at either end.
	 */
	private void moveViewerChapter(boolean next, boolean play)
	{
		Chapter chapter = mBook != null ? mBook.getChapter(mViewerChapter) : null;
		Chapter newChapter = chapter == null ? null :
			(next ? mBook.getNextChapter(chapter) : mBook.getPreviousChapterOrIntroduction(chapter));
		if (newChapter != null)
		{
			mViewerAudioAutoPlay = play;
			selectViewerChapter(newChapter.getChapterNumber());
		}
	}

	@Override
	public void onPageLoadedInViewer()
	{
		if (mQuizPreview != null && Book.isQuizBook(mBook))
			mQuizPreview.onPageLoaded();
		if (mPreviewNavigation != null)
			mPreviewNavigation.onPageLoaded();
	}

	@Override
	public void onLinkClickInViewer(String elementId)
	{
		if (mPreviewNavigation != null)
			mPreviewNavigation.onClick(elementId);
	}

	/**
	 * Creates the navigation over the viewer. The width and screen height are passed as suppliers,
	 * so later width toggles are seen without re-creating it.
	 */
	public void setPreviewNavigation(PhonePreviewNavigation.Factory factory)
	{
		if (mBookViewer != null)
		{
			mPreviewNavigation = factory.create(mBookViewer, () -> mViewerContentMaxWidth,
				() -> isViewerPhoneWidth() ? 720 : 0,
				NavigationMenuItemType.BOOK, this::updateViewerTab);
		}
	}

	@Override
	public String onWriteHtmlFilesForViewer()
	{
		return writeHtmlFilesForViewer();
	}

	/**
	 * Writes the page for the Viewer and returns its file name or URL. A hidden Bloom player book
	 * returns an empty name and is flagged for re-rendering when shown. A Bloom book on screen
	 * returns its preview URL and records its orientation. Other books stop any Bloom preview
	 * first. The zoom is then updated for the result.
	 */
	private String writeHtmlFilesForViewer()
	{
		if (mPreviewNavigation != null)
			mPreviewNavigation.reset();
		String htmlFilename;
		if (mBook.isUsingBloomPlayer() &&
			!mBookViewer.isShowing() && !mBookViewer.isMoving())
		{
			// the viewer is hidden, so there is no Bloom page to prepare
			htmlFilename = "";
			mViewerPageCleared = true;
		}
		else if (mBook.isUsingBloomPlayer())
		{
			htmlFilename = getBloomPreviewUrl();
			mBloomLandscape = mBloomPreviewManager.isLandscape();
		}
		else
		{
			// stop any Bloom preview before showing a non-Bloom page
			stopBloomPreview();
			htmlFilename = writeBookHtmlFilesForViewer();
			mBloomLandscape = false;
		}
		updateViewerZoom();
		return htmlFilename;
	}

	/**
	 * Loads the book and its resources and sets up the writer for the viewer: bottom toolbar only,
	 * cache-busting names, and the stored width, audio and text settings. It then writes either
	 * the song index, a quiz page, the HTML5 module, or the current chapter.
	 */
	private String writeBookHtmlFilesForViewer()
	{
		String htmlFilename = "";
		getBookManager().setBookCollection(getBookCollection());
		getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
		loadResourcesForBook(mBookCollection, mBook);
		HtmlFileWriter htmlWriter = new HtmlFileWriter(getLibrary(), getSabSettings());
		htmlWriter.setLaunchViewer(false);
		htmlWriter.setTopHtmlToolbarDisplayed(false);
		htmlWriter.setBottomHtmlToolbarDisplayed(true);
		htmlWriter.setCacheBusting(true);
		htmlWriter.setAudioOnlyViewerPreviewDisplayed(true);
		htmlWriter.setViewerContentMaxWidth(mViewerContentMaxWidth);
		htmlWriter.setViewerScreenHeight(isViewerPhoneWidth() ? 720 : 0);
		htmlWriter.setViewerAudio(mViewerAudioOn, mViewerAudioSpeed, mViewerAudioRepeatMode,
			mViewerAudioAutoPlay);
		htmlWriter.setViewerAudioTimer(mViewerAudioTimerMinutes, getViewerAudioTimerRemainingMs());
		htmlWriter.setViewerTextAppearance(mViewerFontSize, mViewerLineHeight,
			PhoneColorTheme.get());
		// auto-play applies only to the page generated now
		mViewerAudioAutoPlay = false;
		boolean songPage = mBook.isSongBook() && !mViewerShowingSongIndex;
		// The back link to the contents screen is added only when navigation exists, the app has a
		// contents screen, and the page is not a song.
		if (mPreviewNavigation != null && getLibrary().hasContentsScreen() && !songPage)
			htmlWriter.setViewerBackLink("CONTENTS-BACK");

		if (mViewerShowingSongIndex && mBook.isSongBook())
			htmlFilename = htmlWriter.exportSongIndexToHtml(mBookCollection, mBook);
		else switch (mBook.getBookType())
		{
			case QUIZ:
				htmlFilename = writeQuizPageForViewer(htmlWriter);
				break;
			case HTML5_MODULE:
				htmlFilename = htmlWriter.exportHtml5ModuleFilesToHtml(mBookCollection, mBook);
				break;
			default:
				Chapter chapter = mBook.getChapter(mViewerChapter);
				// A chapter number that is missing, such as 0 when the book has no introduction
				// chapter, falls back to the first chapter.
				if (chapter == null)
					chapter = mBook.getFirstChapter();
				if (chapter != null)
				{
					htmlFilename = htmlWriter.exportChapterToHtml(mBookCollection, mBook,
						chapter);
				}
				break;
		}
		return htmlFilename;
	}

	/**
	 * Starts a quiz session for this book if the current one belongs to another book, then writes
	 * the session's page. Score and question pages are written with the user's answers applied.
	 */
	private String writeQuizPageForViewer(HtmlFileWriter htmlWriter)
	{
		String htmlFilename = "";
		QuizPreview preview = getQuizPreview();
		if (preview.getBook() != mBook)
			preview.start(getBookCollection(), mBook, mViewerChapter);
		switch (preview.getPage())
		{
			case INTRO:
				htmlFilename = htmlWriter.exportQuizIntroPageToHtml(mBook);
				break;
			case SCORE:
				htmlFilename = preview.writeWithAnswersApplied(
					() -> htmlWriter.exportQuizScorePageToHtml(mBook));
				break;
			default:
				QuizQuestion question = preview.getCurrentQuestion();
				if (question != null)
				{
					htmlFilename = preview.writeWithAnswersApplied(() ->
						htmlWriter.exportQuizQuestionToHtml(mBook, question));
				}
				break;
		}
		return htmlFilename;
	}

	/**
	 * The resource collections are read from their files before the book's resources are loaded
	 * from them.
	 */
	private void loadResourcesForBook(BookCollection bc, Book book) {
		ResourceDatabaseWriter resourceWriter = new ResourceDatabaseWriter(getLibrary(), null, null);
		resourceWriter.loadResourceCollectionsFromFiles(getLibrary().getResourceCollections());
		getLibrary().loadResourcesForBook(bc, book);
	}

	/**
	 * Sets each Features combo from the book's stored values. The caller's pause state is restored
	 * afterwards, so it stays paused when called from update. The audio label says page for story
	 * books and chapter otherwise.
	 */
	private void updateFeatures() {
		boolean savedPauseListeners = mPauseListeners;
		mPauseListeners = true; // pause view change listeners when just setting values
		updateFeatureComboBox(cbxShowInBookSelector, "show-in-book-selector");
		updateFeatureComboBox(cbxChapterNumbers, "show-chapter-numbers");
		updateFeatureComboBox(cbxReferenceUnderAudioImage, "show-reference-under-audio-image");
		if (cbxChapterNumPosition != null) {
			ChapterNumberPosition chNumPos = getChapterNumberPosition();
			cbxChapterNumPosition.setSelectedChapterNumberPosition(chNumPos);
		}
		updateFeatureComboBox(cbxVerseNumbers, "show-verse-numbers");
		if (cbxAudioGotoNextChapter != null) {
			String lblId = mBook.isStoryBook() ? "Book_Features_Audio_Goto_Next_Page"
					: "Book_Features_Audio_Goto_Next_Chapter";
			lblAudioGotoNext.setText(getString(lblId));
			updateFeatureComboBox(cbxAudioGotoNextChapter, "audio-goto-next-chapter");
		}
		if (cbxLockOrientation != null) {
			int index = getComboIndexForLockOrientationValue();
			cbxLockOrientation.setSelectedIndex(index);
		}
		updateFeatureComboBox(cbxBorder, "show-border");
		updateFeatureComboBox(cbxBorderIntro, "show-border-intro");
		if (cbxBookFooter != null) {
			int index = mBook.hasFooter() ? 1 : 0;
			cbxBookFooter.setSelectedIndex(index);
		}
		mPauseListeners = savedPauseListeners;
	}

	/**
	 * A combo with more than two items has an inherit choice. Null combos, meaning features not
	 * shown for this book, are skipped.
	 */
	private void updateFeatureComboBox(JComboBox<String> comboBox, String featureName) {
		if (comboBox != null) {
			int index = getComboIndexForFeatureValue(featureName, (comboBox.getItemCount() > 2));
			comboBox.setSelectedIndex(index);
		}
	}

	/**
	 * The book is loaded before its character inventory is read.
	 */
	private void updateChars() {
		getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
		CharacterInventory chars = mBook.getCharacterInventory();
		mCharsTablePane.updateTable(chars);
	}

	/**
	 * Only signals the thread. The thread checks isInterrupted between lines.
	 */
	private void interruptLoadingThread() {
		if (mLoadingThread != null)
			mLoadingThread.interrupt();
	}

	public boolean isRtlBookName() {
		return isRtl();
	}

	/**
	 * Refreshes the Book File tab. It sets the book font and the "after changes" option, shows
	 * both file paths with their modification times and the source buttons, and starts a thread
	 * that fills the text. A wait cursor is shown while this runs and restored in finally, even on
	 * failure.
	 */
	private void updateBookFile() {
		Cursor savedCursor = getCursor();
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);
		try
		{
			AppLibrary library = getLibrary();
			String filename = CommonReaderFileManager.getFullBookFilename(getBookCollection(), mBook,
					library.getDataDir());
			boolean isEncryptedBookSource = BookManager.isEncryptedBookSourceFile(filename);
			interruptLoadingThread();
			mFilePreview.setText("");

			// use the custom font of the book, at the chosen size if there is one
			BookCollection bc = getBookCollection();
			Font customFont = getCustomFont(bc, mBook);
			// With no stored size (0) the custom font is used at its own size. A stored size is
			// applied only when a custom font exists.
			if (customFont != null && mFontSize > 0)
			{
				Font newFont = customFont.deriveFont(mFontSize);
				mFilePreview.setFont(newFont);
			}
			else
			{
				mFilePreview.setFont(customFont);
			}

			// The "after changes" option appears only when the app, the collection or the book has
			// find-and-replace changes and the source is not encrypted.
			boolean hasChanges = !isEncryptedBookSource && (library.getConfig().hasChanges()
					|| getBookCollection().hasChanges() || getBook().hasChanges());
			chkAfterChanges.setVisible(hasChanges);
			boolean showAfterChanges = hasChanges && chkAfterChanges.isSelected();

			// The project path is shown relative to the apps folder in the user's documents.
			String relativeFilename = filename.replace(getSettings().getAppsFolderInMyDocuments(), "");
			mProjectSource.setText(relativeFilename);
			String projectModified = getFileLastModifiedString(FileUtils.getFileLastModified(filename));
			lblProjectFileLastModified.setText(projectModified);

			String sourceFilename = mBook.getSourcePath();
			mOriginalSource.setText(sourceFilename);
			if (FileUtils.fileExists(sourceFilename))
			{
				String sourceModified = getFileLastModifiedString(FileUtils.getFileLastModified(sourceFilename));
				lblSourceFileLastModified.setText(sourceModified);
				String sourceExt = FileUtils.getFilenameExt(sourceFilename);
				// Zip sources and sources without an extension cannot be opened for editing.
				boolean canEditSource = !isEncryptedBookSource && sourceExt != null
						&& !sourceExt.equalsIgnoreCase("zip");
				btnEditSource.setVisible(canEditSource);
				btnUpdateFromSource.setVisible(!isEncryptedBookSource);
			}
			else
			{
				lblSourceFileLastModified.setText("(" + getString("Not_Found") + ")");
				btnEditSource.setVisible(false);
				btnUpdateFromSource.setVisible(false);
			}

			// Encrypted sources start no loader, so the preview stays empty.
			if (!isEncryptedBookSource)
			{
				mLoadingThread = new LoadFileThread(filename, showAfterChanges);
				mLoadingThread.start();
			}
			mFilePreview.setCaretPosition(0);
			// Records the loaded book so a later tab switch can skip reloading the same book.
			mFilePreviewBook = mBook;
		}
		finally
		{
			setCursor(savedCursor);
		}
	}

	/**
	 * Formats a timestamp as day, short month, year and 24-hour time. A value of 0 or less, as for
	 * a missing file, gives an empty string.
	 */
	protected String getFileLastModifiedString(long value) {
		String result = "";
		if (value > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			result = sdf.format(value);
		}
		return result;
	}

	/**
	 * These accessors are synchronized because LoadFileThread fills the cache while the Swing
	 * thread clears or tests it.
	 */
	private synchronized List<String> getPreviewLines() {
		return mPreviewLines;
	}

	private synchronized boolean hasPreviewLines() {
		return mPreviewLines != null && !mPreviewLines.isEmpty();
	}

	private synchronized void setPreviewLines(List<String> lines) {
		mPreviewLines = lines;
	}

	/**
	 * Reads the project file, or reuses cached lines, and appends only the current chapter or page
	 * to mFilePreview. Each instance runs once per updateBookFile call.
	 */
	private class LoadFileThread extends Thread {
		private final String mFilename;
		private final boolean mShowAfterChanges;

		LoadFileThread(final String filename, boolean showAfterChanges) {
			mFilename = filename;
			mShowAfterChanges = showAfterChanges;
		}

		/**
		 * Reads the lines once per cache. DOCX is converted first, EPUB gives no lines, and other
		 * types are read as is or after the changes are applied in a temporary copy. The result is
		 * stored for later chapter changes and then filtered to mPreviewChapter.
		 */
		public void run() {
			BookSourceType bst = BookSourceType.getFromFilename(mFilename);
			BookCollection bc = getBookCollection();
			List<String> lines = getPreviewLines();
			if (lines == null && !BookManager.isEncryptedBookSourceFile(mFilename)) {
				switch (bst) {
				case DOCX:
					BookManager bm = new BookManager(getLibrary());
					String tempfilename = bm.processBookFileToGetFormatForApp(bc, getBook(), mFilename,
							CommonReaderFileManager.getTempBooksDir(), null);
					lines = FileUtils.readFileToStringList(tempfilename);
					break;

				case EPUB:
					// we don't want to attempt preview of EPUB files
					break;

				default:
					if (mShowAfterChanges) {
						String tempDir = CommonReaderFileManager.getTempBooksDir();

						Changes bcChanges = (bc != null ? bc.getChanges() : null);
						Changes bookChanges = (mBook != null ? (mBook.getChanges()) : null);
						String replFilename = FileManager.findAndReplaceChanges(mFilename,
								tempDir, getLibrary(), bcChanges, bookChanges);
						lines = FileUtils.readFileToStringList(replFilename);
					}
					else {
						lines = FileUtils.readFileToStringList(mFilename);
					}
					break;
				}

				// An SFM file whose first line is over 100 characters is stored with few line
				// breaks, so it is re-split after its markers to make chapter lines findable.
				if (lines != null && bst == BookSourceType.SFM && !lines.isEmpty()) {
					String firstLine = lines.get(0);
					// if first line is longer than 100 chars, break up the file into lines with each line ending after a marker
					if (firstLine.length() > 100) {
						lines = SfmParser.reformatWithLineBreaks(lines, getLibrary().getConfig().getMarkers());
					}
				}
				setPreviewLines(lines);
			}
			try
			{
				mFilePreview.setText("");
			} catch (Throwable e) {
			}
			if (lines != null) {
				// Chapter 1 starts in range, so any heading lines before the first chapter marker
				// are shown. For example, with mPreviewChapter 3 in SFM, lines are skipped until
				// "\c 3", then appended until the next line starting with "\c ", where finished
				// stops the loop.
				boolean inChapter = mPreviewChapter == 1;
				boolean finished = false;
				final String pageStartMarker = getBook().isStoryBook() ? "\\page" : "\\c";
				for (String line : lines) {
					// The loop stops once a newer load has replaced this thread, the chapter has
					// ended, or the thread was interrupted.
					if ((mLoadingThread != this) ||
						(finished) || (isInterrupted()))
						break;

					if (inChapter) {
						// USX marks chapters with chapter elements. Chapter 1 stays in range
						// through its own opening element and ends at any other one.
						if (bst == BookSourceType.USX) {
							// for chapter 1, include everything up to the next chapter element
							// after chapter 1; otherwise stop at the next chapter element
							if (mPreviewChapter == 1)
								inChapter = (!line.contains("<chapter ")
										|| line.contains("<chapter number=\"1\""));
							else
								inChapter = !line.contains("<chapter ");
						}
						else // sfm
						{
							if (mPreviewChapter == 1)
								inChapter = (!line.startsWith(pageStartMarker + " ")
														|| line.trim().equals(pageStartMarker + " 1"));
							else
								inChapter = !line.startsWith(pageStartMarker + " ");
						}
						finished = !inChapter;
					}
					else {
						// A later chapter begins at the exact marker line, such as "\c 3" or
						// "\page 3" after trimming, or at a USX chapter element with that number.
						inChapter = (line.trim().equals(pageStartMarker + " " + mPreviewChapter)
								|| line.contains("<chapter number=\"" + mPreviewChapter + "\""));
					}
					if (inChapter) {
						try
						{
							mFilePreview.append(line);
							// The line break is left off when the thread was interrupted, since
							// the text is about to be replaced.
							if (!isInterrupted())
								mFilePreview.append("\n");
						} catch (Throwable e) {
						}
					}
				}
			}
		}
	}

	public Book getBook() {
		return mBook;
	}

	/**
	 * True only when a book has been set.
	 */
	public boolean hasBook() {
		return mBook != null;
	}

	/**
	 * When true, extra tabs are hidden
	 */
	@Override
	public void setSimpleView(boolean simpleView)
	{
		// The tabs are rebuilt only when the mode actually changes.
		if (mSimpleView != simpleView)
		{
			mSimpleView = simpleView;
			updateTabs();
		}
	}

	/**
	 * Changing books stops any quiz session and makes song books open on their index. The cached
	 * collection is always cleared, so it is looked up again for the new book unless
	 * setBookCollection follows.
	 */
	public void setBook(Book book) {
		if (book != mBook)
		{
			// a different book makes the current quiz session stale
			stopQuizPreview();
			mViewerShowingSongIndex = Book.isSongBook(book);
		}
		mBook = book;
		mBookCollection = null;
	}

	/**
	 * Looks up the book's collection in the library on first use and keeps it until the next
	 * setBook.
	 */
	private BookCollection getBookCollection() {
		if (mBookCollection == null)
			mBookCollection = getLibrary().getBookCollectionFromBook(mBook);
		return mBookCollection;
	}

	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}

	/**
	 * The same listener is passed to the audio table and the sub-panels that report book changes.
	 * This must happen after the constructor, which creates mAudioTablePane.
	 */
	public void setBookChangeListener(BookChangeListener listener) {
		mBookChangeCallback = listener;
		mAudioTablePane.setBookChangeListener(listener);
		if(mTabStoryBook != null)
			mTabStoryBook.setBookChangeListener(listener);
		if (mTabBookTabs != null)
			mTabBookTabs.setBookChangeListener(listener);
	}

	private AppNeedsLoadingListener getAppNeedsLoadingListener()
	{
		return mAppNeedsLoadingListener;
	}

	public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener)
	{
		mAppNeedsLoadingListener = listener;
	}

	/**
	 * Opens the Audio tab so the user can see the sync, then asks the owner to watch for timing
	 * files. This assumes a change listener was set.
	 */
	@Override
	public void onSyncStarted(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
		mBookTabs.setSelectedIndex(mTabIndexAudio);
		mBookChangeCallback.onWatchForTimingFiles(library, bc, book, tasks);
	}

	/**
	 * The table is reloaded only if the Audio tab is open and the sync was for this book.
	 */
	@Override
	public void onSyncCompleted(AppLibrary library, BookCollection bc, Book book) {
		if (mBookTabs.getSelectedIndex() == mTabIndexAudio && book == mBook) {
			mAudioTablePane.updateTable();
		}
	}

	/**
	 * Updates one row only when the timing file belongs to the book on screen.
	 */
	public void updateTimingFile(Book book, AudioInfo info) {
		if (book == mBook) {
			mAudioTablePane.updateTimingFileInTable(info);
		}
	}

	/**
	 * Keeps the status line in step after the audio table is reloaded.
	 */
	@Override
	public void onAudioTableUpdated(AppDefinition app)
	{
		updateStatusLabel();
	}

	/**
	 * Runs after the current event. It re-renders a visible preview only while the panel is on
	 * screen and the book still belongs to a collection in the library, so a book that was removed
	 * is not rendered.
	 */
	public void onBooksOrAudioChanged()
	{
		SwingUtilities.invokeLater(() ->
		{
			AppLibrary library = getLibrary();
			boolean bookInLibrary = library != null && mBook != null &&
				library.getBookCollectionFromBook(mBook) != null;
			if (isShowing() && bookInLibrary)
			{
				if (mPreviewPlacement != null)
					mPreviewPlacement.scheduleUpdateIfShown();
			}
		});
	}

	/**
	 * Switches to the Audio tab when asked.
	 */
	@Override
	public void onMoveToAudioFilesPage() {
		mBookTabs.setSelectedIndex(mTabIndexAudio);
	}

	/**
	 * Refreshes the story pages only when a story book is set.
	 */
	public void updateStoryPageTab() {
		if (mTabStoryBook != null && mBook != null && mBook.isStoryBook()) {
			mTabStoryBook.update();
		}
	}
}
