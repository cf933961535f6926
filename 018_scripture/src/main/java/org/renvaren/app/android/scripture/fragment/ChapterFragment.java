/*
 * Shows one page of a book (a chapter, book introduction, quiz question, AI assistant page or
 * Bloom book) in a web viewer for one pane, with an optional top image that can pan and zoom.
 * newInstance stores the book, page and pane in the arguments; onCreateView reads them back and
 * builds the viewer; displayPageInViewer then asks a DisplayWriter for HTML and loads it. When
 * loading finishes, the page for the current chapter scrolls to or highlights the current verse.
 * Injected JavaScript reports element positions back through handleCallToJavaScriptInterface into
 * mVersePositions and mSectionHeadingPositions. Those positions, with mScale and mScrollY, turn
 * viewer scroll offsets into verse positions, which are passed to the host activity so the other
 * pane can follow. Links in the page come back as URLs and are routed by prefix in
 * handleLinkPressedInViewer.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.MathUtils;
import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.audio.MediaFileFinder;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.AnnotationsManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.audio.AudioFileSearchTask;
import org.renvaren.app.android.scripture.audio.OnAudioEventListener;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.renvaren.app.android.scripture.layout.LayoutFragment;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.config.TabContentType;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.misc.ElementPosition;
import org.renvaren.app.lib.scripture.misc.ElementPositions;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Serves as the gesture listener for the viewer's GestureDetector and as the transition listener
 * for the panning top image. The host activity must implement the nine callback interfaces cast in
 * onAttach.
 */
