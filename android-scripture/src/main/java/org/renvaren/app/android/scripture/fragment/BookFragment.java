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
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ViewTreeObserver;
import java.util.List;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.app.Activity;
import android.content.Context;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.lib.common.config.PageTransformType;
import org.renvaren.app.lib.scripture.library.BookChapterVerse;
import android.annotation.SuppressLint;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioPrepareResult;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.scripture.components.FetchDownloadPathListener;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.AudioPlayTracker;
import org.renvaren.app.android.common.media.MediaNotificationListener;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.lib.scripture.config.AudioSeekBarStyle;
import org.renvaren.app.lib.scripture.library.BackgroundAudioMode;
import org.renvaren.app.lib.scripture.library.Reference;
import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.widget.ImageButton;
import java.util.ArrayList;
import java.util.EnumSet;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.scripture.components.AudioRepeatButtonListener;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import java.util.Collections;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import android.content.res.TypedArray;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import androidx.fragment.app.FragmentActivity;
import org.renvaren.app.lib.scripture.config.TabContentType;
import android.os.Message;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.video.Video;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.AbsListView;
import androidx.core.content.res.ResourcesCompat;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.DownloadItems;
import org.renvaren.app.lib.common.video.VideoDownloadItem;
import android.net.Uri;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.media.MediaComposer;
import org.renvaren.app.android.common.media.MediaResponseHandler;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;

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
        return new BitmapDrawable(getResources(), bitmap);
    }

  private void updateBookTabColors() {
    // Update TAB style
    int color = getStyleColor("ui.book.tabs", "background-color");
    mTabs.setBackgroundColor(color);

    // Set the color of the selected tab's indicator (underline)
    if (getLibrary().getConfig().isDarkColorTheme()) {
      mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
    } else {
      color = getStyleColor("ui.book.tabs", "color");
      mTabs.setSelectedTabIndicatorColor(color);
    }

    // Update color of icon and text inside tabs.
    // ColorStateList is used for handling "checked" and "not checked" states
    int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, // not checked
                                 new int[]{android.R.attr.state_checked},
                                 new int[]{}};

    String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.icon", "color");
    int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
    int[] iconColors = new int[]{iconColor, iconColor, iconColor};

    ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);
    // will be applied to imageview setImageTintList
    mTabs.setTabIconTint(iconColorsStateList);

    String textColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.text", "color");
    int textColor = GraphicsUtils.parseColor(textColorStr, Color.BLACK);
    int[] textColors = new int[]{textColor, textColor, textColor};

    ColorStateList textColorsStateList = new ColorStateList(states, textColors);
    // will be applied to textview settextcolor
    mTabs.setTabTextColors(textColorsStateList);

    // Update icon and text in each tab if using custom view
    for (int i = 0; i < mTabs.getTabCount(); i++) {
      TabLayout.Tab tab = mTabs.getTabAt(i);
      if (tab != null) {
        applyColorsToTabCustomView(tab, iconColor, textColor);
      }
    }
  }


  private void applyColorsToTabCustomView(TabLayout.Tab tab, int iconColor, int textColor) {
    View customView = tab.getCustomView();
    // Tabs without a custom view, or without views of these ids, keep the tints set on the
    // TabLayout.
    if (customView != null) {
      // ids assigned to the icon and text views of the tab's custom view
      ImageView icon = customView.findViewById(10);
      if (icon != null) {
        icon.setImageTintList(ColorStateList.valueOf(iconColor));
      }

      TextView textView = customView.findViewById(20);
      if (textView != null) {
        textView.setTextColor(textColor);
      }
    }
  }


  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // track that we are creating the view
    mIsCreatingView = true;

    // Story books get their audio controls removed and re-added around the rebuild so they attach
    // to the new layout.
    BookChapter bookChapter = getBookChapterForAudio();
    if (Book.isStoryBook(bookChapter.getBook())) {
      // remove the audio controls, rebuild the pagers for the new
      // layout, and re-add the audio controls afterwards
      removeAudioControls();
      initialisePagersForLayout();
      initAudioControls();
      // if it was playing an overlay was showing and we need to hide it
      slideOffAudioToolbarIfPlaying();
    }
    // Two Pane mode has a different layout for horizontal vs vertical, so
    // just re-init for changes
    else if (getLayoutMode() == LayoutMode.TWO_PANE) {
      initialisePagersForLayout();
    }

    requestApplyInsetsToLayout();

    // The flag is true only while the layout is rebuilt for the new configuration.
    mIsCreatingView = false;
  }


  public int getPageMode() {
    return 50;
  }


  private void initialisePagersForLayout() {
    String bookId = getActiveBookIdForLayout();
    if (StringUtils.isNotBlank(bookId)) {
      mBookId = bookId;
      Book book = loadBookForPane1(mBookId);

      mLayoutFrame = (FrameLayout) getLayout().findViewById(R.id.pagerFrame);
      mPagerContainer = getLayout().findViewById(R.id.pagerContainer);
      LayoutMode layoutMode = getLibrary().getAllowedLayoutMode();
      // remember the layoutMode so the pager creation code knows
      getConfig().setLayoutMode(layoutMode);

      buildPaneViews(book);
    }
  }


  /**
   * Returns a blank id when no source has one, and the caller then skips the rebuild.
   */
  private String getActiveBookIdForLayout() {
    // We get the book ID from the current book first,
    // then from mBookId, then from the argument to screen
    String bookId = "";
    Book currentBook = getCurrentBook();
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
   * Web viewers are released before their views are removed. Nulling the adaptors and pagers makes
   * the next build create new ones. This does nothing before the container has been found.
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


  private void slideOffAudioToolbarIfPlaying() {
    if (hasAudioToolbar() && isAudioToolbarOverlaid() && isPlaying()) {
      // Posted on the main looper after 1000 ms so it runs after the rebuild has finished, and it
      // passes 2000 to the slide-out.
      Runnable r = new Runnable() {
        @Override
        public void run() {
          slideOutAudioToolbarIfVisible(2000);
        }
      };
      Handler h = new Handler(Looper.getMainLooper());
      h.postDelayed(r, 1000);
    }
  }


  @Override
  protected void resetBottomToolbars() {
    super.resetBottomToolbars();

    // Cleared so the toolbars are created again rather than reused from the old layout.
    mAudioToolbar = null;
    mSelectedTextToolbar = null;
    mHighlighterColorToolbar = null;
  }


  /**
   * Precedence runs from the book's lock-orientation feature, to quiz books, to GeckoView in
   * two-pane mode, with the last match winning. A null value leaves the orientation as it is. Any
   * value other than portrait or landscape unlocks it.
   */
  private void lockOrientationIfRequired() {
    Book book = getBook();
    if (book != null) {
      String lockOrientation = book.getFeatures().getValue("lock-orientation");
      if (book.isQuizBook()) {
        lockOrientation = "portrait";
      }

      // GeckoView in two pane mode is locked to portrait
      if (getConfig().getFonts().getFontHandling().isGeckoViewUsed()){
        LayoutMode mode = getLayoutMode();
        if (mode == LayoutMode.TWO_PANE) {
          lockOrientation = "portrait";
        }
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


  private Book loadBookForPane1(String bookId) {
    Book book = null;
    BookCollection bc = getBookCollectionForPane1();
    if (bc != null) {
      book = bc.getBook(bookId);
      // The current book is set even when the id isn't found, so it can become null.
      getLibrary().setCurrentBook(book);
      if (book != null) {
        if (!book.isLoaded()) {
          getDataManager().loadBook(bc, book);
        }
        if (book.isStoryBook()) {
          // we need to load all the chapters
          getDataManager().loadAllChaptersIfNotAlready(bc, book);
        }
        getLibrary().updateCurrentChapterList(book);
      }
    }
    return book;
  }


  private Book loadBookForPane2(String bookId) {
    Book book = null;
    BookCollection bc = getBookCollectionForPane2();
    if (bc != null) {
      book = bc.getBook(bookId);
      if (book != null) {
        // unlike pane 1, the book is not set as the current book
        // and story book chapters are not all loaded here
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


  private void buildSinglePaneView(Book book) {
    LinearLayout pagerContainer = mPagerContainerInsideBorders;
    mPager1 = createAndAddPager(pagerContainer, 1);
    // Single pane always uses the first current collection, so at least one must exist.
    BookCollection bc = getLibrary().getCurrentBookCollections().get(0);
    int chapterCount = getChapterCountForBook(book);
    mAdaptor1 = initAdaptor(bc, book, chapterCount, 0);
    initPager(mPager1, mAdaptor1, book);
    addPageChangeListenerForPager1();
  }


  /**
   * Removes the old pagers and handle first, so repeated calls don't stack views. With a border
   * the nesting is top border, then a frame holding the left border, the inner container and the
   * right border, then the bottom border. The inner container joins the frame only after its
   * pagers are built.
   */
  private void buildPaneViews(Book book1)
  {
    LinearLayout linearLayoutFrame = null;

    boolean hasBorder=hasBorder();
    removePagers();
    removeHandleForPaneSeparator();

    if (hasBorder) {
      //add top border images
      addTopBorderImages(mPagerContainer);

      //layout holding the left and right borders
      linearLayoutFrame = createLayoutForLeftRightBorders();
      mPagerContainer.addView(linearLayoutFrame);
      addLeftBorderImage(linearLayoutFrame);

      //create the container for the pagers inside the borders
      LinearLayout newPagerContainerInsideBorders = new LinearLayout(getActivity());
      // Zero width with weight 1 lets the inner container take all the space left between the left
      // and right borders.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
      newPagerContainerInsideBorders.setLayoutParams(layoutParams);
      mPagerContainerInsideBorders = newPagerContainerInsideBorders;
    } else {
      // Without a border both fields point to the same container, which isBorderCreated relies on.
      mPagerContainerInsideBorders = mPagerContainer;
    }
    // Portrait stacks the panes top to bottom, landscape places them side by side.
    mPagerContainerInsideBorders.setOrientation(isScreenPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    switch (getLayoutMode()) {
      case TWO_PANE:
        // Pane 2 shows the same book id as pane 1, taken from its own collection.
        Book book2 = loadBookForPane2(mBookId);
        buildTwoPaneView(book1, book2);
        break;
      default:
        buildSinglePaneView(book1);
        break;
    }

    if(hasBorder) {
      linearLayoutFrame.addView(mPagerContainerInsideBorders);
      addRightBorderImage(linearLayoutFrame);
      //add bottom border images
      addBottomBorderImages(mPagerContainer);
    }
    loadBorderImages();
  }


  /**
   * Builds pane 1, the separator line, its handle and pane 2, in that order, so the panes appear
   * with the separator between them. The size feature is pane 2's share in percent, and pane 1
   * gets the rest, e.g. 30 gives 0.7 to pane 1 and 0.3 to pane 2.
   */
  private void buildTwoPaneView(Book book1, Book book2)
  {
    LinearLayout pagerContainer=mPagerContainerInsideBorders;
    String sizeFeature = isScreenPortrait() ? "size-portrait" : "size-landscape";
    LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
    int sizePercent = lc.getFeatures().getIntegerValue(sizeFeature);
    // An unset or zero percentage would leave pane 2 with no share, so it falls back to an even
    // split.
    if (sizePercent == 0) {
      sizePercent = 50;	// default to 50/50
    }
    float sizeRatio = (float) (sizePercent/100.0);
    mPager1 = createAndAddPager(pagerContainer, 1 - sizeRatio);
    // read line width
    mPagerSep = new View(getActivity());
    int width = getConfig().getStylePropertyIntegerValue("ui.pane-separator-line", "width");
    if (width <= 0) {
      width = 2;
    }
    // In portrait the panes are stacked, so the line spans the full width and is width dp tall. In
    // landscape it is width dp wide and spans the full height.
    int sepWidth = isScreenPortrait() ? LinearLayout.LayoutParams.MATCH_PARENT : dpToPixels(width);
    int sepHeight = isScreenPortrait() ? dpToPixels(width) : LinearLayout.LayoutParams.MATCH_PARENT;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sepWidth, sepHeight);
    mPagerSep.setLayoutParams(layoutParams);
    pagerContainer.addView(mPagerSep);
    // add the handle for the pane separator
    buildHandleForPaneSeparator();

    // Only pane 1 reports size changes, because the handle position is measured from pane 1.
    mPager1.setSizeChangedListener(this);

    mPager2 = createAndAddPager(pagerContainer, sizeRatio);

    // Position the handle once the layout has been done
    ViewTreeObserver vto = mLayoutFrame.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      public void onGlobalLayout() {
        // Removes itself so the handle is placed once per build and not on every later layout
        // pass.
        removeOnGlobalLayoutListener(mLayoutFrame, this);
        updatePaneSeparatorHandlePosition();
      }
    });

    BookCollection bc = getBookCollectionForPane1();
    int chapterCount = getChapterCountForBook(book1);
    mAdaptor1 = initAdaptor(bc, book1, chapterCount, 0);
    initPager(mPager1, mAdaptor1, book1);
    addPageChangeListenerForPager1();

    bc = getBookCollectionForPane2();
    chapterCount = getChapterCountForBook(book2);
    mAdaptor2 = initAdaptor(bc, book2, chapterCount, 1);
    initPager(mPager2, mAdaptor2, book2);
    addPageChangeListenerForPager2();
  }


  /**
   * Defaults are 12 dp by 60 dp. In portrait the two sizes are swapped so the handle lies along
   * the horizontal separator line. The handle and grips go into the frame, not the pager
   * container, so they sit over the separator.
   */
  private void buildHandleForPaneSeparator()
  {
    mPaneSepHandle = new View(getActivity());
    String widthStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "width");
    int width = StringUtils.getIntFromString(widthStr);
    if (width <= 0) {
      width = 12;
    }

    String heightStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "height");
    int height = StringUtils.getIntFromString(heightStr);
    if (height <= 0) {
      height = 60;
    }

    FrameLayout.LayoutParams handleLayoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandle.setLayoutParams(handleLayoutParams);
    mLayoutFrame.addView(mPaneSepHandle);
    // add grip lines for the handle
    width = 1;  // hardcode thin lines
    height = 30;  // shorter than the handle wrt length
    mPaneSepHandleGrip1 = new View(getActivity());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandleGrip1.setLayoutParams(layoutParams);
    mLayoutFrame.addView(mPaneSepHandleGrip1);
    mPaneSepHandleGrip2 = new View(getActivity());
    layoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandleGrip2.setLayoutParams(layoutParams);
    mLayoutFrame.addView(mPaneSepHandleGrip2);

    // create the listener to handle dragging the handle
    View.OnTouchListener listener = createOnTouchListenerForPaneSeparator();
    mPaneSepHandle.setOnTouchListener(listener);
    mPaneSepHandleGrip1.setOnTouchListener(listener);
    mPaneSepHandleGrip2.setOnTouchListener(listener);

    updatePaneSeparatorColors();
  }


  private void removeHandleForPaneSeparator()
  {
    if (mPaneSepHandle != null) {
      mLayoutFrame.removeView(mPaneSepHandle);
      mPaneSepHandle = null;
    }
    if (mPaneSepHandleGrip1 != null) {
      mLayoutFrame.removeView(mPaneSepHandleGrip1);
      mPaneSepHandleGrip1 = null;
    }
    if (mPaneSepHandleGrip2 != null) {
      mLayoutFrame.removeView(mPaneSepHandleGrip2);
      mPaneSepHandleGrip2 = null;
    }
  }


  private void updatePaneSeparatorColors() {
    updatePaneSeparatorColors(false);
  }


  /**
   * Selected uses one colour for line and handle: white in the dark theme, otherwise the action
   * bar's top colour, or dark gray if that won't parse. Unselected uses each part's own style
   * colour, light gray for the line and dark gray for the handle if unparsable. The grips keep
   * their own colour, white by default, in both states.
   */
  private void updatePaneSeparatorColors(boolean isSelected)
  {
    // The handle and grips are changed without their own checks, so this expects them to be built
    // together with the separator.
    if (mPagerSep != null) {
      int selectedColor = Color.BLACK;
      if (isSelected) {
        if (getConfig().isDarkColorTheme()) {
          selectedColor = Color.WHITE;
        } else {
          String handleColorStr = getConfig().getStylePropertyColorValue("ui.bar.action", "color-top");
          selectedColor = GraphicsUtils.parseColor(handleColorStr, Color.DKGRAY);
        }
      }

      int lineColor = isSelected ? selectedColor :  GraphicsUtils.parseColor(getConfig().getStylePropertyColorValue("ui.pane-separator-line", "color"), Color.LTGRAY);
      mPagerSep.setBackgroundColor(lineColor);
      int handleColor = isSelected ? selectedColor : GraphicsUtils.parseColor(getConfig().getStylePropertyColorValue("ui.pane-separator-handle", "color"), Color.DKGRAY);
      mPaneSepHandle.setBackgroundColor(handleColor);

      final String handleGripColorStr = getConfig().getStylePropertyColorValue("ui.pane-separator-handle-grip", "color");
      final int handleGripColor = GraphicsUtils.parseColor(handleGripColorStr, Color.WHITE);
      mPaneSepHandleGrip1.setBackgroundColor(handleGripColor);
      mPaneSepHandleGrip2.setBackgroundColor(handleGripColor);
    }
  }


  private int getChapterCountForBook(Book book) {
    return getLibrary().getChapterCountForBook(book);
  }


  @Override
  protected boolean hasBorder() {
    boolean result = false;
    // Borders are only drawn here when two panes share one surrounding border, and never in
    // single-pane mode.
    if (getLayoutMode() == LayoutMode.TWO_PANE) {
      result = getLibrary().hasSingleBorderSurroundingTwoPanes();
    }
    return result;
  }


  //get if borders are created or not
  private boolean isBorderCreated() {
    return mPagerContainerInsideBorders!= mPagerContainer;
  }


  private boolean isBottomBorderShowing() {
    boolean result = false;
    if (getConfig().hasBorderImages()) {
      BookChapter bookChapter;
      // with more than one collection the bottom border follows pane 2
      if (getLibrary().getCurrentBookCollections().size() > 1) {
        bookChapter = getLibrary().getBookChapterForPane2();
      } else {
        bookChapter = getLibrary().getBookChapterForPane1();
      }
      result = getLibrary().isBorderDisplayed(bookChapter);
      if (result) {
        // The runtime setting can switch off a border the library would show, and it is on by
        // default.
        result = getRuntimeValues().getBoolean("border-enabled", true);
      }
    }
    return result;
  }


  private boolean isTopBorderShowing() {
    boolean result = false;
    if (getConfig().hasBorderImages()) {
      BookChapter bookChapter = getLibrary().getBookChapterForPane1();
      result = getLibrary().isBorderDisplayed(bookChapter);
      if (result) {
        result = getRuntimeValues().getBoolean("border-enabled", true);
      }
    }
    return result;
  }


  private boolean isLeftBorderShowing() {
    // The left border always follows the top border.
    return isTopBorderShowing();
  }


  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    updatePaneSeparatorHandlePosition();
  }


  /**
   * In portrait the handle follows pane 1's measured height, in landscape the left pane's content
   * size. It does nothing until a separator exists.
   */
  private void updatePaneSeparatorHandlePosition()
  {
    if (mPagerSep != null) {
      int size;
      if (isScreenPortrait()) {
        size = mPager1.getMeasuredHeight();
      } else {
        size = getLeftPaneContentSize();
      }
      updatePaneSeparatorHandlePosition(size);
    }
  }


	// Position the theme sensitive pane separator handles and grip images according
	// to the given size of pane1.
	private void updatePaneSeparatorHandlePosition(int pagerContentSize)
	{
		// Settings saved to application config.
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);

		// Update the settings we'll apply to the frame layout parameters
		FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)mPaneSepHandle.getLayoutParams();
		FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)mPaneSepHandleGrip1.getLayoutParams();
		FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams)mPaneSepHandleGrip2.getLayoutParams();
		int left;
		int top;
		int leftForGrip1;
		int topForGrip1;
		int leftForGrip2;
		int topForGrip2;
		if (isScreenPortrait())
		{
			left = mLayoutFrame.getMeasuredWidth() / 2 - mPaneSepHandle.getMeasuredWidth() / 2;
			// The handle is centred on the boundary between the panes. The top border is added
			// because pagerContentSize is measured inside the borders.
			top = pagerContentSize - mPaneSepHandle.getMeasuredHeight() / 2;
			if (isTopBorderShowing())
				top = top + getTopBorderImageHeight();
			leftForGrip1 = left + mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			leftForGrip2 = leftForGrip1;
			// The two grips sit on either side of the handle's centre, separated by a gap of twice
			// a grip's height. With a grip 10 px high the fudge is 20, so grip1 covers centre-20
			// to centre-10 and grip2 covers centre+10 to centre+20.
			int fudge = mPaneSepHandleGrip1.getMeasuredHeight() * 2;
			topForGrip1 = top + mPaneSepHandle.getMeasuredHeight() / 2 - mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			topForGrip1 = topForGrip1 - (mPaneSepHandleGrip1.getMeasuredHeight() + fudge) / 2;
			topForGrip2 = topForGrip1 + mPaneSepHandleGrip1.getMeasuredHeight() + fudge;

			// Remember changed setting for later
			int percent = pagerContentSize * 100 / mPagerContainerInsideBorders.getMeasuredHeight();
			lc.getFeatures().setIntegerValue("size-portrait", percent);
		}
		else // Landscape orientation
		{
			left = pagerContentSize - mPaneSepHandle.getMeasuredWidth() / 2;
			if (isLeftBorderShowing())
				left = left + getLeftBorderImageWidth();
			top = mLayoutFrame.getMeasuredHeight() / 2 - mPaneSepHandle.getMeasuredHeight() / 2;
			leftForGrip1 = left + mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			int fudge = mPaneSepHandleGrip1.getMeasuredWidth() * 2;
			leftForGrip1 = leftForGrip1 - (mPaneSepHandleGrip1.getMeasuredWidth() + fudge) / 2;
			leftForGrip2 = leftForGrip1 + mPaneSepHandleGrip1.getMeasuredWidth() + fudge;
			topForGrip1 = top + mPaneSepHandle.getMeasuredHeight() / 2 - mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			topForGrip2 = topForGrip1;

			// Remember changed setting for later
			// The left pane is pane 2 in a right-to-left layout; pane 1's share is saved.
			int pane1Width = isAppLayoutDirectionRtl() ?
					mPagerContainerInsideBorders.getMeasuredWidth() - pagerContentSize : pagerContentSize;
			int percent = pane1Width * 100 / mPagerContainerInsideBorders.getMeasuredWidth();
			lc.getFeatures().setIntegerValue("size-landscape", percent);
		}
		// Without gravity, the margins below act as absolute offsets from the frame's top-left
		// corner.
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		layoutParams2.gravity = Gravity.NO_GRAVITY;
		layoutParams3.gravity = Gravity.NO_GRAVITY;

		// Apply the frame layout settings
		layoutParams1.setMargins(left, top, 0, 0);
		layoutParams2.setMargins(leftForGrip1, topForGrip1, 0, 0);
		layoutParams3.setMargins(leftForGrip2, topForGrip2, 0, 0);
		mPaneSepHandle.requestLayout();
		mPaneSepHandleGrip1.requestLayout();
		mPaneSepHandleGrip2.requestLayout();
	}

	
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}


	// Create listener object for when pane separator is tapped or dragged.
	private View.OnTouchListener createOnTouchListenerForPaneSeparator()
	{
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				final int TAP_DRIFT_TOLERANCE = 3;
				final int SINGLE_TAP_MAX_TIME = 175;
				if (view != mPaneSepHandle && view != mPaneSepHandleGrip1 && view != mPaneSepHandleGrip2)
					return false;
				switch (me.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if (isScreenPortrait())
						{
							// mPointerOffset is the finger's distance from the separator at
							// ACTION_DOWN, so subtracting it keeps the separator from jumping to
							// the finger.
							int height = (int)(me.getRawY() - mPointerOffset);
							setPane1ContentHeight(height);
						}
						else // screen in landscape mode
						{
							int width = (int)(me.getRawX() - mPointerOffset);
							// Raw X is measured from the left, but in RTL pane1 is on the right,
							// so the left-pane width is turned into pane1's width. For example, a
							// container of 1000 with a finger at 300 gives pane1 a width of 700.
							if (isAppLayoutDirectionRtl())
								width = mPagerContainer.getMeasuredWidth() - width;
							setPane1ContentWidth(width);
						}
						break;
					case MotionEvent.ACTION_DOWN:
						mDraggingStarted = SystemClock.elapsedRealtime();
						mDragStartX = me.getX();
						mDragStartY = me.getY();
						// The size before a drag is kept, so a tap can restore it after the drag
						// maximizes a pane.
						if (!isPane1ContentMaximized() && !isPane2ContentMaximized())
							mLastPrimaryContentSize = getPane1ContentSize();
						if (isScreenPortrait())
							mPointerOffset = me.getRawY() - getPane1ContentSize();
						else
							mPointerOffset = me.getRawX() - getLeftPaneContentSize();
						updatePaneSeparatorColors(true);
						break;
					case MotionEvent.ACTION_UP:
						// Restore normal panes sizes.
						if (mDragStartX < me.getX() + TAP_DRIFT_TOLERANCE &&
							mDragStartX > me.getX() - TAP_DRIFT_TOLERANCE &&
							mDragStartY < me.getY() + TAP_DRIFT_TOLERANCE &&
							mDragStartY > me.getY() - TAP_DRIFT_TOLERANCE &&
							SystemClock.elapsedRealtime() - mDraggingStarted < SINGLE_TAP_MAX_TIME) {
							// A tap restores the size saved by maximizeContentPane when either
							// pane is collapsed under 30 px. Otherwise it maximizes pane2 only if
							// isMaximizeAllowed permits it.
							if (isPane1ContentMaximized() || isPane2ContentMaximized()) {
								setPane1ContentSize(mLastPrimaryContentSize);
							} else {
								if (isMaximizeAllowed())
									maximizePane2Content();
							}
						}
						// Invoke implicit click so that accessibility service will read as button
						view.performClick();
						updatePaneSeparatorColors(false);
						break;
					default:
						break;
				}
				// Every event is consumed so that MOVE and UP keep arriving at this listener after
				// DOWN.
				return true;
			}
		};
	}


	// Returns true if tapping the panes separator may maximize pane2.
	private boolean isMaximizeAllowed()
	{
		// Because this is always false, a tap on the separator can only restore the panes, never
		// collapse one.
		return false;
	}


	private int getPane1ContentSize()
	{
		return isScreenPortrait() ? mPager1.getMeasuredHeight() : mPager1.getMeasuredWidth();
	}

	
	private int getLeftPaneContentSize()
	{
		return isAppLayoutDirectionRtl() ? mPager2.getMeasuredWidth() : mPager1.getMeasuredWidth();
	}


	private boolean setPane1ContentSize(int newSize)
	{
		if (isScreenPortrait())
			return setPane1ContentHeight(newSize);
		else
			return setPane1ContentWidth(newSize);
	}


	private boolean setPane1ContentHeight(int newHeight)
	{
		// The new height is clamped to the range 0 to the container height minus the separator.
		// For example, a container of 1000 with a 10 px separator allows at most 990.
		newHeight = Math.max(0,newHeight);
		int containerHeight = mPagerContainer.getMeasuredHeight();
		newHeight = Math.min(newHeight, containerHeight - mPagerSep.getMeasuredHeight());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		// MATCH_PARENT has no pixel value, so it is treated as the full container height.
		int currentHeight = params.height == LinearLayout.LayoutParams.MATCH_PARENT ? containerHeight : params.height;

		// Protect against situations when pager2 has no use for maximize/un-maximize.
		if (mPager2.getMeasuredHeight() < 1 && newHeight > currentHeight)
			return false;

		if (newHeight >= 0) {
			params.height = newHeight;
			params.weight = 0; // necessary for height to apply!
		}
		// Pane2 gets weight 1 back so that it fills whatever pane1 leaves.
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);
		updatePaneSeparatorHandlePosition(params.height);
		return true;
	}


	private boolean setPane1ContentWidth(int newWidth)
	{
		// The same clamp as the height version, applied to width.
		newWidth = Math.max(0,newWidth);
		int containerWidth = mPagerContainer.getMeasuredWidth();
		newWidth = Math.min(newWidth, containerWidth - mPagerSep.getMeasuredWidth());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentWidth = params.width == LinearLayout.LayoutParams.MATCH_PARENT ? containerWidth : params.width;

		// Protect against situations when pager2 has no use for maximize/un-maximize.
		if (mPager2.getMeasuredWidth() < 1 && newWidth > currentWidth)
			return false;

		if (newWidth >= 0) {
			params.width = newWidth;
			params.weight = 0; // necessary for width to apply!
		}
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);

		// The handle is positioned from the left edge, so pane1's width is converted to the left
		// pane's width in RTL.
		int leftPaneWidth = params.width;
		if (isAppLayoutDirectionRtl())
			leftPaneWidth = mPagerContainer.getMeasuredWidth() - params.width;
		updatePaneSeparatorHandlePosition(leftPaneWidth);
		return true;
	}


	private boolean isPane1ContentMaximized()
	{
		boolean result = false;
		// Under 30 px counts as collapsed, which also covers the 1 px set by maximizeContentPane.
		if (
				(isScreenPortrait() && mPager2.getMeasuredHeight() < 30) ||
				(isScreenLandscape() && (mPager2.getMeasuredWidth() < 30))
			)
		{
			result = true;
		}
		return result;
	}


	private boolean isPane2ContentMaximized()
	{
		boolean result = false;
		if (
				(isScreenPortrait() && mPager1.getMeasuredHeight() < 30) ||
							(isScreenLandscape() && (mPager1.getMeasuredWidth() < 30))
			)
		{
			result = true;
		}
		return result;
	}


	private void maximizePane2Content()
	{
		maximizeContentPane(mPager2, mPager1);
	}


	private void maximizeContentPane(View toMaximize, View toUnMaximize)
	{
		// Pane1's size is saved before collapsing so that a later tap can restore it.
		mLastPrimaryContentSize = getPane1ContentSize();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)toUnMaximize.getLayoutParams();
		LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams)toMaximize.getLayoutParams();
		params.weight = 0;
		secondaryParams.weight = 1;
		if (isScreenPortrait())
			params.height = 1;
		else
			params.width = 1;
		toUnMaximize.setLayoutParams(params);
		toMaximize.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}


	private void unMinimizePane2Content()
	{
		LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams)mPager2.getLayoutParams();
		secondaryParams.weight = 1;
		mPager2.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}


	private BookPagerAdaptor initAdaptor(BookCollection bc, Book book, int chapterCount, int paneIndex) {
		return new BookPagerAdaptor(getReaderApplication(), getChildFragmentManager(),
				getLibrary(), bc, book, chapterCount, paneIndex);
	}

	
	private CustomViewPager createAndAddPager(LinearLayout container, float weight) {
		CustomViewPager pager = new CustomViewPager(getActivity());

		// Each pager needs its own id so that its pages can be associated with it
		// within the fragment manager.
		pager.setId(453543 + container.getChildCount());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            weight);
		pager.setLayoutParams(layoutParams);
		pager.setPadding(0, 0, 0, 0);
		// Swiping is turned off while the library is in editing mode.
		pager.setSwipeable(!getLibrary().isEditing());
		container.addView(pager);
		
		return pager;
	}

	
	private void initPager(CustomViewPager pager, BookPagerAdaptor adaptor, Book book) {
		boolean isPane1 = (pager == mPager1);
		if (Book.isStoryBook(book) && isScreenLandscape()) {
			// Start with a black background for story books in landscape.
			pager.setBackgroundColor(Color.BLACK);
		} else {
			// Configure the colors and features of our styled user interface.
			String styleName = getBackgroundStyleName(pager);
			String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
			int backColor = GraphicsUtils.parseColor(backColorStr, Color.WHITE);
			pager.setBackgroundColor(backColor);
		}
		mPageTransformer = getPageChangeTransformer();
		pager.setPageTransformer(false, mPageTransformer);

		if (isPane1) {
			boolean hasAudio = (book != null && book.hasAudio());
			if (hasAudio && !isAudioOn())
			{
				// Audio is switched on automatically only for story books and audio-only books.
				if (book.isStoryBook() || book.isAudioOnly())
					turnAudioOn();
			}
			// ensure audio bar is displayed if has audio, or hidden if no audio
			initAudioControls();				
		}

		pager.setAdapter(adaptor);
		int index = getPageIndexForCurrentChapter(book);
		// A negative index means the book has no page for the current chapter, so that pane's text
		// is hidden instead.
		if (index >= 0) {
			updatePagerSwipeableSetting(pager, book);
			pager.setCurrentItem(index, false);
		} else {
			if (isPane1)
				hideTextInPane1();
			else if (pager == mPager2)
				hideTextInPane2();
		}
		
		if (isPane1)
		{
			// ensure the toolbar buttons reflect the new book
			updateTabs();
		}

		// Replace the pager's scroller to adjust the speed of page scrolling.
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			mFsScroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
			resetPageScrollDuration();
			mScroller.set(pager, mFsScroller);
		}
		catch (NoSuchFieldException e) {
		}
		catch (IllegalArgumentException e) {
		}
		catch (IllegalAccessException e) {
		}
	}

	
	private void updatePagerSwipeableSetting(CustomViewPager pager, Book book) {
		// Prevent scroll by user in certain situations.
        boolean isSwipeable = book != null &&
        		!book.isUsingBloomPlayer() &&
        		!book.isQuizBook() &&
        		!book.isHtml5Module() &&
				!book.isPlanNotesBook();
        pager.setSwipeable(isSwipeable);
	}

	
	private String getBackgroundStyleName(CustomViewPager pager) {
		String styleName;
		if (getLayoutMode() == LayoutMode.TWO_PANE)
			styleName = (pager == mPager1) ? "ui.pane1" : "ui.pane2";
		else
			styleName = "ui.background";

		return styleName;
	}

	
	private LayoutMode getLayoutMode() {
		return getConfig().getLayoutMode();
	}


	// Chapter-end navigation is supported only in the single-pane layout.
	public boolean supportsChapterEndNavigation() {
		return getLayoutMode() == LayoutMode.SINGLE_PANE;
	}


	// Bottom inset for chapter navigation, needed only when the visible bottom toolbar is hidden.
	public int getChapterNavigationSystemBottomInset(int navigationBarInset) {
		if (isVisibleBottomToolbarShowing())
			return 0;

		int layoutBottomInset = mLayout != null ? mLayout.getPaddingBottom() : 0;
		// The result is only the part of the navigation bar not already covered by padding, and
		// never negative. For example, a bar of 48 with padding of 20 gives 28.
		return Math.max(0, navigationBarInset - layoutBottomInset);
	}


	public boolean canNavigateToAdjacentChapter(boolean next) {
		return getAdjacentChapterPageIndex(next) >= 0;
	}


	public void navigateToAdjacentChapter(boolean next) {
		int targetPageIndex = getAdjacentChapterPageIndex(next);
		if (targetPageIndex >= 0) {
			// Pause media before the scroll starts so the outgoing chapter does not keep
			// playing while the pager is carrying it off screen.
			ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
			if (chapterFragment != null)
				chapterFragment.pauseVideos();
			// Flag the animated scroll so the web viewer is resumed once it settles.
			mChapterEndNavigationAnimationInProgress = true;
			mPager1.setCurrentItem(targetPageIndex, true);
		}
	}


	private int getAdjacentChapterPageIndex(boolean next) {
		// The adjacent page comes from the same adaptor that backs swipe paging,
		// so navigation is only possible when such a page exists.
		if (mPager1 == null || mAdaptor1 == null)
			return -1;

		int delta = next ? 1 : -1;
		BookCollection bookCollection = getBookCollectionForPane1();
		// In RTL collections, "next" means the lower page index.
		if (bookCollection != null && bookCollection.isTextDirectionRTL())
			delta = -delta;
		int targetPageIndex = mPager1.getCurrentItem() + delta;
		// The result is -1 past either end, so buttons cannot move beyond the adaptor's pages.
		if (targetPageIndex < 0 || targetPageIndex >= mAdaptor1.getCount())
			return -1;

		return targetPageIndex;
	}

	
	private void addPageChangeListenerForPager1() {
		mPager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE && mChapterEndNavigationAnimationInProgress) {
					// The button-driven scroll has settled on the adjacent chapter, so the
					// web viewer can resume.
					mChapterEndNavigationAnimationInProgress = false;
					ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
					if (chapterFragment != null)
						chapterFragment.resumeWebViewer();
				}
				if (mPager2 != null)
				{
					if (state == ViewPager.SCROLL_STATE_IDLE) // after each pageviewer scroll ends reposition both panes
						updatePane2ToMatchPane1Position(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mAdaptor1.setTextHidden(false);
			}

			@Override
			public void onPageSelected(int position) {
				// Pause videos on side of book being left behind.
				if (!mChapterEndNavigationAnimationInProgress)
					pauseVideos();
				// The current book is read before the callback, which may switch it, so that a
				// book change can be detected.
				Book prevBook = getLibrary().getCurrentBook();
				if (!mPageChangeListenerDisabled)
					mPageChangeCallback.onPageSelected(position);
						
				mPageIndex = position;
				updateBorderIfChanged();

				Book currentBook = getLibrary().getCurrentBook();
				if (prevBook != currentBook)
				{
					// The previous id is kept if no current book is set.
					mBookId = currentBook != null ? currentBook.getBookId() : mBookId;
					updatePagerSwipeableSetting(mPager1, currentBook);
					updateTabs();
					hideBottomNavigationToolbarIfRequired();
				}
				if (mPager2 != null && !mPageChangeListenerDisabled)
				{
					updatePane2ToMatchPane1Position(false);
				}

				requestApplyInsetsToLayout();
			}
		});
	}


	private void updateBorderIfChanged() {
		if (isBorderCreated() != hasBorder()) {
			// The views are rebuilt only when the border's presence changes, and mIsCreatingView
			// is set for the duration of the rebuild.
			mIsCreatingView = true;
			Book currentBook = getLibrary().getCurrentBook();
			buildPaneViews(currentBook);
			mIsCreatingView = false;
		}
	}


	private void addPageChangeListenerForPager2() {
		mPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Only a real user drag of pane2 moves pane1. Pane2 moves made by
				// updatePane2ToMatchPane1Position never pass through DRAGGING, so the two panes do
				// not keep re-syncing each other.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// set to true when the user starts to drag pager page
					mPane2UserSwipeInProgress = true;
				}
				else if (mPager1 != null && state == ViewPager.SCROLL_STATE_IDLE) {
					if (mPane2UserSwipeInProgress) {
						updatePane1ToMatchPane2Position();			
						mPane2UserSwipeInProgress = false;
					}
				}
				else if (state == ViewPager.SCROLL_STATE_IDLE) {
					mPane2UserSwipeInProgress = false;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mAdaptor2.setTextHidden(false);
			}

			@Override
			public void onPageSelected(int position) {
				pauseVideos();
				requestApplyInsetsToLayout();
			}
		});
	}


	private void pauseVideos()
	{
		ChapterFragment chFragment;
		chFragment = getCurrentChapterFragmentInPager1();
		if (chFragment != null)
			chFragment.pauseVideos();
		chFragment = getCurrentChapterFragmentInPager2();
		if (chFragment != null)
			chFragment.pauseVideos();
	}


	// Update where pane2 is at based on the position found for pane1.
	private void updatePane2ToMatchPane1Position(boolean smoothScroll) {
		// -1 means no matching chapter was found, and that hides pane2's text.
		int index = -1;

		// Determine our correlating chapter for pane 2
		Book book2 =getBookForPane2();
		Chapter pager1Chapter = getCurrentChapterOrIntroduction();
		if (book2 != null && pager1Chapter != null) {
			Chapter pager2Chapter = getCorrespondingChapter(book2, pager1Chapter);
			if (pager2Chapter != null) {
				index = getPageIndexForChapter(book2, pager2Chapter);
			}
		}

		if (index >= 0) {
			updatePagerSwipeableSetting(mPager2, book2);
			mAdaptor2.setTextHidden(false);
			mPager2.setCurrentItem(index, smoothScroll);

			// Resume the web viewer of the chapter now shown in pane 2.
			ChapterFragment chFragment = mAdaptor2.getCurrentChapterFragment();
			// The web viewer of pane2's newly shown chapter is resumed, and its text is revealed
			// if it was hidden.
			if (chFragment != null) {
				chFragment.resumeWebViewer();
				// Show the text if it is still hidden.
				if (chFragment.isTextHidden())
					chFragment.showTextInViewer();
			}
		} else {
			hideTextInPane2();
		}
	}


    private int getCurrentPagerItem(CustomViewPager pager) {
        return pager != null ? pager.getCurrentItem() : -1;
    }


    private String getBookLabelForLog(Book book) {
        return (book != null ? book.getBookId() : "null");
    }


    private String getBookChapterForPaneLog(Book book, Chapter chapter) {
        String chapterLabel = (chapter != null ? chapter.getChapterNumberAsString() : "intro/null");
        return getBookLabelForLog(book) + "." + chapterLabel;
    }


    private String getCurrentChapterFragmentLabel(ChapterFragment fragment) {
        return (fragment != null ? fragment.getBcBookChapterForLog() : "null");
    }


    private Chapter getCorrespondingChapter(Book book, int chapterNumber) {
        Chapter result = null;
        if (book != null) {
            // If the book has fewer chapters than the requested number,
            // fall back to its last chapter.
            result = book.getChapter(chapterNumber);
            // Only positive numbers past the last chapter fall back. A request for chapter 30 in a
            // 28-chapter book gives chapter 28. Zero, negative numbers or a gap inside the book
            // give null.
            if (result == null && chapterNumber > 0) {
                int lastChapterNumber = book.getLastChapterNumber();
                if (lastChapterNumber > 0 && chapterNumber > lastChapterNumber) {
                    result = book.getChapter(lastChapterNumber);
                }
            }
        }
        return result;
    }


    private Chapter getCorrespondingChapter(Book book, Chapter chapter) {
        Chapter result = null;
        if (book != null && chapter != null) {
            if (chapter.isIntroduction()) {
                if (book.hasIntroduction()) {
                    result = book.getIntroduction();
                }
            }
            else {
                result = getCorrespondingChapter(book, chapter.getChapterNumber());
            }
        }
        return result;
    }


    /**
     * Maps a page in pane 2 to the same book and chapter in pane 1 and returns -1 when there is
     * none. This happens when pane 1's collection lacks the book, or when pane 2 shows an
     * introduction that the pane 1 book lacks.
     */
    private int getCorrespondingPageInPager1(int pageIndex2) {
        int pageIndex1 = -1; // default to error result
        BookCollection bc1 = getBookCollectionForPane1();
        BookCollection bc2 = getBookCollectionForPane2();
        BookChapterVerse bcv = getDataManager().getBookAndChapterFromPageIndex(bc2, pageIndex2);
        Log.d("AB-BookFragment", "Current reference of page " + pageIndex2 + " in Pager 2: " + bcv.toString());
        if (bcv.hasBook()) {
            String bookId = bcv.getBook().getBookId();
            Book book1 = bc1.getBook(bookId);
            if (book1 != null) {
                // The pane 1 book must be loaded before its chapters can be looked up.
                getDataManager().loadBookIfNotAlready(bc1, book1);
                // Chapter number 0 stands for the introduction or no chapter.
                int chapterNum = 0;
                if (bcv.hasChapter()) {
                    chapterNum = bcv.getChapter().getChapterNumber();
                }
                Chapter chapter = (chapterNum > 0 ? getCorrespondingChapter(book1, chapterNum) : book1.getIntroduction());
                if (chapter != null) {
                    pageIndex1 = getPageIndexForChapter(book1, chapter);
                }
            }
        }
        return pageIndex1;
    }


    private void updatePane1ToMatchPane2Position() {
        int pageIndex2 = mPager2.getCurrentItem();
        int pageIndex1 = getCorrespondingPageInPager1(pageIndex2);
        if (pageIndex1 >= 0) {
            updatePagerSwipeableSetting(mPager1, getBook());
            mAdaptor1.setTextHidden(false);
            // During a programmatic move the pager itself is left alone. mPageIndex is still
            // updated below so it tracks pane 2.
            if (!mPageChangeListenerDisabled) {
                mPager1.setCurrentItem(pageIndex1, false);
                ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
                if (chFragment != null) {
                    chFragment.resumeWebViewer();
                    if (chFragment.isTextHidden()) {
                        chFragment.showTextInViewer();
                    }
                }
                // The activity is told of the new page directly, with the page index of pane 1.
                mPageChangeCallback.onPageSelected(pageIndex1);
            }
            mPageIndex = pageIndex1;
        }
        else {
            hideTextInPane1();
        }
    }


    /**
     * Hiding is undone by updatePane1ToMatchPane2Position, which calls setTextHidden(false) and
     * resets swiping.
     */
    private void hideTextInPane1() {
        mAdaptor1.setTextHidden(true);
        mPager1.setSwipeable(false);
    }


    private void hideTextInPane2() {
        mAdaptor2.setTextHidden(true);
        mPager2.setSwipeable(false);
    }


    private CustomPageTransformer getPageChangeTransformer() {
        return new CustomPageTransformer(PageTransformType.SLIDE);
    }


    /**
     * Landscape story books fade between pages while audio plays and slide over otherwise. All
     * other books always slide. Nothing happens before the transformer exists.
     */
    private void updatePageTransformer(AudioState audioState) {
        if (mPageTransformer != null) {
            PageTransformType transformType = PageTransformType.SLIDE;
            if (isScreenLandscape() && Book.isStoryBook(getBook())) {
                if (audioState == AudioState.PLAYING)
                    transformType = PageTransformType.FADE;
                else
                    transformType = PageTransformType.SLIDE_OVER;
            }
            mPageTransformer.setTransformerType(transformType);
        }
    }


    /**
     * When swiping between books the current book changes with the page, so it is read fresh each
     * time. Otherwise the first book read is cached in mBook.
     */
    private Book getBook() {
        if (isSwipeBetweenBooks()) {
            return getCurrentBook();
        }
        if (mBook == null) {
            mBook = getCurrentBook();
        }
        return mBook;
    }


    /**
     * Returns null when pane 2's collection does not have the same book id as pane 1's book.
     */
    private Book getBookForPane2() {
        Book book = null;
        Book paneBook = getBook();
        if (paneBook != null) {
            BookCollection bc = getBookCollectionForPane2();
            book = (bc != null ? bc.getBook(paneBook.getBookId()) : null);
        }
        return book;
    }


    private BookCollection getBookCollectionForPane1() {
        return getLibrary().getBookCollectionForPane1();
    }


    private BookCollection getBookCollectionForPane2() {
        return getLibrary().getBookCollectionForPane2();
    }


    private int getPageIndexForChapterNumber(Book book, int chapterNumber) {
        int result = -1;
        if (book != null) {
            Chapter chapter = getCorrespondingChapter(book, chapterNumber);
            // When empty chapters are hidden, an empty chapter has no page, so the result is -1.
            // Books added by the user from YouVersion keep their empty chapters.
            boolean shouldHideEmptyChapter = hasFeature("hide-empty-chapters") && !book.isFromUserAddedYouVersion();
            if (chapter != null && chapter.isEmpty() && shouldHideEmptyChapter) {
                chapter = null;
            }
            if (chapter != null) {
                result = getPageIndexForChapter(book, chapter);
            }
        }
        return result;
    }


    private int getPageIndexForCurrentChapter(Book book) {
        int result = -1;
        if (book != null) {
            Chapter chapter = getCurrentChapterOrIntroduction();
            result = getPageIndexForChapter(book, chapter);
        }
        return result;
    }


    private int getPageIndexForChapter(Book book, Chapter chapter) {
        int pageIndex = 0;
        if (chapter != null && !chapter.isIntroduction()) {
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null) {
                // If the chapter list has every chapter of the book, the chapter's own index is
                // its position. If the list has fewer, some chapters are left out, so the position
                // is found by searching the list. A chapter missing from the list gives -1 here.
                if (chapters.size() == book.getChapters().size()) {
                    pageIndex = chapter.getIndex();
                }
                else {
                    pageIndex = chapters.indexOf(chapter);
                }
            }
            // The introduction, when present, takes the first page, so chapter pages shift up by
            // one. For the introduction itself, or a null chapter, pageIndex stays 0 before any
            // book offset or reversal.
            if (book.hasIntroduction()) {
                pageIndex++;
            }
        }
        BookCollection bc = getLibrary().getBookCollectionFromBook(book);
        if (isSwipeBetweenBooks()) {
            // Across books, the page index is offset by the page where this book starts in the
            // collection.
            pageIndex += bc.getPageIndexForBook(book);
            if (bc.isTextDirectionRTL()) {
                // Right-to-left text reverses page order, so index i becomes count - i - 1. With
                // five pages (intro plus four chapters), chapter 1 at index 1 becomes page 3. When
                // swiping between books, the count is the whole collection's count. Otherwise it
                // is this book's count.
                pageIndex = bc.getPageCount() - pageIndex - 1;
            }
        } else if (bc.isTextDirectionRTL()) {
            // Right-to-left text: pages run in reverse order
            pageIndex = getPageCountForBook(book) - pageIndex - 1;
        }
        return pageIndex;
    }


    /**
     * Books other than pane 1's book are counted on each call. For pane 1's book the count is
     * computed on the first call and kept in mPageCount.
     */
    private int getPageCountForBook(Book book) {
        if (book != getBook()) {
            int pageCount = getChapterCountForBook(book);
            return book.hasIntroduction() ? pageCount + 1 : pageCount;
        }
        if (mPageCount < 0) {
            mPageCount = getChapterCountForBook(book);
            // It's possible there are no chapters, but still an intro
            if (book.hasIntroduction()) {
                mPageCount++;
            }
        }
        return mPageCount;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement all three listener interfaces, or attaching fails with
        // a ClassCastException naming the missing one. A context that is not an Activity leaves
        // the listeners null.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;

            try {
                mPageChangeCallback = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageChangeListener");
            }

            try {
                mAudioEventListener = (OnAudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }

            try {
                mSelectedTextListener = (ChapterFragment.OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Completion listeners are set again on every playlist player and the background player when
     * the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-attach the completion listeners to the audio players
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            for (AudioPlaylistItem pli : players.getPlaylist()) {
                updateAudioPlayerCompletionListener(pli.getPlayer());
            }
            updateBackgroundPlayerCompletionListener(getBackgroundPlayer());
        }
        // The media observer runs only while audio is playing. onStop stops it along with the
        // background fade-out timer.
        if (isPlaying()) {
            startMediaObserver();
        }
    }


    private boolean isPlaying() {
        AudioState audioState = getAudioPlayerState();
        return (audioState == AudioState.PLAYING);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        stopMediaObserver();
        stopFadeOutBackgroundAudioTimer();
    }


    /**
     * When swiping between books, the id comes from the current book, not from mBook.
     */
    public String getBookId() {
        return (isSwipeBetweenBooks()) ? getCurrentBook().getBookId() : mBookId;
    }


    public BookCollection getBookCollectionInPager1() {
        return (mAdaptor1 != null ? mAdaptor1.getBookCollection() : null);
    }


    /**
     * Any pane index above 0 selects pane 2, and 0 or below selects pane 1.
     */
    private ChapterFragment getCurrentChapterFragmentInPager(int paneIndex) {
        return (paneIndex > 0 ? getCurrentChapterFragmentInPager2() : getCurrentChapterFragmentInPager1());
    }


    private ChapterFragment getCurrentChapterFragmentInPager1() {
        return (mAdaptor1 != null ? mAdaptor1.getCurrentChapterFragment() : null);
    }


    private ChapterFragment getCurrentChapterFragmentInPager2() {
        return (mAdaptor2 != null ? mAdaptor2.getCurrentChapterFragment() : null);
    }


    public void updateCurrentChapter() {
        updateTabs();
        hideBottomNavigationToolbarIfRequired();

        moveToCurrentChapter(false);
    }


    /**
     * A smooth scroll lasts one second. Pane 1 moves first, then pane 2 is made to follow.
     */
    private void moveToCurrentChapter(boolean smoothScroll) {
        if (mPager1 != null) {
            // Specified delay in MS (one second)
            if (smoothScroll) {
                setPageScrollDuration(1000);
            }
            // The flag stays set while both panes are moved, so updatePane1ToMatchPane2Position
            // does not move pane 1 in response to pane 2's move. It is cleared before the audio
            // listener is told of the page change.
            mPageChangeListenerDisabled = true;
            Book book = getBook();
            int pageIndex = getPageIndexForCurrentChapter(book);
            mPager1.setCurrentItem(pageIndex, smoothScroll);
            ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
            if (chFragment != null) {
                chFragment.resumeWebViewer();
            }
            if (mPager2 != null) {
                updatePane2ToMatchPane1Position(smoothScroll);
            }
            mPageChangeListenerDisabled = false;
            mAudioEventListener.onPageChangedByAudio(book);
        }
    }


    /**
     * Pane 2 is checked only when pane 1 shows no popup.
     */
    public boolean isPopupShowing() {
        boolean result = false;
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            result = fragment.isPopupShowing();
        }
        if (!result) {
            fragment = getCurrentChapterFragmentInPager2();
            if (fragment != null) {
                result = fragment.isPopupShowing();
            }
        }
        return result;
    }


    /**
     * Both panes are closed, since either may show a popup.
     */
    public void closePopup() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.closePopup();
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.closePopup();
        }
    }


    private void changeFontSize(int fontSize) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.changeFontSize(fontSize);
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.changeFontSize(fontSize);
        }
    }


    public void updateFontSizeOnFragments() {
        int fontSize = getConfig().getFontSize();
        changeFontSize(fontSize);
        updateFontSizeOnFragments(mPager1, fontSize);
        updateFontSizeOnFragments(mPager2, fontSize);
    }


    /**
     * The pager keeps the neighbouring pages alive off screen, so they get the new size too.
     * instantiateItem returns the fragment at that position, and only resumed fragments are
     * changed.
     */
    private void updateFontSizeOnFragments(CustomViewPager pager, int fontSize) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            // Also update the font size on the previous and next pages, if any.
            if (pageIndex > 0) {
                changeFontSizeOnFragment(pager, pageIndex - 1, fontSize);
            }
            if (adaptor != null && pageIndex < adaptor.getCount() - 1) {
                changeFontSizeOnFragment(pager, pageIndex + 1, fontSize);
            }
        }
    }


    /**
     * Assumes every item in the adapter is a ChapterFragment.
     */
    private void changeFontSizeOnFragment(CustomViewPager pager, int pos, int fontSize) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pos);
            if (fragment.isResumed()) {
                fragment.changeFontSize(fontSize);
            }
        }
    }


    private void changeLineHeight(int lineHeight) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.changeLineHeight(lineHeight);
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.changeLineHeight(lineHeight);
        }
    }


    public void updateLineHeightOnFragments() {
        int lineHeight = getConfig().getLineHeight();
        changeLineHeight(lineHeight);
        updateLineHeightOnFragments(mPager1, lineHeight);
        updateLineHeightOnFragments(mPager2, lineHeight);
    }


    /**
     * Neighbouring pages are updated like the font size, and only when their fragments are
     * resumed.
     */
    private void updateLineHeightOnFragments(CustomViewPager pager, int lineHeight) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            // Also update the line height on the previous and next pages, if any.
            if (pageIndex > 0) {
                changeLineHeightOnFragment(pager, pageIndex - 1, lineHeight);
            }
            if (adaptor != null && pageIndex < adaptor.getCount() - 1) {
                changeLineHeightOnFragment(pager, pageIndex + 1, lineHeight);
            }
        }
    }


    private void changeLineHeightOnFragment(CustomViewPager pager, int pos, int lineHeight) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pos);
            if (fragment.isResumed()) {
                fragment.changeLineHeight(lineHeight);
            }
        }
    }


    @Override
    public void updateColorTheme() {
        // A viewer background color that cannot be parsed falls back to white.
        int backColor = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        mLayout.setBackgroundColor(getInsetBackgroundColor());
        mPager1.setBackgroundColor(backColor);
        if (mPager2 != null) {
            mPager2.setBackgroundColor(backColor);
        }
        updateAudioColors();
        updatePaneSeparatorColors();
        updateSelectedTextToolbarColors();
        updateToolbarShadowColors();
        updateBookTabColors();
        updateBottomNavigationToolbarColors();
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.updateColorTheme();
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.updateColorTheme();
        }
        // The current audio timing highlight is drawn again so it shows in the new theme.
        if (mCurrentTiming != null) {
            highlightElement(mCurrentTiming, 0);
        }
        updateColorsForPrevAndNextChapters(mPager1);
        updateColorsForPrevAndNextChapters(mPager2);
        loadBorderImages();
    }


    /**
     * Only resumed neighbour fragments are recolored.
     */
    private void updateColorsForPrevAndNextChapters(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            if (adaptor != null) {
                int pageIndex = pager.getCurrentItem();
                // The next and previous pages may already have fragments that are not
                // displayed yet, so update their colors too.
                if (pageIndex < adaptor.getCount() - 1) {
                    ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex + 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
                if (pageIndex > 0) {
                    ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex - 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
            }
        }
    }


    /**
     * Nothing is done until the library is loaded.
     */
    public void refreshPages() {
        if (isLibraryLoaded()) {
            // Clear the cached HTML so the pages are rebuilt
            getLibrary().flushCachedHtml();
            refreshPages(mPager1);
            refreshPages(mPager2);
        }
    }


    private void refreshPages(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            if (adaptor != null) {
                int pageIndex = pager.getCurrentItem();
                // Refresh the current page and the previous and next pages, if any.
                refreshPage(pager, pageIndex);
                if (pageIndex > 0) {
                    refreshPage(pager, pageIndex - 1);
                }
                if (pageIndex < adaptor.getCount() - 1) {
                    refreshPage(pager, pageIndex + 1);
                }
            }
        }
    }


    /**
     * Unlike the font, line height and color updates, this refreshes the fragment whether or not
     * it is resumed.
     */
    private void refreshPage(CustomViewPager pager, int pageIndex) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex);
            fragment.refreshPage();
        }
    }
 // use this to hold a verse to play at after preparing an audio file

    /**
     * Sets up audio for the chapter in use. The chain is: prepare the first playlist item, then
     * the next item, then any background audio, then start playing or show paused. With
     * isStartAfterPrepared false the player is only readied and left paused.
     */
    public void showAndInitialisePlayer(boolean isStartAfterPrepared) {
        AppLibrary library = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(isStartAfterPrepared));
        clearSelectedText();
        hideSelectedTextTools();
        hideBottomNavigationToolbar();
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);

        // No audio for this chapter, so the player is stopped and hidden rather than left on the
        // previous chapter's audio.
        if (audioInfo == null) {
            this.stopAndHidePlayer();
        } else {
            AudioSource audioSource = getAudioSource(audioInfo);
            AudioSourceType audioSourceType = audioSource != null ? audioSource.getType() : AudioSourceType.NONE;
            int permissionActionId = 500;
            StorageLocation storageLocation = getConfig().getAudioStorageLocationWebM();
            if ((storageLocation == StorageLocation.MEDIA_STORE) && getLibrary().hasWebmAudio()) {
                permissionActionId = 502;
            }
            // If storage permission is still pending, nothing else runs here. The grant later
            // comes back through onStoragePermissionGrantedForAudio.
            boolean canContinue = getPermissionManager().checkPermissionsForExternalStorage(
                    getLibrary(), audioSource, 201, permissionActionId);
            if (canContinue) {
                if (audioSourceType == AudioSourceType.FCBH) {
                    BookCollection bc = this.getBookCollectionForPane1();
                    // For an FCBH source the file name is looked up per chapter. A null result
                    // keeps the configured name.
                    String audioFilename = getFcbhAudioLocator().getAudioFilenameForChapter(bc, bookChapter, audioSource.getDamId());
                    if (audioFilename != null) {
                        audioInfo.getAudioFile().setFilename(audioFilename);
                    }
                }
                if (!audioInfo.hasTimings()) {
                    getMediaFileManager().loadTimingsFile(bookChapter);
                }
                // Cleared on every initialise so that a timing from the previous chapter is never
                // reused.
                mCurrentTiming = null;
                // With a current verse, highlighting is only cleared when no timing file exists.
                // Without one, it is cleared whenever timings are present.
                if (library.hasCurrentVerse()) {
                    if (!audioInfo.hasTimingFilename()) {
                        this.clearAllHighlighting();
                    }
                } else if (audioInfo.hasTimings()) {
                    this.clearAllHighlighting();
                }
                AudioPlayers players = this.getAudioPlayers();
                if (players != null) {
                    // The playlist must be emptied before buildAudioPlaylist, or items from the
                    // previous chapter would stay ahead of the new ones.
                    players.clearPlaylist();
                }

                if (audioInfo.hasAudioFilename()) {
                    if (isStartAfterPrepared) {
                        updateAudioToolbar(AudioState.PREPARING);
                    }
                    this.buildAudioPlaylist(audioInfo);
                    // Runs once the first item is ready and continues the chain in
                    // doAfterPreparingFirstPlaylistItem.
                    TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
                        @Override
                        public void onTaskCompleted() {
                            doAfterPreparingFirstPlaylistItem(chapter, isStartAfterPrepared);
                        }
                    };
                    AudioPlaylistItem currentPli = (players != null) ? players.getCurrentPlaylistItem() : null;
                    // If the playlist is empty, no item is prepared and the chain above never
                    // starts.
                    if (currentPli != null) {
                        this.preparePlaylistItem(currentPli, taskCompletedListener);
                    }
                } else {
                    // No audio file, so prepare a silent player instead.
                    this.createAndPrepareSilentPlayer(audioInfo);
                }
            }
        }
    }


    /**
     * Only the item after the current one is prepared ahead, not the whole playlist, before
     * background audio and playback are handled.
     */
    private void doAfterPreparingFirstPlaylistItem(final Chapter chapter, final boolean isStartAfterPrepared) {
        // This method gets called after the first audio file is prepared.
        TaskCompletedListener taskListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                doAfterPreparingNextPlaylistItem(chapter, isStartAfterPrepared);
            }
        };

        // First prepare the next playlist item before performing other actions.
        prepareNextPlaylistItem(taskListener);
    }


    /**
     * Background audio must be ready before playback starts. Without it, the final step runs at
     * once.
     */
    private void doAfterPreparingNextPlaylistItem(Chapter chapter, boolean isStartAfterPrepared) {
        TaskCompletedListener taskListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                if (isStartAfterPrepared) {
                    startPlayer();
                } else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }
        };
        if (hasBackgroundAudioForChapter(chapter)) {
            initialiseBackgroundPlayer(chapter, taskListener);
        } else {
            taskListener.onTaskCompleted();
        }
    }


    /**
     * A list of audio files takes precedence over a single file. If neither exists, nothing is
     * added. Every item keeps a reference to the shared AudioInfo.
     */
    private void buildAudioPlaylist(AudioInfo audioInfo) {
        AudioPlayers players = this.getAudioPlayers();
        if (players != null) {
            if (audioInfo.hasAudioFiles()) {
                for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
                    AudioPlaylistItem pli = players.addPlaylistItem();
                    pli.setAudioFileInfo(afi);
                    pli.setAudioInfo(audioInfo);
                }
            } else if (audioInfo.hasAudioFile()) {
                AudioPlaylistItem pli = players.addPlaylistItem();
                pli.setAudioFileInfo(audioInfo.getAudioFile());
                pli.setAudioInfo(audioInfo);
                Log.d("AB-Audio", "Added playlist audio: "
                        + "filename='" + pli.getAudioFileInfo().getFilename() + "', " +
                        "audioSection=" + StringUtils.booleanToString(audioInfo.hasAudioSection()));
            }
        }
    }


    /**
     * A player that is already prepared is reused, and the listener is called at once instead of
     * searching for the file again.
     */
    private void preparePlaylistItem(AudioPlaylistItem pli, TaskCompletedListener taskListener) {
        AppMediaPlayer player = pli.getPlayer();
        boolean isPrepared = (player != null) && player.isPrepared();
        if (isPrepared) {
            if (taskListener != null) {
                taskListener.onTaskCompleted();
            }
        } else {
            this.findAndPrepareAudioFile(pli, taskListener);
        }
    }


    /**
     * Finds the file for one playlist item. Depending on where it is, it is prepared directly,
     * downloaded, or streamed.
     */
    private void findAndPrepareAudioFile(final AudioPlaylistItem pli, TaskCompletedListener taskListener) {
        final SearchForFileListener searchListener = new SearchForFileListener() {
            @Override
            public void onFileFound(FileToFind f) {
                processAudioFileAfterItIsFound(f);
            }

            // The task listener is still completed so the preparation chain moves on past a
            // missing file.
            public void onFileNotFound(FileToFind f) {
                showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
                updateAudioToolbar(AudioState.PAUSED);
                if (f.hasTaskCompletedListener()) {
                    f.getTaskCompletedListener().onTaskCompleted();
                }
            }

            public void onFileNeedsToBeDownloaded(FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeDownloaded");
                downloadAudioFileIfConnected((ReaderFileToFind) f);
            }

            public void onFileNeedsToBeStreamed(final FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeStreamed");
                // An FCBH stream with no download URL needs its location fetched first. Only after
                // that is it treated as found.
                if ((f.getSource().getType() == AudioSourceType.FCBH) && !f.getAudioFileInfo().hasDownloadUrl()) {
                    FetchDownloadPathListener listener = new FetchDownloadPathListener() {
                        @Override
                        public void onDownloadPathFound(AudioDownloadItem downloadItem) {
                            onFileFound(f);
                        }

                        @Override
                        public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                            hideProgressWheel();
                            showToast(getString("Audio_Fail_DBT_Location"));
                            updateAudioToolbar(AudioState.PAUSED);
                        }
                    };
                    BookCollection bc = getBookCollectionForPane1();
                    BookChapter bookChapter = getBookChapterForAudio();
                    AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), pli.getAudioInfo().getChapterNumber(), pli.getAudioInfo());
                    downloadItem.setFileToFind(f);
                    MediaFileManager mediaManager = getMediaFileManager();
                    mediaManager.fetchDownloadFilePathFromFCBH(downloadItem, listener);
                } else {
                    onFileFound(f);
                }
            }
        };
        updateAudioToolbar(AudioState.PREPARING);
        AudioSource audioSource = getAudioSource(pli.getAudioFileInfo());
        // When no source is set, this defaults to ASSETS, unlike showAndInitialisePlayer, which
        // uses NONE.
        AudioSourceType audioSourceType = (audioSource != null) ? audioSource.getType() : AudioSourceType.ASSETS;
        Log.d("AB-Audio", "Preparing playlist audio: "
                + "filename='" + pli.getAudioFileInfo().getFilename() + "', "
                + "source=" + audioSourceType);
        ReaderFileToFind fileToFind = new ReaderFileToFind(this.getCurrentBook(), audioSource, pli.getAudioFileInfo(), pli);
        fileToFind.setTaskCompletedListener(taskListener);
        this.findAudioDataSource(fileToFind, searchListener);
    }


    /**
     * Reuses the item's player or creates one, then prepares it. Preparation finishes in
     * doAfterPreparingAudioFile.
     */
    private void processAudioFileAfterItIsFound(FileToFind f) {
        if (f != null) {
            removeProgressDialog();
            Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileFound");
            ReaderFileToFind fileToFind = (ReaderFileToFind) f;
            AudioPlaylistItem pli = fileToFind.getPlaylistItem();
            if (pli != null) {
                AppMediaPlayer player = pli.getPlayer();
                if (player == null) {
                    player = createAppMediaPlayer();
                    pli.setPlayer(player);
                }
                // The prepared listener is set before prepareAudioDataSource so the completion is
                // not missed.
                player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer pl) {
                        Log.d("AB-Audio", "Find file #" + f.getIndex() + ": Audio file prepared");
                        doAfterPreparingAudioFile(fileToFind, pl);
                    }
                });
                updatePlayerContentTitleAndText(player);
                AudioPrepareResult result = this.prepareAudioDataSource(pli.getAudioFileInfo(), player);
                // A result of NONE means preparation started. Any other value is logged and the
                // toolbar is set to paused.
                if (result != AudioPrepareResult.NONE) {
                    Log.e("AB-Audio",
                            "Unable to prepare audio file '" + pli.getAudioFileInfo().getFilename() + "': " + result);
                    updateAudioToolbar(AudioState.PAUSED);
                }
            } else if (f.hasTaskCompletedListener()) {
                f.getTaskCompletedListener().onTaskCompleted();
            }
        }
    }


    private void updatePlayerContentTitleAndText(AppMediaPlayer player) {
        if (player != null) {
            Book book = this.getCurrentBook();
            Chapter chapter = this.getCurrentChapterOrIntroduction();
            BookCollection bc = getLibrary().getCurrentBookCollection();
            // Builds the media title from the book name and chapter number, e.g. "John" and "3"
            // give "John 3". With no book it becomes " 3".
            String title = (book != null) ? book.getName() : "";
            if (chapter != null) {
                title += " " + chapter.getChapterNumberAsString();
            }
            player.setContentTitle(title);
            String text = (bc != null) ? bc.getName().getFirstText() : "";
            player.setContentText(text);
        }
    }


    /**
     * The duration is stored before anything else so the seek bar sums are correct. Seeking,
     * silence padding and the start verse apply only to the current item, so an item prepared
     * ahead does not move the playback position.
     */
    private void doAfterPreparingAudioFile(ReaderFileToFind fileToFind, AppMediaPlayer player) {
        AudioPlaylistItem pli = fileToFind.getPlaylistItem();
        if (pli != null) {
            pli.updatePlayerDuration();
            player.setSpeed(this.getPlayerSpeed());
            AudioPlayers players = getAudioPlayers();
            if ((players != null) && (pli == players.getCurrentPlaylistItem())) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = this.getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    seekToRequiredPlayerPosition(bookChapter, audioInfo, player);
                    addSilentAudioIfRequired(audioInfo, player);
                    if (StringUtils.isNotBlank(mStartPlayingFromVerse)) {
                        Timing timing = audioInfo.getTimings().getTimingFromLabel(mStartPlayingFromVerse);
                        if (timing != null) {
                            this.clearCurrentHighlighting();
                            this.moveToAndHighlight(getPlayer(), timing);
                        }
                        // The start verse is used once and is cleared even when no timing matches
                        // its label.
                        mStartPlayingFromVerse = null;
                    }
                }
            }
            if (fileToFind.hasTaskCompletedListener()) {
                fileToFind.getTaskCompletedListener().onTaskCompleted();
            }
        }
    }


    private float getPlayerSpeed() {
        return getConfig().getFeatures().getFloatValue("audio-speed");
    }


    /**
     * Prepares the item after the current one. If there is none, the listener is completed
     * straight away.
     */
    @SuppressLint("NewApi")
    private void prepareNextPlaylistItem(TaskCompletedListener taskListener) {
        AudioPlayers players = getAudioPlayers();
        AudioPlaylistItem nextPli = (players != null) ? players.getNextPlaylistItem() : null;
        if (nextPli != null) {
            TaskCompletedListener listener = new TaskCompletedListener() {
                @Override
                public void onTaskCompleted() {
                    if (taskListener != null) {
                        taskListener.onTaskCompleted();
                    }
                }
            };
            this.preparePlaylistItem(nextPli, listener);
        } else if (taskListener != null) {
            taskListener.onTaskCompleted();
        }
    }


    /**
     * Rebuilds the player after permission is granted, but does not start playback.
     */
    public void onStoragePermissionGrantedForAudio() {
        showAndInitialisePlayer(false);
    }


    /**
     * Both panes may show a chapter needing video, so each one is told.
     */
    public void onStoragePermissionGrantedForVideo() {
        ChapterFragment fragment = this.getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.onStoragePermissionGrantedForVideo();
        }
        fragment = this.getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.onStoragePermissionGrantedForVideo();
        }
    }


    /**
     * Attaches play and duration analytics events to the player's tracker. The DAM id falls back
     * to the one on the file when the source has none. Access is "server" when streaming is
     * selected and "local" otherwise.
     */
    private void trackAudioEvents(AudioPlaylistItem pli) {
        AppMediaPlayer player = pli.getPlayer();
        if ((player != null) && getConfig().getAnalytics().isEnabled() && player.hasTracker()) {
            AppLibrary library = getLibrary();
            Book book = library.getCurrentBook();
            BookCollection bc = library.getBookCollectionFromBook(book);
            AudioFileInfo audioFileInfo = pli.getAudioFileInfo();
            Chapter chapter = this.getCurrentChapterOrIntroduction();
            if ((bc != null) && (audioFileInfo != null) && (chapter != null)) {
                String bcId = bc.getId();
                AudioSource audioSource = getAudioSource(audioFileInfo);
                String damId = (audioSource != null) ? audioSource.getDamId() : "";
                if (StringUtils.isBlank(damId)) {
                    damId = audioFileInfo.getDamId();
                }
                String access = getAppDefinition().isAudioStreamingSelected(audioSource) ? "server" : "local";
                String bookName = book.hasAbbrevName() ? book.getAbbrevName() : book.getName();
                AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
                audioPlayEvent.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", bcId)
                        .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName)
                        .withAttribute("chapter", chapter.getChapterNumberAsString());
                AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
                audioDurationEvent.withAttribute("damId", damId).withAttribute("bookCol", bcId)
                        .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName)
                        .withAttribute("chapter", chapter.getChapterNumberAsString());
                player.getTracker().withAudioPlayEvent(audioPlayEvent).withAudioDurationEvent(audioDurationEvent);
            }
        }
    }


    /**
     * A visible seek bar that is not at zero takes priority. Otherwise the position comes from the
     * current timing.
     */
    private void seekToRequiredPlayerPosition(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player) {
        if (isAudioSeekBarToBeShown(bookChapter) && !isAudioSeekBarAtZero()) {
            this.seekToPlayerPositionBasedOnSeekBarPosition(mAudioSeekBar.getProgress());
        } else {
            this.seekToPlayerPositionBasedOnCurrentTiming(bookChapter, audioInfo, player);
        }
    }


    /**
     * When a fixed duration is set, the file is padded with silence. E.g. a duration of 60000 and
     * a file of 52000 append a silent item of 8000. A file that is equal or longer adds nothing.
     */
    private void addSilentAudioIfRequired(AudioInfo audioInfo, AppMediaPlayer player) {
        if ((audioInfo != null) && !audioInfo.isDurationAuto()) {
            // Work out how long we need to play and add the difference as a silent sound file
            long currentDuration = player.getDuration();
            long silenceDuration = audioInfo.getDuration() - currentDuration;
            if (silenceDuration > 0) {
                AppMediaPlayer silentPlayer = createSilentPlayer(silenceDuration);
                AudioPlaylistItem newItem = addAudioPlayerToPlaylist(silentPlayer);
                if (newItem != null) {
                    newItem.setRequiredDuration(silenceDuration);
                    newItem.setSilent(true);
                }
            }
        }
    }


    /**
     * A missing seek bar counts as zero, so seeking falls back to the timing.
     */
    private boolean isAudioSeekBarAtZero() {
        return (mAudioSeekBar == null) || (mAudioSeekBar.getProgress() == 0);
    }


    private void updateAudioSeekBar() {
        BookChapter bookChapter = this.getBookChapterForAudio();
        Book book = bookChapter.getBook();
        AudioPlayers players = getAudioPlayers();
        AudioState audioState = (players != null) ? players.getToolbarState() : AudioState.OFF;
        if ((mAudioSeekBar != null) && (book != null) && (audioState != AudioState.OFF)) {
            // Picture story books in landscape use a separate seek bar layout.
            if (this.isScreenLandscape() && Book.isStoryBook(book)) {
                updateSeekBarForPictureStoryBook(bookChapter);
            } else {
                updateSeekBarForChapter(bookChapter);
            }
        }
    }


    private void updateSeekBarForChapter(BookChapter bookChapter) {
        if (mAudioSeekBarContainer != null) {
            if (isAudioSeekBarToBeShown(bookChapter)) {
                long currentPosition = 0;
                AudioPlayers players = this.getAudioPlayers();
                AudioPlaylistItem pli = (players != null) ? players.getCurrentPlaylistItem() : null;
                if (pli != null) {
                    AppMediaPlayer player = pli.getPlayer();
                    if ((player != null) && player.isPrepared()) {
                        // For a silent item, the elapsed time is measured back from the end of the
                        // player. E.g. a required duration of 8000, a player duration of 10000 and
                        // a position of 3000 give 8000 - 7000 = 1000.
                        if (pli.isSilent()) {
                            currentPosition = pli.getRequiredDuration() - (player.getDuration() - player.getCurrentPosition());
                        } else {
                            currentPosition = player.getCurrentPosition();
                        }
                    }
                    // Add the durations of all previous playlist items.
                    for (int index = 0; index < players.getPlaylistIndex(); index++) {
                        currentPosition += players.getPlaylist().get(index).getPlayerDuration();
                    }
                }
                long totalDuration = this.getAudioDuration(bookChapter.getChapter());
                // A total of zero gives zero progress instead of dividing by zero. E.g. 55000 of
                // 110000 on a bar with max 1000 gives 500.
                double percentDone = (totalDuration > 0) ? ((double) currentPosition / (double) totalDuration) : 0;
                int progress = (int) (mAudioSeekBar.getMax() * percentDone);
                mAudioSeekBarContainer.setVisibility(View.VISIBLE);
                mAudioSeekBar.setProgress(progress);
                this.updateAudioSeekBarCurrentPositionLabel(currentPosition);
                if (mAudioSeekBarLabelAfter != null) {
                    String totalStr = this.getMinutesSecondsString(totalDuration);
                    mAudioSeekBarLabelAfter.setText(totalStr);
                }
            } else {
                mAudioSeekBarContainer.setVisibility(View.GONE);
            }
        }
    }


    private void updateAudioSeekBarCurrentPositionLabel(long currentPosition) {
        if (mAudioSeekBarLabelBefore != null) {
            String currentStr = this.getMinutesSecondsString(currentPosition);
            mAudioSeekBarLabelBefore.setText(currentStr);
        }
    }


  /**
   * With no chapter the result is false. A missing or unrecognised "audio-seekbar-style" feature
   * falls back to SHOW_IF_NO_TIMING_INFO.
   */
  private boolean isAudioSeekBarToBeShown(BookChapter bookChapter) {
    boolean result = false;
    Chapter chapter = bookChapter.getChapter();
    if (chapter != null) {
      String featureStr = getFeatures().getValue("audio-seekbar-style");
      AudioSeekBarStyle sbStyle = AudioSeekBarStyle.fromString(featureStr);
      if (sbStyle == null) {
        sbStyle = AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO;
      }
      switch (sbStyle) {
        case SHOW_ALWAYS:
          result = chapter.hasAudio();
          break;
        case SHOW_IF_NO_TIMING_INFO:
          if (chapter.hasAudio()) {
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            if (bookChapter.getBook().isAudioOnly()) {
              // Audio-only books always show the seek bar, as it is the only control over the audio
              result = true;
            } else if (!audioInfo.hasTimings()) {
              // No timings and no audio files: the seek bar is shown.
              if (!audioInfo.hasAudioFiles()) {
                result = true;
              } else {
                // With no timings, several audio files never show the seek bar. Only a single file
                // long enough does.
                if (audioInfo.getAudioFiles().size() == 1) {
                  AudioFileInfo afi = audioInfo.getAudioFiles().get(0);
                  // 1 * 60 * 60 * 1000 = 3,600,000 ms.
                  result = afi.getDuration() >= 1 * 60 * 60 * 1000; // show if at least 1 hour duration
                }
              }
            }
          }
          break;
      }
    }
    return result;
  }


  private void updateSeekBarForPictureStoryBook(BookChapter bookChapter) {
    Book book = bookChapter.getBook();
    Chapter chapter = bookChapter.getChapter();
    int pageNumber =  chapter != null ? chapter.getChapterNumber() : 0;
    long currentPosition;
    AudioPlayers players = getAudioPlayers();
    if (players != null && players.hasAudioPlayer()) {
      // Get position relative to the current audio file for this page
      long currentPos = players.hasCurrentPlaylistItem() ? players.getCurrentPlaylistItem().getCurrentPosition() : 0;
      long playerPos = currentPos + players.getPlayerPositionOffset();

      // A single audio file book adds the page turns up to this page;
      // otherwise add the audio position of the pages before this one.
      if (book.isSingleAudioFileStoryBook()) {
        final int PAGE_TURN_LENGTH_MS = 1000;
        // In a single-file story book each page turn adds one second. For example, page 3 with the
        // player at 2500 ms gives 2500 + 2 * 1000 = 4500 ms.
        currentPosition = playerPos + (pageNumber - 1) * PAGE_TURN_LENGTH_MS;
      } else {
        // Multi-file books add the position within the current page to the stored start position
        // of that page.
        currentPosition = book.getAudioPagePosition(pageNumber); // position before current page
        currentPosition += playerPos; // position on current page
      }
    } else {
      // Without a player the bar shows the start of the current page.
      currentPosition = book.getAudioPagePosition(pageNumber);
    }

    long totalDuration = book.getTotalAudioDuration();
    double percentDone;
    // Guard against a zero total, which would otherwise give a NaN or infinite ratio in double
    // arithmetic.
    if (totalDuration > 0) {
      percentDone = (double)currentPosition / (double)totalDuration;
    } else {
      percentDone = 0;
    }
    // For example, a max of 1000 with 30000 of 120000 ms played gives 0.25 and progress 250.
    int progress = (int)(mAudioSeekBar.getMax() * percentDone);
    mAudioSeekBar.setProgress(progress);

    if (mAudioSeekBarLabel != null) {
      String currentStr = getMinutesSecondsString(currentPosition);
      String totalStr = getMinutesSecondsString(totalDuration);
      String text = "" + currentStr + " / " + totalStr;
      mAudioSeekBarLabel.setText(text);
    }
  }


  private String getMinutesSecondsString(long milliseconds) {
    // Millisecond values are narrowed to int before formatting.
    return StringUtils.formatMillisecondsAsMinutesSeconds((int) milliseconds);
  }


  private void createAndPrepareSilentPlayer(AudioInfo audioInfo) {
    // play silent audio file for the required duration
    final long durationMs = audioInfo.isDurationAuto() ? 5000L : audioInfo.getDuration();
    AppMediaPlayer player = createSilentPlayer(durationMs);
    // The listener helper accepts null, so this runs before the null check.
    updateAudioPlayerCompletionListener(player);
    if (player != null) {
      try {
        player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(AppMediaPlayer player) {
            long fileLengthMs = player.getDuration();
            // Seek to the point that leaves exactly durationMs of silence. For example, a 60000 ms
            // file with 45000 ms required seeks to 15000. If the required length is at least the
            // file length, filePos is 0 and the whole file plays.
            long filePos = Math.max(0, fileLengthMs - durationMs);
            if (filePos > 0 && filePos < fileLengthMs) {
              // Play only the last part of the silent file
              seekToPositionInPlayer(player, filePos);
            }

            // Add silent player to playlist
            AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
            if (pli != null) {
              pli.setSilent(true);
              // The requested length is stored on the item because a 60 s file played whole can be
              // shorter than what was asked for.
              pli.setRequiredDuration(durationMs);

              BookChapter bookChapter = getBookChapterForAudio();
              // Playback setup continues only after the silent item is in the playlist.
              doAfterPreparingFirstPlaylistItem(bookChapter.getChapter(), false);
            }
          }
        });
        player.prepareAsync();
      } catch (Exception e) {
        // Release the player if it could not be prepared
        player.release();
      }
    }
  }


  private AudioPlaylistItem addAudioPlayerToPlaylist(AppMediaPlayer player) {
    AudioPlaylistItem pli = null;
    AudioPlayers players = getAudioPlayers();
    if (players != null) {
      pli = players.addPlaylistItem();
      pli.setPlayer(player);
    }
    return pli;
  }


  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createSilentPlayer(long durationMs) {
    AppMediaPlayer player = new AppMediaPlayer(getContext());

    int resId = getResIdForSilentAudio(durationMs); // load an existing silent MP3 file
    boolean success = player.addMediaFromResource(getActivity(), resId);

    if (!success) {
      player.release();
      player = null;
    }

    return player;
  }


  /**
   * Requests above 10000 ms use the one-minute file; the rest use the ten-second file. For
   * example, 5000 ms picks the ten-second file and onPrepared seeks to 5000.
   */
  private int getResIdForSilentAudio(long durationMs) {
    final long TEN_SECONDS_MS = 10000;

    int resId;
    if (durationMs > TEN_SECONDS_MS) {
      resId = R.raw.silence_1min;
    } else { // length of 10 seconds or less
      resId = R.raw.silence_10sec;
    }

    return resId;
  }


  private void seekToPlayerPositionBasedOnCurrentTiming(
      BookChapter bookChapter,
      AudioInfo audioInfo,
      AppMediaPlayer player) {
    if (audioInfo.hasTimings()) {
      AppLibrary library = getLibrary();
      Timing finalTiming = audioInfo.getTimings().getLastTiming();
      // Give the last timing an end equal to the player's length so it has a duration. This relies
      // on the player already reporting its length.
      if (!finalTiming.hasDuration()) {
        finalTiming.setEnd((int)player.getDuration());
      }

      // Get current position of audio playback in terms of a timing object
      Timing timing = null;
      // The current verse takes precedence over the page-based lookup. Without either, no seek is
      // made.
      if (library.hasCurrentVerse()) {
        timing = audioInfo.getTimings().getTimingFromLabel(library.getCurrentVerse());
      } else if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
        // Read first timing of the current page
        int pageNumber = bookChapter.getChapter().getChapterNumber();
        timing = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
      }

      // Update the player so that the audio starts at the current position
      if (timing != null) {
        // Without a matching timing the player keeps its current position.
        seekToPositionInPlayer(player, timing.getStart());
      }
    }
  }


  private void seekToPositionInPlayer(AppMediaPlayer player, long position) {
    if (player != null) {
      player.seekTo(position);
    }
  }


  private boolean hasBackgroundAudioForChapter(Chapter chapter) {
    AudioInfo audioInfo = chapter != null ? chapter.getAudioInfo() : null;
    if (audioInfo != null) {
      // if audio mode is to continue from the previous chapter,
      // we need to check the background audio in the previous chapters
      Chapter thisChapter = chapter;
      Book book = getBook();
      // Same backward walk as the background player setup. If it runs out of chapters the result
      // is false.
      while (audioInfo != null &&
             audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
        thisChapter = book != null ? book.getPreviousChapter(thisChapter) : null;
        audioInfo = thisChapter != null ? thisChapter.getAudioInfo() : null;
      }
    }
    return audioInfo != null && audioInfo.hasBackgroundAudioFilename();
  }


  private void initialiseBackgroundPlayer(
      Chapter chapter,
      final TaskCompletedListener taskListener) {
    boolean isSearchingForFile = false;
    if (chapter != null) {
      boolean continuePlaying = false;
      AudioInfo audioInfo = chapter.getAudioInfo();
      Book book = getBook();

      // if audio mode is to continue from the previous chapter,
      // we need to check the background audio in the previous chapters
      Chapter thisChapter = chapter;
      // Walk back through chapters while each one continues from the previous. This stops at the
      // first chapter with another mode, or with null audio info when there is no earlier chapter.
      while (audioInfo != null &&
          audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
        thisChapter = book != null ? book.getPreviousChapter(thisChapter) : null;
        audioInfo = thisChapter != null ? thisChapter.getAudioInfo() : null;
        // Set only when at least one step back was taken.
        continuePlaying = true; // keep playing the previous background audio file
      }

      if (audioInfo != null) {
        // set up background audio for current chapter
        boolean isPlaying = isBackgroundPlayerPlaying();
        // A chapter that continues the previous background audio leaves an already playing player
        // untouched. In every other case any playing file is stopped and the resolved chapter's
        // file is started.
        if (!isPlaying || !continuePlaying) {
          if (isPlaying) {
            stopBackgroundPlayer();
          }

          if (audioInfo.hasBackgroundAudioFilename()) {
              SearchForFileListener searchListener = new SearchForFileListener() {
                @Override
                public void onFileFound(FileToFind f) {
                  // Create a player for background audio
                  AppMediaPlayer backgroundPlayer = createBackgroundMediaPlayer();

                  // Mark the background audio as prepared when the media player is ready
                  backgroundPlayer.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer mp) {
                      setBackgroundAudioFilePrepared(true);
                      // use the volume of the background audio file
                      AudioPlayers players = getAudioPlayers();
                      if (players != null) {
                        players.setBackgroundVolume(f.getAudioFileInfo().getVolume());
                      }
                      if (f.hasTaskCompletedListener()) {
                        f.getTaskCompletedListener().onTaskCompleted();
                      }
                    }
                  });

                  // Start loading audio asynchronously
                  setBackgroundAudioFilePrepared(false);
                  prepareAudioDataSource(f.getAudioFileInfo(), backgroundPlayer);
                }

                public void onFileNotFound(FileToFind f) {
                  if (f.hasTaskCompletedListener()) {
                    f.getTaskCompletedListener().onTaskCompleted();
                  }
                }

                public void onFileNeedsToBeDownloaded(FileToFind f) {
                  // Only download the audio if the audio toolbar is not visible
                  if (!isAudioToolbarVisible()) {
                    downloadAudioFileIfConnected((ReaderFileToFind)f);
                  }
                }

                public void onFileNeedsToBeStreamed(FileToFind f) {
                  onFileFound(f);
                }
              };
            AudioSource audioSource = getAudioSource(audioInfo.getBackgroundAudioFile());
              ReaderFileToFind fileToFind = new ReaderFileToFind(
                  getCurrentBook(), audioSource, audioInfo.getBackgroundAudioFile(), null);
              // The listener is called from onPrepared once the background file is loaded, or when
              // the file is not found.
              fileToFind.setTaskCompletedListener(taskListener);
              isSearchingForFile = true;
              findAudioDataSource(fileToFind, searchListener);
          }
        }
      }
    }

    // The task listener fires exactly once: from onPrepared when a file search was started,
    // otherwise here.
    if (!isSearchingForFile && (taskListener != null)) {
      // call completed listener right away if we didn't search for file in order to call it
      taskListener.onTaskCompleted();
    }
  }


  // Return true if there is audio to play on this page
  private boolean isAudioOnThisPage() {
    boolean result = false;
    BookChapter bookChapter = getBookChapterForAudio();
    if (bookChapter != null && bookChapter.hasChapter()) {
      AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
      if (audioInfo != null) {
        // Background audio alone counts as audio on the page.
        result = audioInfo.hasAudioFilename() || audioInfo.hasBackgroundAudioFilename();
      }
    }
    return result;
  }


  private AudioInfo getAudioInfoForAudioFileAndTimings(BookChapter bookChapter) {
    return getAudioInfoForAudioFileAndTimings(bookChapter.getBook(), bookChapter.getChapter());
  }


  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createAppMediaPlayer() {
    MediaPlayerManager mediaManager = getMediaPlayerManager();

    // update which actions are shown in the media notification
    updateMediaNotificationPlaybackActions();

    // get appropriate player based on media notification
    AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());

    // The analytics tracker and the completion listener are attached before the player is
    // returned.
    updateAudioPlayerMediaListener(player);
    updateAudioPlayerCompletionListener(player);

    mediaManager.setListener(new MediaNotificationListener() {
      @Override
      public void onButtonPressed(String action) {
        // Play and pause notification actions go to the same handler. Other actions are ignored.
        if (action.equals("androidx.media3.ui.notification.play")) {
          onPlayButtonPressed();
        } else if (action.equals("androidx.media3.ui.notification.pause")) {
          onPlayButtonPressed();
        }
      }
    });

  return player;
}


  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createBackgroundMediaPlayer() {
    AppMediaPlayer player = new AppMediaPlayer(getContext());
    updateBackgroundPlayerCompletionListener(player);
    AudioPlayers players = getAudioPlayers();
    if (players != null) {
      players.setBackgroundPlayer(player);
    }
    return player;
  }


  private void updateAudioPlayerCompletionListener(AppMediaPlayer player) {
    if (player != null) {
      player.setOnCompletionListener(createAudioCompletionListener());
    }
  }


  private void updateAudioPlayerMediaListener(AppMediaPlayer player) {
    if (player != null) {
      AnalyticsManager analytics = getReaderApplication().getAnalyticsManager();
      AudioPlayTracker tracker = new AudioPlayTracker(analytics);
      player.setTracker(tracker);
    }
  }


  private void updateBackgroundPlayerCompletionListener(AppMediaPlayer player) {
    if (player != null) {
      player.setOnCompletionListener(createBackgroundCompletionListener());
    }
  }


  private AppMediaPlayer.OnCompletionListener createAudioCompletionListener() {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        AudioPlayers players = getAudioPlayers();

        // get corresponding player item
        if (players != null) {
          AudioPlaylistItem pli = players.getPlaylistItem(player);
          if (pli != null) {
            // Read the prepared flag before the player is detached and released. Only a prepared
            // item goes on to end-of-file handling, so a player that completes without preparing
            // does not advance playback.
            boolean wasPrepared = pli.isPrepared();

            // Stop using the completed player
            pli.setPlayer(null);

            // Release completed player
            player.release();

            // If the player was prepared, continue on with the end of audio file treatment
            if (wasPrepared) {
              audioFileCompleted();
            }
          }
        } else {
          // No audio players, so just release the completed player
          player.release();
        }
      }
    };
  }


  private AppMediaPlayer.OnCompletionListener createBackgroundCompletionListener() {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        // Release this audio player
        player.release();

        // Drop the released player so it is not reused as the background player.
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
          players.setBackgroundPlayer(null);
        }

        // Continue on with the end of audio file treatment ASAP
        if (isBackgroundAudioFilePrepared()) {
          backgroundAudioFileCompleted();
        }
      }
    };
  }


  /**
   * Play an audio clip in the book collection
   **/
  public void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
    playAudioClip(audioFilename, listener, true);
  }


  public void playAudioClip(String audioFilename, final AppMediaPlayer.OnCompletionListener listener, final boolean showNotification) {
    AudioFileInfo afi = null;
    BookChapter bookChapter = getBookChapterForAudio();

    if (showNotification) {
      // update which actions are shown in the media notification in case we do create a media player
      updateMediaNotificationPlaybackActions();
    }

    // Get audio info for audio clip
    if (StringUtils.isNotBlank(audioFilename)) {
      AppLibrary library = getLibrary();
      afi = library.getAudioClipForFilename(audioFilename, bookChapter.getBook());
    }

    // Have the main player play the audio clip
    if (afi != null) {
      // Stop the current player first so the clip replaces it rather than overlapping.
      stopAndReleaseCurrentAudioPlayer();

      // Create a search listener for the audio file
      SearchForFileListener searchListener = new SearchForFileListener() {
        @Override
        public void onFileFound(FileToFind f) {
          AppMediaPlayer player = createAudioClipMediaPlayer(showNotification);

          // Add to playlist
          AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
          if (pli != null) {
            pli.setAudioFileInfo(f.getAudioFileInfo());

            // Start playing the audio file when the media player is prepared
            player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
              @Override
              public void onPrepared(AppMediaPlayer mp) {
                // Start playing:
                mp.start();
              }
            });

            // Run completion listener when the audio clip is completed.
            player.setOnCompletionListener(createAudioClipCompletionListener(listener));

            // Start loading audio asynchronously
            prepareAudioDataSource(f.getAudioFileInfo(), pli.getPlayer());
          }
        }

        public void onFileNotFound(FileToFind f) {
          showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
        }

        public void onFileNeedsToBeDownloaded(FileToFind f) {
          BookCollection bc = getBookCollectionForPane1();
          BookChapter bookChapter = getBookChapterForAudio();
          // Audio clips are downloaded with chapter number 0.
          AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), 0, f.getAudioFileInfo());
          downloadItem.setFileToFind(f);
          downloadFile(downloadItem, true);
        }

        public void onFileNeedsToBeStreamed(FileToFind f) {
          onFileFound(f);
        }
      };

      // Search for the audio clip file
      AudioSource audioSource = getAudioSource(afi);
      ReaderFileToFind fileToFind = new ReaderFileToFind(bookChapter.getBook(),
          audioSource, afi, null);
      findAudioDataSource(fileToFind, searchListener);
    }
  }


  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createAudioClipMediaPlayer(boolean showNotification) {
    // Create the player for the audio clip
    AppMediaPlayer player;
    // Without a notification the player stays independent of the media notification but keeps the
    // analytics tracker.
    if (showNotification) {
      player = createAppMediaPlayer();
    } else {
      player = new AppMediaPlayer(getContext()); // create a player independent of the notification
      updateAudioPlayerMediaListener(player); // but attach the analytics tracker
    }

    return player;
  }


  private AppMediaPlayer.OnCompletionListener createAudioClipCompletionListener(final AppMediaPlayer.OnCompletionListener listener) {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        // The clip player is released before the caller's listener runs, so the listener gets a
        // released player.
        releaseAudioClipPlayer(player);
        if (listener != null) {
          listener.onCompletion(player);
        }
      }
    };
  }


  private void releaseAudioClipPlayer(AppMediaPlayer player) {
    // Remove the player from its playlist item
    AudioPlayers players = getAudioPlayers();
    if (players != null) {
      AudioPlaylistItem pli = players.getPlaylistItem(player);
      if (pli != null) {
        pli.setPlayer(null);
      }
    }

    // Release the audio clip player to free the resources it holds since we're done with it
    player.release();
  }


  private void findAudioDataSource(ReaderFileToFind fileToFind, SearchForFileListener listener) {
    AudioSource audioSource = fileToFind.getSource();
    // A null source is treated as app assets.
    AudioSourceType sourceType = audioSource != null ? audioSource.getType() : AudioSourceType.ASSETS;
    Log.d("AB-Audio", "Find file #" + fileToFind.getIndex());
    switch (sourceType) {
      case FCBH:
      case FOLDER:
      case DOWNLOAD:
        AudioFileInfo afi = fileToFind.getAudioFileInfo();
        BookCollection bc = getBookCollectionForPane1();
        Book book = fileToFind.getBook();
        // Without a book collection or a book the search listener is never called.
        if (bc != null && book != null) {
          Reference ref = new Reference(bc.getId(), book.getBookId(), fileToFind.getChapterNumber());
          MediaFileManager mediaFileManager = getMediaFileManager();
          // The stored database location avoids a device search. Whether it was found is recorded
          // on the file to find.
          boolean found = mediaFileManager.loadFileLocationFromDatabase(afi, ref);
          fileToFind.setLocationInDatabase(found);
          if (found) {
            Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Already have path to file on device");
            listener.onFileFound(fileToFind);
          } else {
            Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Search for file on device");
            ReaderSearchForFileTask searchFileTask = new ReaderSearchForFileTask(fileToFind, listener);
            searchFileTask.execute();
          }
        }
        break;

      case ASSETS:
        Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Look in app assets");
        // Assets need no search and are reported as found at once.
        listener.onFileFound(fileToFind);
        break;

      default:
        break;
    }
  }


  public void initAudioControls() {
    // The toolbar is created only once. Later calls only refresh timings, colours and toolbar
    // state.
    if (mAudioToolbar == null) {
      LinearLayout bottomToolbar = (LinearLayout)getLayout().findViewById(R.id.barAudioControls);

      // create audio toolbar depending on audio toolbar style setting (over the pager or under text)
      if (isAudioToolbarOverlaid()) {
        createAudioToolbarOverPager(bottomToolbar);
      } else {
        createAudioToolbarUnderText(bottomToolbar);
      }
    }
    BookChapter bookChapter = getBookChapterForAudio();
    AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
    // The timings file is loaded only when the audio info has no timings yet.
    if (audioInfo != null && !audioInfo.hasTimings()) {
      MediaFileManager mediaFileManager = getMediaFileManager();
      mediaFileManager.loadTimingsFile(bookChapter);
    }

    updateAudioColors();

    updateAudioToolbar();
  }


	/**
	 * Each overlay view is removed from the frame and its field is nulled, so the next build
	 * starts from empty. The off-screen flag and seek-bar reference are reset only when a toolbar
	 * existed.
	 */
	private void removeAudioControls() {
		LinearLayout audioToolbar = (LinearLayout)getLayout().findViewById(R.id.barAudioControls);
		audioToolbar.removeAllViews();
		if (mTopTitleToolbar != null) {
			mLayoutFrame.removeView(mTopTitleToolbar);
			mTopTitleToolbar = null;
		}
		if (mSubtitlesTextView != null) {
			mLayoutFrame.removeView(mSubtitlesTextView);
			mSubtitlesTextView = null;
		}
		removeBottomToolbarShadow();
		if (mAudioToolbar != null) {
			mLayoutFrame.removeView(mAudioToolbar);
			mAudioToolbar = null;
			mAudioToolbarOffScreen = false;
			mAudioSeekBarContainer = null;
		}
	}


	/**
	 * Builds the controls inside the given toolbar. Audio-only books get three rows: seek bar,
	 * transport and settings. Other books get one row with a side button at each end and the seek
	 * bar below it. The seek bar always starts GONE.
	 */
	private void createAudioToolbarUnderText(LinearLayout bottomToolbar) {
		final boolean isRtl = isAudioToolbarRtl();
		final boolean isAudioOnly = isCurrentBookAudioOnly();
		if (isAudioOnly) {
			removeBottomToolbarShadow();
		} else {
			createBottomToolbarShadow();
		}
		mAudioToolbar = bottomToolbar;
		// Force LTR on the toolbar; RTL placement of the side buttons is handled below.
		mAudioToolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		// Both buttons are created in every mode, because the listener and visibility steps below
		// use them whatever the branch.
		btnAudioMenu = createAudioMenuButton(0, 0);
		btnAudioRepeat = createAudioRepeatButton(0, 0);
		btnAudioRepeat.setRepeatMode(getAudioRepeatMode());

		// Hint message shown when the repeat mode changes
		mAudioRepeatHint = new TextView(getActivity());
		mAudioRepeatHint.setPadding(
			dpToPixels(4), dpToPixels(8), dpToPixels(4), dpToPixels(12));	// left/top/right/bottom
		mAudioRepeatHint.setGravity(Gravity.CENTER);
		// The hint is added to the pager container rather than the toolbar. It stays GONE until a
		// repeat mode changes.
		mPagerContainer.addView(mAudioRepeatHint);
		mAudioRepeatHint.setVisibility(View.GONE);

		if (isAudioOnly) {
			// Audio-only rows in this order:
			// seek-bar
			// start, back 10, back, play/pause, forward, forward 10, end
			// repeat-mode, speed, timer

			// Add the seekbar.
			mAudioSeekBarContainer = createAudioSeekBarContainer(6);
			bottomToolbar.addView(mAudioSeekBarContainer);
			createAudioSeekBarForAudioOnlyToolbar(mAudioSeekBarContainer);
			mAudioSeekBarContainer.setVisibility(View.GONE);

			// Add the primary audio controls.
			LinearLayout controlsContainer = createAudioOnlyToolbarRow(getAudioOnlyTransportToolbarHeight());
			bottomToolbar.addView(controlsContainer);
			createAudioButtons(controlsContainer);

			// Add the other less-frequently used audio controls.
			LinearLayout settingsContainer = createAudioOnlyToolbarRow(dpToPixels(48));
			settingsContainer.setGravity(Gravity.CENTER_VERTICAL);
			settingsContainer.addView(btnAudioRepeat);
			settingsContainer.addView(createAudioOnlyToolbarSpacer());
			addAudioOnlyToolbarSettingsControls(settingsContainer);
			bottomToolbar.addView(settingsContainer);
		} else {
			// Controls in this order:
			// Repeat/Menu, audio buttons, Menu/Repeat; the seek-bar is added below them.
			// Add a controls container.
			LinearLayout btnContainer = new LinearLayout(getActivity());
			int btnToolbarHeight = getBottomButtonToolbarHeight();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnToolbarHeight);
			layoutParams.setMargins(0, 0, 0, 0);
			btnContainer.setLayoutParams(layoutParams);
			btnContainer.setGravity(Gravity.CENTER);

			btnContainer.setOrientation(LinearLayout.HORIZONTAL);
			btnContainer.setLayoutTransition(new LayoutTransition());
			bottomToolbar.addView(btnContainer);

			// Add the repeat/menu button on the left (or right if RTL toolbar).
			AppCompatImageButton btnLeft = isRtl ? btnAudioMenu : btnAudioRepeat;
			btnContainer.addView(btnLeft);
			btnLeft.setVisibility(View.VISIBLE);

			// Add the audio controls sub-container (to prevent other controls from shrinking it.)
			LinearLayout controlsContainer = new LinearLayout(getActivity());
			// Zero width with weight 1 makes this container take all space left between the side
			// buttons, so they cannot squeeze it.
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			layoutParams2.setMargins(0, 0, 0, 0);
			controlsContainer.setLayoutParams(layoutParams2);
			controlsContainer.setGravity(Gravity.CENTER);

			controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
			btnContainer.addView(controlsContainer);

			// Add the primary audio controls.
			createAudioButtons(controlsContainer);

			// Add the menu/repeat button on the right (or left if RTL toolbar)
			AppCompatImageButton btnRight = isRtl ? btnAudioRepeat : btnAudioMenu;
			btnContainer.addView(btnRight);
			btnRight.setVisibility(View.VISIBLE);
		}

		// Set up listeners on the settings, menu and repeat buttons, or hide them if not needed.
		if (isAudioOnly) {
			addAudioOnlyToolbarSettingsListeners();
		} else if (hasAudioSettingsMenu()) {
			btnAudioMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mAudioEventListener starts as null and must be set before any toolbar button
					// is clicked.
					mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
				}
			});
		} else {
			// This branch is reached only when isAudioOnly is false, so the result depends on the
			// repeat button. INVISIBLE keeps this slot's width while the repeat button occupies
			// the other side, which keeps the transport controls centred; GONE applies when
			// neither side button is shown.
			int hiddenVisibility = isAudioOnly ? View.GONE : (hasAudioRepeatButton() ? View.INVISIBLE : View.GONE);
			btnAudioMenu.setVisibility(hiddenVisibility);
		}
		if (hasAudioRepeatButton()) {
			btnAudioRepeat.setListener(new AudioRepeatButtonListener() {
				@Override
				public void onRepeatModeChanged(AudioRepeatMode repeatMode) {
					doAfterRepeatModeChanged(repeatMode);
				}
			});
		} else {
			// Same rule mirrored: INVISIBLE keeps the slot when the menu button holds the other
			// side. In the audio-only toolbar the repeat button is GONE.
			int hiddenVisibility = isAudioOnly ? View.GONE : (hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE);
			btnAudioRepeat.setVisibility(hiddenVisibility);
		}

		if (!isAudioOnly) {
			// Add the normal audio seek bar
			mAudioSeekBarContainer = createAudioSeekBarContainer(18);
			bottomToolbar.addView(mAudioSeekBarContainer);
			createAudioSeekBarForNormalToolbar(mAudioSeekBarContainer);
			mAudioSeekBarContainer.setVisibility(View.GONE);
		}
	}


	private void addAudioOnlyToolbarSettingsControls(LinearLayout settingsContainer) {
		if (hasAudioSpeedButton()) {
			btnAudioSpeed = createAudioSettingsButton(R.drawable.ic_speed_black_24, 0, 1);
			settingsContainer.addView(btnAudioSpeed);
		}
		if (hasAudioTimerButton()) {
			btnAudioTimer = createAudioSettingsButton(R.drawable.ic_timer_black_24, 0, 1);
			settingsContainer.addView(btnAudioTimer);

			// Add the timer label.
			mAudioTimerLabel = createAudioTimerLabel();
			settingsContainer.addView(mAudioTimerLabel);
			updateAudioTimerToolbarControl();
		}
	}


	/**
	 * The null checks match the conditional creation of the speed and timer controls.
	 */
	private void addAudioOnlyToolbarSettingsListeners() {
		if (btnAudioSpeed != null) {
			btnAudioSpeed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioSpeedSetting();
				}
			});
		}
		if (btnAudioTimer != null) {
			btnAudioTimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioTimerSetting();
				}
			});
		}
		if (mAudioTimerLabel != null) {
			mAudioTimerLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioTimerSetting();
				}
			});
		}
	}


	/**
	 * The LayoutTransition animates children that are added, removed or change visibility in the
	 * row.
	 */
	private LinearLayout createAudioOnlyToolbarRow(int height) {
		LinearLayout row = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		layoutParams.setMargins(0, 0, 0, 0);
		row.setLayoutParams(layoutParams);
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutTransition(new LayoutTransition());
		return row;
	}


	/**
	 * The transport row is 28 dp taller than the normal button row: 84 dp, or 104 dp with the
	 * large play button.
	 */
	private int getAudioOnlyTransportToolbarHeight() {
		return getBottomButtonToolbarHeight() + dpToPixels(28);
	}


	private LinearLayout createAudioSeekBarContainer(int bottomMargin) {
		LinearLayout container = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, bottomMargin);
		container.setLayoutParams(layoutParams);
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.HORIZONTAL);
		return container;
	}


	/**
	 * Weight 1 pushes the repeat button to the left end and the speed and timer controls to the
	 * right.
	 */
	private View createAudioOnlyToolbarSpacer() {
		View spacer = new View(getActivity());
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		return spacer;
	}


	/**
	 * The mode is saved to config before the hint and the selection update read it.
	 */
	private void doAfterRepeatModeChanged(AudioRepeatMode repeatMode) {
		getConfig().setAudioRepeatMode(repeatMode);
		// Display a message.
		showAudioRepeatModeHintMessage(repeatMode);
		updateAudioRepeatSelection();
	}


	private void showAudioRepeatModeHintMessage(AudioRepeatMode repeatMode) {
		if (mAudioRepeatHint != null && hasFeature("audio-repeat-mode-hint")) {
			// Cancel any previous message display actions.
			mHandler.removeCallbacksAndMessages(null);

			// Set the correct text and typeface.
			final String stringId = "Audio_" + repeatMode.getText().replace("-", "_");
			final String message = getString(stringId);
			mAudioRepeatHint.setText(message);
			final Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(
				getAppDefinition(), "ui.bar.audio.hint.text", getActivity());
			getFontManager().setFontDetails(
				getAppDefinition(), mAudioRepeatHint, "ui.bar.audio.hint.text", typeface);

			String backgroundColor = getConfig().getStylePropertyColorValue(
				"ui.bar.audio.hint.text", "background-color");
			// Color.parseColor throws on an unrecognised colour string. A blank value leaves the
			// current background in place.
			if (StringUtils.isNotBlank(backgroundColor)) {
				mAudioRepeatHint.setBackgroundColor(Color.parseColor(backgroundColor));
			}
			// Display the message.
			mAudioRepeatHint.setVisibility(View.VISIBLE);

			// Clear the message after a delay.
			final Runnable r = new Runnable() {
				public void run() {
					mAudioRepeatHint.setVisibility(View.GONE);
				}
			};
			// Runs on the main looper after 1500 ms, hiding the hint unless a newer mode change
			// clears it first.
			mHandler.postDelayed(r, 1500);
		}
	}


	/**
	 * Applies only in REPEAT_SELECTION. An existing selection is kept if it still covers the
	 * current verse; otherwise it is replaced by a selection holding just that verse.
	 */
	private void updateAudioRepeatSelection() {
		if (this.getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
			// See if we need to initialize the repeat selection yet.
			boolean needToResetSelection = true;
			final BookChapter bookChapter = getBookChapterForAudio();
			final AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
			final String currentVerse = getCurrentVerse(bookChapter.getChapter(), audioInfo);

			if (mSelectedTextItemsForAudioRepeat != null) {
				if (mSelectedTextItemsForAudioRepeat.isVerseRangeSelected(currentVerse)) {
					needToResetSelection = false;
				}
			}

			if (needToResetSelection) {
				mSelectedTextItemsForAudioRepeat = new SelectedTextItems();
				mSelectedTextItemsForAudioRepeat.add(currentVerse);
			}
		}
	}


	/**
	 * A stored "repeat-mode" runtime value wins. Otherwise the button's current mode is used, or
	 * REPEAT_OFF_CONTINUE_TO_NEXT_PAGE before the button exists.
	 */
	private AudioRepeatMode getAudioRepeatMode() {
		AudioRepeatMode defaultRepeatMode = btnAudioRepeat != null
			? btnAudioRepeat.getRepeatMode()
			: AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
		String repeatModeStr = getRuntimeValues().getString("repeat-mode", defaultRepeatMode.getText());
		return AudioRepeatMode.fromString(repeatModeStr);
	}


	private void updateAudioRepeatButton() {
		boolean buttonVisible = false;
		// If button is not visible, do not add or remove any options; it will use
		// whatever was last available and is used.
		if (hasAudioRepeatButton()) {
			// EnumSet drops duplicates, so a chapter default equal to one of the two common modes
			// is listed only once.
			EnumSet<AudioRepeatMode> repeatModes = EnumSet.noneOf(AudioRepeatMode.class);
			// Always add the default and 2 common ones.
			final BookChapter bookChapter = getBookChapterForAudio();
			final Book book = bookChapter.getBook();
			final Chapter chapter = bookChapter.getChapter();
			final AudioRepeatMode defaultMode = getLibrary().getDefaultAudioRepeatModeForChapter(
				book, chapter);
			repeatModes.add(defaultMode);
			repeatModes.add(AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
			repeatModes.add(AudioRepeatMode.REPEAT_PAGE);
			// If it makes sense, add repeat selection (chapters that have verses and timing info).
			if (chapter != null && chapter.hasVerseNumbers() && chapter.hasAudioTimings()) {
				repeatModes.add(AudioRepeatMode.REPEAT_SELECTION);
			}
			// Set up the button
			buttonVisible = true;
			if (btnAudioRepeat != null) {
				btnAudioRepeat.setRepeatMode(getAudioRepeatMode());
				btnAudioRepeat.setAvailableRepeatModes(repeatModes);
			}
		}
		if (btnAudioRepeat != null) {
			// When hidden, INVISIBLE keeps the space if the settings menu button is also shown;
			// otherwise the button is GONE.
			int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
			btnAudioRepeat.setVisibility(buttonVisible ? View.VISIBLE : hiddenVisibility);
		}
	}


	private boolean hasAudioRepeatButton() {
		final BookChapter bookChapter = getBookChapterForAudio();
		// Story books never show the repeat button, whatever the feature setting.
		return hasFeature("audio-repeat-mode-button") && !Book.isStoryBook(bookChapter.getBook());
	}


	private boolean hasAudioSettingsMenu() {
		return (AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary()) > 0);
	}


	private boolean hasAudioSpeedButton() {
		return AudioSettingsMenuAdapter.hasPlaybackSpeed(getLibrary());
	}


	private boolean hasAudioTimerButton() {
		return AudioSettingsMenuAdapter.hasSleepTimer(getLibrary());
	}


	private int getBottomButtonToolbarHeight() {
		final boolean isLargePlayButton = getPlayPauseButtonSize() == PlayPauseButtonSize.LARGE;
		// The button row is 76 dp with the large play button and 56 dp otherwise.
		return isLargePlayButton ? dpToPixels(76) : dpToPixels(56);
	}


	/**
	 * In overlay mode the controls live in a new container at the bottom of the frame, and
	 * mAudioToolbar points to it. The passed bottom toolbar receives no controls and is only
	 * painted black.
	 */
	private void createAudioToolbarOverPager(LinearLayout bottomToolbar) {
		// Create an overlay toolbar at the bottom of the pager.
		LinearLayout btnContainer = new LinearLayout(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		btnContainer.setLayoutParams(layoutParams);
		btnContainer.setGravity(Gravity.CENTER);
		btnContainer.setPadding(2, 8, 2, 8);
		mLayoutFrame.addView(btnContainer);
		mAudioToolbar = btnContainer;
		// When audio toolbar is displayed over pager, we want to show
		// a top title toolbar that is overlayed over the pager.
		createTopTitleToolbar();
		// Create the subtitles text view
		createSubtitlesTextView(mLayoutFrame);
		// Set the bottom toolbar background to black.
		bottomToolbar.setBackgroundColor(0xff000000);

		// Add the seek-bar for the picture-style audio book playback.
		createAudioSeekBarForPictureStoryBook(btnContainer);

		mAudioToolbarOffScreen = false;
	}

	
	private void createTopTitleToolbar() {
		// Create a new linear layout for a top toolbar
		LinearLayout topToolbar = new LinearLayout(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		topToolbar.setLayoutParams(layoutParams);
		topToolbar.setPadding(2, 8, 2, 8);
		mLayoutFrame.addView(topToolbar);
		mTopTitleToolbar = topToolbar;

		// If the application has contents screen,
		// add an up button i.e. back button
		final boolean isBackButtonShown = getLibrary().hasContentsScreen();
		if (isBackButtonShown) {
			// Add up button also known as back button.
			ImageButton topTitleUpButton = createImageButton(org.renvaren.app.android.common.R.drawable.ic_back_arrow, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Color.GRAY);
			topTitleUpButton.setPadding(30, 6, 0, 6);
			mTopTitleToolbar.addView(topTitleUpButton);
			topTitleUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onUpButtonPressedOnTopToolbar();
				}
			});
		}

		// Create book title view
		mTopTitleTextView = new TextView(getActivity());
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mTopTitleTextView.setLayoutParams(layoutParams2);
		mTopTitleTextView.setPadding(30, 6, 20, 6);
		// Set the text color, font typeface, etc
		FontManager.INSTANCE.setFontDetails(getLibrary(), mTopTitleTextView, "ui.selector.book", getActivity());

		mTopTitleTextView.setVisibility(View.VISIBLE);
		updateTopTitleToolbarText();

		mTopTitleToolbar.addView(mTopTitleTextView);
	}

	
	/**
	 * Shows an empty title when there is no current book.
	 */
	private void updateTopTitleToolbarText() {
		if (mTopTitleTextView != null) {
			String title = "";
			if (getBook() != null)
				title = getBook().getName();
			mTopTitleTextView.setText(title);
		}
	}

	
	private void createSubtitlesTextView(FrameLayout frame) {
		// Create a new Text view for subtitles
		mSubtitlesTextView = new TextView(getActivity());
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Ten percent of the screen width is kept clear on each side. For example, at 1080 px each
		// margin is 108 px, leaving at most 864 px for the text; the text sits 100 px above the
		// bottom.
		int margin = (int)(getScreenFullWidth() * 0.1);
		layoutParams2.setMargins(margin, 0, margin, 100);
		layoutParams2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mSubtitlesTextView.setLayoutParams(layoutParams2);
		mSubtitlesTextView.setGravity(Gravity.CENTER);
		mSubtitlesTextView.setPadding(20, 6, 20, 6);
		// Set the text color, font typeface, etc
		FontManager.INSTANCE.setFontDetails(getLibrary(), mSubtitlesTextView, "ui.selector.book", getActivity());

		mSubtitlesTextView.setText("");
		// Starts empty and INVISIBLE until subtitle text is supplied.
		mSubtitlesTextView.setVisibility(View.INVISIBLE);
		frame.addView(mSubtitlesTextView);
	}


	/**
	 * Only an exact RTL runtime value counts; a missing value defaults to LTR.
	 */
	private boolean isAudioToolbarRtl() {
		final int dir = getRuntimeValues().getInteger(
			"layout-direction", View.LAYOUT_DIRECTION_LTR);
		return (dir == View.LAYOUT_DIRECTION_RTL);
	}


	private void createAudioButtons(LinearLayout btnContainer) {

		createAudioPlayButton();

		btnStart = createImageButton(getAudioPlaybackStartButtonResId(), 0, 1);

		btnBack = createImageButton(getAudioPlaybackBackButtonResId(), 2, 2);

		btnForward = createImageButton(getAudioPlaybackForwardButtonResId(), 2, 2);

		btnEnd = createImageButton(getAudioPlaybackEndButtonResId(), 1, 0);

		btnForward10 = createImageButton(getAudioPlaybackForward10ButtonResId(), 0, 1);

		btnBack10 = createImageButton(getAudioPlaybackBack10ButtonResId(), 0, 1);

		// Because the toolbar is forced to LTR, the start button is always at the left edge.
		List<ImageButton> buttons = new ArrayList<>();
		// The button order is the same for RTL and LTR toolbars.
		buttons.add(btnStart);
		buttons.add(btnBack10);
		buttons.add(btnBack);
		buttons.add(btnPlay);
		buttons.add(btnForward);
		buttons.add(btnForward10);
		buttons.add(btnEnd);

		for (ImageButton button : buttons) {
			btnContainer.addView(button);
		}

		// Add button click event handlers
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position codes passed on click: 0 start, 1 back, 2 forward, 3 end, 4 back 10, 5
				// forward 10. They do not follow the visual order of the buttons, so keep each
				// code paired with its button.
				if (canClickAudioToolbarButtons()) movePlayerPosition(0);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(1);
			}
		});

		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(2);
			}
		});

		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(3);
			}
		});

		btnBack10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(4);
			}
		});

		btnForward10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(5);
			}
		});
	}


    /**
     * The play button's clickability acts as the gate for every toolbar button; with no play
     * button, none can be clicked.
     */
    private boolean canClickAudioToolbarButtons() {
        return (btnPlay != null && btnPlay.isClickable());
    }


    /**
     * Every control is recoloured from the current style or overlay state. The play button uses
     * its own style name, and all other controls share one.
     */
    private void updateAudioButtonImages() {
        int color = getAudioButtonImageColor("ui.bar.audio.play.icon");
        if (btnPlay != null) {
            btnPlay.updateImageColor(color);
        }
        color = getAudioButtonImageColor("ui.bar.audio.icon");
        updateImageButtonColor(btnStart, getAudioPlaybackStartButtonResId(), color);
        updateImageButtonColor(btnBack, getAudioPlaybackBackButtonResId(), color);
        updateImageButtonColor(btnForward, getAudioPlaybackForwardButtonResId(), color);
        updateImageButtonColor(btnEnd, getAudioPlaybackEndButtonResId(), color);
        updateImageButtonColor(btnForward10, getAudioPlaybackForward10ButtonResId(), color);
        updateImageButtonColor(btnBack10, getAudioPlaybackBack10ButtonResId(), color);
        // Both full-screen buttons are recoloured, including whichever one is hidden, so either
        // matches when it is shown.
        updateImageButtonColor(btnFullScreen, org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, color);
        updateImageButtonColor(btnFullScreenExit, R.drawable.ic_fullscreen_exit_white, color);
        if (btnAudioMenu != null) {
            updateImageButtonColor(btnAudioMenu, getImageResIdForAudioMenuButton(), color);
        }
        if (btnAudioSpeed != null) {
            updateImageButtonColor(btnAudioSpeed, R.drawable.ic_speed_black_24, color);
        }
        if (btnAudioTimer != null) {
            updateImageButtonColor(btnAudioTimer, R.drawable.ic_timer_black_24, color);
        }
        if (mAudioTimerLabel != null) {
            mAudioTimerLabel.setTextColor(color);
        }
        updateAudioSeekBarColor(color);
        if (btnAudioRepeat != null) {
            btnAudioRepeat.updateImageColor(color);
        }
    }


    private void updateAudioSeekBarColor(int color) {
        if (mAudioSeekBar != null) {
            mAudioSeekBar.setProgressColor(color);
        }
        if (mAudioSeekBarLabelBefore != null) {
            mAudioSeekBarLabelBefore.setTextColor(color);
        }
        if (mAudioSeekBarLabelAfter != null) {
            mAudioSeekBarLabelAfter.setTextColor(color);
        }
        if (mAudioSeekBarLabel != null) {
            mAudioSeekBarLabel.setTextColor(color);
        }
    }


    /**
     * Update the audio timer label or button on the toolbar.
     */
    public void updateAudioTimerToolbarControl() {
        // Does nothing unless the timer button, its label and the listener all exist. Otherwise
        // exactly one of the label and the button is visible at a time.
        if (btnAudioTimer != null && mAudioTimerLabel != null && mAudioEventListener != null) {
            boolean showRemainingTime = mAudioEventListener.isAudioTimerActive();
            if (showRemainingTime) {
                mAudioTimerLabel.setText(mAudioEventListener.getAudioTimerRemainingText());
                mAudioTimerLabel.setVisibility(View.VISIBLE);
                btnAudioTimer.setVisibility(View.GONE);
            } else {
                mAudioTimerLabel.setVisibility(View.GONE);
                btnAudioTimer.setVisibility(View.VISIBLE);
            }
        }
    }


    private void updatePlayButton(AudioState audioState) {
        if (btnPlay != null) {
            // The colour is looked up again on every state change, so the play icon follows
            // whether the toolbar is overlaid.
            btnPlay.updateButton(audioState, getAudioButtonImageColor("ui.bar.audio.play.icon"));
        }
    }


    private int getAudioButtonImageColor(String styleName) {
        int iconColor;
        // A landscape story book overlays the toolbar on the page, so icons are always white there
        // and style colours are ignored.
        if (isAudioToolbarOverlaid()) {
            iconColor = Color.WHITE;
        } else {
            String color = getConfig().getStylePropertyColorValue(styleName, "color");
            // Falls back to gray when the style colour is missing or cannot be parsed.
            iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
        }
        return iconColor;
    }


    private int getAudioPlaybackStartButtonResId() {
        return R.drawable.ic_skip_previous_black_36;
    }


    private int getAudioPlaybackEndButtonResId() {
        return R.drawable.ic_skip_next_black_36;
    }


    private int getAudioPlaybackBackButtonResId() {
        return R.drawable.ic_fast_rewind_black_36;
    }


    private int getAudioPlaybackForwardButtonResId() {
        return R.drawable.ic_fast_forward_black_36;
    }


    private int getAudioPlaybackForward10ButtonResId() {
        return R.drawable.ic_forward_10_black_36;
    }


    private int getAudioPlaybackBack10ButtonResId() {
        return R.drawable.ic_replay_10_black_36;
    }


    private void createAudioPlayButton() {
        this.btnPlay = createPlayPauseButton(14, 10);
        this.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonPressed();
            }
        });
    }


    private void onPlayButtonPressed() {
        AudioState audioState = btnPlay.getAudioState();
        // Turned on before pausing or starting, so the toolbar reflects the new state.
        setAudioToolbarUpdatingEnabled( true );
        // Only PLAYING and PAUSED are handled; a button in any other state ignores the press.
        switch (audioState) {
            case PLAYING:
                Log.i("AB-Audio", "Pause button pressed");
                pausePlayer();
                break;
            case PAUSED:
                AudioPlayers players = getAudioPlayers();
                if (players != null) {
                    AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                    // With no current playlist item, or one not yet prepared, playback goes
                    // through showAndInitialisePlayer instead of starting directly.
                    boolean isPrepared = (pli != null && pli.isPrepared());
                    // Runs on both paths, so the repeat setting is applied before playback begins.
                    updateAudioRepeatSelection();
                    if (players.hasAudioOrBackgroundPlayer() && isPrepared) {
                        Log.i("AB-Audio", "Play button pressed: audio already prepared");
                        startPlayer();
                    } else {
                        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                        showAndInitialisePlayer(true);
                    }
                }
                break;
        }
    }


    private ImageButton createAudioFullScreenButton() {
        btnFullScreen = createImageButton(org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, 0, 10);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEventListener.onFullScreenButtonPressed();
            }
        });
        return btnFullScreen;
    }


    private ImageButton createAudioFullScreenExitButton() {
        btnFullScreenExit = createImageButton(R.drawable.ic_fullscreen_exit_white, 0, 10);
        btnFullScreenExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEventListener.onFullScreenExitButtonPressed();
            }
        });
        return btnFullScreenExit;
    }


    private void createAudioSeekBarForNormalToolbar(LinearLayout container) {
        TextView lblBefore = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        lblBefore.setLayoutParams(layoutParams2);
        lblBefore.setPadding(dpToPixels(12), dpToPixels(3), dpToPixels(8), dpToPixels(3));
        lblBefore.setTextColor(Color.GRAY);
        // Reserves at least the width of a "00:00" time plus padding, so the weighted seek bar
        // keeps a steady width while the time text changes.
        int beforeMinWidth = getMinAudioSeekbarTimeLabelWidth(lblBefore) + lblBefore.getPaddingLeft() + lblBefore.getPaddingRight();
        lblBefore.setMinWidth(beforeMinWidth);
        container.addView(lblBefore);

        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Zero width with weight 1 makes the seek bar take all the width left after the two time
        // labels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dpToPixels(30));
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        // A range of 0..2000 sets the drag resolution. The seek handlers divide by getMax(), so
        // changing this value keeps the position mapping correct.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                seekToPlayerPositionBasedOnSeekBarPosition(progress);
            }
        });
        container.addView(mAudioSeekBar);

        TextView lblAfter = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, 0, 0, 0);
        lblAfter.setLayoutParams(layoutParams3);
        lblAfter.setPadding(dpToPixels(8), dpToPixels(3), dpToPixels(12), dpToPixels(3));
        lblAfter.setTextColor(Color.GRAY);
        int afterMinWidth = getMinAudioSeekbarTimeLabelWidth(lblAfter) + lblAfter.getPaddingLeft() + lblAfter.getPaddingRight();
        lblAfter.setMinWidth(afterMinWidth);
        container.addView(lblAfter);

        mAudioSeekBarLabelBefore = lblBefore;
        mAudioSeekBarLabelAfter = lblAfter;
    }


    private void createAudioSeekBarForAudioOnlyToolbar(LinearLayout container) {
        // Audio-only books stack the seek bar above a row of time labels instead of placing
        // everything on one line.
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPixels(8), dpToPixels(2), dpToPixels(8), 0);

        // Row 1: full-width seek bar
        mAudioSeekBar = new CustomSeekBar(getActivity());
        LinearLayout.LayoutParams seekBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(30));
        seekBarLayoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(seekBarLayoutParams);
        // Same 0..2000 range as the normal toolbar, so both layouts map progress to audio position
        // the same way.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                seekToPlayerPositionBasedOnSeekBarPosition(progress);
            }
        });
        container.addView(mAudioSeekBar);

        // Row 2: time labels with spacer between them
        LinearLayout labelsContainer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelsLayoutParams.setMargins(0, 0, 0, dpToPixels(4));
        labelsContainer.setLayoutParams(labelsLayoutParams);
        labelsContainer.setGravity(Gravity.CENTER_VERTICAL);
        labelsContainer.setOrientation(LinearLayout.HORIZONTAL);

        TextView lblBefore = new TextView(getActivity());
        LinearLayout.LayoutParams beforeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lblBefore.setLayoutParams(beforeLayoutParams);
        lblBefore.setPadding(dpToPixels(4), 0, dpToPixels(4), 0);
        lblBefore.setTextColor(Color.GRAY);
        labelsContainer.addView(lblBefore);

        View spacer = new View(getActivity());
        // The weighted spacer pushes the two time labels to opposite ends of the row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        labelsContainer.addView(spacer);

        TextView lblAfter = new TextView(getActivity());
        LinearLayout.LayoutParams afterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lblAfter.setLayoutParams(afterLayoutParams);
        lblAfter.setPadding(dpToPixels(4), 0, dpToPixels(4), 0);
        lblAfter.setTextColor(Color.GRAY);
        labelsContainer.addView(lblAfter);

        container.addView(labelsContainer);

        mAudioSeekBarLabelBefore = lblBefore;
        mAudioSeekBarLabelAfter = lblAfter;
    }


    private static int getMinAudioSeekbarTimeLabelWidth(TextView label) {
        // Rounds up so a fractional measured text width is never truncated below what the text
        // needs.
        return (int) Math.ceil(label.getPaint().measureText("00:00"));
    }


    private void seekToPlayerPositionBasedOnSeekBarPosition(int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        org.renvaren.app.lib.scripture.library.Chapter chapter = bookChapter.getChapter();
        if (chapter != null) {
            AppMediaPlayer player = getPlayer();
            long totalDuration = getAudioDuration(chapter);
            // The seek bar's position is scaled to the chapter's audio length. For example,
            // progress 1000 of 2000 on a duration of 240000 gives 0.5 * 240000 = 120000. The label
            // still shows this position even when there is no player to seek.
            double percent = (double)progress / mAudioSeekBar.getMax();
            int newPosition = (int)(percent * totalDuration);
            if (player != null) {
                seekToPositionInPlayer(player, newPosition);
            }
            updateAudioSeekBarCurrentPositionLabel(newPosition);
        }
    }


    private void createAudioSeekBarForPictureStoryBook(LinearLayout btnContainer) {
        List<View> components = new ArrayList<>();
        boolean isRtl = isAudioToolbarRtl();
        createAudioPlayButton();
        btnPlay.setPadding(20, 6, 12, 6);
        components.add(btnPlay);
        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Weight 1 lets the seek bar fill whatever the play button, label and other buttons leave.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        int lrPadding = dpToPixels(12);
        mAudioSeekBar.setPadding(lrPadding, 6, lrPadding, 6);
        // In picture story books this bar spans the whole book's audio rather than one chapter;
        // see doOnSeekBarPositionChangedByUser.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                doOnSeekBarPositionChangedByUser(seekBar, progress);
            }
        });
        components.add(mAudioSeekBar);

        mAudioSeekBarLabel = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        mAudioSeekBarLabel.setLayoutParams(layoutParams2);
        mAudioSeekBarLabel.setPadding(20, 6, 24, 6);
        mAudioSeekBarLabel.setTextColor(Color.WHITE);
        components.add(mAudioSeekBarLabel);

        ImageButton btnFullScreen = createAudioFullScreenButton();
        components.add(btnFullScreen);
        ImageButton btnFullScreenExit = createAudioFullScreenExitButton();
        components.add(btnFullScreenExit);

        if (hasAudioSettingsMenu()) {
            int imageResId = getImageResIdForAudioMenuButton();
            btnAudioMenu = createImageButton(imageResId, 0, 1);
            components.add(btnAudioMenu);
            btnAudioMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
                }
            });
        }
        if (isRtl) {
            // Components are collected in left-to-right order and reversed as a whole for
            // right-to-left toolbars, so the play button ends up at the far end. The menu button
            // must be added to the list before this point for it to be mirrored too.
            Collections.reverse(components);  // Arabic etc
        }
        for (View component : components) {
            btnContainer.addView(component);
        }
    }


    private void doOnSeekBarPositionChangedByUser(CustomSeekBar seekBar, int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        Chapter currentChapter = bookChapter.getChapter();

        // Multiplying before dividing keeps precision; computing progress / getMax() first in
        // integer arithmetic would give 0 for every position short of the end. For example, a
        // total of 600000 with progress 500 of 2000 gives 600000 * 500 / 2000 = 150000.
        long audioPosition = book.getTotalAudioDuration() * progress / seekBar.getMax();

        // Move to the page that holds the chosen position in the book's audio
        int pageNumber = book.getPageNumberFromAudioPosition(audioPosition);
        // The page number is used directly as the chapter to show.
        Chapter nextChapter = book.getChapter(pageNumber);
        // Chapters are compared by reference. Dragging within the current page changes nothing,
        // and only a move onto another page stops playback, moves there and leaves the toolbar
        // paused.
        if (nextChapter != currentChapter) {
            stopPlayer();
            setCurrentChapter(nextChapter);
            moveToCurrentChapter(false);
            updateAudioToolbar(AudioState.PAUSED);
        }
    }


    private int getImageResIdForAudioMenuButton() {
        int menuItemsCount = AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary());
        int imageResId = org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24;
        // With exactly one menu item, the button shows that item's own icon; zero or several items
        // keep the overflow icon. Item id 6001 gets the timer icon, and any other single item gets
        // the speed icon.
        if (menuItemsCount == 1) {
            int itemId = AudioSettingsMenuAdapter.getMenuItemId(getLibrary(), 0);
            if (itemId == 6001) {
                imageResId = R.drawable.ic_timer_black_24;
            } else {
                imageResId = R.drawable.ic_speed_black_24;
            }
        }
        return imageResId;
    }


    private boolean isAudioToolbarOverlaid() {
        BookChapter bookChapter = getBookChapterForAudio();
        // The toolbar counts as overlaid only in landscape and only for story books.
        return isScreenLandscape() && Book.isStoryBook(bookChapter.getBook());
    }


    private boolean hasAudioToolbar() {
        return (mAudioToolbar != null);
    }


    @Override
    protected void showBottomToolbarShadow() {
        // No shadow is drawn above the audio-only toolbar while it is visible; every other case
        // keeps the base behaviour.
        if (isCurrentBookAudioOnly() && isAudioToolbarVisible()) {
            // No shadow above the visible audio-only toolbar
            hideBottomToolbarShadow();
        } else {
            super.showBottomToolbarShadow();
        }
    }


    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight) {
        return createImageButton(imgResId, marginLeft, marginRight, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Color.GRAY);
    }


    /**
     * Returns null when the fragment has no activity, so no button is built.
     */
    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight, int width, int height, int weight, int color) {
        AppCompatImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new AppCompatImageButton(activity);
            updateImageButtonLayout(button, marginLeft, marginRight, width, height, weight);
            updateImageButtonColor(button, imgResId, color);
            updateImageButtonSelectableBackground(button);
            int paddingLeftRight = dpToPixels(5);
            int paddingTopBottom = dpToPixels(8);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }


    /**
     * Returns null when the fragment has no activity. The style and size must be set before
     * getButtonSizeInPixels is read for the layout.
     */
    private PlayPauseImageButton createPlayPauseButton(int marginLeft, int marginRight) {
        PlayPauseImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new PlayPauseImageButton(activity);
            PlayPauseButtonStyle style = getPlayPauseButtonStyle();
            button.setButtonStyle(style);
            PlayPauseButtonSize buttonSize = getPlayPauseButtonSize();
            button.setButtonSize(buttonSize);
            int paddingLeftRight = dpToPixels(4);
            int paddingTopBottom = dpToPixels(2);
            // Audio-only books get extra padding so the ripple has room around the larger button.
            // The layout size includes the padding on both sides, so the icon is not squeezed. For
            // example, a 48 px icon with 8 px padding and 16 px extra gives a width of 48 + 2 * (8
            // + 16) = 96.
            int extraRipplePadding = isCurrentBookAudioOnly() ? dpToPixels(8) : 0;
            int sizeInPixels = button.getButtonSizeInPixels();
            updateImageButtonLayout(button, marginLeft, marginRight,
                    sizeInPixels + (paddingLeftRight + extraRipplePadding) * 2,
                    sizeInPixels + (paddingTopBottom + extraRipplePadding) * 2, 0);
            button.updateImageColor(Color.GRAY);

            updateImageButtonSelectableBackground(button);
            button.setPadding(paddingLeftRight + extraRipplePadding, paddingTopBottom + extraRipplePadding,
                    paddingLeftRight + extraRipplePadding, paddingTopBottom + extraRipplePadding);
        }
        return button;
    }


    private PlayPauseButtonStyle getPlayPauseButtonStyle() {
        PlayPauseButtonStyle result = PlayPauseButtonStyle.fromString(
                getFeatures().getValueOrDefault("audio-play-button-style", PlayPauseButtonStyle.ARROW.getText()));
        // Audio-only books always use the filled circle, whatever the feature setting says.
        if (isCurrentBookAudioOnly()) {
            result = PlayPauseButtonStyle.FILLED_CIRCLE;
        }
        return result;
    }


    private PlayPauseButtonSize getPlayPauseButtonSize() {
        PlayPauseButtonSize result = PlayPauseButtonSize.fromString(
                getFeatures().getValueOrDefault("audio-play-button-size", PlayPauseButtonSize.NORMAL.getText()));
        // Audio-only books always use the large size, whatever the feature setting says.
        if (isCurrentBookAudioOnly()) {
            result = PlayPauseButtonSize.LARGE;
        }
        return result;
    }


	private AudioRepeatButton createAudioRepeatButton(int leftMargin, int rightMargin) {
		AudioRepeatButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AudioRepeatButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			// Button height is the icon plus half the spare toolbar height, using integer
			// division. For example, with a 48 px icon and a 112 px toolbar, the height is 48 +
			// (64 / 2) = 80.
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			btn.updateImageColor(Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}


	private AppCompatImageButton createAudioMenuButton(int leftMargin, int rightMargin) {
		AppCompatImageButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AppCompatImageButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			updateImageButtonColor(btn, getImageResIdForAudioMenuButton(), Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}


	private AppCompatImageButton createAudioSettingsButton(int imageResourceId, int leftMargin, int rightMargin) {
		AppCompatImageButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AppCompatImageButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			updateImageButtonColor(btn, imageResourceId, Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}


	private TextView createAudioTimerLabel() {
		TextView tv = null;
		Activity activity = getActivity();
		if (activity != null) {
			tv = new TextView(activity);
			int iconSize = dpToPixels(24);
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight);
			layoutParams.setMargins(0, 0, dpToPixels(4), 0);
			tv.setLayoutParams(layoutParams);
			tv.setGravity(Gravity.CENTER);
			tv.setMinWidth(dpToPixels(64));
			tv.setPadding(dpToPixels(8), 0, dpToPixels(8), 0);
			tv.setTextSize(14);
			tv.setTextColor(Color.GRAY);
			// Starts GONE so the label takes no space in the toolbar until it is shown.
			tv.setVisibility(View.GONE);
			updateTextViewSelectableBackground(tv);
		}
		return tv;
	}


	private void updateImageButtonSelectableBackground(AppCompatImageButton btn) {
		Activity activity = getActivity();
		if (activity != null) {
			int[] attrs = new int[]{android.R.attr.selectableItemBackground};
			TypedArray typedArray = activity.obtainStyledAttributes(attrs);
			// Falls back to 0 if the attribute does not resolve, and setBackgroundResource(0)
			// removes the background.
			int backgroundResId = typedArray.getResourceId(0, 0);
			btn.setBackgroundResource(backgroundResId);
			typedArray.recycle();
		}
	}


	private void updateTextViewSelectableBackground(TextView tv) {
		Activity activity = getActivity();
		if (activity != null) {
			int[] attrs = new int[]{android.R.attr.selectableItemBackground};
			TypedArray typedArray = activity.obtainStyledAttributes(attrs);
			int backgroundResId = typedArray.getResourceId(0, 0);
			tv.setBackgroundResource(backgroundResId);
			typedArray.recycle();
		}
	}


	private void updateImageButtonLayout(AppCompatImageButton btn, int leftMargin, int rightMargin, int width, int height, int weight) {
		LinearLayout.LayoutParams layoutParams;
		// A weight is applied only when positive; callers here pass 0.
		if (weight > 0) {
			layoutParams = new LinearLayout.LayoutParams(width, height, weight);
		} else {
			layoutParams = new LinearLayout.LayoutParams(width, height);
		}
		layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
		btn.setLayoutParams(layoutParams);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}


	private void updateAudioColors() {
		if (hasAudioToolbar()) {
			if (isAudioToolbarOverlaid()) {
				// A translucent black (alpha 60 of 255) shared by the toolbar, subtitles and title
				// bar while the toolbar overlays the content.
				int backgroundColor = Color.argb(60, 0, 0, 0);
				mAudioToolbar.setBackgroundColor(backgroundColor);
				if (mSubtitlesTextView != null) {
					mSubtitlesTextView.setTextColor(Color.WHITE);
					mSubtitlesTextView.setBackgroundColor(backgroundColor);
                }
				if (mTopTitleToolbar != null) {
					mTopTitleToolbar.setBackgroundColor(backgroundColor);
				}
			} else {
				String color = getAudioToolbarBackgroundColor();
				String opacity = "FF";
				if (StringUtils.isNotBlank(color)) {
					// Inserts full opacity after '#' to form an ARGB string for Color.parseColor.
					// For example, "#1A2B3C" becomes "#FF1A2B3C".
					color = color.replace("#", "#" + opacity);
					mAudioToolbar.setBackgroundColor(Color.parseColor(color));
				}
			}
			updateAudioButtonImages();
		}
	}


	private String getAudioToolbarBackgroundColor() {
        // An audio-only book takes its toolbar colour from the page background style instead of
        // the audio bar style.
        String toolbarClass = isCurrentBookAudioOnly() ? "ui.background" : "ui.bar.audio";
        return getConfig().getStylePropertyColorValue(toolbarClass, "background-color");
    }

	
	public void startPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		AudioPlaylistItem pli = (audioPlayers != null) ? audioPlayers.getCurrentPlaylistItem() : null;
		startPlayer(pli);
	}

		
	public void startPlayer(AudioPlaylistItem pli) {
		if (pli != null) {
			AppMediaPlayer player = pli.getPlayer();
			AppMediaPlayer bgPlayer = getBackgroundPlayer();
			boolean hasPlayer = (player != null) || (bgPlayer != null);
			// Read before starting so that a paused item resumes its image transitions instead of
			// restarting them.
			boolean isPaused = (player != null) ? player.isPaused() : false;
			// Does nothing unless the item is prepared, no download is needed, and at least one
			// player exists.
			if (hasPlayer && !isAudioDownloadNeeded() && pli.isPrepared()) {
				// Audio events are tracked only on the first start of a playlist item, not on
				// resume.
				if (!pli.isStarted()) {
					trackAudioEvents(pli);
				}
				syncStartPlayers(player, bgPlayer);
				getLibrary().setCurrentVerse("");
				setAudioToolbarUpdatingEnabled(true);
				updateAudioToolbar(AudioState.PLAYING);
				updatePageTransformer(AudioState.PLAYING);
				startMediaObserver();
				if (isPaused) {
					resumeImageTransitions();
				} else {
					restartImageTransitions();
				}
				// Fetches the next chapter's audio ahead of time, but only when automatic download
				// is on and no download is already running.
				if (isAutomaticDownload() && !getReaderApplication().isDownloading()) {
					downloadAudioForNextChapterInBackground();
				}
			}
		}
	}

	
	private void syncStartPlayers() {
        AppMediaPlayer primaryPlayer = getPlayer();
        AppMediaPlayer bgPlayer = getBackgroundPlayer();
		syncStartPlayers(primaryPlayer, bgPlayer);
	}


	private void syncStartPlayers(AppMediaPlayer primaryPlayer, AppMediaPlayer bgPlayer) {
	    boolean hasAudioPlayer = (primaryPlayer != null);
		boolean hasBackgroundPlayer = (bgPlayer != null);
		if (hasAudioPlayer) {
			AudioPlayers audioPlayers = getAudioPlayers();
			AudioPlaylistItem pli = (audioPlayers != null) ? audioPlayers.getCurrentPlaylistItem() : null;
			if (pli != null) {
				// The playlist item's duration is refreshed before any player starts.
				pli.updatePlayerDuration();
			}
		}
		if (hasAudioPlayer && hasBackgroundPlayer) {
			AudioState bgState = getBackgroundPlayerState();
			// If the background track is already playing, only the primary player starts.
			// Otherwise the background track starts first and the primary player follows one
			// second later, so the background audio is already playing when the primary audio
			// begins.
			switch (bgState) {
                case PLAYING:
					primaryPlayer.start();
                    break;
                default:
					bgPlayer.start();
					startPlayerAfterDelay(1000);
                    break;
            }
		} else if (hasAudioPlayer) {
			primaryPlayer.start();
		} else if (hasBackgroundPlayer) {
			bgPlayer.start();
		}
	}


	private void startPlayerAfterDelay(int delayMilliseconds) {
		// Runs on the main looper, so the player is started on the UI thread whichever thread
		// calls this.
		Handler handler = new Handler(Looper.getMainLooper());
		// The delayed task looks up getPlayer() again when it runs, so it starts whatever player
		// is current after the delay, not necessarily the one passed to syncStartPlayers.
		Runnable r = new Runnable() {
			public void run() {
				AppMediaPlayer player = getPlayer();
				if (player != null) {
					player.start();
				}
			}
		};
		handler.postDelayed(r, delayMilliseconds);
	}

	
	public void pausePlayer() {
		pauseBloomPlayerPlayback();
		stopMediaObserver();
		AppMediaPlayer player = getPlayer();
		if (AudioPlayers.isPlaying(player)) {
			player.pause();
		}
		AppMediaPlayer bgPlayer = getBackgroundPlayer();
        // The background player is paused only when its state is PLAYING.
        if (bgPlayer != null && getBackgroundPlayerState() == AudioState.PLAYING) {
            bgPlayer.pause();
        }
		// Pausing cancels any pending repeat-selection wait.
		getRuntimeValues().putBoolean("repeat-selection-waiting", false);
		pauseImageTransitions();
		updateAudioToolbar(AudioState.PAUSED);
		updatePageTransformer(AudioState.PAUSED);
	}

		
	public void stopAndHidePlayer() {
		stopPlayer();
		updateAudioToolbar();
	}


	public void stopPlayer() {
		// Unlike pausePlayer, this releases both the current and the background players and clears
		// the highlighting.
		pauseBloomPlayerPlayback();
		stopMediaObserver();
		stopAndReleaseCurrentAudioPlayer();
		stopBackgroundPlayer();
		pauseImageTransitions();
		clearCurrentHighlighting();
		updateAudioToolbar(AudioState.PAUSED);
		updatePageTransformer(AudioState.PAUSED);
	}


	private void stopAndReleaseCurrentAudioPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		if (audioPlayers != null) {
			audioPlayers.stopAndReleaseAudioPlayer();
		}
	}


	private void stopBackgroundPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		if (audioPlayers != null) {
			audioPlayers.stopAndReleaseBackgroundPlayer();
		}
    }


	private void pauseBloomPlayerPlayback() {
		// Playback is paused in the fragments of both pagers.
		ChapterFragment cf = getCurrentChapterFragmentInPager1();
		if (cf != null) {
			cf.pauseBloomPlayerPlayback();
		}
		cf = getCurrentChapterFragmentInPager2();
		if (cf != null) {
			cf.pauseBloomPlayerPlayback();
		}
	}


	private void pauseImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.pauseImageTransitions();
				}
			}
		};
		// The image transition calls are posted 100 ms later on the main thread and act only on
		// the chapter fragment in the first pager.
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}


	private void resumeImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.resumeImageTransitions();
				}
			}
		};
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}

	
	private void restartImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.restartImageTransitions();
				}
			}
		};
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}


	protected void rewindPlayerToStart() {
		AppMediaPlayer player = getPlayer();
		if (player != null) {
			// Captured before pausing, so playback resumes after the seek only if it was running.
			boolean isPlaying = AudioPlayers.isPlaying(player);
			pausePlayer();
			int posStart = 0;
			seekToPositionInPlayer(player, posStart);
			if (isPlaying) {
				startPlayer();
			}
		}
	}

	
	private void movePlayerPosition(int moveTo) {
		AppMediaPlayer player = getPlayer();
		setAudioToolbarUpdatingEnabled(true);
		BookChapter bookChapter = getBookChapterForAudio();
		// getBookChapterForAudio() is dereferenced here, so it must not return null.
		// Single-audio-file story books handle every move code separately.
		if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
			movePlayerPositionInSingleAudioFileStoryBook(moveTo, player);
		} else {
			// Move codes: 0 back one section, 1 back one timing, 2 forward one timing, 3 forward
			// one section, 4 rewind 10 s, 5 forward 10 s.
			switch (moveTo) {
				case 0: // back one section
					onAudioBackSectionButtonPressedInChapter();
					break;
				case 3: // forward one section
					onAudioForwardSectionButtonPressedInChapter();
					break;
				default:
					onAudioBackForwardButtonPressedInChapter(moveTo);
					break;
			}
		}
	}

	
	private void onAudioBackForwardButtonPressedInChapter(int moveTo) {
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			// With no current timing the index is -1. "Back one" then computes -2 and falls
			// through to the previous chapter, while "forward one" computes 0 and selects the
			// first timing.
			int currentTimingIndex = (mCurrentTiming != null) ? timings.indexOf(mCurrentTiming) : -1;
			Timing nextTiming = null;
			boolean isPlaying = isPlaying();
			// The player is paused while the position changes and restarted afterwards only if it
			// was playing.
			if (isPlaying) {
				pausePlayer();
			}
			AppMediaPlayer player = getPlayer();
			int index;
			switch (moveTo) {
				case 1: // back one
					index = currentTimingIndex - 1;
					if (index >= 0) {
						nextTiming = timings.get(index);
					}
					highlightNextTiming(moveTo, nextTiming);
					break;
				case 2: // forward one
					index = currentTimingIndex + 1;
					if (index < timings.size()) {
						nextTiming = timings.get(index);
					}
					highlightNextTiming(moveTo, nextTiming);
					break;
                case 4: // rewind
					if (player != null) {
						player.seekBackSeconds(10);
						updateAudioSeekBar();
					}
                    break;
                case 5: // fast forward
					if (player != null) {
						player.seekForwardSeconds(10);
						updateAudioSeekBar();
					}
                    break;
            }
			if (isPlaying) {
				startPlayer();
			}
		}
	}


    private void highlightNextTiming(int moveTo, Timing nextTiming) {
        clearCurrentHighlighting();
        if (nextTiming != null) {
            moveToAndHighlight(getPlayer(), nextTiming);
        } else {
            // At the end of the timings, the current timing is cleared and navigation crosses
            // chapters: back lands on the previous chapter's last timing, forward on the next
            // chapter's first.
            mCurrentTiming = null;
            switch (moveTo) {
                case 1: // back one
                    BookChapter bkCh = gotoPreviousChapter(false, false);
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getLastTiming();
                            moveToAndHighlight(getPlayer(), nextTiming);
                        }
                    }
                    break;
                case 2: // forward one
                    bkCh = gotoNextChapter(false, false);
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTiming();
                            moveToAndHighlight(getPlayer(), nextTiming);
                        }
                    }
                    break;
            }
        }
    }


    private void onAudioBackSectionButtonPressedInChapter() {
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			boolean supportsVerses = audioInfo.hasTimings();
			String verse;
			Markers markers = getConfig().getMarkers();
			Timing nextTiming = null;
			boolean gotoPreviousChapter = false;
			boolean isPlaying = isPlaying();
			if (isPlaying) {
				pausePlayer();
			}
			long currentPosition = getCurrentAudioPositionOnPage();
			// Within the first 3000 ms (3 s) of the audio, "back section" goes to the previous
			// chapter instead of the start of the current section.
			if (currentPosition < 3000L) {
				gotoPreviousChapter = true;
			} else if (!supportsVerses) {
				rewindPlayerToStart();
			} else if (chapter.hasVerseNumbers()) {
				String currentVerse = getCurrentVerse(chapter, audioInfo);
				String firstVerse = chapter.getVerseAtStartOfSection(currentVerse, markers);
				// Already at the start of a section, so step back one verse to find the start of
				// the preceding section.
				if (StringUtils.isNotBlank(firstVerse) && firstVerse.equals(currentVerse)) {
					// we're at the first verse so go to the first verse of the previous section
					verse = chapter.getPreviousVerse(currentVerse);
					firstVerse = StringUtils.isNotBlank(verse) ? chapter.getVerseAtStartOfSection(verse, markers) : "";
				}
				if (StringUtils.isNotBlank(firstVerse)) {
					// At the chapter's first verse, the first timing is used. Otherwise the target
					// is the timing after the verse just before the section start. For example, a
					// section starting at verse 5 seeks to the timing after label "4".
					if (firstVerse.equals(chapter.getFirstVerse())) {
						nextTiming = timings.getFirstTiming();
					} else {
						verse = chapter.getPreviousVerse(firstVerse);
						nextTiming = timings.getNextTimingAfterLabel(verse);
					}
				}
				// No timing matched the section start, so move to the previous chapter.
				if (nextTiming == null) {
					gotoPreviousChapter = true;
				}
			} else {
				// For a chapter without verse numbers, any timing after the first jumps back to
				// the first timing. At the first timing, or with none current, nothing is selected
				// and no chapter change happens; only the highlighting is cleared.
				int currentTimingIndex = (mCurrentTiming != null) ? timings.indexOf(mCurrentTiming) : -1;
				if (currentTimingIndex > 0) {
					nextTiming = timings.getFirstTiming();
				}
			}
			clearCurrentHighlighting();
			if (nextTiming != null) {
				moveToAndHighlight(getPlayer(), nextTiming);
			} else if (gotoPreviousChapter) {
				mCurrentTiming = null;
				BookChapter bkCh = gotoPreviousChapter(false, false);
				if (BookChapter.hasChapter(bkCh)) {
					audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
					if (audioInfo != null && audioInfo.hasTimings()) {
						timings = audioInfo.getTimings();
						chapter = bkCh.getChapter();
						// Landing in the previous chapter goes to the start of its last section; a
						// blank result falls back to its first timing.
						String firstVerse = chapter.getVerseAtStartOfLastSection(markers);
						if (StringUtils.isNotBlank(firstVerse)) {
							if (firstVerse.equals(chapter.getFirstVerse())) {
								nextTiming = timings.getFirstTiming();
							} else {
								verse = chapter.getPreviousVerse(firstVerse);
								nextTiming = timings.getNextTimingAfterLabel(verse);
							}
						} else {
							nextTiming = timings.getFirstTiming();
						}
						moveToAndHighlight(getPlayer(), nextTiming);
					}
				}
			}
			// Playback restarts only if it was playing and the audio still belongs to this page
			// after a possible chapter change.
			if (isPlaying && isAudioOnThisPage()) {
				startPlayer();
			} else {
				updateAudioToolbar();
			}
		}
	}

	
	private void onAudioForwardSectionButtonPressedInChapter() {
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			Timing nextTiming = null;
			boolean isPlaying = isPlaying();
			if (isPlaying) {
				pausePlayer();
			}
			String currentVerse = getCurrentVerse(chapter, audioInfo);
			if (audioInfo.hasTimings()) {
				// With no current timing, forward goes to the first timing. Otherwise it goes to
				// the timing after the last verse of the current section.
				if (mCurrentTiming == null) {
					nextTiming = timings.getFirstTiming();
				} else {
					String lastVerse = chapter.getVerseAtEndOfSection(currentVerse, getConfig().getMarkers());
					nextTiming = timings.getNextTimingAfterLabel(lastVerse);
				}
			}
			clearCurrentHighlighting();
			if (nextTiming != null) {
				moveToAndHighlight(getPlayer(), nextTiming);
			} else {
				// No later timing in this chapter, or no timings at all, so move to the first
				// timing of the next chapter.
				mCurrentTiming = null;
				BookChapter bkCh = gotoNextChapter(false, false);
				if (BookChapter.hasChapter(bkCh)) {
					audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
					if (audioInfo != null && audioInfo.hasTimings()) {
						nextTiming = audioInfo.getTimings().getFirstTiming();
						moveToAndHighlight(getPlayer(), nextTiming);
					}
				}
			}
			if (isPlaying && isAudioOnThisPage()) {
				startPlayer();
			} else {
				updateAudioToolbar();
			}
		}
	}


	/**
	 * Returns the verse label for the current timing, or the chapter's first verse if there is
	 * none. A digit-led label is cut to digits and hyphens. audioInfo must not be null.
	 */
	private String getCurrentVerse(Chapter chapter, AudioInfo audioInfo) {
		Timings timings = audioInfo.getTimings();
		String firstVerse = chapter.getFirstVerse();
		boolean hasVerseNumbers = StringUtils.isNotBlank(firstVerse);
		String currentVerse = mCurrentTiming == null ? firstVerse : mCurrentTiming.getLabel();
		if (StringUtils.startsWithDigit(currentVerse)) {
			currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
		} else if (hasVerseNumbers) {
			// With verse numbers, non-numbered labels are skipped forward until one starts with a
			// digit. The result is empty if no later timing exists.
			while (StringUtils.isNotBlank(currentVerse) && !StringUtils.startsWithDigit(currentVerse)) {
				Timing nextVerseTiming = timings.getNextTimingAfterLabel(currentVerse);
				currentVerse = nextVerseTiming != null ? nextVerseTiming.getLabel() : "";
				if (StringUtils.startsWithDigit(currentVerse)) {
					currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
				}
			}
		}
		return currentVerse;
	}


	/**
	 * Zero when there are no players or no current playlist item.
	 */
	private long getCurrentAudioPositionOnPage() {
		long result = 0;
		AudioPlayers players = getAudioPlayers();
		if (players != null && players.hasCurrentPlaylistItem()) {
			result = players.getCurrentPlaylistItem().getCurrentPosition();
		}
		return result;
	}


	/**
	 * moveTo values: 0 previous chapter, 1 previous page, 2 next page, 3 next chapter, 4 and 5
	 * skip 10 s back or forward. Playback is paused first and restarted at the end.
	 */
	private void movePlayerPositionInSingleAudioFileStoryBook(int moveTo, AppMediaPlayer player) {
		BookChapter bookChapter = getBookChapterForAudio();
		Book book = bookChapter.getBook();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		// -1 means no current timing, so "next page" starts from index 0 and "previous page" does
		// nothing. A non-negative index implies audioInfo is non-null.
		int index = mCurrentTiming == null || audioInfo == null ? -1 : audioInfo.getTimings().indexOf(mCurrentTiming);
		int nextIndex;
		Timing nextTiming;
		int currentPageNum = chapter.getChapterNumber();
		int pageNum;
		BookChapter bkChapter;
		boolean isBookChange;
		boolean needToWaitForPageScroll = false;
		boolean wasPlaying = AudioPlayers.isPlaying(player);
		if (wasPlaying) {
			pausePlayer();
		}
		clearCurrentHighlighting();

		switch (moveTo) {
			case 0: // to back/previous chapter
				bkChapter = getPreviousChapter();
				if (BookChapter.hasChapter(bkChapter)) {
					pageNum = bkChapter.getChapter().getChapterNumber();
					// Books are compared by reference, not by content.
					isBookChange = book != bkChapter.getBook();
					if (isBookChange) {
						book = bkChapter.getBook();
						getLibrary().setCurrentBook(book);
					}
					scrollToDifferentStoryBookPage(player, book, pageNum);
					// Within the same single-file book the player keeps its file and only seeks. A
					// book change or another audio layout needs the player rebuilt.
					if (!isBookChange && book.isSingleAudioFileStoryBook()) {
						audioInfo = getAudioInfoForAudioFileAndTimings(bkChapter);
						if (audioInfo != null && audioInfo.hasTimings()) {
							nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
							if (nextTiming != null) {
								seekToPositionInPlayer(player, nextTiming.getStart());
								mCurrentTiming = nextTiming;
								needToWaitForPageScroll = true;
							}
						}
					} else {
						showAndInitialisePlayer(wasPlaying);
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 1: // to previous page (might be in same chapter)
				nextIndex = index - 1;
				if (nextIndex >= 0 && audioInfo.hasTimings()) {
					nextTiming = audioInfo.getTimings().get(nextIndex);
					// The page is read from the timing label. The same page only moves the
					// highlight. Another page needs a scroll before the seek.
					pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
					if (pageNum == currentPageNum) {
						moveToAndHighlight(player, nextTiming);
					} else {
						scrollToDifferentStoryBookPage(player, book, pageNum);
						seekToPositionInPlayer(player, nextTiming.getStart());
						mCurrentTiming = nextTiming;
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 2: // to next page
				if (audioInfo != null && audioInfo.hasTimings()) {
					nextIndex = index + 1;
					if (nextIndex < audioInfo.getTimings().size()) {
						nextTiming = audioInfo.getTimings().get(nextIndex);
						pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
						if (pageNum == currentPageNum) {
							moveToAndHighlight(player, nextTiming);
						} else {
							scrollToDifferentStoryBookPage(player, book, pageNum);
							seekToPositionInPlayer(player, nextTiming.getStart());
							mCurrentTiming = nextTiming;
							needToWaitForPageScroll = true;
						}
					}
				}
				break;
			case 3: // to forward/next chapter
				bkChapter = getNextChapter();
				if (BookChapter.hasChapter(bkChapter)) {
					pageNum = bkChapter.getChapter().getChapterNumber();
					isBookChange = book != bkChapter.getBook();
					if (isBookChange) {
						book = bkChapter.getBook();
						getLibrary().setCurrentBook(book);
					}
					scrollToDifferentStoryBookPage(player, book, pageNum);
					if (!isBookChange && book.isSingleAudioFileStoryBook()) {
						audioInfo = getAudioInfoForAudioFileAndTimings(bkChapter);
						if (audioInfo != null && audioInfo.hasTimings()) {
							nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
							if (nextTiming != null) {
								seekToPositionInPlayer(player, nextTiming.getStart());
								mCurrentTiming = nextTiming;
								needToWaitForPageScroll = true;
							}
						}
					} else {
						showAndInitialisePlayer(false);
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 4: // back 10 seconds
				if (player != null) {
					// The new position may fall on another page, so the chapter is switched before
					// seeking.
					long backPosition = player.getBackPosition(10);
					int pageNumber = book.getPageNumberFromAudioPosition(backPosition);
					Chapter currentChapter = bookChapter.getChapter();
					Chapter chapterForPageNumber = book.getChapter(pageNumber);
					if (chapterForPageNumber != currentChapter) {
						setCurrentChapter(chapterForPageNumber);
						moveToCurrentChapter(false);
					}
					player.seekTo(backPosition);
					updateSeekBarForPictureStoryBook(bookChapter);
				}
				break;
			case 5: // forward 10 seconds
				if (player != null) {
					long forwardPosition = player.getForwardPosition(10);
					int pageNumber = book.getPageNumberFromAudioPosition(forwardPosition);
					Chapter currentChapter = bookChapter.getChapter();
					Chapter chapterForPageNumber = book.getChapter(pageNumber);
					if (chapterForPageNumber != currentChapter) {
						setCurrentChapter(chapterForPageNumber);
						moveToCurrentChapter(false);
					}
					player.seekTo(forwardPosition);
					updateSeekBarForPictureStoryBook(bookChapter);
				}
				break;
		}

		// A page change needs the pager to finish scrolling before playback restarts (2 s) or the
		// highlight is drawn (1.5 s). Without it, the highlight would be drawn on the old page.
		if (wasPlaying) {
			if (needToWaitForPageScroll) {
				delayAndRestartPlayerAfterPageChange(2000);
			} else {
				startPlayer();
			}
		} else if (needToWaitForPageScroll) {
			delayAndHighlightElementAfterPageChange(1500);
		}
	}


	/**
	 * Seeks only when a timing is given, but always records it as current and highlights it.
	 */
	private void moveToAndHighlight(AppMediaPlayer player, Timing nextTiming) {
		if (nextTiming != null) {
			seekToPositionInPlayer(player, nextTiming.getStart());
		}
		mCurrentTiming = nextTiming;
		highlightElement(mCurrentTiming, 2);
	}


	public void updateAudioToolbar() {
		AudioState audState = getAudioPlayerState();
		AudioState bkgState = getBackgroundPlayerState();
		AudioState state;
		// The background player playing is enough to show the toolbar as playing. With no players
		// the state is OFF.
		if (audState == AudioState.PLAYING || bkgState == AudioState.PLAYING) {
			state = AudioState.PLAYING;
		} else {
			AudioPlayers players = getAudioPlayers();
			state = players != null ? players.getToolbarState() : AudioState.OFF;
		}
		updateAudioToolbar(state);
	}


	public void updateAudioToolbar(AudioState state) {
		// Views may only be touched on the main thread, so calls from other threads are re-posted
		// there with the same state.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(() -> updateAudioToolbar(state));
			return;
		}

		// While updating is disabled, the whole call does nothing.
		if (isAudioToolbarUpdatingEnabled()) {
			AudioState audioState = state;
			AudioPlayers players = getAudioPlayers();
			boolean isAudioOn = players != null && players.isAudioOn();
			boolean hasAudio = false;
			Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
			updateMediaNotificationPlaybackActions();

			// No audio toolbar for quizzes or assistant tabs
			if (isCurrentBookQuiz() || isCurrentTabAssistant()) {
				// The off-screen flag is reset with the hide, so a later show does not assume a
				// pending slide.
				if (hasAudioToolbar()) {
					mAudioToolbar.setVisibility(View.GONE);
					mAudioToolbarOffScreen = false;
					hideBottomToolbarShadowIfNoToolbarsVisible();
					if (mTopTitleToolbar != null) {
						mTopTitleToolbar.setVisibility(View.GONE);
					}
				}
				return;
			}

			// Audio is always on for an audio-only book
			if (!isAudioOn && isCurrentBookAudioOnly()) {
				turnAudioOn();
				isAudioOn = true;
			}

			// Determine what the toolbar state should be based on player state
			if (isAudioOn) {
				hasAudio = isAudioOnThisPage();
				if (hasAudio) {
					// Any state other than PLAYING or PREPARING is shown as PAUSED while this page
					// has audio.
					if (audioState != AudioState.PLAYING && audioState != AudioState.PREPARING) {
						audioState = AudioState.PAUSED;
					}
				} else {
					audioState = AudioState.NO_AUDIO;
				}
			} else {
				audioState = AudioState.OFF;
			}

			// Update players with new toolbar state
			if (players != null) {
				// The stored state is what the no-argument update falls back on when nothing is
				// playing.
				players.setToolbarState(audioState);
			}

			// Show/hide Play buttons based on toolbar state
			if (hasAudioToolbar()) {
				switch (audioState) {
					case PAUSED:
						mAudioToolbar.setVisibility(View.VISIBLE);
						// A fill-after slide-out leaves the toolbar translated off-screen even
						// while it is VISIBLE, so the animation is cleared before it is shown
						// again.
						mAudioToolbar.clearAnimation();
						mAudioToolbarOffScreen = false;
						if (isCurrentBookAudioOnly()) {
							hideBottomToolbarShadow();
						} else if (!isAudioToolbarOverlaid()) {
							showBottomToolbarShadow();
						}
						if (mTopTitleToolbar != null) {
							mTopTitleToolbar.clearAnimation();
							updateTopTitleToolbarText();
							// Top title is only shown while the action bar is hidden
							if (isActionBarVisible()) {
								mTopTitleToolbar.setVisibility(View.INVISIBLE);
							} else {
								mTopTitleToolbar.setVisibility(View.VISIBLE);
							}
						}
						updatePlayButton(AudioState.PAUSED);
						updateForwardBackAudioButtons();
						break;
					case PLAYING:
						updatePlayButton(AudioState.PLAYING);
						if (isAudioToolbarOverlaid()) {
							if (mTopTitleToolbar != null) {
								updateTopTitleToolbarText();
								// Top title is hidden while the action bar is shown
								if (isActionBarVisible()) {
									mTopTitleToolbar.clearAnimation();
									mTopTitleToolbar.setVisibility(View.INVISIBLE);
								}
							}

							// The toolbar stays put during view creation and for audio-only books.
							// Otherwise it slides away 2.5 s after playback starts.
							if (mIsCreatingView || isCurrentBookAudioOnly()) {
								mAudioToolbar.setVisibility(View.VISIBLE);
								mAudioToolbarOffScreen = false;
							} else {
								slideOutAudioToolbarIfVisible(2500);
							}
						} else {
							mAudioToolbar.setVisibility(View.VISIBLE);
							if (isCurrentBookAudioOnly()) {
								hideBottomToolbarShadow();
							} else {
								showBottomToolbarShadow();
							}
							updateForwardBackAudioButtons();
							mAudioToolbarOffScreen = false;
						}
						break;
					case PREPARING:
						updatePlayButton(AudioState.PREPARING);
						break;
					case OFF:
					case NO_AUDIO:
						mAudioToolbar.setVisibility(View.GONE);
						hideBottomToolbarShadowIfNoToolbarsVisible();
						if (mTopTitleToolbar != null) {
							mTopTitleToolbar.setVisibility(View.GONE);
						}
						break;
				}
				if (isAudioToolbarOverlaid()) {
					boolean isFullScreen = !isActionBarVisible(); // FullScreen = ActionBar hidden
					setButtonVisibility(btnFullScreen, !isFullScreen); // Opposite
					setButtonVisibility(btnFullScreenExit, isFullScreen);
					mAudioToolbar.requestLayout();
				}

				updateAudioSeekBar();
				updateAudioRepeatButton();
				updateAudioTimerToolbarControl();
				requestApplyInsetsToLayout();
			}
		}
	}


	private boolean isCurrentBookAudioOnly() {
		return Book.isAudioOnly(getBook());
	}


	private boolean isCurrentBookQuiz() {
		return Book.isQuizBook(getBook());
	}


	private boolean isCurrentTabAssistant() {
		int tabIndex = getCurrentBookTabIndex(0);
		// Index 0 or below, including the default, is never treated as an assistant tab.
		if (tabIndex <= 0) {
			return false;
		}
		TabType tabType = getLibrary().getCurrentTabType(tabIndex);
		return tabType != null && tabType.getContentType() == TabContentType.ASSISTANT;
	}


	private boolean isCurrentBookPlanNotes() {
		return Book.isPlanNotesBook(getBook());
	}


	private boolean isAudioToolbarUpdatingEnabled() {
		return mAudioToolbarUpdatingEnabled;
	}


	private void setAudioToolbarUpdatingEnabled(boolean value) {
		mAudioToolbarUpdatingEnabled = value;
	}


	/**
	 * Audio-only books get start/end and 10-second skips. Books with timings get start/end and
	 * previous/next. Otherwise the 10-second skips appear only for books that are not story books.
	 */
	private void updateForwardBackAudioButtons() {
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (Book.isAudioOnly(bookChapter.getBook())) {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, false);
			setButtonVisibility(btnBack, false);
			setButtonVisibility(btnForward10, true);
			setButtonVisibility(btnBack10, true);
		} else if (audioInfo != null && audioInfo.hasTimings()) {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, true);
			setButtonVisibility(btnBack, true);
			setButtonVisibility(btnForward10, false);
			setButtonVisibility(btnBack10, false);
		} else {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, false);
			setButtonVisibility(btnBack, false);
			boolean isStoryBook = Book.isStoryBook(bookChapter.getBook());
			setButtonVisibility(btnForward10, !isStoryBook);
			setButtonVisibility(btnBack10, !isStoryBook);
		}
	}


	/**
	 * Slides the toolbar down by its own height and keeps it there. The view stays VISIBLE, so
	 * mAudioToolbarOffScreen records the real position.
	 */
	private void slideOutAudioToolbarIfVisible(int delayMs) {
		if (mAudioSeekBar != null && hasAudioToolbar() && isAudioToolbarVisible()) {
			TranslateAnimation animBottom = new TranslateAnimation(
					0f, 0f, 0f, mAudioToolbar.getHeight());
			animBottom.setDuration(1500L);
			animBottom.setStartOffset(delayMs);
			animBottom.setFillAfter(true);
			animBottom.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {

				}
			});
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				// Slide the top title out too in FullScreen mode
				TranslateAnimation animTop = new TranslateAnimation(
						0f, 0f, 0f, -mTopTitleToolbar.getHeight());
				animTop.setDuration(1500L);
				animTop.setStartOffset(delayMs);
				animTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.startAnimation(animTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(animBottom);
			// Set as soon as the animation is queued, although the slide only starts after delayMs
			// and lasts 1.5 s.
			mAudioToolbarOffScreen = true;
		}
	}


	/**
	 * Only acts on a toolbar that was slid out. When audio is playing, it slides back out on its
	 * own.
	 */
	public void slideInAudioToolbar() {
		if (mAudioSeekBar != null && mAudioToolbar != null && mAudioToolbarOffScreen) {
			mAudioToolbar.setVisibility(View.VISIBLE);
			AudioPlayers players = getAudioPlayers();
			boolean slideOutAgain = players != null &&
					players.getAudioPlayerState() == AudioState.PLAYING;
			AnimationSet asBottom = new AnimationSet(true);
			TranslateAnimation animBottom1 = new TranslateAnimation(
					0f, 0f,
					mAudioToolbar.getHeight(),
					0f);
			animBottom1.setDuration(500L);
			asBottom.addAnimation(animBottom1);
			// Offsets in the set count from its start, so the slide-out begins at 2.5 s, which
			// leaves the toolbar fully shown for 2 s after the 0.5 s slide-in.
			if (slideOutAgain) {
				TranslateAnimation animBottom2 = new TranslateAnimation(
						0f, 0f, 0f, mAudioToolbar.getHeight());
				animBottom2.setDuration(1500L);
				animBottom2.setStartOffset(2500L);
				asBottom.addAnimation(animBottom2);
			}
			asBottom.setFillAfter(true);
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				// Slide the top title in too in FullScreen mode
				AnimationSet asTop = new AnimationSet(true);
				TranslateAnimation animTop1 = new TranslateAnimation(
					0f, 0f,
					-mTopTitleToolbar.getHeight(),
					0f);
				animTop1.setDuration(500L);
				asTop.addAnimation(animTop1);
				if (slideOutAgain) {
					TranslateAnimation animTop2 = new TranslateAnimation(
						0f, 0f,
						0f, -mTopTitleToolbar.getHeight());
					animTop2.setDuration(1500L);
					animTop2.setStartOffset(2500L);
					asTop.addAnimation(animTop2);
				}
				asTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.setVisibility(View.VISIBLE);
				mTopTitleToolbar.startAnimation(asTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(asBottom);
			// The chained slide-out ends off-screen, so the flag stays true only in that case.
			mAudioToolbarOffScreen = slideOutAgain;
		}
	}


	private void setButtonVisibility(ImageButton button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}


	public void hideAudioToolbar() {
		if (mAudioToolbar != null) {
			// Audio-only and overlaid toolbars are recomputed from the player state instead of
			// being hidden outright.
			if (isCurrentBookAudioOnly()) {
				updateAudioToolbar();
			} else if (isAudioToolbarOverlaid()) {
				updateAudioToolbar();
			} else {
				mAudioToolbar.setVisibility(View.GONE);
				hideBottomToolbarShadowIfNoToolbarsVisible();
			}
		}
	}


	public void hideBottomNavigationForFullScreen() {
		hideBottomNavigationToolbar();
	}


	public void showBottomNavigationForFullScreen() {
		showBottomNavigationToolbar();
	}


	public boolean isAudioToolbarVisible() {
		boolean result = false;
		if (hasAudioToolbar()) {
			result = mAudioToolbar.getVisibility() == View.VISIBLE;
			// An overlaid toolbar can be VISIBLE yet translated off-screen, so the off-screen flag
			// decides.
			if (result && isAudioToolbarOverlaid()) {
				result = !mAudioToolbarOffScreen;
			}
		}
		return result;
	}


	private void startListeningForPhoneCall() {
		Config config = getConfig();
		FragmentActivity activity = getActivity();
		if (config != null && activity != null) {
			// Audio focus is requested only when this feature is configured. Losing focus then
			// pauses playback.
			boolean pauseAudio = config.hasFeature("audio-pause-on-phone-call");
			if (pauseAudio) {
				AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		}
	}


	private void stopListeningForPhoneCall() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}
	}


	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: pause playback
				pausePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: pause playback
				pausePlayer();
				break;
			// Ducking and regained focus are ignored, so playback is never resumed automatically.
			default:
				break;
		}
	}


    private void audioFileCompleted() {
        AudioPlayers players = getAudioPlayers();
        if (players == null) {
            return;
        }
        AudioPlaylistItem currentPli = players.getCurrentPlaylistItem();
        if (currentPli != null) {
            players.setTotalPlayed(players.getTotalPlayed() + currentPli.getPlayerDuration());
        }
        players.incPlaylistIndex();
        boolean continuePlayingThisPage = players.hasCurrentPlaylistItem();
        if (continuePlayingThisPage) {
            // totalPlayed is the summed duration of the finished playlist items. It becomes the
            // offset that places positions in the next item on the chapter's timing timeline: with
            // items of 30000 and 45000 ms, position 5000 in the second item reads as 35000.
            long alreadyPlayed = players.getTotalPlayed();
            players.setPlayerPositionOffset(alreadyPlayed);
            AudioPlaylistItem pli = players.getCurrentPlaylistItem();
            if (pli.isSilent()) {
                playAdditionalSilentAudio(pli);
            } else {
                // The finished item had no next player chained, so the new item has not been
                // prepared yet. It is prepared here and started from the callback.
                if (currentPli != null && !currentPli.hasNextPlayer()) {
                    // Finished audio for this playlist item so need to prepare and start
                    // the player for the following playlist item
                    TaskCompletedListener taskListener = new TaskCompletedListener() {
                        @Override
                        public void onTaskCompleted() {
                            AudioPlayers players = getAudioPlayers();
                            AudioPlaylistItem currentPli = (players != null) ? players.getCurrentPlaylistItem() : null;
                            // The current item is looked up again because it may have changed
                            // while preparing. It is started only if it is prepared.
                            if (currentPli != null && currentPli.isPrepared()) {
                                startPlayer(currentPli);
                            }
                            // Now, prepare the next playlist item while we play this one
                            prepareNextPlaylistItem(null);
                        }
                    };
                    preparePlaylistItem(pli, taskListener);
                } else {
                    // Now, prepare the next playlist item while we play this one. It will
                    // already have been prepared.
                    prepareNextPlaylistItem(null);
                }
            }
        } else {
            // The end of the fade calls audioFileCompleted again, and the end-of-page handling
            // happens then. Until that point the page stays as it is.
            if (isLastChapterInCurrentBook() && isBackgroundPlayerPlaying()) {
                // Start fading out background audio without changing the page
                fadeOutBackgroundAudio(2 * 1000);
                return;
            }

            AudioRepeatMode repeatMode = getAudioRepeatMode();
            boolean keepPlaying = false;
            stopMediaObserver();
            clearSubtitlesTextView();
            // In a reading plan, when the plan's reference ends at this chapter or has no chapter
            // range, continuing to the next page becomes stopping at the end of this page. With no
            // current chapter the number is 0.
            if (getLibrary().isInPlan()) {
                PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
                PlanItem planItem = planInfo.getPlanItem();
                if (planItem.hasReference()){
                    Reference ref = planItem.getReference();
                    int currentChapter = (getLibrary().getCurrentChapter() != null) ?
                            getLibrary().getCurrentChapter().getChapterNumber() : 0;
                    if (!ref.hasChapterRange() || (ref.getToChapter() == currentChapter)) {
                        if (repeatMode == AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
                            repeatMode = AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
                        }
                    }
                }
            }
            switch (repeatMode) {
                case REPEAT_PAGE:
                    stopBackgroundPlayer();
                    scrollToTopOfPage(false);
                    showAndInitialisePlayer(true);
                    break;
                case REPEAT_SELECTION:
                    repeatAudioSelectionAfterDelay();
                    break;
                case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                    // At the end of a book, playback moves on only when swiping between books is
                    // on and the audio-goto-next-book feature is set. Otherwise it stops here.
                    if (isLastChapterInCurrentBook()) {
                        stopBackgroundPlayer();
                        if (isSwipeBetweenBooks()) {
                            boolean gotoNext = hasFeature("audio-goto-next-book");
                            if (gotoNext) {
                                gotoNextBook(true);
                                keepPlaying = true;
                            }
                        }
                    } else {
                        boolean gotoNext = getLibrary().isAudioGotoNextChapter(getBook());
                        if (gotoNext) {
                            gotoNextChapter(true, true);
                            keepPlaying = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // The toolbar shows paused unless playback moved to a new page and restarted.
            if (!keepPlaying) {
                updateAudioToolbar(AudioState.PAUSED);
            }
        }
    }


    private void scrollToTopOfPage(boolean isAnimated) {
        ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
        if (chapterFragment != null) {
            chapterFragment.scrollToTopOfPage(isAnimated);
        }
    }


    private void playAdditionalSilentAudio(AudioPlaylistItem pli) {
        AppMediaPlayer player = pli.getPlayer();
        updateAudioPlayerCompletionListener(player);
        player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(AppMediaPlayer player) {
                AudioPlayers players = getAudioPlayers();
                // Looked up again when preparation finishes, since the current item may have
                // changed in the meantime.
                AudioPlaylistItem pli = (players != null) ? players.getCurrentPlaylistItem() : null;
                if (pli != null) {
                    pli.updatePlayerDuration();
                    long fileLengthMs = player.getDuration();
                    long requiredPlaybackTime = pli.getRequiredDuration();
                    // A silent item plays only the tail of its file. With a 10000 ms file and 3000
                    // ms required, playback starts at 7000 ms. When the required time is at least
                    // the file length, there is no seek and playback starts at 0.
                    long filePos = Math.max(0, fileLengthMs - requiredPlaybackTime);
                    if (filePos > 0 && filePos < fileLengthMs) {
                        seekToPositionInPlayer(pli.getPlayer(), filePos);
                        // The player now starts at filePos rather than 0, so filePos is taken off
                        // the offset. This keeps position plus offset starting at the total
                        // already played.
                        players.setPlayerPositionOffset(players.getPlayerPositionOffset() - filePos);
                    }
                    AppMediaPlayer currentPlayer = getPlayer();
                    if (currentPlayer != null) {
                        currentPlayer.start();
                    }
                }
            }
        });
        try {
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("Audio", "Failed to prepare silent audio");
        }
    }


    private void backgroundAudioFileCompleted() {
    }


    private void fadeOutBackgroundAudio(int fadeDurationMs) {
        // Cancels any earlier fade so that two timers never lower the volume together.
        stopFadeOutBackgroundAudioTimer();
        AudioPlayers initialPlayers = getAudioPlayers();
        if (initialPlayers != null) {
            final int initialVolume = initialPlayers.getBackgroundVolume();
            // The background is already silent, so there is nothing to fade and the end of the
            // page is handled at once.
            if (initialVolume <= 0) {
                stopBackgroundPlayer();
                audioFileCompleted();
            } else {
                // Daemon timer, so its thread does not keep the process alive.
                final Timer timer = new Timer(true);
                mFadeOutBackgroundAudioTimer = timer;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        AudioPlayers players = getAudioPlayers();
                        if (players == null) {
                            // The players have gone, so the fade stops without handling the end of
                            // the page.
                            timer.cancel();
                            timer.purge();
                        } else {
                            // The timer task runs on the timer's own thread, so the volume change
                            // and the player stop are posted to the main thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(players::decBackgroundVolume);
                            if (players.getBackgroundVolume() == 0) {
                                timer.cancel();
                                timer.purge();
                                handler.post(() -> stopBackgroundPlayer());
                                // Runs 100 ms after the stop posted just above, on the same
                                // main-thread queue. So the end of the page is handled only after
                                // the background player has been stopped.
                                handler.postDelayed(() -> audioFileCompleted(), 100);
                            }
                        }
                    }
                };
                // Sets the interval between volume steps. With a 2000 ms fade and a starting
                // volume of 10, the task runs every 200 ms. initialVolume is above zero here, and
                // Timer.schedule rejects a zero period, so fadeDurationMs must be at least
                // initialVolume.
                int delay = fadeDurationMs / initialVolume;
                timer.schedule(timerTask, delay, delay);
            }
        }
    }


    private void stopFadeOutBackgroundAudioTimer() {
        if (mFadeOutBackgroundAudioTimer != null) {
            mFadeOutBackgroundAudioTimer.cancel();
            mFadeOutBackgroundAudioTimer.purge();
            mFadeOutBackgroundAudioTimer = null;
        }
    }


    private boolean isBackgroundPlayerPlaying () {
        boolean result = false;
        AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
        if (backgroundPlayer != null && AudioPlayers.isPlaying(backgroundPlayer)) {
            result = true;
        }
        return result;
    }


    private boolean isLastChapterInCurrentBook() {
        Chapter currentChapter = getCurrentChapterOrIntroduction();
        return getLibrary().isLastChapterInBook(getBook(), currentChapter);
    }


    private boolean isSwipeBetweenBooks() {
        // Quiz books never swipe to another book.
        return mSwipeBetweenBooks && !Book.isQuizBook(getCurrentBook());
    }


    private void updateMediaNotificationPlaybackActions() {
        // Playback actions in the media notification are hidden for quiz books.
        getMediaPlayerManager().setNotificationPlaybackActionsVisible(!isCurrentBookQuiz());
    }


    /**
     * Returns the neighbouring BookChapter with its chapter set to null when the move is refused.
     * That happens when the chapter lies in another book and book-swipe-between-books is off, or
     * when it has no audio while requireAudio is set. A null result means there is no next chapter
     * at all. The player is shown only for chapters with audio.
     */
    private BookChapter gotoNextChapter(boolean startAudio, boolean requireAudio) {
        BookChapter nextBookChapter = getNextChapter();
        if (nextBookChapter != null) {
            Chapter nextChapter = nextBookChapter.getChapter();
            if (nextBookChapter.getBook() != getBook()) {
                if (!hasFeature("book-swipe-between-books")) {
                    nextChapter = null;
                }
            }
            if (nextChapter != null) {
                if (!nextChapter.hasAudio() && requireAudio) {
                    nextChapter = null;
                } else {

                    // The book is switched before the chapter, since the next chapter may belong
                    // to the following book.
                    getLibrary().setCurrentBook(nextBookChapter.getBook());
                    setCurrentChapter(nextChapter);
                    moveToCurrentChapter(true);
                    if (nextChapter.hasAudio()) {
                        showAndInitialisePlayer(startAudio);
                    }
                }
            }
            nextBookChapter.setChapter(nextChapter);
        }
        return nextBookChapter;
    }


    /**
     * Moves only when the next book's first chapter has audio. Otherwise the current book and
     * chapter are left unchanged.
     */
    private void gotoNextBook(boolean startAudio) {
        BookCollection bc = getLibrary().getBookCollectionFromBook(getBook());
        Book book = bc.getNextBook(getBook());
        if (book != null) {
            getLibrary().updateCurrentChapterList(book);
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null && !chapters.isEmpty()) {
                Chapter nextChapter = chapters.get(0);
                if (nextChapter.hasAudio()) {
                    getLibrary().setCurrentBook(book);
                    setCurrentChapter(nextChapter);
                    moveToCurrentChapter(true);
                    showAndInitialisePlayer(startAudio);
                }
            }
        }
    }


	/**
	 * Follows the same rules as gotoNextChapter, in the other direction.
	 */
	private BookChapter gotoPreviousChapter(boolean startAudio, boolean requireAudio)
    {
        BookChapter prevBookChapter = getPreviousChapter();
        if (prevBookChapter != null) {
            Chapter prevChapter = prevBookChapter.getChapter();
            if (prevBookChapter.getBook() != getBook()) {
                if (!hasFeature("book-swipe-between-books")) {
                    prevChapter = null;
                }
            }
            if (prevChapter != null) {
                getDataManager().loadChapterIfNotAlready(prevBookChapter);
                if (!prevChapter.hasAudio() && requireAudio) {
                    prevChapter = null;
                } else {
                    getLibrary().setCurrentBook(prevBookChapter.getBook());
                    setCurrentChapter(prevChapter);
                    moveToCurrentChapter(true);
                    if (prevChapter.hasAudio()) {
                        showAndInitialisePlayer(startAudio);
                    }
                }
            }
            prevBookChapter.setChapter(prevChapter);
        }
	   return prevBookChapter;
    }


    private BookChapter getNextChapter() {
        Chapter currentChapter = getCurrentChapterOrIntroduction();
        BookChapter nextBookChapter = getLibrary().getNextChapter(getBookCollectionForPane1(),
                getBook(), currentChapter);
        if (nextBookChapter != null) {
            getDataManager().loadChapterIfNotAlready(nextBookChapter);
        }
        return nextBookChapter;
    }


    private BookChapter getPreviousChapter() {
        Chapter currentChapter = getCurrentChapterOrIntroduction();
        BookChapter prevBookChapter = getLibrary().getPreviousChapter(getBookCollectionForPane1(),
                getBook(), currentChapter);
        if (prevBookChapter != null) {
            getDataManager().loadChapterIfNotAlready(prevBookChapter);
        }
        return prevBookChapter;
    }


    private static final int UPDATE_PHRASE_HIGHLIGHTING = 0;

    private static final int UPDATE_TOP_IMAGE   = 1;

    private static final int UPDATE_AUDIO_SEEK_BAR = 2;


    /**
     * Runs on the main thread and receives the update requests sent from MediaObserver's thread.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PHRASE_HIGHLIGHTING:
                    updatePhraseHighlighting();
                    break;
                case UPDATE_TOP_IMAGE:
                    refreshTopImage();
                    break;
                case UPDATE_AUDIO_SEEK_BAR:
                    updateAudioSeekBar();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Each call starts a new observer thread, and stopMediaObserver stops only the latest one.
     */
    public void startMediaObserver() {
        // Prevent screen from locking while playing audio
        if (getLayout() != null) {
            getLayout().setKeepScreenOn(true);
        }
        startListeningForPhoneCall();
        mObserver = new MediaObserver();
        new Thread(mObserver).start();
    }


    private void stopMediaObserver() {
        // Allow screen lock again
        if (getLayout() != null) {
            getLayout().setKeepScreenOn(false);
        }
        stopListeningForPhoneCall();
        if (mObserver != null) {
            mObserver.stop();
        }
    }


    // Background thread to monitor audio playing within a book's timing points and dynamically
    // update and scroll the text to match the current audio playing
    private class MediaObserver implements Runnable {
        /**
         * Atomic because stop() is called from another thread than run().
         */
        private final AtomicBoolean mStop = new AtomicBoolean(false);

        public void stop() {
            mStop.set(true);
        }

        /**
         * Runs off the main thread, and all UI work goes through myHandler. The seek bar is
         * updated every tick: every 50 ms, or every 20 ms when repeating a selection. Highlighting
         * and the top image are updated every fourth tick, that is every 200 ms or every 80 ms.
         */
        @Override
        public void run() {
            int count = 0;
            // Set 50 ms for updating the audio seek bar and the text subtitles (about 20 fps)
            int waitMs = 50;
            if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
                waitMs = 20;
            }
            boolean hasKenBurnsImage = false;
            BookChapter bookChapter = getBookChapterForAudio();
            Chapter chapter = bookChapter.getChapter();
            if (chapter != null
                    && chapter.hasImageMotion()) {
                hasKenBurnsImage = chapter.getImageMotion().getMotionType() != ImageMotionType.NONE;
            }
            // The image and seek bar checks are made once. Later changes are seen only by a new
            // observer.
            boolean hasAudioSeekBar = mAudioSeekBarContainer != null &&
                    mAudioSeekBarContainer.getVisibility() == View.VISIBLE;
            // loop through while not stopped
            while (!mStop.get()) {
                if (count == 0) {
                    // Update the text subtitles
                    myHandler.sendEmptyMessage(UPDATE_PHRASE_HIGHLIGHTING);
                    if (hasKenBurnsImage) {
                        myHandler.sendEmptyMessage(UPDATE_TOP_IMAGE);
                    }
                }
                if (hasAudioSeekBar) {
                    myHandler.sendEmptyMessage(UPDATE_AUDIO_SEEK_BAR);
                }
                // An interrupt is ignored, so the loop ends only through stop().
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException ex) {
                }
                count++;
                if (count == 4) {
                    count = 0;
                }
            }
        }
    }


    private void updatePhraseHighlighting() {
        AppMediaPlayer player = getPlayer();
        if (AudioPlayers.isPlaying(player)) {
            BookChapter bookChapter = getBookChapterForAudio();
            Book book = bookChapter.getBook();
            Chapter chapter = bookChapter.getChapter();
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            AudioPlayers players = getAudioPlayers();

            if (audioInfo == null || players == null) {
                // We shouldn't get here because the mediaPlayer is playing something!
            } else {
                if (audioInfo.hasTimings()) {
                    // Position on the whole chapter's timeline: the current item's position plus
                    // the durations of the items before it.
                    long pos = player.getCurrentPosition() + players.getPlayerPositionOffset();
                    Timing timing = audioInfo.getTimings().getCurrentTiming((int) pos);
                    if (timing != null) {
                        // Highlighting changes only when the timing entry changes, not on every
                        // tick.
                        if (timing != mCurrentTiming) {
                            clearCurrentHighlighting();
                            boolean pauseAudio = false;
                            if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION && mSelectedTextItemsForAudioRepeat != null) {
                                int currentVerse = StringUtils.getIntFromString(timing.getVerse());
                                int lastVerseInSelection = StringUtils.getLastDigitsAsInt(mSelectedTextItemsForAudioRepeat.getLastVerseRange());
                                // Past the end of the selection: pause, hide the subtitles and
                                // schedule the repeat. mCurrentTiming is left unchanged by the
                                // pause.
                                if (currentVerse > lastVerseInSelection) {
                                    setAudioToolbarUpdatingEnabled(false);
                                    pausePlayer();
                                    clearSubtitlesTextView();
                                    pauseAudio = true;
                                    repeatAudioSelectionAfterDelay();
                                }
                            }
                            if (getLibrary().isInPlan()) {
                                PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
                                PlanItem planItem = planInfo.getPlanItem();
                                Reference ref = planItem.getReference();
                                if (ref != null && ref.hasVerse()) {
                                    int currentVerse = StringUtils.getIntFromString(timing.getVerse());
                                    int lastVerseInPlanItem = planItem.getReference().getToVerse();
                                    // Past the plan item's last verse: pause, with no repeat. Both
                                    // this check and the selection check run, so either one can
                                    // pause.
                                    if (currentVerse > lastVerseInPlanItem) {
                                        setAudioToolbarUpdatingEnabled(false);
                                        pausePlayer();
                                        pauseAudio = true;
                                    }
                                }
                            }
                            if (!pauseAudio) {
                                updateSubtitlesTextView(book, chapter, audioInfo, timing);
                                if (book.isSingleAudioFileStoryBook()) {
                                    int pageNum = timing.getStoryBookPageNumber();
                                    // A single-audio story book spans many pages. A timing on
                                    // another page either turns to that page or pauses playback.
                                    if (pageNum == chapter.getChapterNumber()) {
                                        highlightElement(timing, 1);
                                    } else {
                                        // The timing is not on the current page so scroll to it
                                        if (getLibrary().isAudioGotoNextPage(book)) {
                                            scrollToDifferentStoryBookPage(player, book, pageNum);
                                        } else {
                                            // We aren't moving to the selected page so just leave it and pause playback
                                            player.pause();
                                        }
                                    }
                                } else {
                                    highlightElement(timing, 1);
                                }
                                mCurrentTiming = timing;
                            }
                        }
                    } else {
                        // Reset so that the next timing found is highlighted even if it is the
                        // same entry as before.
                        clearCurrentHighlighting();
                        mCurrentTiming = null;
                    }
                } else if (audioInfo.hasAudioFiles()) {
                    AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                    if (pli != null) {
                        // Without timings, the element with the audio file's id is highlighted, or
                        // "" when the item has no file info. A null mCurrentElementId forces the
                        // first highlight.
                        String elementId = (pli.hasAudioFileInfo()) ? pli.getAudioFileInfo().getId() : "";
                        boolean isChanging = mCurrentElementId == null || !mCurrentElementId.equals(elementId);
                        if (isChanging) {
                            clearCurrentHighlighting();
                            highlightElement(elementId, 1);
                            mCurrentElementId = elementId;
                        }
                    }
                }
            }
        }
    }


    private void repeatAudioSelectionAfterDelay() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The repeat goes ahead only if this flag is still set when the delay ends, so clearing it
        // in between cancels the repeat. The runnable clears the flag itself, so if several are
        // posted, only the first to fire repeats.
        getRuntimeValues().putBoolean("repeat-selection-waiting", true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getRuntimeValues().getBoolean("repeat-selection-waiting", false)) {
                    getRuntimeValues().putBoolean("repeat-selection-waiting", false);
                    playAndRepeatAudioFromSelectedText(mSelectedTextItemsForAudioRepeat);
                }
            }
        };
        // Delay comes from the audio-repeat-selection-wait-time feature, 2000 ms by default.
        int waitInMs = getFeatures().getIntegerValue("audio-repeat-selection-wait-time", 2000);
        handler.postDelayed(r, waitInMs);
    }


    private void clearSubtitlesTextView() {
        if (mSubtitlesTextView != null) {
            mSubtitlesTextView.setText("");
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            mSubtitlesTextView.setVisibility(View.INVISIBLE);
        }
    }


    private void updateSubtitlesTextView(Book book, Chapter chapter, AudioInfo audioInfo, Timing timing) {
        if (mSubtitlesTextView != null) {
            // Phrase text is added to the timings on first use only.
            if (!audioInfo.getTimings().hasText()) {
                addTextToTimings(book, chapter, audioInfo);
            }
            String text = timing.getText();
            if (StringUtils.isNotBlank(text)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSubtitlesTextView.getLayoutParams();
                // The bottom margin is in pixels, and the cast requires the view to sit in a
                // FrameLayout.
                int bottom = 40;
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottom);
                mSubtitlesTextView.setVisibility(View.VISIBLE);
                mSubtitlesTextView.setText(text);
                mSubtitlesTextView.requestLayout();
            } else {
                clearSubtitlesTextView();
            }
        }
    }


    private void addTextToTimings(Book book, Chapter chapter, AudioInfo audioInfo) {
        PhrasesInfo phrasesInfo = new PhrasesInfo();
        String phraseEndChars = getFeatures().getValue("audio-phrase-end-chars");
        phrasesInfo.setPhraseEndingChars(phraseEndChars);
        phrasesInfo.setBook(book);
        phrasesInfo.setLibrary(getLibrary());
        phrasesInfo.setIncludeAbcInPhraseMarkers(true);
        phrasesInfo.setIncludeSectionHeadings(audioInfo.getTimings().hasHeadingLevelTimings());
        PhraseListWriter writer = new PhraseListWriter(phrasesInfo, getConfig().getMarkers());
        writer.addPhraseTextToTimings(book, chapter);
    }


    private void refreshTopImage() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.refreshTopImage();
        }
    }


    // Updates the image layout on the current page and on the pages either side of it
    public void updateImageLayout() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.updateImageLayout();
        }
        // The neighbouring pages are updated too. Indexes outside the adapter's range are ignored
        // by the helper.
        updateImageLayoutOnFragment(mPageIndex - 1);
        updateImageLayoutOnFragment(mPageIndex + 1);
    }


    private void updateImageLayoutOnFragment(int pos) {
        if (pos >= 0 && pos < mAdaptor1.getCount()) {
            // instantiateItem returns the page's fragment, creating it if needed. Only resumed
            // fragments are changed.
            ChapterFragment fragment = (ChapterFragment)mAdaptor1.instantiateItem(mPager1, pos);
            if (fragment.isResumed()) {
                fragment.updateImageLayout();
            }
        }
    }



    private void scrollToDifferentStoryBookPage(AppMediaPlayer player, Book book, int pageNumber) {
        // Captured before the observer is stopped and the player paused, so the restart decision
        // uses the state from before the page change.
        boolean isPlaying = (getAudioPlayerState() == AudioState.PLAYING);
        stopMediaObserver();
        if (AudioPlayers.isPlaying(player))
            player.pause();

        Chapter gotoChapter = book.getChapter(pageNumber);  // actual chapter number
        // With no such chapter the player stays paused and the observer stays stopped.
        if (gotoChapter == null)
            return;
        AudioInfo audioInfo = gotoChapter.getAudioInfo();
        if (audioInfo != null) {
            // Background music continues, switches to this chapter's file, or stops; with no audio
            // info it stops.
            switch (audioInfo.getBackgroundAudioMode()) {
                case CONTINUE_FROM_PREVIOUS:
                    break;  // Leave the background music alone
                case PLAY_FILE:
                    // Change background music to this chapters audio
                    stopBackgroundPlayer();
                    initialiseBackgroundPlayer(gotoChapter, null);
                    break;
                default:
                    // Stop any background music
                    stopBackgroundPlayer();
                    break;
            }
        } else {
            // Stop any background music
            stopBackgroundPlayer();
        }
        setCurrentChapter(gotoChapter);
        moveToCurrentChapter(true);

        // The page scroll is still running, so highlighting and restart wait 2000 ms for the new
        // page to be in place.
        if (isPlaying) {
            // can't hightlight elements yet because the page isn't move there yet...
            delayAndRestartPlayerAfterPageChange(2000);
        }
    }


    private void setCurrentChapter(Chapter chapter) {
        getLibrary().setCurrentChapter(chapter);
    }


    private void delayAndRestartPlayerAfterPageChange(int milliseconds) {
        // can't hightlight elements yet because the page isn't move there yet...
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartPlayerAfterPageChange();
            }
        }, milliseconds);
    }


    /**
     * Does nothing without a player. Otherwise it resyncs the players, highlights the current
     * timing, restarts the observer and puts the page scroll duration back to the default. It also
     * marks the toolbar as playing and restarts image transitions.
     */
    protected void restartPlayerAfterPageChange() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            syncStartPlayers();
            highlightElement(mCurrentTiming, 1);
            startMediaObserver();
            resetPageScrollDuration();
            updateAudioToolbar(AudioState.PLAYING);
            restartImageTransitions();
        }
    }


    private void delayAndHighlightElementAfterPageChange(int milliseconds) {
        // can't hightlight elements yet because the page isn't move there yet...
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightElementAfterPageChange();
            }
        }, milliseconds);
    }


    protected void highlightElementAfterPageChange() {
        highlightElement(mCurrentTiming, 1);
        resetPageScrollDuration();
    }



    private void setPageScrollDuration(int milliseconds) {
        // Does nothing before the scroller is set.
        if (mFsScroller != null)
            mFsScroller.setFixedDuration(milliseconds);
    }


    private void resetPageScrollDuration() {
        setPageScrollDuration(FixedSpeedScroller.DEFAULT_DURATION);
    }


    private void highlightElement(Timing timing, int scrollType) {
        if (timing != null)
            highlightElement(timing.getLabel(), scrollType);
    }


    private void highlightElement(String elementId, int scrollType) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            boolean changeColor = hasFeature("audio-highlight-phrase");
            String backColor = getConfig().getStylePropertyColorValue("highlighting", "background-color");
            // The toolbar height is passed so highlighting can allow for it, and 0 when the
            // toolbar is hidden.
            fragment.setAudioControlsHeight(isAudioToolbarVisible() ? mAudioToolbar.getMeasuredHeight() : 0);
            fragment.highlightElement(elementId, backColor, scrollType, changeColor);
        }
    }


    private void clearCurrentHighlighting() {
        clearHighlighting(mCurrentTiming);
        clearHighlighting(mCurrentElementId);
    }


    private void clearHighlighting(Timing timing) {
        if (timing != null)
            clearHighlighting(timing.getLabel());
    }


    /**
     * An empty colour removes the highlight. The subtitles are cleared even when the id is blank.
     */
    private void clearHighlighting(String elementId) {
        if (StringUtils.isNotBlank(elementId)) {
            ChapterFragment fragment = getCurrentChapterFragmentInPager1();
            if (fragment != null)
                fragment.highlightElement(elementId, "", 0, true);
        }
        clearSubtitlesTextView();
    }


    /**
     * Clears every timing label, or every audio file id when there are no timings. It then forgets
     * the current timing and element, unlike clearCurrentHighlighting.
     */
    private void clearAllHighlighting() {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            if (audioInfo.hasTimings()) {
                for (Timing timing : audioInfo.getTimings())
                    clearHighlighting(timing);
            } else if (audioInfo.hasAudioFiles()) {
                for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
                    clearHighlighting(afi.getId());
                }
            }
        }
        mCurrentTiming = null;
        mCurrentElementId = null;
        clearSubtitlesTextView();
    }


    public void selectVerseForAudio(String verse, boolean startAudio) {
        if (startAudio) {
            if (!isAudioOn()) {
                turnAudioOn();
            }
            // Set before the player is initialised so playback can begin at this verse.
            mStartPlayingFromVerse = verse;
            showAndInitialisePlayer(true);
        } else {
            // Without a player, selecting a verse does nothing.
            AppMediaPlayer player = getPlayer();
            if (player != null) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    Timing timing = audioInfo.getTimings().getTimingFromLabel(verse);
                    if (timing != null) {
                        clearCurrentHighlighting();
                        moveToAndHighlight(getPlayer(), timing);
                    }
                }
            }
        }
    }


    public void setStartPlayingFromVerse(int verseNumber) {
        // Kept as text to match the verse strings passed to selectVerseForAudio.
        mStartPlayingFromVerse = Integer.toString(verseNumber);
    }



    public void moveToVerse(int verseNumber) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.scrollToVerse(verseNumber);
        }
    }



    public void onViewerScrollPositionChanged(ScrollPosition sp, String bookCollectionId) {
        updateBottomNavigationToolbarForScroll(sp);
        // Scrolls are mirrored only in two-pane layout with the "link" feature.
        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            LayoutConfig lc = this.getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
            if (lc.getFeatures().hasFeature("link"))
                scrollToPositionOnOtherPane(sp, bookCollectionId);
        }
    }


    /**
     * Shows or hides the bottom navigation toolbar from scroll movement. Reaching the top always
     * tries to show it. Otherwise nothing changes within 400 ms of the last actual show or hide.
     * Moves of 4 dp or less are ignored as jitter. Downward movement adds up towards hiding and
     * upward movement towards showing.
     */
    private void updateBottomNavigationToolbarForScroll(ScrollPosition sp) {
        if (!hasBottomNavigationToolbar() || sp == null || isCurrentBookQuiz() || isCurrentBookPlanNotes()) {
            return;
        }

        if (sp.isAtTop()) {
            mBottomNavScrollAccumulator = 0;
            showBottomNavigationToolbarForScrollIfAllowed();
            return;
        }

        long now = System.currentTimeMillis();
        long msSinceLastChange = now - mBottomNavLastScrollStateChangeMs;

        // When the content barely scrolls, the toolbar is never auto-hidden. It is only re-shown,
        // still within the 400 ms spacing.
        if (isBottomNavigationAutoHideSuppressed(sp)) {
            mBottomNavScrollAccumulator = 0;
            if (msSinceLastChange < 400) {
                return;
            }
            if (showBottomNavigationToolbarForScrollIfAllowed()) {
                mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
            }
            return;
        }

        if (msSinceLastChange < 400) {
            return;
        }

        int deltaY = sp.getScrollYPosition() - sp.getPrevScrollYPosition();
        int jitterThreshold = dpToPixels(4);
        if (Math.abs(deltaY) <= jitterThreshold) {
            return;
        }

        // Scrolling down while at the bottom resets the total, so reaching the end never hides the
        // toolbar.
        if (sp.isAtBottom() && deltaY > 0) {
            mBottomNavScrollAccumulator = 0;
            return;
        }

        // A change of direction restarts the total from this delta, so only an unbroken run
        // counts. At density 2 the hide threshold is 24 px: deltas +10, +10, +10 give 10, 20, 30
        // and hide at 30. A later -20 resets the total to -20, which must reach -64 px before the
        // toolbar shows again.
        if ((mBottomNavScrollAccumulator > 0 && deltaY < 0)
                || (mBottomNavScrollAccumulator < 0 && deltaY > 0)) {
            mBottomNavScrollAccumulator = deltaY;
        } else {
            mBottomNavScrollAccumulator += deltaY;
        }

        int hideThreshold = dpToPixels(12);
        int showThreshold = dpToPixels(32);
        if (mBottomNavScrollAccumulator >= hideThreshold && isBottomNavigationViewVisible()) {
            hideBottomNavigationToolbar();
            mBottomNavScrollAccumulator = 0;
            mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
        } else if (mBottomNavScrollAccumulator <= -showThreshold && !isBottomNavigationViewVisible()) {
            if (showBottomNavigationToolbarForScrollIfAllowed()) {
                mBottomNavScrollAccumulator = 0;
                mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
            }
        }
    }


    /**
     * True when the scrollable distance is no more than the toolbar height plus 32 dp. Example:
     * range 2000 px, viewer 1800 px gives 200 px to scroll. A 112 px toolbar plus 64 px (density
     * 2) gives 176 px, so this returns false. A side bar, or an unknown range or height, also
     * returns false.
     */
    private boolean isBottomNavigationAutoHideSuppressed(ScrollPosition sp) {
        if (isBottomNavigationSideBar() || sp == null) {
            return false;
        }
        int scrollRange = sp.getVerticalScrollRange();
        int viewerHeight = sp.getViewerHeight();
        if (scrollRange <= 0 || viewerHeight <= 0) {
            return false;
        }
        int scrollableDistance = scrollRange - viewerHeight;
        int navigationHeight = hasBottomNavigationToolbar() ? mBottomNavigationView.getMeasuredHeight() : 0;
        // The toolbar may not be measured yet, so 56 dp is used instead.
        if (navigationHeight <= 0) {
            navigationHeight = dpToPixels(56);
        }
        int threshold = navigationHeight + dpToPixels(32);
        return scrollableDistance <= threshold;
    }


    /**
     * Shows the toolbar only when no text-selection or highlighter toolbar is up, audio isn't
     * playing, and the action bar is visible. Returns whether it was shown, so callers restart the
     * 400 ms timer only on a real change.
     */
    private boolean showBottomNavigationToolbarForScrollIfAllowed() {
        AudioPlayers players = getAudioPlayers();
        boolean isPlaying = players != null && players.getToolbarState() == AudioState.PLAYING;
        if (!isSelectedTextToolbarShowing()
                && !isHighlighterColorToolbarShowing()
                && !isPlaying
                && isActionBarVisible()) {
            showBottomNavigationToolbar();
            return true;
        }
        return false;
    }


    private boolean isSelectedTextToolbarShowing() {
        return mSelectedTextToolbar != null && mSelectedTextToolbar.isVisible();
    }


    private boolean isHighlighterColorToolbarShowing() {
        return mHighlighterColorToolbar != null && mHighlighterColorToolbar.isVisible();
    }


    /**
     * Mirrors a scroll into the other pane after 100 ms. Each pane remembers the last position
     * sent to it, and a position equal to that one is not sent again.
     */
    public void scrollToPositionOnOtherPane(final ScrollPosition sp, final String bookCollectionId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                ChapterFragment chapterFragment = null;
                boolean needsScroll = false;
                BookCollection bc = getLibrary().getBookCollection(bookCollectionId);
                // Compared by identity. Any other collection, or none, is treated as pane 1
                // moving.
                if (bc == getBookCollectionForPane2()) {
                    // moving in pane 2 => scroll pane 1
                    needsScroll = (mLastScrollToPositionPane1 == null ||
                            mLastScrollToPositionPane1.equals(sp) == false);
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager1();
                        mLastScrollToPositionPane1 = sp;
                    }
                } else {
                    // moving in pane 1 => scroll pane 2
                    needsScroll = (mLastScrollToPositionPane2 == null ||
                            mLastScrollToPositionPane2.equals(sp) == false);
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager2();
                        mLastScrollToPositionPane2 = sp;
                    }
                }
                if (needsScroll && chapterFragment != null) {
                    chapterFragment.clearLastGestureTime();
                    chapterFragment.scrollToPosition(sp);
                }
            }
        };
        handler.postDelayed(r, 100);
    }



    /**
     * Cancellation, failure and failure to get a download location all remove the progress dialog
     * and leave the toolbar paused.
     */
    protected void downloadFile(DownloadItem downloadItem, boolean showProgressDialog) {
        MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
            @Override
            public void onDownloadProgress(DownloadItem downloadItem) {
                updateProgressDialog(downloadItem.getProgress());
            }

            @Override
            public void onDownloadSuccessful(DownloadItem downloadItem) {
                doAfterFileDownloaded(downloadItem);
            }

            @Override
            public void onDownloadCancelled(DownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
            }

            @Override
            public void onDownloadFailure(DownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
            }

            @Override
            public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
                onFileFoundAfterFetchingDownloadPathFromFCBH(downloadItem);
            }

            @Override
            public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
                showToast(getString("Audio_Fail_DBT_Location"));
            }
        };

        if (showProgressDialog)
            buildAndShowDownloadProgressDialog(downloadItem);
        MediaFileManager mediaFileManager = this.getMediaFileManager();
        mediaFileManager.downloadMediaFile(downloadItem, mediaListener);
    }


    /**
     * The dialog is removed only once relative progress reaches 100; below that it is just
     * updated.
     */
    private void doAfterFileDownloaded(DownloadItem downloadItem) {
        DownloadItem item = downloadItem;

        int progress = item.getRelativeProgress();
        if (progress >= 100) {
            removeProgressDialog();
        } else {
            updateProgressDialog(item.getRelativeProgress());
        }
        // The found file is processed only if the user is still on that book, and on that chapter
        // unless it is a story book. The download may finish after the user has moved on.
        if (downloadItem.hasFileToFind() && (downloadItem instanceof AudioDownloadItem)) {
            FragmentActivity activity = getActivity();
            AppLibrary library = getLibrary();
            ReaderFileToFind fileToFind = (ReaderFileToFind)downloadItem.getFileToFind();
            if (library != null && activity != null) {
                AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
                String bookId = getCurrentBookId(library);
                boolean isCurrentBook = bookId.equals(fileToFind.getBook().getBookId());
                int chapterNum = getCurrentChapterNumber(library);
                boolean isCurrentChapter = chapterNum == audioDownloadItem.getChapterNumber();
                if (isCurrentBook && ( Book.isStoryBook(fileToFind.getBook()) || isCurrentChapter) ) {
                    // Posted to the UI thread, because the listener is not assumed to be called on
                    // it.
                    activity.runOnUiThread(() -> { processAudioFileAfterItIsFound(fileToFind); });
                }
            }
        }
    }


    private static String getCurrentBookId(AppLibrary library) {
        // An empty id keeps the equals check above false when no book is current.
        return (library.getCurrentBook() != null) ? library.getCurrentBook().getBookId() : "";
    }


    private static int getCurrentChapterNumber(AppLibrary library) {
        // With no current chapter, chapter 1 is assumed.
        return (library.getCurrentChapter() != null) ? library.getCurrentChapter().getChapterNumber() : 1;
    }


    private void buildAndShowDownloadProgressDialog(DownloadItem downloadItem) {
        MessageDialogInfo info = getMediaFileManager().buildDownloadDialogInfo(downloadItem);
        showProgressDialog(info);
    }



    /**
     * Downloads at once in automatic mode, otherwise asks first. Offline, it alerts and leaves the
     * toolbar paused. Without a context, nothing happens.
     */
    public void downloadAudioFileIfConnected(ReaderFileToFind fileToFind) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                boolean alwaysAutoDownload = isAutomaticDownload();
                if (alwaysAutoDownload) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                } else {
                    queryDownloadFile(fileToFind);
                }
            } else {
                alertMessage(getString("Audio_Download_Connect"));
                updateAudioToolbar(AudioState.PAUSED);
            }
        }
    }


    public void downloadVideoFileIfConnected(Video video) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                queryDownloadVideoFile(video);
            } else {
                alertMessage(getString("Audio_Download_Connect"));
            }
        }
    }


    private void queryDownloadFile(ReaderFileToFind fileToFind) {
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                } else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }
            // The preference is saved as soon as the box is toggled, whichever button is then
            // pressed.
            public void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean isSelected) {
                DownloadMode downloadMode = isSelected ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
                getDataManager().saveDownloadModePreference(downloadMode);
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.addCheckbox(getString("Audio_Download_Auto"));
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }


    private void queryDownloadVideoFile(Video video) {
        String title = getString("Video_Download_Title");
        String message = getString("Video_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadVideoFile(video);
                }
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }


    /**
     * Prefetches the next chapter's audio without a dialog. It skips when streaming is selected or
     * the file is already in external storage; a blank destination means it was not found.
     */
    private void downloadAudioForNextChapterInBackground() {
        if (hasContext() && FileManager.isConnectedToInternet(requireContext())) {
            BookChapter nextBookChapter = getNextChapter();
            if (nextBookChapter == null)
                return;
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(nextBookChapter);
            if (audioInfo != null) {
                AudioSource audioSource = getAudioSource(audioInfo);
                if (!getAppDefinition().isAudioStreamingSelected(audioSource)) {
                    String filename = audioInfo.getAudioFile().getFilename();
                    String destFilename = getMediaFileManager().getAudioFilenameFromExternalStorage(nextBookChapter.getBook(), audioSource, filename);
                    if (StringUtils.isBlank(destFilename)) {
                        AudioDownloadItem downloadItem = new AudioDownloadItem(nextBookChapter, audioInfo);
                        downloadFile(downloadItem, false);
                    }
                }
            }
        }
    }


    /**
     * Story books fetch the whole book's audio; other books fetch only the current chapter.
     */
    private void downloadAudioFilesForCurrentChapterOrBook(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        if (Book.isStoryBook(bookChapter.getBook()))
            downloadAudioFilesForCurrentBook(fileToFind);
        else
            downloadAudioFileForCurrentChapter(fileToFind);
    }


    private void downloadAudioFileForCurrentChapter(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
            // Attached so that doAfterFileDownloaded can hand the file to
            // processAudioFileAfterItIsFound.
            downloadItem.setFileToFind(fileToFind);
            downloadFile(downloadItem, true);
        }

    }


	/**
	 * Queues every audio and background-audio file of the book that owns the audio chapter as one
	 * download with one progress dialog.
	 */
	private void downloadAudioFilesForCurrentBook(ReaderFileToFind fileToFind)
	{
		BookChapter bookChapter = getBookChapterForAudio();
		Book book = bookChapter.getBook();
		BookCollection bc = getBookCollectionForPane1();
		DownloadItems downloadItems = new DownloadItems();

		// One AudioInfo can add two items: its main audio file and its background audio file.
		for (AudioInfo audioInfo : book.getAudioInfoList())
		{
			if (audioInfo.hasAudioFilename())
			{
				AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
				downloadItems.add(downloadItem);
			}

			if (audioInfo.hasBackgroundAudioFilename())
			{
				int chapterNumber = audioInfo.getChapterNumber();
				// Background audio is keyed by collection, book and the AudioInfo's own chapter
				// number, not by the current BookChapter.
				AudioDownloadItem downloadItem = new AudioDownloadItem(bc, book, chapterNumber, audioInfo.getBackgroundAudioFile());
				downloadItems.add(downloadItem);
			}
		}

		// An empty list means no dialog, no download and no change to the audio toolbar.
		if (!downloadItems.isEmpty()) {
			DownloadItem firstDownloadItem = downloadItems.getFirstItem();
			DownloadItem lastDownloadItem = downloadItems.getLastItem();
			// Only the last item in the batch carries fileToFind, so the follow-up lookup is
			// attached to the end of the batch; the first item only seeds the progress dialog.
			lastDownloadItem.setFileToFind(fileToFind);

			MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
				@Override
				public void onDownloadProgress(DownloadItem downloadItem) {
					updateProgressDialog(downloadItem.getRelativeProgress());
				}

				@Override
				public void onDownloadSuccessful(DownloadItem downloadItem) {
					doAfterFileDownloaded(downloadItem);
				}

				@Override
				public void onDownloadCancelled(DownloadItem downloadItem) {
					// Cancel and failure both leave the toolbar paused, so the play button is not
					// stuck in a loading state.
					removeProgressDialog();
					updateAudioToolbar(AudioState.PAUSED);
				}

				@Override
				public void onDownloadFailure(DownloadItem downloadItem) {
					removeProgressDialog();
					updateAudioToolbar(AudioState.PAUSED);
				}
			};

			// The group size is the number of queued items, so each item's relative progress is
			// measured against the whole batch (for example, 3 chapters with background audio give
			// 6 items).
			downloadItems.setProgressGroupSize(downloadItems.size());
			buildAndShowDownloadProgressDialog(firstDownloadItem);
			getMediaFileManager().downloadMediaFiles(downloadItems, mediaListener);
		}
	}


	private void downloadVideoFile(Video video)
	{
		VideoDownloadItem downloadItem = new VideoDownloadItem(video);
		downloadFile(downloadItem, true);
	}


	/**
	 * Called once a download path has been resolved; playback continues only if the item is for
	 * the chapter now on screen.
	 */
	protected void onFileFoundAfterFetchingDownloadPathFromFCBH(AudioDownloadItem audioDownloadItem)
	{
		Chapter currentChapter = getCurrentChapter();
		// Books are compared by reference, and a null current chapter counts as not current.
		boolean isCurrentChapter = (audioDownloadItem.getBook() == getCurrentBook() &&
				currentChapter != null &&
				audioDownloadItem.getChapterNumber() == currentChapter.getChapterNumber());

		if (isCurrentChapter) {
			// Clear the download flag before processing so the found file is not fetched again.
			setAudioDownloadNeeded(false);

			// The file to find is optional; null is passed on when the item has none.
			ReaderFileToFind fileToFind = (audioDownloadItem.hasFileToFind() ? (ReaderFileToFind) audioDownloadItem.getFileToFind() : null);
			processAudioFileAfterItIsFound(fileToFind);
		}
	}


	private boolean isBackgroundAudioFilePrepared()
	{
		return getConfig().isBackgroundAudioFilePrepared();
	}


	private void setBackgroundAudioFilePrepared(boolean value)
	{
		getConfig().setBackgroundAudioFilePrepared(value);
	}


	/**
	 * Duration is resolved in this order: stored total, then the player's value when an audio file
	 * is named, then a fixed 5000 when auto, then the configured duration. It returns 0 when there
	 * is no AudioInfo, or when a file is named but there is no player.
	 */
	private long getAudioDuration(Chapter chapter)
	{
		long result = 0;
		AudioInfo audioInfo = chapter.getAudioInfo();

		if (audioInfo != null)
		{
			result = audioInfo.getTotalDuration();

			if (result == 0)
			{
				if (audioInfo.hasAudioFilename())
				{
					AppMediaPlayer player = getPlayer();

					if (player != null) {
						result = player.getDuration();

						if (audioInfo.hasAudioFile())
						{
							// Store the player's value on the audio file so it is kept for later
							// use.
							audioInfo.getAudioFile().setDuration(result);
						}
					}
				}
				else if (audioInfo.isDurationAuto())
				{
					result = 5000;
				}
				else
				{
					result = audioInfo.getDuration();
				}
			}
		}

		return result;
	}


	/**
	 * Buttons appear left to right in the order they are added to the list: play, repeat, image,
	 * highlight, note, bookmark, then copy, share and overflow, which are always present.
	 */
	private void createSelectedTextToolbar(BookCollection bc)
	{
		mSelectedTextToolbar = createToolbarWithTopShadow("ui.bar.text-select");
		addToolbarToPage(mSelectedTextToolbar, isOverlayToolbars());
		List<ImageButton> buttons = new ArrayList<>();
		LinearLayout buttonsView = mSelectedTextToolbar.getButtonsView();

		String color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
		int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);

		if (hasFeature("text-select-play-audio")) {
			int resId = org.renvaren.app.android.common.R.drawable.ic_play_arrow_black_24;
			btnPlayFromSelection = createImageButton(resId, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnPlayFromSelection);
			btnPlayFromSelection.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playAudioFromSelectedText();
				}
			});

			// The repeat button is nested, so it only exists when the play feature is also on.
			if (hasFeature("audio-repeat-selection-button"))
			{
				resId = R.drawable.ic_play_repeat_black_24;
				btnPlaySelectionAndRepeat = createImageButton(resId, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
				buttons.add(btnPlaySelectionAndRepeat);
				btnPlaySelectionAndRepeat.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Set the repeat mode before starting playback so the selection repeats.
						getConfig().setAudioRepeatMode(AudioRepeatMode.REPEAT_SELECTION);
						playAndRepeatAudioFromSelectedText(null);
					}
				});
			}
		}

		if (hasFeature("text-on-image"))
		{
			btnTextOnImage = createImageButton(R.drawable.ic_image_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextOnImage);
			btnTextOnImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					drawSelectedTextOnImage();
				}
			});
		}

		if (hasFeature("annotation-highlights"))
		{
			btnTextHighlighter = createImageButton(R.drawable.ic_border_color_black_24dp, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextHighlighter);
			btnTextHighlighter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					highlightSelectedText();
				}
			});
		}
		if (hasFeature("annotation-notes"))
		{
			btnTextNote = createImageButton(R.drawable.ic_message_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextNote);
			btnTextNote.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addNoteToSelectedText();
				}
			});
		}
		if (hasFeature("annotation-bookmarks"))
		{
			btnTextBookmark = createImageButton(R.drawable.ic_bookmark_border_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextBookmark);
			btnTextBookmark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleBookmarkForSelectedText();
				}
			});
		}
		btnTextCopy = createImageButton(org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextCopy);
		btnTextCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				copySelectedText();
			}
		});
		btnTextShare = createImageButton(org.renvaren.app.android.common.R.drawable.ic_share_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextShare);
		btnTextShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareSelectedText();
			}
		});

		btnTextOverflow = createImageButton(org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextOverflow);
		btnTextOverflow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectedTextOverflowMenu();
			}
		});

		// Buttons are attached only after all have been created, which keeps the list order on
		// screen.
		for (ImageButton button : buttons) {
			buttonsView.addView(button);
		}
	}


	private void addToolbarToPage(ToolbarInfo ti, boolean isOverlay)
	{
		LinearLayout toolbar = ti.getToolbar();

		// Overlay toolbars sit on top of the content, pinned bottom centre in the frame; otherwise
		// they are stacked in the bottom toolbar column below the content.
		if (isOverlay)
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			toolbar.setLayoutParams(layoutParams);
			mLayoutFrame.addView(toolbar);
		}
		else
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			toolbar.setLayoutParams(layoutParams);
			LinearLayout bottomToolbars = getBottomToolbarsView();
			bottomToolbars.addView(toolbar);
		}
	}


	protected LinearLayout getBottomToolbarsView() {
		return (LinearLayout) getLayout().findViewById(R.id.bottomToolbars);
	}


	public LinearLayout getAudioSettingsPopupAnchorView() {
		return getBottomToolbarsView();
	}


	protected LinearLayout getLayout()
	{
		// The root view must be a LinearLayout or this cast throws.
		return (LinearLayout) mLayout;
	}


	private boolean isOverlayToolbars()
	{
		return isGeckoViewUsed();
	}


	/**
	 * Builds a vertical toolbar: a 4dp shadow strip above a button row of the bottom-toolbar
	 * height, with the row background taken from the style (white if unset).
	 */
	private ToolbarInfo createToolbarWithTopShadow(String styleName)
	{
		int btnToolbarHeight = getBottomButtonToolbarHeight();
		int paddingLR = dpToPixels(8);
		int paddingTB = dpToPixels(4);
		LinearLayout toolbar = new LinearLayout(getActivity());
		toolbar.setOrientation(LinearLayout.VERTICAL);

		View shadowView = new View(getActivity());
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(4));
		lp1.setMargins(0, 0, 0, 0);
		shadowView.setLayoutParams(lp1);
		shadowView.setPadding(0, 0, 0, 0);
		updateToolbarShadowColors(shadowView);
		toolbar.addView(shadowView);

		LinearLayout buttonsView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnToolbarHeight);
		lp2.setMargins(0, 0, 0, 0);
		buttonsView.setLayoutParams(lp2);
		buttonsView.setGravity(Gravity.CENTER);
		buttonsView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		toolbar.addView(buttonsView);
		String color = getConfig().getStylePropertyColorValue(styleName, "background-color");
		int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
		buttonsView.setBackgroundColor(bkColor);

		return new ToolbarInfo(toolbar, shadowView, buttonsView, styleName);
	}


	private void updateSelectedTextToolbarColors()
	{
		// Nothing to recolour until the text toolbar exists; a null highlighter toolbar is skipped
		// by updateToolbarBackgroundColor.
		if (mSelectedTextToolbar != null) {
			String color = getConfig().getStylePropertyColorValue("ui.bar.text-select", "background-color");
			int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
			updateToolbarBackgroundColor(mSelectedTextToolbar, bkColor);
			updateToolbarBackgroundColor(mHighlighterColorToolbar, bkColor);

			color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
			int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
			// Buttons whose feature is off are null and are skipped. The bookmark button is left
			// out here because updateBookmarkButton sets its icon and colour.
			updateImageButtonColor(btnPlayFromSelection, org.renvaren.app.android.common.R.drawable.ic_action_playback_play_black, iconColor);
			updateImageButtonColor(btnPlaySelectionAndRepeat, R.drawable.ic_play_repeat_black_24, iconColor);
			updateImageButtonColor(btnTextOnImage, R.drawable.ic_image_black_24, iconColor);
			updateImageButtonColor(btnTextHighlighter, R.drawable.ic_border_color_black_24dp, iconColor);
			updateImageButtonColor(btnTextNote, R.drawable.ic_message_black_24, iconColor);
			updateImageButtonColor(btnTextCopy, org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, iconColor);
			updateImageButtonColor(btnTextShare, org.renvaren.app.android.common.R.drawable.ic_share_black_24, iconColor);
			updateImageButtonColor(btnTextOverflow, org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24, iconColor);
		}
	}


	private void updateBookmarkButton(boolean bookmarkedAlready)
	{
		int resId = bookmarkedAlready ? R.drawable.ic_bookmark_black_24 : R.drawable.ic_bookmark_border_black_24;
		// A fixed colour marks a bookmarked selection instead of the themed icon colour.
		int color = bookmarkedAlready ? Color.parseColor("#B20000") : Color.GRAY;
		updateImageButtonColor(btnTextBookmark, resId, color);
	}


	private void updateImageButtonColor(AppCompatImageButton imgButton, int resId, int color)
	{
		if (imgButton != null) {
			// If the drawable cannot be loaded, the button keeps its current image.
			Drawable btnImage = ResourcesCompat.getDrawable(getResources(), resId, null);

			if (btnImage != null)
			{
				Drawable coloredImage = GraphicsUtils.setTint(btnImage, color);
				imgButton.setImageDrawable(coloredImage);
			}
		}
	}


	/**
	 * Builds the pen colour row on first use. It shares the text-select style so both toolbars
	 * match.
	 */
	private void createHighlighterColorToolbar() {
		mHighlighterColorToolbar = createToolbarWithTopShadow("ui.bar.text-select");
		addToolbarToPage(mHighlighterColorToolbar, isOverlayToolbars());
		LinearLayout buttonsView = mHighlighterColorToolbar.getButtonsView();
		Styles highlighterStyles = getHighlighterStyles();

		int buttonSpacing = dpToPixels(4);
		int buttonPadding = dpToPixels(4);
		// Worked example at density 1 on a 360px screen: 360 - 16 - 12 - 10 = 322. With 4 pen
		// styles there are 5 buttons, so 322 / 5 = 64, minus 2 × 4 margin = 56px per button.
		int useableWidth = getScreenFullWidth() - dpToPixels(16) - 12 - dpToPixels(10);
		// one button per highlighter style plus one for removing the highlight
		int btnWidth = (useableWidth / (highlighterStyles.size() + 1)) - (buttonSpacing * 2);
		int btnHeight = dpToPixels(36);

		for (Style style : highlighterStyles) {
			ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
			addHighlighterColorButton(buttonsView, btn, style.getName());
		}
		// The extra button has no style name and removes highlighting.
		ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
		addHighlighterColorButton(buttonsView, btn, "");
	}


	private ButtonView buildButton(int width, int height, int buttonSpacing, int buttonPadding) {
		ButtonView btn = new ButtonView(getActivity());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		layout.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
		btn.setLayoutParams(layout);
		btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		btn.setSingleLine();
		btn.setGravity(Gravity.CENTER);
		return btn;
	}


	@SuppressLint("NewApi")
	private void addHighlighterColorButton(LinearLayout rowView, ButtonView btn, String styleName) {
		String currentTheme = getConfig().getCurrentColorTheme();
		String color;
		if (StringUtils.isNotBlank(styleName)) {
			color = getConfig().getStylePropertyColorValue(styleName, "background-color", currentTheme);
		} else {
			color = "#FFFFFF";
		}
		GradientDrawable gd = new GradientDrawable();
		// The style value must be a colour string that Color.parseColor accepts, or this throws.
		gd.setColor(Color.parseColor(color));
		gd.setCornerRadius(5);
		// On dark themes the outline is white and otherwise grey, so the white remove button still
		// shows an edge.
		int strokeColor = CommonDefaultColors.isDarkColorTheme(currentTheme) ? Color.WHITE : Color.GRAY;
		int strokeWidth = 1; // in pixels
		gd.setStroke(strokeWidth, strokeColor);
		GraphicsUtils.setBackgroundDrawable(btn, gd);
		// The tag must stay an Integer: the click handler unboxes it with an int cast.
		btn.setTag(StringUtils.getIntFromString(styleName));
		rowView.addView(btn);
		addListenerToHighlighterColorButton(btn);
	}


	private void addListenerToHighlighterColorButton(ButtonView btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView btn = (TextView) v;
				int highlighterPenIndex = (int) btn.getTag();
				// Tags above zero select a pen; any other value removes highlighting.
				// mSelectedTextListener must be set before any of these buttons is tapped.
				if (highlighterPenIndex > 0) {
					mSelectedTextListener.onHighlightSelectedText(highlighterPenIndex);
				}
				else {
					mSelectedTextListener.onRemoveHighlightingFromSelectedText();
				}
				// Both paths close the selection tools afterwards.
				hideSelectedTextTools();
			}
		});
	}


	private Styles getHighlighterStyles() {
		Styles styles = new Styles();
		for (Style style: getConfig().getStyles()) {
			// Only named variants such as div.hlp plus a suffix count as pens; the bare div.hlp
			// style is excluded. Config order sets the button order.
			if (style.getName().startsWith("div.hlp") && !style.getName().equals("div.hlp")) {
				styles.add(style);
			}
		}
		return styles;
	}


	/**
	 * Each selected-text action does nothing when no chapter fragment holds the selection.
	 */
	private void toggleBookmarkForSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.toggleBookmarkForSelectedText();
		}
	}


	private void copySelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.copySelectedText();
		}
	}


	public void copyLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.copyLongPressSelectedText();
		}
	}


	public void searchLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.searchLongPressSelectedText();
		}
	}


	public void shareLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.shareLongPressSelectedText();
		}
	}


	public void drawLongPressSelectedTextOnImage() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.drawLongPressSelectedTextOnImage();
		}
	}


	private void highlightSelectedText() {
		// Built lazily on the first highlight, then recoloured so it matches the current theme.
		if (mHighlighterColorToolbar == null) {
			createHighlighterColorToolbar();
			updateSelectedTextToolbarColors();
		}
		// The pen row replaces the text toolbar rather than stacking above it.
		hideToolbar(mSelectedTextToolbar);
		showToolbar(mHighlighterColorToolbar);
	}


	private void showToolbar(ToolbarInfo ti)
	{
		if (ti != null)
		{
			ti.getToolbar().setVisibility(View.VISIBLE);
			// Visibility changes alter the space the toolbar takes, so insets are reapplied.
			requestApplyInsetsToLayout();
		}
	}


	private void hideToolbar(ToolbarInfo ti)
	{
		if (ti != null)
		{
			ti.getToolbar().setVisibility(View.GONE);
			requestApplyInsetsToLayout();
		}
	}


	private void updateToolbarBackgroundColor(ToolbarInfo ti, int color)
	{
		if (ti != null) {
			ti.getToolbar().setBackgroundColor(color);
			ti.getButtonsView().setBackgroundColor(color);
			updateToolbarShadowColors(ti.getShadowView());
		}
	}


	private void playAudioFromSelectedText()
	{
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			Reference ref = fragment.getReferenceFromSelectedItems();
			// Only the first verse of the selection is used. The selection is cleared before audio
			// starts, and the tools are hidden even when there is no reference.
			String verseNumber = (ref != null ? Integer.toString(ref.getFromVerse()) : null);
			fragment.clearSelectedText();
			if (verseNumber != null) {
				selectVerseForAudio(verseNumber, true);
			}
		}
		hideSelectedTextTools();
	}


    /**
     * With null, the stored items are built from the chapter's current selection. Otherwise the
     * given items are stored and also copied into the chapter's selection so both agree. Playback
     * starts even when no chapter fragment exists, and the stored items are then left as they
     * were.
     */
    private void playAndRepeatAudioFromSelectedText(SelectedTextItems selectedTextItems)
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
        {
            if (selectedTextItems == null)
                mSelectedTextItemsForAudioRepeat = new SelectedTextItems(chapterFragment.getSelectedTextItems());
            else
            {
                mSelectedTextItemsForAudioRepeat = selectedTextItems;
                chapterFragment.getSelectedTextItems().copyFrom(selectedTextItems);
            }
        }
        playAudioFromSelectedText();
    }


    public void shareAudioFromSelectedText() {
        if (canDecodeCurrentAudioFile())
        {
            PermissionManager pm = getPermissionManager();
            // 207 tags the audio-share permission request and 208 the video one. When permission
            // is not yet granted, sharing stops here.
            boolean canContinue = pm.checkOrRequestWriteStoragePermission(207);
            if (canContinue)
                shareMediaFromSelectedText(1);
        }
    }

    public void shareVideoFromSelectedText() {
        if (canDecodeCurrentAudioFile())
        {
            PermissionManager pm = getPermissionManager();
            boolean canContinue = pm.checkOrRequestWriteStoragePermission(208);
            if (canContinue)
                shareMediaFromSelectedText(2);
        }
    }


    /**
     * Returns true unless the chapter's audio is WebM and the device cannot decode it. It is also
     * true when there is no audio info or file. The user is alerted only on a false result.
     */
    private boolean canDecodeCurrentAudioFile() {
        boolean result = true;
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null && audioInfo.hasAudioFile())
        {
            FileType fileType = audioInfo.getAudioFile().getFileType();
            if (fileType == FileType.MEDIA_WEBM)
            {
                result = MediaComposer.canDecodeWebMAudio();
                if (!result)
                    alertMessage(getString("Message_Feature_Not_Supported_On_Device"));
            }

        }
        return result;
    }


    // action: 1 = share audio, 2 = share video
    private void shareMediaFromSelectedText(int action) {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
        {
            // Only video shows a progress dialog here. Audio extraction needs none.
            if (action == 2)
                buildProgressDialogForShareMedia(action);
            // The reference must be read before clearSelectedText, which empties the selected
            // items it is built from.
            Reference reference = chapterFragment.getReferenceFromSelectedItems();
            chapterFragment.clearSelectedText();
            findAudioFileBeforeAction(reference, action);
        }
        // The toolbar is hidden even when no chapter fragment is found.
        hideSelectedTextTools();
    }


    /**
     * Builds an indeterminate progress dialog whose only button is Cancel. An action other than 1
     * or 2 leaves title and message empty.
     */
    private void buildProgressDialogForShareMedia(int action) {
        String title = "";
        String message = "";
        switch (action)
        {
            case 1:
                title = getString("Share_Audio");
                message = getString("Audio_Creating_Audio");
                break;
            case 2:
                title = getString("Share_Video");
                message = getString("Video_Creating_Video");
                break;
        }
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setProgressBarType(ProgressBarType.INDETERMINATE);
        info.setButtons(EnumSet.of(ButtonType.CANCEL));
        MessageDialogListener listener = new MessageDialogListener()
        {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.CANCEL)
                    cancelShareMedia();
            }
        };
        info.setListener(listener);
        showProgressDialog(info);
    }


    /**
     * Removes the dialog first and then stops any running composition. The manager may be null.
     */
    private void cancelShareMedia() {
        removeProgressDialog();
        MediaFileManager mediaFileManager = getMediaFileManager();
        if (mediaFileManager != null)
            mediaFileManager.cancelMediaComposer();
    }


    @Override
    protected void removeProgressDialog() {
        super.removeProgressDialog();
    }


    /**
     * Uses the pane-1 chapter because audio always comes from pane 1. Extraction runs only once
     * the listener reports a found file.
     */
    private void findAudioFileBeforeAction(Reference reference, int action) {
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();

        SearchForFileListener searchFileListener = new AudioFileSearchListener(this, reference, chapter, action);
        findAudioFile(chapter.getAudioInfo(), searchFileListener);
    }


    /**
     * For action 1 the extracted audio is the shared file. For action 2 it is only the input to
     * the video, so the progress dialog stays open until the video finishes. Any failure just
     * removes the dialog.
     */
    final void extractAudioFileBeforeAction(Reference reference, Chapter chapter, String srcFilename, int action) {
        String srcAudioFilename = srcFilename;
        final String destAudioFilename = getDestAudioFilename(reference, action);
        MediaResponseHandler handler = new MediaResponseHandler()
        {
            @Override
            public void onSuccess(String message) {
                switch (action)
                {
                    case 1:
                        removeProgressDialog();
                        shareAudioFile(destAudioFilename, reference);
                        break;
                    case 2:
                        createAndShareVideo(reference, destAudioFilename);
                        break;
                }
            }

            @Override
            public void onProgress(String message, int progress) {

            }

            @Override
            public void onFailure(String message) {
                removeProgressDialog();
            }
        };
        // A content URI has no file path, so it is first copied into the cache folder. The folder
        // is cleared beforehand so earlier copies do not pile up.
        if (srcFilename.startsWith("content://")) {
            Uri contentUri = Uri.parse(srcFilename);
            getFileManager().clearCacheFolder();
            srcAudioFilename = getFileManager().copyFileToCacheFolder(contentUri);
        }
        getMediaFileManager().extractAudioFile(reference, chapter.getAudioInfo(), srcAudioFilename, destAudioFilename,
                handler, true);
    }


    @NonNull
    private String getDestAudioFilename(Reference reference, int action) {
        String audioFilename;
        String ext = "m4a";
        audioFilename = "";
        switch (action)
        {
            case 1:
                audioFilename = getOutputMediaFilename(reference, ext);
                break;
            case 2:
                String tempFolder = getMediaFileManager().getTempFolder("audio");
                audioFilename = FileUtils.fileSep(tempFolder, "output." + ext);
                break;
        }
        return audioFilename;
    }


    /**
     * The chapter is looked up by the reference's chapter number in the pane-1 book. This way the
     * video matches the reference rather than whichever chapter is current.
     */
    private void createAndShareVideo(Reference reference, final String audioFilename) {
        final String videoFilename = getOutputMediaFilename(reference, "mp4");
        final Reference ref = reference;

        MediaResponseHandler handler = new MediaResponseHandler()
        {
            @Override
            public void onSuccess(String message) {
                removeProgressDialog();
                shareVideoFile(videoFilename, ref);
            }

            @Override
            public void onProgress(String message, int progress) {
                Log.d("Video", message + " " + progress);
            }

            @Override
            public void onFailure(String message) {
                removeProgressDialog();
            }
        };
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getBook().getChapter(reference.getChapterNumber());
        getMediaFileManager().makeMultipleImageVideo(reference, chapter, audioFilename, videoFilename, handler);
    }


    private void shareAudioFile(String audioFilename, Reference reference) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        trackShareContent("audio", reference);
        // Under scoped storage, the file is copied into the media store in a folder named after
        // the app. The temp file is then deleted and the returned URI is shared. Otherwise the
        // file path is shared directly.
        if (FileManager.isUsingScopedStorage()) {
            String audioFileExt = StringUtils.getFilenameExt(audioFilename);
            // Keeps the source extension, e.g. "m4a" gives "<base>.m4a".
            String destFilename = getOutputMediaFilenameBase(reference) + "." + audioFileExt;
            // move audioFile into media store
            String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
            String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
            Uri audioUri = getFileManager().copyFileToMediaStore(audioFilename, destFolder, destFilename);
            FileUtils.deleteFile(audioFilename);
            mgr.shareAudioUri(getString("Share_Audio"), audioUri);
        }
        else
        {
            mgr.shareAudio(getString("Share_Audio"), audioFilename);
        }
    }


    private void shareVideoFile(String videoFilename, Reference reference) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        trackShareContent("text-video", reference);
        // Only video shares carry a deep link to the reference.
        String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);
        if (FileManager.isUsingScopedStorage()) {
            String destFilename = getOutputMediaFilenameBase(reference) + ".mp4";
            String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
            String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
            Uri videoUri = getFileManager().copyFileToMediaStore(videoFilename, destFolder, destFilename);
            FileUtils.deleteFile(videoFilename);
            mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
        }
        else
        {
            mgr.shareVideo(getString("Share_Video"), videoFilename, deepLink);
        }
    }


    private void addNoteToSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.addNoteToSelectedText();
    }


    /**
     * With audio timings, a popup offers text (100), audio (101) and video (102), each only if its
     * feature is enabled. Without timings, text is shared directly, and only when
     * "bc-allow-share-text" is set.
     */
    private void shareSelectedText()
    {
        BookCollection bc = getBookCollectionForSelectedText();
        Features bcFeatures = bc.getFeatures();
        BookChapter bookChapter = getBookChapterForSelectedText();
        Chapter chapter = bookChapter.getChapter();
        boolean hasAudioTimings = chapter != null && chapter.hasAudioTimings();
        if (hasAudioTimings)
        {
            PopupMenuItems menuItems = new PopupMenuItems();
            if (bcFeatures.hasFeature("bc-allow-share-text"))
            {
                WritingSystem lang = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
                // The text-share icon follows the interface language direction. A null language
                // counts as left-to-right.
                boolean isRTL = lang != null && lang.getTextDirection().isRTL();
                int imgResId = isRTL ? R.drawable.ic_format_align_right_black_24 :
                        R.drawable.ic_format_align_left_black_24;
                menuItems.add(100, imgResId, getString("Share_Text"));
            }
            if (bcFeatures.hasFeature("bc-allow-share-audio"))
                menuItems.add(101, org.renvaren.app.android.common.R.drawable.ic_volume_up_black_24, getString("Share_Audio"));
            if (bcFeatures.hasFeature("bc-allow-share-video"))
                menuItems.add(102, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Share_Video"));
            PopupManager popupManager = new PopupManager((CommonBaseActivity) getActivity(), getLibrary());
            popupManager.setActionBarHeight(getActionBarHeight());
            popupManager.setStatusBarHeight(getStatusBarHeight());
            popupManager.showPopupMenu(menuItems, 0, getBottomToolbarsView(), true);
        }
        else if (bcFeatures.hasFeature("bc-allow-share-text"))
        {
            ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
            if (chapterFragment != null)
                chapterFragment.shareSelectedText();
        }
    }


    /**
     * Ids match those added in shareSelectedText (100 to 102) and showSelectedTextOverflowMenu
     * (103).
     */
    public void onPopupMenuItemClick(int menuId) {
        switch (menuId)
        {
            case 103:
                showCompareVersions();
                break;
            case 100:
                ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
                if (chapterFragment != null)
                    chapterFragment.shareSelectedText();
                break;
            case 101:
                shareAudioFromSelectedText();
                break;
            case 102:
                shareVideoFromSelectedText();
                break;
        }
    }


    private void showSelectedTextOverflowMenu()
    {
        // This is the same condition that makes the overflow button visible in
        // updateSelectedTextToolbarButtons.
        if (hasFeature("compare-versions") && (getLibrary().getBookCollections().size() > 1)
                && btnTextOverflow != null)
        {
            PopupMenuItems menuItems = new PopupMenuItems();
            menuItems.add(103, R.drawable.ic_compare_versions_black_24, getString("Menu_Compare_Versions"));
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null)
            {
                PopupManager popupManager = activity.getPopupManager();
                popupManager.showPopupMenu(menuItems, 0, getAudioSettingsPopupAnchorView(), true);
            }
        }
    }


    private void showCompareVersions()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        // Nothing is shown unless there is a selection that yields a reference.
        if (chapterFragment != null && chapterFragment.hasSelectedTextItems())
        {
            Reference reference = chapterFragment.getReferenceFromSelectedItems();
            if (reference != null)
            {
                ArrayList<String> selectedItemIds = new ArrayList<>();
                for (SelectedTextItem selectedTextItem : chapterFragment.getSelectedTextItems())
                    selectedItemIds.add(selectedTextItem.getId());
                MainActivity activity = ((MainActivity)getActivity());
                if (activity != null)
                    activity.showCompareVersions(reference.getBookId(), reference.getChapterNumber(), selectedItemIds);
            }
        }
    }


    private void drawSelectedTextOnImage()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.drawSelectedTextOnImage();
    }


    /**
     * The toolbar is created on the first call, so bc only matters then. Returns false, leaving
     * the other toolbars unchanged, when no button would be visible.
     */
    public boolean showSelectedTextTools(BookCollection bc, boolean bookmarkedAlready) {
        boolean result = false;
        if (mSelectedTextToolbar == null)
            createSelectedTextToolbar(bc);
        updateSelectedTextToolbarButtons(bookmarkedAlready);
        if (mSelectedTextToolbar.hasVisibleButton())
        {
            // The other bottom bars are hidden before the selected-text toolbar is shown, so they
            // never appear together.
            hideAudioToolbar();
            hideToolbar(mHighlighterColorToolbar);

            hideBottomNavigationToolbar();
            hideBottomToolbarShadow();

            showToolbar(mSelectedTextToolbar);
            result = true;
        }
        return result;
    }


    private void updateSelectedTextToolbarButtons(boolean bookmarkedAlready) {
        updateBookmarkButton(bookmarkedAlready);
        if (btnPlayFromSelection != null)
        {
            BookChapter bookChapter = getBookChapterForSelectedText();
            Chapter chapter = bookChapter.getChapter();
            // Both play buttons appear only when the chapter has audio timings. A null chapter
            // counts as having none.
            boolean hasAudioTimings = chapter != null && chapter.hasAudioTimings();
            btnPlayFromSelection.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
            if (btnPlaySelectionAndRepeat != null)
                btnPlaySelectionAndRepeat.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
        }

        BookCollection bc = getBookCollectionForSelectedText();
        Features bcFeatures = bc.getFeatures();
        int paneIndex = getLibrary().getPaneIndexFromBookCollection(bc);
        // Highlight, bookmark and note buttons appear only on the pane's main tab (index 0).
        boolean isMainTab = getCurrentBookTabIndex(paneIndex) == 0;
        if (btnTextHighlighter != null)
            btnTextHighlighter.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextBookmark != null)
            btnTextBookmark.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextNote != null)
            btnTextNote.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextOnImage != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-text-on-image");
            btnTextOnImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextCopy != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-copy-text");
            btnTextCopy.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextShare != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-share-text");
            btnTextShare.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextOverflow != null)
        {
            boolean hasComparison = hasFeature("compare-versions") && (getLibrary().getBookCollections().size() > 1);
            btnTextOverflow.setVisibility(hasComparison ? View.VISIBLE : View.GONE);
        }
        updateSelectedTextToolbarColors();
    }


    private BookChapter getBookChapterAccordingToCurrentTab(BookCollection bc) {
        return getLibrary().getBookChapterAccordingToCurrentTab(bc, getBook());
    }


    /**
     * Audio is always taken from pane 1, even when the selection is in pane 2.
     */
    private BookChapter getBookChapterForAudio() {

        return getLibrary().getBookChapterForPane1();
    }


    private BookChapter getBookChapterForSelectedText() {
        BookCollection bc = getBookCollectionForSelectedText();
        return getBookChapterAccordingToCurrentTab(bc);
    }


    public void hideSelectedTextTools()
    {
        hideToolbar(mHighlighterColorToolbar);
        hideToolbar(mSelectedTextToolbar);
        // The audio toolbar comes back only when the action bar is visible. In full screen it
        // stays hidden.
        boolean isFullScreen = !isActionBarVisible();
        if (!isFullScreen)
            updateAudioToolbar();
    }


    public void clearSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.clearSelectedText();
    }


    public void highlightSelectedText(int colorIndex)
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.highlightSelectedText(colorIndex);
    }


    public void removeHighlightingFromSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.removeHighlightingFromSelectedText();
    }


    private ChapterFragment getChapterFragmentForSelectedText() {
        return getCurrentChapterFragmentInPager(mSelectedTextPaneIndex);
    }


    public BookCollection getBookCollectionForSelectedText() {
        return (mSelectedTextPaneIndex > 0) ? getBookCollectionForPane2() : getBookCollectionForPane1();
    }


    public void setSelectedTextPaneIndex(int paneIndex)
    {
        // The selection must be cleared before the index changes, because clearSelectedText acts
        // on the pane at the current index. Reversing the order would leave the old pane's text
        // selected.
        if (mSelectedTextPaneIndex != paneIndex)
        {
            clearSelectedText();
            mSelectedTextPaneIndex = paneIndex;
        }
    }
}
