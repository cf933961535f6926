package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioPrepareResult;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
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

/**
 * Fragment that shows a book and drives its audio: it builds a playlist per chapter, prepares
 * items one ahead, updates the seek bar and highlighting, and listens for audio focus changes.
 */
public class BookFragment extends BaseFragment implements
        CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    private LinearLayout mAudioSeekBarContainer;
    private CustomSeekBar mAudioSeekBar;
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;

    private Timing mCurrentTiming = null;
    private String mStartPlayingFromVerse; // use this to hold a verse to play at after preparing an audio file

    /**
     * Sets up audio for the chapter in use. The chain is: prepare the first playlist item, then
     * the next item, then any background audio, then start playing or show paused. With
     * isStartAfterPrepared false the player is only readied and left paused.
     */
    public void showAndInitialisePlayer(boolean isStartAfterPrepared) {
        AppLibrary library = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(isStartAfterPrepared));
        clearSelectedText();
        hideSelectedTextTools();
        hideBottomNavigationToolbar();
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);

        // No audio for this chapter, so the player is stopped and hidden rather than left on the
        // previous chapter's audio.
        if (audioInfo == null) {
            this.stopAndHidePlayer();
        } else {
            AudioSource audioSource = getAudioSource(audioInfo);
            AudioSourceType audioSourceType = audioSource != null ? audioSource.getType() : AudioSourceType.NONE;
            int permissionActionId = 500;
            StorageLocation storageLocation = getConfig().getAudioStorageLocationWebM();
            if ((storageLocation == StorageLocation.MEDIA_STORE) && getLibrary().hasWebmAudio()) {
                permissionActionId = 502;
            }
            // If storage permission is still pending, nothing else runs here. The grant later
            // comes back through onStoragePermissionGrantedForAudio.
            boolean canContinue = getPermissionManager().checkPermissionsForExternalStorage(
                    getLibrary(), audioSource, 201, permissionActionId);
            if (canContinue) {
                if (audioSourceType == AudioSourceType.FCBH) {
                    BookCollection bc = this.getBookCollectionForPane1();
                    // For an FCBH source the file name is looked up per chapter. A null result
                    // keeps the configured name.
                    String audioFilename = getFcbhAudioLocator().getAudioFilenameForChapter(bc, bookChapter, audioSource.getDamId());
                    if (audioFilename != null) {
                        audioInfo.getAudioFile().setFilename(audioFilename);
                    }
                }
                if (!audioInfo.hasTimings()) {
                    getMediaFileManager().loadTimingsFile(bookChapter);
                }
                // Cleared on every initialise so that a timing from the previous chapter is never
                // reused.
                mCurrentTiming = null;
                // With a current verse, highlighting is only cleared when no timing file exists.
                // Without one, it is cleared whenever timings are present.
                if (library.hasCurrentVerse()) {
                    if (!audioInfo.hasTimingFilename()) {
                        this.clearAllHighlighting();
                    }
                } else if (audioInfo.hasTimings()) {
                    this.clearAllHighlighting();
                }
                AudioPlayers players = this.getAudioPlayers();
                if (players != null) {
                    // The playlist must be emptied before buildAudioPlaylist, or items from the
                    // previous chapter would stay ahead of the new ones.
                    players.clearPlaylist();
                }

                if (audioInfo.hasAudioFilename()) {
                    if (isStartAfterPrepared) {
                        updateAudioToolbar(AudioState.PREPARING);
                    }
                    this.buildAudioPlaylist(audioInfo);
                    // Runs once the first item is ready and continues the chain in
                    // doAfterPreparingFirstPlaylistItem.
                    TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
                        @Override
                        public void onTaskCompleted() {
                            doAfterPreparingFirstPlaylistItem(chapter, isStartAfterPrepared);
                        }
                    };
                    AudioPlaylistItem currentPli = (players != null) ? players.getCurrentPlaylistItem() : null;
                    // If the playlist is empty, no item is prepared and the chain above never
                    // starts.
                    if (currentPli != null) {
                        this.preparePlaylistItem(currentPli, taskCompletedListener);
                    }
                } else {
                    // No audio file, so prepare a silent player instead.
                    this.createAndPrepareSilentPlayer(audioInfo);
                }
            }
        }
    }

    /**
     * Only the item after the current one is prepared ahead, not the whole playlist, before
     * background audio and playback are handled.
     */
    private void doAfterPreparingFirstPlaylistItem(final Chapter chapter, final boolean isStartAfterPrepared) {
        // This method gets called after the first audio file is prepared.
        TaskCompletedListener taskListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                doAfterPreparingNextPlaylistItem(chapter, isStartAfterPrepared);
            }
        };

        // First prepare the next playlist item before performing other actions.
        prepareNextPlaylistItem(taskListener);
    }

    /**
     * Background audio must be ready before playback starts. Without it, the final step runs at
     * once.
     */
    private void doAfterPreparingNextPlaylistItem(Chapter chapter, boolean isStartAfterPrepared) {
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
        if (hasBackgroundAudioForChapter(chapter)) {
            initialiseBackgroundPlayer(chapter, taskListener);
        } else {
            taskListener.onTaskCompleted();
        }
    }

    /**
     * A list of audio files takes precedence over a single file. If neither exists, nothing is
     * added. Every item keeps a reference to the shared AudioInfo.
     */
    private void buildAudioPlaylist(AudioInfo audioInfo) {
        AudioPlayers players = this.getAudioPlayers();
        if (players != null) {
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
                Log.d("AB-Audio", "Added playlist audio: "
                        + "filename='" + pli.getAudioFileInfo().getFilename() + "', " +
                        "audioSection=" + StringUtils.booleanToString(audioInfo.hasAudioSection()));
            }
        }
    }

    /**
     * A player that is already prepared is reused, and the listener is called at once instead of
     * searching for the file again.
     */
    private void preparePlaylistItem(AudioPlaylistItem pli, TaskCompletedListener taskListener) {
        AppMediaPlayer player = pli.getPlayer();
        boolean isPrepared = (player != null) && ((AppMediaPlayer) player).isPrepared();
        if (isPrepared) {
            if (taskListener != null) {
                taskListener.onTaskCompleted();
            }
        } else {
            this.findAndPrepareAudioFile(pli, taskListener);
        }
    }

    /**
     * Finds the file for one playlist item. Depending on where it is, it is prepared directly,
     * downloaded, or streamed.
     */
    private void findAndPrepareAudioFile(final AudioPlaylistItem pli, TaskCompletedListener taskListener) {
        final SearchForFileListener searchListener = new SearchForFileListener() {
            @Override
            public void onFileFound(FileToFind f) {
                processAudioFileAfterItIsFound(f);
            }

            // The task listener is still completed so the preparation chain moves on past a
            // missing file.
            public void onFileNotFound(FileToFind f) {
                showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
                updateAudioToolbar(AudioState.PAUSED);
                if (f.hasTaskCompletedListener()) {
                    f.getTaskCompletedListener().onTaskCompleted();
                }
            }

            public void onFileNeedsToBeDownloaded(FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeDownloaded");
                downloadAudioFileIfConnected((ReaderFileToFind) f);
            }

            public void onFileNeedsToBeStreamed(final FileToFind f) {
                Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileNeedsToBeStreamed");
                // An FCBH stream with no download URL needs its location fetched first. Only after
                // that is it treated as found.
                if ((f.getSource().getType() == AudioSourceType.FCBH) && !f.getAudioFileInfo().hasDownloadUrl()) {
                    FetchDownloadPathListener listener = new FetchDownloadPathListener() {
                        @Override
                        public void onDownloadPathFound(AudioDownloadItem downloadItem) {
                            onFileFound(f);
                        }

                        @Override
                        public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                            hideProgressWheel();
                            showToast(getString("Audio_Fail_DBT_Location"));
                            updateAudioToolbar(AudioState.PAUSED);
                        }
                    };
                    BookCollection bc = getBookCollectionForPane1();
                    BookChapter bookChapter = getBookChapterForAudio();
                    AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), pli.getAudioInfo().getChapterNumber(), pli.getAudioInfo());
                    downloadItem.setFileToFind(f);
                    MediaFileManager mediaManager = getMediaFileManager();
                    mediaManager.fetchDownloadFilePathFromFCBH(downloadItem, listener);
                } else {
                    onFileFound(f);
                }
            }
        };
        updateAudioToolbar(AudioState.PREPARING);
        AudioSource audioSource = getAudioSource(pli.getAudioFileInfo());
        // When no source is set, this defaults to ASSETS, unlike showAndInitialisePlayer, which
        // uses NONE.
        AudioSourceType audioSourceType = (audioSource != null) ? audioSource.getType() : AudioSourceType.ASSETS;
        Log.d("AB-Audio", "Preparing playlist audio: "
                + "filename='" + pli.getAudioFileInfo().getFilename() + "', "
                + "source=" + audioSourceType);
        ReaderFileToFind fileToFind = new ReaderFileToFind(this.getCurrentBook(), audioSource, pli.getAudioFileInfo(), pli);
        fileToFind.setTaskCompletedListener(taskListener);
        this.findAudioDataSource(fileToFind, searchListener);
    }

    /**
     * Reuses the item's player or creates one, then prepares it. Preparation finishes in
     * doAfterPreparingAudioFile.
     */
    private void processAudioFileAfterItIsFound(FileToFind f) {
        if (f != null) {
            removeProgressDialog();
            Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileFound");
            ReaderFileToFind fileToFind = (ReaderFileToFind) f;
            AudioPlaylistItem pli = fileToFind.getPlaylistItem();
            if (pli != null) {
                AppMediaPlayer player = pli.getPlayer();
                if (player == null) {
                    player = createAppMediaPlayer();
                    pli.setPlayer(player);
                }
                // The prepared listener is set before prepareAudioDataSource so the completion is
                // not missed.
                player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer pl) {
                        Log.d("AB-Audio", "Find file #" + f.getIndex() + ": Audio file prepared");
                        doAfterPreparingAudioFile(fileToFind, pl);
                    }
                });
                updatePlayerContentTitleAndText(player);
                AudioPrepareResult result = this.prepareAudioDataSource(pli.getAudioFileInfo(), player);
                // A result of NONE means preparation started. Any other value is logged and the
                // toolbar is set to paused.
                if (result != AudioPrepareResult.NONE) {
                    Log.e("AB-Audio",
                            "Unable to prepare audio file '" + pli.getAudioFileInfo().getFilename() + "': " + result);
                    updateAudioToolbar(AudioState.PAUSED);
                }
            } else if (f.hasTaskCompletedListener()) {
                f.getTaskCompletedListener().onTaskCompleted();
            }
        }
    }

    private void updatePlayerContentTitleAndText(AppMediaPlayer player) {
        if (player != null) {
            Book book = this.getCurrentBook();
            Chapter chapter = this.getCurrentChapterOrIntroduction();
            BookCollection bc = getLibrary().getCurrentBookCollection();
            // Builds the media title from the book name and chapter number, e.g. "John" and "3"
            // give "John 3". With no book it becomes " 3".
            String title = (book != null) ? book.getName() : "";
            if (chapter != null) {
                title += " " + chapter.getChapterNumberAsString();
            }
            player.setContentTitle(title);
            String text = (bc != null) ? bc.getName().getFirstText() : "";
            player.setContentText(text);
        }
    }

    /**
     * The duration is stored before anything else so the seek bar sums are correct. Seeking,
     * silence padding and the start verse apply only to the current item, so an item prepared
     * ahead does not move the playback position.
     */
    private void doAfterPreparingAudioFile(ReaderFileToFind fileToFind, AppMediaPlayer player) {
        AudioPlaylistItem pli = fileToFind.getPlaylistItem();
        if (pli != null) {
            pli.updatePlayerDuration();
            player.setSpeed(this.getPlayerSpeed());
            AudioPlayers players = getAudioPlayers();
            if ((players != null) && (pli == players.getCurrentPlaylistItem())) {
                BookChapter bookChapter = getBookChapterForAudio();
                AudioInfo audioInfo = this.getAudioInfoForAudioFileAndTimings(bookChapter);
                if (audioInfo != null) {
                    seekToRequiredPlayerPosition(bookChapter, audioInfo, player);
                    addSilentAudioIfRequired(audioInfo, player);
                    if (StringUtils.isNotBlank(mStartPlayingFromVerse)) {
                        Timing timing = audioInfo.getTimings().getTimingFromLabel(mStartPlayingFromVerse);
                        if (timing != null) {
                            this.clearCurrentHighlighting();
                            this.moveToAndHighlight(getPlayer(), timing);
                        }
                        // The start verse is used once and is cleared even when no timing matches
                        // its label.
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

    /**
     * Prepares the item after the current one. If there is none, the listener is completed
     * straight away.
     */
    @SuppressLint("NewApi")
    private void prepareNextPlaylistItem(TaskCompletedListener taskListener) {
        AudioPlayers players = getAudioPlayers();
        AudioPlaylistItem nextPli = (players != null) ? players.getNextPlaylistItem() : null;
        if (nextPli != null) {
            TaskCompletedListener listener = new TaskCompletedListener() {
                @Override
                public void onTaskCompleted() {
                    if (taskListener != null) {
                        taskListener.onTaskCompleted();
                    }
                }
            };
            this.preparePlaylistItem(nextPli, listener);
        } else if (taskListener != null) {
            taskListener.onTaskCompleted();
        }
    }

    /**
     * Rebuilds the player after permission is granted, but does not start playback.
     */
    public void onStoragePermissionGrantedForAudio() {
        showAndInitialisePlayer(false);
    }

    /**
     * Both panes may show a chapter needing video, so each one is told.
     */
    public void onStoragePermissionGrantedForVideo() {
        ChapterFragment fragment = this.getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.onStoragePermissionGrantedForVideo();
        }
        fragment = this.getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.onStoragePermissionGrantedForVideo();
        }
    }

    /**
     * Attaches play and duration analytics events to the player's tracker. The DAM id falls back
     * to the one on the file when the source has none. Access is "server" when streaming is
     * selected and "local" otherwise.
     */
    private void trackAudioEvents(AudioPlaylistItem pli) {
        AppMediaPlayer player = pli.getPlayer();
        if ((player != null) && getConfig().getAnalytics().isEnabled() && player.hasTracker()) {
            AppLibrary library = getLibrary();
            Book book = library.getCurrentBook();
            BookCollection bc = library.getBookCollectionFromBook(book);
            AudioFileInfo audioFileInfo = pli.getAudioFileInfo();
            Chapter chapter = this.getCurrentChapterOrIntroduction();
            if ((bc != null) && (audioFileInfo != null) && (chapter != null)) {
                String bcId = bc.getId();
                AudioSource audioSource = getAudioSource(audioFileInfo);
                String damId = (audioSource != null) ? audioSource.getDamId() : "";
                if (StringUtils.isBlank(damId)) {
                    damId = audioFileInfo.getDamId();
                }
                String access = getAppDefinition().isAudioStreamingSelected(audioSource) ? "server" : "local";
                String bookName = book.hasAbbrevName() ? book.getAbbrevName() : book.getName();
                AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
                audioPlayEvent.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", bcId)
                        .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName)
                        .withAttribute("chapter", chapter.getChapterNumberAsString());
                AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
                audioDurationEvent.withAttribute("damId", damId).withAttribute("bookCol", bcId)
                        .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookName)
                        .withAttribute("chapter", chapter.getChapterNumberAsString());
                player.getTracker().withAudioPlayEvent(audioPlayEvent).withAudioDurationEvent(audioDurationEvent);
            }
        }
    }

    /**
     * A visible seek bar that is not at zero takes priority. Otherwise the position comes from the
     * current timing.
     */
    private void seekToRequiredPlayerPosition(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player) {
        if (isAudioSeekBarToBeShown(bookChapter) && !isAudioSeekBarAtZero()) {
            this.seekToPlayerPositionBasedOnSeekBarPosition(mAudioSeekBar.getProgress());
        } else {
            this.seekToPlayerPositionBasedOnCurrentTiming(bookChapter, audioInfo, player);
        }
    }

    /**
     * When a fixed duration is set, the file is padded with silence. E.g. a duration of 60000 and
     * a file of 52000 append a silent item of 8000. A file that is equal or longer adds nothing.
     */
    private void addSilentAudioIfRequired(AudioInfo audioInfo, AppMediaPlayer player) {
        if ((audioInfo != null) && !audioInfo.isDurationAuto()) {
            // Work out how long we need to play and add the difference as a silent sound file
            long currentDuration = player.getDuration();
            long silenceDuration = audioInfo.getDuration() - currentDuration;
            if (silenceDuration > 0) {
                AppMediaPlayer silentPlayer = createSilentPlayer(silenceDuration);
                AudioPlaylistItem newItem = addAudioPlayerToPlaylist(silentPlayer);
                if (newItem != null) {
                    newItem.setRequiredDuration(silenceDuration);
                    newItem.setSilent(true);
                }
            }
        }
    }

    /**
     * A missing seek bar counts as zero, so seeking falls back to the timing.
     */
    private boolean isAudioSeekBarAtZero() {
        return (mAudioSeekBar == null) || (mAudioSeekBar.getProgress() == 0);
    }

    private void updateAudioSeekBar() {
        BookChapter bookChapter = this.getBookChapterForAudio();
        Book book = bookChapter.getBook();
        AudioPlayers players = getAudioPlayers();
        AudioState audioState = (players != null) ? players.getToolbarState() : AudioState.OFF;
        if ((mAudioSeekBar != null) && (book != null) && (audioState != AudioState.OFF)) {
            // Picture story books in landscape use a separate seek bar layout.
            if (this.isScreenLandscape() && Book.isStoryBook(book)) {
                updateSeekBarForPictureStoryBook(bookChapter);
            } else {
                updateSeekBarForChapter(bookChapter);
            }
        }
    }

    private void updateSeekBarForChapter(BookChapter bookChapter) {
        if (mAudioSeekBarContainer != null) {
            if (isAudioSeekBarToBeShown(bookChapter)) {
                long currentPosition = 0;
                AudioPlayers players = this.getAudioPlayers();
                AudioPlaylistItem pli = (players != null) ? players.getCurrentPlaylistItem() : null;
                if (pli != null) {
                    AppMediaPlayer player = pli.getPlayer();
                    if ((player != null) && player.isPrepared()) {
                        // For a silent item, the elapsed time is measured back from the end of the
                        // player. E.g. a required duration of 8000, a player duration of 10000 and
                        // a position of 3000 give 8000 - 7000 = 1000.
                        if (pli.isSilent()) {
                            currentPosition = pli.getRequiredDuration() - (player.getDuration() - player.getCurrentPosition());
                        } else {
                            currentPosition = player.getCurrentPosition();
                        }
                    }
                    // Add the durations of all previous playlist items.
                    for (int index = 0; index < players.getPlaylistIndex(); index++) {
                        currentPosition += ((AudioPlaylistItem) players.getPlaylist().get(index)).getPlayerDuration();
                    }
                }
                long totalDuration = this.getAudioDuration(bookChapter.getChapter());
                // A total of zero gives zero progress instead of dividing by zero. E.g. 55000 of
                // 110000 on a bar with max 1000 gives 500.
                double percentDone = (totalDuration > 0) ? ((double) currentPosition / (double) totalDuration) : 0;
                int progress = (int) (mAudioSeekBar.getMax() * percentDone);
                mAudioSeekBarContainer.setVisibility(View.VISIBLE);
                mAudioSeekBar.setProgress(progress);
                this.updateAudioSeekBarCurrentPositionLabel(currentPosition);
                if (mAudioSeekBarLabelAfter != null) {
                    String totalStr = this.getMinutesSecondsString(totalDuration);
                    mAudioSeekBarLabelAfter.setText(totalStr);
                }
            } else {
                mAudioSeekBarContainer.setVisibility(View.GONE);
            }
        }
    }

    private void updateAudioSeekBarCurrentPositionLabel(long currentPosition) {
        if (mAudioSeekBarLabelBefore != null) {
            String currentStr = this.getMinutesSecondsString(currentPosition);
            mAudioSeekBarLabelBefore.setText(currentStr);
        }
    }

}
