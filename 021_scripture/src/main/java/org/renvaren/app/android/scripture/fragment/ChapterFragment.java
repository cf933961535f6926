package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.AnnotationDataManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.layout.LayoutFragment;
import org.renvaren.app.android.scripture.media.AudioFileSearchTask;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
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
 * Shows one book page (chapter, introduction, quiz, assistant, Bloom or HTML5 book) in a WebViewer
 * or, for story books in landscape, as a slideshow image. It also keeps the element positions the
 * page script reports back, so this pane can scroll to a verse and line up with the other pane.
 */
public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {
    /**
     * Action codes that travel through the page script and back; each value must be distinct.
     */
    private static final int ACTION_COPY_TEXT = 1;
    private static final int ACTION_SHARE_TEXT = 2;
    private static final int ACTION_DRAW_TEXT_ON_IMAGE = 3;
    private static final int ACTION_SEARCH_TEXT = 4;

    /**
     * Any scroll type other than DO_NOT_SCROLL scrolls. SCROLL_ALWAYS also makes long jumps
     * animate in jsiScrollToYPos.
     */
    public static final int DO_NOT_SCROLL = 0;
    public static final int SCROLL_IF_NEAR = 1;
    public static final int SCROLL_ALWAYS = 2;
    public static final boolean CHANGE_COLOR = true;

    private static final boolean DEBUG_WRITE_HTML_TO_DOWNLOAD_FOLDER = false;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_CURRENT_POSITION_ID = "state-current-position-id";
    private static final String STATE_TEXT_HIDDEN = "state-text-hidden";
    private static final String STATE_CURRENT_QUIZ_QUESTION = "state-current-quiz-question";

    /**
     * History limit applied each time a chat response completes.
     */
    private static final int MAX_CHAT_MESSAGES = 20;
    private static final int BLOOM_PLAYER_NAVIGATION_DELAY_MS = 100;
    private static final String CHAT_CONVERSATION_ID = "assistant-chat";

    private Chapter mChapter = null;
    private String mBookId = "";
    private String mBookCollectionId = "";
    private int mPageIndex = -1;

    private View mLayout;

    private CustomImageView mTopImage = null;
    private CustomKenBurnsView mKbvImage = null;
    private WebViewer mWebViewer;
    private TextView mLayoutConfigButton = null;
    private PopupWindow mPopupWindow;
    private DisplayWriter mWriter;

    private float mScale;
    private int mFontSize = 0;
    private int mLineHeight = 0;
    private long mPrevTime = 0; // Controls time between font size change

    private int mScrollType = DO_NOT_SCROLL;

    private boolean mIgnoreNextTouch = false; // Set after a link tap so the tap is not also handled as a screen tap

    private ElementPositions mSectionHeadingPositions;
    private ElementPositions mVersePositions;
    private boolean mNeedToUpdateSectionPositions = false;
    private boolean mNeedToUpdateVersePositions = false;
    private boolean mUpdatingVersePositions = false;
    private String mWaitingToScrollId = null;
    private int mAudioControlsHeight = 0;

    private String mSavedPositionId = null;
    private ScrollPosition mPendingScrollPosition = null;
    private Runnable mRunnable;

    private Runnable mRunnableHideSelectedTextTools;

    private int mScrollY = 0;

    private long mLastGestureTime = 0;

    private boolean mTextHidden = false;

    private SelectedTextItems mSelectedTextItems;

    private int mCurrentQuizQuestionNumber = 0;

    private Video mCurrentVideo;
    private boolean mOnScrollEventHandlerEnabled = true;

    //Widgets
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleDetector = null;

    //Communication
    private OnScreenTapListener mScreenTapCallback = null;
    private OnPageLoadedListener mPageLoadedCallback = null;
    private OnFontSizeChangedListener mFontSizeChangedCallback = null;
    private OnScrollPositionChangedListener mScrollCallback = null;
    private LinkListener mLinkCallback = null;
    private OnVerseSelectedListener mVerseSelectCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private LayoutFragment.OnLayoutListener mLayoutListener = null;
    private OnSelectedTextListener mSelectedTextListener = null;

    private String mPreviousYTop;
    private String mPreviousYBottom;

    private int mViewerScrollY = 0;
    private boolean mDoubleTapEnabled = true;
    private PopupManager mPopupManager;

    private String mYouVersionRequestId = null;
    private String mYouVersionFailedRequestId = null;

    ////////////////////////////////////////////////////////////////////////

    static public ChapterFragment newInstance(final String bookId, final String bookCollectionId,
                                              final int pageIndex, final int paneIndex) {
        // These arguments are read back in onCreateView. The page index counts the introduction
        // page when there is one.
        ChapterFragment f = new ChapterFragment();
        Bundle args = new Bundle();
        args.putInt("fragment-id", getRandomFragmentId());
        args.putString("book-id", bookId);
        args.putString("book-collection-id", bookCollectionId);
        args.putInt("page-index", pageIndex);
        args.putInt("pane-index", paneIndex);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Get fragment params
        loadLibraryIfRequired();
        Bundle args = getArguments();
        if (args != null) {
            mBookId = args.getString("book-id");
            mBookCollectionId = args.getString("book-collection-id");
            mPageIndex = args.getInt("page-index", 0);
            int paneIndex = args.getInt("pane-index", 0);
            setPaneIndex(paneIndex);
        }
        readFragmentId();
        log("onCreateView " + args);

        //Reset selected items
        mSelectedTextItems = new SelectedTextItems();
        // A restored element id takes precedence over the library's current verse when the page
        // first loads.
        if (savedInstanceState != null) {
            mSavedPositionId = savedInstanceState.getString(STATE_CURRENT_POSITION_ID);
            mTextHidden = savedInstanceState.getBoolean(STATE_TEXT_HIDDEN);
            mCurrentQuizQuestionNumber = savedInstanceState.getInt(STATE_CURRENT_QUIZ_QUESTION, 0);
        }

        //Create view
        mLayout = inflater.inflate(R.layout.fragment_chapter, container, false);

        //Display current chapter in viewer
        if (isLibraryLoaded()) {
            initChapterViewer();
        }

        //Scroll to the waiting element once the content is ready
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

    /**
     * For story books, slideshow mode depends on orientation, so rotation rebuilds the viewer.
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
        releaseWebViewer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing once the viewer is gone. The field is cleared so later hasViewer checks return
     * false.
     */
    public void releaseWebViewer() {
        if (mWebViewer != null) {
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

    /**
     * Saved only when scrolled down and positions are ready. At the top nothing is stored, and the
     * page reopens at its start.
     */
    private void saveVersePosition(Bundle outState) {
        if (mScrollY > 0
        ) {
            String elementId = getNearestElementId(true);
            if (StringUtils.isNotBlank(elementId))
            {
                outState.putString(STATE_CURRENT_POSITION_ID, elementId);
                log("Save position: " + elementId);
            }
        }
    }

    /**
     * Same unscaled conversion and 10-unit allowance as getCurrentScrollPosition. Returns null
     * while positions are loading.
     */
    private String getNearestElementId(boolean versesOnly) {
        String elementId = null;
        if (mScale > 0
                && mVersePositions != null
                && !mUpdatingVersePositions
        ) {
            int topUnscaled = (int)((float)mScrollY / mScale);
            elementId = mVersePositions.getNearestElementId(topUnscaled - 10, versesOnly);
        }
        return elementId;
    }

    /**
     * Builds the position the other pane uses to line up with this one. Verse positions are
     * unscaled page coordinates, so the scroll offset is divided by mScale first: mScrollY 900
     * with mScale 2.0 gives topUnscaled 450. Returns null until the scale is known and verse
     * positions have finished loading.
     */
    private ScrollPosition getCurrentScrollPosition() {
        ScrollPosition sp = null;
        if (mScale > 0
                && mVersePositions != null
                && !mUpdatingVersePositions
        ) {
            sp = new ScrollPosition();
            boolean isAtBottom = false;
            if (hasViewer() && getViewer() instanceof View) {
                isAtBottom = ! ((View)getViewer()).canScrollVertically(1);
            }
            if (mScrollY > 0
            ) {
                sp.setIsAtTop(false);
                sp.setIsAtBottom(isAtBottom);
                int topUnscaled = (int)((float)mScrollY / mScale);
                ElementPosition prevPosition = null;
                // The first element whose top is below topUnscaled - 10 and whose id starts with a
                // digit counts as the first visible verse. The 10-unit allowance counts a verse
                // whose top is just above the edge as visible. prevPosition is the element just
                // before it in the list, whether or not it is a verse.
                for (ElementPosition ep : mVersePositions) {
                    if (ep.getPos() > (topUnscaled - 10)
                            && StringUtils.startsWithDigit(ep.getId())
                    ) {
                        sp.setFirstVisibleElementId(ep.getId());
                        if (prevPosition != null) {
                            sp.setPrevElementId(prevPosition.getId());
                            int distanceBetweenVerses = ep.getPos() - prevPosition.getPos();
                            if (distanceBetweenVerses != 0) {
                                // Percentage of the gap between the previous element and the first
                                // visible verse that is still on screen. With prev at 400, first
                                // visible at 500 and topUnscaled 450, this is 100 * (500 - 450) /
                                // 100 = 50. A zero gap skips the calculation so nothing is divided
                                // by zero.
                                int percentShowing = 100 * (ep.getPos() - topUnscaled) / distanceBetweenVerses ;
                                sp.setPrevShowingPercent(percentShowing);
                                return(sp);
                            }
                        }
                        return(sp);
                    }
                    prevPosition = ep;
                }
            } else {
                sp.setIsAtTop(true);
                sp.setIsAtBottom(isAtBottom);
            }
        }
        return(sp);
    }

    /**
     * Keeps the previous pending position when the current one cannot be worked out yet.
     */
    private void saveCurrentScrollPosition() {
        ScrollPosition currentPosition = getCurrentScrollPosition();
        if (currentPosition != null) {
            mPendingScrollPosition = currentPosition;
        }
    }

    /**
     * A saved element id or a current verse takes precedence over the pending position, matching
     * the order in doOnPageFinishedLoading.
     */
    private boolean shouldRestorePendingScrollPosition() {
        boolean result = false;
        AppLibrary library = getLibrary();
        if (mPendingScrollPosition != null
                && library != null
        ) {
            result = isShowingCurrentChapter()
                    && StringUtils.isBlank(mSavedPositionId)
                    && !library.hasCurrentVerse();
        }
        return result;
    }

    /**
     * While verse positions are still loading, the pending position is kept, and
     * jsiFinishedUpdatingVersePositions tries again.
     */
    private void restorePendingScrollPosition() {
        if (shouldRestorePendingScrollPosition()) {
            scrollToPosition(mPendingScrollPosition, false);
            if (!mUpdatingVersePositions) {
                //Reset position if not waiting for verse positions to load
                mPendingScrollPosition = null;
            }
        }
    }

    /**
     * Rebuilds the viewer area, and removeViews releases the old viewer first. In slideshow mode
     * no web viewer is created, and displayPageInViewer only loads audio timings.
     */
    private void initChapterViewer() {
        FrameLayout viewer = (FrameLayout) mLayout.findViewById(R.id.viewerPage);
        LinearLayout container = (LinearLayout)
                mLayout.findViewById(R.id.viewerContainer);
        removeViews(viewer, container);
        if (!isSlideshowMode()) {
            //Primary text mode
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
        if (container != null) {
            container.removeAllViews();
            releaseWebViewer();
        }
        if (viewer != null && mLayoutConfigButton != null) {
            viewer.removeView(mLayoutConfigButton);
        }
    }

    /**
     * Shown only when there is more than one collection and the feature is on. The label is the
     * collection's first abbreviation or name.
     */
    @SuppressWarnings("deprecation")
    private void addLayoutConfigButton(FrameLayout viewer) {
        boolean canShowConfigButton = hasFeature("layout-config-change-viewer-button");
        if (mLibrary.getBookCollections().size() > 1
                && canShowConfigButton) {
            mLayoutConfigButton = new TextView(getActivity());
            mLayoutConfigButton.setPadding(12, 3, 12,3);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );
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
                @Override
                public void onClick(View v) {
                    mLayoutListener.showLayoutConfigurationScreen();
                }
            });
        }
    }

    private void updateLayoutConfigButtonColorAndFont() {
        if (mLayoutConfigButton != null) {
            // Pane 0 uses the style "ui.pane1.name" and any other pane uses "ui.pane2.name".
            // Missing colors fall back to the viewer background and light gray.
            String styleName = "ui.pane" + (getPaneIndex() == 0 ? "1" : "2") + ".name";
            setFontDetails(getLibrary(), mLayoutConfigButton, styleName, getActivity());
            String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
            int backColor = GraphicsUtils.parseColor(backColorStr, getBackgroundColor());
            String borderColorStr = getConfig().getStylePropertyColorValue(styleName, "border-color");
            int borderColor = GraphicsUtils.parseColor(borderColorStr, Color.LTGRAY);
            @SuppressWarnings("deprecation") final GradientDrawable gd = new GradientDrawable();
            gd.setColor(backColor);
            gd.setCornerRadius(6);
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
        // The scale detector sees each event before the gesture detector. The time is recorded for
        // hasRecentGesture.
        viewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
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

    /**
     * Bloom Player pages get the interface under the name "ParentProxy". The scripts injected by
     * this class call JsInterface, so they are meant for ordinary pages.
     */
    private String getJsInterfaceName() {
        return isUsingBloomPlayer() ? "ParentProxy" : "JsInterface";
    }

    /**
     * Native long-press selection is allowed only when the collection has
     * "bc-allow-long-press-select" and the book is not a quiz. With no collection it stays
     * disabled.
     */
    private boolean isLongClickSelectDisabled() {
        BookCollection bc = getBookCollection();
        return (bc == null
                || !bc.getFeatures().hasFeature("bc-allow-long-press-select")
                || Book.isQuizBook(getBook())
        );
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
                // Bloom Player and HTML5 module pages handle their own links.
                return (!isUsingBloomPlayer() && !isHtml5Module());
            }

            @Override
            public String getFileResourcePath(String url) {
                // For Bloom books, resource urls are mapped to this app's asset folders.
                return Book.isBloomBook(getBook()) ? getBloomBookFilePath(url) : url;
            }

            @Override
            public void onReadyToScroll() {
                if (isWaitingToScroll()) {
                    scrollToElement(mWaitingToScrollId);
                }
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

    /**
     * Parses calls of the form name(args) passed up by the viewer. Arguments end at the first ')'
     * and are split on every comma and trimmed. Each branch reads a fixed number of arguments, so
     * a call with fewer than its branch expects throws IndexOutOfBoundsException. Unknown names
     * are ignored.
     */
    private void handleCallToJavaScriptInterface(String jsCode) {
        Pattern pattern = Pattern.compile("(.+?)\\((.*?)\\)");
        Matcher matcher = pattern.matcher(jsCode);
        if (matcher.find()) {
            String fnName = matcher.group(1);
            String params = matcher.group(2);
            List<String> paramsList = StringUtils.split(params, ',');
            if (fnName.equals("scrollToYPos")) {
                jsiScrollToYPos(paramsList.get(0).trim(), paramsList.get(1).trim());

            } else if (fnName.equals("addVersePosition")) {
                jsiAddVersePosition(paramsList.get(0).trim(), paramsList.get(1).trim(), paramsList.get(2).trim());

            } else if (fnName.equals("addVersePositions")) {
                // The JSON array contains commas, so the raw argument string is passed instead of
                // the split list.
                jsiAddVersePositions(params);

            } else if (fnName.equals("addSectionHeadingPosition")) {
                jsiAddSectionHeadingPosition(paramsList.get(0).trim(), paramsList.get(1).trim(), paramsList.get(2).trim());

            } else if (fnName.equals("finishedUpdatingVersePositions")) {
                jsiFinishedUpdatingVersePositions();

            } else if (fnName.equals("retrievedSelectedText")) {
                int lastComma = params.lastIndexOf(',');
                jsiRetrievedSelectedText(params.substring(0, lastComma).trim(), StringUtils.getIntFromString(params.substring(lastComma + 1).trim()));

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
        return (StringUtils.isNotBlank(mWaitingToScrollId));
    }

    private Object createJsInterface() {
        ReaderJsInterfaceBuilder jiBuilder = (ReaderJsInterfaceBuilder)getReaderApplication().getJsInterfaceBuilder();
        return jiBuilder.createJsInterfaceForChapterFragment(getActivity(), this);
    }

    /**
     * mScrollY always follows the viewer. The other pane is told only when a touch gesture
     * happened within the last second, so scrolls made by code, such as lining up with the other
     * pane, are not reported back.
     */
    private void doOnViewerScrollChanged() {
        if (mOnScrollEventHandlerEnabled) {
            if (mVersePositions == null || mNeedToUpdateVersePositions) {
                updateVersePositions();
            }
            if (hasViewer()) {
                mScrollY = getViewer().getScrollYPosition();

                if (hasRecentGesture()) {
                    ScrollPosition sp = getCurrentScrollPosition();
                    if (sp != null) {
                        sp.setPrevScrollYPosition(mViewerScrollY);
                        mViewerScrollY = getViewer().getScrollYPosition();
                        sp.setScrollYPosition(mViewerScrollY);
                        detectPlanProgressVisibility();
                        mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
                    }
                }
            }
        }
    }

    /**
     * The plan item is marked complete once the top of the "plan-progress" element is above the
     * bottom of the visible area. With pos 3000 and scale 1.5 (4500), scroll 4000 and visible
     * height 600, the bottom is 4600, so it completes. For a chapter range, only the last chapter
     * can complete it. A position of 0 or below counts as absent.
     */
    private void detectPlanProgressVisibility() {
        if (getLibrary().isInPlan()) {
            PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
            PlanItem planItem = planInfo.getPlanItem();
            //Make sure we are on the last reference page
            //as some reference plan dates cover multiple pages
            boolean canCompleteItemOnThisPage = true;
            if (planItem.hasReference()) {
                Reference ref = planItem.getReference();
                int chapterNumber = getChapterNumber();
                if (ref.hasChapterRange()
                        && chapterNumber < ref.getToChapter()
                ) {
                    canCompleteItemOnThisPage = false;
                }
            }
            if (!planInfo.getPlanItem().isCompleted()
                    && canCompleteItemOnThisPage
                    && mVersePositions != null
                    && !mUpdatingVersePositions
            ) {
                int pos = mVersePositions.getPositionOfElement("plan-progress");
                if (pos > 0) {
                    int posScaled = (int)(pos * mScale);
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

    private void initGestureAndScaleDetectors() {
        mGestureDetector = new GestureDetector(getActivity(), this);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapEnabled) {
                    mScreenTapCallback.onScreenDoubleTap();
                }
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!mIgnoreNextTouch) {
                    mScreenTapCallback.onScreenSingleTap();
                }
                mIgnoreNextTouch = false;
                return false;
            }
        });
        if (isPinchZoomEnabled()) {
            mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
    }

    /**
     * 1000 ms window since the last touch event.
     */
    private boolean hasRecentGesture() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - mLastGestureTime) < 1000;
    }

    /**
     * Makes the next scroll count as not started by a touch.
     */
    public void clearLastGestureTime() {
        mLastGestureTime = 0;
    }

    private void addViewerAndLeftRightBorderImages(LinearLayout linearLayout) {
        // Create a new horizontal LinearLayout
        LinearLayout hLinearLayout = createLayoutForLeftRightBorders();
        addLeftBorderImage(hLinearLayout);
        addViewer(hLinearLayout, true);
        addRightBorderImage(hLinearLayout);
        linearLayout.addView(hLinearLayout);

    }

    private void addViewer(LinearLayout linearLayout, boolean isInsideBorder) {
        //Add web view
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(hasFeature("video-allow-fullscreen"));
        LinearLayout.LayoutParams layoutParams;
        // Inside a border, the viewer gets width 0 and weight 1 so it fills the space between the
        // left and right border images. In a portrait two-pane layout, a 12-pixel gap separates
        // the panes: below the first pane and above the second.
        if (isInsideBorder) {
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        } else {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE
                    && isScreenPortrait()
            ) {
                if (getPaneIndex() == 0) {
                    layoutParams.setMargins(0, 0, 0, 12);
                } else {
                    layoutParams.setMargins(0, 12, 0, 0);
                }
            }
        }
        mWebViewer.setLayoutParams(layoutParams);
        linearLayout.addView((View)mWebViewer);
    }

    public boolean isPopupShowing() {
        return (mPopupWindow != null && mPopupWindow.isShowing());
    }

    public void closePopup() {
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
        saveCurrentScrollPosition();
        hideProgressWheel();
        pauseVideos();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        log("onResume");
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
     * Bloom Player and HTML5 pages are left to themselves. Only the pane showing the library's
     * current chapter scrolls, searches for audio or plays quiz audio. A restored element id takes
     * precedence over the library's current verse.
     */
    private void doOnPageFinishedLoading() {
        hideProgressWheel();
        Reference ref = new Reference(mBookCollectionId, mBookId, mChapter != null ? mChapter.getChapterNumber() : 0);
        Log.i("App", "Page loaded: " + ref.getUsfmReferenceString());
        if (!isUsingBloomPlayer() && !isHtml5Module()) {
            boolean isShowingCurrentChapter = isShowingCurrentChapter();
            if (isShowingCurrentChapter) {
                resumeWebViewer();
                mPageLoadedCallback.onPageLoaded();
                String verse = mSavedPositionId != null ? mSavedPositionId : getLibrary().getCurrentVerse();
                mSavedPositionId = null;
                if (StringUtils.isNotBlank(verse)) {
                    verse = getVerseNumberOrVerseRange(verse);
                    log("Scroll to verse: " + verse);
                    log("Verse highlighting: " + StringUtils.booleanToString(getConfig().getHighlighting()));
                    if (getConfig().getHighlighting()) {
                        //Fade highlighting
                        String backColor = getTextHighlightingColor();
                        highlightElement(verse, backColor, SCROLL_IF_NEAR, CHANGE_COLOR);
                        // Highlighting happens once: the flag is cleared so later reloads only
                        // scroll. The element then fades from the highlight color to the viewer
                        // background over 3000 ms.
                        getConfig().setHighlighting(false);
                        if (StringUtils.isNotBlank(backColor)) {
                            String toColor = getConfig().getViewerBackgroundColor();
                            fadeElement(verse, backColor, toColor, "");
                        }
                    } else {
                        scrollToElement(verse);
                    }

                } else {
                    restorePendingScrollPosition();
                }
                findAudioFileIfRequired();
                if (Book.isQuizBook(getBook())
                        && !getBook().getQuiz().isCompleted()
                ) {
                    playAudioForQuizQuestion();
                }
            }
        }
    }

    /**
     * Pane 0 compares the chapter object itself with the library's current chapter. Pane 1 shows
     * another collection whose Chapter objects differ, so it compares book id and chapter number
     * instead. On an introduction page, either pane counts as current when the library has no
     * current chapter or its current chapter is an introduction. Other pane indexes give false.
     */
    private boolean isShowingCurrentChapter() {
        boolean result = false;
        AppLibrary library = getLibrary();
        if (library != null) {
            int paneIndex = getPaneIndex();
            if (paneIndex == 0) {
                Book thisBook = getBook();
                if (thisBook != null
                        && thisBook.hasIntroduction()
                        && (mChapter == null || mChapter.isIntroduction())
                ) {
                    result = (!library.hasCurrentChapter()
                            || library.getCurrentChapter().isIntroduction()
                    );
                } else if (thisBook != null) {
                    result = (mChapter == library.getCurrentChapter());
                }
            } else if (paneIndex == 1) {
                Book thisBook = getBook();
                Book currentBook = library.getCurrentBook();
                if (thisBook != null
                        && currentBook != null
                        && thisBook.getBookId().equals(currentBook.getBookId())
                ) {
                    if (mChapter != null && !mChapter.isIntroduction()) {
                        if (library.hasCurrentChapter()) {
                            result = (mChapter.getChapterNumber() == library.getCurrentChapter().getChapterNumber());
                        }
                    } else {
                        result = (!library.hasCurrentChapter()
                                || library.getCurrentChapter().isIntroduction()
                        );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Link names are matched by prefix in this order, and each substring offset equals its prefix
     * length ("SELECT-" is 7, "DESELECT-" 9, "Q-ANSWER-" and "Q-UNLOCK-" 9, "PLAN-" 5, "VIDEO-"
     * 6); keep the two in step when a prefix changes. "R-" and "r-" are different links, while
     * "UP" ignores case. Suffixes read with Integer.parseInt throw NumberFormatException when they
     * are not digits, and indexes must fall within the lists they address.
     */
    private void handleLinkPressedInViewer(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        BookCollection bc = getBookCollection();
        Activity activity = getActivity();
        if (linkText.startsWith("SELECT-")) {
            String id = linkText.substring(7);
            onTextSelected(id);
        } else if (linkText.startsWith("DESELECT-")) {
            String id = linkText.substring(9);
            onTextDeselected(id);
        } else if (linkText.startsWith("TEXT-SELECTED")) {
            // x and y are page coordinates sent by the selection script; showLongPressContextMenu
            // converts them to screen pixels.
            int x = StringUtils.getFirstDigitsAsInt(linkText);
            int y = StringUtils.getLastDigitsAsInt(linkText);
            showLongPressContextMenu(x, y);
        } else if (linkText.startsWith("A-")) {
            String audioFilename = linkText.substring(2);
            playAudioClip(audioFilename, null);
        } else if (linkText.startsWith("AT-")) {
            int index = Integer.parseInt(linkText.substring(3));
            AssistantTask task = getLibrary().getAssistant().getTasks().get(index);
            onAssistantTaskSelected(task);
        } else if (linkText.startsWith("ASSISTANT-")) {
            if (linkText.equals("ASSISTANT-CHAT")) {
                displayAssistantChatInViewer("");
            } else if (linkText.startsWith("ASSISTANT-ASK-")) {
                String encodedQuery = linkText.substring("ASSISTANT-ASK-".length());
                String query = decodeUrlPath(encodedQuery);
                if (StringUtils.isNotBlank(query)) {
                    onAssistantQuerySubmitted(query);
                }
            } else {
                String buttonType = linkText.substring("ASSISTANT-".length());
                onAssistantButtonPressed(buttonType);
            }
        } else if (linkText.startsWith("B-")) {
            int index = Integer.parseInt(linkText.substring(2));
            Annotation bookmark = getLinks().getAnnotations().get(index);
            clearSelectedText();
            mSelectedTextItems.add(bookmark.getSectionId());
            showSelectedTextTools();
            selectText(bookmark.getSectionId());
        } else if (linkText.startsWith("F-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onFootnoteLinkPressed(bc, index, getLinks());
        } else if (linkText.startsWith("E-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onExtendedFootnoteLinkPressed(bc, index, getLinks());
        } else if (linkText.startsWith("G-")) {
            // "G-2-15" gives collection 2 and glossary entry 15. A collection index past the end
            // is ignored.
            int bcIndex = StringUtils.getFirstDigitsAsInt(linkText);
            int glossaryIndex = StringUtils.getLastDigitsAsInt(linkText);
            if (bcIndex < getLibrary().getBookCollections().size()) {
                BookCollection glossaryBc = getLibrary().getBookCollections().get(bcIndex);
                mLinkCallback.onGlossaryLinkPressed(glossaryBc, glossaryIndex);
            }
        } else if (linkText.startsWith("I-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onImageLinkPressed(index, getLinks());
        } else if (linkText.startsWith("N-")) {
            int index = Integer.parseInt(linkText.substring(2));
            Annotation annotation = getLinks().getAnnotations().get(index);
            mLinkCallback.onAnnotationNoteLinkPressed(annotation);
        } else if (linkText.startsWith("PLAN-")) {
            String buttonType = linkText.substring(5);
            onPlanButtonPressed(buttonType);
        } else if (linkText.startsWith("X-")) {
            int index = Integer.parseInt(linkText.substring(2));
            mLinkCallback.onCrossRefLinkPressed(bc, index, getLinks());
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
            mLinkCallback.onReferenceLinkPressed(bc, ref, 0);
        } else if (linkText.startsWith("r-")) {
            int resourceId = StringUtils.getIntFromString(linkText.substring(2));
            mLinkCallback.onResourceLinkPressed(resourceId, 0);
        } else if (linkText.equalsIgnoreCase("UP")) {
            mLinkCallback.onUpArrowPressed();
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
        // Set after every link, handled or not, so the tap that pressed it is not also reported by
        // onSingleTapConfirmed.
        mIgnoreNextTouch = true;
    }

    private void showLongPressContextMenu(int x, int y) {
        PopupManager popupManager = getPopupManager();
        popupManager.closePopups();
        PopupMenuItems menuItems = new PopupMenuItems();

        //Add Menu Items
        Features bcFeatures = getBookCollection().getFeatures();
        if (bcFeatures.hasFeature("bc-allow-copy-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24;
            menuItems.add(5001, imgResId, getString("Menu_Item_Copy"));
        }
        if (bcFeatures.hasFeature("bc-allow-share-text")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_share_black_24;
            menuItems.add(5002, imgResId, getString("Menu_Item_Share"));
        }

        if (getConfig().isSab()) {
            if (hasFeature("text-on-image")
                    && bcFeatures.hasFeature("bc-allow-text-on-image")) {
                int imgResId = R.drawable.ic_image_black_24;
                menuItems.add(5003, imgResId, getString("Menu_Item_Image"));
            }
        }
        if (hasFeature("search")) {
            int imgResId = org.renvaren.app.android.common.R.drawable.ic_search_icon_black_24;
            menuItems.add(5004, imgResId, getString("Menu_Search"));
        }

        //Show context menu
        popupManager.setActionBarHeight(getActionBarHeight());
        popupManager.setStatusBarHeight(getStatusBarHeight());
        float density = getResources().getDisplayMetrics().density;
        int [] webViewLocation = new int[2];
        getViewer().getViewerLocationOnScreen(webViewLocation);
        int webViewX = webViewLocation[0];
        int webViewY = webViewLocation[1];
        // With density 2.0, the viewer at (0, 200) and a press at (100, 300), screenX is 200 and
        // screenY is 200 + 600 - 160 = 640.
        int screenX = webViewX + Math.round(x * density);
        int screenY = webViewY + Math.round(y * density);
        //Subtract bottom bar offset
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

    /**
     * A matching code is stored and the page is redrawn, which now shows the current question. A
     * code that does not match changes nothing.
     */
    private void onQuizUnlockCodeEntered(String code) {
        String correctCode = getBook().getQuiz().getFeatures().getValueOrDefault("access-code", "");
        if (correctCode.equals(code)) {
            getQuizManager().writeQuizUnlockedToDatabase(getBookCollection(), getBook());

            //Display current quiz question now that it is unlocked
            displayPageInViewer();
        }
    }

    /**
     * Any running request is stopped before the task page replaces the viewer content. The
     * response is then streamed into that page.
     */
    private void onAssistantTaskSelected(AssistantTask task) {
        //Stop AI Manager if running
        stopAIManager();

        //Hide chat
        setAssistantChatVisible(false);

        //Create response listener
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String error) {
                writeResponseToUiThread("Error: " + error);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + error);
            }

            @Override
            public void onFailure(String message) {
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };

        //Build messages
        Assistant assistant = getLibrary().getAssistant();
        Reference selectedReference = getReferenceFromSelectedItems();
        Messages promptMessages = getLibrary().buildAssistantPromptMessages(task, selectedReference);

        //Display Task HTML in viewer
        AssistantDisplayWriter writer = getDataManager().getAssistantDisplayWriter();
        writer.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        String html = writer.getHtmlForAssistantResponsePage(task, getReferenceForAssistant(), "");
        getViewer().loadHtml(html);

        //Write request and display response
        AIManager manager = getAIManager();
        AIProvider provider = assistant.getFirstEnabledProvider();
        if (manager != null && provider != null) {
            manager.sendMessages(promptMessages, listener,
                    task.getTemperature(), provider.getAssistantId());
        }
    }

    /**
     * Chat request: the user prompt is added to the history for CHAT_CONVERSATION_ID, and the
     * returned message list is sent. Streamed chunks are appended to a pending response, and
     * "[DONE]" completes it and trims the history to MAX_CHAT_MESSAGES. Errors discard the pending
     * response, so a partial answer is not kept. Without an AIManager, only the visibility flag
     * changes.
     */
    private void onAssistantQuerySubmitted(String query) {
        //Stop AI Manager if running
        stopAIManager();

        //Set visibility flag
        boolean chatAlreadyVisible = isAssistantChatVisible();
        setAssistantChatVisible(true);

        //Create response listener
        AIManager manager = getAIManager();
        if (manager == null) {
            return;
        }
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                if ("[DONE]".equals(response)) {
                    manager.finalizeAssistantResponse(CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
                } else {
                    manager.appendAssistantResponse(CHAT_CONVERSATION_ID, response);
                }
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String error) {
                manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
                writeResponseToUiThread("Error: " + error);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + error);
            }

            @Override
            public void onFailure(String message) {
                manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };

        // Prepare assistant data
        Assistant assistant = getLibrary().getAssistant();
        Reference reference = getReferenceForAssistant();
        AIProvider provider = assistant != null ? assistant.getFirstEnabledProvider() : null;
        // Role instructions go in the system role only for providers without an assistant id.
        String systemRole = (assistant != null && provider != null && !provider.hasAssistantId())
                ? assistant.getRoleInstructions()
                : "";

        // Add the user prompt to the assistant's chat history
        String prompt = buildAssistantChatPrompt(query, reference);
        Messages promptMessages = manager.addUserMessageToHistory(CHAT_CONVERSATION_ID, prompt, systemRole);

        // Load or update assistant HTML page in viewer
        WebViewer viewer = getViewer();
        if (viewer != null) {
            if (chatAlreadyVisible) {
                // Add chat question into existing page
                String js = "addChatQuestion(\"" + encodeForJavaScript(query) + "\");";
                // encodeForJavaScript is needed because the query sits inside a double-quoted
                // JavaScript string.
                viewer.runJavaScript(js);
            } else {
                // Load chat page the first time
                AssistantDisplayWriter writer = getDataManager().getAssistantDisplayWriter();
                writer.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
                String html = writer.getHtmlForAssistantChatPage(reference, query, "", false);
                viewer.loadHtml(html);
            }
        }

        // Send request to AIClient and display response
        if (assistant != null && provider != null) {
            manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature(),
                    provider.getAssistantId());
        }
    }

    /**
     * Response callbacks are handed to getHandler(), so viewer calls run on the handler's thread
     * in the order they were posted.
     */
    private void writeResponseToUiThread(final String response) {
        //Write response chunk to viewer
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized(this) {
                    writeChunkReceivedToViewer(response);
                }
            }
        });
    }

    private void writeJavaScriptToUiThread(final String js) {
        //Run JavaScript in viewer
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized(this) {
                    WebViewer viewer = getViewer();
                    if (viewer != null) {
                        viewer.runJavaScript(js);
                    }
                }
            }
        });
    }

    /**
     * Newlines are replaced only in the log line. The manager turns each chunk into script, and a
     * blank script is not run.
     */
    private void writeChunkReceivedToViewer(String response) {
        Log.d("AB-Assistant", response.replace('\n', 'X'));
        AIManager manager = getAIManager();
        String javaScript = (manager != null) ? manager.getJavaScriptToRunInViewer(response) : "";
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
        setAssistantChatVisible(false);
        showTextInViewer();
    }

    private void onPlanButtonPressed(String buttonType) {
        PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
        if (planInfo != null) {
            PlanItem planItem = planInfo.getPlanItem();
            PlansManager plansManager = new PlansManager(getContext(), getLibrary());
            if (buttonType.equals("continue")) {
                //Go to next page
                Reference ref = new Reference(planItem.getReference().getUsfmReferenceString());
                // Continues with the chapter after this one within the same plan reference. The
                // cached HTML is flushed so the plan block is rebuilt.
                ref.setFromChapter(getChapterNumber() + 1);
                BookCollection bc = getBookCollection();
                getLibrary().flushCachedHtml();
                mLinkCallback.onReferenceLinkPressed(bc, ref, 2);

            } else if (buttonType.equals("close")) {
                // Scroll handling is off for 1000 ms while the block is hidden, so the layout
                // change this causes is not handled as a scroll.
                disableOnScrollHandler();
                runJavaScript("hidePlanProgressBlock()");
                enableOnScrollHandlerAfterDelay();
                getLibrary().getCurrentPlanInfo().clear();
                getLibrary().flushCachedHtml();

            } else if (buttonType.equals("next")) {
                //Mark as completed
                plansManager.writePlanItemCompletedToPlanDatabase(planInfo);

                //Go to next plan item
                PlanItem nextItem = planInfo.getPlanDay().getNextUncompletedItem(planItem);
                if (nextItem != null) {
                    getLibrary().getCurrentPlanInfo().setPlanItem(nextItem);
                    if (nextItem.hasReference()) {
                        Reference ref = nextItem.getReference();
                        BookCollection bc = getBookCollection();
                        getLibrary().flushCachedHtml();
                        mLinkCallback.onReferenceLinkPressed(bc, ref, 2);
                    } else if (nextItem.hasNotes()) {
                    }
                }

            } else if (buttonType.equals("view")) {
                //View Verses
                mLinkCallback.onViewPlanButtonPressed(planInfo);
            }
        }
    }

    private void disableOnScrollHandler() {
        mOnScrollEventHandlerEnabled = false;
    }

    private void enableOnScrollHandlerAfterDelay() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mOnScrollEventHandlerEnabled = true;
            }
        }, 1000);
    }

    private void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
        mAudioEventListener.onPlayAudioClip(audioFilename, listener);
    }

    private String getHtmlForCurrentQuizPage(Book book) {
        String html = "";
        Quiz quiz = book.getQuiz();
        QuizDisplayWriter quizWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), book);
        Log.d("AB-Quiz", "Get HTML for Quiz " + book.getBookId());

        //Read current quiz info from local database
        getQuizManager().readQuizInfoFromLocalDatabase();

        //Get HTML for current quiz (locked, quiz, or scores)
        boolean access = getLibrary().hasAccessToQuiz(getBookCollection(), book);
        // A locked quiz shows a keypad for CODE access or a notice for AFTER; any other access
        // type leaves the page empty. Double-tap is off only while the keypad is shown.
        if (!access) {
            switch (quiz.getAccessType()) {
                case CODE:
                    html = quizWriter.getHtmlForKeypadWhenLocked();
                    mDoubleTapEnabled = false;
                    break;
                case AFTER:
                    html = quizWriter.getHtmlForNeedToPassOtherQuizFirst(getBookCollection(), book);
                    break;
                default:
                    break;
            }
        }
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

    private void playAudioForQuizQuestion() {
        if (getConfig().isQuizAudioOn()) {
            QuizQuestion question = getCurrentQuizQuestion();
            if (question != null && question.hasAudio()) {
                if (question.hasAudioFilename()) {
                    String audioFilename = question.getAudioFilename();
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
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
     * Plays answer clips one after another: each completion plays the next index, highlighting the
     * current answer and restoring the previous one. The chain ends after the last answer, or at
     * the first answer without audio, which leaves no answer highlighted.
     */
    private void playQuizAnswerAudio(final int answerIndex) {
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null) {
            if (answerIndex > 0) {
                unhighlightQuizAnswer(answerIndex - 1);
            }
            if (answerIndex < question.getAnswers().size()) {
                QuizAnswer answer = question.getAnswers().get(answerIndex);
                if (answer.hasAudio()) {
                    AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AppMediaPlayer player) {
                            playQuizAnswerAudio(answerIndex + 1);
                        }
                    };
                    highlightQuizAnswer(answerIndex);
                    playAudioClip(answer.getAudioFilename(), listener);
                }
            }
        }
    }

    /**
     * The question is marked answered before anything else, so repeat taps do nothing. The score
     * is written only when the last question is answered, after its result has been recorded.
     */
    private void onQuizAnswerSelected(final int answerIndex) {
        final Quiz quiz = getBook().getQuiz();
        final QuizQuestion question = getCurrentQuizQuestion();
        //It is possible for multiple events to occur before the next question loads, so check if already answered
        if (question != null && !question.isAnswered()) {
            final QuizAnswer answer = question.getAnswers().get(answerIndex);
            boolean isRightAnswer = answer.isRightAnswer();
            question.setAnswered(true);
            question.setAnsweredCorrectly(isRightAnswer);
            if (quiz.isLastQuestion(question)) {
                //Write quiz score to database when last question is answered
                getQuizManager().writeQuizScoreToDatabase(getBookCollection(), getBook(), quiz.getCurrentScore());
            }
            changeQuizAnswerColor(answerIndex, isRightAnswer);
            if (isRightAnswer) {
                boolean nextButton = (!quiz.getFeatures().hasFeature("auto-advance"));
                showQuizAnswerExplanation(question, answer, nextButton);
            }
            if (getConfig().isQuizAudioOn()) {
                String audioFilename = getAudioFilenameForQuizAnswerSound(isRightAnswer);
                AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                    @Override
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
     * Sound callbacks can arrive after the user has moved on, so nothing happens unless the
     * question is still current. For a wrong answer, the right one is shown as soon as the sound
     * ends when audio is on, and after a 1000 ms delay otherwise. A question with no right answer
     * (index below 0) goes no further.
     */
    private void doAfterPlayingQuizAnswerSound(final QuizQuestion question,
                                               final QuizAnswer answer
    ) {
        if (question == getCurrentQuizQuestion()) {
            if (answer.isRightAnswer()) {
                doAfterShowingRightAnswer(question, answer);
            } else {
                int rightAnswerIndex = question.getRightAnswerIndex();
                if (rightAnswerIndex >= 0) {
                    if (getConfig().isQuizAudioOn()) {
                        changeQuizAnswerColor(rightAnswerIndex, true);
                        doAfterShowingRightAnswer(question, answer);
                    } else {
                        getHandler().postDelayed(new Runnable() {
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
     * When audio is on and the answer has an explanation clip, the clip plays first and then the
     * next button or auto-advance follows. Without the clip, auto-advance moves on after its
     * delay; otherwise the next button is shown.
     */
    private void doAfterShowingRightAnswer(QuizQuestion question,
                                           QuizAnswer answer
    ) {
        final Quiz quiz = getBook().getQuiz();
        if (question == getCurrentQuizQuestion()) {
            String explanationAudioFilename = question.getExplanationAudioFilename(answer);
            if (getConfig().isQuizAudioOn()
                    && StringUtils.isNotBlank(explanationAudioFilename)
            ) {
                showQuizAnswerExplanation(question, answer, false);
                AppMediaPlayer.OnCompletionListener listener = new AppMediaPlayer.OnCompletionListener() {
                    @Override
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

    private void showQuizAnswerExplanation(QuizQuestion question, QuizAnswer answer,
                                           boolean nextButton
    ) {
        String explanation = question.getExplanation(answer);
        if (StringUtils.isNotBlank(explanation)) {
            QuizDisplayWriter quizWriter = getDataManager().getQuizDisplayWriter(getBookCollection(), getBook());
            explanation = quizWriter.formatText(explanation);
            // The explanation is placed inside a single-quoted JavaScript string, so single quotes
            // are escaped.
            explanation = explanation.replace("'", "\\'");
            if (nextButton) {
                runJavaScript("showExplanationAndNextButton('" + explanation + "')");
            } else {
                runJavaScript("showExplanation('" + explanation + "')");
            }
        } else if (nextButton) {
            runJavaScript("showNextButton()");
        }
    }

    private void showQuizNextButtonOrAutoAdvance() {
        final Quiz quiz = getBook().getQuiz();
        if (quiz.getFeatures().hasFeature("auto-advance")) {
            doQuizQuestionAutoAdvance();
        } else {
            runJavaScript("showNextButton()");
        }
    }

    private void doQuizQuestionAutoAdvance() {
        final Quiz quiz = getBook().getQuiz();
        // Delay in milliseconds from "auto-advance-delay", 2000 when not set.
        int delayMs = quiz.getFeatures().getIntegerValue("auto-advance-delay", 2000);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onQuizNextQuestion();
            }
        }, delayMs);
    }

    @SuppressWarnings("unused")
    private void showQuizNextButtonIfRequired() {
        final Quiz quiz = getBook().getQuiz();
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
            textColor = getColor("QuizRightAnswerTextColor", "white");
            backgroundColor = getColor("QuizRightAnswerBackgroundColor", "green");
        } else {
            textColor = getColor("QuizWrongAnswerTextColor", "white");
            backgroundColor = getColor("QuizWrongAnswerBackgroundColor", "red");
        }
        changeQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    private void changeQuizAnswerColor(int answerIndex, String textColor, String backgroundColor) {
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

    private String getColor(String colorName, String defaultColor) {
        String colorStr = getConfig().getColorDefs().getColorStringFromName(colorName, getConfig().getCurrentColorTheme());
        return StringUtils.isNotBlank(colorStr) ? colorStr : defaultColor;
    }

    /**
     * The number stops at the question count, so further presses redisplay the page for the last
     * question.
     */
    private void onQuizNextQuestion() {
        if (mCurrentQuizQuestionNumber < getBook().getQuiz().getQuestions().size()) {
            mCurrentQuizQuestionNumber++;
        }
        refreshPage();
    }

    /**
     * Question numbers are 1-based. The default of 0 (also used when no state was restored) is
     * changed to 1 on first use, so this call also updates mCurrentQuizQuestionNumber.
     */
    private QuizQuestion getCurrentQuizQuestion() {
        Quiz quiz = getBook().getQuiz();
        if (mCurrentQuizQuestionNumber == 0) {
            mCurrentQuizQuestionNumber = 1;
        }
        return quiz.getQuestion(mCurrentQuizQuestionNumber);
    }

    /**
     * An index past the end of the list is ignored. mCurrentVideo is kept for the permission
     * retry.
     */
    private void playVideo(int videoIndex) {
        Links links = getLinks();
        Videos videos = (links != null) ? links.getVideos() : null;
        if (videos != null && videoIndex < videos.size()) {
            Video video = videos.get(videoIndex);
            mCurrentVideo = video;
            if (video.hasVideoFilename()) {
                playMp4Video(video);
            } else if (video.hasOnlineVideoUrl()) {
                playOnlineVideo(video);
            }
        }
    }

    private void playOnlineVideo(Video video) {
        if (isPlayOnlineVideoEmbedded()) {
            int videoIndex = getLinks().getVideos().indexOf(video);
            // "VIDEO" + index must match the element id in the page.
            String elementId = "VIDEO" + videoIndex;
            String url = video.getOnlineVideoUrl();
            if (url != null) {
                String js;
                if (video.isOnlineMp4Video()) {
                    //Play mp4 video directly in webview
                    js = "playVideoFile('" + elementId + "', '" + url + "')";
                } else {
                    //Play streaming HTML5 video in webview using embedded video HTML
                    String embedUrl = Video.getEmbeddedVideoUrl(video.getOnlineVideoUrl(), true, getConfig().getFeatures());
                    js = "playOnlineVideo('" + elementId + "', '" + embedUrl + "')";
                }
                runJavaScript(js);
            }
        } else {
            //Launch in external player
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

    private void playMp4Video(final Video video) {
        String videoSource = null;
        AudioSource fileSource = getConfig().getAudioSources().getFromId(video.getSourceId());
        AudioSourceType sourceType = (fileSource != null) ? fileSource.getType() : AudioSourceType.NONE;
        switch (sourceType) {
            case ASSETS:
                //Play directly from asset
                videoSource = video.getVideoFilename();
                break;
            case FOLDER:
            case DOWNLOAD:
                //Play from video file on external storage
                int mediaType = 501;
                boolean canContinue = getPermissionManager().checkPermissionsForExternalStorage(
                        getLibrary(), fileSource, 202, mediaType);
                if (canContinue) {
                    if (video.isFound()) {
                        String videoFilename = video.getExternalFilePath();
                        if (StringUtils.isNotBlank(videoFilename)) {
                            //Add file protocol if needed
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
                        //If video file is not found, search for another compatible file
                        //(or download file if needed)
                        SearchForFileListener listener = new SearchForFileListener() {
                            @Override
                            public void onFileFound(FileToFind f) {
                                if (f.hasVideo()) {
                                    playMp4Video(f.getVideo());
                                }
                            }
                            @Override
                            public void onFileNotFound(FileToFind f) {
                                if (f.getVideo().hasOnlineVideoUrl()) {
                                    playOnlineVideo(f.getVideo());
                                } else {
                                    showVideoNotFoundMessage(f.getVideo().getVideoFilename());
                                }
                            }
                            @Override
                            public void onFileNeedsToBeDownloaded(FileToFind f) {
                                if (f.isVideo()) {
                                    mLinkCallback.onVideoDownloadNeeded(f.getVideo());
                                }
                            }
                            @Override
                            public void onFileNeedsToBeStreamed(FileToFind f) {
                                if (f.isVideo()) {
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
            default:
                break;
        }

        if (StringUtils.isNotBlank(videoSource)) {
            int videoIndex = getLinks().getVideos().indexOf(video);
            String elementId = "VIDEO" + videoIndex;
            String js = "playVideoFile(\"" + elementId + "\", \"" + videoSource + "\")";
            runJavaScript(js);
        }
    }

    public void onStoragePermissionGrantedForVideo() {
        if (mCurrentVideo != null) {
            playMp4Video(mCurrentVideo);
        }
    }

    /**
     * Runs once per book. The flag is set before the task starts, so later page loads do not start
     * another search. Only runs without scoped storage, with audio off, and for FCBH, download or
     * folder sources.
     */
    private void findAudioFileIfRequired() {
        Book book = getBook();
        if (!FileManager.isUsingScopedStorage()
                && getAudioPlayerState() == AudioState.OFF
                && book != null
                && book.hasAudio()
        ) {
            boolean alreadySearched = book.getRuntimeValues().getBoolean("searched-for-audio", false);
            if (!alreadySearched
                    && (book.hasAudioSourceType(AudioSourceType.FCBH)
                    || book.hasAudioSourceType(AudioSourceType.DOWNLOAD)
                    || book.hasAudioSourceType(AudioSourceType.FOLDER))
            ) {
                //Look for audio file one time for this book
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

    private String getTextHighlightingColor() {
        return getConfig().getStylePropertyColorValue("highlighting", "background-color");
    }

    /*Callbacks*/

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnVerseSelectedListener {
        void onVerseNumberPressed(String verse);
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition newScrollPosition, String bookCollectionId);
    }

    public interface OnSelectedTextListener {
        void onTextSelectionChanged(int paneIndex);
        boolean onShowSelectedTextTools(BookCollection bc, boolean bookmarkedAlready);
        @SuppressWarnings("unused")
        void onHideSelectedTextTools();
        @SuppressWarnings("unused")
        void onHighlightSelectedText(int penIndex);
        void onRemoveHighlightingFromSelectedText();
        void onAddNoteToSelectedText(BookCollection bc, Book book, Chapter chapter, SelectedTextItems items);
        @SuppressWarnings("unused")
        void onDrawTextOnImage(Reference ref, String text, String refTitle);
        void onSearch(String text);
    }

    /*Layout*/

    private static class DisplayPageInfo {
        private final Book mBook; //Book to be displayed in viewer
        private final Chapter mChapter; //Chapter to be displayed in viewer (may be introduction)
        private final Chapter mPageContent; //Chapter containing content (may be introduction or empty chapter)
        private final int mTabIndex; //Index of currently displayed Book Tab
        /**
         * True when a book tab has no matching book or chapter; the viewer is then cleared.
         */
        private final boolean mBlank;
        /**
         * True when the tab shows the AI assistant instead of a book.
         */
        private final boolean mAssistant;

        DisplayPageInfo(final Book book, final Chapter chapter, final Chapter pageContent,
                        final int tabIndex, final boolean isBlank, final boolean isAssistant) {
            mBook = book;
            mChapter = chapter;
            mPageContent = pageContent;
            mTabIndex = tabIndex;
            mBlank = isBlank;
            mAssistant = isAssistant;
        }
    }

    /**
     * Hidden text clears the viewer instead of rendering. Rendering may also be deferred by
     * prepareDisplayPageContent.
     */
    private void displayPageInViewer() {
        Book book = getBook();
        BookCollection bc = getBookCollection();

        if (isTextHidden()) {
            clearViewerIfPresent();
        } else if (book != null) {
            mChapter = getChapter();
            log("displayPageInViewer: " + getBcBookChapterForLog());
            loadTopImage();
            DisplayPageInfo pageInfo = getDisplayPageInfo(book);
            if (prepareDisplayPageContent(bc, pageInfo)) {
                renderDisplayPage(bc, pageInfo);
            }
        }
    }

    /**
     * Tab 0 shows this book. Higher tabs show the assistant or the tab's own book, and a tab
     * without a matching book or chapter is shown blank.
     */
    private DisplayPageInfo getDisplayPageInfo(final Book currentBook) {
        Book bookToDisplay = null;
        Chapter chapterToDisplay = null;
        boolean isBlank = false;
        boolean isAssistant = false;
        int tabIndex = getCurrentBookTabIndex(getPaneIndex());

        if (tabIndex > 0) {
            TabType tabType = getLibrary().getCurrentTabType(tabIndex);
            if (tabType != null && tabType.getContentType() == TabContentType.ASSISTANT) {
                //Display AI Assistant instead of book in viewer
                isAssistant = true;
            } else {
                //Display the corresponding book for this tab type if different from default book
                BookChapter bookAndChapter = getBookChapterToDisplay();
                bookToDisplay = bookAndChapter.getBook();
                chapterToDisplay = bookAndChapter.getChapter();
                isBlank = bookToDisplay == null || chapterToDisplay == null;
            }
        } else {
            bookToDisplay = currentBook;
            chapterToDisplay = mChapter;
        }

        //Get chapter containing content (may be introduction)
        Chapter pageContent = getPageContent(bookToDisplay, chapterToDisplay);

        return new DisplayPageInfo(bookToDisplay, chapterToDisplay, pageContent, tabIndex, isBlank, isAssistant);
    }

    /**
     * A null chapter in a book with an introduction means the introduction page.
     */
    private Chapter getPageContent(final Book bookToDisplay, final Chapter chapterToDisplay) {
        Chapter pageContent = chapterToDisplay;
        if (pageContent == null && bookToDisplay != null && bookToDisplay.hasIntroduction()) {
            pageContent = bookToDisplay.getIntroduction();
        }
        return pageContent;
    }

    /**
     * Returns false when rendering must wait for a network request, which then renders through its
     * callback. Otherwise it makes sure the content chapter is loaded locally and returns true.
     */
    private boolean prepareDisplayPageContent(final BookCollection bc, final DisplayPageInfo pageInfo) {
        boolean result = true;
        if (pageInfo.mPageContent != null
                && requestYouVersionChapterIfNeeded(bc, pageInfo.mBook, pageInfo.mPageContent)
        ) {
            result = false;

        } else if (pageInfo.mChapter != null
                && requestVerseByVerseYouVersionChaptersIfNeeded(pageInfo.mBook, pageInfo.mChapter, pageInfo.mTabIndex)
        ) {
            result = false;

        } else if (pageInfo.mPageContent != null) {
            getDataManager().loadChapterIfNotAlready(bc, pageInfo.mBook, pageInfo.mPageContent);
        }

        return result;
    }

    private void renderDisplayPage(final BookCollection bc, final DisplayPageInfo pageInfo) {
        if (!pageInfo.mAssistant) {
            setAssistantChatVisible(false);
        }
        if (pageInfo.mBlank) {
            //Do not display any book if not available
            clearViewerIfPresent();

        } else if (pageInfo.mAssistant) {
            //Display Assistant instead of book in viewer
            displayAIAssistantInViewer();

        } else if (!isSlideshowMode()) {
            //Use WebViews to display text
            renderHtmlPage(bc, pageInfo);

        } else {
            //Load preliminary audio timings for use by ImagePlayer
            loadSlideshowAudioTimings(pageInfo);
        }
    }

    private void renderHtmlPage(final BookCollection bc, final DisplayPageInfo pageInfo) {
        loadBorderImages();
        final String html = getHtmlForDisplayPage(bc, pageInfo);
        // Records the size built into the HTML, so changeFontSize injects CSS only when the size
        // differs.
        mFontSize = getConfig().getFontSize(); //Set initial font size
        displayHtmlInViewer(pageInfo.mBook, html);
        writeDebugHtml(pageInfo.mChapter, html);
    }

    /**
     * Quiz books always get the quiz page. A null chapter with an introduction gives the
     * introduction. Anything else gives an empty string.
     */
    private String getHtmlForDisplayPage(final BookCollection bc, final DisplayPageInfo pageInfo) {
        String html = "";
        if (pageInfo.mBook.isQuizBook()) {
            html = getHtmlForCurrentQuizPage(pageInfo.mBook);

        } else if (pageInfo.mBook.hasIntroduction() && pageInfo.mChapter == null) {
            html = getHtmlForBookIntroduction(pageInfo.mBook, bc);

        } else if (pageInfo.mChapter != null) {
            html = getHtmlForBookChapter(pageInfo.mBook, pageInfo.mChapter, bc);
        }

        return html;
    }

    /**
     * The progress wheel shows only when loading the library's current chapter, and not for Bloom
     * books. doOnPageFinishedLoading hides it.
     */
    private String getHtmlForBookChapter(final Book bookToDisplay,
                                         final Chapter chapterToDisplay,
                                         final BookCollection bc)
    {
        boolean isLoadingCurrentChapter = (chapterToDisplay == getLibrary().getCurrentChapter());
        if (isLoadingCurrentChapter && !Book.isBloomBook(bookToDisplay)) {
            showProgressWheel();
        }

        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, chapterToDisplay);
        mWriter = getDisplayWriter();
        return mWriter.getHtmlForChapter(bc, bookToDisplay, chapterToDisplay);
    }

    private void loadSlideshowAudioTimings(final DisplayPageInfo pageInfo) {
        getMediaFileManager().loadAudioTimingsForChapter(pageInfo.mBook, pageInfo.mPageContent);
    }

    private void writeDebugHtml(final Chapter chapterToDisplay, final String html) {
    }

    private void clearViewerIfPresent() {
        if (hasViewer()) {
            getViewer().clear();
        }
    }

    /**
     * Returns true while a request for this chapter is active, which makes
     * prepareDisplayPageContent defer rendering. The success callback clears the request id and
     * calls displayPageInViewer again. Returns false for chapters that are already loaded or are
     * not served from YouVersion.
     */
    private boolean requestYouVersionChapterIfNeeded(final BookCollection bc,
                                                     final Book book,
                                                     final Chapter chapter
    ) {
        boolean result = false;
        if (chapter != null
                && !chapter.isLoaded()
                && getDataManager().shouldLoadChapterFromYouVersion(bc, book, chapter)
        ) {
            String requestId = getDataManager().getYouVersionChapterRequestId(bc, book, chapter);
            boolean isLoadingCurrentChapter = isShowingCurrentChapter() &&
                    (chapter == getLibrary().getCurrentChapter());

            // Do not request again straight after a failed request for the same chapter
            if (requestId.equals(mYouVersionFailedRequestId)) {
                // This one display consumes the failure marker. The page renders once without the
                // chapter, and the next display requests it again.
                mYouVersionFailedRequestId = null;
            } else if (!requestId.equals(mYouVersionRequestId)) {
                mYouVersionRequestId = requestId;
                Log.i("AB-Platform",
                        "Requesting chapter from Platform: " + requestId);
                if (isLoadingCurrentChapter) {
                    showProgressWheel();
                }
                result = getDataManager().requestChapterFromYouVersionIfNeeded(bc, book, chapter,
                        new org.renvaren.app.lib.scripture.youversion.ResponseListener() {
                    @Override
                    public void onResponseSuccess(String response) {
                        Log.i("AB-Platform",
                                "Platform chapter request success: " + requestId);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                Log.d("AB-Platform",
                                        "Platform chapter request callback success: requestId="
                                                + requestId
                                                + ", fragment=" + getBcBookChapterForLog()
                                                + ", activeRequestId=" + mYouVersionRequestId);
                                // Callbacks can arrive after the fragment has moved to another
                                // chapter or started a newer request, so only the one matching
                                // mYouVersionRequestId is acted on. If the activity is gone, the
                                // result is dropped.
                                if (requestId.equals(mYouVersionRequestId)) {
                                    mYouVersionRequestId = null;
                                    mYouVersionFailedRequestId = null;
                                    displayPageInViewer();
                                } else {
                                    Log.d("AB-Platform",
                                            "Ignoring success callback for stale request: "
                                                    + requestId
                                                    + ", fragment=" + getBcBookChapterForLog());
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponseError(String error) {
                        Log.e("AB-Platform",
                                "Platform chapter request error: " + requestId
                                        + ", error=" + error);
                        handleYouVersionChapterLoadFailure(requestId, error);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.e("AB-Platform",
                                "Platform chapter request failure: " + requestId
                                        + ", message=" + message);
                        handleYouVersionChapterLoadFailure(requestId, message);
                    }
                });
            }
            if (!result) {
                // Also true when the request for this id was sent earlier and is still pending.
                result = requestId.equals(mYouVersionRequestId);
            }

            Log.d("AB-Platform",
                    "requestYouVersionChapterIfNeeded result="
                            + StringUtils.booleanToString(result)
                            + ", requestId=" + requestId
                            + ", fragment=" + getBcBookChapterForLog()
                            + ", activeRequestId=" + mYouVersionRequestId);
        }

        return result;
    }

    /**
     * Verse-by-verse layout shows the same chapter from every current collection, so each other
     * collection's chapter must be loaded too. The loop stops at the first collection with a
     * pending request. This fragment's own collection is skipped because the earlier check covered
     * it. Books on a book tab are matched through their main-tab book id, falling back to the book
     * itself.
     */
    private boolean requestVerseByVerseYouVersionChaptersIfNeeded(final Book mainBook,
                                                                   final Chapter mainChapter,
                                                                   final int tabIndex
    ) {
        boolean result = false;
        if (getConfig().getLayoutMode() == LayoutMode.VERSE_BY_VERSE
                && mainBook != null
                && mainChapter != null
        ) {
            Book mainTabBook = mainBook.isBookTab()
                    ? getLibrary().getCorrespondingMainTabBook(mainBook)
                    : mainBook;
            int chapterNumber = mainChapter.getChapterNumber();

            if (mainTabBook == null) {
                mainTabBook = mainBook;
            }

            for (BookCollection bc : getLibrary().getCurrentBookCollections()) {
                if (bc == getBookCollection()) {
                    continue;
                }

                Book book = bc.getBook(mainTabBook.getBookId());
                Chapter chapter = (book != null) ? book.getChapter(chapterNumber) : null;
                if (requestYouVersionChapterIfNeeded(bc, book, chapter)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The failed id is recorded before redisplaying, so the displayPageInViewer call here does not
     * send the same request again at once. Stale failures are ignored, like stale successes.
     */
    private void handleYouVersionChapterLoadFailure(final String requestId, final String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Log.d("AB-Platform",
                        "Platform chapter request callback failure: requestId=" + requestId
                                + ", fragment=" + getBcBookChapterForLog()
                                + ", activeRequestId=" + mYouVersionRequestId);
                if (requestId.equals(mYouVersionRequestId)) {
                    mYouVersionRequestId = null;
                    mYouVersionFailedRequestId = requestId;
                    hideProgressWheel();
                    displayPageInViewer();
                    if (StringUtils.isNotBlank(message)) {
                        showSnackbar(message, Snackbar.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * A null chapter is shown as "intro/null".
     */
    private String getBookChapterLabelForLog(final Book book, final Chapter chapter) {
        String bookId = (book != null) ? book.getBookId() : "null";
        String chapterLabel = (chapter != null)
                ? chapter.getChapterNumberAsString()
                : "intro/null";
        return bookId + "." + chapterLabel;
    }

    private void displayAIAssistantInViewer() {
        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        String html = assistantWriter.getHtmlForAssistantTasksPage(getReferenceForAssistant());
        setAssistantChatVisible(false);
        displayHtmlInViewer(null, html);
    }

    /**
     * Opening the chat from its link always starts with an empty history.
     */
    private void displayAssistantChatInViewer(String query) {
        //Clear assistant chat history
        AIManager manager = getAIManager();
        if (manager != null) {
            manager.clearChatHistory(CHAT_CONVERSATION_ID);
        }

        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());
        String html = assistantWriter.getHtmlForAssistantChatPage(getReferenceForAssistant(), query, "", false);
        setAssistantChatVisible(true);
        displayHtmlInViewer(null, html);
    }

    /**
     * When a reference has a display string, " Reference: " plus that string and a full stop is
     * appended to the prompt. Otherwise the prompt is used as it is.
     */
    private String buildAssistantChatPrompt(String query, Reference reference) {
        String lang = getConfig().getCurrentInterfaceLanguage().getCode();
        Assistant assistant = getLibrary().getAssistant();
        String prompt = (assistant != null) ? assistant.getPromptForUserQuery(query, lang) : query;
        if (reference != null) {
            BookCollection bc = getBookCollection();
            String refDisplay = (bc != null) ? getLibrary().getReferenceDisplayString(bc, reference, true, false) : "";
            if (StringUtils.isNotBlank(refDisplay)) {
                prompt = prompt + " Reference: " + refDisplay + ".";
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
        return (fragment != null && fragment.isAssistantChatVisible());
    }

    private BookFragment getParentBookFragment() {
        if (getParentFragment() instanceof BookFragment) {
            return (BookFragment)getParentFragment();
        }
        return null;
    }

    /**
     * Selected verses take precedence; otherwise the whole current chapter is used.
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
     * Bloom and HTML5 books load from urls and hide the layout button. Ordinary pages load the
     * HTML string and show the button.
     */
    private void displayHtmlInViewer(Book bookToDisplay, String html) {
        if (hasViewer()) {
            WebViewer viewer = getViewer();
            viewer.setFullyZoomedOut(false);
            if (bookToDisplay != null && bookToDisplay.isUsingBloomPlayer()) {
                //Load html for Bloom Player
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.INVISIBLE); //Hide on this screen
                }
                hideProgressWheel();
                viewer.loadUrl(getUrlForBloomPlayer(bookToDisplay));

            } else if (bookToDisplay != null && bookToDisplay.isHtml5Module()) {
                //Load index page from assets for this book
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.INVISIBLE); //Hide on this screen
                }
                hideProgressWheel();
                viewer.loadUrl(getBookUrlInAssets(bookToDisplay));

            } else {
                //Load ordinary precompiled HTML
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.VISIBLE);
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
     * A null chapter on a book with an introduction means the introduction. When library,
     * collection and book are all present, the result is replaced by the corresponding book and
     * chapter for the current tab.
     */
    private BookChapter getBookChapterToDisplay() {
        AppLibrary library = getLibrary();
        int tabIndex = (library != null) ? getCurrentBookTabIndex(getPaneIndex()) : 0;
        Book book = getBook();
        BookCollection bc = getBookCollection();
        Chapter chapter = (mChapter != null) ? mChapter : getChapter();
        BookChapter bookChapter = new BookChapter(bc, book, chapter);

        //Set introduction if first page
        if (chapter == null && book != null && book.hasIntroduction()) {
            chapter = book.getIntroduction();
            bookChapter.setChapter(chapter);
        }

        //Get corresponding book and chapter in book tab, if available
        if (library != null
                && bc != null
                && book != null
        ) {
            bookChapter = library.getCorrespondingBookAndChapterInBookTab(bc, book, chapter, tabIndex);
        }

        return bookChapter;
    }

    /**
     * GeckoView pages get the background color written into the HTML.
     */
    private DisplayWriter getDisplayWriter() {
        DisplayWriter writer = getDataManager().getDisplayWriter();
        if (isGeckoViewUsed()) {
            writer.setBackgroundColor(getBackgroundColorAsString());
        }
        return writer;
    }

    private boolean hasViewer() {
        return (getViewer() != null);
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    public void refreshPage() {
        saveCurrentScrollPosition();
        displayPageInViewer();
        hideProgressWheel();
    }

    /**
     * Landscape story books only.
     */
    private boolean isSlideshowMode() {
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
     * No per-pane border when a single border surrounds both panes. The runtime "border-enabled"
     * value can turn it off.
     */
    @Override
    protected boolean hasBorder() {
        boolean result = false;
        if (getConfig().hasBorderImages()) {
            //Border for each fragment unless a single border surrounds both panes
            boolean hasTwoPaneBorder = getLibrary().hasSingleBorderSurroundingTwoPanes();
            if (!hasTwoPaneBorder) {
                BookChapter bookChapter = getBookChapterToDisplay();
                result = getLibrary().isBorderDisplayed(bookChapter);
            }
        }
        if (result) {
            result = getRuntimeValues().getBoolean("border-enabled", true);
        }
        return result;
    }

    /*Top Image*/

    private void loadTopImage() {
        String imageFilename = getTopImageFilename();
        LinearLayout container = (LinearLayout)
                mLayout.findViewById(R.id.viewerContainer);

        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                Drawable d = getImageManager().loadImageFromAssets(imageFilename);
                if (d != null) {
                    //Update ImageMotion image size
                    BookChapter bookChapter = getBookChapterToDisplay();
                    Chapter chapter = bookChapter.getChapter();
                    if (chapter.hasImageMotion()) {
                        float density = getResources().getDisplayMetrics().density;
                        int imgWidth = (int)((float)d.getIntrinsicWidth() * density);
                        int imgHeight = (int)((float)d.getIntrinsicHeight() * density);
                        // Stored in density-scaled pixels. The transition generator converts
                        // fractional rectangle values with these sizes and rescales them to the
                        // drawable bounds.
                        chapter.getImageMotion().setImageWidth(imgWidth);
                        chapter.getImageMotion().setImageHeight(imgHeight);
                    }

                    //Determine which type of image view to use
                    boolean useKenBurnsImage = false;
                    if (chapter.hasImageMotion()) {
                        useKenBurnsImage = (chapter.getImageMotion().getMotionType() != ImageMotionType.NONE);
                    }
                    if (mKbvImage != null)
                        container.removeView(mKbvImage);
                    if (mTopImage != null)
                        container.removeView(mTopImage);
                    mKbvImage = null;
                    mTopImage = null;
                    if (useKenBurnsImage) {
                        mKbvImage = createKenBurnsTopImage(d);
                        container.addView(mKbvImage, 0);
                        initKenBurnsTransition(chapter);
                    } else {
                        mTopImage = createImageViewTopImage(d);
                        container.addView(mTopImage, 0);
                    }
                }
                int backColor = isSlideshowMode() ? Color.BLACK : getBackgroundColor();
                mLayout.setBackgroundColor(backColor);
                container.setBackgroundColor(backColor);
            } catch (IOException e) {
                Log.e("Images", "Failed to load top image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e("Images", "Out of memory error loading image '" + imageFilename + "'");
            }
        } else {
            if (mKbvImage != null)
                container.removeView(mKbvImage);
            if (mTopImage != null)
                container.removeView(mTopImage);
        }
    }

    private String getTopImageFilename() {
        String imageFilename = null;
        BookChapter bookAndChapter = getBookChapterToDisplay();
        Book bookToDisplay = bookAndChapter.getBook();
        Chapter chapterToDisplay = bookAndChapter.getChapter();
        if (chapterToDisplay != null && chapterToDisplay.hasImage()) {
            imageFilename = chapterToDisplay.getImageFilename();
        } else if (bookToDisplay != null && bookToDisplay.hasAudioOnlyImage()) {
            imageFilename = bookToDisplay.getAudioOnlyImageFilename();
        }
        if (StringUtils.isNotBlank(imageFilename)) {
            imageFilename = getLibrary().getRelativePathToAssetsImageFilename(
                    imageFilename, getBookCollection(), bookToDisplay);
        }
        return imageFilename;
    }

    private CustomImageView createImageViewTopImage(Drawable d) {
        // Create a new image view and set the drawable
        CustomImageView imageView = new CustomImageView(getActivity(), null);
        updateLayoutParamsForImageView(imageView, d);
        imageView.setAdjustViewBounds(true);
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
        // Created paused, so the motion does not start until resumeImageTransitions or
        // restartImageTransitions is called.
        imageView.pause();
        imageView.setImageDrawable(d);
        imageView.requestLayout();
        return imageView;
    }

    private void updateLayoutParamsForImageView(ImageView imageView, Drawable d) {
        if (!isSlideshowMode()) {
            //Calculate required width and height values
            Rect dim;
            dim = getImageViewDimensions(d);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(dim.width(), dim.height());
            int leftRightMargin;

            //Calculate margins
            if (dim.width() == LinearLayout.LayoutParams.MATCH_PARENT) {
                leftRightMargin = 4;
            } else {
                // Centres a capped image: (1080 - 675) / 2 = 202 on each side.
                leftRightMargin = ((getScreenFullWidth() - dim.width()) / 2);
            }
            int topMargin;
            if (getBook().isAudioOnly()) {
                topMargin = dpToPixels(16);
            } else {
                topMargin = dpToPixels(4);
            }

            //Set layout params
            layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
            imageView.setLayoutParams(layoutParams);

        } else {
            //Slideshow mode
            int screenHeight = getScreenContentHeight();
            // Slideshow mode fits the image to the content height less the action bar, then
            // shrinks it to the screen width if it is wider. A 4:3 image with 1000 of height is
            // 1333 wide, which on a 1920-wide screen leaves 293 on each side.
            int screenWidth = getScreenFullWidth();
            if (isStatusBarShowing()) {
            }
            if (isActionBarShowing()) {
                screenHeight = screenHeight - getActionBarHeight();
            }
            float imgAspectRatio = (float)d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int width;
            int height = screenHeight;
            width = (int)(imgAspectRatio * height);
            int margin;
            if (width > screenWidth) {
                //If width is greater than screen width, then set width to screen width and adjust height
                width = screenWidth;
                height = (int)((float)width / imgAspectRatio);
                margin = 0;
            } else {
                margin = ((screenWidth - width) / 2);
            }
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(margin, 4, margin, 4);
            imageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The image fills the screen width unless that would make it taller than the allowed share of
     * content height. In that case the height is capped and the width follows the aspect ratio.
     * With a 1080 x 2000 screen and the 45% default (900), an 800 x 600 image projects to 810 and
     * fills the width. A 600 x 800 image projects to 1440, so it becomes 675 x 900.
     */
    private Rect getImageViewDimensions(Drawable d) {
        int width;
        int height;
        int screenWidth = getScreenFullWidth();
        int allowableHeight = (int) (getScreenContentHeight() * getMaxPercentScreenHeightForImages() / 100d);

        double hwRatio = (double)d.getIntrinsicHeight() / (double)d.getIntrinsicWidth();
        int projectedHeight = (int)((double)screenWidth * hwRatio);
        if (projectedHeight > allowableHeight) {
            height = allowableHeight;
            width = (int)((double)allowableHeight / hwRatio);
        } else {
            width = LinearLayout.LayoutParams.MATCH_PARENT;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        return(new Rect(0, 0, width, height));
    }

    /**
     * A missing or zero "story-image-max-height" means 45 percent.
     */
    private int getMaxPercentScreenHeightForImages() {
        int value = getBook().getFeatures().getIntegerValue("story-image-max-height");
        if (value == 0) {
            value = 45;
        }
        return value;
    }

    public void updateImageLayout() {
        if (hasTopImage()) {
            Drawable d = getTopImageView().getDrawable();
            updateLayoutParamsForImageView(getTopImageView(), d);
            getTopImageView().requestLayout();
        }
    }

    private boolean hasTopImage() {
        return (getTopImageView() != null);
    }

    private ImageView getTopImageView() {
        return (mKbvImage != null) ? mKbvImage : mTopImage;
    }

    public void refreshTopImage() {
        if (mKbvImage != null) {
            mKbvImage.postInvalidateDelayed(50);
        }
    }

    private void initKenBurnsTransition(Chapter chapter) {
        if (chapter.hasImageMotion()) {
            long duration = getPageDuration(chapter);
            KenBurnsTransitionGenerator generator = new KenBurnsTransitionGenerator(chapter.getImageMotion(), duration);
            mKbvImage.setTransitionGenerator(generator);
            mKbvImage.setTransitionListener(this);
        }
    }

    /**
     * Milliseconds, 5000 by default. Single-audio-file story books take the page length from the
     * timings file. Other books use the configured duration or, when it is set to auto, the audio
     * file's length. Lengths of zero or below keep the default.
     */
    private long getPageDuration(Chapter chapter) {
        long duration = 5000;
        if (Book.isSingleAudioFileStoryBook(getBook())) {
            AudioInfo audioInfo = getBook().getAudioInfoForAudioFileAndTimings(chapter);
            if (audioInfo != null) {
                getMediaFileManager().loadTimingsFile(getBook(), chapter);
                Timings timings = audioInfo.getTimings();
                if (timings != null) {
                    int pageDuration = timings.getDurationForStoryBookPage(chapter.getChapterNumber());
                    duration = (pageDuration > 0) ? pageDuration : duration;
                }
            }
        } else {
            AudioInfo audioInfo = chapter.getAudioInfo();
            if (audioInfo != null) {
                if (!audioInfo.isDurationAuto()) {
                    duration = audioInfo.getDuration();
                } else {
                    //Use actual audio file length
                    long pageDuration = audioInfo.getAudioFile().getDuration();
                    duration = (pageDuration > 0) ? pageDuration : duration;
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

    /*Utilities*/

    private void appendElements(List<Element> elements, StringBuilder sb) {
        // Writes one line per element: marker "v", index "3" and content "text" give \v 3 text. An
        // empty index or empty content is left out.
        for (Element el : elements) {
            sb.append("\\").append(el.getMarker());
            if (!el.getIndex().isEmpty()) {
                sb.append(" ").append(el.getIndex());
            }
            if (!el.getContent().isEmpty()) {
                sb.append(" ").append(el.getContent());
            }
            sb.append("\n");
        }
    }

    /*Text Color*/

    public void highlightElement(String id, String backColor, int scrollType, boolean changeColor) {
        // The coloring script finds elements the same way: the id, or id + 'a', then id + '+1', id
        // + '+2' until one is missing. fadeElement and scrollToElement use the same pattern.
        if (changeColor) {
            runJavaScript("(function colorElement(id) {" +
                    " var i = 0;" +
                    " var el = document.getElementById(id);" +
                    " if (!el) {" +
                    "  el = document.getElementById(id + 'a');" +
                    " }" +
                    "while (el) {" +
                    "  el.style.backgroundColor = '" + backColor + "';" +
                    "  i++;" +
                    "  el = document.getElementById(id + '+' + i);" +
                    " } })('" + id + "')");
        }
        if (scrollType != DO_NOT_SCROLL) {
            mScrollType = scrollType;
            scrollToElement(id);

            //In two-pane mode, notify the other pane of the new verse position
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE
                    && StringUtils.startsWithDigit(id)
            ) {
                // Only the leading digits are passed to the other pane, so an id such as '12a' is
                // sent as verse 12.
                String verseNumber = StringUtils.getFirstDigits(id);
                ScrollPosition sp = new ScrollPosition(verseNumber);
                mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
            }
        }
    }

    private void fadeElement(String id, String fromColor, String toColor, String finalColor) {
        String rgbFrom = ColorUtils.hexColorToRgbArray(fromColor);
        String rgbTo = ColorUtils.hexColorToRgbArray(toColor);
        runJavaScript("(function fadeElement(id) {" +
                " var i = 0;" +
                " var el = document.getElementById(id);" +
                " if (!el) {" +
                "  el = document.getElementById(id + 'a');" +
                " }" +
                "while (el) {" +
                "  fade(el, " + rgbFrom + ", " + rgbTo + ", '" + finalColor + "', 3000);" +
                "  i++;" +
                "  el = document.getElementById(id + '+' + i);" +
                " } })('" + id + "')");
    }

    /*Scroll*/

    private void scrollToElement(String id) {
        // Scrolling needs the rendered page. If it is not loaded yet, the id is kept in
        // mWaitingToScrollId and mRunnable retries every 100 ms until it is. onReadyToScroll from
        // the viewer can also pick it up. A later call replaces the waiting id.
        if (hasViewer()) {
            if (getViewer().isContentLoaded()) {
                // The scale is refreshed here because every position the script reports is
                // unscaled, and jsiScrollToYPos multiplies by it.
                mScale = getViewer().getScale();
                // Section and verse positions are re-read when missing, or after a font-size or
                // line-height change has marked them stale.
                if (mNeedToUpdateSectionPositions || mSectionHeadingPositions == null) {
                    updateSectionHeadingPositions();
                }
                if (mVersePositions == null || mNeedToUpdateVersePositions) {
                    updateVersePositions();
                }

                //Scroll to element
                runJavaScript("(function scrollToElement(id) {" +
                        " var found = false;" +
                        " var i = 0;" +
                        " var el = document.getElementById(id);" +
                        " var yTop = 0;" +
                        " var yBottom = 0;" +
                        " if (!el) {" +
                        "  el = document.getElementById(id + 'a');" +
                        " }" +
                        "while (el) {" +
                        "  var rect = el.getBoundingClientRect();" +
                        "  if (rect) {" +
                        "    if (yTop == 0) { yTop = rect.top; }" +
                        "    yBottom = rect.bottom;" +
                        "    found = true;" +
                        "  }" +
                        "  i++;" +
                        "  el = document.getElementById(id + '+' + i);" +
                        " }" +
                        "if (found) {" +
                        "  yTop = yTop + window.pageYOffset;" +
                        "  yBottom = yBottom + window.pageYOffset;" +
                        "  JsInterface.scrollToYPos(yTop, yBottom);" +
                        " } })('" + id + "')"
                );
                // The script looks for the element with this id, or id + 'a' when there is none,
                // then the continuation parts id + '+1', id + '+2' and so on. It takes the top
                // from the first part and the bottom from the last, adds pageYOffset, and calls
                // back only if something was found.
                mWaitingToScrollId = null;
            } else {
                log("Not ready to scroll yet");
                mWaitingToScrollId = id;
                getHandler().postDelayed(mRunnable, 100);
            }
        }
    }

    /**
     * Ignored while an earlier scroll is still waiting for the page to load.
     */
    public void scrollToVerse(int verseNumber) {
        if (!isWaitingToScroll()) {
            String verseStr = Integer.toString(verseNumber);
            verseStr = getVerseNumberOrVerseRange(verseStr);
            scrollToElement(verseStr);
        }
    }

    private String getVerseNumberOrVerseRange(String verseStr) {
        String result = verseStr;
        if (mChapter != null) {
            result = mChapter.getVerseNumberOrVerseRange(verseStr);
        }
        return result;
    }

    @SuppressWarnings("unused")
    private void logElementPositions(ElementPositions eps) {
        if (eps != null) {
            for (ElementPosition ep : eps) {
                Log.i("Element Position", ep.getId() + ": " + ep.getPos());
            }
        }
    }

    public void scrollToTopOfPage(boolean isAnimated) {
        getViewer().scroll(0, isAnimated);
    }

    public void scrollToPosition(ScrollPosition sp) {
        scrollToPosition(sp, true);
    }

    /**
     * Reverses getCurrentScrollPosition using this pane's own verse positions, so the same verses
     * line up even when the two texts differ in length. Nothing scrolls when neither id is a verse
     * number or when the ids are not found here.
     */
    private void scrollToPosition(ScrollPosition sp, boolean isAnimated) {
        if (sp != null
                && hasViewer()
        ) {
            if (sp.isAtTop()) {
                getViewer().scroll(0, isAnimated);

            } else {
                if (mVersePositions == null || mNeedToUpdateVersePositions) {
                    updateVersePositions();
                }
                if (mVersePositions != null
                        && !mUpdatingVersePositions
                ) {
                    int moveToYScaled = -1;
                    int screenHeight = getAvailableViewerHeight();
                    String prevElementIdOnOtherPane = sp.getPrevElementId();
                    String firstVisibleElementIdOnOtherPane = sp.getFirstVisiblElementId();
                    boolean isPrevElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getPrevElementId());
                    boolean isFirstVisibleElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getFirstVisiblElementId());
                    if (isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber) {
                        int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
                        int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
                        if (prevVersePos >= 0 && firstVisiblePos >= 0) {
                            int distanceBetweenElements = firstVisiblePos - prevVersePos;
                            // Puts the same share of the previous gap on screen. Prev at 1000,
                            // first visible at 1200 and 50 percent give 1200 - 100 = 1100. The
                            // value is clamped at 0, then multiplied by mScale to get viewer
                            // pixels.
                            int moveToY = firstVisiblePos - ((distanceBetweenElements * sp.getPrevShowingPercent()) / 100);
                            moveToY = Math.max(0, moveToY);
                            moveToYScaled = (int) (moveToY * mScale);
                        }
                    } else if (!isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber) {
                        int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
                        if (firstVisiblePos >= 0) {
                            moveToYScaled = (int) (firstVisiblePos * mScale);
                            // Only one of the two ids is a verse, so that verse is placed 10% of
                            // the visible height below the top edge. A result below 0 leaves the
                            // view where it is.
                            moveToYScaled = moveToYScaled - (int)(screenHeight * 0.1);
                        }
                    } else if (isPrevElementIdAVerseNumber) {
                        int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
                        if (prevVersePos >= 0) {
                            moveToYScaled = (int) (prevVersePos * mScale);
                            moveToYScaled = moveToYScaled - (int)(screenHeight * 0.1);
                        }
                    }
                    if (moveToYScaled >= 0) {
                        getViewer().scroll(moveToYScaled, isAnimated);
                    }
                }
            }
        }
    }

    /*Javascript*/

    private void updateSectionHeadingPositions() {
        mSectionHeadingPositions = new ElementPositions();
        runJavaScript("(function getSectionHeadingPositions() {" +
                " var i = 1;" +
                " var el = document.getElementById('s' + i);" +
                " var yTop = 0;" +
                " var yBottom = 0;" +
                " while (el) {" +
                "  var rect = el.getBoundingClientRect();" +
                "  if (rect) {" +
                "    yTop    = rect.top + window.pageYOffset;" +
                "    yBottom = rect.bottom + window.pageYOffset;" +
                "    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);" +
                "   }" +
                "  i++;" +
                "  el = document.getElementById('s' + i);" +
                " } })()"
        );
        mNeedToUpdateSectionPositions = false;
    }

    /**
     * Asynchronous: positions arrive later through addVersePosition or addVersePositions.
     * mUpdatingVersePositions stays true until finishedUpdatingVersePositions. Until then
     * getCurrentScrollPosition, getNearestElementId and scrollToPosition give no result. Only div
     * elements with a non-empty id are reported, with tops in page coordinates (rect.top +
     * pageYOffset).
     */
    private void updateVersePositions() {
        if (hasViewer() && getViewer().isContentLoaded()) {
            //Request verse positions.
            //Results are asynchronous and are returned via the JavaScript interface.
            mScale = getViewer().getScale();
            mVersePositions = new ElementPositions();
            mUpdatingVersePositions = true;
            mNeedToUpdateVersePositions = false;
            String jsCode = "(function getVersePositions() {" +
                    " var nodes = document.getElementsByTagName('div');" +
                    " var yTop = 0;" +
                    " var yBottom = 0;" +
                    " var jsonData = [];" +
                    "var i;" +
                    " for (i = 0; i < nodes.length; i++) {" +
                    "   var id = nodes[i].id;" +
                    "   if (id != '') {" +
                    "     var rect = nodes[i].getBoundingClientRect();" +
                    "     if (rect) {" +
                    "      yTop    = rect.top + window.pageYOffset;" +
                    "       yBottom = rect.bottom + window.pageYOffset; ";
            // With the Android WebView, each element is sent as its own interface call. Otherwise
            // all elements are batched into one JSON array and parsed in jsiAddVersePositions.
            // Both paths end with the finished call.
            if (getConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) {
                //Send each verse position separately via the JavaScript interface
                jsCode += "       JsInterface.addVersePosition(id, yTop, yBottom);" +
                        "        }" +
                        "     }" +
                        "   }" +
                        "   JsInterface.finishedUpdatingVersePositions();" +
                        " })()";
            } else {
                //Send all verse positions at once as a JSON array
                jsCode += "         var item = {};" +
                        "         item[\"id\"] = id;" +
                        "         item[\"top\"] = yTop;" +
                        "         item[\"bottom\"] = yBottom;" +
                        "         jsonData.push(item);" +
                        "       }" +
                        "     }" +
                        "   }" +
                        "   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()";
            }
            runJavaScript(jsCode);
        }
    }

    /**
     * A new font size moves every element, so stored positions are marked stale and re-read before
     * the next scroll. The size is in px.
     */
    public void changeFontSize(int fontSize) {
        if (fontSize != mFontSize) {
            String size = fontSize + "px";
            runJavaScript(
                    "(function changeFontSize() {" +
                            " var el = document.getElementsByTagName('body')[0];" +
                            " el.style.fontSize = '" + size + "'; })()"
            );
            mFontSize = fontSize;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    /**
     * Line height is a percentage; stored positions are marked stale for the same reason as with
     * font size.
     */
    public void changeLineHeight(int lineHeight) {
        if (lineHeight != mLineHeight) {
            String lineHeightStr = lineHeight + "%";
            runJavaScript(
                    "(function changeLineHeight() {" +
                            " var el = document.getElementsByTagName('body')[0];" +
                            " el.style.lineHeight = '" + lineHeightStr + "'; })()"
            );
            mLineHeight = lineHeight;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    /**
     * GeckoView pages and chapters with annotations are rebuilt from flushed HTML. Otherwise
     * colors are patched into the first stylesheet. User-interface styles are skipped, and span.wj
     * colors apply only when both "wj-enabled" and "show-red-letters" are set.
     */
    public void updateColorTheme() {
        int backColor = getBackgroundColor();
        mLayout.setBackgroundColor(backColor);
        if (hasViewer()) {
            getViewer().setBackgroundColor(backColor);
        }
        updateLayoutConfigButtonColorAndFont();

        Chapter chapter = getChapter();
        if (isGeckoViewUsed() || (chapter != null && chapter.hasAnnotations())) {
            if (chapter != null) {
                chapter.flushCachedHtml(); //Flush so we don't need to update CSS via JavaScript!
            }
            displayPageInViewer();

        } else {
            boolean showRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
            StringBuilder sbRules = new StringBuilder();
            for (Style style : getConfig().getStyles()) {
                String styleName = style.getName();
                if (!StyleName.isUserInterfaceStyle(styleName)
                        && (showRedLetters || !styleName.equals("span.wj"))
                ) {
                    if (style.hasProperty("color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'color:")
                                .append(colorStr).append("'); ");
                    }
                    if (style.hasProperty("background-color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'background-color:")
                                .append(colorStr).append("'); ");
                    }
                }
            }
            runJavaScript("(function changeColors() { ss = document.styleSheets[0]; "
                    + sbRules + " })()");
            loadBorderImages();
        }
    }

    /*Selected Text*/

    public void retrieveSelectedText(int action) {
        // The action code goes through the page script and comes back in jsiRetrievedSelectedText.
        // The page selection is cleared after it has been read.
        runJavaScript("(function retrieveSelectedText() { " +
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
                "    } })()");
    }

    /*JavaScript*/

    private void runJavaScript(String js) {
        if (hasViewer()) {
            getViewer().runJavaScript(js);
        }
    }

    /**
     * Called from the page script with the unscaled top and bottom of the element found by
     * scrollToElement. The same pair twice in a row is ignored, so a repeated request does not
     * move the view again.
     */
    public void jsiScrollToYPos(String yTop, String yBottom) {
        boolean changed = (! yTop.equals(mPreviousYTop) || ! yBottom.equals(mPreviousYBottom));
        if (hasViewer()
                && changed
        ) {
            int yTopInt = StringUtils.getFirstDigitsAsInt(yTop);
            int yBottomInt = StringUtils.getFirstDigitsAsInt(yBottom);
            int yTopScaled = (int)((float)yTopInt * mScale);
            int yBottomScaled = (int)((float)yBottomInt * mScale);
            int height = yBottomScaled - yTopScaled;

            int screenHeight = getAvailableViewerHeight();
            int currentTopScreenPos = getViewer().getScrollYPosition();
            int currentBottomScreenPos = currentTopScreenPos + screenHeight;

            //Look for nearest section heading and include if close enough
            int prevSectionHeadingYTop = mSectionHeadingPositions.getPreviousPos(yTopInt);
            // mSectionHeadingPositions must already exist here; scrollToElement builds it before
            // it runs the script that calls back.
            int prevSectionHeadingYTopScaled = (int)((float)prevSectionHeadingYTop * mScale);
            // The previous section heading is brought into view when the distance from the
            // heading's top to the element's bottom fits in one screen height. The heading then
            // becomes the target top and no extra space is added above it.
            boolean includeSectionHeading = ((yBottomScaled - prevSectionHeadingYTopScaled) < screenHeight);
            if (includeSectionHeading) {
                yTopScaled = prevSectionHeadingYTopScaled;
            }
            // Scrolls only if the element ends in the lowest 10% of the visible height or below
            // it, or starts above the current top. An element already well inside the screen stays
            // where it is.
            if ((yBottomScaled > (currentBottomScreenPos - (screenHeight * 0.1)))
                    || (yTopScaled < currentTopScreenPos)
            ) {
                //Only scroll if already near bottom of screen or above the top
                int moveToY = yTopScaled;
                // Elements shorter than half a screen get 10% of the screen as space above them.
                // With screenHeight 1000 and yTopScaled 2500 the target is 2400.
                if ((height * 2) < screenHeight && !includeSectionHeading) {
                    //Put some whitespace above
                    moveToY = Math.max(moveToY - (int)(screenHeight * 0.1), 0);
                }
                int distanceToScroll = Math.abs(currentTopScreenPos - moveToY);
                // Long jumps are not animated unless mScrollType is SCROLL_ALWAYS. Going from 0 to
                // 2400 with screenHeight 1000 covers at least two screens, so it jumps.
                // mScrollType keeps the last value set by highlightElement.
                boolean isAnimatedScroll = (mScrollType == SCROLL_ALWAYS)
                        || (distanceToScroll < screenHeight * 2);
                getViewer().scroll(moveToY, isAnimatedScroll);
            }
            mPreviousYTop = yTop;
            mPreviousYBottom = yBottom;
        }
    }

    public void jsiAddSectionHeadingPosition(String id, String yTop, String yBottom) {
        if (mSectionHeadingPositions != null) {
            int pos = StringUtils.getFirstDigitsAsInt(yTop);
            mSectionHeadingPositions.add(id, pos);
        }
    }

    /**
     * Continuation parts, whose ids contain '+', are skipped, so each element is recorded at its
     * first part. Verse ids are reduced to their leading digits and only the first occurrence is
     * kept: '12a' and '12b' both map to '12' at the position of '12a'. Only the leading digits of
     * yTop are kept, so 812.75 becomes 812.
     */
    public void jsiAddVersePosition(String id, String yTop, String yBottom) {
        if (mVersePositions != null
                && !id.contains("+")
        ) {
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
            jsiFinishedUpdatingVersePositions();
        } catch (JSONException e) {
            Log.e("ChapterFragment", "Unable to parse JSON array of verse positions");
        }
    }

    /**
     * Positions are valid from here on. A scroll restore that was deferred while they loaded is
     * tried again, and the plan progress marker is checked again.
     */
    public void jsiFinishedUpdatingVersePositions() {
        mUpdatingVersePositions = false;
        restorePendingScrollPosition();
        detectPlanProgressVisibility();
    }

    /**
     * Each action runs on the UI thread. Unknown action codes, or a fragment with no activity, do
     * nothing.
     */
    public void jsiRetrievedSelectedText(final String text, int action) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null) {
            switch (action) {
                case ACTION_COPY_TEXT:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            copyTextToClipboard(getActivity(), text);
                            String msg = getString("Text_Copied");
                            showSnackbar(msg, Snackbar.LENGTH_SHORT);
                        }
                    });
                    break;
                case ACTION_SHARE_TEXT:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String textToShare = addCopyShareMessageToText(text);
                            shareText(textToShare);
                        }
                    });
                    break;
                case ACTION_DRAW_TEXT_ON_IMAGE:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectedTextListener.onDrawTextOnImage(null, text, "");
                        }
                    });
                    break;
                case ACTION_SEARCH_TEXT:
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

    /*Selected Text Tools*/

    private boolean showSelectedTextTools() {
        boolean bookmarkedAlready = false;
        if (!mSelectedTextItems.isEmpty()
                && mChapter != null
        ) {
            SelectedTextItem item = mSelectedTextItems.get(0);
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(item.getId());
            bookmarkedAlready = (bookmarks != null && !bookmarks.isEmpty());
        }
        return mSelectedTextListener.onShowSelectedTextTools(getBookCollection(), bookmarkedAlready);
    }

    private void hideSelectedTextTools() {
        mSelectedTextListener.onHideSelectedTextTools();
    }

    /*Layout*/

    private int getAvailableViewerHeight() {
        // Viewer height less the audio controls height; 0 when there is no viewer.
        int height = 0;
        if (hasViewer()) {
            height = getViewer().getMeasuredHeight() - getAudioControlsHeight();
        }
        return height;
    }

    /*Library*/

    private Book getBook() {
        // Loads the book on first access as a side effect.
        Book book = null;
        if (isLibraryLoaded()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                book = bc.getBook(getBookId());
                if (book != null && !book.isLoaded()) {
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
     * Maps the pager index to a chapter. Right-to-left collections number pages from the end, and
     * when there is an introduction, page 0 is the introduction. Example with an introduction and
     * 5 chapters (6 pages): right-to-left page 0 gives 6 - 0 - 1 = 5, then 4 after the
     * introduction step, which is the last chapter. Left-to-right page 0 gives -1, so null stands
     * for the introduction. Out-of-range indexes also give null.
     */
    private Chapter getChapter() {
        Chapter chapter = null;
        Book book = getBook();
        if (book != null) {
            List<Chapter> chapters;
            // With "hide-empty-chapters", indexes count only non-empty chapters; getPageCount
            // below is given the same list.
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
                if (index >= 0 && index < chapters.size()) {
                    chapter = chapters.get(index);
                }
            }
        }
        return chapter;
    }

    private int getChapterNumber() {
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateFontSizeIfChanged();
        }
    }

    /**
     * The font size lives in the shared config, so a page that becomes visible catches up with
     * changes made while another page was shown.
     */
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
     * The host activity must implement every listener used here; a missing one fails at attach
     * time with ClassCastException.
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
        if (bookAndChapter.hasChapter()) {
            result = bookAndChapter.getChapter().getLinks();
        }
        return result;
    }

    /*Gestures*/

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Changes the font by at most one step per 100 ms. A factor of 1.04 reads as 104 and increases
     * the size, and 0.995 reads as 99 and decreases it. Exactly 100 changes nothing, though the
     * listener is still told.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long thisTime = System.currentTimeMillis();
            if (thisTime - mPrevTime > 100) {
                int scale = (int)(detector.getScaleFactor() * 100f);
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

    public int getAudioControlsHeight() {
        return mAudioControlsHeight;
    }

    public void setAudioControlsHeight(int value) {
        this.mAudioControlsHeight = value;
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    /**
     * Pausing at the end holds the image at the end rectangle instead of letting the view start
     * another transition.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        if (mKbvImage != null) {
            mKbvImage.pause();
        }
    }

    /*Custom Ken Burns TransitionGenerator*/

    //Transition generator that moves between the start and end rectangles of the chapter's image motion
    public static class KenBurnsTransitionGenerator implements TransitionGenerator {
        /**
         * Used only by the no-argument constructor.
         */
        static final int DEFAULT_TRANSITION_DURATION = 10000;

        private long mTransitionDuration;
        private Interpolator mTransitionInterpolator;
        private Transition mLastGenTrans;

        private ImageMotion mImageMotion = null;

        /**
         * Default constructor. Uses default transition duration and interpolator.
         */
        public KenBurnsTransitionGenerator() {
            this(DEFAULT_TRANSITION_DURATION, new AccelerateDecelerateInterpolator());
        }

        public KenBurnsTransitionGenerator(ImageMotion motion, long duration) {
            setTransitionDuration(duration);
            setTransitionInterpolator(new AccelerateDecelerateInterpolator());
            setImageMotion(motion);
        }

        public KenBurnsTransitionGenerator(long transitionDuration, Interpolator transitionInterpolator) {
            setTransitionDuration(transitionDuration);
            setTransitionInterpolator(transitionInterpolator);
        }

        /**
         * Start rectangle of the motion. It needs an ImageMotion, so it cannot be used after the
         * no-argument constructor.
         */
        public RectF getInitialRect(RectF drawableBounds, RectF viewport) {
            RectF maxCrop = getMaxCrop(drawableBounds, viewport);
            return getRectWithCorrectAspectRatio(drawableBounds, viewport, maxCrop, mImageMotion.getStartRect());
        }

        /**
         * Without an ImageMotion, both rectangles passed to the Transition are null.
         */
        @Override
        public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
            //Get biggest inscribed rectangle inside the display frame
            //with same aspect ratio as image bounds
            RectF srcRect = null;
            RectF dstRect = null;
            if (mImageMotion != null) {
                RectF maxCrop = getMaxCrop(drawableBounds, viewport);

                srcRect = getRectWithCorrectAspectRatio(drawableBounds, viewport,
                        maxCrop, mImageMotion.getStartRect());
                dstRect = getRectWithCorrectAspectRatio(drawableBounds, viewport,
                        maxCrop, mImageMotion.getEndRect());
            }

            mLastGenTrans = new Transition(srcRect, dstRect, mTransitionDuration, mTransitionInterpolator);
            return mLastGenTrans;
        }

        /**
         * ImageRect values strictly between 0 and 2 are fractions of the image size; any other
         * value is absolute pixels. Left 0.25 on an image 800 wide gives 200, while left 120 stays
         * 120. The result is then scaled from the ImageMotion size to the drawable bounds. Only
         * left, top and width are read: height comes from the maxCrop aspect ratio, so the
         * rectangle always has the viewport's shape. Requires mImageMotion.
         */
        private RectF getRectWithCorrectAspectRatio(RectF drawableBounds, RectF viewport, RectF maxCrop, ImageRect imgRect) {
            int rectWidth;
            int rectLeft = (int)imgRect.left;
            if (imgRect.left > 0 && imgRect.left < 2) {
                rectLeft = (int)(imgRect.left * mImageMotion.getImageWidth());
            }
            rectWidth = (int)imgRect.width;
            if (imgRect.width > 0 && imgRect.width < 2) {
                rectWidth = (int)(imgRect.width * mImageMotion.getImageWidth());
            }

            int rectTop = (int)imgRect.top;
            if (imgRect.top > 0 && imgRect.top < 2) {
                rectTop = (int)(imgRect.top * mImageMotion.getImageHeight());
            }

            //Resize values to match target view size
            //(assume left and top are same aspect ratio as width)
            float resizeFactorX = drawableBounds.width() / mImageMotion.getImageWidth();
            float resizeFactorY = drawableBounds.height() / mImageMotion.getImageHeight();
            rectLeft = (int)((float)rectLeft * resizeFactorX);
            rectWidth = (int)((float)rectWidth * resizeFactorX);
            rectTop = (int)((float)rectTop * resizeFactorY);

            //Adjust rect proportions to maxCrop
            float zoomFactor = (float)rectWidth / maxCrop.width();
            float width = maxCrop.width() * zoomFactor;
            float height = maxCrop.height() * zoomFactor;

            //Make sure left is in bounds
            int widthDiff = (int)(drawableBounds.width() - width);
            int left;
            if (widthDiff > 0) {
                left = Math.min(rectLeft, widthDiff);
            } else {
                left = 0;
            }

            //Make sure top is in bounds
            int heightDiff = (int)(drawableBounds.height() - height);
            int top;
            if (heightDiff > 0) {
                top = Math.min(rectTop, heightDiff);
            } else {
                top = 0;
            }

            return new RectF(left, top, left + width, top + height);
        }

        /**
         * Largest rectangle with the viewport's shape that fits in the drawable, anchored at 0,0.
         * A 1000 x 500 drawable in a 400 x 400 viewport gives 500 x 500; in an 800 x 200 viewport
         * it gives 1000 x 250.
         */
        private RectF getMaxCrop(RectF drawableBounds, RectF viewportRect) {
            // The maximum crop area has the same ratio as the ImageView.
            // Also, it's maximum size allowed is the size of the bitmap itself

            float drawableRatio = MathUtils.getRectRatio(drawableBounds);
            float viewportRectRatio = MathUtils.getRectRatio(viewportRect);
            RectF maxCrop;

            if (drawableRatio > viewportRectRatio) {
                float r = drawableBounds.height() / viewportRect.height() * viewportRect.width();
                float b = drawableBounds.height();
                maxCrop = new RectF(0, 0, r, b);
            } else {
                float r = drawableBounds.width();
                float b = drawableBounds.width() / viewportRect.width() * viewportRect.height();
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

    /*Selected Text*/

    private void onTextSelected(String id) {
        // Selection is ignored while audio plays. The item is added before asking the listener to
        // show the tools; if the listener declines, the item is removed again and the page is not
        // marked. Once "annotation-max-select" items are selected, further taps do nothing.
        if (!isAudioPlaying()) {
            int maxSelections = getFeatures().getIntegerValue("annotation-max-select");
            if (mSelectedTextItems != null && mSelectedTextItems.size() < maxSelections) {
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
     * Deselecting the last item hides the tools.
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
     * Existing highlighting on the items is removed first, so each item ends up with only the new
     * pen. The page is updated by script, the selection is cleared, and the added annotations are
     * saved and synchronized.
     */
    public void highlightSelectedText(int penIndex) {
        if (mChapter != null) {
            deselectSelectedText();
            removeHighlightStylesFromSelectedText();

            //Add text and other info to selected items
            AnnotationsDisplayWriter writer = getDataManager().getAnnotationsDisplayWriter();
            writer.addTextToSelectedItems(mChapter, mSelectedTextItems);
            Annotations annotationsAdded = mChapter.addHighlighting(mSelectedTextItems,
                    penIndex, DateUtils.getCurrentDateToNearestSecond());
            for (SelectedTextItem item : mSelectedTextItems) {
                String js = "highlightElements('" + item.getId() + "', " + penIndex + ");";
                runJavaScript(js);
            }
            mSelectedTextItems.clear();
            saveAddedAnnotations(annotationsAdded);
        }
    }

    public SelectedTextItems getSelectedTextItems() {
        return mSelectedTextItems;
    }

    public boolean hasSelectedTextItems() {
        return (mSelectedTextItems != null
                && ! mSelectedTextItems.isEmpty()
        );
    }

    public Reference getReferenceFromSelectedItems() {
        Reference ref = null;
        if (hasSelectedTextItems()) {
            DisplayWriter writer = getDataManager().getDisplayWriter();
            ref = writer.getSelectedTextReference(
                    getBookCollection(), getCurrentBook(), getCurrentChapterOrIntroduction(),
                    getSelectedTextItems());
        }
        return ref;
    }

    public void removeHighlightingFromSelectedText() {
        if (mChapter != null) {
            deselectSelectedText();
            Annotations removedAnnotations = removeHighlightStylesFromSelectedText();
            saveDeletedAnnotations(removedAnnotations);
        }
        mSelectedTextItems.clear();
    }

    private Annotations removeHighlightStylesFromSelectedText() {
        Annotations removedAnnotations = new Annotations();
        if (mChapter != null) {
            removedAnnotations = mChapter.removeHighlighting(mSelectedTextItems);
            for (SelectedTextItem item : mSelectedTextItems) {
                String js = "removeHighlightingFromElements('" + item.getId() + "');";
                runJavaScript(js);
            }
        }
        return removedAnnotations;
    }

    private void deselectSelectedText() {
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
     * Works on the first selected item only. A new bookmark's index in the chapter links is what
     * "B-" links refer to. The chapter's cached HTML is flushed so a rebuilt page matches, and the
     * tools are hidden 200 ms later.
     */
    public void toggleBookmarkForSelectedText() {
        if (!mSelectedTextItems.isEmpty() && mChapter != null) {
            SelectedTextItem selectedItem = mSelectedTextItems.get(0);
            String sectionId = selectedItem.getId();
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(sectionId);
            int index;
            if (bookmarks == null) {
                //Add a bookmark to the displayed page and save it
                AnnotationsDisplayWriter writer = getDataManager().getAnnotationsDisplayWriter();
                writer.addTextToSelectedItems(mChapter, mSelectedTextItems);
                Annotation bookmark = mChapter.addBookmark(selectedItem, null,
                        DateUtils.getCurrentDateToNearestSecond());
                index = getLinks().addAnnotation(bookmark);
                runJavaScript("addBookmark('" + sectionId + "', " + index + ")");
                saveAddedAnnotation(bookmark);

            } else {
                //Remove bookmarks from the section
                Annotation bookmark = bookmarks.get(0);
                index = getLinks().getAnnotations().indexOf(bookmark);
                if (index >= 0) {
                    runJavaScript("removeBookmark(" + index + ")");
                }
                Annotations annotations = mChapter.getAnnotations().remove(AnnotationType.BOOKMARK, sectionId);
                saveDeletedAnnotations(annotations); //Save Annotation to database
            }

            //Clear out the HTML cache to prevent bookmarks from reoccurring later.
            mChapter.flushCachedHtml();
            showSelectedTextTools(); //Helps with bookmark/unbookmark toggle
            clearSelectedText();
            getHandler().postDelayed(mRunnableHideSelectedTextTools, 200);
        }
    }

    public void clearSelectedText() {
        deselectSelectedText();
        mSelectedTextItems.clear();
    }

    public void copySelectedText() {
        String text = getTextToCopyOrShare();
        copyTextToClipboard(getActivity(), text);
        clearSelectedText();
        hideSelectedTextTools();
        String msg = getString("Text_Copied");
        showSnackbar(msg, Snackbar.LENGTH_SHORT);
    }

    public void copyLongPressSelectedText() {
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

    private void shareText(String text) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        Reference reference = getReferenceFromSelectedItems();
        trackShareContent("text", reference);
        mgr.shareText(getString("Share_Via"), text);
    }

    /**
     * The result holds the selected text with its reference, then the collection's
     * "copy-share-message", then a deep link if one exists, each on its own line.
     */
    private String getTextToCopyOrShare() {
        //Get current book chapter
        BookChapter bookChapter = getBookChapterForSelectedText();

        //Get selected text and reference
        String result = mWriter.getSelectedTextAndReference(
                getBookCollection(), bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);
        result = addCopyShareMessageToText(result);

        //Add Deferred Deep Link
        Reference ref = getReferenceFromSelectedItems();
        String deepLink = getLibrary().getDeferredDeepLinkForReference(ref);
        if (StringUtils.isNotBlank(deepLink)) {
            result = result + "\n" + deepLink;
        }

        return result;
    }

    /**
     * On a book tab (index above 0), the text comes from the tab's corresponding book and chapter.
     */
    private BookChapter getBookChapterForSelectedText() {
        Book book = getBook();
        Chapter chapter = mChapter;
        BookChapter bookChapter;
        int tabIndex = getCurrentBookTabIndex(getPaneIndex());

        //Get corresponding book and chapter in book tab, if available.
        if (tabIndex > 0) {
            bookChapter = getLibrary().getCorrespondingBookAndChapterInBookTab(
                    getBookCollection(), book, chapter, tabIndex);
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
        mSelectedTextListener.onAddNoteToSelectedText(
                getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        clearSelectedText();
    }

    private void saveAddedAnnotation(Annotation annotation) {
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotation(annotation);
        mgr.saveAnnotation(getBookCollection(), getBook(), getChapter(), annotation);
        getDataManager().synchronizeAnnotationsWithServerDatabase();

    }

    private void saveAddedAnnotations(Annotations annotations) {
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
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
     * The annotation's section id becomes the verse range of its reference. A reference that is
     * already set is kept.
     */
    private void addReferenceToAnnotation(Annotation annotation) {
        if (!annotation.hasReference()) {
            Reference ref = new Reference(getBookCollection().getId(), getBook().getBookId(), mChapter.getChapterNumber());
            ref.setVerseRange(annotation.getSectionId());
            annotation.setReference(ref);
        }
    }

    private void saveDeletedAnnotations(Annotations removedAnnotations) {
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        mgr.deleteAnnotations(getBookCollection(), getBook(), getChapter(), removedAnnotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    public void drawSelectedTextOnImage() {
        BookChapter bookChapter = getBookChapterForSelectedText();
        String text = mWriter.getSelectedText(getBookCollection(), bookChapter.getBook(),
                bookChapter.getChapter(), mSelectedTextItems);
        Reference ref = mWriter.getSelectedTextReference(
                getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        String refTitle = getLibrary().getReferenceDisplayString(getBookCollection(), ref);
        mSelectedTextListener.onDrawTextOnImage(ref, text, refTitle);
        clearSelectedText();
    }

    /*Bloom Book Player*/

    private String getUrlForBloomPlayer(Book book) {
        // The book url is the first query parameter, and the other options follow with '&'. A back
        // button is added only when a contents screen exists.
        String htmlPath = "file:///android_asset/bloom-player/bloomplayer.htm";
        String bookUrl = getBookUrlInAssets(book);
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true" +
                "&hideFullScreenButton=true&host=readerapp";
        if (getLibrary().hasContentsScreen()) {
            params = params + "&showBackButton=true";
        }
        if (! getLibrary().getAppConfig().getAnalytics().isEnabled()) {
            params = params + "&independent=false";
        }
        return htmlPath + "?url=" + bookUrl + params;
    }

    /**
     * Only spaces are escaped; all other characters are used as they are.
     */
    @NotNull
    private String getBookUrlInAssets(Book book) {
        String bookUrl = "file:///android_asset/books/" + getBookCollection().getId() +
                "/" + book.getBookId() + "/" + book.getFilename();
        bookUrl = bookUrl.replace(" ", "%20"); //Fix for Book id's with spaces
        return bookUrl;
    }

    /**
     * The message types listed with no action are accepted and ignored; any other type is logged
     * as unexpected.
     */
    public void jsiReceiveMessage(String message) {
        //JsInterface interface entry point for Bloom Player commands
        //Receive messages posted to readerapp from bloom player and respond accordingly
        log("Bloom Player Message: " + message);
        JsonParser parser = new JsonParser();
        JsonObject data = parser.parse(message);
        String messageType = data.getValueAsString("messageType");
        switch (messageType) {
            case "backButtonClicked":
                getCommonBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pauseBloomPlayerAndNavigateUp();
                    }
                });
                break;
            case "logError":
                Log.e("Error message received", data.getValueAsString("message"));
                break;
            case "sendAnalytics":
                break;
            case "reportBookProperties":
                setDeviceOrientationForBloomPlayer(data);
                break;
            case "updateBookProgressReport":
                break;
            case "showNavBar":
                break;
            case "hideNavBar":
                break;
            default:
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                break;
        }
    }

    /**
     * Maps a Bloom url to the book's asset copy. The greedy match takes the last path segment made
     * only of hex digits and hyphens that is followed by more path: ".../ab12-cd/images/p.png"
     * gives id "ab12-cd" and file "images/p.png". Urls that do not match, or whose id is unknown,
     * come back unchanged. A file name starting with index.htm is redirected to the book's own
     * file name.
     */
    private String getBloomBookFilePath(String url) {
        String result = url;
        String regex = ".*/([0-9a-fA-F-]+)/(.+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            String instanceId = matcher.group(1);
            String filename = matcher.group(2);
            if (instanceId != null && filename != null) {
                BookCollection bc = getBookCollection();
                Book book = bc.getBookFromBloomId(instanceId);
                if (book != null) {
                    filename = decodeUrlPath(filename);
                    if (filename.startsWith("index.htm") && !book.getFilename().equalsIgnoreCase("index.htm")) {
                        //Replace Bloom index.htm filename with book filename
                        filename = filename.replace("index.htm", book.getFilename());
                    }
                    result = "file:///android_asset/books/" + bc.getId() + "/" + book.getBookId() +
                            "/" + filename;
                    Log.d("AB-Bloom", "Bloom book path: " + result);
                }
            }
        }
        return result;
    }

    /**
     * A book that can rotate unlocks orientation. Otherwise the screen is locked to the
     * orientation the book reports.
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
     * Double quotes in the JSON are escaped because it goes inside a double-quoted JavaScript
     * string. Does nothing for other books, or without a viewer or an activity.
     */
    private void postMessageToBloomPlayer(final String json) {
        if (isUsingBloomPlayer() && hasViewer() && getActivity() != null) {
            getCommonBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsonMessage = json.replace("\"", "\\\"");
                    getViewer().runJavaScript("window.postMessage(\"" + jsonMessage + "\", \"*\")");
                }
            });
        }
    }

    public void pauseBloomPlayerPlayback() {
        pauseBloomPlayer();
    }

    /**
     * The pause is posted to the UI thread first. Navigating BLOOM_PLAYER_NAVIGATION_DELAY_MS
     * later lets it run before the screen changes. Without a handler, navigation happens at once.
     */
    private void pauseBloomPlayerAndNavigateUp() {
        //Pause Bloom Player playback before going to contents screen
        pauseBloomPlayerPlayback();

        //Navigate to contents screen after a small delay
        if (getHandler() != null) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLinkCallback != null) {
                        mLinkCallback.onUpArrowPressed();
                    }
                }
            }, BLOOM_PLAYER_NAVIGATION_DELAY_MS);
        } else if (mLinkCallback != null) {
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
        return (book != null && book.isUsingBloomPlayer());
    }

    private boolean isHtml5Module() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();
        return (book != null && book.isHtml5Module());
    }
}
