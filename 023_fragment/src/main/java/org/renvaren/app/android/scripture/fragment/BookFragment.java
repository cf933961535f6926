package org.renvaren.app.android.scripture.fragment;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.CommonBaseActivity;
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
import org.renvaren.app.lib.scripture.config.Config;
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

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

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

    /**
     * Values are in dip and milliseconds. Hiding needs less accumulated scroll than showing, which
     * gives the hysteresis described beside mBottomNavScrollAccumulator.
     */
    private static final int BOTTOM_NAV_SCROLL_JITTER_DIP = 4;
    private static final int BOTTOM_NAV_HIDE_THRESHOLD_DIP = 12;
    private static final int BOTTOM_NAV_SHOW_THRESHOLD_DIP = 32;
    private static final int BOTTOM_NAV_STATE_CHANGE_COOLDOWN_MS = 400;

    // Options that appear in the Actions menu
    private static final int ACTION_SHARE_SELECTED_AUDIO = 1;
    private static final int ACTION_SHARE_SELECTED_VIDEO = 2;

    // Log Tag
    private static final String LOG_BOOK_FRAGMENT = "AB-BookFragment";

    // Values used to identify the book
    private Book mBook;
    private String mBookId;
    /**
     * -1 means the page count has not been set yet.
     */
    private int mPageCount = -1;

    private View mLayout;

    // This is a little unorthodox, but since we have a similar need to a ViewPager, we create
    // two ViewPagers; one for Pane1 and one for Pane2, and only show the one needed
    private View mPagerSep;
    private CustomViewPager mPager1;
    private CustomViewPager mPager2;

    private BookPagerAdaptor mAdaptor1;
    private BookPagerAdaptor mAdaptor2;

    // flag to indicate that user is swiping in Pane2
    private boolean mPane2UserSwipeInProgress = false;

    private LinearLayout mPagerContainer;
    private LinearLayout mPagerContainerInsideBorders;

    // We create reflection objects so that we can hack the Scroller object of the ViewPager
    private Field mScroller;
    private FixedSpeedScroller mFsScroller;

    // audio toolbar controls
    private LinearLayout mAudioToolbar;
    
    // Control for enabling/disabling updates to AudioToolbar
    private boolean mAudioToolbarUpdatingEnabled = true;

    // Top title row
    private LinearLayout mTopTitleToolbar;
    private TextView mTopTitleTextView;

    // TODO: get rid of all the global control declarations and get them dynamically when needed
    private PlayPauseImageButton btnPlay;
    private AppCompatImageButton btnStart;
    private AppCompatImageButton btnEnd;
    private AppCompatImageButton btnForward;
    private AppCompatImageButton btnBack;
    private AppCompatImageButton btnForward10;
    private AppCompatImageButton btnBack10;
    private AppCompatImageButton btnAudioMenu;
    private AppCompatImageButton btnAudioSpeed;
    private AppCompatImageButton btnAudioTimer;
    private AudioRepeatButton btnAudioRepeat;
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    private AppCompatImageButton btnTextBookmark;
    private AppCompatImageButton btnTextHighlighter;
    private AppCompatImageButton btnTextNote;
    private AppCompatImageButton btnTextOnImage;
    private AppCompatImageButton btnTextCopy;
    private AppCompatImageButton btnTextShare;
    private AppCompatImageButton btnTextOverflow;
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
    private TextView mAudioTimerLabel;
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
    private boolean mChapterEndNavigationAnimationInProgress = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSwipeBetweenBooks = false;

    private int mPageIndex = 0;

    private CustomPageTransformer mPageTransformer;

    // flag to indicate when AudioToolbar has been slid off the viewport
    private boolean mAudioToolbarOffScreen = false;

    // used to remember the last positions requested so they can be re-done
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;

    // Accumulates scroll delta between state changes for bottom nav hysteresis
    private int mBottomNavScrollAccumulator = 0;
    // Timestamp of the last bottom nav scroll-driven state change, for cooldown
    private long mBottomNavLastScrollStateChangeMs = 0;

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
    private Timer mFadeOutBackgroundAudioTimer;

    private static final int TAB_ICON_ID = 10;
    private static final int TAB_TEXT_ID = 20;

    /**
     * Each instance gets a new random fragment id alongside the book id, which readFragmentId
     * reads back in onCreateView.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // this is to prevent recursive onSizeChanged being fired temporarily during view creation
        mIsCreatingView = true;

        readFragmentId();
        log("onCreateView");

        // The finally block clears mIsCreatingView even if inflation or setup throws, so the flag
        // never stays set after this method returns.
        try {
            mLayout = inflater.inflate(R.layout.fragment_book, container, false);

            initTabs();
            resetBottomToolbars();

            initInsetsListener();

            if (isLibraryLoaded()) {
                // Swiping between books needs the feature flag, and it is never enabled while the
                // current book is a quiz.
                mSwipeBetweenBooks = hasFeature("book-swipe-between-books") && !isCurrentBookQuiz();

                lockOrientationIfRequired();

                initialisePagersForLayout();
                slideOffAudioToolbarIfPlaying();
                if (!isCurrentBookQuiz()) {
                    addBottomNavigationToolbar(NavigationMenuItemType.BOOK);
                }
                hideBottomNavigationToolbarIfRequired();
            }
        }
        finally {
            mIsCreatingView = false;
        }

        return mLayout;
    }

    private void hideBottomNavigationToolbarIfRequired() {
        if (hasBottomNavigationToolbar()) {
            Book book = getBook();
            // Bloom player books, HTML5 modules, quizzes and plan notes books never keep the
            // bottom navigation toolbar.
            if (book != null && (book.isUsingBloomPlayer() || book.isHtml5Module() || book.isQuizBook() || book.isPlanNotesBook())) {
                hideBottomNavigationToolbar();
            }
        }
    }
    
    private void initInsetsListener() {
        if (mLayout != null) {
            // Set initial background color immediately. It may be updated from the inset listener.
            mLayout.setBackgroundColor(getInsetBackgroundColor());

            ViewCompat.setOnApplyWindowInsetsListener(mLayout, new OnApplyWindowInsetsListener() {
                @NotNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NotNull View v,
                                                              @NotNull WindowInsetsCompat insets) {
                    v.setBackgroundColor(getInsetBackgroundColor());

                    Insets systemBars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars());

                    // isAvoidCameraNotch always returns true, so the cutout is always consulted.
                    // With a 0px system bar and an 80px safe cutout on the left, for example, the
                    // left padding becomes 80px.
                    DisplayCutoutCompat cutout = isAvoidCameraNotch() ? insets.getDisplayCutout() : null;
                    final int cutoutLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
                    final int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;

                    // Use the larger of the system bar and cutout insets on each side
                    final int finalLeft = Math.max(systemBars.left, cutoutLeft);
                    final int finalRight = Math.max(systemBars.right, cutoutRight);

                    if (isVisibleBottomToolbarShowing()) {
                        // With a bottom toolbar visible, the bottom inset goes to at most one
                        // place. The container takes it when the assistant chat is open and no
                        // bottom navigation bar is showing. The toolbar strip takes it when the
                        // chat is closed and a non-navigation toolbar sits at the very bottom.
                        // While the bottom navigation bar is showing, neither gets it here.
                        int finalBottom = isAssistantChatVisible() && !isBottomNavigationBarShowing() ? systemBars.bottom : 0;

                        // Update padding on the container itself
                        v.setPadding(finalLeft, v.getPaddingTop(), finalRight, finalBottom);

                        // Reuses finalBottom for the toolbar strip after the container padding has
                        // been set. The two conditions cannot both give systemBars.bottom, because
                        // one needs the chat open and the other needs it closed.
                        finalBottom = !isAssistantChatVisible() && isBottomToolbarHandlingNavigationInset() ? systemBars.bottom : 0;

                        applyBottomToolbarInset(finalBottom);
                    } else {
                        // Keep the non-translucent bar (border/quiz/assistant) fully contained.
                        int finalBottom = (isBottomBorderShowing() || isAssistantChatVisible()
                                || isCurrentPageShowingQuizKeypad()) ? systemBars.bottom : 0;

                        v.setPadding(finalLeft, v.getPaddingTop(), finalRight, finalBottom);

                        applyBottomToolbarInset(0);
                    }

                    // The insets are returned as received, not consumed, so dispatch can still
                    // carry them on to child views.
                    return insets;
                }
            });
        }
    }

    private int getInsetBackgroundColor() {
        // Black when using the Bloom player, or for a story book in landscape;
        // otherwise the viewer background colour.
        Book book = isLibraryLoaded() ? getBook() : null;
        Config config = getConfig();

        if (book != null && (book.isUsingBloomPlayer() || (Book.isStoryBook(book) && isScreenLandscape()))) {
            return 0xFF000000;
        } else if (config != null) {
            return GraphicsUtils.parseColor(config.getViewerBackgroundColor(), 0xFFFFFFFF);
        } else {
            return 0xFFFFFFFF;
        }
    }

    private boolean isVisibleBottomToolbarShowing() {
        return isBottomNavigationBarShowing() || isNonNavigationBottomToolbarShowing();
    }

    private boolean isBottomNavigationBarShowing() {
        // A navigation side bar does not count as a bottom bar, even when its view is visible.
        return !isBottomNavigationSideBar() && isBottomNavigationViewVisible();
    }

    private boolean isNonNavigationBottomToolbarShowing() {
        return isSelectedTextToolbarShowing() || isAudioToolbarVisible() || isHighlighterColorToolbarShowing();
    }

    private boolean isBottomToolbarHandlingNavigationInset() {
        // A non-navigation toolbar takes the navigation inset only when no bottom navigation bar
        // is at the bottom, either because it is a side bar or because it is hidden.
        return isNonNavigationBottomToolbarShowing() && (isBottomNavigationSideBar() || !isBottomNavigationViewVisible());
    }

    /**
     * The keypad counts if either pane shows it. Pane 2 is checked only when pane 1 does not show
     * it.
     */
    private boolean isCurrentPageShowingQuizKeypad() {
        boolean result = false;
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            result = fragment.isCurrentPageShowingQuizKeypad();
        }
        if (!result) {
            fragment = getCurrentChapterFragmentInPager2();
            if (fragment != null) {
                result = fragment.isCurrentPageShowingQuizKeypad();
            }
        }
        return result;
    }

    public void requestApplyInsetsForCurrentPage() {
        requestApplyInsetsToLayout();
    }

    /**
     * Only the bottom padding changes. Calling this with 0 still recolours the toolbar strip and
     * the system navigation bar, so the two stay in step.
     */
    private void applyBottomToolbarInset(int bottom) {
        LinearLayout bottomToolbars = getBottomToolbarsView();
        if (bottomToolbars != null) {
            int color = getActiveBottomToolbarColor();
            bottomToolbars.setPadding(bottomToolbars.getPaddingLeft(), bottomToolbars.getPaddingTop(), bottomToolbars.getPaddingRight(), bottom);
            bottomToolbars.setBackgroundColor(color);
            CommonBaseActivity activity = getCommonBaseActivity();
            if (activity != null) {
                activity.updateSystemNavigationBarColor(color);
            }
        }
    }

    /**
     * Priority order is text selection or highlighter, then audio, then bottom navigation, then
     * the page inset colour. Unparsable style colours fall back to white.
     */
    private int getActiveBottomToolbarColor() {
        if (isHighlighterColorToolbarShowing() || isSelectedTextToolbarShowing()) {
            String backgroundHex = getConfig().getStylePropertyColorValue("ui.bar.text-select", "background-color");
            return GraphicsUtils.parseColor(backgroundHex, 0xFFFFFFFF);
        } else if (isAudioToolbarVisible()) {
            // An overlaid audio toolbar is always black, whatever its configured background
            // colour.
            return isAudioToolbarOverlaid() ? 0xFF000000 : GraphicsUtils.parseColor(getAudioToolbarBackgroundColor(), 0xFFFFFFFF);
        } else if (!isBottomNavigationSideBar() && isBottomNavigationViewVisible()) {
            return getStyleColor("ui.bottom-navigation.bar", "background-color");
        } else {
            return getInsetBackgroundColor();
        }
    }

    public void setAssistantChatVisible(boolean visible) {
        // Insets are re-requested only on a real change, so repeating the same value does no
        // layout work.
        if (mAssistantChatVisible != visible) {
            mAssistantChatVisible = visible;
            requestApplyInsetsToLayout();
        }
    }

    public boolean isAssistantChatVisible() {
        return mAssistantChatVisible;
    }
    
    private boolean isAvoidCameraNotch() {
        return true;
    }
    
    /**
     * Finds the tab layout and listens for tab selection.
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
                // Reselecting the current tab also reloads timings and refreshes both pagers.
                updateAfterTabChange(tab.getPosition());
            }
        });
    }

    private void updateAfterTabChange(int tabIndex) {
        final AppLibrary library = getLibrary();
        if (library != null) {
            // Always update Pane1 here.
            library.setCurrentBookTabIndex(0, tabIndex);

            Log.d(LOG_BOOK_FRAGMENT, "updateAfterTabChange " + tabIndex);

            // Playback stops before the new tab's timings load, so the toolbar then shows the
            // paused state with the new tab's duration.
            stopPlayer();
            hideSelectedTextTools();
            BookChapter bookChapter = getBookChapterForAudio();
            getMediaFileManager().loadTimingsFile(bookChapter);
            updateAudioToolbar(AudioState.PAUSED); // always show the pause; but will show the appropriate duration
            // Cached HTML is flushed before refreshPages, so the pages are rebuilt for the new
            // tab, not served from cache.
            library.flushCachedHtml();

            if (mPager1 != null) {
                // getBookChapterForAudio must return a chapter here whenever a pager exists, since
                // its book is read directly.
                updatePagerSwipeableSetting(mPager1, bookChapter.getBook());
                refreshPages(mPager1);
            }
            if (mPager2 != null) {
                updatePagerSwipeableSetting(mPager2, bookChapter.getBook());
                refreshPages(mPager2);
            }
        }
    }

    private void updateTabs() {
        if (mTabs != null) {
            Book book = getBook();
            BookCollection bc = getBookCollectionForPane1();
            // All tabs are removed first, so rebuilding never duplicates tabs. The tab types are
            // stored in the library even when null.
            mTabs.removeAllTabs();
            TabTypes tabTypes = getLibrary().getTabTypesToDisplay(bc, book);
            getLibrary().setCurrentTabTypes(tabTypes);
            if (tabTypes == null) {
                // A null tab list hides the tab row entirely. Pane 0's stored tab index is then
                // left as it was.
                mTabs.setVisibility(View.GONE);
            } else {
                for (TabType tabType : tabTypes) {
                    addBookTab(tabType);
                }

                updateBookTabColors();

                mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));
                mTabs.setVisibility(View.VISIBLE);
                addPaddingToImageTabs(tabTypes);

                // Called after the tabs are added so the count is final. For example, with 3 tabs
                // and a stored index of 4, pane 0 goes back to tab 0.
                verifySelectedTab(0, tabTypes.size());
            }
            // Showing or hiding the tab row changes the layout height, so insets are reapplied to
            // both the layout and the toolbar.
            requestApplyInsetsToLayout();
            requestApplyInsetsToToolbar();
        }
    }

    private void addPaddingToImageTabs(TabTypes tabTypes) {
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabType tabType = tabTypes.get(i);
            if (tabType.getStyle() == TabStyle.IMAGE) {
                // 40dp padding
                View tab = ((ViewGroup)mTabs.getChildAt(0)).getChildAt(i);
                tab.setPadding(dpToPixels(40), 0, dpToPixels(40), 0);
                tab.requestLayout();
            }
        }
    }

    /**
     * Only indexes past the last tab are reset. With tabCount 0 any stored index above -1 is reset
     * to 0.
     */
    private void verifySelectedTab(int pane, int tabCount) {
        int tabIndex = getLibrary().getCurrentBookTabIndex(pane);
        if (tabIndex > tabCount - 1) {
            getLibrary().setCurrentBookTabIndex(pane, 0);
        }
    }

    /**
     * Null tab types add no tab. IMAGE uses the standard tab icon, while BOTH and TEXT use a
     * custom view. Any other style adds an empty tab.
     */
    private void addBookTab(TabType tabType) {
        if (tabType != null) {
            TabLayout.Tab newTab = mTabs.newTab();
            String lang = getConfig().getCurrentInterfaceLanguage().getCode();
            String text = tabType.getName(lang);

            switch (tabType.getStyle()) {
                case IMAGE:
                    initTabWithIcon(tabType, newTab);
                    break;
                case BOTH:
                case TEXT:
                    initIconAndText(tabType, newTab, text);
                    break;
            }
            mTabs.addTab(newTab);
        }
    }

    private void initIconAndText(TabType tabType, TabLayout.Tab newTab, String text) {
        LinearLayout layout = new LinearLayout(getActivity());
        boolean stackedLayout = tabType.getLayout().isStacked();
        // A stacked layout puts the icon above the text with an 8dp gap below it. Otherwise the
        // icon sits left of the text with an 8dp gap to its right.
        layout.setOrientation(stackedLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        if (tabType.getStyle() == TabStyle.BOTH) {
            ImageView icon = new ImageView(getActivity());
            // Fixed ids let the icon and text be found again inside each custom tab view.
            icon.setId(TAB_ICON_ID);
            icon.setImageDrawable(getTabIconDrawable(tabType));

            // Tint the icon using the tab icon style color.
            String iconColorHex = getAppConfig().getStylePropertyColorValue("ui.book.tabs.icon", "color");
            // The icon tint falls back to black when the style colour cannot be parsed.
            int iconColor = GraphicsUtils.parseColor(iconColorHex, 0xFF000000);
            icon.setImageTintList(ColorStateList.valueOf(iconColor));

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = dpToPixels(8);
            if (stackedLayout) {
                iconParams.setMargins(0, 0, 0, margin);
            } else {
                iconParams.setMargins(0, 0, margin, 0);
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

    private void initTabWithIcon(TabType tabType, TabLayout.Tab newTab) {
        // A tab type with no image produces an IMAGE tab with neither icon nor text.
        if (tabType.hasImage()) {
            BitmapDrawable iconDrawable = getTabIconDrawable(tabType);
            newTab.setIcon(iconDrawable);
        }
    }

    @NotNull
    private BitmapDrawable getTabIconDrawable(TabType tabType) {
        // The target is a 24dp square, for example 48px at density 2.0. When no image matches that
        // size, the biggest one is used. At least one image must exist, since the filename is read
        // directly.
        int size = dpToPixels(24);
        Image image = tabType.getImages().getMatchingImage(size, size);
        if (image == null) {
            image = tabType.getImages().getBiggest();
        }
        Bitmap bitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), image.getFilename());
        BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
        return iconDrawable;
    }

}
