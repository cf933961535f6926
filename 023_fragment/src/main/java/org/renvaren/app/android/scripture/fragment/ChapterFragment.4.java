package org.renvaren.app.android.scripture.fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;

import com.flaviofaria.kenburnsview.KenBurnsView;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.media.AudioFileSearchTask;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;

public class ChapterFragment extends BaseFragment
        implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {

    private Chapter mChapter = null; // Chapter being displayed

    // Root layout of the fragment
    private View mLayout;
    private int mCurrentQuizQuestionNumber = 0; // Current question number being answered on quiz

    // Pending delayed quiz actions
    private Runnable mQuizAnswerColorDelayRunnable;
    private Runnable mQuizAutoAdvanceRunnable;

    // Video
    private Video mCurrentVideo; // Video being played

    private LinkListener mLinkCallback = null;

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

                            if (!videoFile.toLowerCase().startsWith("file://")) {
                                fileSourceStr = "file://" + videoFile;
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

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnVerseSelectedListener {
        void onVerseNumberPressed(String verseId);
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition params, String referenceForLog);
    }

    public interface OnSelectedTextListener  {
        void onAddNoteToSelectedText(BookCollection bc, Book book, Chapter chapter, SelectedTextItems selectedTextItems);
        void onDrawTextOnImage(Reference currentChapter, String imagePath, String imageCaption);
        void onHideSelectedTextTools();
        void onHighlightSelectedText(int selectColor);
        void onRemoveHighlightingFromSelectedText();
        boolean onShowSelectedTextTools(BookCollection bc, boolean isExpandedAudioNotesViewShowing);
        void onTextSelectionChanged(int selectedTextItemCount);
        void onSearch(String s);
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
}
