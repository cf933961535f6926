/*
 * Drives audio navigation and the audio toolbar for a book reading screen. A button press arrives
 * in movePlayerPosition as a move code. Books played from one audio file across picture pages take
 * their own path; all other books move by verse, section or ten seconds through a chapter's
 * timings, and cross into the previous or next chapter when the timings run out. Each path pauses
 * playback if it was running, seeks, records the new timing in mCurrentTiming and highlights it,
 * then restarts playback or refreshes the toolbar. updateAudioToolbar reduces the players' state
 * to one toolbar state and reshapes the toolbar, title bar and buttons to match, doing that work
 * on the main thread.
 */
package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

/**
 * Book screen fragment that also listens for pager size changes and audio focus changes; the
 * members here share the current timing and the toolbar widgets between the navigation code and
 * the toolbar code.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Navigation buttons whose visibility updateForwardBackAudioButtons sets from whether the
     * chapter audio has timings; start and end are shown in both cases.
     */
    private AppCompatImageButton btnStart;
    private AppCompatImageButton btnEnd;
    private AppCompatImageButton btnForward;
    private AppCompatImageButton btnBack;
    private AppCompatImageButton btnForward10;
    private AppCompatImageButton btnBack10;
    /**
     * Only one of the two full screen buttons is shown at a time, and only while the toolbar is
     * overlaid on the page.
     */
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;

    /**
     * Timing last moved to and highlighted. Null means no position, so verse moves start from
     * index -1: forward lands on the first timing, and back leaves the chapter. Every move that
     * leaves the chapter resets it to null.
     */
    private Timing mCurrentTiming = null;

    /**
     * While false, updateAudioToolbar(AudioState) returns without touching the toolbar;
     * movePlayerPosition turns it back on before every move.
     */
    private boolean mAudioToolbarUpdatingEnabled = true;

    /**
     * Hidden with GONE for OFF and NO_AUDIO, made visible for PAUSED, and for PLAYING only when it
     * is not overlaid.
     */
    private LinearLayout mAudioToolbar;
    private LinearLayout mTopTitleToolbar;

    /**
     * Bound to the main looper so toolbar updates requested from other threads are re-posted to
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set back to false each time the toolbar is made visible.
     */
    private boolean mAudioToolbarOffScreen = false;
    /**
     * While true, a PLAYING state does not slide the overlaid toolbar out of view.
     */
    private boolean mIsCreatingView = false;

    // moveTo: 0 = section back, 1 = verse back, 2 = verse forward, 3 = section forward,
    // 4 = back 10 seconds, 5 = forward 10 seconds
    private void movePlayerPosition(int moveTo) {
        AppMediaPlayer player = getPlayer();
        // Toolbar updates are re-enabled first so that the moves below can refresh the buttons.
        setAudioToolbarUpdatingEnabled(true);
        BookChapter bookChapter = getBookChapterForAudio();
        // In a single audio file story book every page shares one recording, so all six codes are
        // handled by page rather than by chapter timings.
        if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
            movePlayerPositionInSingleAudioFileStoryBook(moveTo, player);
        } else {
            switch (moveTo) {
                case 0:
                    onAudioBackSectionButtonPressedInChapter();
                    break;
                case 3:
                    onAudioForwardSectionButtonPressedInChapter();
                    break;
                // Covers verse steps (1, 2) and ten-second seeks (4, 5); any other code pauses and
                // resumes without moving.
                default:
                    onAudioBackForwardButtonPressedInChapter(moveTo);
                    break;
            }
        }
    }

    private void onAudioBackForwardButtonPressedInChapter(int moveTo) {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        // With no audio info for the chapter, nothing happens, not even a pause.
        if (audioInfo != null) {

            Timings timings = audioInfo.getTimings();
            // Stays -1 when there is no current timing, which sends a verse-back step straight to
            // the previous chapter.
            int index = -1;
            if (mCurrentTiming != null) { 
                index = timings.indexOf(mCurrentTiming);
            }
            Timing nextTiming = null;

            // Moves are made while paused, and playback resumes afterwards only if it was running
            // before.
            boolean wasPlaying = isPlaying();
            if (wasPlaying) {
                pausePlayer();
            }

            AppMediaPlayer player = getPlayer();
            switch (moveTo) {
                case 1:
                    // Example: index 3 steps to timing 2; at index 0 the result is -1, nextTiming
                    // stays null, and highlightNextTiming goes to the previous chapter.
                    int nextIndex = index - 1;
                    if (nextIndex >= 0) {
                        nextTiming = timings.get(nextIndex);
                    }
                    highlightNextTiming(moveTo, nextTiming);
                    break;
                case 2:
                    // At the last timing nextIndex equals size, so nextTiming stays null and the
                    // move carries on into the next chapter.
                    nextIndex = index + 1;
                    if (nextIndex < timings.size()) {
                        nextTiming = timings.get(nextIndex);
                    }
                    highlightNextTiming(moveTo, nextTiming);
                    break;
                case 4:
                    if (player != null) {
                        player.seekBackSeconds(10);
                        // The seek bar is refreshed straight away because the seek changes no
                        // highlighted timing.
                        updateAudioSeekBar();
                    }
                    break;
                case 5:
                    if (player != null) {
                        player.seekForwardSeconds(10);
                        updateAudioSeekBar();
                    }
                    break;
            }

            if (wasPlaying) {
                startPlayer();
            }
        }
    }

    /**
     * Clears highlighting, then either seeks to the given timing or, when it is null, switches to
     * the neighbouring chapter and lands on its last timing for a back step or its first for a
     * forward step.
     */
    private void highlightNextTiming(int moveTo, Timing nextTiming) {
        clearCurrentHighlighting();
        if (nextTiming != null) {
            moveToAndHighlight(getPlayer(), nextTiming);
        }
        else {
            // Moving beyond the current audio item, so try the previous or next chapter
            mCurrentTiming = null;
            BookChapter bkCh = null;
            switch (moveTo) {
                case 1:
                    bkCh = gotoPreviousChapter(false, false);
                    // The chapter switch has already happened at this point, so a chapter with no
                    // timings is shown with nothing highlighted.
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            // The last timing is used so that stepping back one verse continues
                            // from the end of the previous chapter.
                            nextTiming = audioInfo.getTimings().getLastTiming();
                            moveToAndHighlight(getPlayer(), nextTiming);
                        }
                    }
                    break;
                case 2:
                    bkCh = gotoNextChapter(false, false);
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            // The first timing is used so that stepping forward continues from the
                            // start of the next chapter.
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
            // - Within the first three seconds of the audio, move to the start of the last section of the previous chapter.
            // - Otherwise, if the chapter has verse numbers, move to the start of the current section, or to the start of
            //   the previous section if already at the start of the current one.
            // - Otherwise move to the first timing in the chapter.
            boolean moveToPreviousChapter = false;
            Timings timings = audioInfo.getTimings();
            boolean hasTimings = audioInfo.hasTimings();
            Markers markers = getConfig().getMarkers();
            Timing nextTiming = null;
            boolean wasPlaying = isPlaying();
            if (wasPlaying) {
                // Pause the current audio while it moves to the previous section
                pausePlayer();
            }
            // Comes from the current playlist item and is 0 when there is none, so a missing item
            // always counts as being in the first three seconds.
            long currentPosOnPage = getCurrentAudioPositionOnPage();
            // Example: at 2500 ms the move goes to the previous chapter; at 3000 ms or later the
            // section rules below apply.
            if (currentPosOnPage < 3000) {
                // If the audio is within the first three seconds of the chapter, then we move to the previous chapter
                moveToPreviousChapter = true;
            } else if (!hasTimings) {
                // With no timings the player only rewinds; nextTiming stays null and
                // moveToPreviousChapter stays false, so nothing is highlighted.
                rewindPlayerToStart();
            } else if (chapter.hasVerseNumbers()) {
                String currentVerse = getCurrentVerse(chapter, audioInfo);
                String sectionStartVerse = chapter.getVerseAtStartOfSection(currentVerse, markers);
                // Example: if the current verse is 5 and its section also starts at 5, the section
                // start is recomputed from verse 4, which gives the previous section.
                if (StringUtils.isNotBlank(sectionStartVerse) && sectionStartVerse.equals(currentVerse)) {
                    // If the verse is the start of its own section, then we go to the start of the previous section
                    String prevVerse = chapter.getPreviousVerse(currentVerse);
                    // An empty result when there is no previous verse leaves nextTiming null,
                    // which leads to the previous chapter.
                    sectionStartVerse = StringUtils.isNotBlank(prevVerse) ? chapter.getVerseAtStartOfSection(prevVerse, markers) : "";
                }
                if (StringUtils.isNotBlank(sectionStartVerse))
                {
                    // The first verse has no previous verse to search after, so the chapter's
                    // first timing is used.
                    if (sectionStartVerse.equals(chapter.getFirstVerse())) {
                        nextTiming = timings.getFirstTiming();
                    } else {
                        String prevVerse = chapter.getPreviousVerse(sectionStartVerse);
                        // Lands on the first timing after the previous verse's timing rather than
                        // on the section verse's own timing, so anything labelled between the two
                        // verses is included in the section.
                        nextTiming = timings.getNextTimingAfterLabel(prevVerse);
                    }
                }
                if (nextTiming == null) {
                    // If no section start was found, then go to the previous chapter
                    moveToPreviousChapter = true;
                }
            } else {
                // The chapter has no verse numbers, so move to the first timing unless already there
                int index = -1;
                if (mCurrentTiming != null) {
                    index = timings.indexOf(mCurrentTiming);
                }
                // Only a timing after the first one moves back to the first; at index 0 or -1
                // nothing moves and the chapter is not left.
                if (index > 0) {
                    nextTiming = timings.getFirstTiming();
                }
            }
            // Highlighting is cleared even when no new timing is found.
            clearCurrentHighlighting();
            if (nextTiming != null) {
                moveToAndHighlight(getPlayer(), nextTiming);
            }
            else if (moveToPreviousChapter) {
                // Attempt to go back to the previous chapter
                mCurrentTiming = null;
                BookChapter bkCh = gotoPreviousChapter(false, false);
                if (BookChapter.hasChapter(bkCh)) {
                    // If there is a previous chapter, then determine the start of the last section in that chapter, and move the audio to that position
                    audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                    if (audioInfo != null && audioInfo.hasTimings()) {
                        timings = audioInfo.getTimings();
                        chapter = bkCh.getChapter();
                        // If the previous chapter yields no last-section verse, the first timing
                        // of that chapter is used instead.
                        String sectionStartVerse = chapter.getVerseAtStartOfLastSection(markers);
                        if (StringUtils.isNotBlank(sectionStartVerse)) {
                            if (sectionStartVerse.equals(chapter.getFirstVerse())) {
                                nextTiming = timings.getFirstTiming();
                            } else {
                                String prevVerse = chapter.getPreviousVerse(sectionStartVerse);
                                nextTiming = timings.getNextTimingAfterLabel(prevVerse);
                            }
                        } else {
                            nextTiming = timings.getFirstTiming();
                        }
                        moveToAndHighlight(getPlayer(), nextTiming);
                    }
                }
            }
            // Playback resumes only when it was running and the audio still belongs to the page
            // now shown; otherwise the toolbar is refreshed to show the new state.
            if (wasPlaying && isAudioOnThisPage()) {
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
            boolean wasPlaying = isPlaying();
            if (wasPlaying) {
                // Pause the audio while we go to the next section in the chapter
                pausePlayer();
            }
            String currentVerse = getCurrentVerse(chapter, audioInfo);
            // With no timings nextTiming stays null, so the forward section button goes to the
            // next chapter.
            if (audioInfo.hasTimings()) {
                // With no current position the first timing counts as the next section.
                if (mCurrentTiming == null) {
                    // No current timing, so go to the first timing in the chapter
                    nextTiming = timings.getFirstTiming();
                } else {
                    String sectionEndVerse = chapter.getVerseAtEndOfSection(currentVerse, getConfig().getMarkers());
                    // The first timing after the section's last verse starts the next section; in
                    // the last section there is none, so the move goes to the next chapter's first
                    // timing.
                    nextTiming = timings.getNextTimingAfterLabel(sectionEndVerse);
                }
            }
            clearCurrentHighlighting();
            if (nextTiming != null) {
                moveToAndHighlight(getPlayer(), nextTiming);
            } else {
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
            if (wasPlaying && isAudioOnThisPage()) {
                startPlayer();
            } else {
                updateAudioToolbar();
            }
        }
    }

    /**
     * Returns the verse for the current position as digits and hyphens, using the chapter's first
     * verse when there is no current timing; a label such as 5b would give 5.
     */
    private String getCurrentVerse(Chapter chapter, AudioInfo audioInfo) {
        Timings timings = audioInfo.getTimings();
        String firstVerse = chapter.getFirstVerse();
        boolean hasVerseNumbers = StringUtils.isNotBlank(firstVerse);
        String currentVerse = mCurrentTiming == null ? firstVerse : mCurrentTiming.getLabel();

        if (StringUtils.startsWithDigit(currentVerse)) {
            // Keep only the digits and hyphens of the verse label
            currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
        } else if (hasVerseNumbers) {
            // Runs only for chapters with verse numbers: while the label does not begin with a
            // digit, it steps to the label of the following timing until a verse number appears.
            while (StringUtils.isNotBlank(currentVerse) && !StringUtils.startsWithDigit(currentVerse)) {
                // If the currentVerse is really a section heading, then hunt for a verse number
                Timing nextVerseTiming = timings.getNextTimingAfterLabel(currentVerse);
                // An empty string ends the loop when the timings run out, and that empty string is
                // returned.
                currentVerse = nextVerseTiming != null ? nextVerseTiming.getLabel() : "";
                if (StringUtils.startsWithDigit(currentVerse)) {
                    currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
                }
            }
        }
        return currentVerse;
    }

    /**
     * Position within the current playlist item, or 0 when there is no item.
     */
    private long getCurrentAudioPositionOnPage() {
        long result = 0;
        if (getAudioPlayers().hasCurrentPlaylistItem()) {
            result = getAudioPlayers().getCurrentPlaylistItem().getCurrentPosition();
        }
        return result;
    }

    /**
     * Each chapter of a single audio file story book is one page, and each timing label begins
     * with its page number. Page changes scroll the pager before audio resumes, so restarts and
     * highlights are delayed.
     */
    private void movePlayerPositionInSingleAudioFileStoryBook(int moveTo, AppMediaPlayer player) {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        Chapter chapter = bookChapter.getChapter();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        Timing nextTiming = null;
        int index = -1;
        if (mCurrentTiming != null && audioInfo != null) {
            index = audioInfo.getTimings().indexOf(mCurrentTiming);
        }
        // The chapter number is used as the page number when comparing with page numbers taken
        // from timing labels.
        int currentPageNum = chapter.getChapterNumber();
        boolean needToWaitForPageScroll = false;

        boolean wasPlaying = AudioPlayers.isPlaying(player);
        if (wasPlaying) {
            pausePlayer();
        }

        // Highlighting is cleared before any page change, so a scroll never leaves an old
        // highlight behind.
        clearCurrentHighlighting();

        switch (moveTo) {
            case 0:
                BookChapter prevChapter = getPreviousChapter();
                if (BookChapter.hasChapter(prevChapter)) {
                    int pageNum = prevChapter.getChapter().getChapterNumber();
                    // Compares Book references; when the previous page belongs to another book,
                    // that book becomes current before scrolling.
                    boolean isBookChange = book != prevChapter.getBook();
                    if (isBookChange) {
                        book = prevChapter.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    scrollToDifferentStoryBookPage(player, book, pageNum);
                    // Within the same book the player seeks to the first timing on the target
                    // page; otherwise the else branch sets up the player afresh.
                    if (!isBookChange && book.isSingleAudioFileStoryBook()) {
                        audioInfo = getAudioInfoForAudioFileAndTimings(prevChapter);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
                            if (nextTiming != null) {
                                seekToPositionInPlayer(player, nextTiming.getStart());
                                mCurrentTiming = nextTiming;
                                needToWaitForPageScroll = true;
                            }
                        }
                    }
                    else {
                        // Passes wasPlaying here, whereas the section-forward case passes false.
                        showAndInitialisePlayer(wasPlaying);
                        needToWaitForPageScroll = true;
                    }
                }
                break;
            case 1:
                int nextIndex = index - 1;  // Get the previous item
                // nextIndex can be 0 or more only when index was found, and index is searched for
                // only when audioInfo is not null.
                if (nextIndex >= 0 && audioInfo.hasTimings()) {
                    nextTiming = audioInfo.getTimings().get(nextIndex);
                    // The page comes from the leading digits of the label. On the same page the
                    // timing is highlighted at once; on another page the pager scrolls first and
                    // the highlight waits for the scroll.
                    int pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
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
            case 2:
                // Unlike the back step, this needs its own null check, because index -1 still
                // gives nextIndex 0.
                if (audioInfo != null && audioInfo.hasTimings()) {
                    nextIndex = index + 1;
                    if (nextIndex < audioInfo.getTimings().size()) {
                        nextTiming = audioInfo.getTimings().get(nextIndex);
                        int pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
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
            case 3:
                BookChapter nextChapter = getNextChapter();
                if (BookChapter.hasChapter(nextChapter)) {
                    int pageNum = nextChapter.getChapter().getChapterNumber();
                    boolean isBookChange = book != nextChapter.getBook();
                    if (isBookChange) {
                        book = nextChapter.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    scrollToDifferentStoryBookPage(player, book, pageNum);
                    if (!isBookChange && book.isSingleAudioFileStoryBook()) {
                        audioInfo = getAudioInfoForAudioFileAndTimings(nextChapter);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
                            if (nextTiming != null) {
                                seekToPositionInPlayer(player, nextTiming.getStart());
                                mCurrentTiming = nextTiming;
                                needToWaitForPageScroll = true;
                            }
                        }
                    }
                    else {
                        showAndInitialisePlayer(false);
                        needToWaitForPageScroll = true;
                    }
                }
                break;
            case 4:
                if (player != null) {
                    // Works out the position ten seconds back and the page it falls on, switching
                    // the shown chapter first when that page belongs to a different chapter, then
                    // seeks.
                    long backPosition = player.getBackPosition(10);
                    int pageNumber = book.getPageNumberFromAudioPosition(backPosition);
                    Chapter currentChapter = bookChapter.getChapter();
                    Chapter chapterForPageNumber = book.getChapter(pageNumber);
                    if (chapterForPageNumber != currentChapter) {
                        setCurrentChapter(chapterForPageNumber);
                        moveToCurrentChapter(false);
                    }
                    player.seekTo(backPosition);
                    // Uses the book chapter captured on entry, even if the chapter was just
                    // switched.
                    updateSeekBarForPictureStoryBook(bookChapter);
                }
                break;
            case 5:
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

        if (wasPlaying) {
            // A page scroll delays the restart by 2000 ms; without playback a scroll still delays
            // the highlight by 1500 ms.
            if (needToWaitForPageScroll) {
                // Wait for the page scroll before restarting the audio
                delayAndRestartPlayerAfterPageChange(2000);
            }
            else {
                startPlayer();
            }
        } else if (needToWaitForPageScroll) {
            delayAndHighlightElementAfterPageChange(1500);
        }
    }

    /**
     * With a null timing there is no seek, but the current timing is still cleared and
     * highlightElement is called with null.
     */
    private void moveToAndHighlight(AppMediaPlayer player, Timing nextTiming) {
        if (nextTiming != null) {
            seekToPositionInPlayer(player, nextTiming.getStart());
        }
        mCurrentTiming = nextTiming;
        highlightElement(mCurrentTiming, 2);
    }

    /**
     * PLAYING wins if either the main or the background player is playing; otherwise the players'
     * stored toolbar state is used, or OFF when there are no players.
     */
    public void updateAudioToolbar() {
        AudioState audState = getAudioPlayerState();
        AudioState bkgState = getBackgroundPlayerState();

        AudioState state;
        if (audState == AudioState.PLAYING || bkgState == AudioState.PLAYING) {
            state = AudioState.PLAYING;
        } else {
            AudioPlayers players = getAudioPlayers();
            state = players != null ? players.getToolbarState() : AudioState.OFF;
        }
        updateAudioToolbar(state);
    }
    
    public void updateAudioToolbar(AudioState state) {
        // Calls from other threads are re-posted to the main thread and return at once, so views
        // are touched only on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(() -> updateAudioToolbar(state));
            return;
        }
        if (isAudioToolbarUpdatingEnabled()) {
            AudioState audioState = state;
            AudioPlayers players = getAudioPlayers();
            boolean isAudioOn = players != null && players.isAudioOn();
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            boolean hasAudio = false;
            // State mapping: audio off gives OFF; audio on with none for this page gives NO_AUDIO;
            // audio on this page keeps PLAYING or PREPARING and turns any other state into PAUSED.
            if (isAudioOn) {
                hasAudio = isAudioOnThisPage();
                if (hasAudio) {
                    if (audioState != AudioState.PLAYING && audioState != AudioState.PREPARING) {
                        // Default to the paused state for showing the audio button
                        audioState = AudioState.PAUSED;
                    }
                } else {
                    audioState = AudioState.NO_AUDIO;
                }
            } else {
                audioState = AudioState.OFF;
            }
            if (players != null) {
                // The resolved state is stored so that the no-argument overload reads it the next
                // time nothing is playing.
                players.setToolbarState(audioState);
            }
            if (hasAudioToolbar()) {
                switch (audioState) {
                    case PAUSED:
                        mAudioToolbar.setVisibility(View.VISIBLE);
                        mAudioToolbar.clearAnimation();
                        mAudioToolbarOffScreen = false;
                        if (!isAudioToolbarOverlaid()) {
                            showBottomToolbarShadow();
                        }
                        if (mTopTitleToolbar != null) {
                            mTopTitleToolbar.clearAnimation();
                            updateTopTitleToolbarText();
                            // INVISIBLE rather than GONE keeps the title bar's space while the
                            // action bar shows the title.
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
                        // When overlaid, playing slides the toolbar out after 2500 ms so it does
                        // not cover the page.
                        if (isAudioToolbarOverlaid()) {
                            if (mTopTitleToolbar != null) {
                                updateTopTitleToolbarText();
                                if (isActionBarVisible()) {
                                    mTopTitleToolbar.clearAnimation();
                                    mTopTitleToolbar.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (!mIsCreatingView) {
                                slideOutAudioToolbarIfVisible(2500);
                            }
                        } else {
                            mAudioToolbar.setVisibility(View.VISIBLE);
                            showBottomToolbarShadow();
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
                    default:
                        break;
                }
                // Full screen means the action bar is hidden; the button that exits full screen is
                // shown only then, and the other button only otherwise.
                if (isAudioToolbarOverlaid()) {
                    boolean isFullScreen = !isActionBarVisible();
                    setButtonVisibility(btnFullScreen, !isFullScreen);
                    setButtonVisibility(btnFullScreenExit, isFullScreen);
                    mAudioToolbar.requestLayout();
                }
                // Seek bar, repeat button and insets are refreshed for every state once the
                // toolbar exists.
                updateAudioSeekBar();
                updateAudioRepeatButton();
                requestApplyInsetsToLayout();
            }
        }
    }

    private boolean isAudioToolbarUpdatingEnabled() {
        return mAudioToolbarUpdatingEnabled;
    }

    private void setAudioToolbarUpdatingEnabled(boolean value) {
        mAudioToolbarUpdatingEnabled = value;
    }

    /**
     * With timings, the verse and section buttons are shown; without timings the ten-second
     * buttons are shown instead, except in story books, which show neither.
     */
    private void updateForwardBackAudioButtons() {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null && audioInfo.hasTimings()) {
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

}
