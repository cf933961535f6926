/*
 * Drives the audio seek bar and the audio players of a book page. updateAudioSeekBar turns the
 * current playlist position into seek-bar progress and minutes:seconds labels. It measures that
 * position within the chapter, or across the whole book for picture story books shown in
 * landscape. Main, silent and background players are built by helpers that attach completion
 * listeners. Each player is added to the shared AudioPlayers object, which holds the playlist and
 * the background player. Audio files are located through findAudioDataSource, which reports back
 * to a SearchForFileListener; its callbacks create players and prepare them asynchronously.
 */
package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.AudioPlayTracker;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaNotificationListener;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.config.AudioSeekBarStyle;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BackgroundAudioMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;

/**
 * Fragment for a book's pages; besides the audio work here it listens for pager size changes and
 * audio focus changes through the two interfaces it implements.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Holds the seek bar and its labels, so setting it GONE in updateSeekBarForChapter hides all
     * of them at once.
     */
    private LinearLayout mAudioSeekBarContainer;
    private CustomSeekBar mAudioSeekBar;
    /**
     * Combined "current / total" label used only by the picture story book layout; the
     * before/after labels below serve the chapter layout, and each may be null, so every use is
     * null-checked.
     */
    private TextView mAudioSeekBarLabel;
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;

    // ------------------------------------------------------------------------------------------------
    // AUDIO seek bar

    private void updateAudioSeekBar() {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        AudioPlayers players = getAudioPlayers();
        // A missing AudioPlayers object counts as OFF, so the bar keeps whatever progress and
        // visibility it last had.
        AudioState audioState = players != null ? players.getToolbarState() : AudioState.OFF;
        if (mAudioSeekBar != null && book != null && audioState != AudioState.OFF) {
            // Landscape story books measure progress across the whole book's audio; every other
            // case measures it within the current chapter's playlist.
            if (isScreenLandscape() && Book.isStoryBook(book)) {
                updateSeekBarForPictureStoryBook(bookChapter);
            } else {
                updateSeekBarForChapter(bookChapter);
            }
        }
    }

    private void updateSeekBarForChapter(BookChapter bookChapter) {
        if (mAudioSeekBarContainer != null) {
            if (isAudioSeekBarToBeShown(bookChapter)) {

                // Stays 0 when there is no current playlist item, so the bar then shows the start
                // of the chapter.
                long currentPosition = 0; // ms
                AudioPlayers players = getAudioPlayers();
                AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                if (pli != null) {
                    AppMediaPlayer player = pli.getPlayer();
                    if (player != null && player.isPrepared()) {
                        // Example: a 60000 ms silent file started at 40000 ms for a required 20000
                        // ms; at player position 45000 the remaining time is 15000, giving 20000 -
                        // 15000 = 5000 ms into the silence.
                        if (pli.isSilent()) {
                            // silent file is played from near its end, so measure position from the time remaining
                            currentPosition = pli.getRequiredDuration() - (player.getDuration() - player.getCurrentPosition());
                        } else {
                            currentPosition = player.getCurrentPosition();
                        }
                    }

                    // work out total of all previous playlist items
                    for (int index = 0; index < players.getPlaylistIndex(); index++) {
                        // Adds the full length of each earlier item. With items of 30000 and 45000
                        // ms before index 2 and the current item at 10000 ms, the position becomes
                        // 85000 ms. This also runs when the current player is not yet prepared, so
                        // the position then covers earlier items only.
                        currentPosition += players.getPlaylist().get(index).getPlayerDuration(); // ms
                    }
                }
                // The total comes from the chapter's audio, not from the playlist items, so the
                // two sums are only consistent when the chapter duration matches the playlist.
                long totalDuration = getAudioDuration(bookChapter.getChapter()); // ms

                // A zero or negative total gives 0 progress instead of dividing by zero. Example:
                // 85000 of 170000 ms is 0.5, and with a max of 1000 the progress is 500; the int
                // cast truncates any fraction.
                double percentDone = totalDuration > 0 ? (double) currentPosition / (double) totalDuration : 0.0;
                int progress = (int) (mAudioSeekBar.getMax() * percentDone);

                mAudioSeekBarContainer.setVisibility(View.VISIBLE);
                mAudioSeekBar.setProgress(progress);

                updateAudioSeekBarCurrentPositionLabel(currentPosition);

                // The total label is rewritten on every update, so a change of chapter duration
                // shows at once.
                if (mAudioSeekBarLabelAfter != null) {
                    String totalStr = getMinutesSecondsString(totalDuration);
                    mAudioSeekBarLabelAfter.setText(totalStr);
                }
            } else {
                // GONE rather than INVISIBLE, so the container frees its layout space when the bar
                // is not wanted.
                mAudioSeekBarContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the left-hand label is touched; a layout without it simply shows no current time.
     */
    private void updateAudioSeekBarCurrentPositionLabel(long currentPosition) {
        if (mAudioSeekBarLabelBefore != null) {
            String currentStr = getMinutesSecondsString(currentPosition);
            mAudioSeekBarLabelBefore.setText(currentStr);
        }
    }

    /**
     * Decides from the "audio-seekbar-style" feature and the chapter's audio whether the chapter
     * seek bar appears; a null chapter always gives false.
     */
    private boolean isAudioSeekBarToBeShown(BookChapter bookChapter) {
        boolean result = false;
        Chapter chapter = bookChapter.getChapter();
        if (chapter != null) {
            // check feature to see which type of style wanted
            String featureStr = getFeatures().getValue("audio-seekbar-style");
            AudioSeekBarStyle sbStyle = AudioSeekBarStyle.fromString(featureStr);
            // A missing or unrecognised feature value falls back to SHOW_IF_NO_TIMING_INFO.
            if (sbStyle == null) {
                sbStyle = AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO;
            }
            // Any style other than the two handled leaves result false, so the bar is hidden.
            switch (sbStyle) {
                case SHOW_ALWAYS:
                    result = chapter.hasAudio();
                    break;
                case SHOW_IF_NO_TIMING_INFO:
                    if (chapter.hasAudio()) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
                        // Audio-only books show the bar whenever the chapter has audio; the timing
                        // and file checks below apply only to other books.
                        if (bookChapter.getBook().isAudioOnly()) {
                            result = true;
                        } else if (!audioInfo.hasTimings()) {
                            if (audioInfo.hasAudioFiles()) {
                                // Several audio files without timings keep the bar hidden; exactly
                                // one file shows it only when it is long.
                                if (audioInfo.getAudioFiles().size() == 1) {
                                    // if only one audio file, show seek bar for sufficiently long ones
                                    AudioFileInfo afi = audioInfo.getAudioFiles().get(0);
                                    // 60 * 60 * 1000 = 3600000 ms, so a 59-minute file gives false
                                    // and a 60-minute file gives true.
                                    result = afi.getDuration() >= 60 * 60 * 1000; // if at least 1 hour
                                }
                            } else {
                                // Audio is present but no audio files are listed, so the bar is
                                // shown.
                                result = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Places the bar by the position in the whole book's audio, using the chapter number as the
     * page number.
     */
    private void updateSeekBarForPictureStoryBook(BookChapter bookChapter) {
        long currentPosition; // ms
        Book book = bookChapter.getBook();
        Chapter chapter = bookChapter.getChapter();
        int pageNumber = (chapter != null ? chapter.getChapterNumber() : 0);
        AudioPlayers players = getAudioPlayers();
        if (players != null && players.hasAudioPlayer()) {

            long currentPos = 0;
            if (players.hasCurrentPlaylistItem()) {
                currentPos = players.getCurrentPlaylistItem().getCurrentPosition();
            }
            // The players' offset is added to the current item's own position, giving the position
            // in the player's timeline.
            long playerPos = currentPos + players.getPlayerPositionOffset();

            if (book.isSingleAudioFileStoryBook()) {
                // Example: on page 3 the offset is (3 - 1) * 1000 = 2000 ms, so a player position
                // of 30000 ms shows as 32000 ms.
                int pageTurns = (pageNumber - 1) * 1000; // each page turn adds one second
                currentPosition = playerPos + pageTurns;
            } else {
                // start from the audio position of the current page
                currentPosition = book.getAudioPagePosition(pageNumber);
                currentPosition += playerPos;
            }
        } else {
            // no audio player, so show the audio position as at start of the displayed page
            currentPosition = book.getAudioPagePosition(pageNumber);
        }
        // Without a player the page's start position stands as the current position, so turning
        // pages moves the bar even when silent.
        long totalDuration = book.getTotalAudioDuration(); // ms

        // Same ratio as in the chapter case, guarded against a zero total.
        double percentDone = totalDuration > 0 ? (double) currentPosition / (double) totalDuration : 0.0;
        int progress = (int) (mAudioSeekBar.getMax() * percentDone);
        mAudioSeekBar.setProgress(progress);

        // One label carries both times, joined with " / ".
        if (mAudioSeekBarLabel != null) {
            String currentStr = getMinutesSecondsString(currentPosition);
            String totalStr = getMinutesSecondsString(totalDuration);
            String text = currentStr + " / " + totalStr;
            mAudioSeekBarLabel.setText(text);
        }
    }

    private String getMinutesSecondsString(long milliseconds) {
        // Narrows to int, which holds values up to about 596 hours of milliseconds.
        return StringUtils.formatMillisecondsAsMinutesSeconds((int) milliseconds);
    }

    // ------------------------------------------------------------------------------------------------
    // AUDIO players

    private void createAndPrepareSilentPlayer(AudioInfo audioInfo) {
        // Auto-duration pages get 5000 ms of silence; others use their configured duration in ms.
        long durationMs = audioInfo.isDurationAuto() ? 5000 : audioInfo.getDuration();

        // Returns null when the silent resource cannot be loaded; the listener helper below checks
        // for null itself.
        AppMediaPlayer player = createSilentPlayer(durationMs);
        updateAudioPlayerCompletionListener(player);
        if (player != null) {
            try {
                player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer player) {
                        // jump to end of silent playback for desired duration
                        long fileLengthMs = player.getDuration();
                        // Example: a 60000 ms file with 20000 ms required seeks to 40000 ms. When
                        // the required duration is not shorter than the file, filePos is 0 and no
                        // seek happens, so the whole file plays.
                        long filePos = Math.max(0, fileLengthMs - durationMs);
                        if (filePos > 0 && filePos < fileLengthMs) {
                            seekToPositionInPlayer(player, filePos);
                        }

                        // The item is appended only once the player is prepared, then flagged
                        // silent with its required duration; updateSeekBarForChapter reads both to
                        // compute the position.
                        AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
                        pli.setSilent(true);
                        pli.setRequiredDuration(durationMs);

                        BookChapter bookChapter = getBookChapterForAudio();
                        // Continues with the step that follows preparing the first item, using the
                        // chapter currently chosen for audio.
                        doAfterPreparingFirstPlaylistItem(bookChapter.getChapter(), false);
                    }
                });
                // Preparation is asynchronous; the playlist item is created later, in onPrepared.
                player.prepareAsync();
            } catch (Exception ex) {
                player.release();
            }
        }
    }

    /**
     * Appends a new playlist item and attaches the player to it; returns null when there is no
     * AudioPlayers object.
     */
    private AudioPlaylistItem addAudioPlayerToPlaylist(AppMediaPlayer player) {
        AudioPlaylistItem pli = null;
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            pli = players.addPlaylistItem();
            pli.setPlayer(player);
        }
        return pli;
    }

    @SuppressLint("UnsafeOptInUsageError")
    private AppMediaPlayer createSilentPlayer(long durationMs) {
        // Built directly rather than through MediaPlayerManager, so it gets no notification
        // listener or analytics tracker, unlike createAppMediaPlayer.
        AppMediaPlayer player = new AppMediaPlayer(getContext());
        int resId = getResIdForSilentAudio(durationMs);
        boolean success = player.addMediaFromResource(getActivity(), resId);
        // A player whose resource could not be added is released before null is returned.
        if (!success) {
            player.release();
            player = null;
        }
        return player;
    }

    private int getResIdForSilentAudio(long durationMs) {
        int resId;
        // use the longer silent file for durations over 10 seconds
        if (durationMs > 10000) {
            resId = R.raw.silence_1min;
        } else {
            resId = R.raw.silence_10sec;
        }
        return resId;
    }

    /**
     * Seeks the player to the start of the timing for the current verse or, for single-file story
     * books, for the current page.
     */
    private void seekToPlayerPositionBasedOnCurrentTiming(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player) {
        if (audioInfo.hasTimings()) {
            AppLibrary library = getLibrary();
            Timing finalTiming = audioInfo.getTimings().getLastTiming();

            // A last timing with no duration gets its end set to the player's length, so it covers
            // the file up to its end.
            if (!finalTiming.hasDuration()) {
                finalTiming.setEnd((int) player.getDuration());
            }

            Timing timing = null;
            // A current verse takes priority over the page lookup.
            if (library.hasCurrentVerse()) {
                timing = audioInfo.getTimings().getTimingFromLabel(library.getCurrentVerse());
            } else if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
                int pageNumber = bookChapter.getChapter().getChapterNumber();
                timing = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
            }

            // When no timing matches, the player is left at its current position.
            if (timing != null) {
                seekToPositionInPlayer(player, timing.getStart());
            }
        }
    }

    /**
     * Accepts null so callers need not check players that failed to load.
     */
    private void seekToPositionInPlayer(AppMediaPlayer player, long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Follows CONTINUE_FROM_PREVIOUS back through earlier chapters. If chapters 4 and 3 both
     * continue, chapter 2's background file decides the result. Running off the first chapter
     * gives null and therefore false.
     */
    private boolean hasBackgroundAudioForChapter(Chapter chapter) {
        AudioInfo audioInfo = (chapter != null ? chapter.getAudioInfo() : null);
        if (audioInfo != null) {

            // check if continuing from previous page
            Chapter thisChapter = chapter;
            while (audioInfo != null && audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
                thisChapter = getBook().getPreviousChapter(thisChapter);
                audioInfo = (thisChapter != null ? thisChapter.getAudioInfo() : null);
            }
        }
        return (audioInfo != null && audioInfo.hasBackgroundAudioFilename());
    }

    /**
     * Walks the same chain as hasBackgroundAudioForChapter. When no file search starts,
     * taskListener is called at the end; when one does, it travels with the file to the search
     * callbacks.
     */
    private void initialiseBackgroundPlayer(Chapter chapter, TaskCompletedListener taskListener) {
        boolean isSearchingForFile = false;
        if (chapter != null) {
            boolean continuePlaying = false;
            AudioInfo audioInfo = chapter.getAudioInfo();

            // check if continuing from previous page
            Chapter thisChapter = chapter;
            // continuePlaying becomes true after any step back, meaning this page shares the
            // background audio of an earlier one.
            while (audioInfo != null && audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
                thisChapter = getBook().getPreviousChapter(thisChapter);
                audioInfo = (thisChapter != null ? thisChapter.getAudioInfo() : null);
                continuePlaying = true;
            }

            if (audioInfo != null) {
                boolean isPlaying = isBackgroundPlayerPlaying();
                // A playing background track is kept only when this page continues from a previous
                // one; otherwise it is stopped and the resolved file is loaded afresh.
                if (!isPlaying || !continuePlaying) {
                    if (isPlaying) {
                        stopBackgroundPlayer();
                    }
                    // Without a background filename a stopped player is not replaced, so the page
                    // has no background audio.
                    if (audioInfo.hasBackgroundAudioFilename()) {
                        SearchForFileListener searchListener = new SearchForFileListener() {
                            @Override
                            public void onFileFound(FileToFind f) {
                                // createBackgroundMediaPlayer also registers the player with
                                // AudioPlayers as the background player.
                                AppMediaPlayer backgroundPlayer = createBackgroundMediaPlayer();
                                backgroundPlayer.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(AppMediaPlayer player) {
                                        setBackgroundAudioFilePrepared(true);
                                        // The file's own volume is applied to the background only
                                        // after preparation succeeds.
                                        getAudioPlayers().setBackgroundVolume(f.getAudioFileInfo().getVolume());
                                        // When a search has started and the file is found, the task
                                        // listener fires here, after the background player is prepared.
                                        if (f.hasTaskCompletedListener()) {
                                            f.getTaskCompletedListener().onTaskCompleted();
                                        }
                                    }
                                });
                                // Cleared before preparing so that completion of a player that
                                // never prepared does not run backgroundAudioFileCompleted.
                                setBackgroundAudioFilePrepared(false);
                                prepareAudioDataSource(f.getAudioFileInfo(), backgroundPlayer);
                            }

                            @Override
                            public void onFileNotFound(FileToFind f) {
                                if (f.hasTaskCompletedListener()) {
                                    f.getTaskCompletedListener().onTaskCompleted();
                                }
                            }

                            @Override
                            public void onFileNeedsToBeDownloaded(FileToFind f) {
                                // The background download starts only when the audio toolbar is
                                // hidden.
                                if (!isAudioToolbarVisible()) {
                                    downloadAudioFileIfConnected((ReaderFileToFind) f);
                                }
                            }

                            @Override
                            public void onFileNeedsToBeStreamed(FileToFind f) {
                                // Streamed files follow the same path as found ones;
                                // prepareAudioDataSource receives the file info either way.
                                onFileFound(f); // play it
                            }
                        };

                        AudioSource audioSource = getAudioSource(audioInfo.getBackgroundAudioFile());
                        ReaderFileToFind fileToFind = new ReaderFileToFind(getCurrentBook(), audioSource, audioInfo.getBackgroundAudioFile(), null);
                        // Attached so the callbacks above can report completion after preparation
                        // or on a missing file.
                        fileToFind.setTaskCompletedListener(taskListener);
                        // Stops the fallback call at the end, since the search callbacks now own
                        // the listener.
                        isSearchingForFile = true;
                        findAudioDataSource(fileToFind, searchListener);
                    }
                }
            }
        }
        if (!isSearchingForFile && taskListener != null) {
            taskListener.onTaskCompleted();
        }
    }

    /**
     * True when the audio chapter has either a main audio file or a background file.
     */
    private boolean isAudioOnThisPage() {
        boolean result = false;
        BookChapter bookChapter = getBookChapterForAudio();
        if (bookChapter != null && bookChapter.hasChapter()) {
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            if (audioInfo != null) {
                result = (audioInfo.hasAudioFilename() || audioInfo.hasBackgroundAudioFilename());
            }
        }
        return result;
    }


    /**
     * Splits the book chapter into book and chapter for the two-argument overload.
     */
    private AudioInfo getAudioInfoForAudioFileAndTimings(BookChapter bookChapter) {
        return getAudioInfoForAudioFileAndTimings(bookChapter.getBook(), bookChapter.getChapter());
    }

    // ------------------------------------------------------------------------------------------------
    // AUDIO players

    @SuppressLint("UnsafeOptInUsageError")
    private AppMediaPlayer createAppMediaPlayer() {
        // Main players come from MediaPlayerManager, unlike the silent and background players
        // created directly.
        MediaPlayerManager mediaManager = getMediaPlayerManager();
        AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());
        updateAudioPlayerMediaListener(player);
        updateAudioPlayerCompletionListener(player);

        // The notification listener is installed on the manager again on every call.
        mediaManager.setListener(new MediaNotificationListener() {
            @Override
            public void onButtonPressed(String action) {
                // notification play and pause both go through the play button handling
                if (action.equals("androidx.media3.ui.notification.play")) {
                    BookFragment.this.onPlayButtonPressed();
                } else if (action.equals("androidx.media3.ui.notification.pause")) {
                    BookFragment.this.onPlayButtonPressed();
                }
            }
        });


        return player;
    }

    @SuppressLint("UnsafeOptInUsageError")
    private AppMediaPlayer createBackgroundMediaPlayer() {
        // Created directly, without an analytics tracker, and given the background completion
        // listener.
        AppMediaPlayer player = new AppMediaPlayer(getContext());
        updateBackgroundPlayerCompletionListener(player);
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            players.setBackgroundPlayer(player);
        }
        return player;
    }

    private void updateAudioPlayerCompletionListener(AppMediaPlayer player) {
        if (player != null) {
            // Each player gets its own listener instance.
            player.setOnCompletionListener(createAudioCompletionListener());
        }
    }

    private void updateAudioPlayerMediaListener(AppMediaPlayer player) {
        if (player != null) {
            // Each main player gets a fresh tracker wrapping the application's analytics manager.
            AnalyticsManager analytics = getReaderApplication().getAnalyticsManager();
            AudioPlayTracker tracker = new AudioPlayTracker(analytics);
            player.setTracker(tracker);
        }
    }

    private void updateBackgroundPlayerCompletionListener(AppMediaPlayer player) {
        if (player != null) {
            player.setOnCompletionListener(createBackgroundCompletionListener());
        }
    }

    /**
     * On completion the item's player is cleared before release, so the playlist no longer refers
     * to a released player. audioFileCompleted runs only for items that were prepared. A player
     * not found in the playlist is not released here.
     */
    private AppMediaPlayer.OnCompletionListener createAudioCompletionListener() {
        return new AppMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AppMediaPlayer player) {
                AudioPlayers players = getAudioPlayers();
                if (players != null) {
                    AudioPlaylistItem pli = players.getPlaylistItem(player);
                    if (pli != null) {
                        boolean wasPrepared = pli.isPrepared();
                        pli.setPlayer(null);
                        player.release();
                        if (wasPrepared) {
                            audioFileCompleted();
                        }
                    }
                } else {
                    player.release();
                }
            }
        };
    }

    private AppMediaPlayer.OnCompletionListener createBackgroundCompletionListener() {
        return new AppMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AppMediaPlayer player) {
                // The finished background player is released and unregistered before the
                // completion step runs.
                player.release();
                getAudioPlayers().setBackgroundPlayer(null);

                // Only a prepared background file counts as completed; see the flag cleared before
                // preparation.
                if (isBackgroundAudioFilePrepared()) {
                    backgroundAudioFileCompleted();
                }
            }
        };
    }

    /**
     * Plays a named clip in place of the current audio, with the caller's completion listener.
     */
    public void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
        final AudioFileInfo afi;
        AudioFileInfo afiClip = null;

        BookChapter bookChapter = getBookChapterForAudio();

        if (StringUtils.isNotBlank(audioFilename)) {
            // A blank name leaves afi null, so nothing is stopped and the current audio continues.
            afiClip = getLibrary().getAudioClipForFilename(audioFilename, bookChapter.getBook());
        }
        afi = afiClip;

        if (afi != null) {
            // The current player is stopped before the search, so its audio ends even if the clip
            // is not found.
            stopAndReleaseCurrentAudioPlayer();

            SearchForFileListener searchListener = new SearchForFileListener() {
                @Override
                public void onFileFound(FileToFind f) {
                    AppMediaPlayer player = createAppMediaPlayer(); // before addPlayer

                    AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
                    // The file info is stored on the item so it can be read back while the clip
                    // plays.
                    pli.setAudioFileInfo(f.getAudioFileInfo());

                    player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(AppMediaPlayer player) {
                            // Clips start as soon as they are prepared, with no seeking.
                            player.start();
                        }
                    });

                    // The caller's listener replaces the one createAppMediaPlayer attached, so
                    // clip completion bypasses audioFileCompleted and the release done there.
                    player.setOnCompletionListener(listener);

                    // pli.getPlayer() is the player created above, now attached to its item.
                    prepareAudioDataSource(f.getAudioFileInfo(), pli.getPlayer());
                }

                @Override
                public void onFileNotFound(FileToFind f) {
                    showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
                }

                @Override
                public void onFileNeedsToBeDownloaded(FileToFind f) {
                    BookCollection bc = getBookCollectionForPane1();
                    BookChapter bookChapter = getBookChapterForAudio();
                    // The download item is built from the pane-1 collection and the audio
                    // chapter's book.
                    AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), 0, f.getAudioFileInfo());
                    downloadItem.setFileToFind(f);
                    downloadFile(downloadItem, true); // show download progress dialog
                }

                @Override
                public void onFileNeedsToBeStreamed(FileToFind f) {
                    // play it
                    onFileFound(f);
                }
            };

            AudioSource audioSource = getAudioSource(afi);
            ReaderFileToFind fileToFind = new ReaderFileToFind(bookChapter.getBook(), audioSource, afi, null);
            findAudioDataSource(fileToFind, searchListener);
        }
    }

    /**
     * Routes the lookup by source type and reports through the listener, either at once or from a
     * search task.
     */
    private void findAudioDataSource(ReaderFileToFind fileToFind, SearchForFileListener listener) {

        AudioSource audioSource = fileToFind.getSource();

        // A null source is treated as app assets.
        AudioSourceType sourceType = audioSource != null ? audioSource.getType() : AudioSourceType.ASSETS;

        Log.d("AB-Audio", "Find file #" + fileToFind.getIndex());

        switch (sourceType) {
            // Assets are reported found at once, so onFileFound runs before this method returns.
            case ASSETS:
                Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Look in app assets");
                listener.onFileFound(fileToFind);
                break;

            case FOLDER:
            case DOWNLOAD:
            case FCBH: {
                AudioFileInfo afi = fileToFind.getAudioFileInfo();
                BookCollection bc = getBookCollectionForPane1();
                // The collection, book and chapter number form the key for the saved file
                // location.
                Reference ref = new Reference(bc.getId(), fileToFind.getBook().getBookId(), fileToFind.getChapterNumber());
                MediaFileManager mediaFileManager = getMediaFileManager();

                // was it previously found and saved in the database?
                boolean found = mediaFileManager.loadFileLocationFromDatabase(afi, ref);
                // Records whether the location came from the database.
                fileToFind.setLocationInDatabase(found);

                if (found) {
                    // yes found earlier & recorded in DB
                    Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Already have path to file on device");

                    listener.onFileFound(fileToFind);
                } else {
                    // not found already, so look for it on the device
                    Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Search for file on device");
                    BaseFragment.ReaderSearchForFileTask searchFileTask = new BaseFragment.ReaderSearchForFileTask(fileToFind, listener);
                    // The device search runs as a task, so its result reaches the listener later,
                    // not before this method returns.
                    searchFileTask.execute();
                }
                break;
            }

            // Any other source type makes no listener call from here.
            default:
                break;
        }
    }
}
