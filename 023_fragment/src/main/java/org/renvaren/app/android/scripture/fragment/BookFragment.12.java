package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment
        implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    private FixedSpeedScroller mFsScroller;
    private LinearLayout mAudioToolbar;
    private ToolbarInfo mSelectedTextToolbar;
    private ToolbarInfo mHighlighterColorToolbar;
    /** current timing label or text for highlighting */
    private Timing mCurrentTiming = null;
    private String mCurrentElementId = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;
    private int mBottomNavScrollAccumulator = 0;
    private long mBottomNavLastScrollStateChangeMs = 0;


    private void scrollToDifferentStoryBookPage(AppMediaPlayer player, Book book, int pageNumber) {
        // Captured before the observer is stopped and the player paused, so the restart decision
        // uses the state from before the page change.
        boolean isPlaying = (getAudioPlayerState() == AudioState.PLAYING);
        stopMediaObserver();
        if (AudioPlayers.isPlaying(player))
            player.pause();

        Chapter gotoChapter = book.getChapter(pageNumber);  // actual chapter number
        // With no such chapter the player stays paused and the observer stays stopped.
        if (gotoChapter == null)
            return;
        AudioInfo audioInfo = gotoChapter.getAudioInfo();
        if (audioInfo != null) {
            // Background music continues, switches to this chapter's file, or stops; with no audio
            // info it stops.
            switch (audioInfo.getBackgroundAudioMode()) {
                case CONTINUE_FROM_PREVIOUS:
                    break;  // Leave the background music alone
                case PLAY_FILE:
                    // Change background music to this chapters audio
                    stopBackgroundPlayer();
                    initialiseBackgroundPlayer(gotoChapter, null);
                    break;
                default:
                    // Stop any background music
                    stopBackgroundPlayer();
                    break;
            }
        } else {
            // Stop any background music
            stopBackgroundPlayer();
        }
        setCurrentChapter(gotoChapter);
        moveToCurrentChapter(true);

        // The page scroll is still running, so highlighting and restart wait 2000 ms for the new
        // page to be in place.
        if (isPlaying) {
            // can't hightlight elements yet because the page isn't move there yet...
            delayAndRestartPlayerAfterPageChange(2000);
        }
    }

    private void setCurrentChapter(Chapter chapter) {
        getLibrary().setCurrentChapter(chapter);
    }

    private void delayAndRestartPlayerAfterPageChange(int milliseconds) {
        // can't hightlight elements yet because the page isn't move there yet...
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartPlayerAfterPageChange();
            }
        }, milliseconds);
    }

    /**
     * Does nothing without a player. Otherwise it resyncs the players, highlights the current
     * timing, restarts the observer and puts the page scroll duration back to the default. It also
     * marks the toolbar as playing and restarts image transitions.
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
        // can't hightlight elements yet because the page isn't move there yet...
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightElementAfterPageChange();
            }
        }, milliseconds);
    }

    protected void highlightElementAfterPageChange() {
        highlightElement(mCurrentTiming, 1);
        resetPageScrollDuration();
    }


    private void setPageScrollDuration(int milliseconds) {
        // Does nothing before the scroller is set.
        if (mFsScroller != null)
            mFsScroller.setFixedDuration(milliseconds);
    }

    private void resetPageScrollDuration() {
        setPageScrollDuration(FixedSpeedScroller.DEFAULT_DURATION);
    }

    private void highlightElement(Timing timing, int scrollType) {
        if (timing != null)
            highlightElement(timing.getLabel(), scrollType);
    }

    private void highlightElement(String elementId, int scrollType) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            boolean changeColor = hasFeature("audio-highlight-phrase");
            String backColor = getConfig().getStylePropertyColorValue("highlighting", "background-color");
            // The toolbar height is passed so highlighting can allow for it, and 0 when the
            // toolbar is hidden.
            fragment.setAudioControlsHeight(isAudioToolbarVisible() ? mAudioToolbar.getMeasuredHeight() : 0);
            fragment.highlightElement(elementId, backColor, scrollType, changeColor);
        }
    }

    private void clearCurrentHighlighting() {
        clearHighlighting(mCurrentTiming);
        clearHighlighting(mCurrentElementId);
    }

    private void clearHighlighting(Timing timing) {
        if (timing != null)
            clearHighlighting(timing.getLabel());
    }

    /**
     * An empty colour removes the highlight. The subtitles are cleared even when the id is blank.
     */
    private void clearHighlighting(String elementId) {
        if (StringUtils.isNotBlank(elementId)) {
            ChapterFragment fragment = getCurrentChapterFragmentInPager1();
            if (fragment != null)
                fragment.highlightElement(elementId, "", 0, true);
        }
        clearSubtitlesTextView();
    }

    /**
     * Clears every timing label, or every audio file id when there are no timings. It then forgets
     * the current timing and element, unlike clearCurrentHighlighting.
     */
    private void clearAllHighlighting() {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            if (audioInfo.hasTimings()) {
                for (Timing timing : audioInfo.getTimings())
                    clearHighlighting(timing);
            } else if (audioInfo.hasAudioFiles()) {
                for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
                    clearHighlighting(afi.getId());
                }
            }
        }
        mCurrentTiming = null;
        mCurrentElementId = null;
        clearSubtitlesTextView();
    }

    public void selectVerseForAudio(String verse, boolean startAudio) {
        if (startAudio) {
            if (!isAudioOn()) {
                turnAudioOn();
            }
            // Set before the player is initialised so playback can begin at this verse.
            mStartPlayingFromVerse = verse;
            showAndInitialisePlayer(true);
        } else {
            // Without a player, selecting a verse does nothing.
            AppMediaPlayer player = getPlayer();
            if (player != null) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    Timing timing = audioInfo.getTimings().getTimingFromLabel(verse);
                    if (timing != null) {
                        clearCurrentHighlighting();
                        moveToAndHighlight(getPlayer(), timing);
                    }
                }
            }
        }
    }

    public void setStartPlayingFromVerse(int verseNumber) {
        // Kept as text to match the verse strings passed to selectVerseForAudio.
        mStartPlayingFromVerse = Integer.toString(verseNumber);
    }
    private String mStartPlayingFromVerse;


    public void moveToVerse(int verseNumber) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.scrollToVerse(verseNumber);
        }
    }


    public void onViewerScrollPositionChanged(ScrollPosition sp, String bookCollectionId) {
        updateBottomNavigationToolbarForScroll(sp);
        // Scrolls are mirrored only in two-pane layout with the "link" feature.
        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            LayoutConfig lc = this.getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
            if (lc.getFeatures().hasFeature("link"))
                scrollToPositionOnOtherPane(sp, bookCollectionId);
        }
    }

    /**
     * Shows or hides the bottom navigation toolbar from scroll movement. Reaching the top always
     * tries to show it. Otherwise nothing changes within 400 ms of the last actual show or hide.
     * Moves of 4 dp or less are ignored as jitter. Downward movement adds up towards hiding and
     * upward movement towards showing.
     */
    private void updateBottomNavigationToolbarForScroll(ScrollPosition sp) {
        if (!hasBottomNavigationToolbar() || sp == null || isCurrentBookQuiz() || isCurrentBookPlanNotes()) {
            return;
        }

        if (sp.isAtTop()) {
            mBottomNavScrollAccumulator = 0;
            showBottomNavigationToolbarForScrollIfAllowed();
            return;
        }

        long now = System.currentTimeMillis();
        long msSinceLastChange = now - mBottomNavLastScrollStateChangeMs;

        // When the content barely scrolls, the toolbar is never auto-hidden. It is only re-shown,
        // still within the 400 ms spacing.
        if (isBottomNavigationAutoHideSuppressed(sp)) {
            mBottomNavScrollAccumulator = 0;
            if (msSinceLastChange < 400) {
                return;
            }
            if (showBottomNavigationToolbarForScrollIfAllowed()) {
                mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
            }
            return;
        }

        if (msSinceLastChange < 400) {
            return;
        }

        int deltaY = sp.getScrollYPosition() - sp.getPrevScrollYPosition();
        int jitterThreshold = dpToPixels(4);
        if (Math.abs(deltaY) <= jitterThreshold) {
            return;
        }

        // Scrolling down while at the bottom resets the total, so reaching the end never hides the
        // toolbar.
        if (sp.isAtBottom() && deltaY > 0) {
            mBottomNavScrollAccumulator = 0;
            return;
        }

        // A change of direction restarts the total from this delta, so only an unbroken run
        // counts. At density 2 the hide threshold is 24 px: deltas +10, +10, +10 give 10, 20, 30
        // and hide at 30. A later -20 resets the total to -20, which must reach -64 px before the
        // toolbar shows again.
        if ((mBottomNavScrollAccumulator > 0 && deltaY < 0)
                || (mBottomNavScrollAccumulator < 0 && deltaY > 0)) {
            mBottomNavScrollAccumulator = deltaY;
        } else {
            mBottomNavScrollAccumulator += deltaY;
        }

        int hideThreshold = dpToPixels(12);
        int showThreshold = dpToPixels(32);
        if (mBottomNavScrollAccumulator >= hideThreshold && isBottomNavigationViewVisible()) {
            hideBottomNavigationToolbar();
            mBottomNavScrollAccumulator = 0;
            mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
        } else if (mBottomNavScrollAccumulator <= -showThreshold && !isBottomNavigationViewVisible()) {
            if (showBottomNavigationToolbarForScrollIfAllowed()) {
                mBottomNavScrollAccumulator = 0;
                mBottomNavLastScrollStateChangeMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * True when the scrollable distance is no more than the toolbar height plus 32 dp. Example:
     * range 2000 px, viewer 1800 px gives 200 px to scroll. A 112 px toolbar plus 64 px (density
     * 2) gives 176 px, so this returns false. A side bar, or an unknown range or height, also
     * returns false.
     */
    private boolean isBottomNavigationAutoHideSuppressed(ScrollPosition sp) {
        if (isBottomNavigationSideBar() || sp == null) {
            return false;
        }
        int scrollRange = sp.getVerticalScrollRange();
        int viewerHeight = sp.getViewerHeight();
        if (scrollRange <= 0 || viewerHeight <= 0) {
            return false;
        }
        int scrollableDistance = scrollRange - viewerHeight;
        int navigationHeight = hasBottomNavigationToolbar() ? mBottomNavigationView.getMeasuredHeight() : 0;
        // The toolbar may not be measured yet, so 56 dp is used instead.
        if (navigationHeight <= 0) {
            navigationHeight = dpToPixels(56);
        }
        int threshold = navigationHeight + dpToPixels(32);
        return scrollableDistance <= threshold;
    }

    /**
     * Shows the toolbar only when no text-selection or highlighter toolbar is up, audio isn't
     * playing, and the action bar is visible. Returns whether it was shown, so callers restart the
     * 400 ms timer only on a real change.
     */
    private boolean showBottomNavigationToolbarForScrollIfAllowed() {
        AudioPlayers players = getAudioPlayers();
        boolean isPlaying = players != null && players.getToolbarState() == AudioState.PLAYING;
        if (!isSelectedTextToolbarShowing()
                && !isHighlighterColorToolbarShowing()
                && !isPlaying
                && isActionBarVisible()) {
            showBottomNavigationToolbar();
            return true;
        }
        return false;
    }

    private boolean isSelectedTextToolbarShowing() {
        return mSelectedTextToolbar != null && mSelectedTextToolbar.isVisible();
    }

    private boolean isHighlighterColorToolbarShowing() {
        return mHighlighterColorToolbar != null && mHighlighterColorToolbar.isVisible();
    }

    /**
     * Mirrors a scroll into the other pane after 100 ms. Each pane remembers the last position
     * sent to it, and a position equal to that one is not sent again.
     */
    public void scrollToPositionOnOtherPane(final ScrollPosition sp, final String bookCollectionId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                ChapterFragment chapterFragment = null;
                boolean needsScroll = false;
                BookCollection bc = getLibrary().getBookCollection(bookCollectionId);
                // Compared by identity. Any other collection, or none, is treated as pane 1
                // moving.
                if (bc == getBookCollectionForPane2()) {
                    // moving in pane 2 => scroll pane 1
                    needsScroll = (mLastScrollToPositionPane1 == null ||
                            mLastScrollToPositionPane1.equals(sp) == false);
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager1();
                        mLastScrollToPositionPane1 = sp;
                    }
                } else {
                    // moving in pane 1 => scroll pane 2
                    needsScroll = (mLastScrollToPositionPane2 == null ||
                            mLastScrollToPositionPane2.equals(sp) == false);
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager2();
                        mLastScrollToPositionPane2 = sp;
                    }
                }
                if (needsScroll && chapterFragment != null) {
                    chapterFragment.clearLastGestureTime();
                    chapterFragment.scrollToPosition(sp);
                }
            }
        };
        handler.postDelayed(r, 100);
    }


    /**
     * Cancellation, failure and failure to get a download location all remove the progress dialog
     * and leave the toolbar paused.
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
        MediaFileManager mediaFileManager = this.getMediaFileManager();
        mediaFileManager.downloadMediaFile(downloadItem, mediaListener);
    }

    /**
     * The dialog is removed only once relative progress reaches 100; below that it is just
     * updated.
     */
    private void doAfterFileDownloaded(DownloadItem downloadItem) {
        DownloadItem item = downloadItem;

        int progress = item.getRelativeProgress();
        if (progress >= 100) {
            removeProgressDialog();
        } else {
            updateProgressDialog(item.getRelativeProgress());
        }
        // The found file is processed only if the user is still on that book, and on that chapter
        // unless it is a story book. The download may finish after the user has moved on.
        if (downloadItem.hasFileToFind() && (downloadItem instanceof AudioDownloadItem)) {
            FragmentActivity activity = getActivity();
            AppLibrary library = getLibrary();
            ReaderFileToFind fileToFind = (ReaderFileToFind)downloadItem.getFileToFind();
            if (library != null && activity != null) {
                AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
                String bookId = getCurrentBookId(library);
                boolean isCurrentBook = bookId.equals(fileToFind.getBook().getBookId());
                int chapterNum = getCurrentChapterNumber(library);
                boolean isCurrentChapter = chapterNum == audioDownloadItem.getChapterNumber();
                if (isCurrentBook && ( Book.isStoryBook(fileToFind.getBook()) || isCurrentChapter) ) {
                    // Posted to the UI thread, because the listener is not assumed to be called on
                    // it.
                    activity.runOnUiThread(() -> { processAudioFileAfterItIsFound(fileToFind); });
                }
            }
        }
    }

    private static String getCurrentBookId(AppLibrary library) {
        // An empty id keeps the equals check above false when no book is current.
        return (library.getCurrentBook() != null) ? library.getCurrentBook().getBookId() : "";
    }

    private static int getCurrentChapterNumber(AppLibrary library) {
        // With no current chapter, chapter 1 is assumed.
        return (library.getCurrentChapter() != null) ? library.getCurrentChapter().getChapterNumber() : 1;
    }

    private void buildAndShowDownloadProgressDialog(DownloadItem downloadItem) {
        MessageDialogInfo info = getMediaFileManager().buildDownloadDialogInfo(downloadItem);
        showProgressDialog(info);
    }


    /**
     * Downloads at once in automatic mode, otherwise asks first. Offline, it alerts and leaves the
     * toolbar paused. Without a context, nothing happens.
     */
    public void downloadAudioFileIfConnected(ReaderFileToFind fileToFind) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                boolean alwaysAutoDownload = isAutomaticDownload();
                if (alwaysAutoDownload) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                } else {
                    queryDownloadFile(fileToFind);
                }
            } else {
                alertMessage(getString("Audio_Download_Connect"));
                updateAudioToolbar(AudioState.PAUSED);
            }
        }
    }

    public void downloadVideoFileIfConnected(Video video) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                queryDownloadVideoFile(video);
            } else {
                alertMessage(getString("Audio_Download_Connect"));
            }
        }
    }

    private void queryDownloadFile(ReaderFileToFind fileToFind) {
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                } else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }
            // The preference is saved as soon as the box is toggled, whichever button is then
            // pressed.
            public void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean isSelected) {
                DownloadMode downloadMode = isSelected ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
                getDataManager().saveDownloadModePreference(downloadMode);
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.addCheckbox(getString("Audio_Download_Auto"));
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }

    private void queryDownloadVideoFile(Video video) {
        String title = getString("Video_Download_Title");
        String message = getString("Video_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadVideoFile(video);
                }
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }

    /**
     * Prefetches the next chapter's audio without a dialog. It skips when streaming is selected or
     * the file is already in external storage; a blank destination means it was not found.
     */
    private void downloadAudioForNextChapterInBackground() {
        if (hasContext() && FileManager.isConnectedToInternet(requireContext())) {
            BookChapter nextBookChapter = getNextChapter();
            if (nextBookChapter == null)
                return;
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(nextBookChapter);
            if (audioInfo != null) {
                AudioSource audioSource = getAudioSource(audioInfo);
                if (!getAppDefinition().isAudioStreamingSelected(audioSource)) {
                    String filename = audioInfo.getAudioFile().getFilename();
                    String destFilename = getMediaFileManager().getAudioFilenameFromExternalStorage(nextBookChapter.getBook(), audioSource, filename);
                    if (StringUtils.isBlank(destFilename)) {
                        AudioDownloadItem downloadItem = new AudioDownloadItem(nextBookChapter, audioInfo);
                        downloadFile(downloadItem, false);
                    }
                }
            }
        }
    }

    /**
     * Story books fetch the whole book's audio; other books fetch only the current chapter.
     */
    private void downloadAudioFilesForCurrentChapterOrBook(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        if (Book.isStoryBook(bookChapter.getBook()))
            downloadAudioFilesForCurrentBook(fileToFind);
        else
            downloadAudioFileForCurrentChapter(fileToFind);
    }

    private void downloadAudioFileForCurrentChapter(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
            // Attached so that doAfterFileDownloaded can hand the file to
            // processAudioFileAfterItIsFound.
            downloadItem.setFileToFind(fileToFind);
            downloadFile(downloadItem, true);
        }

    }

}
