/*
 * Shows one book's chapters as swipeable pages, in one pane or in two panes, with a row of tabs
 * above, optional border images around the pages and audio playback controls. newInstance stores
 * the book id in the fragment arguments, and initialisePagersForLayout reads it back to load the
 * book and rebuild the pagers inside the frame inflated by onCreateView. Selecting a tab saves its
 * index in the library, stops playback, reloads timings and refreshes the existing pagers.
 * Configuration changes rebuild the pagers only for story books or the two-pane layout.
 * mIsCreatingView is set while onCreateView or onConfigurationChanged rebuilds the views.
 */
package org.renvaren.app.android.scripture.fragment;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.List;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.audio.OnAudioEventListener;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.scripture.config.TabStyle;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Registered as a listener, it receives size changes from CustomViewPager and audio focus changes
 * from AudioManager.
 */
public class BookFragment extends BaseFragment implements
        CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Codes for player navigation actions, distinct values from 0 to 5.
     */
    private static final int PLAYER_BACK_SECTION = 0;
    private static final int PLAYER_BACK = 1;
    private static final int PLAYER_FORWARD = 2;
    private static final int PLAYER_FORWARD_SECTION = 3;
    private static final int PLAYER_BACK_10_SECONDS = 4;
    private static final int PLAYER_FORWARD_10_SECONDS = 5;

    /**
     * Named values for boolean page-transition arguments, so call sites show whether a page change
     * animates.
     */
    private static final boolean SMOOTH_PAGE_TRANSITION = true;
    private static final boolean NO_PAGE_TRANSITION = false;

    /**
     * Public named values that callers pass as boolean arguments to say whether audio should start
     * and whether it is required.
     */
    public static final boolean START_AUDIO = true;
    public static final boolean DO_NOT_START_AUDIO = false;
    public static final boolean REQUIRE_AUDIO = true;
    public static final boolean DO_NOT_REQUIRE_AUDIO = false;

    private Book mBook;
    private String mBookId;

    /**
     * Message codes for work posted to a handler: highlighting, the top image and the seek bar.
     */
    private static final int MSG_UPDATE_HIGHLIGHTING = 0;
    private static final int MSG_REFRESH_TOP_IMAGE = 1;
    private static final int MSG_UPDATE_SEEK_BAR = 2;

    /**
     * Default sizes for the separator between two panes and for its drag handle and grip.
     */
    private static final int PANE_SEPARATOR_DEFAULT_WIDTH = 2;
    private static final int PANE_SEPARATOR_HANDLE_DEFAULT_WIDTH = 12;
    private static final int PANE_HANDLE_SEPARATOR_DEFAULT_HEIGHT = 60;
    private static final int PANE_HANDLE_GRIP_INSIDE_WIDTH = 1;
    private static final int PANE_HANDLE_GRIP_INSIDE_HEIGHT = 30;
    private static final int MAXIMIZED_VIEW_TOLERANCE_DIP = 30;

    private View mLayout;
    private View mPagerSep;
    private CustomViewPager mPager1, mPager2;
    private BookPagerAdaptor mAdaptor1, mAdaptor2;
    private LinearLayout mPagerContainer;

    private LinearLayout mPagerContainerInsideBorders;
    private Field mScroller;
    private FixedSpeedScroller mFsScroller;
    private LinearLayout mAudioToolbar;
    /**
     * Starts true, so the audio toolbar updates unless something turns this off.
     */
    private boolean mAudioToolbarUpdatingEnabled = true;

    private LinearLayout mTopTitleToolbar;
    private TextView mTopTitleTextView;

    private PlayPauseImageButton btnPlay;
    private AppCompatImageButton btnStart, btnEnd, btnForward, btnBack, btnForward10, btnBack10, btnAudioMenu;
    private AudioRepeatButton btnAudioRepeat;
    private AppCompatImageButton btnFullScreen, btnFullScreenExit;
    private AppCompatImageButton btnTextBookmark, btnTextHighlighter, btnTextNote, btnTextOnImage, btnTextCopy, btnTextShare;

    private AppCompatImageButton btnPlayFromSelection, btnPlaySelectionAndRepeat;
    private TextView mAudioRepeatHint;

    private TextView mSubtitlesTextView;
    private LinearLayout mAudioSeekBarContainer;
    private TabLayout mTabs;
    private SeekBar mAudioSeekBar;
    private TextView mAudioSeekBarLabel, mAudioSeekBarLabelBefore, mAudioSeekBarLabelAfter;

    /**
     * Index of the pane that holds the selected text, starting at pane 0.
     */
    private int mSelectedTextPaneIndex = 0;
    private MediaObserver mObserver = null;
    private Timing mCurrentTiming = null;
    private String mCurrentElementId = null;
    private ViewPager.OnPageChangeListener mPageChangeCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;
    /**
     * While true, page-change callbacks are meant to be skipped, so that page moves made by the
     * code itself are not handled as user swipes.
     */
    private boolean mPageChangeListenerDisabled = false;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSwipeBetweenBooks = false; // Set by feature called "book-swipe-between-books"
    /**
     * Starts at -1 until a page count is set.
     */
    private int mPageCount = -1;
    private int mPageIndex = 0;
    private CustomPageTransformer mPageTransformer;

    private boolean mAudioToolbarOffScreen = false;
    private ToolbarInfo mSelectedTextToolbar, mHighlighterColorToolbar;

    /**
     * Last scroll position asked for in each pane; null until a scroll has been requested.
     */
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;

    // Variables for moving pane layout separator
    private float mPointerOffset;
    private int mLastPrimaryContentSize;
    /**
     * Together with the start coordinates, records where and when a drag of the pane separator
     * began.
     */
    private long mDraggingStarted;
    private float mDragStartX, mDragStartY;
    /**
     * Request codes that tell a share of selected audio apart from a share of selected video.
     */
    private static final int ACTION_SHARE_SELECTED_AUDIO = 1;
    private static final int ACTION_SHARE_SELECTED_VIDEO = 2;

    private FrameLayout mLayoutFrame;
    private View mPaneSepHandle, mPaneSepHandleGrip1, mPaneSepHandleGrip2;
    /**
     * True only while views are being built, in onCreateView and in onConfigurationChanged.
     */
    private boolean mIsCreatingView = false;
    private String mStartPlayingFromVerse;
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    /**
     * The book id goes in under "book-id", which initialisePagersForLayout reads back, and a
     * random id under "fragment-id". Fragment arguments are kept by the framework when it
     * recreates a fragment, so both ids outlive this instance.
     */
    public static BookFragment newInstance(String bookId) {
        BookFragment f = new BookFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        args.putInt("fragment-id", BaseFragment.getRandomFragmentId());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before any view work; the finally block clears it, so an exception during inflation
        // cannot leave the flag stuck at true.
        mIsCreatingView = true;

        readFragmentId();
        log("onCreateView");

        try {
            mLayout = inflater.inflate(R.layout.fragment_book, container, false);

            // Tabs and bottom toolbars are set up even when the library is not loaded, so the
            // returned layout then has tabs but no pagers.
            initTabs();
            resetBottomToolbars();

            if (isLibraryLoaded()) {
                // The swipe-between-books feature and the orientation lock are settled here,
                // before the pagers are built.
                mSwipeBetweenBooks = hasFeature("book-swipe-between-books");
                lockOrientationIfRequired();
                initialisePagersForLayout();
                // Called only after the pagers exist, because it may schedule the audio toolbar to
                // slide away.
                slideOffAudioToolbarIfPlaying();
                addBottomNavigationToolbar(NavigationMenuItemType.BOOK);
            }
        } finally {
            mIsCreatingView = false;
        }

        return mLayout;
    }

    /**
     * Only a new selection does anything; reselecting or unselecting a tab is ignored. The
     * listener is added once, each time the view is created.
     */
    private void initTabs() {
        mTabs = (TabLayout) getLayout().findViewById(R.id.tabs);
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateAfterTabChange(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Does nothing when there is no library. The saved tab index always goes to pane 0. The player
     * is stopped and timings are reloaded for the chapter returned by getBookChapterForAudio, so
     * audio and highlighting follow the new tab, and the toolbar is reset to the paused state.
     */
    private void updateAfterTabChange(int position) {
        AppLibrary library = getLibrary();
        if (library != null) {
            library.setCurrentBookTabIndex(0, position);
            Log.d("AB-BookFragment", "updateAfterTabChange " + position);
            stopPlayer();
            hideSelectedTextTools();
            BookChapter bookChapter = getBookChapterForAudio();
            getMediaFileManager().loadTimingsFile(bookChapter);
            updateAudioToolbar(AudioState.PAUSED);

            // The cached HTML is flushed before the pagers refresh, so the refresh cannot reuse
            // pages that were built before the tab change.
            library.flushCachedHtml();
            // Either pager may be null: mPager2 stays null in single-pane layout, and both stay
            // null if no pagers were built.
            if (mPager1 != null) {
                updatePagerSwipeableSetting(mPager1, bookChapter.getBook());
                refreshPages(mPager1);
            }
            if (mPager2 != null) {
                updatePagerSwipeableSetting(mPager2, bookChapter.getBook());
                refreshPages(mPager2);
            }
        }
    }

    /**
     * Rebuilds the tabs from scratch each time. The list of tab types from the library is stored
     * back as the current list, even when it is null, and a null list hides the tab row.
     */
    private void updateTabs() {
        if (mTabs != null) {
            Book book = getBook();
            BookCollection bc = getBookCollectionForPane1();
            mTabs.removeAllTabs();
            TabTypes tabTypes = getLibrary().getTabTypesToDisplay(bc, book);
            getLibrary().setCurrentTabTypes(tabTypes);
            if (tabTypes == null){
                mTabs.setVisibility(View.GONE);
            } else {
                for (TabType tabType : tabTypes) {
                    addBookTab(tabType);
                }
                updateBookTabColors();
                mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));
                mTabs.setVisibility(View.VISIBLE);

                // Runs after all tabs are added, because it pads the tab views that addBookTab
                // created.
                addPaddingToImageTabs(tabTypes);

                // Runs after the tabs are rebuilt, so a saved index that no longer fits the new
                // tab count is caught.
                verifySelectedTab(0, tabTypes.size());
            }
        }
    }

    /**
     * Expects child 0 of the TabLayout to be a ViewGroup that holds one view per tab, in the same
     * order as tabTypes. Each image tab gets 40 dp of padding on its left and right.
     */
    private void addPaddingToImageTabs(TabTypes tabTypes) {
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabType tabType = tabTypes.get(i);
            if (tabType.getStyle() == TabStyle.IMAGE) {
                View tab = ((ViewGroup) mTabs.getChildAt(0)).getChildAt(i);
                tab.setPadding(dpToPixels(40), 0, dpToPixels(40), 0);
                tab.requestLayout();
            }
        }
    }

    /**
     * Resets an index that is past the last tab to 0. For example, a stored index of 5 with 3 tabs
     * fails 5 > 2 and becomes 0, while an index of 2 is kept.
     */
    private void verifySelectedTab(int paneIndex, int tabCount) {
        int tabIndex = getLibrary().getCurrentBookTabIndex(paneIndex);
        if (tabIndex > tabCount - 1){
            getLibrary().setCurrentBookTabIndex(paneIndex, 0);
        }
    }

    /**
     * A null tab type adds no tab. An image tab asks for an image that fits a 24 dp square and
     * falls back to the biggest image; an image-style type with no image still adds a tab, with
     * neither icon nor text. A text tab takes its name in the current interface language.
     */
    private void addBookTab(TabType tabType) {
        if (tabType != null) {
            TabLayout.Tab newTab = mTabs.newTab();
            switch (tabType.getStyle()) {
                case IMAGE:
                    if (tabType.hasImage()) {
                        int iconDimension = dpToPixels(24);
                        Image image = tabType.getImages().getMatchingImage(iconDimension, iconDimension);
                        if (image == null) {
                            image = tabType.getImages().getBiggest();
                        }
                        Bitmap iconBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), image.getFilename());
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
                        newTab.setIcon(drawable);
                    }
                    break;
                case TEXT:
                    String lang = getConfig().getCurrentInterfaceLanguage().getCode();
                    newTab.setText(tabType.getName(lang));
                    break;
            }
            mTabs.addTab(newTab);
        }
    }

    private void updateBookTabColors() {
        int color = getStyleColor("ui.book.tabs", "background-color");
        mTabs.setBackgroundColor(color);
        // In the "Dark" theme the selected-tab indicator is light gray; in any other theme it uses
        // the style's "color" value.
        if (getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
            mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            color = getStyleColor("ui.book.tabs", "color");
            mTabs.setSelectedTabIndicatorColor(color);
        }

        // Unchecked, checked and fallback states all get the same color below, so icon and text
        // tints do not change when a tab is selected.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{},
        };
        String iconColorStr = getAppConfig().getStylePropertyColorValue(
                "ui.book.tabs.icon", "color");
        // Black is passed as the default color, for when the style value cannot be parsed.
        int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
        int[] iconColors = new int[]{iconColor, iconColor, iconColor};
        ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);

        mTabs.setTabIconTint(iconColorsStateList);

        String textColorStr = getAppConfig().getStylePropertyColorValue(
                "ui.book.tabs.text", "color");
        int textColor= GraphicsUtils.parseColor(textColorStr, Color.BLACK);
        int[] textColors = new int[]{textColor, textColor, textColor};
        ColorStateList textColorsStateList = new ColorStateList(states, textColors);
        mTabs.setTabTextColors(textColorsStateList);
    }

    /**
     * Story books rebuild their pagers and audio controls for the new configuration, and the
     * toolbar slides off again if audio is playing. Two-pane layouts rebuild only the pagers. Any
     * other single-pane book keeps its views as they are.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mIsCreatingView = true;

        BookChapter bookChapter = getBookChapterForAudio();
        if (Book.isStoryBook(bookChapter.getBook())) {
            removeAudioControls();
            initialisePagersForLayout();
            initAudioControls();
            slideOffAudioToolbarIfPlaying();
        } else if (getLayoutMode() == LayoutMode.TWO_PANE) {
            // This is for two-pane layout handling
            initialisePagersForLayout();
        }

        mIsCreatingView = false;
    }

    @Override
    public int getPageMode() {
        return 50;
    }

    /**
     * Does nothing when the fragment has no arguments. Pane 1's book is loaded first, and that
     * sets the library's current book. Old pagers and the separator handle are removed next, then
     * the allowed layout mode is stored in the config before buildPaneViews, which reads it
     * through getLayoutMode.
     */
    private void initialisePagersForLayout() {

        Bundle args = getArguments();
        if (args != null) {
            mBookId = args.getString("book-id");
            Book book1 = loadBookForPane1(mBookId);
            mLayoutFrame = getLayout().findViewById(R.id.pagerFrame);

            mPagerContainer = (LinearLayout) getLayout().findViewById(R.id.pagerContainer);

            removePagers();
            removeHandleForPaneSeparator();
            LayoutMode layoutMode = getLibrary().getAllowedLayoutMode();
            getConfig().setLayoutMode(layoutMode);

            buildPaneViews(book1);
            loadBorderImages();
        }
    }

    /**
     * Releases each adapter's web viewers before dropping it, then empties the container and
     * clears both pagers. If there is no container yet, nothing is released.
     */
    private void removePagers() {
        if (mPagerContainer != null) {
            if (mAdaptor1 != null) {
                mAdaptor1.releaseWebViewers();
                mAdaptor1 = null;
            }
            if (mAdaptor2 != null) {
                mAdaptor2.releaseWebViewers();
                mAdaptor2 = null;
            }
            mPagerContainer.removeAllViews();
            mPager1 = mPager2 = null;
        }
    }

    /**
     * Only an overlaid audio toolbar during playback is handled. Its slide-out, with an argument
     * of 2000, is posted on a new main-looper handler 1000 ms after this call.
     */
    private void slideOffAudioToolbarIfPlaying() {
        if (hasAudioToolbar() && isAudioToolbarOverlaid() && isPlaying()) {
            // Slide the overlaid toolbar away shortly after the view is shown
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    slideOutAudioToolbarIfVisible(2000);
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(r, 1000);
        }
    }

    /**
     * Clears the audio, selected-text and highlighter toolbar references along with the base
     * class's toolbars, so they are created again.
     */
    @Override
    protected void resetBottomToolbars() {
        super.resetBottomToolbars();
        mAudioToolbar = null;
        mSelectedTextToolbar = null;
        mHighlighterColorToolbar = null;
    }

    /**
     * The book's "lock-orientation" value is used unless the book is a quiz book, or GeckoView is
     * used in a two-pane layout; both of those force "portrait". The match ignores case:
     * "Landscape" locks landscape, any other non-null value unlocks, and null leaves the
     * orientation as it is.
     */
    private void lockOrientationIfRequired() {
        Book book = getBook();
        if (book != null) {
            String lockOrientation = book.getFeatures().getValue("lock-orientation");
            if (book.isQuizBook()) {
                lockOrientation = "portrait";
            }
            if (getConfig().getFonts().getFontHandling().isGeckoViewUsed() && getLayoutMode() == LayoutMode.TWO_PANE) {
                lockOrientation = "portrait";
            }
            if (lockOrientation != null) {
                if (lockOrientation.equalsIgnoreCase("portrait")) {
                    lockOrientationPortrait();
                } else if (lockOrientation.equalsIgnoreCase("landscape")) {
                    lockOrientationLandscape();
                } else {
                    unlockOrientation();
                }
            }
        }
    }

    /**
     * The library's current book is set even when the lookup returns null. Story books also load
     * all of their chapters, which pane 2 does not do.
     */
    private Book loadBookForPane1(String bookId) {
        Book book = null;
        BookCollection bc = getBookCollectionForPane1();
        if (bc != null) {
            book = bc.getBook(bookId);
            getLibrary().setCurrentBook(book);
            if (book != null) {
                if (!book.isLoaded()) {
                    getDataManager().loadBook(bc, book);
                }
                if (book.isStoryBook()) {
                    getDataManager().loadAllChaptersIfNotAlready(bc, book);
                }
                getLibrary().updateCurrentChapterList(book);
            }
        }
        return book;
    }

    /**
     * Unlike pane 1, this does not change the library's current book.
     */
    private Book loadBookForPane2(String bookId) {
        Book book = null;
        BookCollection bc = getBookCollectionForPane2();
        if (bc != null) {
            book = bc.getBook(bookId);
            if (book != null) {
                if (!book.isLoaded()) {
                    getDataManager().loadBook(bc, book);
                }
                getLibrary().updateCurrentChapterList(book);
            }
        }
        return book;
    }

    private List<Chapter> getChapterListForBook(Book book) {
       return getLibrary().getChapterListForBook(book);
    }

    /**
     * The single pager fills the inner container with weight 1.0 and uses the first current book
     * collection with adaptor index 0. Only pager 1 gets a page-change listener here.
     */
    private void buildSinglePaneView(Book book) {
        LinearLayout pagerContainer = mPagerContainerInsideBorders;
        mPager1 = createAndAddPager(pagerContainer, 1.0f);
        BookCollection bc = getLibrary().getCurrentBookCollections().get(0);
        int chapterCount = getChapterCountForBook(book);
        mAdaptor1 = initAdaptor(bc, chapterCount, 0);
        initPager(mPager1, mAdaptor1, book);
        addPageChangeListenerForPager1();
    }

    /**
     * With borders, the top border images go first in the container, then a horizontal row made of
     * the left border, an inner container and the right border, then the bottom border images. The
     * inner container has width 0 and weight 1, so it takes all the width the side borders leave.
     * Without borders, the pagers go straight into mPagerContainer.
     */
    private void buildPaneViews(Book book1) {
        LinearLayout middleLayout = null;
        boolean hasBorder = hasBorder();
        if (hasBorder) {
            addTopBorderImages(mPagerContainer);
            // The middleLayout will contain the book pages
            // and the left and right border images.
            middleLayout = createLayoutForLeftRightBorders();
            mPagerContainer.addView(middleLayout);
            addLeftBorderImage(middleLayout);
            LinearLayout insideContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            insideContainer.setLayoutParams(layoutParams);
            mPagerContainerInsideBorders = insideContainer;
        } else {
            // Pagers go straight inside the container
            mPagerContainerInsideBorders = mPagerContainer;
        }

        // In portrait, two panes stack one above the other; in landscape they sit side by side.
        mPagerContainerInsideBorders.setOrientation(isScreenPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        switch (getLayoutMode()) {
            case TWO_PANE:
                // Pane 2 loads a book with the same id, but from pane 2's book collection.
                Book book2 = loadBookForPane2(mBookId);
                buildTwoPaneView(book1, book2);
                break;
            default:
                buildSinglePaneView(book1);
                break;
        }

        // middleLayout is non-null only on this path. The inner container joins the row after the
        // pagers are in it, and the right border follows, so the order across the row is left
        // border, pages, right border.
        if (hasBorder) {
            middleLayout.addView(mPagerContainerInsideBorders);
            addRightBorderImage(middleLayout);
            addBottomBorderImages(mPagerContainer);
        }
    }

}
