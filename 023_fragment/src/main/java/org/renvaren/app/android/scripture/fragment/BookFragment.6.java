package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.AudioPlayTracker;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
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

public class BookFragment extends BaseFragment implements
    CustomViewPager.OnSizeChangedListener,
    AudioManager.OnAudioFocusChangeListener {

  private LinearLayout mAudioToolbar;
  private TextView mAudioSeekBarLabel;
  private CustomSeekBar mAudioSeekBar;

  /**
   * With no chapter the result is false. A missing or unrecognised "audio-seekbar-style" feature
   * falls back to SHOW_IF_NO_TIMING_INFO.
   */
  private boolean isAudioSeekBarToBeShown(BookChapter bookChapter) {
    boolean result = false;
    Chapter chapter = bookChapter.getChapter();
    if (chapter != null) {
      String featureStr = getFeatures().getValue("audio-seekbar-style");
      AudioSeekBarStyle sbStyle = AudioSeekBarStyle.fromString(featureStr);
      if (sbStyle == null) {
        sbStyle = AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO;
      }
      switch (sbStyle) {
        case SHOW_ALWAYS:
          result = chapter.hasAudio();
          break;
        case SHOW_IF_NO_TIMING_INFO:
          if (chapter.hasAudio()) {
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            if (bookChapter.getBook().isAudioOnly()) {
              // Audio-only books always show the seek bar, as it is the only control over the audio
              result = true;
            } else if (!audioInfo.hasTimings()) {
              // No timings and no audio files: the seek bar is shown.
              if (!audioInfo.hasAudioFiles()) {
                result = true;
              } else {
                // With no timings, several audio files never show the seek bar. Only a single file
                // long enough does.
                if (audioInfo.getAudioFiles().size() == 1) {
                  AudioFileInfo afi = audioInfo.getAudioFiles().get(0);
                  // 1 * 60 * 60 * 1000 = 3,600,000 ms.
                  result = afi.getDuration() >= 1 * 60 * 60 * 1000; // show if at least 1 hour duration
                }
              }
            }
          }
          break;
      }
    }
    return result;
  }

  private void updateSeekBarForPictureStoryBook(BookChapter bookChapter) {
    Book book = bookChapter.getBook();
    Chapter chapter = bookChapter.getChapter();
    int pageNumber =  chapter != null ? chapter.getChapterNumber() : 0;
    long currentPosition;
    AudioPlayers players = getAudioPlayers();
    if (players != null && players.hasAudioPlayer()) {
      // Get position relative to the current audio file for this page
      long currentPos = players.hasCurrentPlaylistItem() ? players.getCurrentPlaylistItem().getCurrentPosition() : 0;
      long playerPos = currentPos + players.getPlayerPositionOffset();

      // A single audio file book adds the page turns up to this page;
      // otherwise add the audio position of the pages before this one.
      if (book.isSingleAudioFileStoryBook()) {
        final int PAGE_TURN_LENGTH_MS = 1000;
        // In a single-file story book each page turn adds one second. For example, page 3 with the
        // player at 2500 ms gives 2500 + 2 * 1000 = 4500 ms.
        currentPosition = playerPos + (pageNumber - 1) * PAGE_TURN_LENGTH_MS;
      } else {
        // Multi-file books add the position within the current page to the stored start position
        // of that page.
        currentPosition = book.getAudioPagePosition(pageNumber); // position before current page
        currentPosition += playerPos; // position on current page
      }
    } else {
      // Without a player the bar shows the start of the current page.
      currentPosition = book.getAudioPagePosition(pageNumber);
    }

    long totalDuration = book.getTotalAudioDuration();
    double percentDone;
    // Guard against a zero total, which would otherwise give a NaN or infinite ratio in double
    // arithmetic.
    if (totalDuration > 0) {
      percentDone = (double)currentPosition / (double)totalDuration;
    } else {
      percentDone = 0;
    }
    // For example, a max of 1000 with 30000 of 120000 ms played gives 0.25 and progress 250.
    int progress = (int)(mAudioSeekBar.getMax() * percentDone);
    mAudioSeekBar.setProgress(progress);

    if (mAudioSeekBarLabel != null) {
      String currentStr = getMinutesSecondsString(currentPosition);
      String totalStr = getMinutesSecondsString(totalDuration);
      String text = "" + currentStr + " / " + totalStr;
      mAudioSeekBarLabel.setText(text);
    }
  }

  private String getMinutesSecondsString(long milliseconds) {
    // Millisecond values are narrowed to int before formatting.
    return StringUtils.formatMillisecondsAsMinutesSeconds((int) milliseconds);
  }

  private void createAndPrepareSilentPlayer(AudioInfo audioInfo) {
    // play silent audio file for the required duration
    final long durationMs = audioInfo.isDurationAuto() ? 5000L : audioInfo.getDuration();
    AppMediaPlayer player = createSilentPlayer(durationMs);
    // The listener helper accepts null, so this runs before the null check.
    updateAudioPlayerCompletionListener(player);
    if (player != null) {
      try {
        player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(AppMediaPlayer player) {
            long fileLengthMs = player.getDuration();
            // Seek to the point that leaves exactly durationMs of silence. For example, a 60000 ms
            // file with 45000 ms required seeks to 15000. If the required length is at least the
            // file length, filePos is 0 and the whole file plays.
            long filePos = Math.max(0, fileLengthMs - durationMs);
            if (filePos > 0 && filePos < fileLengthMs) {
              // Play only the last part of the silent file
              seekToPositionInPlayer(player, filePos);
            }

            // Add silent player to playlist
            AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
            if (pli != null) {
              pli.setSilent(true);
              // The requested length is stored on the item because a 60 s file played whole can be
              // shorter than what was asked for.
              pli.setRequiredDuration(durationMs);

              BookChapter bookChapter = getBookChapterForAudio();
              // Playback setup continues only after the silent item is in the playlist.
              doAfterPreparingFirstPlaylistItem(bookChapter.getChapter(), false);
            }
          }
        });
        player.prepareAsync();
      } catch (Exception e) {
        // Release the player if it could not be prepared
        player.release();
      }
    }
  }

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
    AppMediaPlayer player = new AppMediaPlayer(getContext());

    int resId = getResIdForSilentAudio(durationMs); // load an existing silent MP3 file
    boolean success = player.addMediaFromResource(getActivity(), resId);

    if (!success) {
      player.release();
      player = null;
    }

    return player;
  }

  /**
   * Requests above 10000 ms use the one-minute file; the rest use the ten-second file. For
   * example, 5000 ms picks the ten-second file and onPrepared seeks to 5000.
   */
  private int getResIdForSilentAudio(long durationMs) {
    final long TEN_SECONDS_MS = 10000;

    int resId;
    if (durationMs > TEN_SECONDS_MS) {
      resId = R.raw.silence_1min;
    } else { // length of 10 seconds or less
      resId = R.raw.silence_10sec;
    }

    return resId;
  }

  private void seekToPlayerPositionBasedOnCurrentTiming(
      BookChapter bookChapter,
      AudioInfo audioInfo,
      AppMediaPlayer player) {
    if (audioInfo.hasTimings()) {
      AppLibrary library = getLibrary();
      Timing finalTiming = audioInfo.getTimings().getLastTiming();
      // Give the last timing an end equal to the player's length so it has a duration. This relies
      // on the player already reporting its length.
      if (!finalTiming.hasDuration()) {
        finalTiming.setEnd((int)player.getDuration());
      }

      // Get current position of audio playback in terms of a timing object
      Timing timing = null;
      // The current verse takes precedence over the page-based lookup. Without either, no seek is
      // made.
      if (library.hasCurrentVerse()) {
        timing = audioInfo.getTimings().getTimingFromLabel(library.getCurrentVerse());
      } else if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
        // Read first timing of the current page
        int pageNumber = bookChapter.getChapter().getChapterNumber();
        timing = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
      }

      // Update the player so that the audio starts at the current position
      if (timing != null) {
        // Without a matching timing the player keeps its current position.
        seekToPositionInPlayer(player, timing.getStart());
      }
    }
  }

  private void seekToPositionInPlayer(AppMediaPlayer player, long position) {
    if (player != null) {
      player.seekTo(position);
    }
  }

  private boolean hasBackgroundAudioForChapter(Chapter chapter) {
    AudioInfo audioInfo = chapter != null ? chapter.getAudioInfo() : null;
    if (audioInfo != null) {
      // if audio mode is to continue from the previous chapter,
      // we need to check the background audio in the previous chapters
      Chapter thisChapter = chapter;
      Book book = getBook();
      // Same backward walk as the background player setup. If it runs out of chapters the result
      // is false.
      while (audioInfo != null &&
             audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
        thisChapter = book != null ? book.getPreviousChapter(thisChapter) : null;
        audioInfo = thisChapter != null ? thisChapter.getAudioInfo() : null;
      }
    }
    return audioInfo != null && audioInfo.hasBackgroundAudioFilename();
  }

  private void initialiseBackgroundPlayer(
      Chapter chapter,
      final TaskCompletedListener taskListener) {
    boolean isSearchingForFile = false;
    if (chapter != null) {
      boolean continuePlaying = false;
      AudioInfo audioInfo = chapter.getAudioInfo();
      Book book = getBook();

      // if audio mode is to continue from the previous chapter,
      // we need to check the background audio in the previous chapters
      Chapter thisChapter = chapter;
      // Walk back through chapters while each one continues from the previous. This stops at the
      // first chapter with another mode, or with null audio info when there is no earlier chapter.
      while (audioInfo != null &&
          audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
        thisChapter = book != null ? book.getPreviousChapter(thisChapter) : null;
        audioInfo = thisChapter != null ? thisChapter.getAudioInfo() : null;
        // Set only when at least one step back was taken.
        continuePlaying = true; // keep playing the previous background audio file
      }

      if (audioInfo != null) {
        // set up background audio for current chapter
        boolean isPlaying = isBackgroundPlayerPlaying();
        // A chapter that continues the previous background audio leaves an already playing player
        // untouched. In every other case any playing file is stopped and the resolved chapter's
        // file is started.
        if (!isPlaying || !continuePlaying) {
          if (isPlaying) {
            stopBackgroundPlayer();
          }

          if (audioInfo.hasBackgroundAudioFilename()) {
              SearchForFileListener searchListener = new SearchForFileListener() {
                @Override
                public void onFileFound(FileToFind f) {
                  // Create a player for background audio
                  AppMediaPlayer backgroundPlayer = createBackgroundMediaPlayer();

                  // Mark the background audio as prepared when the media player is ready
                  backgroundPlayer.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(AppMediaPlayer mp) {
                      setBackgroundAudioFilePrepared(true);
                      // use the volume of the background audio file
                      AudioPlayers players = getAudioPlayers();
                      if (players != null) {
                        players.setBackgroundVolume(f.getAudioFileInfo().getVolume());
                      }
                      if (f.hasTaskCompletedListener()) {
                        f.getTaskCompletedListener().onTaskCompleted();
                      }
                    }
                  });

                  // Start loading audio asynchronously
                  setBackgroundAudioFilePrepared(false);
                  prepareAudioDataSource(f.getAudioFileInfo(), backgroundPlayer);
                }

                public void onFileNotFound(FileToFind f) { }

                public void onFileNeedsToBeDownloaded(FileToFind f) {
                  // Only download the audio if the audio toolbar is not visible
                  if (!isAudioToolbarVisible()) {
                    downloadAudioFileIfConnected((ReaderFileToFind)f);
                  }
                }

                public void onFileNeedsToBeStreamed(FileToFind f) {
                  onFileFound(f);
                }
              };
            AudioSource audioSource = getAudioSource(audioInfo.getBackgroundAudioFile());
              ReaderFileToFind fileToFind = new ReaderFileToFind(
                  getCurrentBook(), audioSource, audioInfo.getBackgroundAudioFile(), null);
              // The listener is called from onPrepared once the background file is loaded.
              fileToFind.setTaskCompletedListener(taskListener);
              isSearchingForFile = true;
              findAudioDataSource(fileToFind, searchListener);
          }
        }
      }
    }

    // The task listener fires exactly once: from onPrepared when a file search was started,
    // otherwise here.
    if (!isSearchingForFile && (taskListener != null)) {
      // call completed listener right away if we didn't search for file in order to call it
      taskListener.onTaskCompleted();
    }
  }

  // Return true if there is audio to play on this page
  private boolean isAudioOnThisPage() {
    boolean result = false;
    BookChapter bookChapter = getBookChapterForAudio();
    if (bookChapter != null && bookChapter.hasChapter()) {
      AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
      if (audioInfo != null) {
        // Background audio alone counts as audio on the page.
        result = audioInfo.hasAudioFilename() || audioInfo.hasBackgroundAudioFilename();
      }
    }
    return result;
  }

  private AudioInfo getAudioInfoForAudioFileAndTimings(BookChapter bookChapter) {
    return getAudioInfoForAudioFileAndTimings(bookChapter.getBook(), bookChapter.getChapter());
  }

  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createAppMediaPlayer() {
    MediaPlayerManager mediaManager = getMediaPlayerManager();

    // update which actions are shown in the media notification
    updateMediaNotificationPlaybackActions();

    // get appropriate player based on media notification
    AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());

    // The analytics tracker and the completion listener are attached before the player is
    // returned.
    updateAudioPlayerMediaListener(player);
    updateAudioPlayerCompletionListener(player);

    mediaManager.setListener(new MediaNotificationListener() {
      @Override
      public void onButtonPressed(String action) {
        // Play and pause notification actions go to the same handler. Other actions are ignored.
        if (action.equals("androidx.media3.ui.notification.play")) {
          onPlayButtonPressed();
        } else if (action.equals("androidx.media3.ui.notification.pause")) {
          onPlayButtonPressed();
        }
      }
    });

  return player;
}

  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createBackgroundMediaPlayer() {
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
      player.setOnCompletionListener(createAudioCompletionListener());
    }
  }

  private void updateAudioPlayerMediaListener(AppMediaPlayer player) {
    if (player != null) {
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

  private AppMediaPlayer.OnCompletionListener createAudioCompletionListener() {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        AudioPlayers players = getAudioPlayers();

        // get corresponding player item
        if (players != null) {
          AudioPlaylistItem pli = players.getPlaylistItem(player);
          if (pli != null) {
            // Read the prepared flag before the player is detached and released. Only a prepared
            // item goes on to end-of-file handling, so a player that completes without preparing
            // does not advance playback.
            boolean wasPrepared = pli.isPrepared();

            // Stop using the completed player
            pli.setPlayer(null);

            // Release completed player
            player.release();

            // If the player was prepared, continue on with the end of audio file treatment
            if (wasPrepared) {
              audioFileCompleted();
            }
          }
        } else {
          // No audio players, so just release the completed player
          player.release();
        }
      }
    };
  }

  private AppMediaPlayer.OnCompletionListener createBackgroundCompletionListener() {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        // Release this audio player
        player.release();

        // Drop the released player so it is not reused as the background player.
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
          players.setBackgroundPlayer(null);
        }

        // Continue on with the end of audio file treatment ASAP
        if (isBackgroundAudioFilePrepared()) {
          backgroundAudioFileCompleted();
        }
      }
    };
  }

  /**
   * Play an audio clip in the book collection
   **/
  public void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
    playAudioClip(audioFilename, listener, true);
  }

  public void playAudioClip(String audioFilename, final AppMediaPlayer.OnCompletionListener listener, final boolean showNotification) {
    AudioFileInfo afi = null;
    BookChapter bookChapter = getBookChapterForAudio();

    if (showNotification) {
      // update which actions are shown in the media notification in case we do create a media player
      updateMediaNotificationPlaybackActions();
    }

    // Get audio info for audio clip
    if (StringUtils.isNotBlank(audioFilename)) {
      AppLibrary library = getLibrary();
      afi = library.getAudioClipForFilename(audioFilename, bookChapter.getBook());
    }

    // Have the main player play the audio clip
    if (afi != null) {
      // Stop the current player first so the clip replaces it rather than overlapping.
      stopAndReleaseCurrentAudioPlayer();

      // Create a search listener for the audio file
      SearchForFileListener searchListener = new SearchForFileListener() {
        @Override
        public void onFileFound(FileToFind f) {
          AppMediaPlayer player = createAudioClipMediaPlayer(showNotification);

          // Add to playlist
          AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
          if (pli != null) {
            pli.setAudioFileInfo(f.getAudioFileInfo());

            // Start playing the audio file when the media player is prepared
            player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
              @Override
              public void onPrepared(AppMediaPlayer mp) {
                // Start playing:
                mp.start();
              }
            });

            // Run completion listener when the audio clip is completed.
            player.setOnCompletionListener(createAudioClipCompletionListener(listener));

            // Start loading audio asynchronously
            prepareAudioDataSource(f.getAudioFileInfo(), pli.getPlayer());
          }
        }

        public void onFileNotFound(FileToFind f) {
          showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
        }

        public void onFileNeedsToBeDownloaded(FileToFind f) {
          BookCollection bc = getBookCollectionForPane1();
          BookChapter bookChapter = getBookChapterForAudio();
          // Audio clips are downloaded with chapter number 0.
          AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(), 0, f.getAudioFileInfo());
          downloadItem.setFileToFind(f);
          downloadFile(downloadItem, true);
        }

        public void onFileNeedsToBeStreamed(FileToFind f) {
          onFileFound(f);
        }
      };

      // Search for the audio clip file
      AudioSource audioSource = getAudioSource(afi);
      ReaderFileToFind fileToFind = new ReaderFileToFind(bookChapter.getBook(),
          audioSource, afi, null);
      findAudioDataSource(fileToFind, searchListener);
    }
  }

  @SuppressLint("UnsafeOptInUsageError")
  private AppMediaPlayer createAudioClipMediaPlayer(boolean showNotification) {
    // Create the player for the audio clip
    AppMediaPlayer player;
    // Without a notification the player stays independent of the media notification but keeps the
    // analytics tracker.
    if (showNotification) {
      player = createAppMediaPlayer();
    } else {
      player = new AppMediaPlayer(getContext()); // create a player independent of the notification
      updateAudioPlayerMediaListener(player); // but attach the analytics tracker
    }

    return player;
  }

  private AppMediaPlayer.OnCompletionListener createAudioClipCompletionListener(final AppMediaPlayer.OnCompletionListener listener) {
    return new AppMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AppMediaPlayer player) {
        // The clip player is released before the caller's listener runs, so the listener gets a
        // released player.
        releaseAudioClipPlayer(player);
        if (listener != null) {
          listener.onCompletion(player);
        }
      }
    };
  }

  private void releaseAudioClipPlayer(AppMediaPlayer player) {
    // Remove the player from its playlist item
    AudioPlayers players = getAudioPlayers();
    if (players != null) {
      AudioPlaylistItem pli = players.getPlaylistItem(player);
      if (pli != null) {
        pli.setPlayer(null);
      }
    }

    // Release the audio clip player to free the resources it holds since we're done with it
    player.release();
  }

  private void findAudioDataSource(ReaderFileToFind fileToFind, SearchForFileListener listener) {
    AudioSource audioSource = fileToFind.getSource();
    // A null source is treated as app assets.
    AudioSourceType sourceType = audioSource != null ? audioSource.getType() : AudioSourceType.ASSETS;
    Log.d("AB-Audio", "Find file #" + fileToFind.getIndex());
    switch (sourceType) {
      case FCBH:
      case FOLDER:
      case DOWNLOAD:
        AudioFileInfo afi = fileToFind.getAudioFileInfo();
        BookCollection bc = getBookCollectionForPane1();
        Book book = fileToFind.getBook();
        // Without a book collection or a book the search listener is never called.
        if (bc != null && book != null) {
          Reference ref = new Reference(bc.getId(), book.getBookId(), fileToFind.getChapterNumber());
          MediaFileManager mediaFileManager = getMediaFileManager();
          // The stored database location avoids a device search. Whether it was found is recorded
          // on the file to find.
          boolean found = mediaFileManager.loadFileLocationFromDatabase(afi, ref);
          fileToFind.setLocationInDatabase(found);
          if (found) {
            Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Already have path to file on device");
            listener.onFileFound(fileToFind);
          } else {
            Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Search for file on device");
            ReaderSearchForFileTask searchFileTask = new ReaderSearchForFileTask(fileToFind, listener);
            searchFileTask.execute();
          }
        }
        break;

      case ASSETS:
        Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Look in app assets");
        // Assets need no search and are reported as found at once.
        listener.onFileFound(fileToFind);
        break;

      default:
        break;
    }
  }

  public void initAudioControls() {
    // The toolbar is created only once. Later calls only refresh timings, colours and toolbar
    // state.
    if (mAudioToolbar == null) {
      LinearLayout bottomToolbar = (LinearLayout)getLayout().findViewById(R.id.barAudioControls);

      // create audio toolbar depending on audio toolbar style setting (over the pager or under text)
      if (isAudioToolbarOverlaid()) {
        createAudioToolbarOverPager(bottomToolbar);
      } else {
        createAudioToolbarUnderText(bottomToolbar);
      }
    }
    BookChapter bookChapter = getBookChapterForAudio();
    AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
    // The timings file is loaded only when the audio info has no timings yet.
    if (audioInfo != null && !audioInfo.hasTimings()) {
      MediaFileManager mediaFileManager = getMediaFileManager();
      mediaFileManager.loadTimingsFile(bookChapter);
    }

    updateAudioColors();

    updateAudioToolbar();
  }
}
