package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flaviofaria.kenburnsview.KenBurnsView;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ElementPositions;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class ChapterFragment extends BaseFragment implements
        GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {
    private Chapter mChapter = null;
    private String mBookId = "";
    private String mBookCollectionId = "";
    private WebViewer mWebViewer;
    private PopupWindow mPopupWindow;
    private float mScale;
    private boolean mIgnoreNextTouch = false;
    private ElementPositions mVersePositions;
    private boolean mUpdatingVersePositions = false;
    private String mSavedPositionId = null;
    private long mLastGestureTime = 0;
    private SelectedTextItems mSelectedTextItems;
    private boolean mCurrentPageHasQuizQuestion = false;
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleDetector = null;
    private OnScreenTapListener mScreenTapCallback = null;
    private OnPageLoadedListener mPageLoadedCallback = null;
    private LinkListener mLinkCallback = null;
    private OnVerseSelectedListener mVerseSelectCallback = null;
    private int mViewerScrollY = 0;
    private boolean mDoubleTapEnabled = true;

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
                // A saved position takes priority over the library's current verse.
                String verse = (mSavedPositionId != null) ? mSavedPositionId : getLibrary().getCurrentVerse();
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

    private PopupManager mPopupManager;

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
}