public class ChapterFragment extends BaseFragment
        implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {
    /**
     * Chapter currently rendered, refreshed by displayPageInViewer from the page index. It is null
     * on an introduction page or before the first display. Selection, bookmark and highlighting
     * methods read it directly, so they need a page to have been displayed.
     */
    private Chapter mChapter = null;
    private String mBookId = "";
    private String mBookCollectionId = "";
    /**
     * Pager position of this page within the book, -1 until onCreateView reads it. When the book
     * has an introduction, that introduction takes index 0, and right-to-left collections count
     * from the other end (see getChapter).
     */
    private int mPageIndex = -1;
    private View mLayout;
    private CustomImageView mTopImage = null;
    private CustomKenBurnsView mKbvImage = null;
    private WebViewer mWebViewer;
    private TextView mLayoutConfigButton = null;
    private UsfmEditor mEditor;
    private PopupWindow mPopupWindow;
    /**
     * Writer that produced the last chapter or introduction HTML. Copy, share and draw-on-image
     * reuse it to extract the selected text, so they depend on a page having been rendered.
     */
    private DisplayWriter mWriter;
    /**
     * Viewer zoom factor, captured whenever positions are refreshed or a scroll is requested.
     * JavaScript reports positions in unscaled document units, and multiplying by this factor
     * gives viewer scroll pixels. It stays 0 until first captured, and position lookups return
     * nothing while it is 0.
     */
    private float mScale;

    /**
     * Scroll modes for highlightElement. The chosen mode is kept in mScrollType, and
     * jsiScrollToYPos reads it later: SCROLL_ALWAYS forces an animated scroll whatever the
     * distance.
     */
    public static final int DO_NOT_SCROLL = 0;
    public static final int SCROLL_IF_NEAR = 1;
    public static final int SCROLL_ALWAYS = 2;
    public static final boolean CHANGE_COLOR = true;
    /**
     * Body font size in pixels last pushed into the page. Starting at 0 makes the first
     * changeFontSize call apply. displayPageInViewer resets it from the config each time a page is
     * rendered.
     */
    private int mFontSize = 0;
    private int mLineHeight = 0;
    /**
     * Time of the last font step applied by pinch zoom. ScaleListener uses it to allow at most one
     * step every 100 ms.
     */
    private long mPrevTime = 0;
    private int mScrollType = DO_NOT_SCROLL;
    /**
     * Set after every link press so that the single-tap confirmation from the same touch is not
     * also reported to the host as a screen tap.
     */
    private boolean mIgnoreNextTouch = false;
    /**
     * Vertical positions in unscaled document units, filled asynchronously by JavaScript
     * callbacks. Section headings are keyed "s1", "s2" and so on. Verse divs are keyed by their
     * leading verse number, and other ids are stored as they are.
     */
    private ElementPositions mSectionHeadingPositions;
    private ElementPositions mVersePositions;
    /**
     * The first two flags are set when font size or line height reflows the page, so positions are
     * re-measured before the next use. mUpdatingVersePositions is true from the request until
     * finishedUpdatingVersePositions arrives; while it is true the list is partial, and every
     * reader skips it.
     */
    private boolean mNeedToUpdateSectionPositions = false;
    private boolean mNeedToUpdateVersePositions = false;
    private boolean mUpdatingVersePositions = false;
    private Typeface mEditorTypeface;
    /**
     * Element id whose scroll was requested before the content finished loading. mRunnable retries
     * it every 100 ms, and onReadyToScroll also retries it. It is cleared once the scroll
     * JavaScript is issued.
     */
    private String mWaitingToScrollId = null;
    /**
     * Height in pixels covered by audio controls at the bottom of the viewer. It is subtracted
     * wherever the visible viewer height matters.
     */
    private int mAudioControlsHeight = 0;
    /**
     * Verse id restored from saved state. When the page finishes loading it takes priority over
     * the library's current verse.
     */
    private String mSavedPositionId = null;
    private Runnable mRunnable;
    private Runnable mRunnableHideSelectedTextTools;
    /**
     * Last known viewer scroll offset in scaled pixels. 0 means the page is at the top, and then
     * no position is saved or reported as a verse.
     */
    private int mScrollY = 0;
    /**
     * Time of the last touch on the viewer. Scroll events within one second of it count as the
     * user's own scrolling and are passed to the other pane; other scroll events are not.
     */
    private long mLastGestureTime = 0;
    /**
     * When true, displayPageInViewer clears the viewer instead of rendering. The value survives
     * recreation through saved state.
     */
    private boolean mTextHidden = false;
    private SelectedTextItems mSelectedTextItems;
    /**
     * Question number starting at 1. 0 means not yet started, and getCurrentQuizQuestion turns it
     * into 1.
     */
    private int mCurrentQuizQuestionNumber = 0;
    private Video mCurrentVideo;
    /**
     * Turned off briefly while JavaScript changes the page layout, so that the scroll events this
     * causes are not passed on.
     */
    private boolean mOnScrollEventHandlerEnabled = true;

    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleDetector = null;

    private OnScreenTapListener mScreenTapCallback = null;
    private OnPageLoadedListener mPageLoadedCallback = null;
    private OnFontSizeChangedListener mFontSizeChangedCallback = null;
    private OnScrollPositionChangedListener mScrollCallback = null;
    private LinkListener mPopupLinkCallback = null;
    private OnVerseSelectedListener mVerseSelectCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private LayoutFragment.OnLayoutListener mLayoutListener = null;
    private OnSelectedTextListener mSelectedTextListener = null;
    /**
     * yTop and yBottom strings from the last jsiScrollToYPos call. A call that repeats both values
     * is ignored.
     */
    private String mPreviousYTop;
    private String mPreviousYBottom;
    /**
     * Viewer scroll offset at the last reported user scroll. It is sent as the previous offset
     * with the next report.
     */
    private int mViewerScrollY = 0;
    /**
     * Turned off while a locked quiz shows its keypad, so quick taps on the keys do not become a
     * screen double-tap.
     */
    private boolean mDoubleTapEnabled = true;
    /**
     * Created on first use by getPopupManager.
     */
    private PopupManager mPopupManager;

    /**
     * Action codes passed into the page's retrieveSelectedText script and returned with the
     * selected text to jsiRetrievedSelectedText.
     */
    private static final int ACTION_COPY_TEXT = 1;
    private static final int ACTION_SHARE_TEXT = 2;
    private static final int ACTION_DRAW_TEXT_ON_IMAGE = 3;
    private static final int ACTION_SEARCH_TEXT = 4;
    private static final boolean DEBUG_WRITE_HTML_TO_DOWNLOAD_FOLDER = false;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_CURRENT_POSITION_ID = "state-current-position-id";
    private static final String STATE_TEXT_HIDDEN = "state-text-hidden";
    private static final String STATE_CURRENT_QUIZ_QUESTION = "state-current-quiz-question";
    /**
     * Handler on the main looper. Scroll retries, AI responses, quiz delays and the scroll-handler
     * re-enable are posted here, so they all run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /* Factory */

    public static ChapterFragment newInstance(String bookId, String bookCollectionId, int pageIndex, int paneIndex) {
        // Instantiate a new fragment.
        ChapterFragment f = new ChapterFragment();

        // Save the parameters.
        Bundle args = new Bundle();
        // Random id that readFragmentId reads back in onCreateView. The remaining keys must match
        // the names read there.
        args.putInt("fragment-id", getRandomFragmentId());
        args.putString("book-id", bookId);
        args.putString("book-collection-id", bookCollectionId);
        args.putInt("page-index", pageIndex);
        args.putInt("pane-index", paneIndex);
        f.setArguments(args);

        return f;
    }

    /* Overridden Methods */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load the library if required.

        loadLibraryIfRequired();

        // Get the reference ID and pane index from the arguments.

        Bundle args = getArguments();
        // Without arguments, the book and collection ids stay empty and the page index keeps -1.
        if (args != null) {
            mBookId = args.getString("book-id");
            mBookCollectionId = args.getString("book-collection-id");
            // A missing page index reads as 0 here, not the field's initial -1.
            mPageIndex = args.getInt("page-index", 0);
            int paneIndex = args.getInt("pane-index", 0);
            setPaneIndex(paneIndex);
        }
        readFragmentId();
        log("onCreateView " + args);

        // Created before any page is displayed, because the link and selection handlers add to it
        // without a null check.
        mSelectedTextItems = new SelectedTextItems();
        // Restores the reading position, hidden-text flag and quiz progress saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mSavedPositionId = savedInstanceState.getString(STATE_CURRENT_POSITION_ID);
            mTextHidden = savedInstanceState.getBoolean(STATE_TEXT_HIDDEN);
            mCurrentQuizQuestionNumber = savedInstanceState.getInt(STATE_CURRENT_QUIZ_QUESTION, 0);
        }

        // Set the layout.

        mLayout = inflater.inflate(R.layout.fragment_chapter, container, false);

        // Show the chapter view.

        if (isLibraryLoaded()) {
            // The viewer is built only when the library is already loaded; otherwise the inflated
            // layout stays empty.
            initChapterViewer();
        }

        // Create a runnable to use in scrolling.

        mRunnable = new Runnable() {
            public void run() {
                scrollToElement(mWaitingToScrollId);
            }
        };

        // Create a runnable to use in hiding the selected text tools.

        mRunnableHideSelectedTextTools = new Runnable() {
            public void run() {
                hideSelectedTextTools();
            }
        };

        // Return the layout.

        return mLayout;
    }

    /**
     * Only story books are rebuilt, because for them slideshow mode, and therefore whether a web
     * viewer exists at all, depends on orientation (see isSlideshowMode).
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("Configuration", "Configuration changed");
        Book book = getBook();
        if (Book.isStoryBook(book)) {
            initChapterViewer();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the viewer before the base class tears the view down.
        releaseWebViewer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Nulls the field after release, so hasViewer returns false and runJavaScript and the other
     * viewer calls become no-ops.
     */
    public void releaseWebViewer() {
        if (mWebViewer != null) {
            mWebViewer.release();
            mWebViewer = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the verse position first, then the hidden-text flag and quiz question.
        saveVersePosition(outState);
        outState.putBoolean(STATE_TEXT_HIDDEN, isTextHidden());
        outState.putInt(STATE_CURRENT_QUIZ_QUESTION, mCurrentQuizQuestionNumber);
    }

    /**
     * Stores a position only when the page has been scrolled; at the top nothing is stored, and a
     * restored page falls back to the library's current verse.
     */
    private void saveVersePosition(Bundle outState) {
        if (mScrollY > 0) {
            String elementId = getNearestElementId(true);
            if (StringUtils.isNotBlank(elementId)) {
                outState.putString(STATE_CURRENT_POSITION_ID, elementId);
                log("Save position: " + elementId);
            }
        }
    }

    /**
     * Turns the scaled scroll offset into document units and looks up the nearest element 10 units
     * above it. For example, mScrollY 1500 at scale 1.5 gives 1000, so the lookup uses 990. It
     * returns null while the scale or positions are not ready.
     */
    private String getNearestElementId(boolean versesOnly) {
        String elementId = null;
        if ((mScale > 0) && (mVersePositions != null) && (!mUpdatingVersePositions)) {
            int topUnscaled = (int)((float)mScrollY / mScale);
            elementId = mVersePositions.getNearestElementId(topUnscaled - 10, versesOnly);
        }
        return elementId;
    }

    /**
     * Builds the position sent to the other pane: the first verse whose top lies below the
     * viewport top (less a 10-unit margin), the element before it, and how much of that earlier
     * element still shows. It returns null until positions are complete. A scroll offset of 0
     * gives an at-top position with no element ids.
     */
    private ScrollPosition getCurrentScrollPosition() {
        ScrollPosition sp = null;

        if ((mScale > 0) && (mVersePositions != null) && (!mUpdatingVersePositions)) {
            sp = new ScrollPosition();
            if (mScrollY > 0) {
                sp.setIsAtTop(false);
                int topUnscaled = (int)((float)mScrollY / mScale);
                ElementPosition prevPosition = null;
                for (ElementPosition ep : mVersePositions) {
                    // Only ids starting with a digit count as the first visible verse, but the
                    // previous element may be any entry, such as a section heading.
                    if ((ep.getPos() > (topUnscaled - 10)) && StringUtils.startsWithDigit(ep.getId())) {
                        sp.setFirstVisibleElementId(ep.getId());
                        if (prevPosition != null) {
                            sp.setPrevElementId(prevPosition.getId());
                            int distanceBetweenVerses = ep.getPos() - prevPosition.getPos();
                            // Two elements at the same position would otherwise divide by zero;
                            // then no percentage is set.
                            if (distanceBetweenVerses != 0) {
                                // Share of the gap between the two elements that lies below the
                                // viewport top. Example: previous at 800, first visible at 1000,
                                // top at 950 gives (1000 - 950) * 100 / 200 = 25.
                                int percentShowing = (ep.getPos() - topUnscaled) * 100 / distanceBetweenVerses;
                                sp.setPrevShowingPercent(percentShowing);
                            }
                        }
                        break;
                    }
                    prevPosition = ep;
                }
            }
            else {
                sp.setIsAtTop(true);
            }
        }

        return sp;
    }

    /**
     * Rebuilds the viewer area from scratch. In slideshow mode no web viewer or config button is
     * created; displayPageInViewer then shows only the top image and loads audio timings.
     */
    private void initChapterViewer() {
        FrameLayout viewer = (FrameLayout) mLayout.findViewById(R.id.viewerPage);
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);

        // Old children and the old viewer go first, so repeated calls (for example after rotation)
        // do not stack views.
        removeViews(viewer, container);

        if (!isSlideshowMode()) {
            // Border layout order is top strip, then a row of left border, viewer and right
            // border, then bottom strip.
            if (hasBorder()) {
                addTopBorderImages(container);
                addViewerAndLeftRightBorderImages(container);
                addBottomBorderImages(container);
            } else {
                addViewer(container, false);
            }
            addLayoutConfigButton(viewer);
            initWebViewer();
        }
        displayPageInViewer();
    }

    private void removeViews(ViewGroup viewer, ViewGroup container) {
        // Releasing the viewer together with clearing the container keeps mWebViewer from pointing
        // at a view that is no longer attached.
        if (container != null) {
            container.removeAllViews();
            releaseWebViewer();
        }
        if ((viewer != null) && (mLayoutConfigButton != null)) {
            viewer.removeView(mLayoutConfigButton);
        }
    }

    /**
     * Adds the floating collection-name button only when there is more than one book collection
     * and the feature is on. It sits in the top end corner, and tapping it opens the layout
     * configuration screen.
     */
    private void addLayoutConfigButton(FrameLayout viewer) {
        boolean canShowConfigButton = hasFeature("layout-config-change-viewer-button");
        if ((mLibrary.getBookCollections().size() > 1) && canShowConfigButton) {
            mLayoutConfigButton = new TextView(getActivity());
            mLayoutConfigButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dpToPixels(2), dpToPixels(4), 0);
            layoutParams.gravity = Gravity.TOP | Gravity.END;
            mLayoutConfigButton.setLayoutParams(layoutParams);
            updateLayoutConfigButtonColorAndFont();
            BookCollection bc = getBookCollection();
            if (bc != null) {
                String name = bc.getFirstAbbrevOrName();
                mLayoutConfigButton.setText(name);
            }
            viewer.addView(mLayoutConfigButton);
            mLayoutConfigButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the host listener cast in onAttach.
                    mLayoutListener.showLayoutConfigurationScreen();
                }
            });
        }
    }

    private void updateLayoutConfigButtonColorAndFont() {
        if (mLayoutConfigButton != null) {
            // Pane 0 uses the pane-1 name style and every other pane uses the pane-2 style, for
            // font, background and border colour.
            String styleName = (getPaneIndex() == 0) ? "ui.pane1.name" : "ui.pane2.name";
            setFontDetails(getLibrary(), mLayoutConfigButton, styleName, getActivity());

            String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
            int backColor = GraphicsUtils.parseColor(backColorStr, getBackgroundColor());
            String borderColorStr = getConfig().getStylePropertyColorValue(styleName, "border-color");
            int borderColor = GraphicsUtils.parseColor(borderColorStr, Color.LTGRAY);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(backColor);
            gd.setCornerRadius(6);
            int strokeWidth = dpToPixels(1);
            gd.setStroke(strokeWidth, borderColor);
            setViewImage(mLayoutConfigButton, gd);
        }
    }

    private void initWebViewer() {
        // Needs mWebViewer already created by addViewer; initChapterViewer calls this only in that
        // case.
        WebViewer viewer = getViewer();

        initWebViewClientAndJavaScriptInterface(viewer, getJsInterfaceName());
        viewer.setBackgroundColor(getBackgroundColor());
        viewer.disableZoomControls();

        initGestureAndScaleDetectors();

        // Register touch listener with the viewer.

        viewer.setOnTouchListener(new View.OnTouchListener() {
            // Every touch goes first to the pinch detector (when pinch zoom is on), then to the
            // gesture detector, whose result is returned. The time is recorded so scroll events
            // from the touch count as user scrolls.
            public boolean onTouch(View v, MotionEvent event) {
                if (mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(event);
                }
                boolean result = mGestureDetector.onTouchEvent(event);
                mLastGestureTime = System.currentTimeMillis();
                return result;
            }
        });

        if (isLongClickSelectDisabled()) {
            viewer.disableLongClickTextSelection();
        }

        viewer.disableOverScroll();
    }

    private String getJsInterfaceName() {
        // Bloom player pages expect the bridge object under a different name from normal chapter
        // pages.
        return isUsingBloomPlayer() ? "ParentProxy" : "JsInterface";
    }

    private boolean isLongClickSelectDisabled() {
        // Long-press selection stays enabled only when a collection is found, it allows long-press
        // selection, and the book is not a quiz.
        BookCollection bc = getBookCollection();
        return (bc == null) || (!bc.getFeatures().hasFeature("bc-allow-long-press-select")) ||
                (Book.isQuizBook(getBook()));
    }

    private void initWebViewClientAndJavaScriptInterface(WebViewer viewer, String jsInterfaceName) {
        // The interface object comes from the application's builder and holds this fragment, so
        // page scripts can call back into it.
        Object jsInterface = createJsInterface();
        WebViewerListener listener = new WebViewerListener() {
            public void onPageLoadingFinished() {
                doOnPageFinishedLoading();
            }

            public void onLinkPressed(String url) {
                handleLinkPressedInViewer(url);
            }

            public boolean isHandlingLinkPresses() {
                // Bloom player pages handle their own links, so the listener reports link presses
                // only for ordinary pages.
                return !isUsingBloomPlayer();
            }

            public String getFileResourcePath(String url) {
                // Resource requests from Bloom books are mapped to the book's asset folder; other
                // URLs pass through unchanged.
                return Book.isBloomBook(getBook()) ? getBloomBookFilePath(url) : url;
            }

            public void onReadyToScroll() {
                // Completes a scroll requested before the content was ready.
                if (isWaitingToScroll()) {
                    scrollToElement(mWaitingToScrollId);
                }
            }

            public void onScrolled() {
                doOnViewerScrollChanged();
            }

            public void onCallJavaScriptInterface(String jsCode) {
                handleCallToJavaScriptInterface(jsCode);
            }
        };
        viewer.addListenerAndJavaScript(listener, getActivity(), jsInterface, jsInterfaceName);
    }

    /**
     * Parses the text of a bridge call into a function name and comma-separated arguments and
     * routes it to the matching jsi method. Example: "addVersePosition(3a, 120, 180)" gives the
     * name addVersePosition and the arguments "3a", "120" and "180". Names that match nothing are
     * ignored.
     */
    private void handleCallToJavaScriptInterface(String jsCode) {
        // Parse calls of the form "functionName(param1, param2, ...)".

        Pattern pattern = Pattern.compile("(.+?)\\((.*?)\\)");
        Matcher matcher = pattern.matcher(jsCode);
        if (matcher.find()) {
            String fnName = matcher.group(1);
            String params = matcher.group(2);
            List<String> paramsList = StringUtils.split(params,',');
            if (fnName.equals("scrollToYPos")) {
                // Expects at least two arguments (top and bottom), trimmed of the spaces left by
                // splitting.
                jsiScrollToYPos(paramsList.get(0).trim(), paramsList.get(1).trim());
            }
            else if (fnName.equals("addVersePosition")) {
                jsiAddVersePosition(paramsList.get(0).trim(), paramsList.get(1).trim(), paramsList.get(2).trim());
            }
            else if (fnName.equals("addVersePositions")) {
                // Passes the whole argument text, a JSON array, unsplit, because it contains
                // commas.
                jsiAddVersePositions(params);
            }
            else if (fnName.equals("addSectionHeadingPosition")) {
                jsiAddSectionHeadingPosition(paramsList.get(0).trim(), paramsList.get(1).trim(), paramsList.get(2).trim());
            }
            else if (fnName.equals("finishedUpdatingVersePositions")) {
                jsiFinishedUpdatingVersePositions();
            }
            else if (fnName.equals("retrievedSelectedText")) {
                // The action is the text after the last comma. Everything before it is the
                // selected text, which may itself contain commas.
                int lastComma = params.lastIndexOf(',');
                // Example: arguments "Hello, world, 1" give the text "Hello, world" and action 1.
                jsiRetrievedSelectedText(params.substring(0, lastComma).trim(), StringUtils.getIntFromString(params.substring(lastComma + 1).trim()));
            }
            else if (fnName.equals("log")) {
                jsiLogMessage(params);
            }
            else if (fnName.equals("showToast")) {
                jsiShowToast(getContext(), params);
            }
            else if (fnName.equals("receiveMessage")) {
                jsiReceiveMessage(params);
            }
        }
    }

    private boolean isWaitingToScroll() {
        return StringUtils.isNotBlank(mWaitingToScrollId);
    }

    /**
     * The cast assumes the application's builder is the reader's builder.
     */
    private Object createJsInterface() {
        ReaderJsInterfaceBuilder jiBuilder = (ReaderJsInterfaceBuilder)getReaderApplication()
                .getJsInterfaceBuilder();
        return jiBuilder.createJsInterfaceForChapterFragment(getActivity(), this);
    }

    /**
     * Runs on every viewer scroll. It refreshes stale positions and records the offset, but
     * reports a verse position to the host only within a second of a touch, so programmatic
     * scrolls (including following the other pane) do not echo back.
     */
    private void doOnViewerScrollChanged() {
        // This implementation is needed to determine when the first verse shown on screen changes,
        // so that the other pane may be synchronized with the same verse.

        if (mOnScrollEventHandlerEnabled) {
            if ((mVersePositions == null) || (mNeedToUpdateVersePositions)) {
                updateVersePositions();
            }
            if (hasViewer()) {
                mScrollY = getViewer().getScrollYPosition();
                if (hasRecentGesture()) {
                    ScrollPosition sp = getCurrentScrollPosition();
                    if (sp != null) {
                        sp.setPrevScrollYPosition(mViewerScrollY);
                        // The old offset is sent as the previous position before being replaced
                        // with the new one.
                        mViewerScrollY = getViewer().getScrollYPosition();
                        sp.setScrollYPosition(mViewerScrollY);
                        // Plan completion is checked only on user scrolls while a position can be
                        // built.
                        detectPlanProgressVisibility();
                        mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
                    }
                }
            }
        }
    }

    /**
     * Marks the current reading-plan item complete once the page's "plan-progress" element scrolls
     * into view. Example: element at 2000 units, scale 1.5, gives 3000 px; scroll offset 2500 plus
     * viewer height 600 gives a bottom of 3100, which is greater than 3000, so the item is written
     * as completed.
     */
    private void detectPlanProgressVisibility() {
        if (getLibrary().isInPlan()) {
            PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
            PlanItem planItem = planInfo.getPlanItem();

            // If the starting reference of the plan item spans chapters, then make sure we've reached
            // the final chapter before allowing completion.
            boolean canCompleteItemOnThisPage = true;
            if (planItem.hasReference()) {
                Reference ref = planItem.getReference();
                int chapterNumber = getChapterNumber();
                // For a plan item covering chapters 3 to 5, reaching the block on chapter 3 or 4
                // does not complete it; only chapter 5 can.
                if (ref.hasChapterRange() && (chapterNumber < ref.getToChapter())) {
                    canCompleteItemOnThisPage = false;
                }
            }

            if (!planInfo.getPlanItem().isCompleted() && canCompleteItemOnThisPage &&
                    (mVersePositions != null) && (!mUpdatingVersePositions)) {
                int pos = mVersePositions.getPositionOfElement("plan-progress");
                // Only a positive position counts as the element being present.
                if (pos > 0) {
                    int posScaled = (int)(pos * mScale);
                    int viewerHeight = getAvailableViewerHeight();
                    int bottomY = mViewerScrollY + viewerHeight;
                    if (bottomY > posScaled) {
                        Log.i("ChapterFragment","Plan item completed");
                        PlansManager plansManager = new PlansManager(getContext(), getLibrary());
                        plansManager.writePlanItemCompletedToPlanDatabase(planInfo);
                    }
                }
            }
        }
    }

    private void initGestureAndScaleDetectors() {
        // The fragment itself is the gesture listener; its gesture callbacks return false or do
        // nothing, so only the double-tap listener below acts.
        mGestureDetector = new GestureDetector(getActivity(), this);

        // Set up a double tap listener.

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap that follows a link press is swallowed once; the flag is cleared either
                // way.
                if (!mIgnoreNextTouch) {
                    mScreenTapCallback.onScreenSingleTap();
                }
                mIgnoreNextTouch = false;
                return false;
            }

            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapEnabled) {
                    mScreenTapCallback.onScreenDoubleTap();
                }
                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // Set up a pinch zoom (scaling) listener.

        if (isPinchZoomEnabled()) {
            // Without the pinch-zoom feature no scale detector exists, and the touch listener
            // skips it.
            mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
    }

    private boolean hasRecentGesture() {
        long currentTime = System.currentTimeMillis();
        // The one-second window that separates user scrolling from programmatic scrolling.
        return (currentTime - mLastGestureTime) < 1000;
    }

    public void clearLastGestureTime() {
        // Makes following scroll events count as programmatic, so they are not passed to the other
        // pane.
        mLastGestureTime = 0;
    }

    /**
     * Wraps the viewer between left and right border images in a horizontal row, then adds the row
     * to the container.
     */
    private void addViewerAndLeftRightBorderImages(LinearLayout container) {
        LinearLayout linearLayout = createLayoutForLeftRightBorders();
        addLeftBorderImage(linearLayout);
        addViewer(linearLayout,true);
        addRightBorderImage(linearLayout);
        container.addView(linearLayout);
    }

    private void addViewer(LinearLayout linearLayout, boolean isInsideBorder) {
        // A new viewer replaces any earlier one; removeViews released the old one first.
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(hasFeature("video-allow-fullscreen"));
        LinearLayout.LayoutParams layoutParams;
        if (isInsideBorder) {
            // Zero width with weight 1 lets the viewer fill the space left between the two border
            // images.
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        }
        else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // In two-pane portrait mode the panes are stacked, so a 12 px gap goes below the first
            // pane and above the second.
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE) {
                if (isScreenPortrait()) {
                    if (getPaneIndex() == 0) {
                        layoutParams.setMargins(0, 0, 0, 12);
                    } else {
                        layoutParams.setMargins(0, 12, 0, 0);
                    }
                }
            }
        }
        mWebViewer.setLayoutParams(layoutParams);
        linearLayout.addView((View) mWebViewer);
    }

    public boolean isPopupShowing() {
        return ((mPopupWindow != null) && (mPopupWindow.isShowing()));
    }

    public void closePopup() {
        // Dismissing only a showing popup, then dropping it, so a later isPopupShowing returns
        // false.
        if (isPopupShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    private boolean isPinchZoomEnabled() {
        return hasFeature("pinch-zoom");
    }

    @Override
    public void onPause() {
        log("onPause");

        // The wheel is hidden and media paused before the base class pauses.
        hideProgressWheel();
        pauseVideos();
        pauseBloomPlayer();

        super.onPause();
    }

    @Override
    public void onResume() {
        log("onResume");

        // The viewer and Bloom player resume after the base class.
        super.onResume();
        resumeWebViewer();
        resumeBloomPlayer();
    }

    public void resumeWebViewer() {
        if (mWebViewer != null) {
            mWebViewer.onResume();
        }
    }

    public void pauseWebViewer() {
        if (mWebViewer != null) {
            mWebViewer.onPause();
        }
    }

    public void pauseVideos() {
        // Video playback is paused by pausing the whole viewer.
        pauseWebViewer();
    }

    /**
     * Called when the viewer finishes loading. Only the pane showing the library's current chapter
     * reports the load, restores or highlights the verse, starts the audio file search and starts
     * quiz audio; pages for other chapters load silently. Bloom player pages skip all of it.
     */
    private void doOnPageFinishedLoading() {
        hideProgressWheel();

        Reference ref = new Reference(mBookCollectionId, mBookId, (mChapter != null) ? mChapter.getChapterNumber() : 0);
        Log.i("App", "Page loaded: " + ref.getUsfmReferenceString());
        if (!isUsingBloomPlayer()) {
            boolean isShowingCurrentChapter = isShowingCurrentChapter();
            if (isShowingCurrentChapter) {
                resumeWebViewer();

                mPageLoadedCallback.onPageLoaded();

                // A position saved before recreation takes priority over the library's current
                // verse.
                String verse = (mSavedPositionId != null) ? mSavedPositionId : getLibrary().getCurrentVerse();
                if (StringUtils.isNotBlank(verse)) {
                    // Maps a verse number to the id used in the page, for example when the verse
                    // sits inside a verse range.
                    verse = getVerseNumberOrVerseRange(verse);
                    log("Scroll to verse: " + verse);
                    log("Verse highlighting: " + StringUtils.booleanToString(getConfig().getHighlighting()));
                    if (getConfig().getHighlighting()) {
                        String backColor = getTextHighlightingColor();
                        highlightElement(verse, backColor, SCROLL_IF_NEAR, CHANGE_COLOR);
                        // Highlighting is a one-time request and is turned off once applied.
                        getConfig().setHighlighting(false);
                        // If there is a highlighting color, fade the element from it to the viewer background color.
                        if (StringUtils.isNotBlank(backColor)) {
                            String toColor = getConfig().getViewerBackgroundColor();
                            // Fades the highlighted element back to the viewer background over
                            // three seconds.
                            fadeElement(verse, backColor, toColor, "");
                        }
                    } else {
                        scrollToElement(verse);
                    }
                }

                findAudioFileIfRequired();

                if (Book.isQuizBook(getBook()) && !getBook().getQuiz().isCompleted()) {
                    // Reads the current question aloud, then its answers, unless the quiz is
                    // already completed.
                    playAudioForQuizQuestion();
                }
            }
        }
    }

    /**
     * Decides whether this page is the chapter the library considers current. Pane 0 compares
     * chapter objects, and its introduction page matches when there is no current chapter or the
     * current chapter is the introduction. Pane 1 compares only chapter numbers, with 0 standing
     * for no chapter, so a chapter object from elsewhere with the same number matches. Any other
     * pane index gives false.
     */
    private boolean isShowingCurrentChapter() {
        boolean result = false;

        AppLibrary library = getLibrary();
        if (library != null) {
            int paneIndex = getPaneIndex();
            if (paneIndex == 0) {
                if (getBook().hasIntroduction() && (mChapter == null || mChapter.isIntroduction())) {
                    result = !library.hasCurrentChapter() || library.getCurrentChapter().isIntroduction();
                } else {
                    result = (mChapter == library.getCurrentChapter());
                }
            } else if (paneIndex == 1) {
                int thisChapterNumber = (mChapter != null) ? mChapter.getChapterNumber() : 0;
                int currentChapterNumber = library.hasCurrentChapter() ? library.getCurrentChapter().getChapterNumber() : 0;
                result = (thisChapterNumber == currentChapterNumber);
            }
        }

        return result;
    }


    /**
     * Routes a link pressed in the page by the prefix of its last path segment. Internal links
     * carry an index into this chapter's Links or a verse or element id. Web, mail and phone links
     * open through an intent using the full URL. The prefix checks are case-sensitive, so "R-"
     * (scripture reference) and "r-" (resource) are different links.
     */
    private void handleLinkPressedInViewer(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        BookCollection bc = getBookCollection();
        Activity activity = getActivity();

        if (linkText.startsWith("SELECT-")) {
            // Strips "SELECT-", leaving the element id that was tapped.
            String id = linkText.substring(7);
            onTextSelected(id);
        } else if (linkText.startsWith("DESELECT-")) {
            String id = linkText.substring(9);
            onTextDeselected(id);
        } else if (linkText.startsWith("TEXT-SELECTED")) {
            // Coordinates are in page units; showLongPressContextMenu converts them with the
            // display density.
            int x = StringUtils.getFirstDigitsAsInt(linkText);
            int y = StringUtils.getLastDigitsAsInt(linkText);
            showLongPressContextMenu(x, y);
        } else if (linkText.startsWith("A-")) {
            String audioFilename = linkText.substring(2);
            playAudioClip(audioFilename, null);
        } else if (linkText.startsWith("AT-")) {
            int index = Integer.parseInt(linkText.substring(3));
            // The number indexes the assistant's task list.
            AssistantTask task = getLibrary().getAssistant().getTasks().get(index);
            onAssistantTaskSelected(task);
        } else if (linkText.startsWith("ASSISTANT-")) {
            String buttonType = linkText.substring(10);
            onAssistantButtonPressed(buttonType);
        } else if (linkText.startsWith("B-")) {
            int index = Integer.parseInt(linkText.substring(2));
            // A bookmark link replaces the current selection with the bookmarked section, shows
            // the selection tools, then marks the section selected in the page.
            Annotation bookmark = getLinks().getAnnotations().get(index);
            clearSelectedText();
            mSelectedTextItems.add(bookmark.getSectionId());
            showSelectedTextTools();
            selectText(bookmark.getSectionId());
        } else if (linkText.startsWith("F-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mPopupLinkCallback.onFootnoteLinkPressed(bc, index, getLinks());
        } else if (linkText.startsWith("E-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mPopupLinkCallback.onExtendedFootnoteLinkPressed(bc, index, getLinks());
        } else if (linkText.startsWith("G-")) {
            // The first run of digits is the book collection index and the last run is the
            // glossary entry; an out-of-range collection index is ignored.
            int bcIndex = StringUtils.getFirstDigitsAsInt(linkText);
            int glossaryIndex = StringUtils.getLastDigitsAsInt(linkText);
            if (bcIndex < getLibrary().getBookCollections().size()) {
                BookCollection glossaryBc = getLibrary().getBookCollections().get(bcIndex);
                mPopupLinkCallback.onGlossaryLinkPressed(glossaryBc, glossaryIndex);
            }
        } else if (linkText.startsWith("I-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mPopupLinkCallback.onImageLinkPressed(index, getLinks());
        } else if (linkText.startsWith("N-")) {
            int index = Integer.parseInt(linkText.substring(2));
            Annotation annotation = getLinks().getAnnotations().get(index);
            mPopupLinkCallback.onAnnotationNoteLinkPressed(annotation);
        } else if (linkText.startsWith("PLAN-")) {
            String buttonType = linkText.substring(5);
            onPlanButtonPressed(buttonType);
        } else if (linkText.startsWith("X-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mPopupLinkCallback.onCrossRefLinkPressed(bc, index, getLinks());
        } else if (linkText.startsWith("Q-ANSWER-")) {
            String answerNumber = linkText.substring(9);
            onQuizAnswerSelected(StringUtils.getIntFromString(answerNumber));
        } else if (linkText.startsWith("Q-NEXT")) {
            onQuizNextQuestion();
        } else if (linkText.startsWith("Q-UNLOCK-")) {
            String code = linkText.substring(9);
            onQuizUnlockCodeEntered(code);
        } else if (linkText.startsWith("R-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            Reference ref = getLinks().getScriptureReference(index);
            mPopupLinkCallback.onReferenceLinkPressed(bc, ref, 0);
        } else if (linkText.startsWith("r-")) {
            int resourceId = StringUtils.getIntFromString(linkText.substring(2));
            mPopupLinkCallback.onResourceLinkPressed(resourceId, 0);
        } else if (linkText.startsWith("V-")) {
            String verse = linkText.substring(2);
            mVerseSelectCallback.onVerseNumberPressed(verse);
        } else if (linkText.startsWith("VIDEO-")) {
            int index = Integer.parseInt(linkText.substring(6));
            playVideo(index);
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        // Set for every link press, matched or not, so the tap that produced it is not also
        // treated as a screen tap.
        mIgnoreNextTouch = true;
    }

    /**
     * Shows the long-press menu (copy, share, text on image, search) at the selection, with each
     * item present only when its feature is on. Example: viewer at screen (0, 300), page point
     * (100, 200), density 2 gives (200, 700), and the 160 px upward offset puts the menu at y 540,
     * above the selection.
     */
    private void showLongPressContextMenu(int x, int y) {
        PopupManager popupManager = getPopupManager();
        popupManager.closePopups();
        PopupMenuItems menuItems = new PopupMenuItems();

        Features bcFeatures = getBookCollection().getFeatures();

        if (bcFeatures.hasFeature("bc-allow-copy-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24;
            menuItems.add(5001, imgResId, getString("Menu_Item_Copy"));
        }

        if (bcFeatures.hasFeature("bc-allow-share-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_share_black_24;
            menuItems.add(5002, imgResId, getString("Menu_Item_Share"));
        }

        if (getConfig().isSab() && hasFeature("text-on-image") &&
                bcFeatures.hasFeature("bc-allow-text-on-image")) {
            int imgResId = R.drawable.ic_image_black_24;
            menuItems.add(5003, imgResId, getString("Menu_Item_Image"));
        }

        if (hasFeature("search")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_search_icon_black_24;
            menuItems.add(5004, imgResId, getString("Menu_Search"));
        }

        // Bar heights are passed before showing, presumably so the manager can place the menu
        // within the usable screen.
        popupManager.setActionBarHeight(getActionBarHeight());
        popupManager.setStatusBarHeight(getStatusBarHeight());

        float density = getResources().getDisplayMetrics().density;
        int[] webViewLocation = new int[2];
        getViewer().getViewerLocationOnScreen(webViewLocation);
        int webViewX = webViewLocation[0];
        int webViewY = webViewLocation[1];
        int screenX = webViewX + Math.round(x * density);
        int screenY = webViewY + Math.round(y * density);

        int verticalOffset = 160;
        screenY = screenY - verticalOffset;

        popupManager.showPopupMenuAtLocation(menuItems, screenX, screenY, false);
    }

    private PopupManager getPopupManager() {
        if (mPopupManager == null) {
            mPopupManager = new PopupManager((CommonBaseActivity) getActivity(), getLibrary());
        }
        return mPopupManager;
    }

    private void onQuizUnlockCodeEntered(String code) {
        // The entered code is compared with the quiz's access-code feature.
        String correctCode = getBook().getQuiz().getFeatures().getValueOrDefault("access-code", "");
        if (correctCode.equals(code)) {
            getQuizManager().writeQuizUnlockedToDatabase(getBookCollection(), getBook());
            // Re-renders so the quiz replaces the keypad once unlocked.
            displayPageInViewer();
        }
    }

    /**
     * Runs an assistant task. It stops earlier AI threads, builds the prompt from the selected
     * text's reference, loads an empty response page, then sends the messages to the first enabled
     * provider. The listener callbacks go through the main handler before touching the viewer;
     * errors are written into the page and the cursor is hidden.
     */
    private void onAssistantTaskSelected(AssistantTask task) {
        stopAIManager();
        ResponseListener listener = new ResponseListener() {
            public void onResponseSuccess(String response) {
                writeResponseToUiThread(response);
            }
            public void onResponseError(String error) {
                writeResponseToUiThread("Error: " + error);
                // On error the typing cursor is hidden, because no further chunks will arrive.
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + error);
            }
            public void onFailure(String message) {
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };
        Assistant assistant = getLibrary().getAssistant();
        // Null when nothing is selected.
        Reference selectedReference = getReferenceFromSelectedItems();
        Messages promptMessages = getLibrary().buildAssistantPromptMessages(task, selectedReference);
        AssistantDisplayWriter writer = new AssistantDisplayWriter(getLibrary(), assistant);
        writer.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        // The response page is shown before sending, so streamed chunks have a page to be written
        // into.
        String html = writer.getHtmlForAssistantResponsePage(task, getReferenceForAssistant(), "");
        getViewer().loadHtml(html);
        AIProvider provider = assistant.getFirstEnabledProvider();
        getAIManager().sendMessages(promptMessages, listener, task.getTemperature(), provider.getAssistantId());
    }

    private void writeResponseToUiThread(final String response) {
        // Posting to the main handler moves the response onto the UI thread before it reaches the
        // viewer.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    writeChunkReceivedToViewer(response);
                }
            }
        });
    }

    private void writeJavaScriptToUiThread(final String js) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    WebViewer viewer = getViewer();
                    if (viewer != null) {
                        viewer.runJavaScript(js);
                    }
                }
            }
        });
    }

    /**
     * Each response chunk is turned by the AI manager into JavaScript that updates the page. The
     * log copy shows newlines as X so a chunk stays on one log line.
     */
    private void writeChunkReceivedToViewer(String response) {
        Log.d("AB-Assistant", response.replace('\n', 'X'));
        String javaScript = getAIManager().getJavaScriptToRunInViewer(response);
        if (StringUtils.isNotBlank(javaScript)) {
            WebViewer viewer = getViewer();
            if (viewer != null) {
                viewer.runJavaScript(javaScript);
            }
        }
    }

    private void stopAIManager() {
        AIManager manager = getAIManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    private void onAssistantButtonPressed(String buttonType) {
        showTextInViewer();
    }

    /**
     * Handles the buttons in the reading-plan block. "continue" opens the same plan reference from
     * the next chapter; "close" hides the block and ends the plan session; "next" marks the item
     * done and opens the next uncompleted item; "view" passes the plan to the host. Nothing
     * happens when no plan is active.
     */
    private void onPlanButtonPressed(String buttonType) {
        PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
        if (planInfo != null) {
            PlanItem planItem = planInfo.getPlanItem();
            PlansManager plansManager = new PlansManager(getContext(), getLibrary());
            if (buttonType.equals("continue")) {
                Reference ref = new Reference(planItem.getReference().getUsfmReferenceString());
                ref.setFromChapter(getChapterNumber() + 1);
                BookCollection bc = getBookCollection();
                // Cached HTML is flushed so re-rendered chapters show the plan block in its new
                // state.
                getLibrary().flushCachedHtml();
                mPopupLinkCallback.onReferenceLinkPressed(bc, ref, 2);
            } else if (buttonType.equals("close")) {
                // Hiding the block shifts the page; the scroll handler is off during that and
                // turned back on after one second, so the shift is not reported as a scroll.
                disableOnScrollHandler();
                runJavaScript("hidePlanProgressBlock()");
                enableOnScrollHandlerAfterDelay();
                getLibrary().getCurrentPlanInfo().clear();
                getLibrary().flushCachedHtml();
            } else if (buttonType.equals("next")) {
                plansManager.writePlanItemCompletedToPlanDatabase(planInfo);
                // When no uncompleted item is left, the item is only marked complete and the page
                // stays.
                PlanItem nextItem = planInfo.getPlanDay().getNextUncompletedItem(planItem);
                if (nextItem != null) {
                    getLibrary().getCurrentPlanInfo().setPlanItem(nextItem);
                    if (nextItem.hasReference()) {
                        Reference ref = nextItem.getReference();
                        BookCollection bc = getBookCollection();
                        getLibrary().flushCachedHtml();
                        mPopupLinkCallback.onReferenceLinkPressed(bc, ref, 2);
                    } else if (nextItem.hasNotes()) {
                    }
                }
            } else if (buttonType.equals("view")) {
                mPopupLinkCallback.onViewPlanButtonPressed(planInfo);
            }
        }
    }

    private void disableOnScrollHandler() {
        // Paired with enableOnScrollHandlerAfterDelay.
        mOnScrollEventHandlerEnabled = false;
    }

    private void enableOnScrollHandlerAfterDelay() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOnScrollEventHandlerEnabled = true;
            }
        }, 1000);
    }

    private void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
        // Playback is delegated to the host; the listener, which may be null, chains the next
        // clip.
        mAudioEventListener.onPlayAudioClip(audioFilename, listener);
    }

    /**
     * Chooses the quiz page. Without access, a code-locked quiz shows a keypad and an "after" quiz
     * shows a notice to pass another quiz first; other access types leave the HTML empty. With
     * access, a completed quiz shows its score page and otherwise the current question. Double-tap
     * is turned off only while the keypad is shown.
     */
    private String getHtmlForCurrentQuizPage(Book book) {
        String html = "";

        Quiz quiz = book.getQuiz();
        QuizDisplayWriter quizWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), book);
        Log.d("AB-Quiz", "Get HTML for Quiz " + book.getBookId());
        // Stored quiz state is read first so the access check and completion state are current.
        getQuizManager().readQuizInfoFromLocalDatabase();
        boolean access = getLibrary().hasAccessToQuiz(getBookCollection(), book);

        // Check for having access to quiz.

        if (!access) {
            switch (quiz.getAccessType()) {
                case CODE:
                    html = quizWriter.getHtmlForKeypadWhenLocked();
                    mDoubleTapEnabled = false;
                    break;
                case AFTER:
                    html = quizWriter.getHtmlForNeedToPassOtherQuizFirst(getBookCollection(), book);
                    break;
            }
        }

        // Get HTML for taking quiz or showing score.

        if (access) {
            if (quiz.isCompleted()) {
                html = quizWriter.getHtmlForScorePage();
                mDoubleTapEnabled = true;
            } else {
                QuizQuestion question = getCurrentQuizQuestion();
                html = quizWriter.getHtmlForQuizQuestion(question);
                mDoubleTapEnabled = true;
            }
        }

        return html;
    }

    /**
     * With quiz audio on, plays the question clip, then the answers in order; a question without
     * its own clip starts straight at the first answer.
     */
    private void playAudioForQuizQuestion() {
        if (getConfig().isQuizAudioOn()) {
            QuizQuestion question = getCurrentQuizQuestion();
            if ((question != null) && question.hasAudio()) {
                if (question.hasAudioFilename()) {
                    String audioFilename = question.getAudioFilename();
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        public void onCompletion(AppMediaPlayer player) {
                            playQuizAnswerAudio(0);
                        }
                    };
                    playAudioClip(audioFilename, listener);
                } else {
                    playQuizAnswerAudio(0);
                }
            }
        }
    }

    /**
     * Plays answer clips one after another: each completion unhighlights the previous answer,
     * highlights this one and plays it. The chain ends at the last answer or at the first answer
     * without audio. Example with three answers: index 0 plays, then 1 (0 unhighlighted), then 2,
     * then index 3 only unhighlights 2.
     */
    private void playQuizAnswerAudio(int answerIndex) {
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null) {
            if (answerIndex > 0) {
                unhighlightQuizAnswer(answerIndex - 1);
            }
            if (answerIndex < question.getAnswers().size()) {
                QuizAnswer answer = question.getAnswers().get(answerIndex);
                if (answer.hasAudio()) {
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        public void onCompletion(AppMediaPlayer player) {
                            playQuizAnswerAudio(answerIndex + 1); // recursive
                        }
                    };
                    highlightQuizAnswer(answerIndex);
                    playAudioClip(answer.getAudioFilename(), listener);
                }
            }
        }
    }

    /**
     * Handles a tapped answer; only the first tap on a question counts. It records the result,
     * stores the score after the last question, colours the chosen answer and, when right, shows
     * the explanation at once. It then plays the right or wrong sound, or continues directly when
     * quiz audio is off.
     */
    private void onQuizAnswerSelected(int answerIndex) {
        Quiz quiz = getBook().getQuiz();
        QuizQuestion question = getCurrentQuizQuestion();
        if ((question != null) && !question.isAnswered()) {
            QuizAnswer answer = question.getAnswers().get(answerIndex);
            boolean isRightAnswer = answer.isRightAnswer();

            question.setAnswered(true);
            question.setAnsweredCorrectly(isRightAnswer);
            if (quiz.isLastQuestion(question)) {
                getQuizManager().writeQuizScoreToDatabase(getBookCollection(), getBook(), quiz.getCurrentScore());
            }

            changeQuizAnswerColor(answerIndex, isRightAnswer);

            if (isRightAnswer) {
                // With auto-advance on, no Next button is shown here; the advance happens later.
                boolean nextButton = !quiz.getFeatures().hasFeature("auto-advance");
                showQuizAnswerExplanation(question, answer, nextButton);
            }

            if (getConfig().isQuizAudioOn()) {
                String audioFilename = getAudioFilenameForQuizAnswerSound(isRightAnswer);
                AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                    public void onCompletion(AppMediaPlayer player) {
                        doAfterPlayingQuizAnswerSound(question, answer);
                    }
                };
                playAudioClip(audioFilename, listener);
            } else {
                doAfterPlayingQuizAnswerSound(question, answer);
            }
        }
    }

    private QuizManager getQuizManager() {
        return getReaderApplication().getQuizManager();
    }

    /**
     * Runs after the answer sound. The check that the question is still current stops stale
     * callbacks after the user has moved on. For a wrong answer, the right answer is coloured:
     * straight away when a sound has just played, otherwise after one second so the wrong colour
     * is seen first. No further step happens when the question has no right answer.
     */
    private void doAfterPlayingQuizAnswerSound(final QuizQuestion question, final QuizAnswer answer) {
        if (question == getCurrentQuizQuestion()) {
            if (answer.isRightAnswer()) {
                doAfterShowingRightAnswer(question, answer);
            } else {
                final int rightAnswerIndex = question.getRightAnswerIndex();
                if (rightAnswerIndex >= 0) {
                    if (getConfig().isQuizAudioOn()) {
                        changeQuizAnswerColor(rightAnswerIndex, true);
                        doAfterShowingRightAnswer(question, answer);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeQuizAnswerColor(rightAnswerIndex, true);
                                doAfterShowingRightAnswer(question, answer);
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Finishes a question. With an explanation clip, the text shows first and the Next button or
     * auto-advance follows the clip. Without one, auto-advance shows the text and advances after
     * the delay; otherwise the text shows with a Next button.
     */
    private void doAfterShowingRightAnswer(final QuizQuestion question, final QuizAnswer answer) {
        Quiz quiz = getBook().getQuiz();
        if (question == getCurrentQuizQuestion()) {
            String explanationAudioFilename = question.getExplanationAudioFilename(answer);
            if (getConfig().isQuizAudioOn() && StringUtils.isNotBlank(explanationAudioFilename)) {
                showQuizAnswerExplanation(question, answer, false);
                AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                    public void onCompletion(AppMediaPlayer player) {
                        showQuizNextButtonOrAutoAdvance();
                    }
                };
                playAudioClip(explanationAudioFilename, listener);
            } else if (quiz.getFeatures().hasFeature("auto-advance")) {
                showQuizAnswerExplanation(question, answer, false);
                doQuizQuestionAutoAdvance();
            } else {
                showQuizAnswerExplanation(question, answer, true);
            }
        }
    }

    private void showQuizAnswerExplanation(QuizQuestion question, QuizAnswer answer, boolean nextButton) {
        String explanation = question.getExplanation(answer);
        if (StringUtils.isNotBlank(explanation)) {
            QuizDisplayWriter quizWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), getBook());
            explanation = quizWriter.formatText(explanation);
            // The explanation goes inside a single-quoted JavaScript string, so its single quotes
            // are escaped.
            explanation = explanation.replace("'", "\\'");
            if (nextButton) {
                runJavaScript("showExplanationAndNextButton('" + explanation + "')");
            }
            else {
                runJavaScript("showExplanation('" + explanation + "')");
            }
        }
        else if (nextButton) {
            runJavaScript("showNextButton()");
        }
    }

    private void showQuizNextButtonOrAutoAdvance() {
        Quiz quiz = getBook().getQuiz();
        if (quiz.getFeatures().hasFeature("auto-advance")) {
            doQuizQuestionAutoAdvance();
        }
        else {
            runJavaScript("showNextButton()");
        }
    }

    private void doQuizQuestionAutoAdvance() {
        Quiz quiz = getBook().getQuiz();
        // Delay in milliseconds from the quiz's auto-advance-delay feature, 2000 when not set.
        int delayMs = quiz.getFeatures().getIntegerValue("auto-advance-delay", 2000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onQuizNextQuestion();
            }
        }, delayMs);
    }

    private void showQuizNextButtonIfRequired() {
        Quiz quiz = getBook().getQuiz();
        if (!quiz.getFeatures().hasFeature("auto-advance")) {
            runJavaScript("showNextButton()");
        }
    }

    private String getAudioFilenameForQuizAnswerSound(boolean isRightAnswer) {
        Quiz quiz = getBook().getQuiz();
        return quiz.getAudioFilenameForQuizAnswerSound(isRightAnswer);
    }

    private void changeQuizAnswerColor(int answerIndex, boolean isRightAnswer) {
        String textColor;
        String backgroundColor;
        if (isRightAnswer) {
            // Colours come from the current theme by name, with fixed CSS colour names as
            // fallbacks.
            textColor = getColor("QuizRightAnswerTextColor", "white");
            backgroundColor = getColor("QuizRightAnswerBackgroundColor", "green");
        } else {
            textColor = getColor("QuizWrongAnswerTextColor", "white");
            backgroundColor = getColor("QuizWrongAnswerBackgroundColor", "red");
        }
        changeQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    private void changeQuizAnswerColor(int answerIndex, String textColor, String backgroundColor) {
        // Answer elements are numbered from 0 in the page, matching the answer index.
        String elementId = "answer-" + answerIndex;
        String js = "changeAnswerColor('" + elementId + "', '" + textColor + "', '" + backgroundColor + "')";
        runJavaScript(js);
    }

    private void highlightQuizAnswer(int answerIndex) {
        String textColor = getColor("QuizAnswerTextColor", "white");
        String backgroundColor = getColor("QuizAnswerHighlightBackgroundColor", "grey");
        changeQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    private void unhighlightQuizAnswer(int answerIndex) {
        String textColor = getColor("QuizAnswerTextColor", "white");
        String backgroundColor = getColor("QuizAnswerBackgroundColor", "silver");
        changeQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    /**
     * Looks the name up in the current colour theme and falls back to the default when the result
     * is blank.
     */
    private String getColor(String colorName, String defaultColor) {
        String colorStr = getConfig().getColorDefs().getColorStringFromName(colorName, getConfig().getCurrentColorTheme());
        return (StringUtils.isNotBlank(colorStr)) ? colorStr : defaultColor;
    }

    private void onQuizNextQuestion() {
        // The number stops at the question count, so repeated calls on the last question only
        // re-render.
        if (mCurrentQuizQuestionNumber < getBook().getQuiz().getQuestions().size()) {
            mCurrentQuizQuestionNumber++;
        }
        refreshPage();
    }

    private QuizQuestion getCurrentQuizQuestion() {
        Quiz quiz = getBook().getQuiz();
        // A quiz that has not started shows question 1.
        if (mCurrentQuizQuestionNumber == 0) {
            mCurrentQuizQuestionNumber = 1;
        }
        return quiz.getQuestion(mCurrentQuizQuestionNumber);
    }

    /**
     * Plays the video at the given index in this chapter's links. A local file is preferred over
     * an online URL. The video is remembered so onStoragePermissionGrantedForVideo can retry it,
     * and an out-of-range index does nothing.
     */
    private void playVideo(int videoIndex) {
        Links links = getLinks();
        Videos videos = ((links != null) ? links.getVideos() : null);

        if ((videos != null) && (videoIndex < videos.size())) {
            Video video = videos.get(videoIndex);
            mCurrentVideo = video;
            if (video.hasVideoFilename()) {
                playMp4Video(video);
            } else if (video.hasOnlineVideoUrl()) {
                playOnlineVideo(video);
            }
        }
    }

    /**
     * Plays an online video inside the page element named "VIDEO" plus its index. Direct MP4 URLs
     * are handed to the page's file player; other URLs are first converted to an embeddable URL.
     */
    private void playOnlineVideo(Video video) {
        if (isPlayOnlineVideoEmbedded()) {
            int videoIndex = getLinks().getVideos().indexOf(video);
            String elementId = "VIDEO" + videoIndex;
            String js;
            if (video.isOnlineMp4Video()) {
                String url = video.getOnlineVideoUrl();
                js = "playVideoFile('" + elementId + "', '" + url + "')";
            }
            else {
                String embedUrl = Video.getEmbeddedVideoUrl(video.getOnlineVideoUrl(), true, getConfig().getFeatures());
                js = "playOnlineVideo('" + elementId + "', '" + embedUrl + "')";
            }
            runJavaScript(js);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getOnlineVideoUrl()));
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    private boolean isPlayOnlineVideoEmbedded() {
        return true;
    }

    private void playMp4Video(Video video) {
        String videoSource = null;
        AudioSource fileSource = getConfig().getAudioSources().getFromId(video.getSourceId());
        AudioSourceType sourceType = (fileSource != null) ? fileSource.getType() : AudioSourceType.NONE;
        switch (sourceType) {
            case ASSETS:
                videoSource = video.getVideoFilename();
                break;
            case DOWNLOAD:
            case FOLDER:
                int mediaType = 501;
                // When permission is not yet granted this returns false, and playback resumes
                // through onStoragePermissionGrantedForVideo after the grant.
                boolean canContinue = getPermissionManager().checkPermissionsForExternalStorage(fileSource, 202,
                        mediaType);
                if (canContinue) {
                    if (video.isFound()) {
                        String videoFilename = video.getExternalFilePath();
                        if (StringUtils.isNotBlank(videoFilename)) {
                            if (videoFilename.toLowerCase().startsWith("content://")) {
                                videoFilename = FileUtils.getFilePathFromUri(getContext(), Uri.parse(videoFilename));
                            }
                            if (!videoFilename.toLowerCase().startsWith("file://")) {
                                videoSource = "file://" + videoFilename;
                            } else {
                                videoSource = videoFilename;
                            }
                        }
                    }
                    if (StringUtils.isBlank(videoSource)) {
                        SearchForFileListener listener = new SearchForFileListener() {
                            public void onFileFound(FileToFind f) {
                                // A found file re-enters this method with the updated video, which
                                // then has a usable path.
                                if (f.hasVideo()) {
                                    playMp4Video(f.getVideo());
                                }
                            }

                            public void onFileNotFound(FileToFind f) {
                                // A missing local file falls back to the online URL when there is
                                // one, otherwise a not-found message is shown.
                                if (f.getVideo().hasOnlineVideoUrl()) {
                                    playOnlineVideo(f.getVideo());
                                } else {
                                    showVideoNotFoundMessage(f.getVideo().getVideoFilename());
                                }
                            }

                            public void onFileNeedsToBeDownloaded(FileToFind f) {
                                if (f.getType() == AudioVideoType.VIDEO) {
                                    mPopupLinkCallback.onVideoDownloadNeeded(f.getVideo());
                                }
                            }

                            public void onFileNeedsToBeStreamed(FileToFind f) {
                                if (f.getType() == AudioVideoType.VIDEO) {
                                    playOnlineVideo(f.getVideo());
                                }
                            }
                        };
                        ReaderFileToFind fileToFind = new ReaderFileToFind(fileSource, video);
                        ReaderSearchForFileTask searchFileTask = new ReaderSearchForFileTask(fileToFind, listener);
                        searchFileTask.execute();
                    }
                }
                break;
        }
        if (StringUtils.isNotBlank(videoSource)) {
            int videoIndex = getLinks().getVideos().indexOf(video);
            String elementId = "VIDEO" + videoIndex;
            // Arguments are double-quoted here, unlike the single quotes used for online videos.
            String js = "playVideoFile(\"" + elementId + "\", \"" + videoSource + "\")";
            runJavaScript(js);
        }
    }

    public void onStoragePermissionGrantedForVideo() {
        playMp4Video(mCurrentVideo);
    }

    /**
     * Starts a background search for the book's audio files, at most once per book: the runtime
     * flag is set before the search starts. It applies only without scoped storage, while the
     * player is off, and for downloaded, folder or FCBH audio sources.
     */
    private void findAudioFileIfRequired() {
        Book book = getBook();
        if (!FileManager.isUsingScopedStorage()) {
            if ((getAudioPlayerState() == AudioState.OFF) && book.hasAudio()) {
                boolean alreadySearched = book.getRuntimeValues().getBoolean("searched-for-audio", false);
                if (!alreadySearched) {
                    if (book.hasAudioSourceType(AudioSourceType.FCBH) || book.hasAudioSourceType(AudioSourceType.DOWNLOAD) ||
                        book.hasAudioSourceType(AudioSourceType.FOLDER)) {
                        book.getRuntimeValues().putBoolean("searched-for-audio", true);
                        MediaFileFinder finder = getDataManager().getMediaFileFinder();
                        if (finder != null) {
                            AudioFileSearchTask task = new AudioFileSearchTask();
                            task.setMediaFileFinder(finder);
                            task.setLibrary(getLibrary());
                            task.setBook(book);
                            task.execute();
                        }
                    }
                }
            }
        }
    }

    private String getTextHighlightingColor() {
        return getConfig().getStylePropertyColorValue("highlighting", "background-color");
    }

    /**
     * Renders the page. Hidden text clears the viewer. Otherwise it loads chapter data and the top
     * image, then picks what to show: a book tab above 0 shows either the assistant or the
     * matching book and chapter in that tab, blank when there is none. In slideshow mode only
     * audio timings load; otherwise quiz, introduction or chapter HTML is generated and loaded.
     */
    private void displayPageInViewer() {
        String html = "";

        Book book = getBook();
        BookCollection bc = getBookCollection();

        if (isTextHidden()) {
            if (hasViewer()) {
                getViewer().clear();
            }
        } else if (book != null) {
            // mChapter is refreshed on every render, so later handlers see the chapter for this
            // page index.
            mChapter = getChapter();
            log("displayPageInViewer: " + getBcBookChapterForLog());
            getDataManager().loadChapterIfNotAlready(bc, book, mChapter);
            loadTopImage();

            Book bookToDisplay = null;
            Chapter chapterToDisplay = null;
            boolean isBlank = false;
            boolean isAssistant = false;

            int tabIndex = getCurrentBookTabIndex(getPaneIndex());
            if (tabIndex > 0) {
                TabType tabType = getLibrary().getCurrentTabType(tabIndex);
                if ((tabType != null) && (tabType.getContentType() == TabContentType.ASSISTANT)) {
                    isAssistant = true;
                } else {
                    BookChapter bookAndChapter = getBookChapterToDisplay();
                    bookToDisplay = bookAndChapter.getBook();
                    chapterToDisplay = bookAndChapter.getChapter();
                    // A tab with no matching book or chapter leaves the page blank instead of
                    // showing wrong content.
                    isBlank = (bookToDisplay == null) || (chapterToDisplay == null);
                }
            } else {
                bookToDisplay = book;
                chapterToDisplay = mChapter;
            }

            if (isBlank) {
                if (hasViewer()) {
                    getViewer().clear();
                }
            }
            else if (isAssistant) {
                displayAIAssistantInViewer();
            }
            else {
                if (!isSlideshowMode()) {
                    loadBorderImages();

                    if (bookToDisplay.isQuizBook()) {
                        html = getHtmlForCurrentQuizPage(bookToDisplay);
                    } else if (bookToDisplay.hasIntroduction() && (chapterToDisplay == null)) {
                        html = getHtmlForBookIntroduction(bookToDisplay, bc);
                    } else {
                        // With no chapter and no introduction the HTML stays empty and an empty
                        // page is loaded.
                        if (chapterToDisplay != null) {
                            // Don't show the progress wheel if we are fetching something other than the
                            // chapter we're currently on.
                            if (chapterToDisplay == getLibrary().getCurrentChapter()) {
                                // The progress wheel shows only for the library's current chapter;
                                // doOnPageFinishedLoading hides it.
                                showProgressWheel();
                            }
                            getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, chapterToDisplay);
                            mWriter = getDisplayWriter();
                            html = mWriter.getHtmlForChapter(bc, bookToDisplay, chapterToDisplay);
                        }
                    }
                    // Recording the config size keeps a later changeFontSize with the same value
                    // from re-injecting it.
                    mFontSize = getConfig().getFontSize();
                    displayHtmlInViewer(bookToDisplay, html);
                } else {
                    // Slideshow pages without a chapter use the introduction's timings.
                    Chapter chapter = (chapterToDisplay != null) ? chapterToDisplay : bookToDisplay.getIntroduction();
                    getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, chapter);
                }
            }
        }
    }

    private void displayAIAssistantInViewer() {
        AssistantDisplayWriter assistantWriter = new AssistantDisplayWriter(getLibrary(), getLibrary().getAssistant());
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        // The tasks page names the selected text's reference, or the whole chapter when nothing is
        // selected.
        String html = assistantWriter.getHtmlForAssistantTasksPage(getReferenceForAssistant());
        displayHtmlInViewer(null, html);
    }

    /**
     * Uses the selection's reference when text is selected, otherwise the whole chapter of this
     * pane.
     */
    private Reference getReferenceForAssistant() {
        Reference ref;
        if (hasSelectedTextItems()) {
            ref = getReferenceFromSelectedItems();
        } else {
            ref = new Reference(getBookCollection().getId(), getBookId(), getChapterNumber());
        }
        return ref;
    }

    /**
     * Bloom books load the player URL and hide the collection button, since the player covers the
     * page; other content loads the given HTML and shows the button.
     */
    private void displayHtmlInViewer(Book bookToDisplay, String html) {
        if (hasViewer()) {
            WebViewer viewer = getViewer();
            // Each new load starts not fully zoomed out.
            viewer.setFullyZoomedOut(false);

            if (isUsingBloomPlayer()) {
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                hideProgressWheel();
                viewer.loadUrl(getUrlForBloomPlayer(bookToDisplay));
            } else {
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.VISIBLE);
                }
                viewer.loadHtml(html);
            }
        }
    }

    private String getHtmlForBookIntroduction(Book bookToDisplay, BookCollection bc) {
        // Timings load before the writer runs so the introduction HTML can use them.
        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, bookToDisplay.getIntroduction());
        mWriter = getDisplayWriter();
        return mWriter.getHtmlForIntroduction(bc, bookToDisplay);
    }

    /**
     * Maps this page to the book and chapter shown in the pane's current book tab. The
     * introduction stands in when there is no chapter, and the library resolves the matching
     * content for that tab.
     */
    private BookChapter getBookChapterToDisplay() {
        int tabIndex = getCurrentBookTabIndex(getPaneIndex());
        Chapter chapter = (mChapter != null) ? mChapter : getChapter();
        if ((chapter == null) && getBook().hasIntroduction())
        {
            chapter = getBook().getIntroduction();
        }
        return getLibrary().getCorrespondingBookAndChapterInBookTab(getBookCollection(), getBook(), chapter, tabIndex);
    }

    private DisplayWriter getDisplayWriter() {
        DisplayWriter writer = getDataManager().getDisplayWriter();
        // GeckoView pages carry the background colour inside the HTML.
        if (isGeckoViewUsed()) {
            writer.setBackgroundColor(getBackgroundColorAsString());
        }
        return writer;
    }

    private boolean hasViewer() {
        return getViewer() != null;
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    public void refreshPage() {
        // The wheel is hidden right away, even though display may have shown it.
        displayPageInViewer();
        hideProgressWheel();
    }

    private boolean isSlideshowMode() {
        // Story books become a slideshow of images in landscape orientation.
        return (isScreenLandscape() && Book.isStoryBook(getBook()));
    }

    public void showTextInViewer() {
        mTextHidden = false;
        displayPageInViewer();
    }

    public void hideTextInViewer() {
        mTextHidden = true;
        displayPageInViewer();
    }

    public boolean isTextHidden() {
        return mTextHidden;
    }

    public void setTextHidden(boolean value) {
        mTextHidden = value;
    }

    /**
     * Borders show only when border images are configured, no single border surrounds both panes,
     * the library says this book and chapter has one, and the runtime "border-enabled" value is
     * not false (it defaults to true).
     */
    @Override
    protected boolean hasBorder() {
        boolean result = false;
        if (getConfig().hasBorderImages()) {
            boolean hasTwoPaneBorder = getLibrary().hasSingleBorderSurroundingTwoPanes();
            if (!hasTwoPaneBorder)
            {
                BookChapter bookChapter = getBookChapterToDisplay();
                result = getLibrary().isBorderDisplayed(bookChapter);
            }
        }
        if (result) { // check runtime property
            result = getRuntimeValues().getBoolean("border-enabled", true);
        }
        return result;
    }

    /**
     * Puts the chapter's image, or the book's audio-only image, above the viewer as the first
     * child of the container. A panning view is used when the chapter has a motion type other than
     * NONE, otherwise a plain image view, and any earlier image view is replaced. Load failures
     * and out-of-memory errors are logged, and the page continues without an image.
     */
    private void loadTopImage() {
        String imageFilename = getTopImageFilename();
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);
        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                Drawable d = getImageManager().loadImageFromAssets(imageFilename);
                if (d != null) {
                    BookChapter bookChapter = getBookChapterToDisplay();
                    Chapter chapter = bookChapter.getChapter();
                    if (chapter.hasImageMotion()) {
                        float density = getResources().getDisplayMetrics().density;
                        // Motion rectangles are worked out against the image size in screen
                        // pixels; for example a 400-pixel-wide drawable at density 2 is recorded
                        // as 800.
                        int imgWidth = (int)(d.getIntrinsicWidth() * density);
                        int imgHeight = (int)(d.getIntrinsicHeight() * density);
                        chapter.getImageMotion().setImageWidth(imgWidth);
                        chapter.getImageMotion().setImageHeight(imgHeight);
                    }
                    boolean useKenBurnsImage = false;
                    if (chapter.hasImageMotion()) {
                        useKenBurnsImage = (chapter.getImageMotion().getMotionType() != ImageMotionType.NONE);
                    }
                    if (mKbvImage != null) {
                        container.removeView(mKbvImage);
                        mKbvImage = null;
                    }
                    if (mTopImage != null) {
                        container.removeView(mTopImage);
                        mTopImage = null;
                    }
                    if (useKenBurnsImage) {
                        mKbvImage = createKenBurnsTopImage(d);
                        container.addView(mKbvImage, 0);
                        initKenBurnsTransition(chapter);
                    } else {
                        mTopImage = createImageViewTopImage(d);
                        container.addView(mTopImage, 0);
                    }
                }

                // Slideshow pages use black behind the image; other pages use the theme
                // background.
                int backColor = isSlideshowMode() ? Color.BLACK : getBackgroundColor();
                mLayout.setBackgroundColor(backColor);
                container.setBackgroundColor(backColor);
            } catch (IOException ex) {
                Log.e("Images", "Failed to load top image: " + ex.getMessage());
            }
            catch (OutOfMemoryError ex) {
                Log.e("Images", "Out of memory error loading image '" + imageFilename + "'");
            }
        } else {
            // With no image for this page, any image view left from an earlier render is removed.
            if (mKbvImage != null) {
                container.removeView(mKbvImage);
            }
            if (mTopImage != null) {
                container.removeView(mTopImage);
            }
        }
    }

    /**
     * Prefers the displayed chapter's image, then the book's audio-only image, and returns the
     * path relative to the assets, or null when there is neither.
     */
    private String getTopImageFilename() {
        String imageFilename = null;
        BookChapter bookAndChapter = getBookChapterToDisplay();
        Book bookToDisplay = bookAndChapter.getBook();
        Chapter chapterToDisplay = bookAndChapter.getChapter();
        if ((chapterToDisplay != null) && (chapterToDisplay.hasImage())) {
            imageFilename = chapterToDisplay.getImageFilename();
        }
        else if ((bookToDisplay != null) && bookToDisplay.hasAudioOnlyImage()) {
            imageFilename = bookToDisplay.getAudioOnlyImageFilename();
        }
        if (StringUtils.isNotBlank(imageFilename)) {
            imageFilename = getLibrary().getRelativePathToAssetsImageFilename(imageFilename, getBookCollection(),
                    bookToDisplay);
        }
        return imageFilename;
    }

    private CustomImageView createImageViewTopImage(Drawable d) {
        CustomImageView imageView = new CustomImageView(getActivity(), null);
        updateLayoutParamsForImageView(imageView, d);
        imageView.setAdjustViewBounds(true);
        // FIT_XY stretches the drawable to the computed layout size; the size already keeps the
        // aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnScreenTapListener(mScreenTapCallback);
        imageView.setImageDrawable(d);
        imageView.requestLayout();
        return imageView;
    }

    private CustomKenBurnsView createKenBurnsTopImage(Drawable d) {
        CustomKenBurnsView imageView = new CustomKenBurnsView(getActivity());
        updateLayoutParamsForImageView(imageView, d);
        imageView.setOnScreenTapListener(mScreenTapCallback);
        // Created paused; initKenBurnsTransition and the resume or restart methods control when
        // motion begins.
        imageView.pause();
        imageView.setImageDrawable(d);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * Sizes the top image. Outside slideshow mode getImageViewDimensions caps the height and a
     * fixed width is centred with equal side margins. In slideshow mode the image fills the screen
     * height, minus any shown status and action bars, unless that makes it too wide. Example: 1000
     * px available height, a 4:3 image and a 1920 px screen give width 1333 and side margins of
     * 293.
     */
    private void updateLayoutParamsForImageView(ImageView imageView, Drawable d) {
        if (!isSlideshowMode()) {
            Rect dim = getImageViewDimensions(d);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
            int leftRightMargin;
            if (dim.width() == LinearLayout.LayoutParams.MATCH_PARENT) {
                leftRightMargin = 4;
            } else {
                leftRightMargin = (getScreenWidth() - dim.width()) / 2;
            }
            int topMargin;
            if (getBook().isAudioOnly()) {
                topMargin = dpToPixels(16);
            } else {
                topMargin = dpToPixels(4);
            }
            layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
            imageView.setLayoutParams(layoutParams);
        } else {
            int screenHeight = getScreenHeight();
            int screenWidth = getScreenWidth();

            // Without a status bar the real screen width, which includes system decoration areas,
            // is used.
            if (isStatusBarShowing()) {
                screenHeight -= getStatusBarHeight();
            } else {
                screenWidth = getRealScreenWidth();
            }

            if (isActionBarShowing()) {
                screenHeight -= getActionBarHeight();
            }

            float imgAspectRatio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int width, height, margin;
            height = screenHeight;
            width = (int) (imgAspectRatio * height);
            // Too wide for the screen: the width is capped and the height follows the aspect
            // ratio, with no side margin.
            if (width > screenWidth) {
                width = screenWidth;
                height = (int) (width / imgAspectRatio);
                margin = 0;
            } else {
                margin = (screenWidth - width) / 2;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(margin, 4, margin, 4);
            imageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Caps the image height at a share of the screen height. Example: 1080 x 2000 screen at 45%
     * allows 900. An 800 x 600 image projects to 810 px high, so it keeps full width and natural
     * height. A 600 x 800 image projects to 1440, so it becomes 900 high and 675 wide.
     */
    private Rect getImageViewDimensions(Drawable d) {
        int screenWidth = getScreenWidth();
        int allowableHeight = (int) (getScreenHeight() * getMaxPercentScreenHeightForImages() / 100.0);
        double hwRatio = (double) d.getIntrinsicHeight() / d.getIntrinsicWidth();
        int projectedHeight = (int) (screenWidth * hwRatio);
        int imgViewHeight, imgViewWidth;
        if (projectedHeight > allowableHeight) {
            imgViewHeight = allowableHeight;
            imgViewWidth = (int) (allowableHeight / hwRatio);
        } else {
            imgViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            imgViewWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        return new Rect(0, 0, imgViewWidth, imgViewHeight);
    }

    private int getMaxPercentScreenHeightForImages() {
        // A missing or zero story-image-max-height feature means 45 percent.
        int value = getBook().getFeatures().getIntegerValue("story-image-max-height");
        if (value == 0) {
            value = 45;
        }
        return value;
    }

    public void updateImageLayout() {
        // Re-applies the size rules to the existing image, for example after the screen size
        // changes.
        if (hasTopImage()) {
            Drawable d = getTopImageView().getDrawable();
            updateLayoutParamsForImageView(getTopImageView(), d);
            getTopImageView().requestLayout();
        }
    }

    private boolean hasTopImage() {
        return getTopImageView() != null;
    }

    private ImageView getTopImageView() {
        // At most one of the two image views is kept at a time; the panning view is checked first.
        return (mKbvImage != null) ? mKbvImage : mTopImage;
    }

    public void refreshTopImage() {
        if (mKbvImage != null) {
            // Redraws the panning image after 50 ms.
            mKbvImage.postInvalidateDelayed(50);
        }
    }

    /**
     * Gives the panning view a generator that plays the chapter's configured motion over the
     * page's audio duration, and registers this fragment to pause it at the end.
     */
    private void initKenBurnsTransition(Chapter chapter) {
        if (chapter.hasImageMotion()) {
            long duration = getPageDuration(chapter);
            KenBurnsTransitionGenerator generator = new KenBurnsTransitionGenerator(chapter.getImageMotion(), duration);
            mKbvImage.setTransitionGenerator(generator);
            mKbvImage.setTransitionListener(this);
        }
    }

    /**
     * Works out how long the image motion lasts. The default is half the generator's default,
     * 5000. A story book with one audio file uses this page's length from its timings. Otherwise
     * the chapter's audio gives either a fixed duration or the audio file's own duration. Any
     * non-positive duration keeps the default.
     */
    private long getPageDuration(Chapter chapter) {
        long duration = KenBurnsTransitionGenerator.DEFAULT_TRANSITION_DURATION / 2;
        if (Book.isSingleAudioFileStoryBook(getBook())) {
            AudioInfo audioInfo = getBook().getAudioInfoForAudioFileAndTimings(chapter);
            if (audioInfo != null) {
                getMediaFileManager().loadTimingsFile(getBook(), chapter);
                Timings timings = audioInfo.getTimings();
                if (timings != null) {
                    int pageDuration = timings.getDurationForStoryBookPage(chapter.getChapterNumber());
                    duration = ((pageDuration > 0) ? pageDuration : duration);
                }
            }
        } else {
            AudioInfo audioInfo = chapter.getAudioInfo();
            if (audioInfo != null) {
                if (!audioInfo.isDurationAuto()) {
                    duration = audioInfo.getDuration();
                } else {
                    long pageDuration = audioInfo.getAudioFile().getDuration();
                    duration = ((pageDuration > 0) ? pageDuration : duration);
                }
            }
        }
        return duration;
    }

    public void pauseImageTransitions() {
        if (mKbvImage != null) {
            mKbvImage.pause();
        }
    }

    public void resumeImageTransitions() {
        if (mKbvImage != null) {
            mKbvImage.resume();
        }
    }

    public void restartImageTransitions() {
        if (mKbvImage != null) {
            mKbvImage.restart();
        }
    }

    /**
     * Writes each element as a line: backslash and marker, then the index and content when not
     * empty. Example: marker "v", index "3", content "In the beginning" gives "\v 3 In the
     * beginning".
     */
    private void appendElements(List<Element> elements, StringBuilder sb) {
        for (Element el : elements) {
            sb.append("\\" + el.getMarker());
            if (!el.getIndex().isEmpty()) {
                sb.append(" " + el.getIndex());
            }
            if (!el.getContent().isEmpty()) {
                sb.append(" " + el.getContent());
            }
            sb.append("\n");
        }
    }

    /**
     * Optionally colours the element with the given id, then scrolls to it. The script walks every
     * piece of the element: the id itself (or id + "a" when that is missing), then id + "+1", id +
     * "+2" and so on until one is missing. In two-pane layout a verse id also sends the verse
     * number to the host so the other pane can follow.
     */
    public void highlightElement(String id, String backColor, int scrollType, boolean changeColor) {
        if (changeColor) {
            runJavaScript("(function colorElement(id) { " +
                    "var i = 0; " +
                    "var el = document.getElementById(id); " +
                    "if (!el) { " +
                    "  el = document.getElementById(id + 'a'); " +
                    "}" +
                    "while (el) { " +
                    "  el.style.backgroundColor = '" + backColor + "'; " +
                    "  i++; " +
                    "  el = document.getElementById(id + '+' + i); " +
                    "} " +
                    "})('" + id + "')");
        }
        if (scrollType != DO_NOT_SCROLL) {
            mScrollType = scrollType;
            scrollToElement(id);
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE) {
                if (StringUtils.startsWithDigit(id)) {
                    // Example: id "12a" gives verse "12".
                    String verseNumber = StringUtils.getFirstDigits(id);
                    ScrollPosition sp = new ScrollPosition(verseNumber);
                    mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
                }
            }
        }
    }

    /**
     * Fades each piece of the element, found as in highlightElement, from one colour to another
     * over 3000 ms using the page's fade function. The hex colours are converted to RGB arrays
     * because the page script takes those.
     */
    private void fadeElement(String id, String fromColor, String toColor, String finalColor) {
        String rgbFrom = ColorUtils.hexColorToRgbArray(fromColor);
        String rgbTo = ColorUtils.hexColorToRgbArray(toColor);
        runJavaScript("(function fadeElement(id) { " +
                "var i = 0; " +
                "var el = document.getElementById(id); " +
                "if (!el) { " +
                "  el = document.getElementById(id + 'a'); " +
                "}" +
                "while (el) { " +
                "  fade(el, " + rgbFrom + ", " + rgbTo + ", '" + finalColor + "', 3000); " +
                "  i++; " +
                "  el = document.getElementById(id + '+' + i); " +
                "} " +
                "})('" + id + "')");
    }

    /**
     * Scrolls to an element. Once content is loaded it refreshes the scale and any stale
     * positions, then runs a script that measures the combined top and bottom of all the element's
     * pieces in document units and passes them to scrollToYPos. Before loading finishes, the id is
     * stored and retried every 100 ms.
     */
    private void scrollToElement(String id) {
        if (hasViewer()) {
            if (getViewer().isContentLoaded()) {
                mScale = getViewer().getScale();
                if ((mNeedToUpdateSectionPositions) || (mSectionHeadingPositions == null)) {
                    updateSectionHeadingPositions();
                }
                if ((mVersePositions == null) || (mNeedToUpdateVersePositions)) {
                    updateVersePositions();
                }
                runJavaScript("(function scrollToElement(id) { " +
                        "var found = false; " +
                        "var i = 0; " +
                        "var el = document.getElementById(id); " +
                        "var yTop = 0; " +
                        "var yBottom = 0; " +
                        "if (!el) { " +
                        "  el = document.getElementById(id + 'a'); " +
                        "}" +
                        "while (el) { " +
                        "  var rect = el.getBoundingClientRect(); " +
                        "  if (rect) { " +
                        "    if (yTop == 0) { yTop = rect.top; } " +
                        "    yBottom = rect.bottom; " +
                        "    found = true; " +
                        "  } " +
                        "  i++; " +
                        "  el = document.getElementById(id + '+' + i); " +
                        "}" +
                        "if (found) { " +
                        "  yTop = yTop + window.pageYOffset; " +
                        "  yBottom = yBottom + window.pageYOffset; " +
                        "  JsInterface.scrollToYPos(yTop, yBottom); " +
                        "} " +
                        "})('" + id + "')");
                mWaitingToScrollId = null;
            } else {
                log("Not ready to scroll yet");
                mWaitingToScrollId = id;
                mHandler.postDelayed(mRunnable, 100);
            }
        }
    }

    public void scrollToVerse(int verseNumber) {
        // Ignored while an earlier scroll is still waiting for the content to load.
        if (!isWaitingToScroll()) {
            String verseStr = Integer.toString(verseNumber);
            verseStr = getVerseNumberOrVerseRange(verseStr);
            scrollToElement(verseStr);
        }
    }

    /**
     * Without a chapter the verse string is returned unchanged.
     */
    private String getVerseNumberOrVerseRange(String verseStr) {
        String result = verseStr;
        if (mChapter != null) {
            result = mChapter.getVerseNumberOrVerseRange(verseStr);
        }
        return result;
    }

    private void logElementPositions(ElementPositions eps) {
        if (eps != null) {
            for (ElementPosition ep : eps) {
                Log.i("Element Position", ep.getId() + ": " + ep.getPos());
            }
        }
    }

    public void scrollToTopOfPage(boolean isAnimated) {
        // Assumes a viewer exists.
        getViewer().scroll(0, isAnimated);
    }

    /**
     * Moves this pane to match a position reported by the other pane, using this pane's own verse
     * positions. With both ids verses, it places the first visible verse so the same share of the
     * previous verse shows. Example: previous at 800, first at 1000, 25% gives 950, and at scale
     * 1.5 gives 1425. With only one id a verse, it scrolls to that verse less 10% of the screen.
     * No scroll happens when the target cannot be found.
     */
    public void scrollToPosition(ScrollPosition sp) {
        if ((sp != null) && hasViewer()) {
            if (sp.isAtTop()) {
                getViewer().scroll(0, true);
            } else {
                if ((mVersePositions == null) || mNeedToUpdateVersePositions)
                {
                    updateVersePositions();
                }
                if ((mVersePositions != null) && !mUpdatingVersePositions) {
                    int moveToYScaled = -1;
                    int screenHeight = getAvailableViewerHeight();
                    String prevElementIdOnOtherPane = sp.getPrevElementId();
                    String firstVisibleElementIdOnOtherPane = sp.getFirstVisiblElementId();
                    boolean isPrevElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getPrevElementId());
                    boolean isFirstVisibleElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getFirstVisiblElementId());
                    // Both verse ids must also exist in this pane's positions; a verse missing
                    // here leaves the pane where it is.
                    if (isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber) {
                        int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
                        int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
                        if ((prevVersePos >= 0) && (firstVisiblePos >= 0)) {
                            int distanceBetweenElements = firstVisiblePos - prevVersePos;
                            int moveToY = firstVisiblePos - distanceBetweenElements * sp.getPrevShowingPercent() / 100;
                            // Clamped so a large previous gap cannot push the target above the
                            // page top.
                            moveToY = Math.max(0, moveToY);
                            moveToYScaled = (int) (moveToY * mScale);
                        }
                    } else if (!isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber) {
                        int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
                        if ((firstVisiblePos >= 0)) {
                            moveToYScaled = (int) (firstVisiblePos * mScale);
                            moveToYScaled -= (int) (screenHeight * 0.10); // keep verse number on screen
                        }
                    } else if (isPrevElementIdAVerseNumber) {
                        int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
                        if ((prevVersePos >= 0)) {
                            moveToYScaled = (int) (prevVersePos * mScale);
                            moveToYScaled -= (int) (screenHeight * 0.10); // keep verse number on screen
                        }
                    }
                    if (moveToYScaled >= 0) {
                        getViewer().scroll(moveToYScaled, true);
                    }
                }
            }
        }
    }

    /**
     * Clears the heading list and asks the page for the positions of headings "s1", "s2" and so
     * on; it stops at the first missing number. Results arrive later through
     * jsiAddSectionHeadingPosition.
     */
    private void updateSectionHeadingPositions() {
        mSectionHeadingPositions = new ElementPositions();
        runJavaScript("(function getSectionHeadingPositions() { " +
                "var i = 1; " +
                "var el = document.getElementById('s' + i); " +
                "var yTop = 0; " +
                "var yBottom = 0; " +
                "while (el) { " +
                " var rect = el.getBoundingClientRect(); " +
                " if (rect) { " +
                "   yTop    = rect.top + window.pageYOffset; " +
                "   yBottom = rect.bottom + window.pageYOffset; " +
                "   JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom); " +
                "  } " +
                " i++; " +
                " el = document.getElementById('s' + i); " +
                "} " +
                "})()");
        mNeedToUpdateSectionPositions = false;
    }

    /**
     * Asks the page for the position of every div with an id. The list stays marked as updating
     * until the finish callback. With the Android WebView each div is reported by a separate call,
     * followed by a finish call; otherwise all positions arrive in one JSON batch, which also ends
     * the update. Nothing happens before the content is loaded.
     */
    private void updateVersePositions() {
        if (hasViewer() && getViewer().isContentLoaded()) {
            mScale = getViewer().getScale();
            mVersePositions = new ElementPositions();
            mUpdatingVersePositions = true;
            mNeedToUpdateVersePositions = false;
            String jsCode = "(function getVersePositions() { " +
                    "var nodes = document.getElementsByTagName('div'); " +
                    "var yTop = 0; " +
                    "var yBottom = 0; " +
                    "var jsonData = [];" +
                    "var i; " +
                    "for (i = 0; i < nodes.length; i++) { ";
            if (getConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) { // normal Android WebView
                jsCode = jsCode +
                    "  var id = nodes[i].id; " +
                    "  if (id != '') { " +
                    "    var rect = nodes[i].getBoundingClientRect(); " +
                    "    if (rect) { " +
                    "     yTop    = rect.top + window.pageYOffset; " +
                    "      yBottom = rect.bottom + window.pageYOffset; " +
                    "      JsInterface.addVersePosition(id, yTop, yBottom); " +
                    "       } " +
                    "    } " +
                    "  } " +
                    "  JsInterface.finishedUpdatingVersePositions(); " +
                    "})()";
            }
            else { // GeckoView
                jsCode = jsCode +
                    "  var id = nodes[i].id; " +
                    "  if (id != '') { " +
                    "    var rect = nodes[i].getBoundingClientRect(); " +
                    "    if (rect) { " +
                    "     yTop    = rect.top + window.pageYOffset; " +
                    "      yBottom = rect.bottom + window.pageYOffset; " +
                    "        var item = {}; " +
                    "        item[\"id\"] = id; " +
                    "        item[\"top\"] = yTop; " +
                    "        item[\"bottom\"] = yBottom; " +
                    "        jsonData.push(item); " +
                    "      }" +
                    "    }" +
                    "  }" +
                    "  JsInterface.addVersePositions(JSON.stringify(jsonData)); " +
                    "})()";
            }
            runJavaScript(jsCode);
        }
    }

    /**
     * Sets the body font size in pixels and marks both position lists stale, because the text
     * reflows. It also resizes the editor when one exists. Repeating the current size does
     * nothing.
     */
    public void changeFontSize(int fontSize) {
        if (fontSize != mFontSize) {
            String size = fontSize + "px";
            runJavaScript("(function changeFontSize() { " +
                    "var el = document.getElementsByTagName('body')[0]; " +
                    "el.style.fontSize = '" + size + "'; " +
                    "})()");
            mFontSize = fontSize;
            if (mEditor != null) {
                mEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            }
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    /**
     * Same as changeFontSize but sets the line height as a percentage, for example 150 gives
     * "150%".
     */
    public void changeLineHeight(int lineHeight) {
        if (lineHeight != mLineHeight) {
            String lineHeightStr = lineHeight + "%";
            runJavaScript("(function changeLineHeight() { " +
                    "var el = document.getElementsByTagName('body')[0]; " +
                    "el.style.lineHeight = '" + lineHeightStr + "'; " +
                    "})()");
            mLineHeight = lineHeight;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    /**
     * Applies the current colour theme. GeckoView pages and chapters with annotations are rebuilt
     * from fresh HTML. Otherwise colour and background rules for each non-interface style are
     * added to the page's first stylesheet, skipping the "words of Jesus" style unless red letters
     * are enabled. The border images are then reloaded.
     */
    public void updateColorTheme() {
        int backColor = getBackgroundColor();
        mLayout.setBackgroundColor(backColor);
        if (hasViewer()) {
            getViewer().setBackgroundColor(backColor);
        }

        updateLayoutConfigButtonColorAndFont();

        if (mEditor != null) {
            mEditor.setBackgroundColor(backColor);

            String textColorStr = getConfig().getStylePropertyColorValue("body", "color");
            mEditor.setTextColor(GraphicsUtils.parseColor(textColorStr, Color.BLACK));
        }

        Chapter chapter = getChapter();
        if (isGeckoViewUsed() || ((chapter != null) && chapter.hasAnnotations())) {
            if (chapter != null) {
                chapter.flushCachedHtml();
            }
            displayPageInViewer();
        } else {
            boolean showRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
            StringBuilder sbRules = new StringBuilder();
            for (Style style : getConfig().getStyles()) {
                String styleName = style.getName();
                if (!StyleName.isUserInterfaceStyle(styleName)) {
                    // Don't add rules for the red-letters ("words of Jesus") style if the
                    // Red Letters feature is turned off.
                    if (showRedLetters || !styleName.equals("span.wj")) {
                        if (style.hasProperty("color")) {
                            String colorStr = getConfig().getStylePropertyColorValue(styleName, "color");
                            sbRules.append("ss.addRule('" + styleName + "', 'color:" + colorStr + "'); ");
                        }
                        if (style.hasProperty("background-color")) {
                            String colorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
                            sbRules.append("ss.addRule('" + styleName + "', 'background-color:" + colorStr + "'); ");
                        }
                    }
                }
            }
            runJavaScript("(function changeColors() { ss = document.styleSheets[0]; " + sbRules + " })()");
            loadBorderImages();
        }
    }

    /**
     * Reads the page's current text selection, sends it back with the action code to
     * retrievedSelectedText, then clears the selection.
     */
    public void retrieveSelectedText(int action) {
        runJavaScript("(function retrieveSelectedText() {" +
                "    var text = \"\";" +
                "    if (window.getSelection) {" +
                "        text = window.getSelection().toString();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        text = document.selection.createRange().text;" +
                "    }" +
                "    JsInterface.retrievedSelectedText(text, " + action + ");" +
                "    if (window.getSelection) {" +
                "        window.getSelection().removeAllRanges();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        document.selection.empty();" +
                "    }" +
                "})()");
    }

    private void runJavaScript(String js) {
        // Every script runner goes through this check, so calls after the viewer is released do
        // nothing.
        if (hasViewer()) {
            getViewer().runJavaScript(js);
        }
    }

    /**
     * Scrolls so an element measured by scrollToElement is in view. The section heading above it
     * is included when heading and element fit on one screen. The page moves only when the
     * element's bottom is in the lowest 10% of the viewer or below it, or its top is above the
     * viewport. Example: screen 1000, offset 0, element 1500 to 1600 scaled with no heading: it
     * moves to 1400, leaving a 10% gap, and the scroll is animated because 1400 is under two
     * screens.
     */
    public void jsiScrollToYPos(String yTop, String yBottom) {
        boolean changed = !yTop.equals(mPreviousYTop) || !yBottom.equals(mPreviousYBottom);

        if (hasViewer() && changed) {
            int yTopInt = StringUtils.getFirstDigitsAsInt(yTop);
            int yBottomInt = StringUtils.getFirstDigitsAsInt(yBottom);
            int yTopScaled = (int) (yTopInt * mScale);
            int yBottomScaled = (int) (yBottomInt * mScale);
            int height = yBottomScaled - yTopScaled;
            int screenHeight = getAvailableViewerHeight();
            int currentTopScreenPos = getViewer().getScrollYPosition();
            int currentBottomScreenPos = currentTopScreenPos + screenHeight;

            // mSectionHeadingPositions must exist here; scrollToElement creates it before running
            // the script that calls back.
            int prevSectionHeadingYTop = mSectionHeadingPositions.getPreviousPos(yTopInt);
            int prevSectionHeadingYTopScaled = (int) (prevSectionHeadingYTop * mScale);
            boolean includeSectionHeading = (yBottomScaled - prevSectionHeadingYTopScaled) < screenHeight;
            if (includeSectionHeading) {
                yTopScaled = prevSectionHeadingYTopScaled;
            }
            if ((yBottomScaled > (currentBottomScreenPos - screenHeight * 0.1)) ||
                    (yTopScaled < currentTopScreenPos)) {
                int moveToY = yTopScaled;
                // Short elements get a gap above them; tall elements and included headings start
                // at the top of the screen.
                if ((height * 2 < screenHeight) && !includeSectionHeading) {
                    moveToY = Math.max(moveToY - (int) (screenHeight * 0.1), 0); // leave a small gap above the element
                }
                int distanceToScroll = Math.abs(currentTopScreenPos - moveToY);
                // Long jumps are instant unless the scroll type asks for SCROLL_ALWAYS.
                boolean isAnimatedScroll = (mScrollType == SCROLL_ALWAYS) || (distanceToScroll < screenHeight * 2);
                getViewer().scroll(moveToY, isAnimatedScroll);
            }
            mPreviousYTop = yTop;
            mPreviousYBottom = yBottom;
        }
    }

    public void jsiAddSectionHeadingPosition(String id, String yTop, String yBottom) {
        mSectionHeadingPositions.add(id, StringUtils.getFirstDigitsAsInt(yTop));
    }

    /**
     * Records one position. Ids containing "+" are continuation pieces and are skipped. Ids
     * starting with a digit are stored under their leading verse number, keeping only the first
     * reported: for example "5a" then "5b" both map to "5" and keep the position of "5a". Other
     * ids, such as headings, are stored unchanged.
     */
    public void jsiAddVersePosition(String id, String yTop, String yBottom) {
        if (!id.contains("+")) {
            int pos = StringUtils.getFirstDigitsAsInt(yTop);
            if (StringUtils.startsWithDigit(id)) {
                String verse = StringUtils.getFirstDigits(id);
                if (!mVersePositions.hasElementId(verse)) {
                    mVersePositions.add(verse, pos);
                }
            } else {
                mVersePositions.add(id, pos);
            }
        }
    }

    /**
     * Parses the batch of positions sent by GeckoView pages, stores each through
     * jsiAddVersePosition and then ends the update. The JSON library's getString also accepts
     * numbers, so numeric tops work. A parse error is logged, and the list stays marked as
     * updating.
     */
    public void jsiAddVersePositions(String json)
    {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String yTop = item.getString("top");
                String yBottom = item.getString("bottom");
                jsiAddVersePosition(id, yTop, yBottom);
            }
            jsiFinishedUpdatingVersePositions();
        } catch (JSONException e) {
            Log.e("ChapterFragment", "Unable to parse JSON array of verse positions");
        }
    }

    public void jsiFinishedUpdatingVersePositions() {
        mUpdatingVersePositions = false;
    }

    /**
     * Runs the action chosen in the long-press menu on the text returned from the page. Each
     * action is posted to the UI thread, and unknown action codes do nothing.
     */
    public void jsiRetrievedSelectedText(final String text, final int action) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null) {
            switch (action) {
                case ACTION_COPY_TEXT:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            copyTextToClipboard(getActivity(), text);
                            String msg = getString("Text_Copied");
                            showSnackbar(msg, -1);
                        }
                    });
                    break;
                case ACTION_SHARE_TEXT:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            String textToShare = addCopyShareMessageToText(text);
                            shareText(textToShare);
                        }
                    });
                    break;
                case ACTION_DRAW_TEXT_ON_IMAGE:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mSelectedTextListener.onDrawTextOnImage(null, text, "");
                        }
                    });
                    break;
                case ACTION_SEARCH_TEXT:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mSelectedTextListener.onSearch(text);
                        }
                    });
                    break;
            }
        }
    }

    public void jsiLogMessage(String message) {
        Log.d("ChapterFragment", message);
    }

    public void jsiShowToast(Context context, String toast) {
        showToast(toast);
    }

    /**
     * Shows the selection tools, telling the listener whether the first selected section already
     * has a bookmark. The listener's result says whether the tools were shown; onTextSelected uses
     * it to undo the selection.
     */
    private boolean showSelectedTextTools() {
        boolean bookmarkedAlready = false;
        if (!mSelectedTextItems.isEmpty()) {
            SelectedTextItem item = mSelectedTextItems.get(0);
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(item.getId());
            bookmarkedAlready = ((bookmarks != null) && !bookmarks.isEmpty());
        }
        return mSelectedTextListener.onShowSelectedTextTools(getBookCollection(), bookmarkedAlready);
    }

    private void hideSelectedTextTools() {
        mSelectedTextListener.onHideSelectedTextTools();
    }

    private int getAvailableViewerHeight() {
        // The viewer's measured height minus the audio controls that cover its bottom.
        return getViewer().getMeasuredHeight() - getAudioControlsHeight();
    }

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition sp, String bookCollectionId);
    }

    public interface OnVerseSelectedListener {
        void onVerseNumberPressed(String verse);
    }

    /**
     * Implemented by the host activity and cast in onAttach.
     */
    public interface OnSelectedTextListener {
        boolean onShowSelectedTextTools(BookCollection bc, boolean bookmarkedAlready);
        void onHideSelectedTextTools();
        void onDrawTextOnImage(Reference ref, String selectedText, String fullRef);
        void onHighlightSelectedText(int penIndex);
        void onRemoveHighlightingFromSelectedText();
        void onAddNoteToSelectedText(BookCollection bc, Book book, Chapter chapter, SelectedTextItems selectedItems);
        void onTextSelectionChanged(int paneIndex);
        void onSearch(String text);
    }

    /**
     * Returns null until the library is loaded. A book not yet loaded is loaded here, so every
     * caller gets a loaded book.
     */
    private Book getBook() {
        Book book = null;
        if (isLibraryLoaded()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                book = bc.getBook(getBookId());
                if ((book != null) && !book.isLoaded()) {
                    getDataManager().loadBook(bc, book);
                }
            }
        }
        return book;
    }

    /**
     * An unknown collection id falls back to the library's current collection.
     */
    public BookCollection getBookCollection() {
        AppLibrary library = getLibrary();
        BookCollection bc = null;
        if (library != null) {
            bc = library.getBookCollection(mBookCollectionId);
            if (bc == null) {
                bc = getLibrary().getCurrentBookCollection();
            }
        }
        return bc;
    }

    /**
     * Turns the page index into a chapter. Right-to-left collections count pages from the end, and
     * an introduction takes the first page. Example: an introduction and 5 chapters make 6 pages;
     * in right-to-left order page 0 becomes 6 - 0 - 1 = 5, then 4 after the introduction, so the
     * last chapter. In left-to-right order page 0 becomes -1, so null, which means the
     * introduction page.
     */
    private Chapter getChapter() {
        Chapter chapter = null;
        Book book = getBook();
        if (book != null) {
            List<Chapter> chapters;
            // With hide-empty-chapters, page indexes count only non-empty chapters.
            if (hasFeature("hide-empty-chapters")) {
                chapters = book.getNonEmptyChapters();
            } else {
                chapters = book.getChapters();
            }
            if (chapters != null) {
                int index = getPageIndex();
                if (getBookCollection().isTextDirectionRTL()) {
                    index = getPageCount(book, chapters) - index - 1;
                }
                if (book.hasIntroduction()) {
                    index--;
                }
                if ((index >= 0) && (index < chapters.size())) {
                    chapter = chapters.get(index);
                }
            }
        }

        return chapter;
    }

    private int getChapterNumber() {
        // 0 stands for the introduction or no chapter.
        return (getChapter() != null) ? getChapter().getChapterNumber() : 0;
    }

    private int getPageCount(Book book, List<Chapter> chapters) {
        int pageCount = chapters.size();
        if (book.hasIntroduction()) {
            pageCount++;
        }
        return pageCount;
    }

    public String getBookId() {
        return mBookId;
    }

    public String getBcBookChapterForLog() {
        String chapterNumber = (mChapter != null) ? mChapter.getChapterNumberAsString() : "";
        return getDataManager().getBcBookCodeForLog(getBookCollection(), getBook()) + " " + chapterNumber;
    }

    private int getPageIndex() {
        return mPageIndex;
    }

    /**
     * Pages that become visible catch up with a font size changed while they were hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateFontSizeIfChanged();
        }
    }

    private void updateFontSizeIfChanged() {
        Config config = getConfig();
        if (config != null) {
            int newSize = config.getFontSize();
            if (mFontSize != newSize) {
                changeFontSize(newSize);
            }
        }
    }

    /**
     * The host activity must implement every callback interface; a failed cast is rethrown naming
     * the missing interface. A context that is not an activity leaves every callback null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mScreenTapCallback = (OnScreenTapListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                mScrollCallback = (OnScrollPositionChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                mPageLoadedCallback = (OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                mFontSizeChangedCallback = (OnFontSizeChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                mPopupLinkCallback = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPopupLinkListener");
            }
            try {
                mVerseSelectCallback = (OnVerseSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                mAudioEventListener = (OnAudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                mLayoutListener = (LayoutFragment.OnLayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                mSelectedTextListener = (OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Turns a pinch into one font-size step per event, at most one every 100 ms: a scale factor
     * above 1 enlarges the text and below 1 shrinks it. Example: a factor of 1.03 gives 103, so
     * the size increases. The host is notified even when the factor rounds to exactly 100.
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long thisTime = System.currentTimeMillis();
            if ((thisTime - mPrevTime) > 100) {
                int scale = (int)(detector.getScaleFactor() * 100);
                Config config = getConfig();
                if (scale > 100) {
                    config.incFontSize();
                    changeFontSize(config.getFontSize());
                } else if (scale < 100) {
                    config.decFontSize();
                    changeFontSize(config.getFontSize());
                }
                mFontSizeChangedCallback.onFontSizeChanged();
                mPrevTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * Null when no chapter is displayed. The indexes in the page's links point into this object.
     */
    private Links getLinks() {
        Links result = null;
        BookChapter bookAndChapter = getBookChapterToDisplay();
        if (bookAndChapter.hasChapter()) {
            result = bookAndChapter.getChapter().getLinks();
        }
        return result;
    }

    /**
     * The gesture callbacks return false or do nothing, so scrolling and flinging stay with the
     * viewer.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Read by getAvailableViewerHeight; the host sets it when its audio controls change height.
     */
    public int getAudioControlsHeight() {
        return mAudioControlsHeight;
    }

    public void setAudioControlsHeight(int value) {
        mAudioControlsHeight = value;
    }

    public void onTransitionStart(Transition transition) {
    }

    /**
     * Pausing at the end makes each motion play once until resumeImageTransitions or
     * restartImageTransitions.
     */
    public void onTransitionEnd(Transition transition) {
        if (mKbvImage != null) {
            mKbvImage.pause();
        }
    }

    /**
     * Produces pan-and-zoom transitions from a chapter's configured start and end rectangles,
     * turned into drawable coordinates with the viewport's aspect ratio.
     */
    public static class KenBurnsTransitionGenerator implements TransitionGenerator {
        /**
         * Default duration in milliseconds; getPageDuration uses half of it when no audio length
         * is known.
         */
        static final int DEFAULT_TRANSITION_DURATION = 10000;
        private long mTransitionDuration;
        private Interpolator mTransitionInterpolator;
        private Transition mLastGenTrans;
        private ImageMotion mImageMotion = null;

        public KenBurnsTransitionGenerator() {
            this(DEFAULT_TRANSITION_DURATION,
                    new AccelerateDecelerateInterpolator());
        }

        /**
         * Constructor used by the fragment: a fixed motion and duration with an
         * accelerate-decelerate curve.
         */
        public KenBurnsTransitionGenerator(ImageMotion motion, long duration) {
            setTransitionDuration(duration);
            setTransitionInterpolator(new AccelerateDecelerateInterpolator());
            setImageMotion(motion);
        }

        public KenBurnsTransitionGenerator(long transitionDuration, Interpolator transitionInterpolator) {
            setTransitionDuration(transitionDuration);
            setTransitionInterpolator(transitionInterpolator);
        }

        @Override
        public RectF getInitialRect(RectF drawableBounds, RectF viewport) {
            RectF maxCrop = getMaxCrop(drawableBounds, viewport);
            return getRectWithCorrectAspectRatio(drawableBounds, viewport, maxCrop, mImageMotion.getStartRect());
        }

        @Override
        public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
            RectF srcRect = null;
            RectF dstRect = null;
            if (mImageMotion != null) {
                RectF maxCrop = getMaxCrop(drawableBounds, viewport);
                srcRect = getRectWithCorrectAspectRatio(drawableBounds, viewport, maxCrop, mImageMotion.getStartRect());
                dstRect = getRectWithCorrectAspectRatio(drawableBounds, viewport, maxCrop, mImageMotion.getEndRect());
            }
            mLastGenTrans = new Transition(srcRect, dstRect,
                    mTransitionDuration, mTransitionInterpolator);
            return mLastGenTrans;
        }

        /**
         * Converts one configured rectangle. Left, width and top values strictly between 0 and 2
         * are fractions of the image size; other values are image pixels. They are scaled to the
         * drawable, the height follows the viewport aspect ratio, and the origin is clamped inside
         * the drawable. Example: image 1000 wide, drawable 500, left 0.25 and width 0.5 give left
         * 125 and width 250; a 500 x 300 crop gives 250 x 150.
         */
        private RectF getRectWithCorrectAspectRatio(RectF drawableBounds, RectF viewport, RectF maxCrop, ImageRect imgRect) {
            // Values between 0 and 2 are taken as fractions of the image size.
            int rectLeft = (int)imgRect.left;
            if ((imgRect.left > 0.0) && (imgRect.left < 2.0))
            {
                rectLeft = (int)(imgRect.left * mImageMotion.getImageWidth());
            }
            int rectWidth = (int)imgRect.width;
            if ((imgRect.width > 0.0) && (imgRect.width < 2.0))
            {
                rectWidth = (int)(imgRect.width * mImageMotion.getImageWidth());
            }
            int rectTop = (int)imgRect.top;
            if ((imgRect.top > 0.0) && (imgRect.top < 2.0))
            {
                rectTop = (int)(imgRect.top * mImageMotion.getImageHeight());
            }

            float resizeFactorX = drawableBounds.width() / mImageMotion.getImageWidth();
            float resizeFactorY = drawableBounds.height() / mImageMotion.getImageHeight();
            rectLeft = (int)(rectLeft * resizeFactorX);
            rectWidth = (int)(rectWidth * resizeFactorX);
            rectTop = (int)(rectTop * resizeFactorY);

            float zoomFactor = rectWidth / maxCrop.width();
            float width = zoomFactor * maxCrop.width();
            float height = zoomFactor * maxCrop.height();

            int widthDiff = (int)(drawableBounds.width() - width);
            // Keeps the right edge inside the drawable; when the rectangle is wider than the
            // drawable it starts at 0.
            int left = ((widthDiff > 0) ? Math.min(rectLeft, widthDiff) : 0);
            int heightDiff = (int)(drawableBounds.height() - height);
            int top = ((heightDiff > 0) ? Math.min(rectTop, heightDiff) : 0);
            return new RectF(left, top, left + width, top + height);
        }

        /**
         * Largest rectangle at the origin with the viewport's aspect ratio that fits in the
         * drawable. Example: drawable 2000 x 1000 and square viewport give 1000 x 1000. Drawable
         * 1000 x 2000 and a 2:1 viewport give 1000 x 500.
         */
        private RectF getMaxCrop(RectF drawableBounds, RectF viewportRect) {
            float drawableRatio = MathUtils.getRectRatio(drawableBounds);
            float viewportRectRatio = MathUtils.getRectRatio(viewportRect);
            RectF maxCrop;
            if (drawableRatio > viewportRectRatio) {
                float r = drawableBounds.height() / viewportRect.height()
                        * viewportRect.width();
                float b = drawableBounds.height();
                maxCrop = new RectF(0, 0, r, b);
            } else {
                float r = drawableBounds.width();
                float b = drawableBounds.width() / viewportRect.width()
                        * viewportRect.height();
                maxCrop = new RectF(0, 0, r, b);
            }
            return maxCrop;
        }

        public void setTransitionDuration(long transitionDuration) {
            mTransitionDuration = transitionDuration;
        }

        public void setTransitionInterpolator(Interpolator interpolator) {
            mTransitionInterpolator = interpolator;
        }

        public void setImageMotion(ImageMotion motion) {
            mImageMotion = motion;
        }
    }

    /**
     * Adds a tapped element to the selection unless audio is playing or the annotation-max-select
     * limit is reached. When the tools cannot be shown, the item is removed again and the element
     * is not marked as selected.
     */
    private void onTextSelected(String id) {
        if (!isAudioPlaying()) {
            int maxSelections = getFeatures().getIntegerValue("annotation-max-select");
            if ((mSelectedTextItems != null) && (mSelectedTextItems.size() < maxSelections)) {
                mSelectedTextItems.add(id);
                mSelectedTextListener.onTextSelectionChanged(getPaneIndex());
                if (showSelectedTextTools()) {
                    runJavaScript("modifyClassOfElements('" + id + "', 'selected', true);");
                } else {
                    mSelectedTextItems.remove(id);
                }
            }
        }
    }

    /**
     * Removes an element from the selection and unmarks it in the page; the tools close when
     * nothing is left. Ignored while audio plays.
     */
    private void onTextDeselected(String id) {
        if (!isAudioPlaying()) {
            mSelectedTextItems.remove(id);
            mSelectedTextListener.onTextSelectionChanged(getPaneIndex());
            if (mSelectedTextItems.isEmpty()) {
                hideSelectedTextTools();
            }
            runJavaScript("modifyClassOfElements('" + id + "', 'selected', false);");
        }
    }

    /**
     * Highlights the selected sections with the given pen. Selection marks are cleared and
     * existing highlighting removed first, so sections are not highlighted twice. The text is
     * attached to the items, the highlights are stored in the chapter with a timestamp and drawn
     * in the page, then the selection is cleared and the new annotations are saved.
     */
    public void highlightSelectedText(int penIndex) {
        deselectSelectedText();
        removeHighlightStylesFromSelectedText();

        AnnotationsDisplayWriter writer = new AnnotationsDisplayWriter(getLibrary());
        writer.addTextToSelectedItems(mChapter, mSelectedTextItems);
        Annotations annotationsAdded = mChapter.addHighlighting(mSelectedTextItems, penIndex, DateUtils.getCurrentDateToNearestSecond());
        for (SelectedTextItem item : mSelectedTextItems) {
            String js = "highlightElements('" + item.getId() + "', " + penIndex + ");";
            runJavaScript(js);
        }

        mSelectedTextItems.clear();
        saveAddedAnnotations(annotationsAdded);
    }

    public SelectedTextItems getSelectedTextItems() {
        return mSelectedTextItems;
    }

    public boolean hasSelectedTextItems() {
        return (mSelectedTextItems != null) && !mSelectedTextItems.isEmpty();
    }

    public Reference getReferenceFromSelectedItems() {
        Reference ref = null;
        if (hasSelectedTextItems()) {
            // The reference is built from the library's current book and chapter, not this pane's
            // fields.
            DisplayWriter writer = getDataManager().getDisplayWriter();
            ref = writer.getSelectedTextReference(getBookCollection(), getCurrentBook(),
                    getCurrentChapterOrIntroduction(), getSelectedTextItems());
        }
        return ref;
    }

    /**
     * Removes highlighting from the selected sections, clears the selection and deletes the
     * removed annotations from storage.
     */
    public void removeHighlightingFromSelectedText() {
        deselectSelectedText();
        Annotations removedAnnotations = removeHighlightStylesFromSelectedText();
        mSelectedTextItems.clear();
        saveDeletedAnnotations(removedAnnotations);
    }

    /**
     * Returns the annotations the chapter removed so callers can delete them from storage.
     */
    private Annotations removeHighlightStylesFromSelectedText() {
        Annotations removedAnnotations = mChapter.removeHighlighting(mSelectedTextItems);
        for (SelectedTextItem item : mSelectedTextItems) {
            String js = "removeHighlightingFromElements('" + item.getId() + "');";
            runJavaScript(js);
        }
        return removedAnnotations;
    }

    private void deselectSelectedText() {
        // Unmarks each selected element in the page; the list itself is left unchanged.
        if (mSelectedTextItems != null) {
            for (SelectedTextItem item : mSelectedTextItems) {
                String js = "deselectElements('" + item.getId() + "');";
                runJavaScript(js);
            }
        }
    }

    private void selectText(String id) {
        if (StringUtils.isNotBlank(id)) {
            String js = "selectElements('" + id + "');";
            runJavaScript(js);
        }
    }

    public void deselectAllText() {
        runJavaScript("deselectAllElements();");
    }

    /**
     * Adds or removes a bookmark on the first selected section. Adding stores it in the chapter
     * and in the links, whose index the page bookmark uses. Removing drops the first bookmark from
     * the page and every bookmark for the section from the chapter and storage. The cached HTML is
     * flushed, the tools are refreshed, the selection cleared and the tools hidden after 200 ms.
     */
    public void toggleBookmarkForSelectedText() {
        if (!mSelectedTextItems.isEmpty()) {
            SelectedTextItem selectedItem = mSelectedTextItems.get(0);
            String sectionId = selectedItem.getId();
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(sectionId);
            if (bookmarks == null) {
                AnnotationsDisplayWriter writer = new AnnotationsDisplayWriter(getLibrary());
                writer.addTextToSelectedItems(mChapter, mSelectedTextItems);
                Annotation bookmark = mChapter.addBookmark(selectedItem, null, DateUtils.getCurrentDateToNearestSecond());
                int index = getLinks().addAnnotation(bookmark);
                runJavaScript("addBookmark('" + sectionId + "', " + index + ")");
                saveAddedAnnotation(bookmark);
            } else {
                Annotation bookmark = bookmarks.get(0);
                int index = getLinks().getAnnotations().indexOf(bookmark);
                if (index >= 0) {
                    runJavaScript("removeBookmark(" + index + ")");
                }
                Annotations annotations = mChapter.getAnnotations().remove(AnnotationType.BOOKMARK, sectionId);
                saveDeletedAnnotations(annotations);
            }
            mChapter.flushCachedHtml();
            showSelectedTextTools(); // update the bookmark item on the tools icon dialog
            clearSelectedText();
            mHandler.postDelayed(mRunnableHideSelectedTextTools, 200);
        }
    }

    public void clearSelectedText() {
        deselectSelectedText();
        mSelectedTextItems.clear();
    }

    public void copySelectedText() {
        // Text is read before the selection is cleared.
        String text = getTextToCopyOrShare();
        copyTextToClipboard(getActivity(), text);
        clearSelectedText();
        hideSelectedTextTools();
        String msg = getString("Text_Copied");
        showSnackbar(msg, -1);
    }

    public void copyLongPressSelectedText() {
        // The long-press versions take the text from the page's own selection through a script
        // round trip, unlike the versions that use the selected sections.
        retrieveSelectedText(ACTION_COPY_TEXT);
    }

    public void searchLongPressSelectedText() {
        retrieveSelectedText(ACTION_SEARCH_TEXT);
    }

    public void shareLongPressSelectedText() {
        retrieveSelectedText(ACTION_SHARE_TEXT);
    }

    public void drawLongPressSelectedTextOnImage() {
        retrieveSelectedText(ACTION_DRAW_TEXT_ON_IMAGE);
    }

    public void shareSelectedText() {
        String text = getTextToCopyOrShare();
        shareText(text);
        clearSelectedText();
        hideSelectedTextTools();
    }

    /**
     * Records the share, then opens the share dialog.
     */
    private void shareText(String text) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        Reference reference = getReferenceFromSelectedItems();
        trackShareContent("text", reference);
        mgr.shareText(getString("Share_Via"), text);
    }

    /**
     * Builds the shared text: the selected text with its reference, the collection's copy-share
     * message when set, then a deep link when one exists for the reference.
     */
    private String getTextToCopyOrShare() {
        BookChapter bookChapter = getBookChapterForSelectedText();
        String result = mWriter.getSelectedTextAndReference(getBookCollection(), bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);
        result = addCopyShareMessageToText(result);
        Reference ref = getReferenceFromSelectedItems();
        String deepLink = getLibrary().getDeferredDeepLinkForReference(ref);
        if (StringUtils.isNotBlank(deepLink)) {
            result = result + "\n" + deepLink;
        }
        return result;
    }

    /**
     * Book and chapter shown in the pane's current book tab, or this page's own when no tab is
     * selected.
     */
    private BookChapter getBookChapterForSelectedText() {
        Book book = getBook();
        Chapter chapter = mChapter;
        int tabIndex = getCurrentBookTabIndex(getPaneIndex());
        BookChapter bookChapter;
        if (tabIndex > 0) {
            bookChapter = getLibrary().getCorrespondingBookAndChapterInBookTab(
                    getBookCollection(), book, chapter, tabIndex);
        } else {
            bookChapter = new BookChapter(book, chapter);
        }
        return bookChapter;
    }

    /**
     * Adds the collection's copy-share message on a new line when one is set.
     */
    private String addCopyShareMessageToText(String text) {
        String result = text;
        String message =  getBookCollection().getMetadata().getItemContent("copy-share-message");
        if (StringUtils.isNotBlank(message)) {
            result = text + "\n" + message;
        }
        return result;
    }

    public void addNoteToSelectedText() {
        // The host receives the live selection list before it is cleared here.
        mSelectedTextListener.onAddNoteToSelectedText(getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        clearSelectedText();
    }

    /**
     * Adds a reference when missing, saves the annotation for this page's chapter, then starts
     * syncing with the server.
     */
    private void saveAddedAnnotation(Annotation annotation) {
        AnnotationsManager mgr = new AnnotationsManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotation(annotation);
        mgr.saveAnnotation(getBookCollection(), getBook(), getChapter(), annotation);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    private void saveAddedAnnotations(Annotations annotations) {
        AnnotationsManager mgr = new AnnotationsManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotations(annotations);
        mgr.saveAnnotations(getBookCollection(), getBook(), getChapter(), annotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    private void addReferenceToAnnotations(Annotations annotations) {
        for (Annotation annotation : annotations) {
            addReferenceToAnnotation(annotation);
        }
    }

    /**
     * Missing references get this page's collection, book and chapter, with the section id as the
     * verse range.
     */
    private void addReferenceToAnnotation(Annotation annotation) {
        if (!annotation.hasReference()) {
            Reference ref = new Reference(getBookCollection().getId(), getBook().getBookId(), mChapter.getChapterNumber());
            ref.setVerseRange(annotation.getSectionId());
            annotation.setReference(ref);
        }
    }

    private void saveDeletedAnnotations(Annotations removedAnnotations) {
        AnnotationsManager mgr = new AnnotationsManager(getReaderApplication(), getLibrary());
        mgr.deleteAnnotations(getBookCollection(), getBook(), getChapter(), removedAnnotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    /**
     * Passes the selected text, its reference and the reference's display string to the host. The
     * text comes from the tab's book and chapter, while the reference uses this page's own book
     * and chapter.
     */
    public void drawSelectedTextOnImage() {
        BookChapter bookChapter = getBookChapterForSelectedText();
        String text = mWriter.getSelectedText(getBookCollection(), bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);
        Reference ref = mWriter.getSelectedTextReference(getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        String refTitle = getLibrary().getReferenceDisplayString(getBookCollection(), ref);
        mSelectedTextListener.onDrawTextOnImage(ref, text, refTitle);
        clearSelectedText();
    }

    // Bloom Player:

    private String getUrlForBloomPlayer(Book book) {
        String htmlPath = "file:///android_asset/bloom-player/bloomplayer.htm";
        String bookUrl = "file:///android_asset/books/" + getBookCollection().getId() + "/"
                + book.getBookId() + "/" + book.getFilename();
        bookUrl = bookUrl.replace(" ", "%20");
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        // The player shows its back button only when the library has a contents screen.
        if (getLibrary().hasContentsScreen()) {
            params = params + "&showBackButton=true";
        }
        if (!getLibrary().getAppConfig().getAnalytics().isEnabled()) {
            params = params + "&independent=false";
        }
        return htmlPath + "?url=" + bookUrl + params;
    }

    /**
     * Handles messages sent by the Bloom player. The back button triggers home on the UI thread,
     * book properties set the orientation lock, errors are logged, and progress, analytics and
     * navigation-bar messages are ignored.
     */
    public void jsiReceiveMessage(String message) {
        log("Bloom Player Message: " + message);
        JsonParser parser = new JsonParser();
        JsonObject data = parser.parse(message);
        switch (data.getValueAsString("messageType")) {
            case "backButtonClicked":
                getCommonBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCommonBaseActivity().onHomePressed();
                    }
                });
                break;
            case "reportBookProperties":
                setDeviceOrientationForBloomPlayer(data);
                break;
            case "sendAnalytics":
            case "updateBookProgressReport":
            case "showNavBar":
            case "hideNavBar":
                // Ignored.
                break;
            case "logError":
                String errorMessage = data.getValueAsString("message");
                Log.e("Error message received", errorMessage);
                break;
            default:
                String msgType = data.getValueAsString("messageType");
                Log.e("receiveMessage", "Unexpected message: " + msgType);
        }
    }

    /**
     * Maps a Bloom resource URL to the book's asset folder. The regular expression takes the last
     * path segment made of hex digits and dashes as the instance id and the rest as the file, so
     * ".../1a2b-3c/images/p.png" gives id "1a2b-3c" and file "images/p.png". A request for
     * index.htm is renamed to the book's own file name. Unmatched URLs are returned unchanged.
     */
    private String getBloomBookFilePath(String url) {
        String result = url;
        String regex = ".*/([0-9a-fA-F-]+)/(.+)"; // looking for the Bloom book instance ID and the filename
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            String instanceId = matcher.group(1);
            String filename = matcher.group(2);
            if ((instanceId != null) && (filename != null)) {
                BookCollection bc = getBookCollection();
                Book book = bc.getBookFromBloomId(instanceId);
                if (book != null) {
                    filename = filename.replace("%20", " ");
                    if (filename.startsWith("index.htm") && !book.getFilename().equalsIgnoreCase("index.htm")) {
                        filename = filename.replace("index.htm", book.getFilename());
                    }
                    result = "file:///android_asset/books/" + bc.getId() + "/"
                            + book.getBookId() + "/" + filename;
                    Log.d("AB-Bloom", "Bloom book path: " + result);
                }
            }
        }
        return result;
    }

    /**
     * Locks to the orientation the book reports unless the book allows rotation.
     */
    private void setDeviceOrientationForBloomPlayer(JsonObject data) {
        JsonObject params = data.getValueAsObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean isLandscape = params.getBoolean("landscape");
        if (canRotate) {
            unlockOrientation();
        } else {
            if (isLandscape) {
                lockOrientationLandscape();
            } else {
                lockOrientationPortrait();
            }
        }
    }

    /**
     * Sends a JSON message to the Bloom player on the UI thread; nothing is sent when the page is
     * not a Bloom book.
     */
    private void postMessageToBloomPlayer(final String json) {
        if (isUsingBloomPlayer()) {
            getCommonBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is placed inside a double-quoted JavaScript string, so its
                    // double quotes are escaped.
                    String jsonMessage = json.replace("\"", "\\\""); // escape any double-quotes.
                    getViewer().runJavaScript("window.BloomPlayer.receiveMessage(\"" + jsonMessage + "\")");
                }
            });
        }
    }

    private void pauseBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"pause\":true}");
    }

    private void resumeBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * Asks about the book in the current tab, not just this page's book.
     */
    private boolean isUsingBloomPlayer() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();
        return (book != null) && book.isUsingBloomPlayer();
    }
}
