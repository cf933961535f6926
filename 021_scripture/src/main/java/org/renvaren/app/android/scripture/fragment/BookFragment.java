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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.TabStyle;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment
        extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
    private static final int PLAYER_BACK_SECTION = 0;
    private static final int PLAYER_BACK = 1;
    private static final int PLAYER_FORWARD = 2;
    private static final int PLAYER_FORWARD_SECTION = 3;
    private static final int PLAYER_BACK_10_SECONDS = 4;
    private static final int PLAYER_FORWARD_10_SECONDS = 5;
    private static final boolean SMOOTH_PAGE_TRANSITION = true;
    private static final boolean NO_PAGE_TRANSITION = false;
    public static final boolean START_AUDIO = true;
    public static final boolean DO_NOT_START_AUDIO = false;
    public static final boolean REQUIRE_AUDIO = true;
    public static final boolean DO_NOT_REQUIRE_AUDIO = false;
    private static final int MSG_UPDATE_HIGHLIGHTING = 0;
    private static final int MSG_REFRESH_TOP_IMAGE = 1;
    private static final int MSG_UPDATE_SEEK_BAR = 2;
    private static final int PANE_SEPARATOR_DEFAULT_WIDTH = 2;
    private static final int PANE_SEPARATOR_HANDLE_DEFAULT_WIDTH = 12;
    private static final int PANE_HANDLE_SEPARATOR_DEFAULT_HEIGHT = 60;
    private static final int PANE_HANDLE_GRIP_INSIDE_WIDTH = 1;
    private static final int PANE_HANDLE_GRIP_INSIDE_HEIGHT = 30;
    private static final int MAXIMIZED_VIEW_TOLERANCE_DIP = 30;
    private static final int BOTTOM_NAV_SCROLL_JITTER_DIP = 4;
    private static final int BOTTOM_NAV_HIDE_THRESHOLD_DIP = 12;
    private static final int BOTTOM_NAV_SHOW_THRESHOLD_DIP = 32;
    private static final int ACTION_SHARE_SELECTED_AUDIO = 1;
    private static final int ACTION_SHARE_SELECTED_VIDEO = 2;
    private static final String LOG_BOOK_FRAGMENT = "AB-BookFragment";
    private Book mBook;
    private String mBookId;
    private int mPageCount = -1;
    private View mLayout;
    private View mPagerSep;
    private CustomViewPager mPager1;
    private CustomViewPager mPager2;
    private BookPagerAdaptor mAdaptor1;
    private BookPagerAdaptor mAdaptor2;
    private boolean mPane2UserSwipeInProgress = false;
    private LinearLayout mPagerContainer;
    private LinearLayout mPagerContainerInsideBorders;
    private Field mScroller;
    private FixedSpeedScroller mFsScroller;
    private LinearLayout mAudioToolbar;
    private boolean mAudioToolbarUpdatingEnabled = true;
    private LinearLayout mTopTitleToolbar;
    private TextView mTopTitleTextView;
    private PlayPauseImageButton btnPlay;
    private AppCompatImageButton btnStart;
    private AppCompatImageButton btnEnd;
    private AppCompatImageButton btnForward;
    private AppCompatImageButton btnBack;
    private AppCompatImageButton btnForward10;
    private AppCompatImageButton btnBack10;
    private AppCompatImageButton btnAudioMenu;
    private AudioRepeatButton btnAudioRepeat;
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    private AppCompatImageButton btnTextBookmark;
    private AppCompatImageButton btnTextHighlighter;
    private AppCompatImageButton btnTextNote;
    private AppCompatImageButton btnTextOnImage;
    private AppCompatImageButton btnTextCopy;
    private AppCompatImageButton btnTextShare;
    private AppCompatImageButton btnPlayFromSelection;
    private AppCompatImageButton btnPlaySelectionAndRepeat;
    private TextView mAudioRepeatHint;
    private TextView mSubtitlesTextView;
    private LinearLayout mAudioSeekBarContainer;
    private TabLayout mTabs;
    private CustomSeekBar mAudioSeekBar;
    private TextView mAudioSeekBarLabel;
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;
    private ToolbarInfo mSelectedTextToolbar;
    private ToolbarInfo mHighlighterColorToolbar;
    private int mSelectedTextPaneIndex = 0;
    private MediaObserver mObserver = null;
    private Timing mCurrentTiming = null;
    private String mCurrentElementId = null;
    private ViewPager.OnPageChangeListener mPageChangeCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;
    private boolean mPageChangeListenerDisabled = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSwipeBetweenBooks = false;
    private int mPageIndex = 0;
    private CustomPageTransformer mPageTransformer;
    private boolean mAudioToolbarOffScreen = false;
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;
    private int mBottomNavScrollAccumulator = 0;
    private float mPointerOffset;
    private int mLastPrimaryContentSize;
    private long mDraggingStarted;
    private float mDragStartX;
    private float mDragStartY;
    private FrameLayout mLayoutFrame;
    private View mPaneSepHandle;
    private View mPaneSepHandleGrip1;
    private View mPaneSepHandleGrip2;
    private boolean mIsCreatingView = false;
    private boolean mAssistantChatVisible = false;
    private String mStartPlayingFromVerse;
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    public static BookFragment newInstance(final String bookId) {
        BookFragment f = new BookFragment();

        Bundle args = new Bundle();
        // This key must match the one read in getActiveBookIdForLayout.
        args.putString("book-id", bookId);
        args.putInt("fragment-id", BaseFragment.getRandomFragmentId());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsCreatingView = true;
        readFragmentId();
        log("onCreateView");
        // The try/finally ensures mIsCreatingView is reset even if inflating or building the
        // pagers throws. A flag left set would affect later code that checks it.
        try {
            // This must come first, because initTabs and the later steps find their views through
            // getLayout().
            mLayout = inflater.inflate(R.layout.fragment_book, container, false);
            initTabs();
            // Toolbar references from any previous view hierarchy are cleared before new ones are
            // built against this layout.
            resetBottomToolbars();
            initInsetsListener();
            // Nothing book-specific is built until the library is loaded. Until then, only the
            // tabs and the insets listener are set up.
            if (isLibraryLoaded()) {
                mSwipeBetweenBooks = hasFeature("book-swipe-between-books");
                lockOrientationIfRequired();
                initialisePagersForLayout();
                slideOffAudioToolbarIfPlaying();
                addBottomNavigationToolbar(NavigationMenuItemType.BOOK);
                hideBottomNavigationToolbarIfRequired();
            }
        } finally {
            mIsCreatingView = false;
        }
        return mLayout;
    }

    private void hideBottomNavigationToolbarIfRequired() {
        if (hasBottomNavigationToolbar()) {
            Book book = getBook();
            // Bloom player books and HTML5 modules are shown without the bottom navigation
            // toolbar.
            if (book != null && (book.isUsingBloomPlayer() || book.isHtml5Module())) {
                hideBottomNavigationToolbar();
            }
        }
    }

    private void initInsetsListener() {
        if (mLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mLayout, new OnApplyWindowInsetsListener() {
                @NotNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NotNull View v, @NotNull WindowInsetsCompat insets) {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    DisplayCutoutCompat cutout = isAvoidCameraNotch() ? insets.getDisplayCutout() : null;
                    int safeLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
                    int safeRight = cutout != null ? cutout.getSafeInsetRight() : 0;
                    // Each side takes the larger of the system bar inset and the cutout safe
                    // inset, so content clears whichever intrudes further. For example, a system
                    // bar left of 0 and a cutout safe left of 84 px give 84 px of left padding.
                    int leftInset = Math.max(systemBars.left, safeLeft);
                    int rightInset = Math.max(systemBars.right, safeRight);
                    // The bottom navigation toolbar handles the bottom inset itself, so the layout
                    // adds no bottom padding here. Top padding is always kept as it was.
                    if (isBottomNavigationViewVisible()) {
                        v.setPadding(leftInset, v.getPaddingTop(), rightInset, 0); // No bottom inset when bottom nav
                    } else {
                        // Without bottom navigation, bottom padding is added only when something
                        // is drawn along the bottom edge. Otherwise the pages run under the system
                        // bar.
                        boolean needsBottomInset = isBottomBorderShowing() ||
                                isSelectedTextToolbarShowing() || isAudioToolbarVisible() || isHighlighterColorToolbarShowing()
                                || isAssistantChatVisible();
                        int bottomInset = needsBottomInset ? systemBars.bottom : 0;
                        v.setPadding(leftInset, v.getPaddingTop(), rightInset, bottomInset);
                    }
                    return insets;
                }
            });
        }
    }

    public void setAssistantChatVisible(boolean visible) {
        // Insets are requested again only on a real change, because the bottom inset depends on
        // this flag.
        if (mAssistantChatVisible != visible) {
            mAssistantChatVisible = visible;
            requestApplyInsetsToLayout();
        }
    }

    public boolean isAssistantChatVisible() {
        return mAssistantChatVisible;
    }

    private boolean isAvoidCameraNotch() {
        // Since this always returns true, the display cutout is always taken into account for the
        // side insets.
        return true;
    }

    private void initTabs() {
        mTabs = getLayout().findViewById(R.id.tabs);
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

    private void updateAfterTabChange(int position) {
        AppLibrary library = getLibrary();
        if (library != null) {
            // Only the tab index of pane 0 is stored, whichever pane the tabs belong to.
            library.setCurrentBookTabIndex(0, position);
            Log.d("AB-BookFragment", "updateAfterTabChange " + position);
            // The player is stopped and the audio toolbar is set to paused before the timings for
            // the new tab are loaded. This keeps playback from continuing against the previous
            // tab's timings.
            stopPlayer();
            hideSelectedTextTools();
            BookChapter bookChapter = getBookChapterForAudio();
            getMediaFileManager().loadTimingsFile(bookChapter);
            updateAudioToolbar(AudioState.PAUSED);
            // Cached HTML is flushed so the refreshed pages are rendered for the newly selected
            // tab rather than taken from the cache.
            library.flushCachedHtml();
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
     * Update the tabs based on the book details.
     */
    private void updateTabs() {
        if (mTabs != null) {
            Book book = getBook();
            BookCollection bc = getBookCollectionForPane1();
            // Tabs are rebuilt from scratch on every update, so calling this repeatedly does not
            // add duplicate tabs.
            mTabs.removeAllTabs();
            TabTypes tabTypes = getLibrary().getTabTypesToDisplay(bc, book);
            // The tab types are stored even when null, so the library never keeps the tab types of
            // a previous book.
            getLibrary().setCurrentTabTypes(tabTypes);
            if (tabTypes == null) {
                mTabs.setVisibility(View.GONE);
            } else {
                for (TabType tabType : tabTypes) {
                    addBookTab(tabType);
                }
                updateBookTabColors();
                mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));
                mTabs.setVisibility(View.VISIBLE);
                addPaddingToImageTabs(tabTypes);
                // This runs after the tabs are added, so the stored index is checked against the
                // new tab count.
                verifySelectedTab(0, tabTypes.size());
            }
            // Showing or hiding the tab bar changes the layout, so the insets are applied again.
            requestApplyInsetsToLayout();
            requestApplyInsetsToToolbar();
        }
    }

    /**
     * Add horizontal padding to the tabs that only have icons. After setting the padding,
     * requestLayout is called on the tab view.
     */
    private void addPaddingToImageTabs(TabTypes tabTypes) {
        // This assumes tab i corresponds to tabTypes.get(i). It also assumes the first child of
        // the TabLayout is the strip that holds one view per tab, in tab order. Each icon-only tab
        // gets 40 dp of padding on both sides.
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabType tabType = tabTypes.get(i);
            if (tabType.getStyle() == TabStyle.IMAGE) {
                View tab = ((ViewGroup) mTabs.getChildAt(0)).getChildAt(i);
                tab.setPadding(dpToPixels(40), 0, dpToPixels(40), 0);
                tab.requestLayout();
            }
        }
    }

    private void verifySelectedTab(final int paneIndex, final int tabCount) {
        int tabIndex = getLibrary().getCurrentBookTabIndex(paneIndex);
        // A stored index past the last tab is reset to 0. For example, with 3 tabs a stored index
        // of 3 becomes 0.
        if (tabIndex > (tabCount - 1)) {
            getLibrary().setCurrentBookTabIndex(paneIndex, 0);
        }
    }

    private void addBookTab(TabType tabType) {
        if (tabType != null) {
            TabLayout.Tab newTab = mTabs.newTab();
            String lang = getConfig().getCurrentInterfaceLanguage().getCode();
            final String text = tabType.getName(lang);
            // An IMAGE tab ignores the text, and TEXT and BOTH tabs share one custom view. Any
            // other style gives a tab with no icon and no text.
            switch (tabType.getStyle()) {
                case IMAGE:
                    initTabWithIcon(tabType, newTab);
                    break;
                case TEXT: // Fall through.
                case BOTH:
                    initIconAndText(tabType, newTab, text);
                    break;
                default:
                    break;
            }
            mTabs.addTab(newTab);
        }
    }

    /**
     * These IDs let applyColorsToTabCustomView find the icon and the text inside a tab's custom
     * view. The two values must differ.
     */
    private static final int TAB_ICON_ID = 10;
    private static final int TAB_TEXT_ID = 20;

    /**
     * Add the custom view to a tab that contains text, with or without an image.
     */
    private void initIconAndText(TabType tabType, TabLayout.Tab newTab, String text) {
        LinearLayout layout = new LinearLayout(getActivity());
        boolean isStackedLayout = tabType.getLayout().isStacked();
        layout.setOrientation(isStackedLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // Only BOTH tabs get an icon. It is tinted from the same style property that
        // updateBookTabColors uses.
        if (tabType.getStyle() == TabStyle.BOTH) {
            ImageView icon = new ImageView(getActivity());
            icon.setId(TAB_ICON_ID);
            icon.setImageDrawable(getTabIconDrawable(tabType));
            String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.icon", "color");
            int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
            icon.setImageTintList(ColorStateList.valueOf(iconColor));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int spacing = dpToPixels(8);
            // The 8 dp gap goes below the icon when the layout is stacked, and to the right of it
            // otherwise.
            if (isStackedLayout) {
                iconParams.setMargins(0, 0, 0, spacing);
            } else {
                iconParams.setMargins(0, 0, spacing, 0);
            }
            layout.addView(icon, iconParams);
        }
        TextView textView = new TextView(getActivity());
        textView.setId(TAB_TEXT_ID);
        textView.setText(text);
        getFontManager().setFontDetails(getAppDefinition(), textView, "ui.book.tabs.text", getContext());
        layout.addView(textView);
        newTab.setCustomView(layout);
    }

    /**
     * Simply add the icon to the tab.
     */
    private void initTabWithIcon(TabType tabType, TabLayout.Tab newTab) {
        // A tab type without an image gives an empty tab with no icon.
        if (tabType.hasImage()) {
            BitmapDrawable drawable = getTabIconDrawable(tabType);
            newTab.setIcon(drawable);
        }
    }

    @NotNull
    private BitmapDrawable getTabIconDrawable(TabType tabType) {
        int iconDimension = dpToPixels(24);
        // The image that matches a 24 dp square is preferred. If none matches, the biggest one is
        // used instead.
        Image image = tabType.getImages().getMatchingImage(iconDimension, iconDimension);
        if (image == null) {
            image = tabType.getImages().getBiggest();
        }

        Bitmap iconBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), image.getFilename());
        return new BitmapDrawable(getResources(), iconBitmap);
    }

    /**
     * Update the tab colors based on the theme and style variables.
     */
    private void updateBookTabColors() {
        int color = getStyleColor("ui.book.tabs", "background-color");
        mTabs.setBackgroundColor(color);
        // The Dark theme uses a fixed light gray indicator instead of the style color.
        if (getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
            mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            color = getStyleColor("ui.book.tabs", "color");
            mTabs.setSelectedTabIndicatorColor(color);
        }

        // Every state maps to the same color, so selecting a tab does not recolor it. The empty
        // state set comes last and acts as the default.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // Unchecked state
                new int[] {  android.R.attr.state_checked }, // Checked state
                new int[] {}
        };

        String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.icon", "color");
        int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
        int[] iconColors = new int[] { iconColor, iconColor, iconColor };
        ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);
        mTabs.setTabIconTint(iconColorsStateList); // Sets for IMAGE (icon) tabs

        String textColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.text", "color");
        int textColor = GraphicsUtils.parseColor(textColorStr, Color.BLACK);
        int[] textColors = new int[] { textColor, textColor, textColor };
        ColorStateList textColorsStateList = new ColorStateList(states, textColors);
        mTabs.setTabTextColors(textColorsStateList); // Sets for TEXT and BOTH tabs

        // For tabs with a custom view, tint the views directly
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (tab != null) {
                applyColorsToTabCustomView(tab, iconColor, textColor);
            }
        }
    }

    /**
     * Apply the colors to the tab custom view.
     */
    private void applyColorsToTabCustomView(TabLayout.Tab tab, int iconColor, int textColor) {
        View customView = tab.getCustomView();
        if (customView != null) {
            ImageView icon = customView.findViewById(TAB_ICON_ID);
            if (icon != null) {
                icon.setImageTintList(ColorStateList.valueOf(iconColor));
            }
            TextView textView = customView.findViewById(TAB_TEXT_ID);
            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The flag stays set while the panes are rebuilt, so the code it guards treats this as
        // view creation.
        mIsCreatingView = true;

        BookChapter bookChapter = getBookChapterForAudio();
        // Story books rebuild their audio controls along with the pagers. Two-pane layouts rebuild
        // only the panes, and any other book is left as it is.
        if (Book.isStoryBook(bookChapter.getBook())) {
            removeAudioControls();
            initialisePagersForLayout();
            initAudioControls();
            slideOffAudioToolbarIfPlaying();
        } else if (getLayoutMode() == LayoutMode.TWO_PANE) {
            // Rebuild the panes for the new configuration.
            initialisePagersForLayout();
        }

        mIsCreatingView = false;
    }

    public int getPageMode() {
        return 50;
    }

    private void initialisePagersForLayout() {
        final String bookId = getActiveBookIdForLayout();
        // With no book ID found, nothing is built and the current pagers are kept.
        if (StringUtils.isNotBlank(bookId)) {
            mBookId = bookId; // Set id so we know what to restore if the config changes.

            Book book1 = loadBookForPane1(mBookId);

            removePagers();

            mLayoutFrame = getLayout().findViewById(R.id.pagerFrame);
            mPagerContainer = getLayout().findViewById(R.id.pagerContainer);

            LayoutMode layoutMode = getLibrary().getAllowedLayoutMode();
            // The layout mode is reduced to the allowed mode before buildPaneViews runs, so the
            // panes are built for a mode the library allows.
            getConfig().setLayoutMode(layoutMode);

            buildPaneViews(book1);
        }
    }

    private String getActiveBookIdForLayout() {
        String bookId = "";
        // The ID is taken from the current book first, then from the saved mBookId, and finally
        // from the "book-id" argument. If none of these is available, an empty string is returned.
        Book currentBook = this.getCurrentBook();
        if (currentBook != null) {
            bookId = currentBook.getBookId();
        } else if (StringUtils.isNotBlank(mBookId)) {
            bookId = mBookId;
        } else {
            Bundle args = getArguments();
            if (args != null) {
                bookId = args.getString("book-id");
            }
        }
        return bookId;
    }

    /**
     * Get rid of all pagers and pager adaptors so they can be recreated.
     */
    private void removePagers() {
        if (mPagerContainer != null) {
            if (mAdaptor1 != null) {
                // Web viewers are released before the adaptors are dropped and the views are
                // removed. The pager fields are then nulled so the next build creates them afresh.
                mAdaptor1.releaseWebViewers();
                mAdaptor1 = null;
            }

            if (mAdaptor2 != null) {
                mAdaptor2.releaseWebViewers();
                mAdaptor2 = null;
            }

            mPagerContainer.removeAllViews();

            mPager1 = null;
            mPager2 = null;
        }
    }

    /**
     * Make sure the audio toolbar slides off screen if we are playing, so that it does not
     * look as though it got reset when the view is rebuilt.
     */
    private void slideOffAudioToolbarIfPlaying() {
        // The slide-out happens only for an overlaid audio toolbar during playback. It is posted
        // one second later on the main thread.
        if (hasAudioToolbar() && isAudioToolbarOverlaid() && isPlaying()) {
            // After a short delay, slide the toolbar out.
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

    @Override
    protected void resetBottomToolbars() {
        super.resetBottomToolbars();
        mAudioToolbar = null;
        mSelectedTextToolbar = null;
        mHighlighterColorToolbar = null;
    }

    private void lockOrientationIfRequired() {
        Book book = getBook();
        if (book != null) {
            String lockOrientation = book.getFeatures().getValue("lock-orientation");
            // Force quizzes to be locked in portrait mode.
            if (book.isQuizBook()) {
                // The orientation is first taken from the "lock-orientation" feature. Quiz books
                // override it with portrait, and so does GeckoView in two-pane mode.
                lockOrientation = "portrait";
            }

            if (getConfig().getFonts().getFontHandling().isGeckoViewUsed() &&
                    getLayoutMode() == LayoutMode.TWO_PANE) {
                lockOrientation = "portrait";
            }

            // A null value leaves the orientation untouched. Values are compared without regard to
            // case, and any value other than portrait or landscape unlocks the orientation.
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

}
