package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;

public class BookFragment extends BaseFragment
	implements CustomViewPager.OnSizeChangedListener,
		AudioManager.OnAudioFocusChangeListener
{
	private CustomViewPager mPager1;
	private BookPagerAdaptor mAdaptor1;

	// Audio related members
	private TextView mSubtitlesTextView;
    private LinearLayout mAudioSeekBarContainer;
	private MediaObserver mObserver = null;
	private Timing mCurrentTiming = null;
	private String mCurrentElementId = null;

    private boolean mSwipeBetweenBooks = false;

    private int mPageIndex = 0;
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;
    private Timer mFadeOutBackgroundAudioTimer;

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
}
