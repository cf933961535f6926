/*
 * Runs a book reading view with one or two pagers of chapter pages and prepares the audio that
 * plays with a chapter. Display changes such as font size, line height, colours and page refreshes
 * go to each pager's current page and to the pages right beside it. Audio setup starts in
 * showAndInitialisePlayer, which checks storage permission, builds a playlist from the chapter's
 * audio info and then prepares items through a chain of TaskCompletedListener callbacks: the
 * current item, then the next item, then an optional background player, and finally either start
 * or a paused toolbar. Each item is found, downloaded or given a stream path before an
 * AppMediaPlayer prepares it. When the current item is ready, the code seeks to the right
 * position, appends silence if needed and highlights any pending start verse. The fields
 * mCurrentTiming, mStartPlayingFromVerse and mAudioSeekBar carry state between these steps.
 */
package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioPrepareResult;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.components.FetchDownloadPathListener;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener
{
    private CustomViewPager mPager1;
    /**
     * The second pager is optional: every use of mPager2 in these methods checks it for null,
     * while updateColorTheme uses mPager1 without a check.
     */
    private CustomViewPager mPager2;
    private CustomSeekBar mAudioSeekBar;
    /**
     * When non-null, updateColorTheme highlights this timing again so the highlight takes the new
     * colours; showAndInitialisePlayer resets it to null before building a new playlist.
     */
    private Timing mCurrentTiming = null;
    /**
     * A verse label that is used once: doAfterPreparingAudioFile looks it up in the timings,
     * highlights it and then sets it to null, whether or not a timing matched.
     */
    private String mStartPlayingFromVerse;


    /**
     * Change the font size on the fragment at the given position in the pager
     * @param fontSize
     */
    private void changeFontSizeOnFragment(CustomViewPager pager, int pos, int fontSize)
    {
        // The page is fetched with the adapter's instantiateItem and cast to ChapterFragment, so
        // every page this adapter holds must be a ChapterFragment or the cast throws
        // ClassCastException. A page that is not resumed is skipped.
        BookPagerAdaptor adaptor = ((BookPagerAdaptor)pager.getAdapter());
        if (adaptor != null)
        {
            ChapterFragment fe = (ChapterFragment)adaptor.instantiateItem(pager, pos);
            if (fe.isResumed())
            {
                fe.changeFontSize(fontSize);
            }
        }
    }

    /**
     * Change the line height of the text in the web pages within the display
     * @param lineHeight
     */
    private void changeLineHeight(int lineHeight)
    {
        // Only the current page of each pager changes here; the pages beside it are handled by the
        // overload of updateLineHeightOnFragments.
        ChapterFragment fe = null;
        fe = getCurrentChapterFragmentInPager1();
        if (fe != null)
            fe.changeLineHeight(lineHeight);
        fe = getCurrentChapterFragmentInPager2();
        if (fe != null)
            fe.changeLineHeight(lineHeight);
    }

    /**
     * update the line height of the text on the fragments in each pager
     */
    public void updateLineHeightOnFragments()
    {
        // The line height is read from config once, applied to both current pages first and then
        // to the pages next to them in each pager.
        int lineHeight = getConfig().getLineHeight();
        changeLineHeight(lineHeight);
        updateLineHeightOnFragments(mPager1, lineHeight);
        updateLineHeightOnFragments(mPager2, lineHeight);
    }

    private void updateLineHeightOnFragments(CustomViewPager pager, int lineHeight) {
        if (pager != null) {
            BookPagerAdaptor adaptor = ((BookPagerAdaptor) pager.getAdapter());
            // Only pages one step away are updated. For example, with 5 pages and the current
            // index 0, only page 1 changes; with index 4, only page 3 changes. Pages further away
            // keep their old line height.
            int pageIndex = pager.getCurrentItem();
            // update fragments on either side of the current page
            if (pageIndex > 0) {
                changeLineHeightOnFragment(pager, pageIndex - 1, lineHeight);
            }
            // The previous-page branch has no adapter check of its own because
            // changeLineHeightOnFragment checks for a null adapter itself.
            if ((adaptor != null) && (pageIndex < adaptor.getCount() - 1)) {
                changeLineHeightOnFragment(pager, pageIndex + 1, lineHeight);
            }
        }
    }

    /**
     * Change the line height on the fragment at the given position in the pager
     * @param lineHeight
     */
    private void changeLineHeightOnFragment(CustomViewPager pager, int pos, int lineHeight)
    {
        BookPagerAdaptor adaptor = ((BookPagerAdaptor)pager.getAdapter());
        if (adaptor != null)
        {
            // This works like changeFontSizeOnFragment: the page is fetched through
            // instantiateItem, cast to ChapterFragment, and changed only if it is resumed.
            ChapterFragment fe = (ChapterFragment)adaptor.instantiateItem(pager, pos);
            if (fe.isResumed())
            {
                fe.changeLineHeight(lineHeight);
            }
        }
    }

    /**
     * Update the colours of the display
     */
    public void updateColorTheme()
    {
        // mPager1 is used without a null check, so this method needs the first pager to exist
        // already.
        int backColor = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), -1);
        mPager1.setBackgroundColor(backColor);
        if (mPager2 != null)
        {
            mPager2.setBackgroundColor(backColor);
        }

        // The surrounding toolbars, separators and tabs are recoloured before the chapter pages,
        // which follow through their own updateColorTheme.
        updateAudioColors();
        updatePaneSeparatorColors();
        updateSelectedTextToolbarColors();
        updateToolbarShadowColors();
        updateBookTabColors();
        updateBottomNavigationToolbarColors();

        ChapterFragment fe = null;
        fe = getCurrentChapterFragmentInPager1();
        if (fe != null)
        {
            fe.updateColorTheme();
        }
        fe = getCurrentChapterFragmentInPager2();
        if (fe != null)
        {
            fe.updateColorTheme();
        }
        // The highlighted verse is drawn again so that it uses the colours that were just set.
        if (mCurrentTiming != null)
        {
            highlightElement(mCurrentTiming, 0);
        }
        // The current pages come from getCurrentChapterFragmentInPager1/2, while their neighbours
        // go through the adapter and are recoloured only if resumed.
        updateColorsForPrevAndNextChapters(mPager1);
        updateColorsForPrevAndNextChapters(mPager2);

        loadBorderImages();
    }

    private void updateColorsForPrevAndNextChapters(CustomViewPager pager)
    {
        if (pager != null)
        {
            // The previous page and the next page are each recoloured only when they exist, judged
            // by the bounds 0 and getCount() - 1.
            BookPagerAdaptor adaptor = ((BookPagerAdaptor)pager.getAdapter());
            if (adaptor != null)
            {
                int pageIndex = pager.getCurrentItem();
                if (pageIndex < adaptor.getCount()-1)
                {
                    ChapterFragment fe = (ChapterFragment)adaptor.instantiateItem(pager, pageIndex + 1);
                    if (fe.isResumed())
                    {
                        fe.updateColorTheme();
                    }
                }
                if (pageIndex > 0)
                {
                    ChapterFragment fe = (ChapterFragment)adaptor.instantiateItem(pager, pageIndex - 1);
                    if (fe.isResumed())
                    {
                        fe.updateColorTheme();
                    }
                }
            }
        }
    }

    /**
     * Flush the cached HTML and reload the pages around the current page
     */
    public void refreshPages()
    {
        // The cached HTML is flushed before the pages are reloaded, so the reloaded pages do not
        // come from that cache. Nothing happens before the library is loaded.
        if (isLibraryLoaded())
        {
            getLibrary().flushCachedHtml();
            refreshPages(mPager1);
            refreshPages(mPager2);
        }
    }

    private void refreshPages(CustomViewPager pager)
    {
        if (pager != null)
        {
            BookPagerAdaptor adaptor = ((BookPagerAdaptor)pager.getAdapter());
            if (adaptor != null)
            {
                int pageIndex = pager.getCurrentItem();
                // The current page is reloaded first, then the pages one step before and after it
                // when they exist.
                refreshPage(pager, pageIndex);

                if (pageIndex > 0)
                {
                    refreshPage(pager, pageIndex - 1);
                }
                if (pageIndex < adaptor.getCount() - 1)
                {
                    refreshPage(pager, pageIndex + 1);
                }
            }
        }
    }

    private void refreshPage(CustomViewPager pager, int pageIndex)
    {
        BookPagerAdaptor adaptor = ((BookPagerAdaptor) pager.getAdapter());
        if (adaptor != null)
        {
            // Unlike the font, line height and colour helpers, this reloads the page without
            // checking whether the fragment is resumed.
            ChapterFragment fe = (ChapterFragment)adaptor.instantiateItem(pager, pageIndex);
            fe.refreshPage();
        }
    }

    /**
     * Sets up the player for the chapter chosen by getBookChapterForAudio. If isStartAfterPrepared
     * is true, playback starts once preparation finishes; if false, the toolbar ends in the paused
     * state. When the chapter has no audio info, the player is stopped and hidden.
     */
    public void showAndInitialisePlayer(final boolean isStartAfterPrepared) {
        AppLibrary library = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(isStartAfterPrepared));

        // Any text selection, the selection tools and the bottom navigation bar are cleared or
        // hidden before the audio controls take over.
        clearSelectedText();
        hideSelectedTextTools();
        hideBottomNavigationToolbar();

        BookChapter bookChapter = getBookChapterForAudio();
        final Chapter chapter = bookChapter.getChapter();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);

        if (audioInfo == null) {
            // there is no audio information
            stopAndHidePlayer();
        } else {
            AudioSource audioSource = getAudioSource(audioInfo);
            // A null audio source is treated as NONE, so the FCBH branch below is skipped.
            AudioSourceType audioSourceType = (audioSource != null) ? audioSource.getType() : AudioSourceType.NONE;

            int permissionRequestType = 201;
            // mediaAccessType changes from 500 to 502 only when the WebM storage location is
            // MEDIA_STORE and the library has WebM audio. Both numbers go unchanged to the
            // permission manager.
            int mediaAccessType = 500;
            StorageLocation location = getConfig().getAudioStorageLocationWebM();
            if ((location == StorageLocation.MEDIA_STORE) && (getLibrary().hasWebmAudio())) {
                mediaAccessType = 502;
            }
            boolean canContinue = getPermissionManager().checkPermissionsForExternalStorage(getLibrary(), audioSource, permissionRequestType, mediaAccessType);
            // If the check returns false, setup stops here. onStoragePermissionGrantedForAudio
            // calls this method again with false, so a later grant prepares the player but leaves
            // it paused.
            if (canContinue) {
                if (audioSourceType == AudioSourceType.FCBH) {
                    // for FCBH audio, check whether another filename is given for this chapter
                    BookCollection bc = getBookCollectionForPane1();
                    String audioFilename = getFcbhAudioLocator().getAudioFilenameForChapter(bc, bookChapter);
                    if (audioFilename != null) {
                        // The filename is set on the object returned by getAudioFile before the
                        // playlist is built, so a playlist made from that single file uses the new
                        // name.
                        audioInfo.getAudioFile().setFilename(audioFilename);
                    }
                }

                if (!audioInfo.hasTimings()) {
                    getMediaFileManager().loadTimingsFile(bookChapter);
                }

                // The current timing is reset whenever permission allows setup, including the
                // silent-player path.
                mCurrentTiming = null;
                // clear the old highlighting unless it is kept for the current verse
                if (library.hasCurrentVerse()) {
                    if (!audioInfo.hasTimingFilename()) {
                        clearAllHighlighting();
                    }
                } else {
                    if (audioInfo.hasTimings()) {
                        clearAllHighlighting();
                    }
                }

                final AudioPlayers players = getAudioPlayers();
                // The playlist is emptied before buildAudioPlaylist, so items from a previous
                // chapter cannot remain ahead of the new ones.
                players.clearPlaylist();

                // Build the playlist and prepare its first item
                if (audioInfo.hasAudioFilename()) {
                    if (isStartAfterPrepared) {
                        updateAudioToolbar(AudioState.PREPARING);
                    }

                    buildAudioPlaylist(audioInfo);

                    // This is the first link in the chain: once the current item is prepared,
                    // doAfterPreparingFirstPlaylistItem prepares the next item, then
                    // doAfterPreparingNextPlaylistItem handles the background player and the
                    // start.
                    TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
                        @Override
                        public void onTaskCompleted() {
                            doAfterPreparingFirstPlaylistItem(chapter, isStartAfterPrepared);
                        }
                    };

                    // Prepare the first playlist item for this chapter
                    preparePlaylistItem(players.getCurrentPlaylistItem(), taskCompletedListener);
                } else {
                    // There is no audio file for this chapter, so prepare a silent player
                    createAndPrepareSilentPlayer(audioInfo);
                }
            }
        }
    }

    /**
     * In this chain only the item from getNextPlaylistItem is prepared ahead, so at most the
     * current and the next items are prepared here.
     */
    private void doAfterPreparingFirstPlaylistItem(final Chapter chapter, final boolean isStartAfterPrepared) {
        TaskCompletedListener taskListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                doAfterPreparingNextPlaylistItem(chapter, isStartAfterPrepared);
            }
        };
        prepareNextPlaylistItem(taskListener);
    }

    private void doAfterPreparingNextPlaylistItem(final Chapter chapter, final boolean isStartAfterPrepared) {
        // Initialise the background player (if the chapter has one)
        TaskCompletedListener taskListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                if (isStartAfterPrepared) {
                    startPlayer();
                } else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }
        };
        // Without background audio the final step runs at once, on the same call stack.
        if (hasBackgroundAudioForChapter(chapter)) {
            initialiseBackgroundPlayer(chapter, taskListener);
        } else {
            taskListener.onTaskCompleted();
        }
    }

    /**
     * Adds one playlist item for each AudioFileInfo in the list, in list order; if there is no
     * list, it adds one item for the single audio file. If there is neither, the playlist stays
     * empty. Every item keeps a reference to the same audioInfo.
     */
    private void buildAudioPlaylist(AudioInfo audioInfo) {
        AudioPlayers players = getAudioPlayers();
        if (audioInfo.hasAudioFiles()) {
            for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
                AudioPlaylistItem pli = players.addPlaylistItem();
                pli.setAudioFileInfo(afi);
                pli.setAudioInfo(audioInfo);
            }
        } else if (audioInfo.hasAudioFile()) {
            AudioPlaylistItem pli = players.addPlaylistItem();
            pli.setAudioFileInfo(audioInfo.getAudioFile());
            pli.setAudioInfo(audioInfo);
        }
    }

    private void preparePlaylistItem(AudioPlaylistItem pli, final TaskCompletedListener taskListener) {
        boolean isPrepared = false;
        AppMediaPlayer player = pli.getPlayer();
        if (player != null) {
            isPrepared = player.isPrepared();
        }

        // An item whose player is already prepared completes at once, so it is not searched for or
        // prepared again. A null listener is allowed here.
        if (isPrepared) {
            if (taskListener != null) {
                taskListener.onTaskCompleted();
            }
        } else {
            findAndPrepareAudioFile(pli, taskListener);
        }
    }

    private void findAndPrepareAudioFile(final AudioPlaylistItem pli, final TaskCompletedListener taskListener) {
        SearchForFileListener searchListener = new SearchForFileListener() {
            @Override
            public void onFileFound(FileToFind f) {
                processAudioFileAfterItIsFound(f);
            }

            // Even when the file is not found, the completion listener still fires, so the
            // preparation chain goes on to its later steps.
            public void onFileNotFound(FileToFind f) {
                showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
                updateAudioToolbar(AudioState.PAUSED);

                if (f.hasTaskCompletedListener()) {
                    f.getTaskCompletedListener().onTaskCompleted();
                }
            }

            public void onFileNeedsToBeDownloaded(FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeDownloaded");
                // A download does not fire the completion listener here; the chain waits on
                // whatever downloadAudioFileIfConnected does with the file.
                downloadAudioFileIfConnected((ReaderFileToFind)f);
            }

            public void onFileNeedsToBeStreamed(final FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeStreamed");

                // FCBH audio with no download URL must first fetch a download path; only when the
                // path is found is the file treated as found. On failure the wheel is hidden, a
                // toast is shown, the toolbar is set to paused and the completion listener is not
                // called.
                if ((f.getSource().getType() == AudioSourceType.FCBH) && (!f.getAudioFileInfo().hasDownloadUrl())) {
                    FetchDownloadPathListener listener = new FetchDownloadPathListener() {
                        @Override
                        public void onDownloadPathFound(AudioDownloadItem downloadItem) {
                            onFileFound(f);
                        }

                        @Override
                        public void onFailureToFetchDownloadPath(AudioDownloadItem item) {
                            hideProgressWheel();
                            showToast(getString("Audio_Fail_DBT_Location"));
                            updateAudioToolbar(AudioState.PAUSED);
                        }
                    };

                    BookCollection bc = getBookCollectionForPane1();
                    BookChapter bookChapter = getBookChapterForAudio();
                    // The download item is built from the pane 1 collection and the chapter's
                    // book, but takes the chapter number from this playlist item's audio info.
                    AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), pli.getAudioInfo().getChapterNumber(), f.getAudioFileInfo());
                    downloadItem.setFileToFind(f);

                    MediaFileManager mediaManager = getMediaFileManager();
                    mediaManager.fetchDownloadFilePathFromFCBH(downloadItem, listener);
                } else {
                    // All other streamed sources go straight to the found path and are prepared
                    // like local files.
                    onFileFound(f);
                }
            }
        };

        updateAudioToolbar(AudioState.PREPARING);
        AudioSource audioSource = getAudioSource(pli.getAudioFileInfo());
        // The ReaderFileToFind carries the playlist item and the completion listener, so the
        // search callbacks know which item to prepare and which step of the chain to resume.
        ReaderFileToFind fileToFind = new ReaderFileToFind(getCurrentBook(), audioSource, pli.getAudioFileInfo(), pli);
        fileToFind.setTaskCompletedListener(taskListener);
        findAudioDataSource(fileToFind, searchListener);
    }

    private void processAudioFileAfterItIsFound(final FileToFind f) {
        // A null file is ignored. If the file has no playlist item, preparation is skipped and the
        // completion listener fires directly.
        if (f != null) {
            // Found it, so prepare the audio file
            removeProgressDialog();

            Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileFound");
            final ReaderFileToFind fileToFind = (ReaderFileToFind)f;
            final AudioPlaylistItem pli = fileToFind.getPlaylistItem();
            if (pli != null) {
                AppMediaPlayer player = pli.getPlayer();
                // An item's existing player is reused; a new AppMediaPlayer is created only when
                // the item has none.
                if (player == null) {
                    player = createAppMediaPlayer();
                    pli.setPlayer(player);
                }

                // The prepared listener is set before prepareAudioDataSource, so the prepared
                // event reaches doAfterPreparingAudioFile, which continues the chain.
                player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer mp) {
                        Log.d("AB-Audio", "Find file #" + f.getIndex() + ": Audio file prepared");
                        doAfterPreparingAudioFile(fileToFind, mp);
                    }
                });

                updatePlayerContentTitleAndText(player);
                AudioPrepareResult result = prepareAudioDataSource(pli.getAudioFileInfo(), player);
                // After an IO error the toolbar shows paused, and the completion listener is not
                // called from here.
                if (result == AudioPrepareResult.IO_ERROR) {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            } else if (f.hasTaskCompletedListener()) {
                f.getTaskCompletedListener().onTaskCompleted();
            }
        }
    }

    private void updatePlayerContentTitleAndText(AppMediaPlayer player) {
        if (player != null) {
            Book book = getCurrentBook();
            Chapter chapter = getCurrentChapterOrIntroduction();
            BookCollection bc = getLibrary().getCurrentBookCollection();
            // The title is the book name followed by a space and the chapter number, for example
            // "John" and chapter "3" give "John 3". With no book it becomes " 3", and with no
            // chapter it is just the book name. The text is the first text of the current
            // collection's name, or empty when there is no collection.
            String title = (book != null) ? book.getName() : "";
            if (chapter != null) {
                title += " " + chapter.getChapterNumberAsString();
            }
            player.setContentTitle(title);
            String text = (bc != null) ? bc.getName().getFirstText() : "";
            player.setContentText(text);
        }
    }

    private void doAfterPreparingAudioFile(ReaderFileToFind fileToFind, AppMediaPlayer player) {
        AudioPlaylistItem pli = fileToFind.getPlaylistItem();
        if (pli != null) {
            pli.updatePlayerDuration();

            // Each prepared player takes the speed from the "audio-speed" feature value.
            player.setSpeed(getPlayerSpeed());

            // Seeking, added silence and the start-verse highlight apply only when the item just
            // prepared is the current one; for a next item that was prepared early, only the
            // duration and speed are set.
            if (pli == getAudioPlayers().getCurrentPlaylistItem()) {
                // the current playlist item has been prepared. Do the extra processing
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    // Move player's current position
                    seekToRequiredPlayerPosition(bookChapter, audioInfo, player);

                    // add silence if required
                    addSilentAudioIfRequired(audioInfo, player);

                    // highlight the verse to start playing from
                    if (StringUtils.isNotBlank(mStartPlayingFromVerse)) {
                        Timing timing = audioInfo.getTimings().getTimingFromLabel(mStartPlayingFromVerse);
                        if (timing != null) {
                            clearCurrentHighlighting();
                            moveToAndHighlight(getPlayer(), timing);
                        }
                        // Cleared even when no timing matched the label, so a stale verse is not
                        // used by a later preparation.
                        mStartPlayingFromVerse = null;
                    }
                }
            }

            if (fileToFind.hasTaskCompletedListener()) {
                fileToFind.getTaskCompletedListener().onTaskCompleted();
            }
        }
    }

    private float getPlayerSpeed() {
        return getConfig().getFeatures().getFloatValue("audio-speed");
    }

    @SuppressLint("NewApi")
    private void prepareNextPlaylistItem(final TaskCompletedListener taskListener) {
        AudioPlayers players = getAudioPlayers();
        AudioPlaylistItem nextPli = players.getNextPlaylistItem();
        if (nextPli != null) {
            // The wrapper always passes a non-null listener to preparePlaylistItem, even when
            // taskListener is null, and only forwards the call when taskListener is present.
            TaskCompletedListener listener = new TaskCompletedListener() {
                @Override
                public void onTaskCompleted() {
                    if (taskListener != null) {
                        taskListener.onTaskCompleted();
                    }
                }
            };
            preparePlaylistItem(nextPli, listener);
        } else {
            // With no next item the chain goes on at once.
            if (taskListener != null) {
                taskListener.onTaskCompleted();
            }
        }
    }

    public void onStoragePermissionGrantedForAudio() {
        showAndInitialisePlayer(false);
    }

    public void onStoragePermissionGrantedForVideo() {
        // Forwards the video permission grant to the current page of each pager that has one.
        ChapterFragment fe = getCurrentChapterFragmentInPager1();
        if (fe != null)
        {
            fe.onStoragePermissionGrantedForVideo();
        }
        fe = getCurrentChapterFragmentInPager2();
        if (fe != null)
        {
            fe.onStoragePermissionGrantedForVideo();
        }
    }

    /**
     * Attaches play and duration analytics events to the item's player tracker, but only when
     * analytics is enabled and the player has a tracker. The player itself must not be null, since
     * it is used before any check.
     */
    private void trackAudioEvents(AudioPlaylistItem pli) {
        AppMediaPlayer player = pli.getPlayer();
        if ((getConfig().getAnalytics().isEnabled()) && (player.hasTracker())) {
            AppLibrary library = getLibrary();
            Book book = library.getCurrentBook();
            BookCollection bc = library.getBookCollectionFromBook(book);
            AudioFileInfo audioFileInfo = pli.getAudioFileInfo();
            if ((bc != null) && (audioFileInfo != null)) {
                String bcId = bc.getId();
                Chapter chapter = getCurrentChapterOrIntroduction();
                AudioSource audioSource = getAudioSource(audioFileInfo);
                // The source's damId is used when present. If the source is null or its damId is
                // blank, the audio file's own damId is used instead.
                String damId = (audioSource != null) ? audioSource.getDamId() : "";
                if (StringUtils.isBlank(damId)) {
                    damId = audioFileInfo.getDamId();
                }
                String access = (getAppDefinition().isAudioStreamingSelected(audioSource)) ? "server" : "local";
                String bookName = (book.hasAbbrevName()) ? book.getAbbrevName() : book.getName();

                AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
                // Both events carry the same damId, collection, book and chapter attributes; only
                // the play event also records whether the audio is "server" (streamed) or "local".
                audioPlayEvent.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", bcId).withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName).withAttribute("chapter", chapter.getChapterNumberAsString());
                AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
                audioDurationEvent.withAttribute("damId", damId).withAttribute("bookCol", bcId).withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName).withAttribute("chapter", chapter.getChapterNumberAsString());

                player.getTracker().withAudioPlayEvent(audioPlayEvent).withAudioDurationEvent(audioDurationEvent);
            }
        }
    }

    /**
     * Set the player position from the seek bar, or else from the current timing
     */
    private void seekToRequiredPlayerPosition(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player)
    {
        // A seek bar that is shown and moved away from zero takes priority. For example, progress
        // 0 or a null seek bar falls back to seeking from the current timing.
        if (isAudioSeekBarToBeShown(bookChapter) && !isAudioSeekBarAtZero())
        {
            seekToPlayerPositionBasedOnSeekBarPosition(mAudioSeekBar.getProgress());
        }
        else
        {
            seekToPlayerPositionBasedOnCurrentTiming(bookChapter, audioInfo, player);
        }
    }

    /**
     * Add silence, if required, before starting to play
     */
    private void addSilentAudioIfRequired(AudioInfo audioInfo, AppMediaPlayer player)
    {
        // Add silent audio to reach the required duration
        if ((audioInfo != null) && (!audioInfo.isDurationAuto()))
        {
            long currentDuration = player.getDuration();
            // Silence is added only when the duration is not automatic and the required duration
            // is longer than the player's. For example, a required 60000 against a player duration
            // of 52000 adds a silent item of 8000 in the same units, marked silent and given that
            // required duration.
            long silenceDuration = audioInfo.getDuration() - currentDuration;
            if (silenceDuration > 0)
            {
                AppMediaPlayer silentPlayer = createSilentPlayer(silenceDuration);
                AudioPlaylistItem newItem = addAudioPlayerToPlaylist(silentPlayer);
                newItem.setRequiredDuration(silenceDuration);
                newItem.setSilent(true);
            }
        }
    }

    private boolean isAudioSeekBarAtZero()
    {
        // A seek bar that does not exist counts as being at zero.
        return ((mAudioSeekBar == null) || (mAudioSeekBar.getProgress() == 0));
    }

}
