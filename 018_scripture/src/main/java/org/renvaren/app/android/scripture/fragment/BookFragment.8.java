/*
 * Drives audio navigation for a book page and keeps the audio toolbar in step with the players.
 * The back and forward buttons can step through the timed elements of a chapter's audio, jump a
 * section at a time using verse numbers and section markers, or seek ten seconds. In a
 * single-audio-file story book they move between pages instead. Each navigation path pauses a
 * playing player, clears the old highlight and moves through moveToAndHighlight, which records the
 * new position in mCurrentTiming, then resumes playback. The next press reads mCurrentTiming to
 * find where to go. The updateAudioToolbar overloads first reduce the player state to one toolbar
 * state, then show, hide or refresh the toolbar views for it.
 */
package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

public class BookFragment extends BaseFragment
        implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * While false, updateAudioToolbar(AudioState) does nothing at all, not even storing the
     * toolbar state in the players.
     */
    private boolean mAudioToolbarUpdatingEnabled = true; // will be turned off and on
    /**
     * While true, a PLAYING state on an overlaid toolbar does not start the slide-out.
     */
    private boolean mIsCreatingView = false;

    private LinearLayout mAudioToolbar;
    private LinearLayout mTopTitleToolbar;
    /**
     * Reset to false whenever the toolbar is made visible, in the PAUSED case and the non-overlaid
     * PLAYING case.
     */
    private boolean mAudioToolbarOffScreen = false;
    /**
     * The timing whose element is highlighted; null means none, and navigation then treats the
     * current index as -1.
     */
    private Timing mCurrentTiming = null;

    /**
     * moveTo codes: 1 steps back one timing, 2 steps forward one, 4 and 5 seek ten seconds; any
     * other code only pauses and resumes. Example: with mCurrentTiming at index 3 of 10 timings,
     * forward picks index 4; at index 9, nextIndex 10 is out of range, so a null timing goes to
     * highlightNextTiming, which moves to the next chapter.
     */
    private void onAudioBackForwardButtonPressedInChapter(int moveTo)
    {
        BookChapter bookChapter = getBookChapterForAudio();

        // Search for the next timed item in this chapter. If we find one, scroll the chapter to
        // that place and highlight the element. If not found, move to the previous or next
        // chapter that is timed, scrolling that chapter to its first (or last) timed item and
        // highlighting it.

        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo == null)
            return;

        Timings timings = audioInfo.getTimings();
        // With no current timing the index is -1, so forward lands on index 0 and back gives -2,
        // which leaves nextTiming null and leads to the previous chapter.
        int index = (mCurrentTiming != null) ?  timings.indexOf(mCurrentTiming) : -1;
        Timing nextTiming = null;

        // The player is paused so that seeking and highlighting happen on a stopped player; it is
        // restarted below only if it was playing before.
        boolean wasPlaying = isPlaying();
        if (wasPlaying)
            pausePlayer();

        AppMediaPlayer player  = getPlayer();
        int nextIndex;

        switch (moveTo)
        {
            case 2:     // forward
                nextIndex = index + 1;
                if (nextIndex < timings.size())
                    nextTiming = timings.get(nextIndex);
                highlightNextTiming(moveTo, nextTiming);
                break;
            case 1:     // back
                nextIndex = index - 1;
                if (nextIndex >= 0)
                    nextTiming = timings.get(nextIndex);
                highlightNextTiming(moveTo, nextTiming);
                break;
            case 5:     // forward 10 seconds
                if (player != null) {
                    player.seekForwardSeconds(10);
                    // The seek bar is refreshed here because these seeks change the position
                    // without highlighting anything.
                    updateAudioSeekBar();
                }
                break;
            case 4:     // back 10 seconds
                if (player != null) {
                    player.seekBackSeconds(10);
                    updateAudioSeekBar();
                }
                break;
        }

        if (wasPlaying)
            startPlayer();
    }

    /**
     * A non-null timing is sought and highlighted in the current chapter. A null one means the
     * chapter's edge was passed, so the adjacent chapter is opened: forward lands on its first
     * timing and back on its last, so stepping back across a boundary carries on from the end of
     * the earlier chapter.
     */
    private void highlightNextTiming(int moveTo, Timing nextTiming)
    {
        clearCurrentHighlighting();
        if (nextTiming != null)
        {
            moveToAndHighlight(getPlayer(), nextTiming);
            return;
        }

        // There wasn't a next timed element, so go to prev or next chapter

        BookChapter prevOrNextBookChapter = null;
        Timings prevOrNextTimings = null;

        // Cleared so that no timing from the chapter being left stays current when the adjacent
        // chapter has no timings to highlight.
        mCurrentTiming = null;
        nextTiming = null;

        switch (moveTo)
        {
            case 2:     // forward
                prevOrNextBookChapter = gotoNextChapter(false, false);
                if (BookChapter.hasChapter(prevOrNextBookChapter)) {
                    AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(prevOrNextBookChapter);
                    if ((audioInfo != null) && audioInfo.hasTimings()) {
                        prevOrNextTimings = audioInfo.getTimings();
                        nextTiming = prevOrNextTimings.getFirstTiming();
                        moveToAndHighlight(getPlayer(), nextTiming);
                    }
                }
                break;
            case 1:     // back
                prevOrNextBookChapter = gotoPreviousChapter(false, false);
                if (BookChapter.hasChapter(prevOrNextBookChapter)) {
                    AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(prevOrNextBookChapter);
                    if ((audioInfo != null) && audioInfo.hasTimings()) {
                        prevOrNextTimings = audioInfo.getTimings();
                        nextTiming = prevOrNextTimings.getLastTiming();
                        moveToAndHighlight(getPlayer(), nextTiming);
                    }
                }
                break;
        }
    }

    /**
     * Goes to the start of the current section. If already there, it goes to the start of the
     * previous section, and before the first section it goes to the start of the last section of
     * the previous chapter.
     */
    private void onAudioBackSectionButtonPressedInChapter()
    {
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();

        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo == null)
            return;

        Timings timings = audioInfo.getTimings();
        boolean hasTimings = audioInfo.hasTimings();

        Markers markers = getConfig().getMarkers();

        Timing prevTiming = null;
        // Holds the verse that starts the target section; a blank value means no such verse was
        // found.
        String lastVerse = "";

        boolean wasPlaying = isPlaying();
        if (wasPlaying)
            pausePlayer();

        boolean needToMoveToPreviousChapter = false;

        // Returns 0 when there is no current playlist item, so that case also falls under the
        // threshold below and moves to the previous chapter.
        long currentPos = getCurrentAudioPositionOnPage();

        // A press while the position is below 3000 goes to the previous chapter instead of back
        // within this one.
        if (currentPos < 3000)
            needToMoveToPreviousChapter = true;
        else if (!hasTimings) {
            // Without timings there is nothing to highlight, so the audio is rewound; prevTiming
            // stays null and no chapter change follows.
            rewindPlayerToStart();
        } else {
            // If the chapter has verse numbers, we work from the verse associated with the
            // current timing. If it doesn't, we go back to the first timing of the chapter.

            boolean hasVerseNumbers = chapter.hasVerseNumbers();

            if (hasVerseNumbers) {   // means we have verse numbers
                String currentVerse = getCurrentVerse(chapter, audioInfo);

                // If the current verse already starts its section, the section of the verse before
                // it is used. Example: at verse 5, where a section starts at 5, the section
                // holding verse 4 is the target. At the first verse there is no previous verse, so
                // lastVerse becomes blank and the previous chapter is used.
                lastVerse = chapter.getVerseAtStartOfSection(currentVerse, markers);
                if (StringUtils.isNotBlank(lastVerse) && lastVerse.equals(currentVerse)) {
                    String prevVerse = chapter.getPreviousVerse(currentVerse);
                    if (StringUtils.isNotBlank(prevVerse))
                        lastVerse = chapter.getVerseAtStartOfSection(prevVerse, markers);
                    else
                        lastVerse = "";
                }
                if (StringUtils.isNotBlank(lastVerse)) {
                    // A section at the first verse maps to the first timing. Otherwise the target
                    // is the timing that follows the label of the verse before the section start,
                    // for example the timing after verse 4 when the section starts at verse 5.
                    if (lastVerse.equals(chapter.getFirstVerse()))
                        prevTiming = timings.getFirstTiming();
                    else {
                        String prevVerse = chapter.getPreviousVerse(lastVerse);
                        prevTiming = timings.getNextTimingAfterLabel(prevVerse);
                    }
                }
                if (prevTiming == null)
                    needToMoveToPreviousChapter = true;
            } else {      // can't depend on verse numbers
                // Without verse numbers, the only section step is back to the first timing, taken
                // when past it (index > 0). At the first timing, or with no current timing,
                // prevTiming stays null and nothing moves, since the chapter change applies only
                // below the 3000 threshold.
                int index = (mCurrentTiming != null) ? timings.indexOf(mCurrentTiming) : -1;
                if (index > 0)
                    prevTiming = timings.getFirstTiming();
            }
        }

        // Cleared before any move so that the old element never stays highlighted next to the new
        // one.
        clearCurrentHighlighting();

        if (prevTiming != null) {
            AppMediaPlayer player = getPlayer();
            moveToAndHighlight((player), prevTiming);
        } else if (needToMoveToPreviousChapter) {
            mCurrentTiming = null;
            BookChapter prevBookChapter = gotoPreviousChapter(false, false);
            if (BookChapter.hasChapter(prevBookChapter)) {
                audioInfo = getAudioInfoForAudioFileAndTimings(prevBookChapter);
                if ((audioInfo != null) && audioInfo.hasTimings()) {
                    timings = audioInfo.getTimings();
                    chapter = prevBookChapter.getChapter();
                    // In the previous chapter the target is its last section; if no verse starts
                    // that section, the first timing is used.
                    lastVerse = chapter.getVerseAtStartOfLastSection(markers);
                    if (StringUtils.isNotBlank(lastVerse)) {
                        if (lastVerse.equals(chapter.getFirstVerse()))
                            prevTiming = timings.getFirstTiming();
                        else {
                            String prevVerse = chapter.getPreviousVerse(lastVerse);
                            prevTiming = timings.getNextTimingAfterLabel(prevVerse);
                        }
                    } else
                        prevTiming = timings.getFirstTiming();
                    moveToAndHighlight(getPlayer(), prevTiming);
                }
            }
        }

        // Playback resumes only if it was playing and the page now shown has audio; otherwise the
        // toolbar is refreshed to reflect the paused or no-audio state.
        if (wasPlaying && isAudioOnThisPage())
            startPlayer();
        else
            updateAudioToolbar();
    }

    /**
     * With no current timing, this goes to the chapter's first timing. Otherwise it goes to the
     * timing after the verse that ends the current section. When that yields nothing, or the
     * chapter has no timings, it moves to the first timing of the next chapter.
     */
    private void onAudioForwardSectionButtonPressedInChapter()
    {
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();

        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo == null)
            return;

        Timings timings = audioInfo.getTimings();

        Timing nextTiming = null;

        boolean wasPlaying = isPlaying();
        if (wasPlaying)
            pausePlayer();

        // Computed before the timings check but used only when a current timing exists.
        String currentVerse = getCurrentVerse(chapter, audioInfo);

        if (audioInfo.hasTimings()) {
            if (mCurrentTiming == null)
                nextTiming = timings.getFirstTiming();
            else {
                String lastVerse = chapter.getVerseAtEndOfSection(currentVerse, getConfig().getMarkers());
                nextTiming = timings.getNextTimingAfterLabel(lastVerse);
            }
        }

        clearCurrentHighlighting();

        if (nextTiming != null) {
            AppMediaPlayer player = getPlayer();
            moveToAndHighlight((player), nextTiming);
        }
        else {
            mCurrentTiming = null;
            BookChapter nextBookChapter = gotoNextChapter(false, false);
            if (BookChapter.hasChapter(nextBookChapter)) {
                audioInfo = getAudioInfoForAudioFileAndTimings(nextBookChapter);
                if ((audioInfo != null) && audioInfo.hasTimings()) {
                    nextTiming = audioInfo.getTimings().getFirstTiming();
                    moveToAndHighlight(getPlayer(), nextTiming);
                }
            }
        }

        if (wasPlaying && isAudioOnThisPage())
            startPlayer();
        else
            updateAudioToolbar();
    }

    /**
     * Finds the verse of the current timing, or the chapter's first verse when there is none. A
     * label starting with a digit is reduced with stripAllExceptDigitsAndHyphens. When the chapter
     * has verse numbers and the label starts with something else, the loop walks forward through
     * the timings until a label starts with a digit. If none does, it returns blank. Without verse
     * numbers, such a label is returned unchanged.
     */
    private String getCurrentVerse(Chapter chapter, AudioInfo audioInfo)
    {
        Timings timings = audioInfo.getTimings();
        String firstVerse = chapter.getFirstVerse();
        boolean hasVerseNumbers = StringUtils.isNotBlank(firstVerse);
        String currentVerse = (mCurrentTiming == null) ? firstVerse : mCurrentTiming.getLabel();

        if (StringUtils.startsWithDigit(currentVerse))
            currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
        else if (hasVerseNumbers) {
            while (StringUtils.isNotBlank(currentVerse) && !StringUtils.startsWithDigit(currentVerse)) {
                Timing nextTiming = timings.getNextTimingAfterLabel(currentVerse);
                // A missing next timing yields blank, which ends the loop.
                currentVerse = (nextTiming != null) ? nextTiming.getLabel() : "";
                if (StringUtils.startsWithDigit(currentVerse))
                    currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
            }
        }
        return currentVerse;
    }

    /**
     * The position of the current playlist item, or 0 when there is none.
     */
    private long getCurrentAudioPositionOnPage()
    {
        long result = 0;

        if (getAudioPlayers().hasCurrentPlaylistItem()) {
            result = getAudioPlayers().getCurrentPlaylistItem().getCurrentPosition();
        }
        return result;
    }

    /**
     * Here each chapter is a page, and a timing label begins with its page number. Example:
     * stepping forward from page 6 to a timing whose label begins with 7 scrolls to page 7, seeks
     * to the timing's start and sets mCurrentTiming. The highlight is deferred until the page
     * change has settled. Codes 0 and 3 jump a whole page, and 4 and 5 seek ten seconds and follow
     * the audio onto the matching page.
     */
    private void movePlayerPositionInSingleAudioFileStoryBook(int moveTo, AppMediaPlayer player)
    {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        Chapter chapter = bookChapter.getChapter();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        // -1 when there is no current timing or no audio info, so forward starts at index 0.
        int index = (mCurrentTiming == null || audioInfo == null) ?  -1 : audioInfo.getTimings().indexOf(mCurrentTiming);
        Timing nextTiming;
        int nextIndex;
        BookChapter prevBookChapter;
        int pageNumber;
        BookChapter nextBookChapter;
        boolean isNewChapter;
        int currentPageNum = chapter.getChapterNumber();
        boolean needToEventuallyScrollToAndHighlightElement = false;
        long position;

        // Make sure the player is stopped and nothing highlighted since
        // we will be seeking in the player once we've located a position to go to.

        boolean wasPlaying = AudioPlayers.isPlaying(player);
        if (wasPlaying)
            pausePlayer();

        clearCurrentHighlighting();

        switch (moveTo)     // navigating within a single-audio-file story book
        {
            case 1:     // back
                nextIndex = index - 1;
                if ((nextIndex >= 0) && audioInfo.hasTimings()) {
                    nextTiming = audioInfo.getTimings().get(nextIndex);
                    // The page number is taken from the leading digits of the label and compared
                    // with the current chapter number.
                    pageNumber = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
                    if (pageNumber == currentPageNum) {  // same page we're on
                        moveToAndHighlight(player, nextTiming);
                    }
                    else {  // different page
                        // The element is on a page not yet shown, so highlighting is left to the
                        // delayed call at the end.
                        scrollToDifferentStoryBookPage(player, book, pageNumber);
                        seekToPositionInPlayer(player, nextTiming.getStart());
                        mCurrentTiming = nextTiming;
                        needToEventuallyScrollToAndHighlightElement = true;
                    }
                }
                break;

            case 2:     // forward
                if ((audioInfo != null) && audioInfo.hasTimings()) {
                    nextIndex = index + 1;
                    if (nextIndex < audioInfo.getTimings().size()) {
                        nextTiming = audioInfo.getTimings().get(nextIndex);
                        pageNumber = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
                        if (pageNumber == currentPageNum) {
                            moveToAndHighlight(player, nextTiming);
                        }
                        else { // different page
                            scrollToDifferentStoryBookPage(player, book, pageNumber);
                            seekToPositionInPlayer(player, nextTiming.getStart());
                            mCurrentTiming = nextTiming;
                            needToEventuallyScrollToAndHighlightElement = true;
                        }
                    }
                }
                break;

            case 0:     // back section
                prevBookChapter = getPreviousChapter();
                if (BookChapter.hasChapter(prevBookChapter))
                {
                    pageNumber = prevBookChapter.getChapter().getChapterNumber();
                    // True when the previous page belongs to a different Book object; the
                    // library's current book is then switched to it.
                    isNewChapter = (book != prevBookChapter.getBook());
                    if (isNewChapter) {
                        book = prevBookChapter.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    scrollToDifferentStoryBookPage(player, book, pageNumber);
                    // In the same single-file book, the player seeks to the page's first timing. A
                    // new book, or a book without a single audio file, has its player
                    // re-initialised instead; this back case passes wasPlaying, while the forward
                    // case passes false.
                    if (!isNewChapter && book.isSingleAudioFileStoryBook()) {
                        audioInfo = getAudioInfoForAudioFileAndTimings(prevBookChapter);
                        if ((audioInfo != null) && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
                            if (nextTiming != null) {
                                seekToPositionInPlayer(player, nextTiming.getStart());
                                mCurrentTiming = nextTiming;
                                needToEventuallyScrollToAndHighlightElement = true;
                            }
                        }
                    }
                    else {
                        showAndInitialisePlayer(wasPlaying);
                        needToEventuallyScrollToAndHighlightElement = true;
                    }
                }
                break;

            case 3:     // forward section
                nextBookChapter = getNextChapter();
                if (BookChapter.hasChapter(nextBookChapter))
                {
                    pageNumber = nextBookChapter.getChapter().getChapterNumber();
                    isNewChapter = (book != nextBookChapter.getBook());
                    if (isNewChapter) {
                        book = nextBookChapter.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    scrollToDifferentStoryBookPage(player, book, pageNumber);
                    if (!isNewChapter && book.isSingleAudioFileStoryBook()) {
                        audioInfo = getAudioInfoForAudioFileAndTimings(nextBookChapter);
                        if ((audioInfo != null) && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
                            if (nextTiming != null) {
                                seekToPositionInPlayer(player, nextTiming.getStart());
                                mCurrentTiming = nextTiming;
                                needToEventuallyScrollToAndHighlightElement = true;
                            }
                        }
                    }
                    else {
                        showAndInitialisePlayer(false);
                        needToEventuallyScrollToAndHighlightElement = true;
                    }
                }
                break;

            case 4:     // back 10 seconds
                if (player != null) {
                    // The target position is computed first so that the page holding it can be
                    // found. The chapter is switched if that page differs, by object comparison,
                    // and only then is the player sought.
                    position = player.getBackPosition(10);
                    pageNumber = book.getPageNumberFromAudioPosition(position);
                    Chapter currentChapter = bookChapter.getChapter();
                    Chapter chapterForPageNumber = book.getChapter(pageNumber);
                    if (chapterForPageNumber != currentChapter) {
                        setCurrentChapter(chapterForPageNumber);
                        moveToCurrentChapter(false);
                    }
                    player.seekTo(position);

                    // The seek bar is updated with the chapter captured at entry, even when the
                    // page has changed.
                    updateSeekBarForPictureStoryBook(bookChapter);
                }
                break;

            case 5:     // forward 10 seconds
                if (player != null) {
                    position = player.getForwardPosition(10);
                    pageNumber = book.getPageNumberFromAudioPosition(position);
                    Chapter currentChapter = bookChapter.getChapter();
                    Chapter chapterForPageNumber = book.getChapter(pageNumber);
                    if (chapterForPageNumber != currentChapter) {
                        setCurrentChapter(chapterForPageNumber);
                        moveToCurrentChapter(false);
                    }
                    player.seekTo(position);

                    updateSeekBarForPictureStoryBook(bookChapter);
                }
                break;
        }

        // After a page change, playback restarts after a delay of 2000 and a stopped player gets a
        // delayed highlight of 1500, so the new page is in place first; without a page change,
        // playback restarts at once.
        if (wasPlaying) {
            if (needToEventuallyScrollToAndHighlightElement) {
                delayAndRestartPlayerAfterPageChange(2000);
            } else
                startPlayer();
        } else if (needToEventuallyScrollToAndHighlightElement) {
            delayAndHighlightElementAfterPageChange(1500);
        }
    }

    /**
     * A null timing skips the seek but still clears mCurrentTiming and passes null to
     * highlightElement.
     */
    private void moveToAndHighlight(AppMediaPlayer player, Timing nextTiming)
    {
        if (nextTiming != null) {
            seekToPositionInPlayer(player, nextTiming.getStart());
        }
        mCurrentTiming = nextTiming;
        highlightElement(mCurrentTiming, 2);
    }

    /**
     * Reports PLAYING if either the main or the background player is playing; otherwise it reuses
     * the toolbar state stored in the players, or OFF when there are none.
     */
    public void updateAudioToolbar()
    {
        AudioState audState = getAudioPlayerState();
        AudioState bkgState = getBackgroundPlayerState();
        AudioState state;
        if ((audState == AudioState.PLAYING) || (bkgState == AudioState.PLAYING))
            state = AudioState.PLAYING;
        else {
            AudioPlayers players = getAudioPlayers();
            state = (players != null) ? players.getToolbarState() : AudioState.OFF;
        }

        updateAudioToolbar(state);
    }

    /**
     * Normalises the state first. Audio switched off gives OFF. Audio on with nothing on this page
     * gives NO_AUDIO. Audio on this page turns every state except PLAYING and PREPARING into
     * PAUSED. The result is stored back in the players, so the no-argument overload picks it up
     * next time.
     */
    public void updateAudioToolbar(AudioState state)
    {
        AudioPlayers players;

        if (isAudioToolbarUpdatingEnabled()) {
            players = getAudioPlayers();
            boolean isAudioOn = ((players != null) && (players.isAudioOn()));

            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());

            if (isAudioOn) {
                boolean hasAudio = isAudioOnThisPage();
                if (hasAudio) {
                    if ((state != AudioState.PLAYING) && (state != AudioState.PREPARING))
                        state = AudioState.PAUSED;
                } else
                    state = AudioState.NO_AUDIO;
            } else
                state = AudioState.OFF;

            if (players != null)
                players.setToolbarState(state);

            boolean hasTopTitleToolbar = (mTopTitleToolbar != null);
            // All view changes below depend on an audio toolbar existing; the normalised state is
            // stored either way.
            if (hasAudioToolbar()) {
                switch (state) {
                    case PAUSED:
                        mAudioToolbar.setVisibility(View.VISIBLE);
                        mAudioToolbar.clearAnimation();
                        mAudioToolbarOffScreen = false;

                        // The bottom shadow is shown only when the toolbar sits below the content
                        // rather than over it.
                        if (!isAudioToolbarOverlaid())
                            showBottomToolbarShadow();

                        if (hasTopTitleToolbar) {
                            mTopTitleToolbar.clearAnimation();
                            updateTopTitleToolbarText();
                            // INVISIBLE keeps the top title toolbar's space while the action bar
                            // is showing; it is shown when the action bar is hidden.
                            if (isActionBarVisible())
                                mTopTitleToolbar.setVisibility(View.INVISIBLE);
                            else
                                mTopTitleToolbar.setVisibility(View.VISIBLE);
                        }
                        updatePlayButton(AudioState.PAUSED);
                        updateForwardBackAudioButtons();
                        break;

                    case PLAYING:
                        updatePlayButton(AudioState.PLAYING);
                        // An overlaid toolbar slides away after 2500 once playing starts, unless
                        // the view is still being created; a non-overlaid one stays visible.
                        if (isAudioToolbarOverlaid()) {
                            if (hasTopTitleToolbar) {
                                updateTopTitleToolbarText();
                                if (isActionBarVisible()) {
                                    mTopTitleToolbar.clearAnimation();
                                    mTopTitleToolbar.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (!mIsCreatingView)
                                slideOutAudioToolbarIfVisible(2500);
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
                        // GONE frees the toolbar's layout space; the shadow is hidden only if no
                        // other toolbar is still visible.
                        mAudioToolbar.setVisibility(View.GONE);
                        hideBottomToolbarShadowIfNoToolbarsVisible();

                        if (hasTopTitleToolbar)
                            mTopTitleToolbar.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }

                // Exactly one of the two full-screen buttons is shown, chosen by whether the
                // action bar is visible, and the toolbar is laid out again for the change.
                if (isAudioToolbarOverlaid()) {
                    boolean isFullScreen = !isActionBarVisible();
                    setButtonVisibility(btnFullScreen, !isFullScreen);
                    setButtonVisibility(btnFullScreenExit, isFullScreen);
                    mAudioToolbar.requestLayout();
                }

                // The seek bar and repeat button are refreshed for every state whenever the
                // toolbar exists.
                updateAudioSeekBar();
                updateAudioRepeatButton();
            }
        }
    }

    /**
     * Read at the start of updateAudioToolbar(AudioState) to decide whether it does anything.
     */
    private boolean isAudioToolbarUpdatingEnabled()
    {
        return mAudioToolbarUpdatingEnabled;
    }

    /**
     * Switches every toolbar update on or off; nothing is refreshed for the time it is off.
     */
    private void setAudioToolbarUpdatingEnabled(boolean value)
    {
        mAudioToolbarUpdatingEnabled = value;
    }

    /**
     * These two buttons are shown and hidden only while the audio toolbar is overlaid.
     */
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;

}
