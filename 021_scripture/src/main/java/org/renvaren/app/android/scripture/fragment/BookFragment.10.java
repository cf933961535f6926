/*
 * Connects audio playback with the chapter pager and its toolbars. It highlights the element for
 * the current timing and shows its subtitle text, and it pauses and later resumes audio when a
 * story book moves to another page. It shows or hides the bottom navigation toolbar from
 * accumulated scroll movement, and it scrolls the other pane to match in a linked two-pane layout.
 * It also starts audio and video downloads, with confirmation dialogs and progress reporting. Its
 * methods share mCurrentTiming and mCurrentElementId for highlighting, plus the scroll fields, and
 * they post their delayed steps to handlers on the main looper.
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
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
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
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Hosts the pane-one chapter pager and the audio controls, and listens for pager size changes and
 * audio focus changes.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * These thresholds are in dp and are converted with dpToPixels at each use. A positive scroll
     * delta, with the content moving toward its end, must add up to 12 dp to hide the toolbar. A
     * negative delta must add up to 32 dp to show it. Any single delta within 4 dp is ignored.
     */
    private static final int BOTTOM_NAV_MIN_SCROLL_UP_DP = 12;
    private static final int BOTTOM_NAV_MIN_SCROLL_DOWN_DP = 32;
    private static final int BOTTOM_NAV_SCROLL_JITTER_DP = 4;

    /**
     * The adaptor supplies ChapterFragment pages for this pager, and the scroller sets how long a
     * page change animates.
     */
    private CustomViewPager mPager1;
    private BookPagerAdaptor mAdaptor1;
    private FixedSpeedScroller mFsScroller;

    private LinearLayout mAudioToolbar;
    private TextView mSubtitlesTextView;
    private ToolbarInfo mSelectedTextToolbar;
    private ToolbarInfo mHighlighterColorToolbar;

    /**
     * This is the timing whose element is currently highlighted. It is highlighted again after a
     * delayed page change and set to null by clearAllHighlighting.
     */
    private Timing mCurrentTiming = null;
    private String mCurrentElementId = null;
    /**
     * Runs the delayed restart and re-highlight steps that follow a page change.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The pager position of the current page; updateImageLayout also uses the positions just
     * before and after it.
     */
    private int mPageIndex = 0;

    /**
     * These are the last positions sent to each pane by scrollToPositionOnOtherPane. A repeat of
     * the same position is not sent again.
     */
    private ScrollPosition mLastScrollToPositionPane1 = null;
    private ScrollPosition mLastScrollToPositionPane2 = null;
    /**
     * A signed running total of scroll deltas in one direction. It starts again from the new delta
     * when the direction reverses, and it is reset after the toolbar is shown or hidden.
     */
    private int mBottomNavScrollAccumulator = 0;

    private String mStartPlayingFromVerse;

    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    /**
     * Sets the "repeat-selection-waiting" runtime flag, then replays the selection after a delay.
     * If something clears the flag before the delay ends, the runnable does nothing. The selection
     * is read from mSelectedTextItemsForAudioRepeat when the runnable runs, not when it is posted.
     */
    private void repeatAudioSelectionAfterDelay() {
        final Handler handler = new Handler(Looper.getMainLooper());
        getRuntimeValues().putBoolean("repeat-selection-waiting", true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getRuntimeValues().getBoolean("repeat-selection-waiting", false) == true) {
                    // The flag is cleared before the replay, so one posted runnable replays the
                    // selection at most once.
                    getRuntimeValues().putBoolean("repeat-selection-waiting", false);
                    playAndRepeatAudioFromSelectedText(mSelectedTextItemsForAudioRepeat);
                }
            }
        };
        // The wait comes from the feature value and falls back to 2000 ms when none is set.
        int waitInMs = getFeatures().getIntegerValue("audio-repeat-selection-wait-time", 2000);
        handler.postDelayed(r, waitInMs);
    }

    private void clearSubtitlesTextView() {
        if (mSubtitlesTextView != null) {
            mSubtitlesTextView.setText("");
            // INVISIBLE keeps the view's layout space.
            mSubtitlesTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the subtitle for the given timing. If the text is blank, the view is cleared instead.
     * Nothing happens when there is no subtitles view.
     */
    private void updateSubtitlesTextView(Book book, Chapter chapter, AudioInfo audioInfo, Timing timing) {
        if (mSubtitlesTextView != null) {
            // Phrase text is added to the chapter's timings only when they have none yet.
            if (!audioInfo.getTimings().hasText()) {
                addTextToTimings(book, chapter, audioInfo);
            }
            String text = timing.getText();
            if (StringUtils.isNotBlank(text)) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSubtitlesTextView.getLayoutParams();
                int lm = params.leftMargin;
                int tm = params.topMargin;
                int rm = params.rightMargin;
                // The bottom margin is a fixed 40 pixels; the other margins are kept as they are.
                int bm = 40;
                params.setMargins(lm, tm, rm, bm);
                mSubtitlesTextView.setVisibility((View.VISIBLE));
                mSubtitlesTextView.setText(text);
                mSubtitlesTextView.requestLayout();
            } else {
                clearSubtitlesTextView();
            }
        }
    }

    /**
     * Builds the phrase settings from features, the book and the library. The writer then puts the
     * phrase text into the chapter's timings. Section headings are included only when the timings
     * have heading-level entries.
     */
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
        ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
        if (chapterFragment != null) {
            chapterFragment.refreshTopImage();
        }
    }

    public void updateImageLayout() {
        // Update the image layout for the current, previous and next page.
        ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
        if (chapterFragment != null) {
            chapterFragment.updateImageLayout();
        }
        // Both neighbours are bounds-checked by updateImageLayoutOnFragment, so at page 0 the call
        // for position -1 does nothing.
        updateImageLayoutOnFragment(mPageIndex - 1);
        updateImageLayoutOnFragment(mPageIndex + 1);
    }

    private void updateImageLayoutOnFragment(int pos) {
        if (pos >= 0 && pos < mAdaptor1.getCount()) {
            // instantiateItem gives the fragment for that position. Only a resumed fragment has
            // its layout updated.
            ChapterFragment chapterFragment = (ChapterFragment)mAdaptor1.instantiateItem(mPager1, pos);
            if (chapterFragment.isResumed()) {
                chapterFragment.updateImageLayout();
            }
        }
    }

    /**
     * Moves a story book to another page while audio is playing. The playing state is recorded
     * before the player is paused, because pausing changes that state. If the page number has no
     * chapter, the player stays paused and the observer stays stopped.
     */
    private void scrollToDifferentStoryBookPage(AppMediaPlayer player, Book book, int pageNumber) {
        boolean isPlaying = (getAudioPlayerState() == AudioState.PLAYING);
        stopMediaObserver();
        if (AudioPlayers.isPlaying(player)) {
            player.pause();
        }
        Chapter gotoChapter = book.getChapter(pageNumber);
        if (gotoChapter != null) {
            AudioInfo audioInfo = gotoChapter.getAudioInfo();
            if (audioInfo != null) {
                // CONTINUE_FROM_PREVIOUS leaves the background audio running, and PLAY_FILE
                // restarts it with the new chapter's file. Every other mode, or no audio info at
                // all, stops it.
                switch (audioInfo.getBackgroundAudioMode()) {
                    case CONTINUE_FROM_PREVIOUS:
                        // nothing to do
                        break;
                    case PLAY_FILE:
                        stopBackgroundPlayer();
                        initialiseBackgroundPlayer(gotoChapter, null);
                        break;
                    default:
                        stopBackgroundPlayer();
                        break;
                }
            } else {
                stopBackgroundPlayer();
            }
            // The library's current chapter must be set before moveToCurrentChapter moves the
            // pager to it.
            setCurrentChapter(gotoChapter);
            moveToCurrentChapter(true);
            if (isPlaying) {
                // Delay a moment while the page scrolls over, then start the player again.
                delayAndRestartPlayerAfterPageChange(2000);
            }
        }
    }

    private void setCurrentChapter(Chapter chapter) {
        getLibrary().setCurrentChapter(chapter);
    }

    /**
     * The posted runnable is not cancelled here, so it runs after the delay whatever happens in
     * between.
     */
    private void delayAndRestartPlayerAfterPageChange(int milliseconds) {
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     restartPlayerAfterPageChange();
                                 }
                             },
                milliseconds);
    }

    /**
     * Does nothing when there is no player. Otherwise it starts the players together and
     * highlights mCurrentTiming again with scroll type 1. It then starts the progress observer and
     * puts the page scroll duration back to its default.
     */
    protected void restartPlayerAfterPageChange() {
        // Start any paused media again and set up the progress observer.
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
                             },
                milliseconds);
    }

    /**
     * Used when a page change needs only the highlight restored, without restarting audio.
     */
    protected void highlightElementAfterPageChange() {
        highlightElement(mCurrentTiming, 1);
        resetPageScrollDuration();
    }

    private void setPageScrollDuration(int milliseconds) {
        // Skips the change if the scroller has not been set up.
        if (mFsScroller != null) {
            mFsScroller.setFixedDuration(milliseconds);
        }
    }

    private void resetPageScrollDuration() {
        setPageScrollDuration(FixedSpeedScroller.DEFAULT_DURATION);
    }

    private void highlightElement(Timing timing, int scrollType) {
        // A null timing highlights nothing; otherwise the timing's label is used as the element
        // id.
        if (timing != null) {
            highlightElement(timing.getLabel(), scrollType);
        }
    }

    /**
     * The colour comes from the "highlighting" style, and the "audio-highlight-phrase" feature
     * decides whether the colour is changed. The audio toolbar's measured height is passed on when
     * the toolbar is visible, and 0 is passed when it is not.
     */
    private void highlightElement(String elementId, int scrollType) {
        ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
        if (chapterFragment != null) {
            boolean changeColor = hasFeature("audio-highlight-phrase");
            String backColor = getConfig().getStylePropertyColorValue("highlighting", "background-color");
            chapterFragment.setAudioControlsHeight((isAudioToolbarVisible() ? mAudioToolbar.getMeasuredHeight() : 0));
            chapterFragment.highlightElement(elementId, backColor, scrollType, changeColor);
        }
    }

    /**
     * Clears both the timing-based highlight and any highlight set by element id, so either kind
     * is removed.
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
     * Clearing uses highlightElement with an empty colour and scroll type 0. The subtitles are
     * cleared even when the element id is blank.
     */
    private void clearHighlighting(String elementId) {
        if (StringUtils.isNotBlank(elementId)) {
            ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
            if (chapterFragment != null) {
                chapterFragment.highlightElement(elementId, "", 0, true);
            }
        }
        clearSubtitlesTextView();
    }

    /**
     * Goes through every timing if there are any; otherwise it goes through the audio file ids.
     * Without audio info, only the current-highlight fields and the subtitles are reset.
     */
    private void clearAllHighlighting() {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            if (audioInfo.hasTimings()) {
                for (Timing timing : audioInfo.getTimings()) {
                    clearHighlighting(timing);
                }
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

    /**
     * With startAudio set, this turns audio on if needed, records the verse and starts the player
     * from it. Without startAudio, it only moves an existing player to the verse's timing. It does
     * nothing if there is no player, no audio info or no timing with that label.
     */
    public void selectVerseForAudio(String verse, boolean startAudio) {
        if (startAudio) {
            // Turn audio on if it is not already on.
            if (!isAudioOn()) {
                turnAudioOn();
            }
            mStartPlayingFromVerse = verse;
            showAndInitialisePlayer(true);
        }
        else {
            // If the player exists, move to the selected verse and highlight it.
            AppMediaPlayer player = getPlayer();
            if (player != null) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    Timing timing = audioInfo.getTimings().getTimingFromLabel(verse);
                    if (timing != null) {
                        clearCurrentHighlighting();
                        // The old highlight is cleared first so that two elements are not
                        // highlighted at once.
                        moveToAndHighlight(getPlayer(), timing);
                    }
                }
            }
        }
    }

    public void setStartPlayingFromVerse(int verseNumber) {
        // Stored as a decimal string, so verse 5 is stored as "5".
        mStartPlayingFromVerse = Integer.toString(verseNumber);
    }

    public void moveToVerse(int verseNumber) {
        ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
        if (chapterFragment != null) {
            // Only the current page of pane one is scrolled.
            chapterFragment.scrollToVerse(verseNumber);
        }
    }

    // In the two pane layout with the "link" feature, scrolling one pane
    // scrolls the other pane to the matching position.
    public void onViewerScrollPositionChanged(ScrollPosition sp, String bookCollectionId) {
        // The bottom toolbar is updated on every scroll. The other pane is scrolled only in the
        // two-pane layout, and only when the "link" feature is on.
        updateBottomNavigationToolbarForScroll(sp);
        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
            if (lc.getFeatures().hasFeature("link")) {
                scrollToPositionOnOtherPane(sp, bookCollectionId);
            }
        }
    }

    /**
     * At the top, the total is reset and the toolbar is shown unless another toolbar is showing or
     * audio is playing. Suppose dpToPixels gives 8, 24 and 64 pixels. Deltas of +10, +10 and +10
     * make totals of 10, 20 and 30. At 30 the toolbar is hidden if visible, and the total is
     * reset. A later -10 starts a fresh total of -10.
     */
    private void updateBottomNavigationToolbarForScroll(ScrollPosition sp) {
        if (!hasBottomNavigationToolbar() || sp == null) {
            return;
        }
        if (sp.isAtTop()) {
            mBottomNavScrollAccumulator = 0;
            boolean isPlaying = (getAudioPlayers().getToolbarState() == AudioState.PLAYING);
            if (!isSelectedTextToolbarShowing() && !isHighlighterColorToolbarShowing() && !isPlaying) {
                showBottomNavigationToolbar();
            }
            return;
        }
        int deltaY = sp.getScrollYPosition() - sp.getPrevScrollYPosition();
        int jitterThreshold = dpToPixels(BOTTOM_NAV_SCROLL_JITTER_DP);
        if (Math.abs(deltaY) <= jitterThreshold) {
            return;
        }
        // On a change of direction, the earlier movement is dropped rather than offset against the
        // new one.
        if ((mBottomNavScrollAccumulator > 0 && deltaY < 0)
                || (mBottomNavScrollAccumulator < 0 && deltaY > 0)) {
            mBottomNavScrollAccumulator = deltaY;
        } else {
            mBottomNavScrollAccumulator += deltaY;
        }
        int hideThreshold = dpToPixels(BOTTOM_NAV_MIN_SCROLL_UP_DP);
        int showThreshold = dpToPixels(BOTTOM_NAV_MIN_SCROLL_DOWN_DP);
        // If the toolbar is already in the wanted state, the total is not reset and keeps growing.
        if (mBottomNavScrollAccumulator >= hideThreshold && isBottomNavigationViewVisible()) {
            hideBottomNavigationToolbar();
            mBottomNavScrollAccumulator = 0;
        } else if (mBottomNavScrollAccumulator <= -showThreshold && !isBottomNavigationViewVisible()) {
            boolean isPlaying = (getAudioPlayers().getToolbarState() == AudioState.PLAYING);
            // If showing is blocked, the total is kept, so the toolbar is shown on a later scroll
            // once the block is gone.
            if (!isSelectedTextToolbarShowing() && !isHighlighterColorToolbarShowing() && !isPlaying) {
                showBottomNavigationToolbar();
                mBottomNavScrollAccumulator = 0;
            }
        }
    }

    private boolean isSelectedTextToolbarShowing() {
        return mSelectedTextToolbar != null && mSelectedTextToolbar.isVisible();
    }

    private boolean isHighlighterColorToolbarShowing() {
        return mHighlighterColorToolbar != null && mHighlighterColorToolbar.isVisible();
    }


    // After a short delay, scroll the other pane to the given position
    // unless it was last scrolled to that same position.
    public void scrollToPositionOnOtherPane(final ScrollPosition sp, final String bookCollectionId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {

                ChapterFragment chapterFragment = null;

                BookCollection bc = getLibrary().getBookCollection(bookCollectionId);
                boolean needsScroll = false;

                if (bc == getBookCollectionForPane2()) {
                    needsScroll = (mLastScrollToPositionPane1 == null || !mLastScrollToPositionPane1.equals(sp));
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager1();
                        mLastScrollToPositionPane1 = sp;
                    }
                } else {
                    needsScroll = (mLastScrollToPositionPane2 == null || !mLastScrollToPositionPane2.equals(sp));
                    if (needsScroll) {
                        chapterFragment = getCurrentChapterFragmentInPager2();
                        mLastScrollToPositionPane2 = sp;
                    }
                }

                if (needsScroll && chapterFragment != null) {
                    // The fragment's last gesture time is cleared before the programmatic scroll.
                    chapterFragment.clearLastGestureTime();
                    chapterFragment.scrollToPosition(sp);
                }
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Sends download events to the progress dialog and the audio toolbar. Cancel, failure and a
     * failure to fetch the download path each remove the dialog and set the toolbar to PAUSED. A
     * path failure also shows a toast. The progress dialog is built only when it is asked for.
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

        if (showProgressDialog) {
            buildAndShowDownloadProgressDialog(downloadItem);
        }
        MediaFileManager mediaFileManager = getMediaFileManager();
        mediaFileManager.downloadMediaFile(downloadItem, mediaListener);
    }

    /**
     * The dialog closes only when the relative progress reaches 100; below that it is updated
     * instead. A found audio file is processed only if it belongs to the current book. For a book
     * that is not a story book, its chapter must also be the current one, so a file for chapter 4
     * is skipped while chapter 3 is shown.
     */
    private void doAfterFileDownloaded(DownloadItem downloadItem) {
        int progress = downloadItem.getRelativeProgress();
        if (progress >= 100)
        {
            removeProgressDialog();
        }
        else
        {
            updateProgressDialog(downloadItem.getRelativeProgress());
        }
        if (downloadItem.hasFileToFind()) {
            if (downloadItem instanceof AudioDownloadItem) {
                FragmentActivity activity = getActivity();
                AppLibrary library = getLibrary();
                ReaderFileToFind fileToFind = (ReaderFileToFind)downloadItem.getFileToFind();
                if (library != null && activity != null) {
                    AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
                    String bookId = getCurrentBookId(library);
                    boolean isCurrentBook = bookId.equals(fileToFind.getBook().getBookId());
                    int chapterNum = getCurrentChapterNumber(library);
                    boolean isCurrentChapter = (chapterNum == audioDownloadItem.getChapterNumber());
                    // For story books only the book is checked, not the chapter.
                    if (isCurrentBook && (Book.isStoryBook(fileToFind.getBook()) || isCurrentChapter)) {
                        // Processing is posted through the activity to the UI thread.
                        activity.runOnUiThread(() -> processAudioFileAfterItIsFound(fileToFind));
                    }
                }
            }
        }
    }

    private static String getCurrentBookId(AppLibrary library) {
        return (library.getCurrentBook() != null) ? library.getCurrentBook().getBookId() : "";
    }

    private static int getCurrentChapterNumber(AppLibrary library) {
        // Chapter 1 is used when the library has no current chapter.
        return (library.getCurrentChapter() != null) ? library.getCurrentChapter().getChapterNumber() : 1;
    }

    private void buildAndShowDownloadProgressDialog(DownloadItem downloadItem) {
        MessageDialogInfo info = getMediaFileManager().buildDownloadDialogInfo(downloadItem);
        showProgressDialog(info);
    }

    /**
     * Does nothing without a context. When online, it downloads at once in automatic mode and
     * otherwise asks first. When offline, it alerts the user and sets the toolbar to PAUSED.
     */
    public void downloadAudioFileIfConnected(final ReaderFileToFind fileToFind) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                if (isAutomaticDownload()) {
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

    /**
     * Video downloads are always confirmed first. When offline, only an alert is shown and the
     * toolbar is left as it is.
     */
    public void downloadVideoFileIfConnected(final Video video) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                queryDownloadVideoFile(video);
            }
            else {
                alertMessage(getString("Audio_Download_Connect"));
            }
        }
    }

    private void queryDownloadFile(final ReaderFileToFind fileToFind) {
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                // Any button other than YES sets the toolbar to PAUSED and downloads nothing.
                if (buttonType == ButtonType.YES) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                } else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }
            @Override
            public void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean isChecked) {
                // The preference is saved as soon as the checkbox changes, whichever button is
                // then pressed. A checked box means AUTOMATIC, and an unchecked one means
                // ALWAYS_PROMPT.
                DownloadMode downloadMode = (isChecked ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT);
                getDataManager().saveDownloadModePreference(downloadMode);
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.addCheckbox(getString("Audio_Download_Auto"));
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }

    private void queryDownloadVideoFile(final Video video) {
        String title = getString("Video_Download_Title");
        String message = getString("Video_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                // Only YES starts the video download; other buttons do nothing.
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

}
