package org.renvaren.app.android.scripture.fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.flaviofaria.kenburnsview.KenBurnsView;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.layout.LayoutFragment;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ElementPosition;
import org.renvaren.app.lib.scripture.misc.ElementPositions;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class ChapterFragment extends BaseFragment
        implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {
    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnVerseSelectedListener {
        void onVerseNumberPressed(String verseNumber);
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition scrollPosition, String bookCollectionId);
    }

    public interface OnSelectedTextListener {
        void onSearch(String selectedText);
        void onTextSelectionChanged(int textLength);
        boolean onShowSelectedTextTools(BookCollection bookCollection, boolean allowSearch);
        void onHideSelectedTextTools();
        void onRemoveHighlightingFromSelectedText();
        void onHighlightSelectedText(int index);
        void onDrawTextOnImage(Reference ref, String text, String selectedText);
        void onAddNoteToSelectedText(BookCollection bookCollection, Book book, Chapter chapter, SelectedTextItems selectedTextItems);
    }

    private static final int ACTION_COPY_TEXT = 1;
    private static final int ACTION_SHARE_TEXT = 2;
    private static final int ACTION_DRAW_TEXT_ON_IMAGE = 3;
    private static final int ACTION_SEARCH_TEXT = 4;

    /**
     * Scroll modes for bringing an element into view.
     */
    public static final int DO_NOT_SCROLL = 0;
    public static final int SCROLL_IF_NEAR = 1;
    public static final int SCROLL_ALWAYS = 2;

    private static final String STATE_CURRENT_POSITION_ID = "state-current-position-id";
    private static final String STATE_TEXT_HIDDEN = "state-text-hidden";
    private static final String STATE_CURRENT_QUIZ_QUESTION = "state-current-quiz-question";
    private static final String LOG_TAG_CHAPTER = "AB-Chapter";
    private static final float CHAPTER_NAV_BUTTON_SHADE_AMOUNT = 0.12f;
    private Chapter mChapter = null;
    private String mBookId = "";
    private String mBookCollectionId = "";
    private int mPageIndex = -1;
    private View mLayout;
    private CustomImageView mTopImage = null;
    private CustomKenBurnsView mKbvImage = null;
    private FrameLayout mTopImageShadowContainer = null;
    private WebViewer mWebViewer;
    private ImageView mPreviousChapterButton;
    private ImageView mNextChapterButton;
    private int mPreviousChapterButtonBottomMargin;
    private int mNextChapterButtonBottomMargin;
    private TextView mLayoutConfigButton = null;
    private PopupWindow mPopupWindow;
    private DisplayWriter mWriter;
    private float mScale;
    private int mFontSize = 0;
    private int mLineHeight = 0;
    private long mPrevTime = 0L;
    private int mScrollType = 0;
    private boolean mIgnoreNextTouch = false;
    private ElementPositions mSectionHeadingPositions;
    private ElementPositions mVersePositions;
    private boolean mNeedToUpdateSectionPositions = false;
    private boolean mNeedToUpdateVersePositions = false;
    private boolean mUpdatingVersePositions = false;
    private String mWaitingToScrollId = null;
    private int mAudioControlsHeight = 0;
    private LayoutFragment.OnLayoutListener mLayoutListener = null;
    private String mSavedPositionId = null;
    private ScrollPosition mPendingScrollPosition = null;
    private Runnable mRunnable;
    private Runnable mRunnableHideSelectedTextTools;
    private int mScrollY = 0;
    private long mLastGestureTime = 0L;
    private boolean mTextHidden = false;
    private SelectedTextItems mSelectedTextItems;
    private int mCurrentQuizQuestionNumber = 0;
    private boolean mCurrentPageHasQuizQuestion = false;
    private boolean mCurrentPageShowsQuizKeypad = false;
    private boolean mQuizTimingActive = false;
    private long mQuizTimingStartMs = 0L;
    private long mQuizTimingDurationMs = 0L;
    private int mQuizTimingQuestionNumber = 0;
    private Runnable mQuizTimingRunnable;
    private Runnable mQuizAnswerColorDelayRunnable;
    private Runnable mQuizAutoAdvanceRunnable;
    private Video mCurrentVideo;
    private boolean mOnScrollEventHandlerEnabled = true;
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleDetector = null;
    private OnScrollPositionChangedListener mScrollCallback = null;
    private LinkListener mLinkCallback = null;
    private OnVerseSelectedListener mVerseSelectCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private OnSelectedTextListener mSelectedTextListener = null;
    private String mPreviousYTop;
    private String mPreviousYBottom;
    private int mViewerScrollY = 0;
    private boolean mDoubleTapEnabled = true;
    private PopupManager mPopupManager;
    private String mYouVersionRequestId = null;
    private String mYouVersionFailedRequestId = null;

    private OnScreenTapListener mScreenTapCallback = null;
    private OnPageLoadedListener mPageLoadedCallback = null;
    private OnFontSizeChangedListener mFontSizeChangedCallback = null;

    public static ChapterFragment newInstance(String bookId, String bookCollectionId, int pageIndex, int paneIndex) {
        ChapterFragment f = new ChapterFragment();
        Bundle args = new Bundle();
        // The random id is stored with the arguments and read back by readFragmentId in
        // onCreateView.
        args.putInt("fragment-id", getRandomFragmentId());
        args.putString("book-id", bookId);
        args.putString("book-collection-id", bookCollectionId);
        args.putInt("page-index", pageIndex);
        args.putInt("pane-index", paneIndex);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        loadLibraryIfRequired();

        Bundle args = getArguments();
        if (args != null) {
            mBookId = args.getString("book-id");
            mBookCollectionId = args.getString("book-collection-id");
            // Defaults to 0 when the argument is absent. The field holds -1 only before the
            // arguments are read.
            mPageIndex = args.getInt("page-index", 0);
            int paneIndex = args.getInt("pane-index", 0);
            setPaneIndex(paneIndex);
        }

        readFragmentId();
        log("onCreateView " + args);
        mSelectedTextItems = new SelectedTextItems();

        // Saved state is read before the viewer is built, so initChapterViewer and
        // displayPageInViewer see the restored text-hidden flag and quiz question.
        if (savedInstanceState != null){
            mSavedPositionId = savedInstanceState.getString(STATE_CURRENT_POSITION_ID);
            mTextHidden = savedInstanceState.getBoolean(STATE_TEXT_HIDDEN);
            mCurrentQuizQuestionNumber = savedInstanceState.getInt(STATE_CURRENT_QUIZ_QUESTION, 0);
        }

        mLayout = inflater.inflate(R.layout.fragment_chapter, container, false);

        initChapterNavigationButtons();

        // Without a loaded library the viewer is not built here.
        if (isLibraryLoaded()) {
            initChapterViewer();
        }

        // mWaitingToScrollId is read when the runnable runs, not when it is created, so it scrolls
        // to the latest requested target.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToElement(mWaitingToScrollId);
            }
        };

        mRunnableHideSelectedTextTools = new Runnable() {
            @Override
            public void run() {
                hideSelectedTextTools();
            }
        };

        return mLayout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);

        Log.i("Configuration", "Configuration changed");
        Book book = getBook();
        // Only these book types rebuild the viewer here, because their layout depends on
        // orientation, for example through isAudioOnlyLandscapeLayout.
        if (Book.isStoryBook(book) || Book.isAudioOnly(book)) {
            initChapterViewer();
        }
    }

    @Override
    public void onDestroyView() {
        // Pending quiz callbacks are cancelled before the viewer is released, so none of them runs
        // against a released or null viewer.
        stopQuizQuestionTimer();
        stopQuizAnswerColorDelay();
        stopQuizAutoAdvance();
        releaseWebViewer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void releaseWebViewer() {
        if (mWebViewer != null) {
            // Playback is paused before release. Nulling the field makes repeated calls, such as
            // from removeViews and onDestroyView, do nothing.
            pauseBloomPlayerPlayback();
            mWebViewer.release();
            mWebViewer = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        saveVersePosition(outState);
        outState.putBoolean(STATE_TEXT_HIDDEN, isTextHidden());
        outState.putInt(STATE_CURRENT_QUIZ_QUESTION, mCurrentQuizQuestionNumber);
    }

    private void saveVersePosition(Bundle outState) {
        // At the very top there is nothing to restore, so no id is saved and the page reopens at
        // the top.
        if (mScrollY > 0) {
            String elementId = getNearestElementId(true);
            if (StringUtils.isNotBlank(elementId)) {
                outState.putString(STATE_CURRENT_POSITION_ID, elementId);
                log("Save position: " + elementId);
            }
        }
    }

    private String getNearestElementId(boolean versesOnly) {
        String elementId = null;
        // Returns null until a scale is known and while verse positions are being rebuilt, so a
        // half-filled position list is never searched.
        if (mScale > 0L && mVersePositions != null && !mUpdatingVersePositions) {
            // Scroll offsets are in scaled pixels, while stored element positions are unscaled,
            // hence the division by mScale.
            int topUnscaled = (int)(mScrollY / mScale);
            elementId = mVersePositions.getNearestElementId(topUnscaled - 10, versesOnly);
        }
        return elementId;
    }

    private ScrollPosition getCurrentScrollPosition() {
        ScrollPosition sp = null;

        // Returns null under the same conditions as getNearestElementId. Callers treat null as
        // "position unknown" and keep any earlier value.
        if (mScale > 0L && mVersePositions != null && !mUpdatingVersePositions) {
            sp = new ScrollPosition();
            boolean isAtBottom = false;
            if (hasViewer() && getViewer() instanceof View) {
                isAtBottom = !((View)getViewer()).canScrollVertically(1);
            }
            if (mScrollY > 0) {
                sp.setIsAtTop(false);
                sp.setIsAtBottom(isAtBottom);
                int topUnscaled = (int)(mScrollY / mScale);
                ElementPosition prevPosition = null;
                for (ElementPosition ep : mVersePositions) {
                    // Only ids starting with a digit count as verses. The 10-unit allowance
                    // matches the one in getNearestElementId, so both pick the same verse near the
                    // top edge.
                    if (ep.getPos() > topUnscaled - 10 && StringUtils.startsWithDigit(ep.getId())) {
                        sp.setFirstVisibleElementId(ep.getId());
                        if (prevPosition != null) {
                            sp.setPrevElementId(prevPosition.getId());
                            int distanceBetweenVerses = ep.getPos() - prevPosition.getPos();
                            // Two verses at the same position would otherwise divide by zero. In
                            // that case no percentage is set.
                            if (distanceBetweenVerses != 0) {
                                // The percentage of the previous verse still visible, measured in
                                // unscaled units. For example, with the previous verse at 200,
                                // this verse at 300 and the top at 250, the result is (300 - 250)
                                // * 100 / 100 = 50.
                                int percentShowing = ((ep.getPos() - topUnscaled) * 100 / distanceBetweenVerses);
                                sp.setPrevShowingPercent(percentShowing);
                            }
                        }
                        break;
                    }
                    prevPosition = ep;
                }
            } else {
                sp.setIsAtTop(true);
                sp.setIsAtBottom(isAtBottom);
            }
        }
        return sp;
    }

    private void saveCurrentScrollPosition() {
        ScrollPosition currentPosition = getCurrentScrollPosition();
        if (currentPosition != null) {
            mPendingScrollPosition = currentPosition;
        }
    }

    private boolean shouldRestorePendingScrollPosition() {
        boolean result = false;
        AppLibrary library = getLibrary();
        if (mPendingScrollPosition != null && library != null) {
            // A pending position is restored only when no explicit target exists: there is no
            // saved element id and no current verse in the library, either of which takes
            // priority.
            result = isShowingCurrentChapter() // reflects whether viewer is correct page
                    && StringUtils.isBlank(mSavedPositionId)
                    && !library.hasCurrentVerse();
        }
        return result;
    }

    private void restorePendingScrollPosition() {
        if (shouldRestorePendingScrollPosition()) {
            scrollToPosition(mPendingScrollPosition, false);
            // While verse positions are still being rebuilt, the scroll may have used stale
            // positions. The pending position is kept so it can be applied again later.
            if (!mUpdatingVersePositions) {
                mPendingScrollPosition = null;
            }
        }
    }

    private void initChapterViewer() {
        FrameLayout viewer = (FrameLayout) mLayout.findViewById(R.id.viewerPage);
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);

        removeViews(viewer, container);
        configureViewerContainer(container);

        // In slideshow mode no viewer, config button or web viewer setup is added, but the page is
        // still displayed.
        if (!isSlideshowMode()) {
            if (hasBorder() && !isAudioOnlyLandscapeLayout()) {
                // Children are added to a LinearLayout, so this order (top border, then viewer
                // with side borders, then bottom border) is the on-screen order.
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

    private void configureViewerContainer(LinearLayout container) {
        if (container != null) {
            container.setOrientation(isAudioOnlyLandscapeLayout() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            container.setGravity(isAudioOnlyLandscapeLayout() ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);
        }
    }

    private void removeViews(ViewGroup viewer, ViewGroup container) {
        // The web viewer is a child of this container, so clearing the container also releases it.
        // A new one is created by the add calls in initChapterViewer.
        if (container != null) {
            container.removeAllViews();
            releaseWebViewer();
        }
        if (viewer != null && mLayoutConfigButton != null) {
            viewer.removeView(mLayoutConfigButton);
        }
    }

    private void addLayoutConfigButton(FrameLayout viewer) {
        boolean canShowConfigButton = hasFeature("layout-config-change-viewer-button");
        // The button is shown only when there is more than one book collection to switch between,
        // the feature is enabled, and the book is not a quiz book.
        if (mLibrary.getBookCollections().size() > 1 && canShowConfigButton &&
                !Book.isQuizBook(getBook())) {
            mLayoutConfigButton = new TextView(getActivity());
            int paddingH = 12;
            int paddingV = 3;
            mLayoutConfigButton.setPadding(paddingH, paddingV, paddingH, paddingV);

            int margin = 2;
            int marginRight = 4;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dpToPixels(margin), dpToPixels(marginRight), 0);
            layoutParams.gravity = Gravity.END | Gravity.TOP;
            mLayoutConfigButton.setLayoutParams(layoutParams);

            updateLayoutConfigButtonColorAndFont();

            BookCollection bc = getBookCollection();
            if (bc != null) {
                String name = bc.getFirstAbbrevOrName();
                mLayoutConfigButton.setText(name);
            }

            viewer.addView(mLayoutConfigButton);

            mLayoutConfigButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLayoutListener.showLayoutConfigurationScreen();
                }
            });
        }
    }

    private void updateLayoutConfigButtonColorAndFont() {
        if (mLayoutConfigButton != null) {
            // Pane 0 uses the first pane's style, and any other pane index uses the second pane's
            // style.
            String styleName = (getPaneIndex() == 0) ? "ui.pane1.name" : "ui.pane2.name";

            setFontDetails(getLibrary(), mLayoutConfigButton, styleName, getActivity());

            String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
            // A missing or unparsable color falls back to the page background, and the border
            // falls back to light grey.
            int backColor = GraphicsUtils.parseColor(backColorStr, getBackgroundColor());
            String borderColorStr = getConfig().getStylePropertyColorValue(styleName, "border-color");
            int borderColor = GraphicsUtils.parseColor(borderColorStr, Color.LTGRAY);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(backColor);
            float cornerRadius = 6.0f;
            gd.setCornerRadius(cornerRadius);
            int strokeWidth = dpToPixels(1);
            gd.setStroke(strokeWidth, borderColor);

            setViewImage(mLayoutConfigButton, gd);
        }
    }

    private void initWebViewer() {
        WebViewer viewer = getViewer();
        initWebViewClientAndJavaScriptInterface(viewer, getJsInterfaceName());
        viewer.setBackgroundColor(getBackgroundColor());
        viewer.disableZoomControls();
        viewer.setEmbeddedYouTubeVideos(true);

        initGestureAndScaleDetectors();
        viewer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event before the gesture detector. Only the
                // gesture detector's result decides whether the event is consumed.
                if (mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(event);
                }
                boolean result = mGestureDetector.onTouchEvent(event);
                // Every touch is timestamped, whether or not it was consumed.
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
        // The JavaScript interface name depends on the page content: Bloom player pages use
        // "ParentProxy", and all others use "JsInterface".
        return isUsingBloomPlayer() ? "ParentProxy" : "JsInterface";
    }

    private boolean isLongClickSelectDisabled() {
        BookCollection bc = getBookCollection();
        // Long-press selection is disabled unless the collection exists and enables the feature.
        // It is always disabled for quiz books.
        return ((bc == null || !bc.getFeatures().hasFeature("bc-allow-long-press-select"))
                || Book.isQuizBook(getBook()));
    }

    private void initWebViewClientAndJavaScriptInterface(WebViewer viewer, String jsInterfaceName) {
        Object jsInterface = createJsInterface();
        WebViewerListener listener = new WebViewerListener() {

            @Override
            public void onPageLoadingFinished() {
                doOnPageFinishedLoading();
            }

            @Override
            public void onLinkPressed(String url) {
                handleLinkPressedInViewer(url);
            }

            @Override
            public boolean isHandlingLinkPresses() {
                // Bloom player pages and HTML5 modules handle their own links, so link presses are
                // passed on only for other content.
                return !isUsingBloomPlayer() && !isHtml5Module();
            }

            @Nullable
            @Override
            public String getFileResourcePath(String url) {
                // Only Bloom books map resource URLs to file paths; other URLs are returned
                // unchanged.
                return Book.isBloomBook(getBook()) ? getBloomBookFilePath(url) : url;
            }

            @Override
            public void onReadyToScroll() {
                // A scroll requested before the page was ready is carried out now.
                if (isWaitingToScroll()) {
                    scrollToElement(mWaitingToScrollId);
                }
                updateChapterNavigationButtons();
            }

            @Override
            public void onScrolled() {
                doOnViewerScrollChanged();
            }

            @Override
            public void onCallJavaScriptInterface(String jsCode) {
                handleCallToJavaScriptInterface(jsCode);
            }
        };

        viewer.addListenerAndJavaScript(listener, getActivity(), jsInterface, jsInterfaceName);
    }

    private void handleCallToJavaScriptInterface(String jsCode) {
        // The name is matched lazily up to the first '(' and the parameters greedily up to the
        // last ')'. For example, "scrollToYPos(120, 480)" gives fnName "scrollToYPos" and params
        // "120, 480". Text without parentheses matches nothing and is ignored.
        Pattern pattern = Pattern.compile("(.+?)\\((.*)\\)");
        Matcher matcher = pattern.matcher(jsCode);
        if (matcher.find()) {
            String fnName = matcher.group(1);
            String params = matcher.group(2);
            // Each branch below reads a fixed number of entries from this list, so a call with
            // fewer comma-separated values than its branch reads throws IndexOutOfBoundsException.
            // Function names not listed here are ignored.
            List<String> paramsList = StringUtils.split(params, ',');
            if (fnName.equals("scrollToYPos")) {
                jsiScrollToYPos(paramsList.get(0).trim(), paramsList.get(1).trim());
            } else if (fnName.equals("addVersePosition")) {
                jsiAddVersePosition(
                        paramsList.get(0).trim(),
                        paramsList.get(1).trim(),
                        paramsList.get(2).trim());
            } else if (fnName.equals("addVersePositions")) {
                // The raw parameter string is passed through unsplit, because this call carries
                // many positions at once.
                jsiAddVersePositions(params);
            } else if (fnName.equals("addSectionHeadingPosition")) {
                jsiAddSectionHeadingPosition(
                        paramsList.get(0).trim(),
                        paramsList.get(1).trim(),
                        paramsList.get(2).trim());
            } else if (fnName.equals("finishedUpdatingVersePositions")) {
                jsiFinishedUpdatingVersePositions();
            } else if (fnName.equals("retrievedSelectedText")) {
                jsiRetrievedSelectedText(
                        paramsList.get(0).trim(),
                        StringUtils.getIntFromString(paramsList.get(1).trim()));
            } else if (fnName.equals("log")) {
                jsiLogMessage(params);
            } else if (fnName.equals("showToast")) {
                jsiShowToast(getContext(), params);
            } else if (fnName.equals("receiveMessage")) {
                jsiReceiveMessage(params);
            }
        }
    }

    private boolean isWaitingToScroll() {
        return StringUtils.isNotBlank(mWaitingToScrollId);
    }

    private Object createJsInterface() {
        ReaderJsInterfaceBuilder jiBuilder =
                (ReaderJsInterfaceBuilder) getReaderApplication().getJsInterfaceBuilder();
        return jiBuilder.createJsInterfaceForChapterFragment(getActivity(), this);
    }

    private void doOnViewerScrollChanged() {
        // Navigation buttons are updated even when the scroll handler is disabled.
        updateChapterNavigationButtons();
        if (mOnScrollEventHandlerEnabled) {
            // Verse positions are rebuilt lazily on the first scroll after they are marked stale
            // or before they exist.
            if (mVersePositions == null || mNeedToUpdateVersePositions) {
                updateVersePositions();
            }

            if (hasViewer()) {
                mScrollY = getViewer().getScrollYPosition();
                // The listener is told only about scrolls close to a touch gesture. mScrollY is
                // still updated for every scroll.
                if (hasRecentGesture()) {
                    ScrollPosition sp = getCurrentScrollPosition();
                    if (sp != null) {
                        // The previous viewer offset is recorded before mViewerScrollY is
                        // overwritten with the new one.
                        sp.setPrevScrollYPosition(mViewerScrollY);
                        mViewerScrollY = getViewer().getScrollYPosition();
                        sp.setScrollYPosition(mViewerScrollY);
                        sp.setVerticalScrollRange(getViewer().getVerticalScrollRange());
                        sp.setViewerHeight(getViewer().getMeasuredHeight());
                        detectPlanProgressVisibility();
                        mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
                    }
                }
            }
        }
    }

    private static final boolean DEBUG_WRITE_HTML_TO_DOWNLOAD_FOLDER = false;
    public static final boolean CHANGE_COLOR = true;
    private static final String CHAT_CONVERSATION_ID = "assistant-chat";
    private static final int MAX_CHAT_MESSAGES = 20;
    private static final int BLOOM_PLAYER_NAVIGATION_DELAY_MS = 100;

}
