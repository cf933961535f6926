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
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;
import androidx.fragment.app.FragmentActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.media.AudioFileSearchTask;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.scripture.library.Links;
import java.io.IOException;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.scripture.config.TabContentType;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.BookChapter;
import android.graphics.Rect;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Timings;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.flaviofaria.kenburnsview.Transition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import com.flaviofaria.kenburnsview.MathUtils;
import com.flaviofaria.kenburnsview.TransitionGenerator;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.scripture.AnnotationDataManager;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;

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
                // The action is the text after the last comma. Everything before it is the
                // selected text, which may itself contain commas.
                int lastComma = params.lastIndexOf(',');
                jsiRetrievedSelectedText(
                        params.substring(0, lastComma).trim(),
                        StringUtils.getIntFromString(params.substring(lastComma + 1).trim()));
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

    /**
     * Handles pinch zoom by stepping the configured font size one step per event rather than
     * scaling the page. Events within 100 ms of the last accepted one are consumed without effect,
     * which throttles how fast the size can change.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long thisTime = System.currentTimeMillis();
            if (thisTime - mPrevTime <= 100) {
                return true;
            }

            // The factor is truncated to a whole percentage, so only changes of at least 1% count.
            // For example, 1.005 gives 100 and changes nothing, while 1.02 gives 102 and increases
            // the size by one step.
            int scale = (int) (detector.getScaleFactor() * 100);
            Config config = getConfig();
            if (scale > 100) {
                config.incFontSize();
                changeFontSize(config.getFontSize());
            }
            else if (scale < 100) {
                config.decFontSize();
                changeFontSize(config.getFontSize());
            }

            // The listener is notified on every accepted event, even when the size stayed the
            // same.
            mFontSizeChangedCallback.onFontSizeChanged();
            mPrevTime = System.currentTimeMillis();
            return true;
        }
    }


    /**
     * Marks the current plan item completed once the "plan-progress" element has scrolled into
     * view. Does nothing outside a plan.
     */
    private void detectPlanProgressVisibility() {
        if (getLibrary().isInPlan()) {
            PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
            PlanItem planItem = planInfo.getPlanItem();
            boolean canCompleteItemOnThisPage = true;
            if (planItem.hasReference()) {
                Reference ref = planItem.getReference();
                int chapterNumber = getChapterNumber();
                // For a reference that spans chapters, the item can only be completed on the last
                // chapter of the range or later.
                if (ref.hasChapterRange()) {
                    if (chapterNumber < ref.getToChapter()) {
                        canCompleteItemOnThisPage = false;
                    }
                }
            }

            if (!planInfo.getPlanItem().isCompleted() && canCompleteItemOnThisPage) {
                // Skipped while positions are being recalculated, so stale offsets cannot mark an
                // item completed.
                if (mVersePositions != null && !mUpdatingVersePositions) {
                    int pos = mVersePositions.getPositionOfElement("plan-progress");
                    if (pos > 0) {
                        // The element position is in unscaled page units and is multiplied by
                        // mScale to compare it with the scroll offset. For example, pos 2000 at
                        // scale 1.5 gives 3000. With scrollY 2500 and viewer height 800, the
                        // bottom is at 3300, which is past 3000, so the item is marked completed.
                        int posScaled = (int) (pos * mScale);
                        int viewerHeight = getAvailableViewerHeight();
                        int bottomY = mViewerScrollY + viewerHeight;
                        if (bottomY > posScaled) {
                            Log.i("ChapterFragment", "Plan item completed");
                            PlansManager plansManager = new PlansManager(getContext(), getLibrary());
                            plansManager.writePlanItemCompletedToPlanDatabase(planInfo);
                        }
                    }
                }
            }
        }
    }


    /**
     * This method initializes the gesture and scale detectors
     */
    private void initGestureAndScaleDetectors() {
        mGestureDetector = new GestureDetector(getActivity(), this);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The flag is cleared on every confirmed tap, so it suppresses exactly one tap.
                if (!mIgnoreNextTouch) {
                    mScreenTapCallback.onScreenSingleTap();
                }
                mIgnoreNextTouch = false;
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapEnabled) {
                    mScreenTapCallback.onScreenDoubleTap();
                }
                // Consumes the double tap even when double tap is disabled.
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // mScaleDetector stays null unless the pinch-zoom feature is on.
        if (isPinchZoomEnabled()) {
            mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
    }


    /**
     * This method returns an indication of whether there has been a recent gesture.
     * @return boolean indicating whether there has been a recent gesture
     */
    private boolean hasRecentGesture() {
        long currentTime = System.currentTimeMillis();
        // A gesture counts as recent for one second. After clearLastGestureTime it no longer
        // counts as recent.
        return (currentTime - mLastGestureTime < 1000);
    }


    public void clearLastGestureTime() {
        mLastGestureTime = 0;
    }


    /**
     * This method adds the left, viewer, and right-border images.
     * @param container -- the container for the views
     */
    private void addViewerAndLeftRightBorderImages(LinearLayout container) {
        LinearLayout linearLayout = createLayoutForLeftRightBorders();
        if (isAudioOnlyLandscapeLayout()) {
            // In audio-only landscape, width 0 with weight 1 makes the border row share the width
            // with its siblings.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayout.setLayoutParams(layoutParams);
        }
        // Adding left, viewer, right in this order sets their left-to-right position.
        addLeftBorderImage(linearLayout);
        addViewer(linearLayout, true);
        addRightBorderImage(linearLayout);
        container.addView(linearLayout);
    }


    /**
     * This method creates the web viewer used for displaying html for the application.
     * @param linearLayout -- the layout the viewer is added to
     * @param isInsideBorder -- whether the viewer sits between left and right border images
     */
    private void addViewer(LinearLayout linearLayout, boolean isInsideBorder) {
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(hasFeature("video-allow-fullscreen"));
        LinearLayout.LayoutParams layoutParams;
        if (isInsideBorder) {
            // Between borders, the viewer takes all width not used by the border images.
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }
        else {
            if (isAudioOnlyLandscapeLayout()) {
                layoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE &&
                        isScreenPortrait()) {
                    // In two-pane portrait, 12 px goes on the inner edge of each pane, below the
                    // top pane and above the bottom pane, giving a 24 px gap between them.
                    if (getPaneIndex() == 0) {
                        layoutParams.setMargins(0, 0, 0, 12);
                    }
                    else {
                        layoutParams.setMargins(0, 12, 0, 0);
                    }
                }
            }
        }
        mWebViewer.setLayoutParams(layoutParams);
        linearLayout.addView((View) mWebViewer);
    }


    public boolean isPopupShowing() {
        return (mPopupWindow != null && mPopupWindow.isShowing());
    }


    public void closePopup() {
        if (isPopupShowing()) {
            mPopupWindow.dismiss();
            // Cleared so that isPopupShowing is false until a new popup is set.
            mPopupWindow = null;
        }
    }


    private boolean isPinchZoomEnabled() {
        return hasFeature("pinch-zoom");
    }


    @Override
    public void onPause() {
        this.log("onPause");
        // The timer is stopped and the scroll position saved before super.onPause(), while the
        // viewer is still active.
        stopQuizQuestionTimer();
        saveCurrentScrollPosition();
        hideProgressWheel();
        pauseVideos();
        pauseBloomPlayer();
        super.onPause();
    }


    @Override
    public void onResume() {
        this.log("onResume");
        // super.onResume() runs first, then the viewer and Bloom player are resumed.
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
        pauseWebViewer();
    }


    /**
     * This method performs the scrolling and highlighting required by the page just loaded.
     */
    private void doOnPageFinishedLoading() {
        hideProgressWheel();
        // Chapter 0 is used when no chapter is set.
        Reference ref = new Reference(mBookCollectionId, mBookId,
                (mChapter != null) ? mChapter.getChapterNumber() : 0);
        Log.i("AB-Chapter", "Page loaded: " + ref.getUsfmReferenceString());

        // Bloom player and HTML5 module pages skip scrolling, highlighting and quiz start-up.
        if (!isUsingBloomPlayer() && !isHtml5Module()) {
            boolean isShowingCurrentChapter = isShowingCurrentChapter();
            if (isShowingCurrentChapter) {
                resumeWebViewer();
                mPageLoadedCallback.onPageLoaded();
                // A saved position takes priority over the library's current verse, once.
                String verse = (mSavedPositionId != null) ? mSavedPositionId : getLibrary().getCurrentVerse();
                mSavedPositionId = null;
                if (StringUtils.isNotBlank(verse)) {
                    verse = getVerseNumberOrVerseRange(verse);

                    log("Scroll to verse: " + verse);
                    log("Verse highlighting: " + StringUtils.booleanToString(getConfig().getHighlighting()));
                    if (getConfig().getHighlighting()) {
                        String backColor = getTextHighlightingColor();
                        highlightElement(verse, backColor, 1, true);
                        // Highlighting is one-shot. It is cleared after the first use, so later
                        // loads only scroll.
                        getConfig().setHighlighting(false);
                        // The fade runs from the highlight colour back to the viewer background,
                        // and only when a highlight colour is set.
                        if (StringUtils.isNotBlank(backColor)) {
                            String toColor = getConfig().getViewerBackgroundColor();
                            fadeElement(verse, backColor, toColor, "");
                        }
                    }
                    else {
                        scrollToElement(verse);
                    }
                }
                else {
                    // Used when no verse is known, so the previous scroll position is restored
                    // instead.
                    restorePendingScrollPosition();
                }

                findAudioFileIfRequired();
                // Quiz audio and the timer start only on pages with a question and only while the
                // quiz is not completed.
                if (Book.isQuizBook(getBook()) && mCurrentPageHasQuizQuestion && !getBook().getQuiz().isCompleted()) {
                    playAudioForQuizQuestion();
                    startQuizQuestionTimerIfRequired();
                }
            }
        }
    }


    private boolean isShowingCurrentChapter() {
        boolean result = false;
        AppLibrary library = getLibrary();
        if (library != null) {
            int paneIndex = this.getPaneIndex();
            if (paneIndex == 0) {
                Book thisBook = getBook();
                // An introduction page has no chapter or an introduction chapter. It counts as
                // current when the library has no current chapter or is itself on the
                // introduction.
                if (thisBook != null && thisBook.hasIntroduction() && (mChapter == null || mChapter.isIntroduction())) {
                    result = (!library.hasCurrentChapter() || library.getCurrentChapter().isIntroduction());
                }
                else if (thisBook != null) {
                    // Pane 0 compares chapter objects by identity. Pane 1 below compares book ids
                    // and chapter numbers instead.
                    result = mChapter == library.getCurrentChapter();
                }
            }
            else if (paneIndex == 1) {
                Book thisBook = getBook();
                Book currentBook = library.getCurrentBook();
                if (thisBook != null && currentBook != null && thisBook.getBookId().equals(currentBook.getBookId())) {
                    if (mChapter != null && !mChapter.isIntroduction()){
                        if (library.hasCurrentChapter()) {
                            result = mChapter.getChapterNumber() ==
                                    library.getCurrentChapter().getChapterNumber();
                        }
                    } else {
                        result = !library.hasCurrentChapter() || library.getCurrentChapter().isIntroduction();
                    }
                }
            }
        }
        return result;
    }


    private void handleLinkPressedInViewer(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        BookCollection bc = getBookCollection();
        Activity activity = getActivity();
        if (linkText.startsWith("SELECT-")) {
            // Every substring offset in this method equals the length of the prefix just tested.
            // For example, "SELECT-" is 7 characters and "ASSISTANT-ASK-" is 14, so the two must
            // change together.
            String id = linkText.substring(7);
            onTextSelected(id);
        }
        else if (linkText.startsWith("DESELECT-")) {
            String id = linkText.substring(9);
            onTextDeselected(id);
        }
        else if (linkText.startsWith("TEXT-SELECTED")) {
            // The first and last runs of digits in the link text give the touch point in viewer
            // (CSS) units.
            int x = StringUtils.getFirstDigitsAsInt(linkText);
            int y = StringUtils.getLastDigitsAsInt(linkText);
            showLongPressContextMenu(x, y);
        }
        else if (linkText.startsWith("A-")) {
            String filename = linkText.substring(2);
            playAudioClip(filename, null);
        }
        else if (linkText.startsWith("AT-")) {
            int taskIndex = Integer.parseInt(linkText.substring(3));
            AssistantTask task = getLibrary().getAssistant().getTasks().get(taskIndex);
            onAssistantTaskSelected(task);
        }
        else if (linkText.startsWith("ASSISTANT-")) {
            if (linkText.equals("ASSISTANT-CHAT")) {
                displayAssistantChatInViewer("");
            }
            else if (linkText.startsWith("ASSISTANT-ASK-")) {
                String queryEncoded = linkText.substring(14);
                String query = decodeUrlPath(queryEncoded);
                if (StringUtils.isNotBlank(query)) {
                    onAssistantQuerySubmitted(query);
                }
            }
            else {
                String name = linkText.substring(10);
                onAssistantButtonPressed(name);
            }
        }
        else if (linkText.startsWith("B-")) {
            int index = Integer.parseInt(linkText.substring(2));
            Annotation bookmark = getLinks().getAnnotations().get(index);
            clearSelectedText();
            mSelectedTextItems.add(bookmark.getSectionId());
            showSelectedTextTools();
            selectText(bookmark.getSectionId());
        }
        else if (linkText.startsWith("F-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onFootnoteLinkPressed(bc, index, getLinks());
        }
        else if (linkText.startsWith("E-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onExtendedFootnoteLinkPressed(bc, index, getLinks());
        }
        else if (linkText.startsWith("G-")) {
            // Same digit convention as TEXT-SELECTED. For example, "G-2-15" gives collection 2 and
            // link 15. An index outside the library's collections is ignored without feedback.
            int bookCollectionIndex = StringUtils.getFirstDigitsAsInt(linkText);
            int linkIndex = StringUtils.getLastDigitsAsInt(linkText);
            if (getLibrary() != null && mLinkCallback != null &&
                    bookCollectionIndex >= 0 &&
                    bookCollectionIndex < getLibrary().getBookCollections().size()) {
                BookCollection bc2 = getLibrary().getBookCollections().get(bookCollectionIndex);
                mLinkCallback.onGlossaryLinkPressed(bc2, linkIndex);
            }
        }
        else if (linkText.startsWith("I-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onImageLinkPressed(index, getLinks());
        }
        else if (linkText.startsWith("N-")) {
            int index = Integer.parseInt(linkText.substring(2));
            Annotation annotation = getLinks().getAnnotations().get(index);
            mLinkCallback.onAnnotationNoteLinkPressed(annotation);
        }
        else if (linkText.startsWith("PLAN-")) {
            String name = linkText.substring(5);
            onPlanButtonPressed(name);
        }
        else if (linkText.startsWith("X-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onCrossRefLinkPressed(bc, index, getLinks());
        }
        else if (linkText.startsWith("Q-ANSWER-")) {
            String answer = linkText.substring(9);
            onQuizAnswerSelected(StringUtils.getIntFromString(answer));
        }
        else if (linkText.startsWith("Q-NEXT-QUIZ")) {
            onQuizNextQuiz();
        }
        else if (linkText.startsWith("Q-CONTENTS")) {
            mLinkCallback.onContentsButtonPressed();
        }
        else if (linkText.startsWith("Q-TRY-AGAIN")) {
            onQuizTryAgain();
        }
        else if (linkText.startsWith("Q-START")) {
            onQuizStart();
        }
        else if (linkText.startsWith("Q-NEXT")) {
            onQuizNextQuestion();
        }
        else if (linkText.startsWith("Q-UNLOCK-")) {
            String codeEntered = linkText.substring(9);
            onQuizUnlockCodeEntered(codeEntered);
        }
        else if (linkText.startsWith("R-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            Reference ref = getLinks().getScriptureReference(index);
            mLinkCallback.onReferenceLinkPressed(bc, ref, 0);
        }
        else if (linkText.startsWith("r-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            mLinkCallback.onResourceLinkPressed(index, 0);
        }
        else if (linkText.equalsIgnoreCase("UP")) {
            mLinkCallback.onUpArrowPressed();
        }
        else if (linkText.startsWith("V-")) {
            String verseNumber = linkText.substring(2);
            mVerseSelectCallback.onVerseNumberPressed(verseNumber);
        }
        else if (linkText.startsWith("VIDEO-")) {
            int index = Integer.parseInt(linkText.substring(6));
            playVideo(index);
        }
        else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        // Set for every link, handled or not, so the single-tap confirmation that follows the same
        // touch does not also report a screen tap.
        mIgnoreNextTouch = true;
    }


    private void showLongPressContextMenu(int x, int y) {
        PopupManager popupManager = getPopupManager();
        popupManager.closePopups();
        PopupMenuItems menuItems = new PopupMenuItems();
        Features bcFeatures = getBookCollection().getFeatures();
        if (bcFeatures.hasFeature("bc-allow-copy-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24;
            menuItems.add(5001, imgResId,
                    getString("Menu_Item_Copy"));
        }
        if (bcFeatures.hasFeature("bc-allow-share-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_share_black_24;
            menuItems.add(5002, imgResId,
                    getString("Menu_Item_Share"));
        }
        if (getConfig().isSab() && hasFeature("text-on-image") &&
                bcFeatures.hasFeature("bc-allow-text-on-image")) {
            int imgResId = R.drawable.ic_image_black_24;
            menuItems.add(5003, imgResId,
                    getString("Menu_Item_Image"));
        }
        if (hasFeature("search")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_search_icon_black_24;
            menuItems.add(5004, imgResId,
                    getString("Menu_Search"));
        }
        popupManager.setActionBarHeight(getActionBarHeight());
        popupManager.setStatusBarHeight(getStatusBarHeight());
        float density = this.getResources().getDisplayMetrics().density;
        int[] webViewLocation = new int[2];
        getViewer().getViewerLocationOnScreen(webViewLocation);
        int webViewX = webViewLocation[0];
        int webViewY = webViewLocation[1];
        // Converts viewer units to screen pixels relative to the viewer's on-screen origin. For
        // example, x = 100 at density 2.5 with the viewer at 40 gives 40 + 250 = 290.
        int screenX = webViewX + Math.round(x * density);
        int screenY = webViewY + Math.round(y * density);
        // Moves the menu 160 px above the touch point.
        int verticalOffset = 160;
        screenY -= verticalOffset;
        popupManager.showPopupMenuAtLocation(menuItems, screenX, screenY, false);
    }


    private PopupManager getPopupManager() {
        if (mPopupManager == null) {
            // Created once, on first use. Requires the hosting activity to be a
            // CommonBaseActivity.
            mPopupManager = new PopupManager((CommonBaseActivity)getActivity(), getLibrary());
        }
        return mPopupManager;
    }


    private void onQuizUnlockCodeEntered(String codeEntered) {
        String correctCode = getBook().getQuiz().getFeatures().getValueOrDefault("access-code","");
        if (correctCode.equals(codeEntered)) {
            // Unlock the quiz
            getQuizManager().writeQuizUnlockedToDatabase(getBookCollection(), getBook());
            // Reloads the page so that the unlocked quiz is shown.
            displayPageInViewer();
        }
    }


    private void onAssistantTaskSelected(AssistantTask task) {
        // Any running request is stopped and the chat is hidden before a new task starts.
        stopAIManager();
        setAssistantChatVisible(false);

        Assistant assistant = getLibrary().getAssistant();
        Reference reference = getReferenceForAssistant();

        Messages promptMessages = getLibrary().buildAssistantPromptMessages(task, reference);

        final AIManager manager = getAIManager();
        final AIProvider provider = (assistant != null) ? assistant.getFirstEnabledProvider() : null;
        final boolean saveForFollowUp = assistant != null && assistant.isTaskFollowUpChatEnabled() && manager != null;

        // Store task conversation in the AI manager for follow-up chat
        if (saveForFollowUp) {
            // The prompt is stored before sending so that streamed responses are appended to this
            // conversation.
            manager.setChatHistory("assistant-chat", promptMessages);
        }

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                if (saveForFollowUp) {
                    // "[DONE]" ends the stream and finalizes the stored reply. Any other response
                    // is a text chunk to append.
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    }
                    else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                }
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String message) {
                if (saveForFollowUp) {
                    // On error or failure the pending reply is reset, so partial text is not kept
                    // in the chat history.
                    manager.resetPendingAssistantResponse("assistant-chat");
                }
                writeResponseToUiThread("Error: " + message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + message);
            }

            @Override
            public void onFailure(String message) {
                if (saveForFollowUp) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                }
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };

        AssistantDisplayWriter writer = getDataManager().getAssistantDisplayWriter();
        writer.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        // The response page is loaded before the request is sent, so streamed text has a page to
        // be written into.
        String html = writer.getHtmlForAssistantResponsePage(task, getReferenceForAssistant(), "");
        getViewer().loadHtml(html);

        // Without a manager or an enabled provider, the page is shown but nothing is sent.
        if (manager != null && provider != null) {
            manager.sendMessages(promptMessages, listener, task.getTemperature());
        }
    }


    private void onAssistantQuerySubmitted(String query) {
        // Any earlier request is stopped first so its chunks do not interleave with the answer to
        // this query.
        stopAIManager();
        boolean chatAlreadyVisible = isAssistantChatVisible();
        setAssistantChatVisible(true);
        AIManager aiManager = getAIManager();
        if (aiManager == null) {
            return;
        }
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String message) {
                // "[DONE]" ends the stream: the collected response is finalized instead of
                // appended. The marker is still passed to the viewer below, like any other chunk.
                if ("[DONE]".equals(message)) {
                    aiManager.finalizeAssistantResponse("assistant-chat", 20);
                } else {
                    aiManager.appendAssistantResponse("assistant-chat", message);
                }
                writeResponseToUiThread(message);
            }

            @Override
            public void onResponseError(String error) {
                // The partial response is dropped so a failed answer is not kept as history, then
                // the typing cursor is hidden.
                aiManager.resetPendingAssistantResponse("assistant-chat");
                writeResponseToUiThread("Error: " + error);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + error);
            }

            @Override
            public void onFailure(String message) {
                aiManager.resetPendingAssistantResponse("assistant-chat");
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };

        Assistant assistant = getLibrary().getAssistant();
        Reference currentReference = getReferenceForAssistant();
        AIProvider firstProvider = assistant != null ? assistant.getFirstEnabledProvider() : null;
        String rolePrompt = "";
        // Role instructions go into the prompt only when the provider has no assistant id;
        // otherwise the role prompt stays empty.
        if (assistant != null && firstProvider != null && !firstProvider.hasAssistantId()) {
            rolePrompt = assistant.getRoleInstructions();
        }
        String prompt = buildAssistantChatPrompt(query, currentReference);
        // The question is added to history even when no provider is enabled; it is only sent if
        // one is.
        Messages messages = aiManager.addUserMessageToHistory("assistant-chat", prompt, rolePrompt);
        WebViewer viewer = getViewer();
        if(viewer != null) {
            if(chatAlreadyVisible) {
                // continuing chat
                String utf8Query = encodeForJavaScript(query);
                // The query is encoded before being placed inside a double-quoted JavaScript
                // string literal.
                String jsToRun = "addChatQuestion(\"" + utf8Query + "\");";
                viewer.runJavaScript(jsToRun);
            }
            else {
                // starting chat screen
                AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
                assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
                String html = assistantWriter.getHtmlForAssistantChatPage(currentReference, query, "",
                        false);
                viewer.loadHtml(html);
            }
        }

        if (assistant != null && firstProvider != null) {
            aiManager.sendMessages(messages, responseListener, AssistantTask.getDefaultTemperature());
        }
    }


    private void writeResponseToUiThread(String message) {
        // Response callbacks may arrive off the main thread, so viewer updates are posted to the
        // handler.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized(this) {
                    writeChunkReceivedToViewer(message);
                }
            }
        });
    }


    private void writeJavaScriptToUiThread(String js) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized(this) {
                    WebViewer viewer = getViewer();
                    if(viewer != null)
                        viewer.runJavaScript(js);
                }
            }
        });
    }


    private void writeChunkReceivedToViewer(String chunk) {
        // Newlines are shown as 'X' only in the log line; the chunk itself is unchanged.
        Log.d("AB-Assistant", chunk.replace('\n', 'X'));
        String jsToRun = "";
        AIManager aiManager = getAIManager();
        if (aiManager != null) {
            jsToRun = aiManager.getJavaScriptToRunInViewer(chunk);
        }
        // A blank script means the manager produced nothing to run for this chunk.
        if (StringUtils.isNotBlank(jsToRun))
        {
            WebViewer viewer = getViewer();
            if(viewer != null)
                viewer.runJavaScript(jsToRun);
        }
    }


    private void stopAIManager() {
        AIManager aiManager = getAIManager();
        if (aiManager != null) {
            aiManager.stopThreads();
        }
    }


    private void onAssistantButtonPressed(String buttonType) {
        if (buttonType.equals("button-ask")) {
            setAssistantChatVisible(true);
            writeJavaScriptToUiThread("showTaskChatControls();");
        }
        else {
            setAssistantChatVisible(false);
            showTextInViewer();
        }
    }


    private void onPlanButtonPressed(String buttonType) {
        PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
        if (planInfo != null) {
            PlanItem planItem = planInfo.getPlanItem();
            PlansManager plansManager = new PlansManager(getContext(), getLibrary());
            if (buttonType.equals("continue")) {
                // A new Reference is built from the USFM string, so setFromChapter changes this
                // copy rather than the plan item's reference.
                Reference pageReference = new Reference(planItem.getReference().getUsfmReferenceString());
                pageReference.setFromChapter(getChapterNumber() + 1);
                // continue reading from the next chapter
                BookCollection bookCollection = getBookCollection();
                // Cached HTML is flushed so the target page is built again rather than served from
                // cache.
                getLibrary().flushCachedHtml();
                mLinkCallback.onReferenceLinkPressed(bookCollection, pageReference, 2);
            }
            else if (buttonType.equals("close")) {
                // Hiding the block changes the page layout. Scroll handling is paused so that
                // change is not treated as a user scroll, and it resumes 1000 ms later.
                disableOnScrollHandler();
                runJavaScript("hidePlanProgressBlock()");
                enableOnScrollHandlerAfterDelay();
                getLibrary().getCurrentPlanInfo().clear();
                getLibrary().flushCachedHtml();
            }
            else if (buttonType.equals("next")) {
                // check in plan database
                plansManager.writePlanItemCompletedToPlanDatabase(planInfo);
                // get next uncompleted plan item
                PlanItem nextItem = planInfo.getPlanDay().getNextUncompletedItem(planItem);

                if (nextItem != null) {
                    // The current plan item advances even when the next item has no reference to
                    // navigate to.
                    getLibrary().getCurrentPlanInfo().setPlanItem(nextItem);
                    if (nextItem.hasReference()) {
                        // get reference and navigate to it
                        Reference nextReference = nextItem.getReference();
                        BookCollection bookCollection = getBookCollection();
                        getLibrary().flushCachedHtml();
                        mLinkCallback.onReferenceLinkPressed(bookCollection, nextReference, 2);
                    }
                    else if (nextItem.hasNotes()) {
                    }
                }
            }
            else if (buttonType.equals("view")) {
                mLinkCallback.onViewPlanButtonPressed(planInfo);
            }
        }
    }


    private void disableOnScrollHandler() {
        mOnScrollEventHandlerEnabled = false;
    }


    private void enableOnScrollHandlerAfterDelay() {
        getHandler().postDelayed(new Runnable() {
            public void run() { mOnScrollEventHandlerEnabled = true; }
        }, 1000);
    }


    private void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
        // Quiz audio plays without a notification; other books show one.
        boolean showNotification = !Book.isQuizBook(getBook());
        mAudioEventListener.onPlayAudioClip(audioFilename, listener, showNotification);
    }


    private String getHtmlForCurrentQuizPage(Book book) {
        String html = "";

        Quiz quiz = book.getQuiz();
        QuizDisplayWriter quizDisplayWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), book);

        // Both flags are reset on every build and set again only by the branch that applies. With
        // no access and an access type other than CODE or AFTER, the returned HTML stays empty.
        mCurrentPageHasQuizQuestion = false;
        mCurrentPageShowsQuizKeypad = false;
        Log.d("AB-Quiz", "Get HTML for Quiz " + book.getBookId());

        // refresh quiz database records
        getQuizManager().readQuizInfoFromLocalDatabase();

        boolean hasAccessToQuiz = getLibrary().hasAccessToQuiz(getBookCollection(), book);

        // add locked page message with keypad, if appropriate
        if (!hasAccessToQuiz) {
            switch (quiz.getAccessType()) {
                case CODE:
                    html = quizDisplayWriter.getHtmlForKeypadWhenLocked();
                    mCurrentPageShowsQuizKeypad = true;
                    // Double tap stays off until a page with access sets it back on. The AFTER
                    // branch leaves it unchanged.
                    mDoubleTapEnabled = false; // disable double tap on the keypad page
                    break;
                case AFTER:
                    html = quizDisplayWriter.getHtmlForNeedToPassOtherQuizFirst(getBookCollection(), book);
                    break;
                default:
                    // do nothing
                    break;
            }
        }

        if (hasAccessToQuiz) {
            if (quiz.isCompleted()) {
                html = quizDisplayWriter.getHtmlForScorePage();
                mDoubleTapEnabled = true;
            }
            else if (shouldShowQuizIntroPage(quiz)) {
                html = quizDisplayWriter.getHtmlForQuizIntroPage();
                mDoubleTapEnabled = true;
            }
            else {
                QuizQuestion quizQuestion = getCurrentQuizQuestion();
                html = quizDisplayWriter.getHtmlForQuizQuestion(quizQuestion);
                // Set only when a question exists; the question timer starts only while this is
                // true.
                mCurrentPageHasQuizQuestion = (quizQuestion != null);
                mDoubleTapEnabled = true;
            }
        }

        return html;
    }


    private void initChapterNavigationButtons() {
        mPreviousChapterButton = mLayout.findViewById(R.id.buttonPreviousChapter);
        mNextChapterButton = mLayout.findViewById(R.id.buttonNextChapter);
        // The layout margins are captured once, so each inset update adds to the original margin
        // rather than to a previous result.
        mPreviousChapterButtonBottomMargin = getBottomMargin(mPreviousChapterButton);
        mNextChapterButtonBottomMargin = getBottomMargin(mNextChapterButton);
        ViewCompat.setElevation(mPreviousChapterButton, dpToPixels(2));
        ViewCompat.setElevation(mNextChapterButton, dpToPixels(2));
        updateChapterNavigationButtonColors();
        mPreviousChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAdjacentChapter(false);
            }
        });
        mNextChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAdjacentChapter(true);
            }
        });

        FrameLayout viewerPage = mLayout.findViewById(R.id.viewerPage);
        ViewCompat.setOnApplyWindowInsetsListener(viewerPage, new OnApplyWindowInsetsListener() {
            @NotNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NotNull View view,
                                                          @NotNull WindowInsetsCompat insets) {
                Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                updateChapterNavigationButtonInsets(navigationInsets.bottom);
                // Insets are returned unconsumed so other views still receive them.
                return insets;
            }
        });
        // Requests an inset pass so the listener runs at least once for the current window.
        ViewCompat.requestApplyInsets(viewerPage);
    }


    private int getBottomMargin(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return layoutParams.bottomMargin;
    }


    private void updateChapterNavigationButtonColors() {
        int textBackgroundColor = getStyleColor("ui.background", "background-color", Color.WHITE);
        Config config = getConfig();
        boolean isDarkColorTheme = (config != null && config.isDarkColorTheme());
        int buttonBackgroundColor = shadeRelativeToBackground(textBackgroundColor, isDarkColorTheme);
        int buttonIconColor = isDarkColorTheme ? Color.WHITE : Color.BLACK;
        updateChapterNavigationButtonColor(mPreviousChapterButton, buttonBackgroundColor, buttonIconColor);
        updateChapterNavigationButtonColor(mNextChapterButton, buttonBackgroundColor, buttonIconColor);
    }


    private int shadeRelativeToBackground(int backgroundColor, boolean isDarkColorTheme) {
        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);
        // Value is moved 0.12 away from the background and clamped to [0, 1]. White (V=1.0) in a
        // light theme gives 0.88; V=0.95 in a dark theme gives 1.0, not 1.07.
        hsv[2] = isDarkColorTheme
                ? Math.min(1.0f, hsv[2] + 0.12f)
                : Math.max(0.0f, hsv[2] - 0.12f);
        return Color.HSVToColor(hsv);
    }


    private void updateChapterNavigationButtonColor(ImageView button,
                                                    int buttonBackgroundColor,
                                                    int buttonIconColor) {
        Drawable background = button.getBackground();
        if (background != null) {
            // mutate() keeps the tint from reaching other drawables that share the same constant
            // state.
            background.mutate();
            DrawableCompat.setTint(background, buttonBackgroundColor);
        }
        button.setImageTintList(ColorStateList.valueOf(buttonIconColor));
    }


    private void updateChapterNavigationButtonInsets(int navigationBarBottomInset) {
        BookFragment bookFragment = getBookFragment();
        // The parent book fragment may adjust the inset; without one, the raw navigation bar inset
        // is used.
        int systemBottomInset = bookFragment != null
                ? bookFragment.getChapterNavigationSystemBottomInset(navigationBarBottomInset)
                : navigationBarBottomInset;
        updateChapterNavigationButtonBottomMargin(
                mPreviousChapterButton,
                mPreviousChapterButtonBottomMargin + systemBottomInset
        );
        updateChapterNavigationButtonBottomMargin(
                mNextChapterButton,
                mNextChapterButtonBottomMargin + systemBottomInset
        );
    }


    private void updateChapterNavigationButtonBottomMargin(ImageView button, int childBottomMargin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Insets can be dispatched repeatedly, so layout params are set only on a real change to
        // avoid needless relayouts.
        if (layoutParams.bottomMargin != childBottomMargin) {
            layoutParams.bottomMargin = childBottomMargin;
            button.setLayoutParams(layoutParams);
        }
    }


    private void updateChapterNavigationButtons() {
        boolean isBibleChapterAtBottom = isBibleChapterAtBottom();
        BookFragment bookFragment = getBookFragment();
        updateChapterNavigationButton(
                mPreviousChapterButton,
                isBibleChapterAtBottom && bookFragment != null && bookFragment.canNavigateToAdjacentChapter(false)
        );
        updateChapterNavigationButton(
                mNextChapterButton,
                isBibleChapterAtBottom && bookFragment != null && bookFragment.canNavigateToAdjacentChapter(true)
        );
    }


    /**
     * The buttons appear only for a Bible chapter (not an introduction or quiz) on the main text
     * tab. The viewer must be unable to scroll further down, meaning it is at the bottom or not
     * scrollable.
     */
    private boolean isBibleChapterAtBottom() {
        Book book = getBook();
        return mChapter != null &&
                !mChapter.isIntroduction() &&
                Book.isBibleBook(book) &&
                !Book.isQuizBook(book) &&
                isMainTextTab() &&
                isShowingCurrentChapter() &&
                hasViewer() &&
                getViewer() instanceof View &&
                !((View) getViewer()).canScrollVertically(1) &&
                isChapterEndNavigationSupported();
    }


    private boolean isMainTextTab() {
        AppLibrary library = getLibrary();
        // Tab index 0 is the main text tab of this pane.
        return library != null && library.getCurrentBookTabIndex(getPaneIndex()) == 0;
    }


    private boolean isChapterEndNavigationSupported() {
        BookFragment bookFragment = getBookFragment();
        AppLibrary library = getLibrary();
        return hasFeature("show-chapter-next-previous-buttons") &&
                bookFragment != null &&
                bookFragment.supportsChapterEndNavigation() &&
                library != null &&
                !library.isInPlan();
    }


    private void updateChapterNavigationButton(ImageView button, boolean shouldShow) {
        if (button != null) {
            button.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }


    private void hideChapterNavigationButtons() {
        updateChapterNavigationButton(mPreviousChapterButton, false);
        updateChapterNavigationButton(mNextChapterButton, false);
    }


    private void navigateToAdjacentChapter(boolean goNext) {
        // Buttons are hidden before navigating so they do not linger over the next chapter until
        // it updates them.
        hideChapterNavigationButtons();
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.navigateToAdjacentChapter(goNext);
        }
    }


    private BookFragment getBookFragment() {
        Fragment parent = getParentFragment();
        return parent instanceof BookFragment ? (BookFragment)parent : null;
    }


    public boolean isCurrentPageShowingQuizKeypad() {
        return mCurrentPageShowsQuizKeypad;
    }


    private boolean shouldShowQuizIntroPage(Quiz quiz) {
        boolean shouldShowIntroPage = false;
        if (quiz != null) {
            if (quiz.hasIntroductionPage()) {
                // show the intro page before the first question
                shouldShowIntroPage = (mCurrentQuizQuestionNumber == 0);
            }
        }
        return shouldShowIntroPage;
    }


    private void playAudioForQuizQuestion() {
        if (getConfig().isQuizAudioOn()) {
            QuizQuestion quizQuestion = getCurrentQuizQuestion();
            if (quizQuestion != null && quizQuestion.hasAudio()) {
                if (quizQuestion.hasAudioFilename()) {
                    String audioFilename = quizQuestion.getAudioFilename();
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AppMediaPlayer mp) {
                            // Once the question audio finishes, the answers are read in order from
                            // index 0.
                            playQuizAnswerAudio(0);
                        }
                    };
                    playAudioClip(audioFilename, listener);
                }
                else {
                    playQuizAnswerAudio(0);
                }
            }
        }
    }


    /**
     * Each answer's completion plays the next answer. The chain stops at the first answer without
     * audio, or after the last answer, when the last highlighted answer is unhighlighted.
     */
    private void playQuizAnswerAudio(int answerIndex) {
        QuizQuestion quizQuestion = getCurrentQuizQuestion();

        if (quizQuestion != null) {
            // unhighlight previous answer
            if (answerIndex > 0) {
                unhighlightQuizAnswer(answerIndex - 1);
            }

            // if there are more answers, play next answer audio
            if (answerIndex < quizQuestion.getAnswers().size()) {
                QuizAnswer quizAnswer = quizQuestion.getAnswers().get(answerIndex);
                if (quizAnswer.hasAudio()) {
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AppMediaPlayer mp) {
                            playQuizAnswerAudio(answerIndex + 1);
                        }
                    };
                    // highlight current answer being played
                    highlightQuizAnswer(answerIndex);
                    playAudioClip(quizAnswer.getAudioFilename(), listener);
                }
            }
        }
    }


    private void startQuizQuestionTimerIfRequired() {
        // Any running timer is stopped first so at most one timer runnable is posted.
        stopQuizQuestionTimer();

        Book book = getBook();
        if (mCurrentPageHasQuizQuestion && Book.isQuizBook(book)) {
            Quiz quiz = book.getQuiz();
            QuizQuestion quizQuestion = getCurrentQuizQuestion();
            if (quizQuestion != null && !quizQuestion.isAnswered() && quiz.hasQuestionTimeLimit()) {
                // The question number is recorded so the timer stops itself if the page moves to
                // another question.
                mQuizTimingQuestionNumber = mCurrentQuizQuestionNumber;
                mQuizTimingStartMs = System.currentTimeMillis();
                // Multiplying by 1000L keeps the product in long arithmetic.
                mQuizTimingDurationMs = quiz.getQuestionTimeLimitSeconds() * 1000L;
                mQuizTimingActive = true;
                runJavaScript("setQuizTimingProgress(0, " + quiz.getQuestionTimeLimitSeconds() + ")");

                mQuizTimingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateQuizQuestionTimer();
                    }
                };
                getHandler().post(mQuizTimingRunnable);
            }
        }
    }


    private void updateQuizQuestionTimer() {
        QuizQuestion quizQuestion = getCurrentQuizQuestion();
        // The timer stops when it was cancelled, when the question is answered, gone or changed,
        // or when the duration is not positive. That last check also guards the division below.
        if (!mQuizTimingActive || quizQuestion == null || quizQuestion.isAnswered() ||
                mCurrentQuizQuestionNumber != mQuizTimingQuestionNumber || mQuizTimingDurationMs <= 0) {
            stopQuizQuestionTimer();
            return;
        }

        long elapsedMs = System.currentTimeMillis() - mQuizTimingStartMs;
        long remainingMs = Math.max(0, mQuizTimingDurationMs - elapsedMs);
        // Progress is capped at 100. With a 30000 ms limit and 15000 ms elapsed, this gives 50%
        // and 15.0 seconds remaining.
        int progressPercent = (int) Math.min(100, (elapsedMs * 100) / mQuizTimingDurationMs);
        double secondsRemaining = remainingMs / 1000.0;
        runJavaScript("setQuizTimingProgress(" + progressPercent + ", " + secondsRemaining + ")");

        // On timeout no further tick is scheduled; the timer is stopped after the timeout is
        // handled.
        if (elapsedMs >= mQuizTimingDurationMs) {
            onQuizQuestionTimedOut();
            stopQuizQuestionTimer();
        }
        else {
            // Progress updates about every 100 ms.
            getHandler().postDelayed(mQuizTimingRunnable, 100);
        }
    }


    private void stopQuizQuestionTimer() {
        boolean wasActive = mQuizTimingActive;
        mQuizTimingActive = false;
        if (mQuizTimingRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(mQuizTimingRunnable);
        }
        mQuizTimingRunnable = null;
        // The page script is told to stop only if a timer was actually running.
        if (wasActive) {
            runJavaScript("stopQuizQuestionTimer()");
        }
    }


    private long getQuizQuestionElapsedTimeMs() {
        long elapsedMs = 0;
        // Returns 0 when no timer is active. Otherwise the result is clamped to [0, duration], so
        // a clock set backwards gives 0.
        if (mQuizTimingActive && mQuizTimingStartMs > 0) {
            elapsedMs = System.currentTimeMillis() - mQuizTimingStartMs;
            if (mQuizTimingDurationMs > 0) {
                elapsedMs = Math.min(elapsedMs, mQuizTimingDurationMs);
            }
            elapsedMs = Math.max(elapsedMs, 0);
        }
        return elapsedMs;
    }


    private void recordQuizQuestionTimeUsed(QuizQuestion quizQuestion, long elapsedMs) {
        getBook().getQuiz().recordQuestionTimeUsed(quizQuestion, elapsedMs);
    }


    /**
     * Handles the question timer running out. The question is scored as wrong and its time
     * recorded, and the right answer is revealed after the optional sound. Nothing happens if the
     * question was already answered.
     */
    private void onQuizQuestionTimedOut() {
        Quiz quiz = getBook().getQuiz();
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null) {
            if (!question.isAnswered()) {
                // Record quiz answer as wrong
                long elapsedTime = getQuizQuestionElapsedTimeMs();
                // Elapsed time is recorded before the question is marked answered, matching the
                // order used in onQuizAnswerSelected.
                recordQuizQuestionTimeUsed(question, elapsedTime);
                question.setAnswered(true);
                question.setAnsweredCorrectly(false);
                updateQuizQuestionStatus(question, false);

                // Write to database
                if (quiz.isLastQuestion(question)) {
                    getQuizManager().writeQuizScoreToDatabase(getBookCollection(), getBook(),
                            quiz.getCurrentScore());
                }

                if (getConfig().isQuizAudioOn()) {
                    // Play wrong answer sound
                    String audioFilename = getAudioFilenameForQuizAnswerSound(false);
                    AppMediaPlayer.OnCompletionListener onCompletionListener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AppMediaPlayer mp) {
                            doAfterQuizQuestionTimedOut(question);
                        }
                    };
                    playAudioClip(audioFilename, onCompletionListener);
                } else {
                    doAfterQuizQuestionTimedOut(question);
                }
            }
        }
    }


    private void doAfterQuizQuestionTimedOut(QuizQuestion question) {
        // Audio playback runs asynchronously, so by the time it completes the user may have moved
        // on. The identity check drops the callback unless this question is still the current one.
        if (question == getCurrentQuizQuestion()) {
            int rightAnswerIndex = question.getRightAnswerIndex();
            if (rightAnswerIndex >= 0) {
                // Show right answer
                changeQuizAnswerColor(rightAnswerIndex, true);
            }

            showQuizNextButtonOrAutoAdvance();
        }
    }


    private void onQuizAnswerSelected(int choiceNum) {
        Quiz quiz = getBook().getQuiz();
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null) {
            if (!question.isAnswered()) {
                // Record question time
                long elapsedTime = getQuizQuestionElapsedTimeMs();
                // The time is read before stopping the timer, so the recorded time covers the
                // whole wait up to the choice.
                recordQuizQuestionTimeUsed(question, elapsedTime);

                // Stop timer
                stopQuizQuestionTimer();

                // Record quiz answer
                QuizAnswer answer = question.getAnswers().get(choiceNum);
                boolean isRightAnswer = answer.isRightAnswer();
                question.setAnswered(true);
                question.setAnsweredCorrectly(isRightAnswer);
                updateQuizQuestionStatus(question, isRightAnswer);

                // Write to database
                if (quiz.isLastQuestion(question)) {
                    getQuizManager().writeQuizScoreToDatabase(getBookCollection(), getBook(),
                            quiz.getCurrentScore());
                }

                // Change choice button color
                changeQuizAnswerColor(choiceNum, isRightAnswer);

                // Show explanation for a right answer
                if (isRightAnswer) {
                    // A right answer shows its explanation immediately. doAfterShowingRightAnswer
                    // shows it again later, possibly with a different next-button setting.
                    boolean shouldWaitForNextButton = !quiz.getFeatures().hasFeature("auto-advance");
                    showQuizAnswerExplanation(question, answer, shouldWaitForNextButton);
                }

                if (getConfig().isQuizAudioOn()) {
                    // Play right/wrong answer sound
                    String audioFilename = getAudioFilenameForQuizAnswerSound(isRightAnswer);
                    AppMediaPlayer.OnCompletionListener onCompletionListener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AppMediaPlayer mp) {
                            doAfterPlayingQuizAnswerSound(question, answer);
                        }
                    };
                    playAudioClip(audioFilename, onCompletionListener);
                } else {
                    doAfterPlayingQuizAnswerSound(question, answer);
                }
            }
        }
    }


    private QuizManager getQuizManager() {
        return getReaderApplication().getQuizManager();
    }


    private void doAfterPlayingQuizAnswerSound(QuizQuestion question, QuizAnswer answer) {
        // Like the timeout path, this runs after an async sound and is ignored once a different
        // question is current.
        if (question == getCurrentQuizQuestion()) {
            if (answer.isRightAnswer()) {
                doAfterShowingRightAnswer(question, answer);
            } else {
                // Change color of right answer
                int rightAnswerIndex = question.getRightAnswerIndex();
                if (rightAnswerIndex >= 0) {
                    // With audio on, the wrong-answer sound has already given a pause, so the
                    // right answer is revealed at once.
                    if (getConfig().isQuizAudioOn()) {
                        changeQuizAnswerColor(rightAnswerIndex, true);
                        doAfterShowingRightAnswer(question, answer);
                    } else {
                        // Wait 1 second and show new color
                        stopQuizAnswerColorDelay();
                        mQuizAnswerColorDelayRunnable = new Runnable() {
                            @Override
                            public void run() {
                                changeQuizAnswerColor(rightAnswerIndex, true);
                                doAfterShowingRightAnswer(question, answer);
                            }
                        };

                        getHandler().postDelayed(mQuizAnswerColorDelayRunnable, 1000);
                    }
                }
            }
        }
    }


    private void doAfterShowingRightAnswer(QuizQuestion question, QuizAnswer answer) {
        Quiz quiz = getBook().getQuiz();
        // This can run from a delayed runnable or an audio completion, so it re-checks that the
        // question is still current before touching the page.
        if (question == getCurrentQuizQuestion()) {
            String explanationAudioFilename = question.getExplanationAudioFilename(answer);
            if (getConfig().isQuizAudioOn() && StringUtils.isNotBlank(explanationAudioFilename)) {
                // Play explanation audio
                showQuizAnswerExplanation(question, answer, false);
                AppMediaPlayer.OnCompletionListener onCompletionListener = new AppMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AppMediaPlayer mp) {
                        showQuizNextButtonOrAutoAdvance();
                    }
                };
                playAudioClip(explanationAudioFilename, onCompletionListener);
            } else if (quiz.getFeatures().hasFeature("auto-advance")) {
                showQuizAnswerExplanation(question, answer, false);
                doQuizQuestionAutoAdvance();
            } else {
                showQuizAnswerExplanation(question, answer, true);
            }
        }
    }


    /**
     * A blank explanation with showNextButton still shows the next button. A blank explanation
     * without it does nothing.
     */
    private void showQuizAnswerExplanation(QuizQuestion question, QuizAnswer answer, boolean showNextButton) {
        // Show explanation
        String text = question.getExplanation(answer);
        if (StringUtils.isNotBlank(text)) {
            QuizDisplayWriter quizWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), getBook());
            text = quizWriter.formatText(text);
            // Escape apostrophes so the text fits in a single-quoted JavaScript string
            text = text.replace("'", "\\'");

            if (showNextButton) {
                runJavaScript("showExplanationAndNextButton('" + text + "')");
            } else {
                runJavaScript("showExplanation('" + text + "')");
            }
        } else if (showNextButton) {
            runJavaScript("showNextButton()");
        }
    }


    private void showQuizNextButtonOrAutoAdvance() {
        Quiz quiz = getBook().getQuiz();
        if (quiz.getFeatures().hasFeature("auto-advance")) {
            doQuizQuestionAutoAdvance();
        } else {
            // Show next button
            runJavaScript("showNextButton()");
        }
    }


    private void updateQuizQuestionStatus(QuizQuestion question, boolean wasRightAnswer) {
        // Produces a call such as setQuizQuestionStatus(4, 'incorrect'). The header score is only
        // refreshed on a right answer.
        String status = wasRightAnswer ? "correct" : "incorrect";

        // Show in webview
        runJavaScript("setQuizQuestionStatus(" + question.getNumber() + ", '" + status + "')");

        if (wasRightAnswer) {
            // Show new score in webview
            runJavaScript("setQuizHeaderScore(" + getBook().getQuiz().getCurrentScore() + ")");
        }
    }


    /**
     * Schedules onQuizNextQuestion after the quiz's "auto-advance-delay" value, 2000 ms when it is
     * not set. Any pending advance is cancelled first, so at most one is queued.
     */
    private void doQuizQuestionAutoAdvance() {
        Quiz quiz = getBook().getQuiz();
        int delayMs = quiz.getFeatures().getIntegerValue("auto-advance-delay", 2000);
        stopQuizAutoAdvance();
        mQuizAutoAdvanceRunnable = new Runnable() {
            @Override
            public void run() {
                onQuizNextQuestion();
            }
        };
        getHandler().postDelayed(mQuizAutoAdvanceRunnable, delayMs);
    }


    /**
     * Always clears the field, but removes the posted callback only when a handler exists.
     */
    private void stopQuizAnswerColorDelay() {
        if (mQuizAnswerColorDelayRunnable != null) {
            if (getHandler() != null) {
                getHandler().removeCallbacks(mQuizAnswerColorDelayRunnable);
            }
        }

        mQuizAnswerColorDelayRunnable = null;
    }


    private void stopQuizAutoAdvance() {
        if (mQuizAutoAdvanceRunnable != null) {
            if (getHandler() != null) {
                getHandler().removeCallbacks(mQuizAutoAdvanceRunnable);
            }
        }

        mQuizAutoAdvanceRunnable = null;
    }


    private void showQuizNextButtonIfRequired() {
        Quiz quiz = getBook().getQuiz();
        if (!quiz.getFeatures().hasFeature("auto-advance")) {
            // Show next button without explanation
            runJavaScript("showNextButton()");
        }
    }


    private String getAudioFilenameForQuizAnswerSound(boolean isRightAnswer) {
        Quiz quiz = getBook().getQuiz();
        return quiz.getAudioFilenameForQuizAnswerSound(isRightAnswer);
    }


    private void changeQuizAnswerColor(int choiceNum, boolean isRightAnswer) {
        String textColor;
        String backgroundColor;
        if (isRightAnswer) {
            textColor = getColor("QuizRightAnswerTextColor", "white");
            backgroundColor = getColor("QuizRightAnswerBackgroundColor", "green");
        } else {
            textColor = getColor("QuizWrongAnswerTextColor", "white");
            backgroundColor = getColor("QuizWrongAnswerBackgroundColor", "red");
        }

        changeQuizAnswerColor(choiceNum, textColor, backgroundColor);
    }


    private void changeQuizAnswerColor(int choiceNum, String textColor, String backgroundColor) {
        // choiceNum 2 targets the element id "answer-2" in the web page.
        final String choiceButtonId = "answer-" + choiceNum;
        String js = "changeAnswerColor('" + choiceButtonId + "', '" + textColor + "', '" + backgroundColor + "')";
        runJavaScript(js);
    }


    private void highlightQuizAnswer(int choiceNum) {
        String textColor = getColor("QuizAnswerTextColor", "white");
        String backgroundColor = getColor("QuizAnswerHighlightBackgroundColor", "grey");
        changeQuizAnswerColor(choiceNum, textColor, backgroundColor);
    }


    private void unhighlightQuizAnswer(int choiceNum) {
        String textColor = getColor("QuizAnswerTextColor", "white");
        String backgroundColor = getColor("QuizAnswerBackgroundColor", "silver");
        changeQuizAnswerColor(choiceNum, textColor, backgroundColor);
    }


    /**
     * A null or blank colour from the current theme falls back to defaultValue, so the JavaScript
     * never receives an empty colour.
     */
    private String getColor(String colorNameInConfig, String defaultValue) {
        String color = getConfig().getColorDefs().getColorStringFromName(
                colorNameInConfig, getConfig().getCurrentColorTheme());
        if (!StringUtils.isNotBlank(color)) {
            color = defaultValue;
        }
        return color;
    }


    /**
     * The number grows only while it is below the question count. For 10 questions it stops at 10,
     * even if next is pressed again.
     */
    private void onQuizNextQuestion() {
        stopQuizQuestionTimer();

        // Show next question
        if (mCurrentQuizQuestionNumber < getBook().getQuiz().getQuestions().size()) {
            mCurrentQuizQuestionNumber++;
        }

        refreshPage();
    }


    /**
     * Navigates only when the next book is a quiz book, opening it at chapter 1.
     */
    private void onQuizNextQuiz() {
        // Go to next quiz
        Book nextBook = getBookCollection().getNextBook(getBook());
        if (Book.isQuizBook(nextBook)) {
            Reference ref = new Reference(nextBook.getBookId(), 1, "");
            mLinkCallback.onReferenceLinkPressed(getBookCollection(), ref, 0);
        }
    }


    private void onQuizStart() {
        mCurrentQuizQuestionNumber = 1;
        refreshPage();
    }


    /**
     * Resetting to 0 rather than 1 lets the page render the quiz's start state. The timer is
     * stopped first so it cannot fire against the reset quiz.
     */
    private void onQuizTryAgain() {
        stopQuizQuestionTimer();
        getBook().getQuiz().initialize();
        mCurrentQuizQuestionNumber = 0;
        refreshPage();
    }


    /**
     * Returns the question for the current number, promoting 0 to 1 first, so any caller (even a
     * timeout or audio callback) moves the quiz off its start state. The number is passed to
     * quiz.getQuestion as it stands, starting at 1.
     */
    private QuizQuestion getCurrentQuizQuestion() {
        Quiz quiz = getBook().getQuiz();

        // Start quiz
        if (mCurrentQuizQuestionNumber == 0) {
            mCurrentQuizQuestionNumber = 1;
        }

        return quiz.getQuestion(mCurrentQuizQuestionNumber);
    }


    private void playVideo(int videoNum) {
        Links links = getLinks();
        Videos videos = (links != null ? links.getVideos() : null);

        // videoNum is a 0-based index into the page's videos. Nothing plays when there are no
        // links or videos, or when the index is past the end.
        if (videos != null && videoNum < videos.size()) {
            Video video = videos.get(videoNum);
            // Stored before playing so onStoragePermissionGrantedForVideo can retry this video
            // once storage permission is granted.
            mCurrentVideo = video;
            if (video.hasVideoFilename()) {
                playMp4Video(video);
            } else if (video.hasOnlineVideoUrl()) {
                playOnlineVideo(video);
            }
        }
    }


    // Returns true to stream online video in the web view, false to open the video in another app
    private boolean isPlayOnlineVideoEmbedded() {
        return true;
    }


    private void playOnlineVideo(Video video) {
        if (isPlayOnlineVideoEmbedded()) {
            String js;
            int videoNum = getLinks().getVideos().indexOf(video);
            // The id comes from the video's position in the list, so index 2 gives "VIDEO2".
            final String videoId = "VIDEO" + videoNum;
            String url = video.getOnlineVideoUrl();

            // A null URL means no script is run and nothing plays.
            if (url != null) {
                if (video.isOnlineMp4Video()) {
                    // Stream MP4 from online
                    js = "playVideoFile('" + videoId + "', '" + url + "')";
                } else {
                    // Stream other online video in embedded player
                    url = Video.getEmbeddedVideoUrl(video.getOnlineVideoUrl(), true,
                            getConfig().getFeatures());
                    js = "playOnlineVideo('" + videoId + "', '" + url + "')";
                }

                runJavaScript(js);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getOnlineVideoUrl()));

            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }


    private void playMp4Video(Video video) {
        String fileSourceStr = null;
        AudioSource fileSource = getConfig().getAudioSources().getFromId(video.getSourceId());
        // A missing source is treated as NONE, which plays nothing.
        AudioSourceType fileSourceType = (fileSource != null ? fileSource.getType() : AudioSourceType.NONE);

        switch (fileSourceType) {
            case ASSETS:
                fileSourceStr = getVideoFilenameInAssets(video);
                break;

            case DOWNLOAD:
            case FOLDER:
                int mediaType = 501;
                boolean hasPermissions = getPermissionManager().checkPermissionsForExternalStorage(getLibrary(), fileSource,
                        202, mediaType);
                if (hasPermissions) {
                    if (video.isFound()) {
                        String videoFile = video.getExternalFilePath();
                        if (StringUtils.isNotBlank(videoFile)) {
                            if (videoFile.toLowerCase().startsWith("content://")) {
                                videoFile = FileUtils.getFilePathFromUri(getContext(), Uri.parse(videoFile));
                            }

                            if (StringUtils.isNotBlank(videoFile) && !videoFile.toLowerCase().startsWith("file://")) {
                                fileSourceStr = "file://" + videoFile;
                            } else {
                                fileSourceStr = videoFile;
                            }
                        }
                    }

                    // When no playable path was found, a background search is started. Its
                    // listener retries playMp4Video with the found video, or falls back to online
                    // streaming, a download request, or a not-found message.
                    if (!StringUtils.isNotBlank(fileSourceStr)) {
                        // File not found
                        SearchForFileListener listener = new SearchForFileListener() {

                            @Override
                            public void onFileFound(FileToFind f) {
                                if (f.hasVideo()) {
                                    // Play the video
                                    playMp4Video(f.getVideo());
                                }
                            }

                            public void onFileNotFound(FileToFind f) {
                                if (f.getVideo().hasOnlineVideoUrl()) {
                                    playOnlineVideo(f.getVideo());
                                } else {
                                    showVideoNotFoundMessage(f.getVideo().getVideoFilename());
                                }
                            }

                            public void onFileNeedsToBeDownloaded(FileToFind f) {
                                if (f.isVideo()) {
                                    Video v = f.getVideo();
                                    mLinkCallback.onVideoDownloadNeeded(v);
                                }
                            }

                            public void onFileNeedsToBeStreamed(FileToFind f) {
                                if (f.isVideo()) {
                                    playOnlineVideo(f.getVideo());
                                }
                            }
                        };

                        ReaderFileToFind fileToFind = new ReaderFileToFind(fileSource, video);
                        ReaderSearchForFileTask task = new ReaderSearchForFileTask(fileToFind, listener);
                        task.execute();
                    }
                }
                break;

            case FCBH:
            case NONE:
                // Do nothing
                break;
        }

        if (StringUtils.isNotBlank(fileSourceStr)) {
            // Play MP4 in webview
            int videoNum = getLinks().getVideos().indexOf(video);
            final String videoId = "VIDEO" + videoNum;
            // Unlike the other scripts here, this call quotes its arguments with double quotes.
            String js = "playVideoFile(\"" + videoId + "\", \"" + fileSourceStr + "\")";
            runJavaScript(js);
        }
    }


    private String getVideoFilenameInAssets(Video video) {
        String filename;

        if (getConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) {
            filename = BaseWriter.addBaseUrl(video.getVideoFilename(), "file:///android_asset/");
        } else {
            filename = video.getVideoFilename();
        }

        return filename;
    }


    public void onStoragePermissionGrantedForVideo() {
        if (mCurrentVideo != null) {
            playMp4Video(mCurrentVideo);
        }
    }


    private void findAudioFileIfRequired() {
        Book book = getBook();

        // Searches only when scoped storage is not in use, the audio player is off and the book
        // has audio.
        if (!FileManager.isUsingScopedStorage() && getAudioPlayerState() == AudioState.OFF && book != null && book.hasAudio()) {
            // Only search once per book, so the storage is not searched
            // every time the page is viewed with audio.
            boolean searchedForAudio = book.getRuntimeValues().getBoolean("searched-for-audio", false);
            if (!searchedForAudio) {
                boolean entireBookHasAudio = book.hasAudioSourceType(AudioSourceType.FCBH) ||
                        book.hasAudioSourceType(AudioSourceType.DOWNLOAD) || book.hasAudioSourceType(AudioSourceType.FOLDER);
                if (entireBookHasAudio) {
                    // The flag is set before the task starts, and even if no finder is available.
                    // Later views of the book therefore never start a second search.
                    book.getRuntimeValues().putBoolean("searched-for-audio", true);
                    MediaFileFinder mediaFileFinder = getDataManager().getMediaFileFinder();
                    if (mediaFileFinder != null) {
                        AudioFileSearchTask searchTask = new AudioFileSearchTask();
                        searchTask.setMediaFileFinder(mediaFileFinder);
                        searchTask.setLibrary(getLibrary());
                        searchTask.setBook(book);
                        searchTask.execute();
                    }
                }
            }
        }
    }


    private String getTextHighlightingColor() {
        return getConfig().getStylePropertyColorValue("highlighting", "background-color");
    }


    /**
     * An immutable holder for what displayPageInViewer needs to prepare and render one page.
     */
    private static class DisplayPageInfo {
        private final Book mBook;
        private final Chapter mChapter;
        private final Chapter mPageContent;
        private final int mTabIndex;
        private final boolean mBlank;
        private final boolean mAssistant;

        DisplayPageInfo(Book book, Chapter chap, Chapter pageContent,
                        int tabIndex, boolean blank, boolean assistant) {
            this.mBook = book;
            this.mChapter = chap;
            this.mPageContent = pageContent;
            this.mTabIndex = tabIndex;
            this.mBlank = blank;
            this.mAssistant = assistant;
        }
    }



    private void displayPageInViewer(){
        hideChapterNavigationButtons();

        Book book = getBook();
        BookCollection bc = getBookCollection();

        // Hidden text clears the viewer. With no book, only the navigation buttons are hidden.
        if (isTextHidden()) {
            clearViewerIfPresent();
        } else if (book != null) {
            mChapter = getChapter();
            log("displayPageInViewer: " + getBcBookChapterForLog());

            DisplayPageInfo pageInfo = getDisplayPageInfo(book);
            // Assistant pages have no top image, so any existing one is removed from the
            // container.
            if (pageInfo.mAssistant) {
                LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);
                removeTopImage(container);
            } else {
                loadTopImage();
            }

            // Rendering is skipped when preparation reports that the page should not be drawn.
            boolean shouldRenderPage = prepareDisplayPageContent(bc, pageInfo);
            if (shouldRenderPage) {
                renderDisplayPage(bc, pageInfo);
            }
        }
    }


    private DisplayPageInfo getDisplayPageInfo(Book currentBook) {
        Book bookToDisplay = null;
        Chapter chapterToDisplay = null;
        boolean isBlank = false;
        boolean isAssistant = false;

        int tabIndex = getCurrentBookTabIndex(getPaneIndex());
        // Tab index 0 is the main tab and shows the given book and this fragment's chapter
        // directly; other tabs either show the assistant or map to their own copy of the book, and
        // a missing copy gives a blank page.
        if (tabIndex > 0) {
            TabType tabType = getLibrary().getCurrentTabType(tabIndex);
            if (tabType != null && tabType.getContentType() == TabContentType.ASSISTANT) {
                isAssistant = true;
            } else {
                BookChapter bcToDisplay = getBookChapterToDisplay();
                bookToDisplay = bcToDisplay.getBook();
                chapterToDisplay = bcToDisplay.getChapter();
                isBlank = (bookToDisplay == null) || (chapterToDisplay == null);
            }
        } else {
            bookToDisplay = currentBook;
            chapterToDisplay = mChapter;
        }

        Chapter pageContent = getPageContent(bookToDisplay, chapterToDisplay);
        return new DisplayPageInfo(bookToDisplay, chapterToDisplay, pageContent, tabIndex, isBlank, isAssistant);
    }


    private Chapter getPageContent(Book bookToDisplay, Chapter chapterToDisplay) {
        Chapter pageContent = chapterToDisplay;
        // With no chapter, a book's introduction stands in as the page content.
        if (pageContent == null && bookToDisplay != null && bookToDisplay.hasIntroduction()) {
            pageContent = bookToDisplay.getIntroduction();
        }
        return pageContent;
    }


    /**
     * Returns false when rendering has to wait for a Platform download. The main page content is
     * checked first, then the other collections in verse-by-verse layout; only when nothing is
     * pending is the local chapter loaded.
     */
    private boolean prepareDisplayPageContent(BookCollection bc, DisplayPageInfo pageInfo) {
        boolean result = true;
        if (pageInfo.mPageContent != null &&
                requestYouVersionChapterIfNeeded(bc, pageInfo.mBook, pageInfo.mPageContent)) {
            result = false;
        } else if (pageInfo.mChapter != null &&
                requestVerseByVerseYouVersionChaptersIfNeeded(pageInfo.mBook, pageInfo.mChapter, pageInfo.mTabIndex)) {
            result = false;
        } else if (pageInfo.mPageContent != null) {
            getDataManager().loadChapterIfNotAlready(bc, pageInfo.mBook, pageInfo.mPageContent);
        }
        return result;
    }


    private void renderDisplayPage(BookCollection bc, DisplayPageInfo pageInfo) {
        // The assistant chat is only left visible on an assistant page.
        if (!pageInfo.mAssistant) {
            setAssistantChatVisible(false);
        }

        if (pageInfo.mBlank) {
            clearViewerIfPresent();
        } else if (pageInfo.mAssistant) {
            displayAIAssistantInViewer();
        } else if (!isSlideshowMode()) {
            renderHtmlPage(bc, pageInfo);
        } else {
            // In slideshow mode no HTML is written; only the audio timings are loaded.
            loadSlideshowAudioTimings(pageInfo);
        }
    }


    private void renderHtmlPage(BookCollection bc, DisplayPageInfo pageInfo) {
        // Get the HTML for the chapter from the writer, handling quiz and introduction books.
        stopQuizQuestionTimer();
        loadBorderImages();
        String html = getHtmlForDisplayPage(bc, pageInfo);
        // The font size used for this render is kept in the field for later comparison.
        mFontSize = getConfig().getFontSize();
        displayHtmlInViewer(pageInfo.mBook, html);

        // Insets are reapplied after the new page is loaded into the viewer.
        requestBookFragmentInsetsUpdate();

        writeDebugHtml(pageInfo.mChapter, html);
    }


    private void requestBookFragmentInsetsUpdate() {
        Fragment parent = getParentFragment();
        if (parent instanceof BookFragment) {
            ((BookFragment) parent).requestApplyInsetsForCurrentPage();
        }
    }


    private String getHtmlForDisplayPage(BookCollection bc, DisplayPageInfo pageInfo) {
        String html = "";
        // Quiz books come first and ignore the chapter; with no chapter and no introduction the
        // result is an empty string.
        if (pageInfo.mBook.isQuizBook()) {
            // defer to the quiz and get the current HTML page now
            html = getHtmlForCurrentQuizPage(pageInfo.mBook);
        } else if (pageInfo.mBook.hasIntroduction() && pageInfo.mChapter == null) {
            // if no chapter is passed in and the book has an introduction, show it
            html = getHtmlForBookIntroduction(pageInfo.mBook, bc);
        } else if (pageInfo.mChapter != null) {
            html = getHtmlForBookChapter(pageInfo.mBook, pageInfo.mChapter, bc);
        }
        return html;
    }


    private String getHtmlForBookChapter(Book bookToDisplay, Chapter chapterToDisplay, BookCollection bc) {
        boolean isLoadingCurrentChapter = (chapterToDisplay == getLibrary().getCurrentChapter());
        // The progress wheel is only shown for the library's current chapter and never for Bloom
        // books.
        if (isLoadingCurrentChapter && !Book.isBloomBook(bookToDisplay))
            showProgressWheel();
        // Audio timings for the chapter are loaded before the writer produces the HTML.
        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, chapterToDisplay);
        mWriter = getDisplayWriter();
        String html = mWriter.getHtmlForChapter(bc, bookToDisplay, chapterToDisplay);
        return insertAudioOnlyReferenceIntoHtml(html, bc, bookToDisplay, chapterToDisplay);
    }


    private String insertAudioOnlyReferenceIntoHtml(String html, BookCollection bc, Book book, Chapter chapter) {
        String result = html;
        String referenceText = getAudioOnlyReferenceText(bc, book, chapter);
        if (StringUtils.isNotBlank(referenceText)) {
            String referenceHtml = "<div class=\"audio-only-reference\" " +
                    "style=\"text-align:center; font-weight:bold; margin-top:1em; margin-bottom:0.75em;\">" +
                    referenceText + "</div>";
            // The lazy match stops at the first '>' so only the opening body tag is taken, and '.'
            // does not cross line breaks. For example "<body class=x>text" becomes "<body
            // class=x>\n<div ...>Ref</div>text". Without a match the block is placed before all
            // the HTML.
            Pattern pattern = Pattern.compile("<body.*?>", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(html);
            StringBuffer sb = new StringBuffer(html.length() + referenceHtml.length());
            if (matcher.find()) {
                String replacement = matcher.group(0) + "\n" + referenceHtml;
                // quoteReplacement keeps any '$' or '\' in the reference text from being read as
                // group references; only the first body tag is replaced, and appendTail keeps the
                // rest.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                matcher.appendTail(sb);
                result = sb.toString();
            } else {
                result = referenceHtml + html;
            }
        }
        return result;
    }


    private String getAudioOnlyReferenceText(BookCollection bc, Book book, Chapter chapter) {
        String text = "";
        if (Book.isAudioOnly(book) && bc != null && chapter != null) {
            String featureValue = book.getFeatures().getValue("show-reference-under-audio-image");
            // The feature defaults to true, so the reference is shown unless the book turns it
            // off.
            if (StringUtils.getBooleanFromString(featureValue, true)) {
                Reference reference = getAudioOnlyReference(book, chapter, bc);
                text = getLibrary().getReferenceDisplayString(bc, reference, true, true);
            }
        }

        return text;
    }


    private Reference getAudioOnlyReference(Book book, Chapter chapter, BookCollection bc) {
        Reference reference = null;
        // A reference set on the audio section wins; otherwise the whole chapter number is used.
        if (((chapter.hasAudioSection()) && chapter.getAudioSection().hasReference())) {
            reference = chapter.getAudioSection().getReference();
        } else {
            reference = new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber());
        }
        return reference;
    }


    private void loadSlideshowAudioTimings(DisplayPageInfo pageInfo) {
        getMediaFileManager().loadAudioTimingsForChapter(pageInfo.mBook, pageInfo.mPageContent);
    }


    private void writeDebugHtml(Chapter chapterToDisplay, String html) {
    }


    private void clearViewerIfPresent() {
        if (hasViewer()) {
            getViewer().clear();
        }
    }


    /**
     * Returns true when the page must wait for a Platform chapter download. Request ids are
     * compared to avoid duplicate and repeated failed requests; both callbacks switch to the UI
     * thread before touching fields or views.
     */
    private boolean requestYouVersionChapterIfNeeded(BookCollection bc, Book book, Chapter chapter) {
        boolean result = false;

        if ((chapter != null) && (! chapter.isLoaded())) {
            if (getDataManager().shouldLoadChapterFromYouVersion(bc, book, chapter)) {
                String requestId = getDataManager().getYouVersionChapterRequestId(bc, book, chapter);
                boolean isLoadingCurrentChapter = isShowingCurrentChapter() && (chapter == getLibrary().getCurrentChapter());

                // A request that failed last time is skipped once and its mark cleared, so the
                // redisplay after a failure shows the page without re-requesting in a loop; the
                // next call after that retries.
                if (requestId.equals(mYouVersionFailedRequestId)) {
                    // Avoid looping a failed request forever. A later call can retry.
                    mYouVersionFailedRequestId = null;
                } else if (!requestId.equals(mYouVersionRequestId)) {
                    mYouVersionRequestId = requestId;
                    Log.i("AB-Platform", "Requesting chapter from Platform: " + requestId);
                    if (isLoadingCurrentChapter) {
                        showProgressWheel();
                    }
                    result = getDataManager().requestChapterFromYouVersionIfNeeded(bc, book, chapter,
                            new org.renvaren.app.lib.scripture.youversion.ResponseListener() {
                                @Override
                                public void onResponseSuccess(String response) {
                                    Log.i("AB-Platform", "Platform chapter request success: " + requestId);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(() -> {
                                            // Responses for a superseded request are ignored, so
                                            // only the latest request can trigger a redisplay and
                                            // clear the pending state.
                                            if (requestId.equals(mYouVersionRequestId)) {
                                                mYouVersionRequestId = null;
                                                mYouVersionFailedRequestId = null;
                                                displayPageInViewer();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResponseError(String responseString) {
                                    Log.e("AB-Platform", "Platform chapter request error: "
                                            + requestId + ", error=" + responseString);
                                    handleYouVersionChapterLoadFailure(requestId, responseString);
                                }

                                @Override
                                public void onFailure(String message) {
                                    Log.e("AB-Platform", "Platform chapter request failure: "
                                            + requestId + ", message=" + message);
                                    handleYouVersionChapterLoadFailure(requestId, message);
                                }
                            });
                }

                // While a request with this id is still in flight, report true so the caller waits
                // for the callback rather than loading or rendering the unloaded chapter.
                if (!result) {
                    result = requestId.equals(mYouVersionRequestId);
                }
            }
        }

        return result;
    }


    /**
     * In verse-by-verse layout every other current collection shows the same chapter, so each
     * one's copy may need downloading. Stops at the first collection with a pending request; the
     * caller is re-run by that request's callback.
     */
    private boolean requestVerseByVerseYouVersionChaptersIfNeeded(Book mainBook, Chapter mainChapter,
                                                                  int tabIndex) {
        boolean result = false;
        if (getConfig().getLayoutMode() == LayoutMode.VERSE_BY_VERSE &&
                (mainBook != null) && (mainChapter != null)) {
            // A book tab is mapped back to its main-tab book so the book id matches the other
            // collections; if no match exists the book itself is used.
            Book mainTabBook = mainBook.isBookTab() ? getLibrary().getCorrespondingMainTabBook(mainBook) :
                    mainBook;
            int chapterNumber = mainChapter.getChapterNumber();
            if (mainTabBook == null) {
                mainTabBook = mainBook;
            }

            for (BookCollection bc : getLibrary().getCurrentBookCollections()) {
                // The current collection is skipped because its chapter was already checked by the
                // caller.
                if (bc != getBookCollection()) {
                    Book book = bc.getBook(mainTabBook.getBookId());
                    Chapter chapter = (book != null) ? book.getChapter(chapterNumber) : null;
                    if (requestYouVersionChapterIfNeeded(bc, book, chapter)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }


    private void handleYouVersionChapterLoadFailure(String requestId, String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (requestId.equals(mYouVersionRequestId)) {
                    mYouVersionRequestId = null;
                    // Recording the failed id before redisplaying is what stops the redisplay from
                    // issuing the same request again at once.
                    mYouVersionFailedRequestId = requestId;
                    hideProgressWheel();
                    displayPageInViewer();
                    if (StringUtils.isNotBlank(message)) {
                        showSnackbar(message, -1);
                    }
                }
            });
        }
    }


    private String getBookChapterLabelForLog(Book book, Chapter chapter) {
        String bookId = (book != null) ? book.getBookId() : "null";
        // A null chapter is shown as "intro/null", since a null chapter stands for the
        // introduction or nothing.
        String chapterLabel = (chapter != null) ? chapter.getChapterNumberAsString() : "intro/null";
        return bookId + "." + chapterLabel;
    }


    private void displayAIAssistantInViewer() {
        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());

        String html = assistantWriter.getHtmlForAssistantTasksPage(getReferenceForAssistant());
        setAssistantChatVisible(false);
        displayHtmlInViewer(null, html, false);
    }


    private void displayAssistantChatInViewer(String query) {
        AIManager manager = getAIManager();
        if (manager != null) {
            // The chat history is cleared each time so the chat page starts with no earlier
            // conversation.
            manager.clearChatHistory("assistant-chat");
        }

        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());

        String conversationHtml = "";

        String html = assistantWriter.getHtmlForAssistantChatPage(getReferenceForAssistant(),
                query, conversationHtml, false);
        setAssistantChatVisible(true);
        displayHtmlInViewer(null, html, false);
    }


    private String buildAssistantChatPrompt(String query, Reference reference) {
        String lang = getConfig().getCurrentInterfaceLanguage().getCode();
        Assistant assistant = getLibrary().getAssistant();
        // Without an assistant the raw query is the prompt; a non-blank English reference is
        // appended when available.
        String prompt = (assistant != null) ? assistant.getPromptForUserQuery(query, lang) : query;
        if (reference != null) {
            String refDisplay = reference.getDisplayStringInEnglish();
            if (StringUtils.isNotBlank(refDisplay)) {
                prompt += " Reference: " + refDisplay + ".";
            }
        }
        return prompt;
    }


    private void setAssistantChatVisible(boolean visible) {
        BookFragment fragment = getParentBookFragment();
        if (fragment != null) {
            fragment.setAssistantChatVisible(visible);
        }
    }


    private boolean isAssistantChatVisible() {
        BookFragment fragment = getParentBookFragment();
        return (fragment != null) && fragment.isAssistantChatVisible();
    }


    private BookFragment getParentBookFragment() {
        return (getParentFragment() instanceof BookFragment) ? (BookFragment) getParentFragment() : null;
    }


    private Reference getReferenceForAssistant() {
        Reference ref = null;
        // Selected text takes precedence; with no collection the reference is null.
        if (hasSelectedTextItems()) {
            ref = getReferenceFromSelectedItems();
        } else {
            Book book = getBook();
            Chapter chapter = getChapter();
            BookCollection bc = getBookCollection();
            if (bc != null) {
                if (Book.isAudioOnly(book) && chapter != null) {
                    ref = getAudioOnlyReference(book, chapter, bc);
                } else {
                    ref = new Reference(bc.getId(), getBookId(), getChapterNumber());
                }
            }
        }
        return ref;
    }


    private void displayHtmlInViewer(Book bookToDisplay, String html) {
        displayHtmlInViewer(bookToDisplay, html, true);
    }


    /**
     * Display the HTML in the appropriate viewer.
     */
    private void displayHtmlInViewer(Book bookToDisplay, String html, boolean showLayoutConfigButton) {
        if (hasViewer()) {
            WebViewer viewer = getViewer();
            viewer.setFullyZoomedOut(false);

            // Bloom Player and HTML5 module books load a URL, so the html argument is not used for
            // them and the progress wheel is hidden here.
            if ((bookToDisplay != null) && bookToDisplay.isUsingBloomPlayer()) {
                if (mLayoutConfigButton != null) {
                    // hide this button when Bloom Player is being used, but
                    // still reserve space for it
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                hideProgressWheel();
                viewer.loadUrl(getUrlForBloomPlayer(bookToDisplay));
            }
            else if ((bookToDisplay != null) && bookToDisplay.isHtml5Module()) {
                if (mLayoutConfigButton != null) {
                    // hide this button when using an HTML module, but
                    // still reserve space for it
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                hideProgressWheel();
                viewer.loadUrl(getBookUrlInAssets(bookToDisplay));
            } else if ((bookToDisplay != null) && bookToDisplay.isPlanNotesBook()) {
                // Plan notes books hide the layout button whatever showLayoutConfigButton says.
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                viewer.loadHtml(html);
            } else {
                if (mLayoutConfigButton != null) {
                    // INVISIBLE rather than GONE keeps the button's space so the layout does not
                    // shift between pages.
                    mLayoutConfigButton.setVisibility(showLayoutConfigButton ? View.VISIBLE : View.INVISIBLE);
                }
                viewer.loadHtml(html);
            }
        }
    }


    private String getHtmlForBookIntroduction(Book bookToDisplay, BookCollection bc) {
        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, bookToDisplay.getIntroduction());
        mWriter = getDisplayWriter();

        return mWriter.getHtmlForIntroduction(bc, bookToDisplay);
    }


    /**
     * Gets the book and chapter to display based on the current book tab.
     *
     * @return book and chapter to display
     */
    private BookChapter getBookChapterToDisplay() {
        AppLibrary library = getLibrary();
        // Without a library the main tab index 0 is assumed.
        int tabIndex = (library != null) ? getCurrentBookTabIndex(getPaneIndex()) : 0;
        Book book = getBook();
        BookCollection bc = getBookCollection();
        // The chapter set on this fragment takes precedence over the current chapter.
        Chapter chapter = (mChapter != null) ? mChapter : getChapter();
        BookChapter bookChapter = new BookChapter(bc, book, chapter);
        // if no chapter is passed in and the book has an introduction, show it
        if (chapter == null && book != null && book.hasIntroduction()) {
            chapter = book.getIntroduction();
            bookChapter.setChapter(chapter);
        }
        // get the version of the book and chapter in the current book tab
        if ((library != null) && (bc != null) && (book != null)) {
            // The mapping is only made when library, collection and book are all known; otherwise
            // the unmapped book and chapter are returned.
            bookChapter = library.getCorrespondingBookAndChapterInBookTab(bc, book, chapter, tabIndex);
        }
        return bookChapter;
    }


    private DisplayWriter getDisplayWriter() {
        DisplayWriter writer = getDataManager().getDisplayWriter();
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
        // The scroll position is saved before the page is rebuilt.
        saveCurrentScrollPosition();
        displayPageInViewer();
        hideProgressWheel();
    }


    private boolean isSlideshowMode() {
        // Slideshow mode needs both landscape orientation and a story book.
        return isScreenLandscape() && Book.isStoryBook(getBook());
    }


    private boolean isAudioOnlyLandscapeLayout() {
        return isScreenLandscape() && Book.isAudioOnly(getBook());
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


    /**
     * Unlike showTextInViewer and hideTextInViewer, this does not redisplay the page.
     */
    public void setTextHidden(boolean value) {
        mTextHidden = value;
    }


    @Override
    protected boolean hasBorder() {
        boolean result = false;
        if (getConfig().hasBorderImages()) {
            // When one border surrounds both panes, this fragment draws none of its own.
            boolean hasTwoPaneBorder = getLibrary().hasSingleBorderSurroundingTwoPanes();
            if (!hasTwoPaneBorder) {
                BookChapter bookChapter = getBookChapterToDisplay();
                result = getLibrary().isBorderDisplayed(bookChapter);
            }
        }
        // The runtime "border-enabled" value can only turn a border off; it defaults to true.
        if (result) {
            result = getRuntimeValues().getBoolean("border-enabled", true);
        }

        return result;
    }


    private void loadTopImage() {
        String imageFilename = getTopImageFilename();
        LinearLayout container = mLayout.findViewById(R.id.viewerContainer);

        // Any previous top image is removed first so repeated loads do not stack images in the
        // container.
        removeTopImage(container);

        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                Drawable d = getImageManager().loadImageFromAssets(imageFilename);

                if (d != null) {
                    BookChapter bookChapter = getBookChapterToDisplay();
                    Chapter chapter = bookChapter.getChapter();
                    // store the image dimensions in the chapter so it can be used for image motion
                    if (chapter.hasImageMotion()) {
                        // Dimensions are scaled by display density and truncated, e.g. 400 × 2.0 =
                        // 800; the image motion uses these stored values.
                        float density = getResources().getDisplayMetrics().density;
                        int imgWidth = (int) (d.getIntrinsicWidth() * density);
                        int imgHeight = (int) (d.getIntrinsicHeight() * density);
                        chapter.getImageMotion().setImageWidth(imgWidth);
                        chapter.getImageMotion().setImageHeight(imgHeight);
                    }

                    boolean useKenBurnsImage = false;
                    if (chapter.hasImageMotion()) {
                        useKenBurnsImage = (chapter.getImageMotion().getMotionType() != ImageMotionType.NONE);
                    }

                    if (useKenBurnsImage) {
                        mKbvImage = createKenBurnsTopImage(d);
                        addTopImageToContainer(container, mKbvImage, d);
                        initKenBurnsTransition(chapter);
                    } else {
                        mTopImage = createImageViewTopImage(d);
                        addTopImageToContainer(container, mTopImage, d);
                    }
                }

                // in slideshow mode, set background color to be black; otherwise, use the
                // theme background color
                int backColor = isSlideshowMode() ? 0xFF000000 : getBackgroundColor();
                mLayout.setBackgroundColor(backColor);
                container.setBackgroundColor(backColor);
            } catch (IOException ex) {
                Log.e("Images", "Failed to load top image: " + ex.getMessage());
            } catch (OutOfMemoryError oome) {
                Log.e("Images", "Out of memory error loading image '" + imageFilename + "'");
            }
        }
        else
        {
            removeTopImage(container);
        }
    }


	private void addTopImageToContainer(LinearLayout container, ImageView imageView, Drawable drawable)
	{
		// The shadow is only used for audio-only books outside slideshow mode.
		if (shouldShowAudioOnlyTopImageShadow())
		{
			mTopImageShadowContainer = createTopImageShadowContainer(imageView, drawable);
			container.addView(mTopImageShadowContainer, 0);
		}
		else
		{
			container.addView(imageView, 0);
		}
		// Posting defers the resize until after layout, when mLayout has a real height for
		// getAudioOnlyLandscapeImageMaxHeight.
		if (isAudioOnlyLandscapeLayout())
		{
			imageView.post(new Runnable() {
				@Override
				public void run() {
					updateImageLayout();
				}
			});
		}
	}


	private boolean shouldShowAudioOnlyTopImageShadow()
	{
		return Book.isAudioOnly(getBook()) && !isSlideshowMode();
	}


	private FrameLayout createTopImageShadowContainer(ImageView imageView, Drawable drawable)
	{
		// Adding some padding to the container leaves room for a shadow "under" the top image
		final int shadowPadding = dpToPixels(12);
		final int shadowRadius = dpToPixels(10);
		LinearLayout.LayoutParams imageLayoutParams = getLayoutParamsForImageView(drawable);

		AudioOnlyImageShadowLayout shadowContainer = new AudioOnlyImageShadowLayout(getActivity(), shadowPadding, shadowRadius);
		shadowContainer.setLayoutParams(getLayoutParamsForTopImageShadow(imageLayoutParams, shadowPadding));
		shadowContainer.setPadding(shadowPadding, shadowPadding, shadowPadding, shadowPadding);

		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getTopImageHeightInsideShadow(imageLayoutParams));
		childLayoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(childLayoutParams);

		shadowContainer.addView(imageView);
		return shadowContainer;
	}


	private LinearLayout.LayoutParams getLayoutParamsForTopImageShadow(LinearLayout.LayoutParams imageLayoutParams, int shadowPadding)
	{
		// Only fixed sizes grow by the padding on both sides. MATCH_PARENT and WRAP_CONTENT are
		// negative and pass through unchanged. Margins shrink by the padding, clamped at 0, so the
		// image keeps its place. For example, a 16dp margin with 12dp padding leaves 4dp.
		int width = imageLayoutParams.width;
		int height = imageLayoutParams.height;
		if (width > 0)
		{
			width = width + (shadowPadding * 2);
		}
		if (height > 0)
		{
			height = height + (shadowPadding * 2);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.setMargins(
				Math.max(0, imageLayoutParams.leftMargin - shadowPadding),
				Math.max(0, imageLayoutParams.topMargin - shadowPadding),
				Math.max(0, imageLayoutParams.rightMargin - shadowPadding),
				Math.max(0, imageLayoutParams.bottomMargin - shadowPadding));
		return layoutParams;
	}


	private int getTopImageHeightInsideShadow(LinearLayout.LayoutParams imageLayoutParams)
	{
		int height = FrameLayout.LayoutParams.MATCH_PARENT;
		if (imageLayoutParams.height == FrameLayout.LayoutParams.WRAP_CONTENT)
		{
			// Must use WRAP_CONTENT for the inner layout as well, so the inner layout collapses to the same height if the outer container must shrink
			height = FrameLayout.LayoutParams.WRAP_CONTENT;
		}
		return height;
	}


	private void removeTopImage(LinearLayout container)
	{
		if (container != null)
		{
			// With a shadow container, the image view is its child, so removing the container
			// removes the image too.
			if (mTopImageShadowContainer != null)
			{
				container.removeView(mTopImageShadowContainer);
				mTopImageShadowContainer = null;
			}
			else
			{
				if (mKbvImage != null) container.removeView(mKbvImage);
				if (mTopImage != null) container.removeView(mTopImage);
			}
		}
		// Cleared in every case, so hasTopImage is false afterwards even when container is null.
		mKbvImage = null;
		mTopImage = null;
	}


	/**
	 * Order of preference: the chapter image, then the audio section image, then the audio info
	 * image, then the book's audio-only image. A result is only mapped to an asset path when it is
	 * not blank.
	 */
	private String getTopImageFilename()
	{
		String imageFilename = null;
		BookChapter bookAndChapter = getBookChapterToDisplay();
		Book bookToDisplay = bookAndChapter.getBook();
		Chapter chapterToDisplay = bookAndChapter.getChapter();
		if (chapterToDisplay != null && chapterToDisplay.hasImage())
		{
			imageFilename = chapterToDisplay.getImageFilename();
		}
		else
		{
			AudioInfo audioInfo = (chapterToDisplay != null ? chapterToDisplay.getAudioInfo() : null);
			if (audioInfo != null)
			{
				if (audioInfo.hasAudioSection() && audioInfo.getAudioSection().hasImageFilename())
				{
					imageFilename = audioInfo.getAudioSection().getImageFilename();
				}
				else if (audioInfo.hasImageFilename())
				{
					imageFilename = audioInfo.getImageFilename();
				}
			}
			if (imageFilename == null && bookToDisplay != null && bookToDisplay.hasAudioOnlyImage())
			{
				imageFilename = bookToDisplay.getAudioOnlyImageFilename();
			}
		}

		if (StringUtils.isNotBlank(imageFilename))
		{
			imageFilename = getLibrary().getRelativePathToAssetsImageFilename(imageFilename, getBookCollection(), bookToDisplay);
		}
		return imageFilename;
	}


	private CustomImageView createImageViewTopImage(Drawable d)
	{
		CustomImageView imageView = new CustomImageView(getActivity(), null);

		updateLayoutParamsForImageView(imageView, d);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(isAudioOnlyLandscapeLayout() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
		imageView.setOnScreenTapListener(mScreenTapCallback);
		imageView.setImageDrawable(d);
		imageView.requestLayout();

		return imageView;
	}


	private CustomKenBurnsView createKenBurnsTopImage(Drawable d)
	{
		CustomKenBurnsView imageView = new CustomKenBurnsView(getActivity());

		updateLayoutParamsForImageView(imageView, d);
		imageView.setOnScreenTapListener(mScreenTapCallback);
		// Created paused. Transitions start only through resumeImageTransitions or
		// restartImageTransitions.
		imageView.pause();
		imageView.setImageDrawable(d);
		imageView.requestLayout();

		return imageView;
	}


	private void updateLayoutParamsForImageView(ImageView imageView, Drawable d)
	{
		imageView.setLayoutParams(getLayoutParamsForImageView(d));
	}


	private LinearLayout.LayoutParams getLayoutParamsForImageView(Drawable d)
	{
		LinearLayout.LayoutParams layoutParams;
		if (isAudioOnlyLandscapeLayout())
		{
			Rect dim = getAudioOnlyLandscapeImageViewDimensions(d);
			layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
			layoutParams.setMargins(dpToPixels(16), dpToPixels(12), dpToPixels(12), dpToPixels(12));
		}
		else if (!isSlideshowMode())
		{
			Rect dim = getImageViewDimensions(d);
			layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
			int leftRightMargin;
			if (dim.width() == FrameLayout.LayoutParams.MATCH_PARENT)
			{
				leftRightMargin = 4;
			}
			else
			{
				// Centers a narrowed image by splitting the leftover screen width between both
				// sides.
				leftRightMargin = (getScreenFullWidth() - dim.width()) / 2;
			}
			int topMargin;
			if (getBook().isAudioOnly())
			{
				topMargin = getAudioOnlyTopImageTopMargin();
			}
			else
			{
				topMargin = dpToPixels(4);
			}
			layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
		}
		else
		{
			int screenHeight = getScreenContentHeight();
			int screenWidth = getScreenFullWidth();
			if (isStatusBarShowing())
			{
			}
			if (isActionBarShowing())
			{
				// Adjust for the height of the action bar
				screenHeight = screenHeight - getActionBarHeight();
			}
			// Slideshow: fit the image to the full content height, then shrink to the screen width
			// if too wide. Example: screen 1080 x 1600, image 1200 x 800 (ratio 1.5). The
			// height-based width 2400 exceeds 1080, so the view becomes 1080 x 720 with no side
			// margin.
			float imgAspectRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
			int height = screenHeight;
			int width = (int)(imgAspectRatio * (float) height);
			int margin;
			if (width > screenWidth)
			{
				width = screenWidth;
				height = (int)((float) width / imgAspectRatio);
				margin = 0;
			}
			else
			{
				// Center it
				margin = (screenWidth - width) / 2;
			}
			layoutParams = new LinearLayout.LayoutParams(width, height);
			layoutParams.setMargins(margin, 4, margin, 4);
		}
		return layoutParams;
	}


	private int getAudioOnlyTopImageTopMargin()
	{
		return dpToPixels(32);
	}


	private Rect getAudioOnlyLandscapeImageViewDimensions(Drawable d)
	{
		int maxHeight = getAudioOnlyLandscapeImageMaxHeight();
		int screenWidth = getScreenFullWidth();
		// Width is at least 160dp or 38% of the screen, but never more than half the screen when
		// the width is known. If the drawable reports no height, it is treated as square.
		int maxWidth = Math.max(dpToPixels(160), (int) (screenWidth * 0.38));
		if (screenWidth > 0)
		{
			maxWidth = Math.min(maxWidth, screenWidth / 2);
		}
		double aspectRatio = (d.getIntrinsicHeight() > 0 ? ((double) d.getIntrinsicWidth() / (double) d.getIntrinsicHeight()) : 1.0);
		int width = maxWidth;
		int height = (int) ((double) width / aspectRatio);
		if (height > maxHeight)
		{
			height = maxHeight;
			width = (int) ((double) height * aspectRatio);
		}
		// The 80dp floors apply to each side on its own, so very wide or tall images may lose
		// their aspect ratio here.
		width = Math.max(dpToPixels(80), width);
		height = Math.max(dpToPixels(80), height);
		return new Rect(0, 0, width, height);
	}


	private int getAudioOnlyLandscapeImageMaxHeight()
	{
		// The laid-out height is only known after layout. Before that, it is estimated from the
		// screen height minus the controls, or minus 160dp if the controls have no height yet.
		int height = (mLayout != null ? mLayout.getHeight() : 0);
		if (height <= 0)
		{
			height = getScreenContentHeight();
			if (getAudioControlsHeight() > 0)
			{
				// Leave room for controls
				height -= getAudioControlsHeight();
			}
			else
			{
				// Controls might not be inflated yet. Reserve an estimated amount to prevent
				// the scaled image from covering the control buttons.
				height -= dpToPixels(160);
			}
		}
		height -= dpToPixels(24); // vertical padding reserved for the shadowed container
		return Math.max(dpToPixels(120), height);
	}


	private Rect getImageViewDimensions(Drawable d)
	{
		// Fills the available width
		int screenWidth = getScreenFullWidth();

		// Calculate the max number of pixels of the height available for the top image on this screen
		int allowableHeight = (int)((double)getScreenContentHeight() * (double)getMaxPercentScreenHeightForImages() / 100.0);

		// Calculate the height we would like given the image's true dimensions and max available width
		double hwRatio = (double) d.getIntrinsicHeight() / (double) d.getIntrinsicWidth();
		int projectedHeight = (int)((double) screenWidth * hwRatio);

		// Set the image dimensions to the screen dimensions by default
		int imgViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		int imgViewWidth = LinearLayout.LayoutParams.MATCH_PARENT;

		// If we exceed the allowable height, adjust the width to comply with the allowable height
		if (projectedHeight > allowableHeight)
		{
			imgViewHeight = allowableHeight;
			imgViewWidth = (int)((double) allowableHeight / hwRatio);
		}

		return new Rect(0, 0, imgViewWidth, imgViewHeight);
	}


	private int getMaxPercentScreenHeightForImages()
	{
		// A value of 0 means the feature is not set.
		int value = getBook().getFeatures().getIntegerValue("story-image-max-height");
		if (value == 0)
		{
			// No value specified. Use a default
			value = 45;
		}
		return value;
	}


	public void updateImageLayout()
	{
		if (hasTopImage())
		{
			Drawable d = getTopImageView().getDrawable();
			if (mTopImageShadowContainer != null)
			{
				updateTopImageShadowLayout(d);
			}
			else
			{
				updateLayoutParamsForImageView(getTopImageView(), d);
			}
			getTopImageView().requestLayout();
		}
	}


	private void updateTopImageShadowLayout(Drawable drawable)
	{
		final int shadowPadding = dpToPixels(12);
		LinearLayout.LayoutParams imageLayoutParams = getLayoutParamsForImageView(drawable);
		mTopImageShadowContainer.setLayoutParams(getLayoutParamsForTopImageShadow(imageLayoutParams, shadowPadding));

		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getTopImageHeightInsideShadow(imageLayoutParams));
		childLayoutParams.gravity = Gravity.CENTER;
		getTopImageView().setLayoutParams(childLayoutParams);
		mTopImageShadowContainer.requestLayout();
	}


	private boolean hasTopImage()
	{
		return getTopImageView() != null;
	}


	private ImageView getTopImageView()
	{
		return (mKbvImage != null ? mKbvImage : mTopImage);
	}


	public void refreshTopImage()
	{
		if (mKbvImage != null)
		{
			// postInvalidateDelayed may be called from any thread. The redraw happens on the UI
			// thread 50 ms later.
			mKbvImage.postInvalidateDelayed(50);
		}
	}


	private void initKenBurnsTransition(Chapter chapter)
	{
		if (chapter.hasImageMotion())
		{
			// Get the page duration timing
			long duration = getPageDuration(chapter);

			// Set the view to start the transition sequence
			KenBurnsTransitionGenerator generator = new KenBurnsTransitionGenerator(chapter.getImageMotion(), duration);
			// mKbvImage must already exist whenever the chapter has image motion.
			mKbvImage.setTransitionGenerator(generator);
			mKbvImage.setTransitionListener(this);
		}
	}


	private long getPageDuration(Chapter chapter)
	{
		// Default of 5000, kept whenever no positive duration is found. One exception: a duration
		// that is not auto is taken as-is, even if zero.
		long duration = 5000;
		if (Book.isSingleAudioFileStoryBook(getBook()))
		{
			// For a single audio file story book, look up the time in the timing file
			AudioInfo audioInfo = getBook().getAudioInfoForAudioFileAndTimings(chapter);
			Timings timings = null;
			if (audioInfo != null)
			{
				// The timings file is loaded first so audioInfo.getTimings has data to return.
				getMediaFileManager().loadTimingsFile(getBook(), chapter);
				timings = audioInfo.getTimings();
				if (timings != null)
				{
					int pageDuration = timings.getDurationForStoryBookPage(chapter.getChapterNumber());
					duration = pageDuration > 0 ? pageDuration : duration;
				}
			}
		}
		else
		{
			// If we have an audio file with the page info and the duration is auto,
			// we use that; Otherwise, we use the page duration in the config file.
			AudioInfo audioInfo = chapter.getAudioInfo();
			if (audioInfo != null)
			{
				if (!audioInfo.isDurationAuto())
				{
					duration = audioInfo.getDuration();
				}
				else
				{
					long pageDuration = audioInfo.getAudioFile().getDuration();
					duration = pageDuration > 0 ? pageDuration : duration;
				}
			}
		}
		return duration;
	}


	public void pauseImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.pause();
		}
	}


	public void resumeImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.resume();
		}
	}


	public void restartImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.restart();
		}
	}


	private void appendElements(List<Element> elements, StringBuilder sb)
	{
		for (Element el : elements)
		{
			// Writes one line per element: backslash, marker, then index and content, each only if
			// non-empty.
			sb.append("\\")
				.append(el.getMarker());
			if (!el.getIndex().isEmpty())
			{
				sb.append(" ").append(el.getIndex());
			}
			if (!el.getContent().isEmpty())
			{
				sb.append(" ").append(el.getContent());
			}
			sb.append("\n");
		}
	}


	public void highlightElement(String id, final String backColor, int scrollType, boolean changeColor)
	{
		if (changeColor)
		{
			// The element id and color are pasted into the script text, so neither may contain a
			// single quote. The same split-part id chain as in scrollToElement is colored.
			runJavaScript("(function colorElement(id) { " +
				"var i = 0; " +
				"var el = document.getElementById(id); " +
				"if (!el) { " +
				" el = document.getElementById(id + 'a'); " +
				"}" +
				"while (el) { " +
				" el.style.backgroundColor = '" + backColor + "'; " +
				" i++; " +
				" el = document.getElementById(id + '+' + i); " +
				"} })('" + id + "')");
		}

		if (scrollType != 0)
		{
			mScrollType = scrollType;
			scrollToElement(id);
			// Only ids that start with a digit are verses. Their leading digits are passed to the
			// other pane as the scroll position.
			if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.startsWithDigit(id))
			{
				// Keep the other pane in step with this verse
				String verseNumber = StringUtils.getFirstDigits(id);
				ScrollPosition sp = new ScrollPosition(verseNumber);
				// In two-pane mode mScrollCallback must already be set, or this call throws.
				mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
			}
		}
	}


	private void fadeElement(String id, String fromColor, String toColor, String finalColor)
	{
		String rgbFrom = ColorUtils.hexColorToRgbArray(fromColor);
		String rgbTo = ColorUtils.hexColorToRgbArray(toColor);

		// Use our own fade function
		final String js =
			"(function fadeElement(id) { " +
				"var i = 0; " +
				"var el = document.getElementById(id); " +
				"if (!el) { " +
				" el = document.getElementById(id + 'a'); " +
				"}" +
				"while (el) { " +
				" fade(el, " + rgbFrom + ", " + rgbTo + ", '" + finalColor + "', 3000); " +
				" i++; " +
				" el = document.getElementById(id + '+' + i); " +
				"} })('" + id + "')";

		runJavaScript(js);
	}


	private void scrollToElement(String id)
	{
		if (hasViewer())
		{
			if (getViewer().isContentLoaded())
			{
				// The scale is stored so that scrollToPosition can convert document positions to
				// screen pixels.
				mScale = getViewer().getScale();
				if (mNeedToUpdateSectionPositions || mSectionHeadingPositions == null)
				{
					updateSectionHeadingPositions();
				}
				if (mVersePositions == null || mNeedToUpdateVersePositions)
				{
					updateVersePositions();
				}

				// An element may be split into parts: id (or id + 'a' if id is absent), then id+1,
				// id+2 and so on. The span runs from the first part's top to the last part's
				// bottom. Adding pageYOffset turns it into document coordinates.
				runJavaScript("(function scrollToElement(id) { " +
					"var found = false; " +
					"var i = 0; " +
					"var el = document.getElementById(id); " +
					"var yTop = 0; " +
					"var yBottom = 0; " +
					"if (!el) { " +
					" el = document.getElementById(id + 'a'); " +
					"}" +
					"while (el) { " +
					" var rect = el.getBoundingClientRect(); " +
					" if (rect) { " +
					"   if (yTop == 0) { yTop = rect.top; } " +
					"   yBottom = rect.bottom; " +
					"   found = true; " +
					" } " +
					" i++; " +
					" el = document.getElementById(id + '+' + i); " +
					"}" +
					"if (found) { " +
					" yTop = yTop + window.pageYOffset; " +
					" yBottom = yBottom + window.pageYOffset; " +
					" JsInterface.scrollToYPos(yTop, yBottom); " +
					"} })('" + id + "')");
				mWaitingToScrollId = null;
			}
			else
			{
				log("Not ready to scroll yet");
				// The id is kept so the retry posted through mRunnable can scroll once content has
				// loaded. While it is set, scrollToVerse ignores new requests.
				mWaitingToScrollId = id;
				getHandler().postDelayed(mRunnable, 100);
			}
		}
	}


	public void scrollToVerse(int verseNumber)
	{
		if (!isWaitingToScroll())
		{
			String verseStr = Integer.toString(verseNumber);
			verseStr = getVerseNumberOrVerseRange(verseStr);
			scrollToElement(verseStr);
		}
	}


	private String getVerseNumberOrVerseRange(String verseStr)
	{
		String result = verseStr;
		if (mChapter != null)
		{
			result = mChapter.getVerseNumberOrVerseRange(verseStr);
		}
		return result;
	}


	private void logElementPositions(ElementPositions eps)
	{
		if (eps != null)
		{
			for (ElementPosition ep : eps)
			{
				Log.i("Element Position", ep.getId() + ": " + ep.getPos());
			}
		}
	}


	public void scrollToTopOfPage(boolean isAnimated)
	{
		getViewer().scroll(0, isAnimated);
	}


	public void scrollToPosition(ScrollPosition sp)
	{
		scrollToPosition(sp, true);
	}


	private void scrollToPosition(ScrollPosition sp, boolean isAnimated)
	{
		if (sp != null && hasViewer())
		{
			if (sp.isAtTop())
			{
				getViewer().scroll(0, isAnimated);
			}
			else
			{
				// Use verse positions to approximate the scroll position in this pane
				if (mVersePositions == null || mNeedToUpdateVersePositions)
				{
					updateVersePositions();
				}
				// While a verse-position update is in progress, the request is dropped rather than
				// computed from an incomplete list.
				if (mVersePositions != null && !mUpdatingVersePositions)
				{
					// -1 means "no target found", and then no scroll happens. In the two branches
					// below, taking 10% of the screen height off a verse near the top can go below
					// zero. That also leaves the pane where it is.
					int moveToYScaled = -1;
					int screenHeight = getAvailableViewerHeight();
					String prevElementIdOnOtherPane = sp.getPrevElementId();
					String firstVisibleElementIdOnOtherPane = sp.getFirstVisiblElementId();
					boolean isPrevElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getPrevElementId());
					boolean isFirstVisibleElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getFirstVisiblElementId());
					if (isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber)
					{
						// Scroll to a percentage between two verse positions
						int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
						int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
						if (prevVersePos >= 0 && firstVisiblePos >= 0)
						{
							int distanceBetweenElements = firstVisiblePos - prevVersePos;
							// Worked example: prevVersePos 1000, firstVisiblePos 1400 and 25
							// percent of the previous verse showing give 1400 - (400 * 25 / 100) =
							// 1300. That is then scaled by mScale, so the result is in screen
							// pixels. Integer division truncates the percentage part.
							int moveToY = firstVisiblePos - ((distanceBetweenElements * sp.getPrevShowingPercent()) / 100);
							moveToY = Math.max(0, moveToY);
							moveToYScaled = (int) (moveToY * mScale);
						}
					}
					else if (!isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber)
					{
						// Scroll to a little before the top verse position (to approximate the value that is showing on the other pane)
						int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
						if (firstVisiblePos >= 0)
						{
							moveToYScaled = (int) (firstVisiblePos * mScale);
							moveToYScaled = moveToYScaled - (int) (screenHeight * 0.1); // Move back so a bit of space appears before the verse
						}
					}
					else if (isPrevElementIdAVerseNumber)
					{
						// Scroll to a little before the previous verse position
						int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
						if (prevVersePos >= 0)
						{
							moveToYScaled = (int) (prevVersePos * mScale);
							moveToYScaled = moveToYScaled - (int) (screenHeight * 0.1); // Move back so a bit of space appears before the verse
						}
					}
					if (moveToYScaled >= 0)
					{
						getViewer().scroll(moveToYScaled, isAnimated);
					}
				}
			}
		}
	}


	private void updateSectionHeadingPositions()
	{
		// The list is replaced before the script runs. Entries arrive through
		// JsInterface.addSectionHeadingPosition for s1, s2 and so on, stopping at the first
		// missing id.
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
				"} })()");
		mNeedToUpdateSectionPositions = false;
	}


    private void updateVersePositions() {
        if (hasViewer()) {
            if (getViewer().isContentLoaded()) {
                mScale = getViewer().getScale();
                // A fresh collection replaces the old one, so positions from a previous layout
                // never mix with new ones.
                mVersePositions = new ElementPositions();
                mUpdatingVersePositions = true;
                mNeedToUpdateVersePositions = false;
                // Positions are page-relative (rect.top plus pageYOffset), so they do not depend
                // on the current scroll. mScale is captured now so later scaling matches this
                // layout. Only divs with a non-empty id are reported.
                String jsCode =
                        "(function getVersePositions() { " +
                                "var nodes = document.getElementsByTagName('div'); " +
                                "var yTop = 0; " +
                                "var yBottom = 0; " +
                                "var jsonData = [];" +
                                "var i; " +
                                "for (i = 0; i < nodes.length; i++) { " +
                                "  var id = nodes[i].id; " +
                                "  if (id != '') { " +
                                "    var rect = nodes[i].getBoundingClientRect(); " +
                                "    if (rect) {" +
                                "      yTop    = rect.top + window.pageYOffset; " +
                                "      yBottom = rect.bottom + window.pageYOffset; ";

                // Both branches end with the bridge marking completion. The per-item path calls
                // finishedUpdatingVersePositions directly, and the JSON path goes through
                // jsiAddVersePositions, which calls it after parsing.
                if (getConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) {
                    jsCode += "       " +
                            "JsInterface.addVersePosition(id, yTop, yBottom);" +
                            "        }" +
                            "     }" +
                            "   }" +
                            "   JsInterface.finishedUpdatingVersePositions();" +
                            " })()";
                } else {
                    jsCode +=
                            "         " +
                                    "var item = {}; " +
                                    "        item[\"id\"] = id; " +
                                    "        item[\"top\"] = yTop; " +
                                    "        item[\"bottom\"] = yBottom; " +
                                    "        jsonData.push(item); " +
                                    "      } " +
                                    "    } " +
                                    "  } " +
                                    "  JsInterface.addVersePositions(JSON.stringify(jsonData)); " +
                                    "})()";
                }

                runJavaScript(jsCode);
            }
        }
    }


    public void changeFontSize(int fontSize) {
        // Changing the font reflows the page, so the stored heading and verse positions are marked
        // stale. Repeating the current size is a no-op.
        if (fontSize != mFontSize) {
            String size = "" + fontSize + "px";
            String js = "(function changeFontSize() { " +
                        "var el = document.getElementsByTagName('body')[0]; " +
                        "el.style.fontSize = '" + size + "'; " +
                        "})()";
            runJavaScript(js);
            mFontSize = fontSize;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }


    /**
     * The line height is applied as a percentage, for example 150 gives "150%". Positions are
     * marked stale for the same reflow reason.
     */
    public void changeLineHeight(int lineHeight) {
        if (lineHeight != mLineHeight) {
            String lineHeightStr = "" + lineHeight + "%";
            String js = "(function changeLineHeight() { " +
                    "var el = document.getElementsByTagName('body')[0]; " +
                    "el.style.lineHeight = '" + lineHeightStr + "'; " +
                    "})()";
            runJavaScript(js);
            mLineHeight = lineHeight;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }


    @Override
    public void updateColorTheme() {
        int backColor = getBackgroundColor();
        mLayout.setBackgroundColor(backColor);

        // Set the background color for the viewer container to minimize the area at the left and right of the HTML <body>
        // that takes up the full width of the view.
        updateViewerContainerBackgroundColor(backColor);
        if (hasViewer()) {
            getViewer().setBackgroundColor(backColor);
        }
        
        updateLayoutConfigButtonColorAndFont();
        updateChapterNavigationButtonColors();

        // If possible, apply the colors by just setting the CSS without redrawing, otherwise clear the HTML cache and reload the page.
        Chapter chapter = getChapter();

        // GeckoView or annotated chapters cannot be recoloured by CSS alone, so the cached HTML is
        // dropped and the page rebuilt.
        boolean needToFlushCache = isGeckoViewUsed() || (chapter != null && chapter.hasAnnotations());

        if (! needToFlushCache) {
            boolean showRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
            StringBuilder sbRules = new StringBuilder();
            for (Style style : getConfig().getStyles()) {
                String styleName = style.getName();
                // User-interface styles are never injected. span.wj gets its colour only when both
                // the wj-enabled and show-red-letters features are on.
                if (!StyleName.isUserInterfaceStyle(styleName) && (showRedLetters || !styleName.equals("span.wj"))) {
                    if (style.hasProperty("color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'color:").append(colorStr).append("'); ");
                    }
                    if (style.hasProperty("background-color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'background-color:").append(colorStr).append("'); ");
                    }
                }
            }
            // The rules are appended to the page's first style sheet, so they add to the existing
            // colours rather than replacing the sheet.
            String js = "(function changeColors() { ss = document.styleSheets[0]; " +
                        sbRules +
                        " })()";
            runJavaScript(js);
            loadBorderImages();
        } else {
            if (chapter != null) {
                chapter.flushCachedHtml();
            }
            displayPageInViewer();
        }
    }


    private void updateViewerContainerBackgroundColor(int backColor) {
        // The container is optional in the layout, so a missing one is skipped.
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);
        if (container != null) {
            container.setBackgroundColor(backColor);
        }
    }


    public void retrieveSelectedText(int action) {
        // The action code is passed back unchanged to jsiRetrievedSelectedText. The selection is
        // cleared after the text has been sent.
        String js = "(function retrieveSelectedText() { " +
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
                " })()";
        runJavaScript(js);
    }


    /**
     * Script is silently dropped when no viewer exists, so callers need no check of their own.
     */
    private void runJavaScript(String js) {
        if (hasViewer()) {
            getViewer().runJavaScript(js);
        }
    }


    public void jsiScrollToYPos(String yTop, String yBottom) {
        // The arguments are compared as strings with the last pair handled, so repeating the same
        // reference does nothing. The pair is recorded only when a viewer exists.
        boolean changed = (! yTop.equals(mPreviousYTop)) || (! yBottom.equals(mPreviousYBottom));

        if (hasViewer() && changed) {
            // Determine which screen position to scroll to (yTopScaled, yBottomScaled).
            int yTopInt = StringUtils.getFirstDigitsAsInt(yTop);
            int yBottomInt = StringUtils.getFirstDigitsAsInt(yBottom);
            // Verse and heading positions are stored in page (CSS) coordinates and mScale converts
            // them to viewer pixels. For example, yTop 400 and yBottom 500 at scale 2.0 give 800
            // and 1000, so height is 200.
            int yTopScaled = (int)(yTopInt * mScale);
            int yBottomScaled = (int)(yBottomInt * mScale);
            int height = (yBottomScaled - yTopScaled);
            int screenHeight = getAvailableViewerHeight();
            int currentTopScreenPos = getViewer().getScrollYPosition();
            int currentBottomScreenPos = currentTopScreenPos + screenHeight;

            // Try to determine whether or not the previous section heading is close enough to fit on the screen.  If it is,
            // consider it to be part of what we need to display on the screen.
            int prevSectionHeadingYTop = mSectionHeadingPositions.getPreviousPos(yTopInt);
            int prevSectionHeadingYTopScaled = (int)(prevSectionHeadingYTop * mScale);
            // The previous section heading is pulled in only if the whole span from it to the
            // verse bottom fits on one screen. For example, a heading at 300 scales to 600, and
            // 1000 - 600 = 400 is less than a 1200 screen, so the top becomes 600.
            boolean includeSectionHeading = ((yBottomScaled - prevSectionHeadingYTopScaled) < screenHeight);
            if (includeSectionHeading) {
                yTopScaled = prevSectionHeadingYTopScaled;
            }

            // Figure out if we need to scroll the viewer to fit this reference on the screen.
            if ((yBottomScaled > (currentBottomScreenPos - (screenHeight * 0.10))) || (yTopScaled < currentTopScreenPos)) {
                // See if we need to scroll to a position where we can display more of what follows, so it won't have to be scrolled soon.
                int moveToY = yTopScaled;
                // Short passages, less than half a screen, get a margin of 10% of the screen above
                // them so some preceding text stays visible. The margin is skipped when a heading
                // already provides context, and it is clamped so the target never goes below 0.
                if ((height * 2) < screenHeight) {
                    if (! includeSectionHeading) {
                        moveToY = Math.max(moveToY - (int) (screenHeight * 0.1), 0);
                    }
                }

                // Now scroll so we can see the content of the specified reference
                int distanceToScroll = Math.abs(currentTopScreenPos - moveToY);
                // Long jumps, two screens or more, are made instantly unless mScrollType is 2,
                // which always animates.
                boolean isAnimatedScroll = (mScrollType == 2) || (distanceToScroll < (screenHeight * 2));
                getViewer().scroll(moveToY, isAnimatedScroll);
            }

            mPreviousYTop = yTop;
            mPreviousYBottom = yBottom;
        }
    }


    public void jsiAddSectionHeadingPosition(String id, String yTop, String yBottom) {
        if (mSectionHeadingPositions != null) {
            mSectionHeadingPositions.add(id, StringUtils.getFirstDigitsAsInt(yTop));
        }
    }


    public void jsiAddVersePosition(String id, String yTop, String yBottom) {
        if (mVersePositions != null) {
            // Ids containing "+" are never stored. Ids that start with a digit are reduced to
            // their leading digits, and only the first one is kept. For example, "3a" then "3b"
            // both map to "3" at the position of "3a".
            if (! id.contains("+")) {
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
    }


    public void jsiAddVersePositions(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String yTop = item.getString("top");
                String yBottom = item.getString("bottom");
                jsiAddVersePosition(id, yTop, yBottom);
            }
            // Completion runs only after every item parsed. On a JSONException, items added so far
            // remain, and mUpdatingVersePositions stays true.
            jsiFinishedUpdatingVersePositions();
        } catch (JSONException e) {
            Log.e("ChapterFragment", "Unable to parse JSON array of verse positions");
        }
    }


    public void jsiFinishedUpdatingVersePositions() {
        mUpdatingVersePositions = false;
        restorePendingScrollPosition();
        detectPlanProgressVisibility();
    }


    public void jsiRetrievedSelectedText(final String text, final int action) {
        Log.i("Selected Text", text);

        final Activity activity = getActivity();
        if (activity != null) {
            switch (action) {
                case 1:
                    // Copy
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            copyTextToClipboard(getActivity(), text);
                            String msg = getString("Text_Copied");
                            showSnackbar(msg, -1);
                        }
                    });
                    break;
                case 2:
                    // Share
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String textToShare = addCopyShareMessageToText(text);
                            shareText(textToShare);
                        }
                    });
                    break;
                case 3:
                    // Draw on image
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectedTextListener.onDrawTextOnImage(null, text, "");
                        }
                    });
                    break;
                case 4:
                    // Search
                    activity.runOnUiThread(new Runnable() {
                        @Override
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


    private boolean showSelectedTextTools() {
        boolean bookmarkedAlready = false;
        // Only the first selected item decides whether the selection counts as already bookmarked.
        if (! mSelectedTextItems.isEmpty() && (mChapter != null)) {
            SelectedTextItem item = mSelectedTextItems.get(0);
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(item.getId());
            bookmarkedAlready = (bookmarks != null) && (! bookmarks.isEmpty());
        }

        return mSelectedTextListener.onShowSelectedTextTools(getBookCollection(), bookmarkedAlready);
    }


    private void hideSelectedTextTools() {
        mSelectedTextListener.onHideSelectedTextTools();
    }


    private int getAvailableViewerHeight() {
        int height = 0;
        if (hasViewer()) {
            // The audio controls overlay the viewer, so their height is removed from the usable
            // scrolling area. Without a viewer the height is 0.
            height = getViewer().getMeasuredHeight() - getAudioControlsHeight();
        }
        return height;
    }


    /**
     * Getter for current Book instance
     *
     * @return current Book instance
     */
    private Book getBook() {
        Book book = null;

        if (isLibraryLoaded()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                book = bc.getBook(getBookId());
                // Getting the book loads its content on first access, so callers always receive a
                // loaded book.
                if ((book != null) && !book.isLoaded()) {
                    getDataManager().loadBook(bc, book);
                }
            }
        }

        return book;
    }


    public BookCollection getBookCollection() {
        BookCollection bc = null;
        AppLibrary library = getLibrary();

        if (library != null) {
            bc = library.getBookCollection(mBookCollectionId);
            // An unknown or empty collection id falls back to the library's current collection.
            // The result is null only when no library exists.
            if (bc == null) {
                bc = getLibrary().getCurrentBookCollection();
            }
        }

        return bc;
    }


    /**
     * Getter for current Chapter instance
     *
     * @return Chapter instance
     */
    private Chapter getChapter() {
        Chapter chapter = null;
        Book book = getBook();

        if (book != null) {
            List<Chapter> chapters;
            // Page numbering must use the same chapter list as the pager. With
            // hide-empty-chapters, empty chapters take no page.
            if (hasFeature("hide-empty-chapters")) {
                chapters = book.getNonEmptyChapters();
            } else {
                chapters = book.getChapters();
            }

            if (chapters != null) {
                int index = getPageIndex();

                BookCollection bc = getBookCollection();
                // With right-to-left text the pages run in reverse. For example, with 5 chapters
                // and an introduction there are 6 pages, and page 0 maps to index 5.
                if (bc.isTextDirectionRTL()) {
                    index = getPageCount(book, chapters) - index - 1;
                }

                // The introduction occupies the first page, so chapters start one index later. The
                // introduction page gives -1, and any out-of-range index returns null.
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
        // 0 stands for no chapter, such as the introduction page or an index out of range.
        return getChapter() != null ? getChapter().getChapterNumber() : 0;
    }


    private int getPageCount(Book book, List<Chapter> chapters) {
        int pageCount = chapters.size();
        if (book.hasIntroduction()) {
            pageCount++;
        }

        return pageCount;
    }


    /**
     * Getter for current book id
     *
     * @return current book id string
     */
    public String getBookId() {
        return mBookId;
    }


    public String getBcBookChapterForLog() {
        String chapterNumber = (mChapter != null) ? mChapter.getChapterNumberAsString() : "";
        return getDataManager().getBcBookCodeForLog(getBookCollection(), getBook()) + " " + chapterNumber;
    }


    /**
     * Getter for current page index
     *
     * @return current page index
     */
    private int getPageIndex() {
        return mPageIndex;
    }


    /**
     * This method is called when the associated ViewPager indicates that this
     * page is now the currently visible page.
     *
     * @param isVisibleToUser Whether the current fragment is visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pager pages can stay alive while the font is changed from another page, so the size is
        // checked again when this page becomes visible.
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
     * This function runs when the fragment is attached to the activity. Some logic has to
     * be in here because Android ensures that this will run before onCreate.
     *
     * @param context Context instance
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // Every listener must be implemented by the host activity. A missing one fails here with a
        // ClassCastException naming the interface, rather than later at first use.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // This makes sure that the host activity has implemented the callback interface
            // If not, it throws an exception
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
                mLinkCallback = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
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


    private Links getLinks() {
        Links result = null;

        BookChapter bookAndChapter = getBookChapterToDisplay();
        // Links come from the chapter chosen for display, not from mChapter. The result is null
        // when there is none.
        if (bookAndChapter.hasChapter()) {
            result = bookAndChapter.getChapter().getLinks();
        }

        return result;
    }


    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     * @return whether the event was consumed
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }


    /**
     * Gesture detection hookup
     *
     * @param e1 Motion event
     * @param e2 Motion event
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @return whether the event was consumed
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     */
    public void onLongPress(MotionEvent e) {
    }


    /**
     * Gesture detection hookup
     *
     * @param e1 Motion event
     * @param e2 Motion event
     * @param distanceX X distance
     * @param distanceY Y distance
     * @return whether the event was consumed
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }


    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     */
    public void onShowPress(MotionEvent e) {
    }


    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     * @return whether the event was consumed
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    public int getAudioControlsHeight() {
        return mAudioControlsHeight;
    }


    public void setAudioControlsHeight(int value) {
        mAudioControlsHeight = value;
    }


    @Override
    public void onTransitionStart(Transition transition) {
    }


    @Override
    public void onTransitionEnd(Transition transition) {
        // This pauses the KenBurnsView slide show, so only one transition to display the image happens.
        if (mKbvImage != null) {
            mKbvImage.pause();
        }
    }


    /**
     * This draws a soft shadow behind an audio-only image. The fill is almost fully transparent
     * (alpha 1), so only the blurred shadow shows.
     */
    private static class AudioOnlyImageShadowLayout extends FrameLayout {
        private final Paint mShadowPaint;
        private final RectF mShadowRect;
        private final int mShadowPadding;
        private final float mCornerRadius;

        public AudioOnlyImageShadowLayout(Context context, int shadowPadding, int shadowRadius) {
            super(context);
            mShadowPadding = shadowPadding;
            // The corner radius is a third of the padding, for example 12 gives 4.
            mCornerRadius = shadowPadding / 3.0f;

            mShadowRect = new RectF();
            mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mShadowPaint.setColor(Color.argb(1, 255, 255, 255));
            mShadowPaint.setStyle(Paint.Style.FILL);
            mShadowPaint.setShadowLayer(shadowRadius, 0, 0, Color.argb(90, 0, 0, 0));

            // FrameLayout skips onDraw by default. The shadow layer on a shape needs software
            // rendering on older Android versions, so the layer type is forced.
            setWillNotDraw(false);
            setClipToPadding(false);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The rectangle is inset by the padding so the blur fits inside the view. It is drawn
            // before super.onDraw, and the children are drawn afterwards on top.
            mShadowRect.set(
                    mShadowPadding,
                    mShadowPadding,
                    getWidth() - mShadowPadding,
                    getHeight() - mShadowPadding
            );
            canvas.drawRoundRect(mShadowRect, mCornerRadius, mCornerRadius, mShadowPaint);
            super.onDraw(canvas);
        }
    }


    private void onTextSelected(String destName) {

        if (!isAudioPlaying()) {

            int maxSelections = getFeatures().getIntegerValue("annotation-max-select");

            // Selection is capped by the "annotation-max-select" feature value. Once the cap is
            // reached, further taps are ignored, as are all taps while audio plays.
            if (mSelectedTextItems != null && mSelectedTextItems.size() < maxSelections) {

                mSelectedTextItems.add(destName);
                mSelectedTextListener.onTextSelectionChanged(getPaneIndex());

                // If the tools cannot be shown, the item is taken out again, so the list only
                // holds items the user can act on. The listener has already been notified by this
                // point.
                if (showSelectedTextTools()) {
                    String jsMarkSelected = "modifyClassOfElements('" + destName + "', 'selected', true);";
                    runJavaScript(jsMarkSelected);
                }
                else {
                    mSelectedTextItems.remove(destName);
                }
            }
        }
    }


    private void onTextDeselected(final String selectedText) {

        if (!isAudioPlaying()) {

            mSelectedTextItems.remove(selectedText);
            mSelectedTextListener.onTextSelectionChanged(getPaneIndex());

            // The tools are hidden only when the last selected item is removed.
            if (mSelectedTextItems.isEmpty()) {
                hideSelectedTextTools();
            }

            String jsMarkDeselected = "modifyClassOfElements('" + selectedText + "', 'selected', false);";
            runJavaScript(jsMarkDeselected);
        }
    }


    // ===============================
    // Classes
    // ===============================

    public static class KenBurnsTransitionGenerator implements TransitionGenerator {

        /**
         * In milliseconds, as setTransitionDuration takes it, so the default is 10 seconds per
         * transition.
         */
        static final int DEFAULT_TRANSITION_DURATION = 10000;

        private long mTransitionDuration;
        private Interpolator mTransitionInterpolator;
        private Transition mLastGenTrans;
        private ImageMotion mImageMotion = null;

        /**
         * Constructs a transition with {@value #DEFAULT_TRANSITION_DURATION} duration and an instance of
         * {@link AccelerateDecelerateInterpolator} to use.
         */
        public KenBurnsTransitionGenerator() {
            this(DEFAULT_TRANSITION_DURATION, new AccelerateDecelerateInterpolator());
        }

        /**
         * Uses the same interpolator as the default constructor; only the duration and image
         * motion are supplied.
         */
        public KenBurnsTransitionGenerator(ImageMotion imageMotion, long transDuration) {
            setTransitionDuration(transDuration);
            setTransitionInterpolator(new AccelerateDecelerateInterpolator());
            setImageMotion(imageMotion);
        }

        /**
         * Initializes a {@link KenBurnsTransitionGenerator} with the
         * transition interpolator and transition duration.
         *
         * @param transitionDuration Duration of <strong>each</strong> generated
         * transition.
         * @param transitionInterpolator A time interpolator to be used.
         */
        public KenBurnsTransitionGenerator(long transitionDuration, Interpolator transitionInterpolator) {

            setTransitionDuration(transitionDuration);
            setTransitionInterpolator(transitionInterpolator);
        }

        /**
         * Returns the start rect of the image motion, fitted to the drawable bounds
         * and the viewport aspect ratio.
         *
         * @return first rect
         */
        @Override
        public RectF getInitialRect(RectF drawableBounds, RectF viewportRect) {

            RectF bestCrop = getMaxCrop(drawableBounds, viewportRect);
            // Dereferences mImageMotion, so an image motion must be set before the view asks for
            // the initial rect.
            return getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getStartRect());
        }

        /**
         * Generates a transition (Ken Burns effect) from the start rect to the end rect
         * of the image motion.
         *
         * @see #setTransitionInterpolator(Interpolator)
         * @see #setTransitionDuration(long)
         *
         * @param drawableBounds The bounds of the drawable on the screen
         *
         * @param viewportRect Bounds of viewport where the drawable is displayed
         *
         * @return A new generated transition.
         */
        @Override
        public Transition generateNextTransition(RectF drawableBounds, RectF viewportRect) {

            RectF srcRect = null;
            RectF dstRect = null;

            // Without an image motion both rects stay null.

            if (mImageMotion != null) {

                // Both rects share one max crop, so start and end keep the same aspect ratio and
                // the transition only pans and zooms.
                RectF bestCrop = getMaxCrop(drawableBounds, viewportRect);

                RectF transformedSrcRect = getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getStartRect());
                srcRect = transformedSrcRect;

                RectF transformedDstRect = getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getEndRect());
                dstRect = transformedDstRect;
            }

            // A new Transition is built on every call, even when both rects are null. The last one
            // is kept in mLastGenTrans.
            mLastGenTrans = new Transition(srcRect, dstRect, mTransitionDuration,
                    mTransitionInterpolator);

            return mLastGenTrans;
        }

        private RectF getRectWithCorrectAspectRatio(RectF drawableBounds, RectF viewportRect, RectF bestCrop, ImageRect imgRect) {

            // Each of left, width and top is read as a fraction of the image size when strictly
            // between 0 and 2, and otherwise as a pixel value that is truncated to int. For
            // example, left 0.25 on an 800-pixel-wide image gives 200, and 1.5 gives 1200. Exactly
            // 0 stays 0.
            int left = (int)imgRect.left;

            if (imgRect.left > 0 && imgRect.left < 2.0) {
                left = (int)((double)mImageMotion.getImageWidth() * imgRect.left);
            }

            int width = (int)imgRect.width;

            if (imgRect.width > 0 && imgRect.width < 2.0) {
                width = (int)((double)mImageMotion.getImageWidth() * imgRect.width);
            }

            int top = (int)imgRect.top;

            if (imgRect.top > 0 && imgRect.top < 2.0) {
                top = (int)((double)mImageMotion.getImageHeight() * imgRect.top);
            }

            // These factors map image pixels onto the drawable bounds. For example, an 800-pixel
            // image drawn 400 wide gives 0.5, so a left of 200 becomes 100.
            float bestCropWidthFactor = drawableBounds.width() / (float)mImageMotion.getImageWidth();
            float bestCropHeightFactor  = drawableBounds.height() / (float)mImageMotion.getImageHeight();

            left = (int)(left * bestCropWidthFactor);
            width = (int)(width * bestCropWidthFactor);
            top = (int)(top * bestCropHeightFactor);

            // Only the configured width sets the zoom; imgRect's height is never read. The height
            // comes from bestCrop, so the result keeps the viewport aspect ratio. For example, a
            // width of 300 with a 500x250 bestCrop gives 300x150.
            float zoomedWidth = width;
            float factor2 = zoomedWidth / bestCrop.width();
            float zoomedBestCropWidth = factor2 * bestCrop.width();
            float zoomedBestCropHeight = factor2 * bestCrop.height();

            // Clamp left so the rect does not run past the drawable's right edge. If the zoomed
            // rect is as wide as the drawable or wider, it is pinned to 0.
            int availableLeftSpace = (int)(drawableBounds.width() - zoomedBestCropWidth);

            if (availableLeftSpace <= 0)
                left = 0;
            else
                left = Math.min(left, availableLeftSpace);

            // Same clamp vertically. For example, a drawable 400 high with a rect 150 high allows
            // top up to 250.
            int availableTopSpace = (int)(drawableBounds.height() - zoomedBestCropHeight);

            if (availableTopSpace <= 0)
                top = 0;
            else
                top = Math.min(top, availableTopSpace);

            RectF rectTransformed = new RectF(
                    left,
                    top,
                    left + zoomedBestCropWidth,
                    top + zoomedBestCropHeight);
            return rectTransformed;
        }

        /**
         * Calculates the biggest rectangle possible to fit inside the drawable bounds
         * and respecting the viewport aspect ratio.
         *
         * @param drawableBounds Drawable bounds
         * @param viewportRect Viewport bounds
         * @return biggest rect with the viewport aspect ratio inside the drawable bounds
         */
        private RectF getMaxCrop(RectF drawableBounds, RectF viewportRect) {
            // When the drawable is relatively wider than the viewport, the crop takes the full
            // drawable height and a width scaled to the viewport ratio; otherwise it takes the
            // full width. For example, a 1000x500 drawable in a 400x400 viewport gives a 500x500
            // crop. The crop is always anchored at (0, 0).
            float imageRectRatio = drawableBounds.width() / drawableBounds.height();
            float viewportRectRatio = viewportRect.width() / viewportRect.height();
            RectF maxCrop;

            if (imageRectRatio > viewportRectRatio) {
                float w = drawableBounds.height() / viewportRect.height() * viewportRect.width();
                float h = drawableBounds.height();

                maxCrop = new RectF(0, 0, w, h);
            } else {
                float w = drawableBounds.width();
                float h = drawableBounds.width() / viewportRect.width() * viewportRect.height();

                maxCrop = new RectF(0, 0, w, h);
            }

            return maxCrop;
        }

        /**
         * Sets the transition duration.
         *
         * @param transitionDuration Time, in milliseconds.
         */
        public void setTransitionDuration(long transitionDuration) {
            mTransitionDuration = transitionDuration;
        }

        /**
         * Sets the time interpolator.
         * @param transitionInterpolator Time interpolator.
         */
        public void setTransitionInterpolator(Interpolator transitionInterpolator) {
            mTransitionInterpolator = transitionInterpolator;
        }

        public void setImageMotion(ImageMotion imageMotion) {
            mImageMotion = imageMotion;
        }
    }


    public void highlightSelectedText(int penIndex) {

        if (mChapter != null) {

            // Existing highlights on the selected items are removed first, so the new pen replaces
            // any previous colour rather than stacking on top of it.
            deselectSelectedText();
            removeHighlightStylesFromSelectedText();

            AnnotationsDisplayWriter displayWriter = getDataManager().getAnnotationsDisplayWriter();
            // The selected items get their text filled in before the highlight annotations are
            // created from them.
            displayWriter.addTextToSelectedItems(mChapter, mSelectedTextItems);

            Annotations highlightsAdded = mChapter.addHighlighting(
                    mSelectedTextItems,
                    penIndex,
                    DateUtils.getCurrentDateToNearestSecond());

            for (SelectedTextItem item : mSelectedTextItems) {
                String jsHighlight = "highlightElements('" + item.getId() + "', " + penIndex + ");";
                runJavaScript(jsHighlight);
            }

            // The items are cleared only after the JavaScript loop, which needs their ids. The
            // added annotations are a separate collection, so saving still works after the clear.
            mSelectedTextItems.clear();

            saveAddedAnnotations(highlightsAdded);
        }
    }


    public SelectedTextItems getSelectedTextItems() {
        return mSelectedTextItems;
    }


    public boolean hasSelectedTextItems() {
        return mSelectedTextItems != null && !mSelectedTextItems.isEmpty();
    }


    public Reference getReferenceFromSelectedItems() {
        Reference reference = null;

        // Returns null when nothing is selected.
        if (hasSelectedTextItems()) {
            DisplayWriter dw = getDataManager().getDisplayWriter();
            reference = dw.getSelectedTextReference(getBookCollection(), getCurrentBook(), getCurrentChapterOrIntroduction(), getSelectedTextItems());
        }

        return reference;
    }


    public void removeHighlightingFromSelectedText() {

        if (mChapter != null) {
            deselectSelectedText();
            Annotations annotationsRemoved = removeHighlightStylesFromSelectedText();
            saveDeletedAnnotations(annotationsRemoved);
        }

        // The selection is cleared even when no chapter is loaded.
        mSelectedTextItems.clear();
    }


    private Annotations removeHighlightStylesFromSelectedText() {

        Annotations annotationsRemoved = new Annotations();

        if (mChapter != null) {

            annotationsRemoved = mChapter.removeHighlighting(mSelectedTextItems);

            for (SelectedTextItem item : mSelectedTextItems) {
                String jsDehighlight = "removeHighlightingFromElements('" + item.getId() + "');";
                runJavaScript(jsDehighlight);
            }
        }

        return annotationsRemoved;
    }


    private void deselectSelectedText() {

        // Safe to call before the selection list exists.
        if (mSelectedTextItems != null) {
            for (SelectedTextItem item : mSelectedTextItems) {
                String jsDeselect = "deselectElements('" + item.getId() + "');";
                runJavaScript(jsDeselect);
            }
        }
    }


    private void selectText(String highlightId) {

        // Blank ids are skipped, so no empty selectElements call is sent.
        if (StringUtils.isNotBlank(highlightId)) {
            String jsSelect = "selectElements('" + highlightId + "');";
            runJavaScript(jsSelect);
        }
    }


    public void deselectAllText() {
        String jsDeselect = "deselectAllElements();";
        runJavaScript(jsDeselect);
    }


    public void toggleBookmarkForSelectedText() {

        Links links = getLinks();

        if (!mSelectedTextItems.isEmpty() && mChapter != null && links != null) {

            // Only the first selected item decides whether a bookmark is added or removed.
            SelectedTextItem selItem = mSelectedTextItems.get(0);
            String sectionId = selItem.getId();
            Annotations annotations = mChapter.getAnnotations();
            Annotations bookmarksForSection = annotations.getBookmarks(sectionId);

            if (bookmarksForSection == null) {

                AnnotationsDisplayWriter displayWriter = getDataManager().getAnnotationsDisplayWriter();
                displayWriter.addTextToSelectedItems(mChapter, mSelectedTextItems);

                Annotation bookmarkAdded = mChapter.addBookmark(selItem, null, DateUtils.getCurrentDateToNearestSecond());
                // The index returned by links is what the page uses to identify the bookmark. The
                // remove branch below looks it up again by the same index.
                int index = links.addAnnotation(bookmarkAdded);
                String jsAddBookmark = "addBookmark('" + sectionId + "', " + index + ")";
                runJavaScript(jsAddBookmark);

                saveAddedAnnotation(bookmarkAdded);
            }
            else {
                // NOTE: Assumes only one bookmark per section

                Annotation bookmark = bookmarksForSection.get(0);
                int index = links.getAnnotations().indexOf(bookmark);

                // If the bookmark is not in links, the page is left alone, but the annotation is
                // still removed and deleted from storage.
                if (index >= 0) {
                    String jsRemoveBookmark = "removeBookmark(" + index + ")";
                    runJavaScript(jsRemoveBookmark);
                }

                Annotations annotationsRemoved = annotations.remove(AnnotationType.BOOKMARK, sectionId);

                saveDeletedAnnotations(annotationsRemoved);
            }

            // Flush the cached HTML so the chapter is regenerated with the bookmark change.
            mChapter.flushCachedHtml();
            showSelectedTextTools();
            clearSelectedText();

            // Hide the selected text tools after a short delay

            getHandler().postDelayed(mRunnableHideSelectedTextTools, 200);
        }
    }


    public void clearSelectedText() {
        deselectSelectedText();
        mSelectedTextItems.clear();
    }


    public void copySelectedText() {

        // The text is built before clearSelectedText, because building it reads the selected
        // items.
        String text = getTextToCopyOrShare();
        copyTextToClipboard(getActivity(), text);
        clearSelectedText();
        hideSelectedTextTools();

        String message =  getString("Text_Copied");

        showSnackbar(message, -1);
    }


    public void copyLongPressSelectedText() {
        retrieveSelectedText(1);
    }


    public void searchLongPressSelectedText() {
        retrieveSelectedText(4);
    }


    public void shareLongPressSelectedText() {
        retrieveSelectedText(2);
    }


    public void drawLongPressSelectedTextOnImage() {
        retrieveSelectedText(3);
    }


    public void shareSelectedText() {

        // Both the text and the share reference read the selection, so clearing must come after
        // shareText.
        String text = getTextToCopyOrShare();
        shareText(text);
        clearSelectedText();
        hideSelectedTextTools();
    }


    private void shareText(String text) {

        SharingManager sharingMgr = new SharingManager(getActivity(), getAppDefinition());
        Reference reference = getReferenceFromSelectedItems();

        // Analytics

        trackShareContent("text", reference);

        // Share

        sharingMgr.shareText(getString("Share_Via"), text);
    }


    private String getTextToCopyOrShare() {

        BookChapter bookChapter = getBookChapterForSelectedText();

        // The text comes from the book tab's corresponding chapter, while the reference below
        // always uses the current book and chapter.
        String text = mWriter.getSelectedTextAndReference(getBookCollection(),
                bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);

        text = addCopyShareMessageToText(text);

        Reference reference = getReferenceFromSelectedItems();
        String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);

        // The deep link goes on its own line after the copy-share message, and only if it is
        // non-blank.
        if (StringUtils.isNotBlank(deepLink)) {
            text += "\n" + deepLink;
        }

        return text;
    }


    private BookChapter getBookChapterForSelectedText() {

        Book book = getBook();
        Chapter chapter = mChapter;

        // NOTE: If a book tab other than the first is shown, use the
        // corresponding book and chapter in that book tab.
        
        BookChapter bookChapter;
        int currentBookTabIndex = getCurrentBookTabIndex(getPaneIndex());
        // Tab 0 is the main book; any later tab maps the current book and chapter onto that tab's
        // book.
        if (currentBookTabIndex > 0) {
            bookChapter = getLibrary().getCorrespondingBookAndChapterInBookTab(getBookCollection(),
                    book, chapter, currentBookTabIndex);
        } else {
            bookChapter = new BookChapter(book, chapter);
        }

        return bookChapter;
    }


    private String addCopyShareMessageToText(String text) {

        String result = text;

        String message = getBookCollection().getMetadata().getItemContent("copy-share-message");

        if (StringUtils.isNotBlank(message)) {
            result = text + "\n" + message;
        }

        return result;
    }


    public void addNoteToSelectedText() {
        mSelectedTextListener.onAddNoteToSelectedText(getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        clearSelectedText();
    }


    private void saveAddedAnnotation(Annotation annotation) {

        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotation(annotation);
        planMgr.saveAnnotation(getBookCollection(), getBook(), getChapter(), annotation);
        // Every local save or delete is followed by a server sync request.
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }


    private void saveAddedAnnotations(Annotations annotations) {

        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotations(annotations);
        planMgr.saveAnnotations(getBookCollection(), getBook(), getChapter(), annotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }


    private void addReferenceToAnnotations(Annotations annotations) {
        for (Annotation annotation : annotations) {
            addReferenceToAnnotation(annotation);
        }
    }


    private void addReferenceToAnnotation(Annotation annotation) {

        // An existing reference is kept. Otherwise one is built from the current collection, book
        // and chapter, with the section id as the verse range.
        if (!annotation.hasReference()) {
            Reference ref = new Reference(getBookCollection().getId(), getBook().getBookId(), mChapter.getChapterNumber());
            ref.setVerseRange(annotation.getSectionId());
            annotation.setReference(ref);
        }
    }


    private void saveDeletedAnnotations(Annotations annotations) {
        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        planMgr.deleteAnnotations(getBookCollection(), getBook(), getChapter(), annotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }


    public void drawSelectedTextOnImage() {

        BookChapter bookChapter = getBookChapterForSelectedText();

        // As with copying, the text follows the book tab, but the reference uses the current book
        // and chapter.
        String text = mWriter.getSelectedText(getBookCollection(),
                bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);

        Reference reference = mWriter.getSelectedTextReference(getBookCollection(),
                getBook(), mChapter, mSelectedTextItems);

        String refString = getLibrary().getReferenceDisplayString(getBookCollection(), reference);
        mSelectedTextListener.onDrawTextOnImage(reference, text, refString);
        clearSelectedText();
    }


    private String getUrlForBloomPlayer(Book book) {

        String baseUrl = "file:///android_asset/bloom-player/bloomplayer.htm";
        String bookUrl = getBookUrlInAssets(book);
        String options = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true" +
                "&hideFullScreenButton=true&host=readerapp";

        if (getLibrary().hasContentsScreen()) {
            // Show the Bloom Player back button; it sends a "backButtonClicked" message
            options += "&showBackButton=true";
        }

        boolean analyticsEnabled = getLibrary().getAppConfig().getAnalytics().isEnabled();

        // The independent=false option is added only when app analytics are disabled.
        if (!analyticsEnabled) {
            options += "&independent=false";
        }

        // The options string starts with "&", so it must follow the url parameter. That makes url
        // the first query parameter after "?".
        return baseUrl + "?url=" + bookUrl + options;
    }


    @NotNull
    private String getBookUrlInAssets(Book book) {

        String bookUrl = "file:///android_asset/books/" +
                getBookCollection().getId() + "/" +
                book.getBookId() + "/" +
                book.getFilename();

        // Only spaces are encoded. For example, "My Book.htm" becomes "My%20Book.htm".
        bookUrl = bookUrl.replace(" ", "%20");

        return bookUrl;
    }


    public void jsiReceiveMessage(String messageJson) {

        log("Bloom Player Message: " + messageJson);

        JsonParser jsonParser = new JsonParser();
        JsonObject message = jsonParser.parse(messageJson);

        String messageType = message.getValueAsString("messageType");

        // Message types that need no handling here are matched explicitly, so they do not reach
        // the default case and get logged as errors.
        switch (messageType) {

            case "reportBookProperties":
                setDeviceOrientationForBloomPlayer(message);
                break;

            case "logError":
                String errorMsg = message.getValueAsString("message");
                Log.e("Error message received", errorMsg);
                break;

            case "updateBookProgressReport":
                break;

            case "showNavBar":
                break;

            case "hideNavBar":
                break;

            case "sendAnalytics":
                break;

            case "backButtonClicked":
                // Navigation runs on the UI thread through the activity. If the fragment has no
                // activity, the back message is ignored.
                final CommonBaseActivity activity = getCommonBaseActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pauseBloomPlayerAndNavigateUp();
                        }
                    });
                }
                break;

            default:
                // Shouldn't reach here
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                break;
        }
    }


    private String getBloomBookFilePath(String url) {

        // The URL is returned unchanged when the pattern does not match or no book has that Bloom
        // id.
        String filePath = url;  // default

        // Because the leading ".*" is greedy, group 1 is the rightmost path segment made only of
        // hex digits and dashes, and group 2 is everything after it. For example,
        // ".../abc-123/sub/page.htm" gives "abc-123" and "sub/page.htm".
        String regexPattern = ".*/([0-9a-fA-F-]+)/(.+)";
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            String bloomBookId = matcher.group(1);
            String bloomFilePath = matcher.group(2);

            if (bloomBookId != null && bloomFilePath != null) {
                BookCollection bc = getBookCollection();
                Book book = bc.getBookFromBloomId(bloomBookId);

                if (book != null) {
                    bloomFilePath = decodeUrlPath(bloomFilePath);

                    // A request for index.htm is redirected to the book's own file when that file
                    // has another name. For example, with "story.htm", "index.htm" becomes
                    // "story.htm". String.replace changes every occurrence in the path, not just
                    // the first.
                    if (bloomFilePath.startsWith("index.htm") &&
                            !book.getFilename().equalsIgnoreCase("index.htm")) {
                        bloomFilePath = bloomFilePath.replace("index.htm", book.getFilename());
                    }

                    filePath = "file:///android_asset/books/" +
                            bc.getId() + "/" + book.getBookId() + "/" + bloomFilePath;

                    Log.d("AB-Bloom", "Bloom book path: " + filePath);
                }
            }
        }

        return filePath;
    }


    private void setDeviceOrientationForBloomPlayer(JsonObject message) {

        JsonObject params = message.getValueAsObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean isLandscape = params.getBoolean("landscape");

        // When rotation is allowed, the landscape flag is ignored and the orientation is unlocked.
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


    private void postMessageToBloomPlayer(final String json) {

        // The message is dropped silently unless a Bloom Player book is shown, a viewer exists and
        // the fragment is attached to an activity.
        if (isUsingBloomPlayer() && hasViewer() && getActivity() != null) {

            getCommonBaseActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Double quotes are escaped so the JSON can sit inside a double-quoted
                    // JavaScript string. For example, {"a":1} becomes
                    // window.postMessage("{\"a\":1}", "*").
                    String jsonMessage = json.replace("\"", "\\\"");
                    getViewer().runJavaScript("window.postMessage(\"" + jsonMessage + "\", \"*\")");
                }
            });
        }
    }


    public void pauseBloomPlayerPlayback() {
        pauseBloomPlayer();
    }


    private void pauseBloomPlayerAndNavigateUp() {
        pauseBloomPlayerPlayback();

        // Without a handler, navigation happens at once, without waiting for the pause.
        if (getHandler() != null) {
            // NOTE: The pause message is posted asynchronously, so navigate up after a short delay
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLinkCallback != null) {
                        mLinkCallback.onUpArrowPressed();
                    }
                }
            }, 100);
        }
        else if (mLinkCallback!= null) {
            mLinkCallback.onUpArrowPressed();
        }
    }


    private void pauseBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"pause\":true}");
    }


    private void resumeBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"resume\":true}");
    }


    private boolean isUsingBloomPlayer() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();

        // A chapter with no book counts as not using Bloom Player.
        return book != null && book.isUsingBloomPlayer();
    }


    private boolean isHtml5Module() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();

        return book != null && book.isHtml5Module();
    }
}
