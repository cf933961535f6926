package org.renvaren.app.android.scripture.fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.flaviofaria.kenburnsview.KenBurnsView;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;

/**
 * Chapter page fragment that also drives the assistant chat, reading-plan buttons, quiz pages with
 * their audio and per-question timer, and the next/previous chapter buttons shown at the end of a
 * chapter.
 */
public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener,
        KenBurnsView.TransitionListener {
    private Chapter mChapter = null;
    private View mLayout;
    private ImageView mPreviousChapterButton;
    private ImageView mNextChapterButton;
    private int mPreviousChapterButtonBottomMargin;
    private int mNextChapterButtonBottomMargin;
    private int mCurrentQuizQuestionNumber = 0;
    private boolean mCurrentPageHasQuizQuestion = false;
    private boolean mCurrentPageShowsQuizKeypad = false;
    private boolean mQuizTimingActive = false;
    private long mQuizTimingStartMs = 0;
    private long mQuizTimingDurationMs = 0;
    private int mQuizTimingQuestionNumber = 0;
    private Runnable mQuizTimingRunnable;
    private boolean mOnScrollEventHandlerEnabled = true;
    private LinkListener mLinkCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private boolean mDoubleTapEnabled = true;

    private void onAssistantQuerySubmitted(String query) {
        // Any earlier request is stopped first so its chunks do not interleave with the answer to
        // this query.
        stopAIManager();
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
            if(isAssistantChatVisible()) {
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

}
