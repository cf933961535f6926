/*
 * Drives audio-synchronised highlighting and related page behaviour for the chapter pager. Each
 * call to updatePhraseHighlighting works from the player position. It finds the current timing, or
 * the current playlist file when there are no timings. It clears the previous highlight, shows a
 * subtitle and highlights the matching element in the current chapter fragment. The fields
 * mCurrentTiming and mCurrentElementId record what is highlighted so that the clear methods can
 * undo it. Repeat-selection, reading-plan and story-book rules can pause playback or move to
 * another page, and delayed main-thread posts then restart or replay it. The class also links
 * scrolling between two panes and runs audio downloads whose callbacks drive a progress dialog and
 * the audio toolbar.
 */
package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.MediaFileManager;
import org.renvaren.app.android.scripture.audio.MediaFileManagerListener;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment
        implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Pager passed to mAdaptor1.instantiateItem when neighbouring pages are reached by position.
     */
    private CustomViewPager mPager1;
    private BookPagerAdaptor mAdaptor1;

    /**
     * Page-change scroll speed. It is reset to FixedSpeedScroller.DEFAULT_DURATION after a page
     * change, and while it is null setPageScrollDuration does nothing.
     */
    private FixedSpeedScroller mFsScroller;

    private LinearLayout mAudioToolbar;
    /**
     * May be null; every subtitle method checks it before touching the view.
     */
    private TextView mSubtitlesTextView;

    private ToolbarInfo mSelectedTextToolbar;
    private ToolbarInfo mHighlighterColorToolbar;

    /**
     * Timing most recently highlighted in timings mode. It is compared by reference so that
     * repeated calls inside the same timing do no work, and it is reset to null when the position
     * matches no timing.
     */
    private Timing mCurrentTiming = null;
    /**
     * Element id highlighted in audio-files mode, where there are no timings. Here the playlist
     * item's file id is used instead of a timing label.
     */
    private String mCurrentElementId = null;

    /**
     * Bound to the main looper, so the delayed restart and highlight runnables run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Current pager position; updateImageLayout also refreshes the pages at mPageIndex - 1 and
     * mPageIndex + 1.
     */
    private int mPageIndex = 0;

    /**
     * Last position applied to each pane by linked scrolling; an equal position is not applied
     * again to the same pane.
     */
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;

    /**
     * Verse to start from, stored before showAndInitialisePlayer(true) is called in
     * selectVerseForAudio.
     */
    private String mStartPlayingFromVerse;
    /**
     * Selection whose last verse bounds REPEAT_SELECTION playback; it is replayed by
     * repeatAudioSelectionAfterDelay.
     */
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    /**
     * Does nothing unless audio is playing. With timings, it looks up the timing at the
     * offset-adjusted player position. With only audio files, it follows the current playlist
     * item's file id. A timing or id equal to the recorded one causes no change.
     */
    private void updatePhraseHighlighting() {
        AppMediaPlayer player = getPlayer();
        if (AudioPlayers.isPlaying(player)) {
            BookChapter bookChapter = getBookChapterForAudio();
            Book book = bookChapter.getBook();
            Chapter chapter = bookChapter.getChapter();
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);

            if (audioInfo != null) {
                if (audioInfo.hasTimings()) {
                    // The offset is added before lookup, e.g. player at 12000 ms with offset 500
                    // looks up the timing at 12500. The cast to int assumes the position fits in
                    // int range.
                    long pos = player.getCurrentPosition() + getAudioPlayers().getPlayerPositionOffset();
                    Timing timing = audioInfo.getTimings().getCurrentTiming((int) pos);
                    if (timing != null) {
                        // Reference comparison: the work below runs only when the position crosses
                        // into a different timing.
                        if (timing != mCurrentTiming) {
                            clearCurrentHighlighting();
                            boolean pauseAudio = false;
                            // If selection has been picked and the end of selection has been reached, pause audio and start repeat logic
                            if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION && mSelectedTextItemsForAudioRepeat != null) {
                                // Example: with the selection's last verse 5, the first timing of
                                // verse 6 pauses playback. Toolbar updating is switched off, the
                                // subtitle is cleared and a delayed replay of the selection is
                                // scheduled.
                                int currentVerse = StringUtils.getIntFromString(timing.getVerse());
                                int lastVerseInSelection = StringUtils.getLastDigitsAsInt(mSelectedTextItemsForAudioRepeat.getLastVerseRange());
                                if (currentVerse > lastVerseInSelection) {
                                    setAudioToolbarUpdatingEnabled(false);
                                    pausePlayer();
                                    clearSubtitlesTextView();
                                    pauseAudio = true;
                                    repeatAudioSelectionAfterDelay();
                                }
                            }
                            if (getLibrary().isInPlan()) {
                                // In a reading plan, pause once the audio passes the last verse of the plan item
                                PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
                                PlanItem planItem = planInfo.getPlanItem();
                                Reference ref = planItem.getReference();
                                // Only verse-bounded plan items stop early. With toVerse 10, the
                                // first timing of verse 11 pauses; a chapter-only reference plays
                                // through.
                                if (ref != null && ref.hasVerse()) {
                                    int currentVerse = StringUtils.getIntFromString(timing.getVerse());
                                    int lastVerseInPlanItem = planItem.getReference().getToVerse();
                                    if (currentVerse > lastVerseInPlanItem) {
                                        setAudioToolbarUpdatingEnabled(false);
                                        pausePlayer();
                                        pauseAudio = true;
                                    }
                                }
                            }
                            // Unless the audio was paused above, show the subtitle and highlight the current timing
                            if (!pauseAudio) {
                                // Skipped when either check above paused playback, so
                                // mCurrentTiming is not advanced to the timing past the end.
                                updateSubtitlesTextView(book, chapter, audioInfo, timing);
                                // In a single-audio story book, one file spans pages and each page
                                // is a chapter. The timing's page number is compared with the
                                // shown chapter number.
                                if (book.isSingleAudioFileStoryBook()) {
                                    // In a single-audio story book, the timing may belong to a different page
                                    int pageNum = timing.getStoryBookPageNumber();
                                    if (pageNum == chapter.getChapterNumber()) {
                                        highlightElement(timing, 1);    // Same chapter, so we can just do the normal thing
                                    } else if (getLibrary().isAudioGotoNextPage(book)) {
                                        // mCurrentTiming is set just below, before the delayed
                                        // restart runs, so the restart re-highlights this new-page
                                        // timing.
                                        scrollToDifferentStoryBookPage(player, book, pageNum);
                                    } else {
                                        // With auto-advance off, audio stops at the page boundary
                                        // instead of running on into an unseen page.
                                        player.pause();
                                    }
                                } else {
                                    highlightElement(timing, 1);
                                }
                                mCurrentTiming = timing;
                            }
                        }
                    } else {
                        // The position lies outside every timing, for example in a gap, so the old
                        // highlight is removed and the next matching timing counts as a change.
                        clearCurrentHighlighting();
                        mCurrentTiming = null;
                    }
                } else if (audioInfo.hasAudioFiles()) {
                    AudioPlaylistItem pli = getAudioPlayers().getCurrentPlaylistItem();
                    if (pli != null) {
                        // An item without file info gives an empty id. clearHighlighting skips
                        // blank ids, but the subtitle is still cleared.
                        String elementId = pli.hasAudioFileInfo() ? pli.getAudioFileInfo().getId() : "";
                        // True on the first file (null recorded id) and whenever the playlist
                        // moves to a file with a different id.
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

    /**
     * Uses the runtime flag "repeat-selection-waiting" as a cancel switch. The runnable replays
     * only if the flag is still true when it fires, so clearing the flag during the wait cancels
     * the repeat. The wait comes from the "audio-repeat-selection-wait-time" feature, defaulting
     * to 2000 ms.
     */
    private void repeatAudioSelectionAfterDelay() {
        Handler handler = new Handler(Looper.getMainLooper());
        getRuntimeValues().putBoolean("repeat-selection-waiting", true);
        Runnable r = new Runnable() {
            public void run() {
            if (getRuntimeValues().getBoolean("repeat-selection-waiting", false)) {
                getRuntimeValues().putBoolean("repeat-selection-waiting", false);
                playAndRepeatAudioFromSelectedText(mSelectedTextItemsForAudioRepeat);
            }
            }
        };
        int waitInMs = getFeatures().getIntegerValue("audio-repeat-selection-wait-time", 2000);
        handler.postDelayed(r, waitInMs);
    }

    /**
     * INVISIBLE rather than GONE, so the view keeps its place in the layout while empty.
     */
    private void clearSubtitlesTextView() {
        if (mSubtitlesTextView != null) {
            mSubtitlesTextView.setText("");
            mSubtitlesTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the timings report no text, phrase text is attached to them first, before this timing's
     * text is read. A blank text hides the subtitle rather than showing an empty box.
     */
    private void updateSubtitlesTextView(Book book, Chapter chapter, AudioInfo audioInfo, Timing timing) {
        if (mSubtitlesTextView != null) {
            if (!audioInfo.getTimings().hasText()) {
                addTextToTimings(book, chapter, audioInfo);
            }
            String text = timing.getText();
            if (StringUtils.isNotBlank(text)) {
                // Fixed bottom margin for the subtitle view
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSubtitlesTextView.getLayoutParams();
                // setMargins takes pixels, so this margin does not scale with screen density; the
                // other three margins are kept as they are.
                int bottom = 40;
                layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        bottom
                );
                mSubtitlesTextView.setVisibility(View.VISIBLE);
                mSubtitlesTextView.setText(text);
                // Needed so the changed margin takes effect on the next layout pass.
                mSubtitlesTextView.requestLayout();
            } else {
                clearSubtitlesTextView();
            }
        }
    }

    /**
     * Configures a PhrasesInfo from the "audio-phrase-end-chars" feature, the book and the
     * library. Section headings are included only when the timings contain heading-level entries.
     * The writer then attaches phrase text to the chapter's timings.
     */
    private void addTextToTimings(Book book, Chapter chapter,  AudioInfo audioInfo) {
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

    /**
     * No-op when the pager has no current chapter fragment.
     */
    private void refreshTopImage() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.refreshTopImage();
        }
    }

    public void updateImageLayout() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.updateImageLayout();
        }
        // We also need to do this for the next and prior pages so they get done when those pages become current.
        updateImageLayoutOnFragment(mPageIndex - 1);
        updateImageLayoutOnFragment(mPageIndex + 1);
    }

    /**
     * Out-of-range positions are skipped, e.g. mPageIndex 0 gives -1, and the last page has no
     * next page. Only resumed fragments are updated, and the cast assumes every adaptor item is a
     * ChapterFragment.
     */
    private void updateImageLayoutOnFragment(int pos) {
        if (pos >= 0 && pos < mAdaptor1.getCount()) {
            ChapterFragment fragment = (ChapterFragment)mAdaptor1.instantiateItem(mPager1, pos);
            if (fragment.isResumed()) {
                fragment.updateImageLayout();
            }
        }
    }

    /**
     * Captures the playing state before pausing and stops the media observer. It then moves the
     * library and pager to the target page, and the background audio follows that page's
     * background audio mode. If the page does not exist, nothing moves and the main player stays
     * paused. Only when audio was playing beforehand is a restart scheduled 2000 ms later.
     */
    private void scrollToDifferentStoryBookPage(AppMediaPlayer player, Book book, int pageNumber) {
        boolean isPlaying = getAudioPlayerState() == AudioState.PLAYING;
        stopMediaObserver();
        if (AudioPlayers.isPlaying(player)) {
            player.pause();
        }
        Chapter gotoChapter = book.getChapter(pageNumber);
        if (gotoChapter != null) {
            AudioInfo audioInfo = gotoChapter.getAudioInfo();
            if (audioInfo != null) {
                switch(audioInfo.getBackgroundAudioMode()) {
                    case CONTINUE_FROM_PREVIOUS:
                        // The background track simply carries on across the page change.
                        break;
                    case PLAY_FILE:
                        stopBackgroundPlayer();
                        // Restarts the background track with the new page's own file.
                        initialiseBackgroundPlayer(gotoChapter, null);
                        break;
                    default:
                        stopBackgroundPlayer();
                        break;
                }
            }
            else {
                stopBackgroundPlayer();
            }
            setCurrentChapter(gotoChapter);
            moveToCurrentChapter(true);
            if (isPlaying) {
                delayAndRestartPlayerAfterPageChange(2000);
            }
        }
    }

    private void setCurrentChapter(Chapter chapter) {
        getLibrary().setCurrentChapter(chapter);
    }

    /**
     * The posted runnable is not cancelled here, so it runs even if the page changes again within
     * the delay.
     */
    private void delayAndRestartPlayerAfterPageChange(int milliseconds) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartPlayerAfterPageChange();
            }
        }, milliseconds);
    }

    /**
     * Resynchronises and starts the players and re-highlights mCurrentTiming, which by now holds
     * the new page's timing. It restarts the media observer stopped before the page change and
     * puts the scroll speed back to default. Nothing happens if the player is gone.
     */
    protected void restartPlayerAfterPageChange() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            syncStartPlayers();
            highlightElement(mCurrentTiming, 1);
            startMediaObserver();
            resetPageScrollDuration();
            updateAudioToolbar(AudioState.PLAYING);
            restartImageTransitions();
        }
    }

    private void delayAndHighlightElementAfterPageChange(int milliseconds) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightElementAfterPageChange();
            }
        }, milliseconds);
    }

    /**
     * Re-highlights the current timing on the now-current page, then restores the default scroll
     * speed.
     */
    protected void highlightElementAfterPageChange() {
        highlightElement(mCurrentTiming, 1);
        resetPageScrollDuration();
    }

    private void setPageScrollDuration(int milliseconds) {
        if (mFsScroller != null) {
            mFsScroller.setFixedDuration(milliseconds);
        }
    }

    private void resetPageScrollDuration() {
        setPageScrollDuration(FixedSpeedScroller.DEFAULT_DURATION);
    }

    /**
     * Null timings are ignored; a timing's label is the element id highlighted in the chapter
     * view.
     */
    private void highlightElement(Timing timing, int scrollType) {
        if (timing != null) {
            highlightElement(timing.getLabel(), scrollType);
        }
    }

    /**
     * Passes the audio toolbar's measured height, or 0 when it is hidden, so the fragment knows
     * how much of the view the controls cover. Colour change follows the "audio-highlight-phrase"
     * feature, and the background colour comes from the "highlighting" style.
     */
    private void highlightElement(String elementId, int scrollType) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            boolean changeColor = hasFeature("audio-highlight-phrase");
            String backColor = getConfig().getStylePropertyColorValue("highlighting", "background-color");
            fragment.setAudioControlsHeight(isAudioToolbarVisible() ? mAudioToolbar.getMeasuredHeight() : 0);
            fragment.highlightElement(elementId, backColor, scrollType, changeColor);
        }
    }

    /**
     * Clears both the timing-mode and the file-mode highlight; the recorded fields are left
     * unchanged.
     */
    private void clearCurrentHighlighting() {
        clearHighlighting(mCurrentTiming);
        clearHighlighting(mCurrentElementId);
    }

    private void clearHighlighting(Timing timing) {
        if (timing != null) {
           clearHighlighting(timing.getLabel());
        }
    }

    /**
     * An empty colour with scroll type 0 removes the highlight without scrolling. Blank ids are
     * skipped, but the subtitle is cleared in every case.
     */
    private void clearHighlighting(String elementId) {
        if (StringUtils.isNotBlank(elementId)) {
            ChapterFragment fragment = getCurrentChapterFragmentInPager1();
            if (fragment != null) {
                fragment.highlightElement(elementId, "", 0, true);
            }
        }
        clearSubtitlesTextView();
    }

    /**
     * Clears every timing or every audio file id of the current audio, not just the recorded one.
     * It then resets both recorded fields so the next update counts as a change.
     */
    private void clearAllHighlighting() {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            if (audioInfo.hasTimings()) {
                for (Timing timing: audioInfo.getTimings()) {
                    clearHighlighting(timing);
                }
            }
            else if (audioInfo.hasAudioFiles()) {
                for (AudioFileInfo afi: audioInfo.getAudioFiles()) {
                    clearHighlighting(afi.getId());
                }
            }
        }
        mCurrentTiming = null;
        mCurrentElementId = null;
        clearSubtitlesTextView();
    }

    public void selectVerseForAudio(String verse, boolean startAudio) {
        // Turns audio on when needed and stores the verse for the player to start from.
        if (startAudio) {
            if (!isAudioOn()) {
                turnAudioOn();
            }
            mStartPlayingFromVerse = verse;
            showAndInitialisePlayer(true);
        }
        else {
            AppMediaPlayer player = getPlayer();
            if (player != null ) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    // Looks up the verse's timing by label; an unknown verse leaves highlighting
                    // and position as they are.
                    Timing timing = audioInfo.getTimings().getTimingFromLabel(verse);
                    if (timing != null) {
                        clearCurrentHighlighting(); // clears any previously played verses
                        moveToAndHighlight(getPlayer(), timing);
                    }
                }
            }
        }
    }

    public void moveToVerse(int verseNumber) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.scrollToVerse(verseNumber);
        }
    }

    /**
     * Hides the bottom toolbar on a downward scroll (Y increasing) and shows it on an upward one.
     * Showing is blocked while the selected-text or highlighter toolbar is visible or audio is
     * playing, and an unchanged Y does neither. In two-pane mode the other pane follows only if
     * the layout has the "link" feature.
     */
    public void onViewerScrollPositionChanged(ScrollPosition sp, String bookCollectionId ) {

        if (hasBottomNavigationToolbar()) {
            // Hide the bottom toolbar when scrolling down; show it when scrolling up
            // unless another toolbar is showing or audio is playing.
            if (sp.getScrollYPosition() > sp.getPrevScrollYPosition()) {
                hideBottomNavigationToolbar();
            }
            else if (sp.getScrollYPosition() < sp.getPrevScrollYPosition()) {
                boolean isPlaying = getAudioPlayers().getToolbarState() == AudioState.PLAYING;
                if (!isSelectedTextToolbarShowing() && !isHighlighterColorToolbarShowing() && !isPlaying) {
                    showBottomNavigationToolbar();
                }
            }
        }

        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
            if (lc.getFeatures().hasFeature("link")) {
                scrollToPositionOnOtherPane(sp, bookCollectionId);
            }
        }
    }

    private boolean isSelectedTextToolbarShowing() {
        return mSelectedTextToolbar != null && mSelectedTextToolbar.isVisible();
    }

    private boolean isHighlighterColorToolbarShowing() {
        return mHighlighterColorToolbar != null && mHighlighterColorToolbar.isVisible();
    }

    /**
     * bookCollectionId names the pane that scrolled: a match with pane 2's collection scrolls pane
     * 1, and anything else scrolls pane 2. The check runs 100 ms later on the main thread, and a
     * position equal to the last one applied to the target pane is skipped.
     */
    public void scrollToPositionOnOtherPane(ScrollPosition sp, String bookCollectionId) {

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                ChapterFragment chapterFragment =  null;
                BookCollection bc = getLibrary().getBookCollection(bookCollectionId);
                boolean needsScroll;
                if (bc == getBookCollectionForPane2()) {
                    needsScroll = mLastScrollToPositionPane1 == null || !mLastScrollToPositionPane1.equals(sp);
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager1();
                        mLastScrollToPositionPane1 = sp;
                    }
                } else {
                    needsScroll = mLastScrollToPositionPane2 == null || !mLastScrollToPositionPane2.equals(sp);
                    if (needsScroll) {
                        chapterFragment =  getCurrentChapterFragmentInPager2();
                        mLastScrollToPositionPane2= sp;
                    }
                }

                if (needsScroll && chapterFragment != null) {
                    chapterFragment.clearLastGestureTime();
                    chapterFragment.scrollToPosition(sp);
                }
            }
        };

        // Scroll the other pane after a short delay
        handler.postDelayed(r, 100);

    }

    /**
     * Cancellation, failure and a failed download-path fetch all remove the dialog and set the
     * toolbar to PAUSED; the path failure also shows a toast. The dialog, when requested, is shown
     * before the download is started.
     */
    protected void downloadFile(DownloadItem downloadItem, boolean showProgressDialog) {
        MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
            @Override
            public void onDownloadProgress(DownloadItem downloadItem) {
                updateProgressDialog(downloadItem.getProgress());
            }

            @Override
            public void onDownloadSuccessful(DownloadItem downloadItem) {
                doAfterFileDownloaded(downloadItem);
            }

            @Override
            public void onDownloadCancelled(DownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
            }

            @Override
            public void onDownloadFailure(DownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
            }

            @Override
            public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
                onFileFoundAfterFetchingDownloadPathFromFCBH(downloadItem);
            }

            @Override
            public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                removeProgressDialog();
                updateAudioToolbar(AudioState.PAUSED);
                showToast(getString("Audio_Fail_DBT_Location"));
            }
        };

        if (showProgressDialog)
            buildAndShowDownloadProgressDialog(downloadItem);

        MediaFileManager mediaFileManager = getMediaFileManager();
        mediaFileManager.downloadMediaFile(downloadItem, mediaListener);
    }

    /**
     * Processes only audio items that carry a file to find, and only while an activity and library
     * exist. The book must be current, and the chapter must be current too unless the book is a
     * story book. For example, a finished chapter 4 download while chapter 3 is shown is ignored
     * for a normal book. Processing is posted with runOnUiThread, so it runs on the UI thread.
     */
    private void doAfterFileDownloaded(DownloadItem downloadItem) {
        // Only process the file if it belongs to the current book and chapter (any chapter for story books)
        updateProgressDialog(downloadItem.getRelativeProgress());
        if (downloadItem.hasFileToFind() && downloadItem instanceof AudioDownloadItem) {
            FragmentActivity activity = getActivity();
            AppLibrary library = getLibrary();

            ReaderFileToFind fileToFind = (ReaderFileToFind) downloadItem.getFileToFind();
            if (library != null && activity != null) {
                AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                String bookId = getCurrentBookId(library);
                boolean isCurrentBook = bookId.equals(fileToFind.getBook().getBookId());
                int chapterNum = getCurrentChapterNumber(library);
                boolean isCurrentChapter = chapterNum == audioDownloadItem.getChapterNumber();

                if (isCurrentBook && (Book.isStoryBook(fileToFind.getBook()) || isCurrentChapter)) {
                    activity.runOnUiThread(
                            () -> processAudioFileAfterItIsFound(fileToFind)
                    );
                }
            }
        }
    }


    /**
     * An empty id stands for no current book.
     */
    private static String getCurrentBookId(AppLibrary library) {
        return library.getCurrentBook() != null ? library.getCurrentBook().getBookId() : "";
    }

    /**
     * Defaults to chapter 1 when there is no current chapter, so a chapter 1 download still counts
     * as current.
     */
    private static int getCurrentChapterNumber(AppLibrary library) {
        return library.getCurrentChapter() != null ? library.getCurrentChapter().getChapterNumber() : 1;
    }

    /**
     * Dialog contents come from the media file manager for the given item.
     */
    private void buildAndShowDownloadProgressDialog(DownloadItem downloadItem) {
        MessageDialogInfo info = getMediaFileManager().buildDownloadDialogInfo(downloadItem);
        showProgressDialog(info);
    }
}
