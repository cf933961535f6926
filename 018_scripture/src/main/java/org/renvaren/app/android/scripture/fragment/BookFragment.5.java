package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.AudioPlayTracker;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.audio.MediaNotificationListener;
import org.renvaren.app.android.common.audio.MediaPlayerManager;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.MediaFileManager;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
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

public class BookFragment extends BaseFragment
		implements
			CustomViewPager.OnSizeChangedListener,
			AudioManager.OnAudioFocusChangeListener {

	private LinearLayout mAudioToolbar;
	private LinearLayout mTopTitleToolbar;
	private TextView mSubtitlesTextView;
	private LinearLayout mAudioSeekBarContainer;
	private SeekBar mAudioSeekBar;
	private TextView mAudioSeekBarLabel;
	private TextView mAudioSeekBarLabelBefore;
	private boolean mAudioToolbarOffScreen = false;

	private FrameLayout mLayoutFrame;

	private boolean isAudioSeekBarToBeShown(BookChapter bookChapter) {
		boolean result = false;

		Chapter chapter = bookChapter.getChapter();
		if (chapter != null) {
			String featureStr = getFeatures().getValue("audio-seekbar-style");
			AudioSeekBarStyle sbStyle = AudioSeekBarStyle.fromString(featureStr);
			// A missing or unknown feature value falls back to the default style.
			if (sbStyle == null) {
				// This should always be one of the existing values.
				sbStyle = AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO;
			}
			switch (sbStyle) {
				case SHOW_IF_NO_TIMING_INFO:
					// Show the seek bar if the audio files don't have timing information.
					if (chapter.hasAudio()) {
						AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
						if (!audioInfo.hasTimings()) {
							// For a single audio file, only show the seek bar if it is long.
							if (audioInfo.hasAudioFiles()) {
								if (audioInfo.getAudioFiles().size() == 1) {
									AudioFileInfo afi = audioInfo.getAudioFiles().get(0);
									// Exactly one hour (3,600,000 ms) counts as long. With several
									// files and no timings, the seek bar is not shown in this
									// mode.
									result = (afi.getDuration() >= 1 * 60 * 60 * 1000); // 1 hour
								}
							} else {
								// Standard Scripture case
								result = true;
							}
						}
					}
					break;
				case SHOW_ALWAYS:
					// We want to show the seek bar any time there is audio on the page.
					result = chapter.hasAudio();
					break;
			}
		}

		return result;
	}

	private void updateAudioSeekBarCurrentPositionLabel(long currentPosition) {
		if (mAudioSeekBarLabelBefore != null) {
			String currentStr = getMinutesSecondsString(currentPosition);
			mAudioSeekBarLabelBefore.setText(currentStr);
		}
	}

	private void updateSeekBarForPictureStoryBook(BookChapter bookChapter) {
		Book book = bookChapter.getBook();
		Chapter chapter = bookChapter.getChapter();
		// With no chapter, page 0 is used.
		int pageNumber = (chapter != null ? chapter.getChapterNumber() : 0);

		// The seek bar should be based on the complete book with all files on all pages included.

		long currentPosition;
		AudioPlayers players = getAudioPlayers();
		if (players != null && players.hasAudioPlayer()) {
			// At this point, there should always be one current playlist item, but check just in case.
			long currentPos = (players.hasCurrentPlaylistItem() ? players.getCurrentPlaylistItem().getCurrentPosition() : 0);
			long playerPos = currentPos + players.getPlayerPositionOffset();
			if (book.isSingleAudioFileStoryBook()) {
				// In order to prevent the seek bar from jumping backwards if there are two files of
				// differing lengths, assume for the purpose of the position that each screen on a
				// book that is supposed to be a single audio file is based on 1 second per screen.
				// I.e. The second screen will be up to 2 seconds, etc. Then, if the file is a
				// little longer than it's supposed to be, based on the design, the seek bar only
				// advances a little when on screen 2.
				int pageTurns = (pageNumber - 1) * 1000;
				// For example, on page 3 with a player position of 1,500 ms this gives 2,000 +
				// 1,500 = 3,500 ms.
				currentPosition = playerPos + pageTurns;
			} else {
				// For books with several files, the start offset of this page within the book is
				// added to the position within the current page.
				currentPosition = book.getAudioPagePosition(pageNumber);
				currentPosition += playerPos;
			}
		} else {
			// With no player, the seek bar shows the start of the current page.
			currentPosition = book.getAudioPagePosition(pageNumber);
		}
		long totalDuration = book.getTotalAudioDuration();

		// A zero total duration gives zero progress. For example, a max of 1,000 at 30,000 of
		// 120,000 ms gives 250.
		double percentDone = (totalDuration > 0 ? (double)currentPosition / totalDuration : 0);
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
		return StringUtils.formatMillisecondsAsMinutesSeconds((int)milliseconds);
	}

	private void createAndPrepareSilentPlayer(AudioInfo audioInfo) {
		// An automatic duration becomes 5,000 ms, which selects the ten-second silence file.
		final long durationMs = (audioInfo.isDurationAuto() ? (5 * 1000) : audioInfo.getDuration());
		AppMediaPlayer player = createSilentPlayer(durationMs);
		// The player has just been created. Set up a completion listener, but it won't be able to
		// do anything with it until the first playlist item is created when the player is added.
		updateAudioPlayerCompletionListener(player);
		if (player != null) {
			try {
				player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(AppMediaPlayer player) {
						long fileLengthMs = player.getDuration();
						// The start position is based on durationMs, which we know, while
						// fileLengthMs is only approximately the same.
						long filePos = Math.max(0, fileLengthMs - durationMs);
						// Starting partway into the silence file makes it end after durationMs.
						// For example, a 60,000 ms file with a 20,000 ms duration starts at 40,000
						// ms. A zero offset needs no seek.
						if (filePos > 0 && filePos < fileLengthMs) {
							seekToPositionInPlayer(player, filePos);
						}
						// The playlist item is only added once the player is prepared, so the
						// completion listener set earlier finds no item before this point. The
						// item is marked silent and given its duration before the first-item
						// handling runs.
						AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
						pli.setSilent(true);
						pli.setRequiredDuration(durationMs);
						BookChapter bookChapter = getBookChapterForAudio();
						doAfterPreparingFirstPlaylistItem(bookChapter.getChapter(), false);
					}
				});
				player.prepareAsync();
			} catch (Exception ex) {
				// If setting up or starting preparation throws, the player is released and never
				// added to the playlist.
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

		int resId = getResIdForSilentAudio(durationMs);
		boolean success = player.addMediaFromResource(getActivity(), resId);
		if (!success) {
			// If the resource cannot be added, the player is released and null is returned.
			// Callers check for null.
			player.release();
			player = null;
		}

		return player;
	}

	private int getResIdForSilentAudio(long durationMs) {
		int resId;
		// Durations above 10,000 ms use the one-minute file and anything up to 10,000 ms uses the
		// ten-second file. The prepared listener then seeks so only the last durationMs of the
		// file is heard.
		if (durationMs > (10 * 1000)) {
			resId = R.raw.silence_1min;
		} else {
			resId = R.raw.silence_10sec;
		}
		return resId;
	}

	private void seekToPlayerPositionBasedOnCurrentTiming(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player) {
		if (audioInfo.hasTimings()) {
			AppLibrary library = getLibrary();
			// We need to check if the last Timing on this page has an end time;
			// if it doesn't, use the file duration.
			Timing finalTiming = audioInfo.getTimings().getLastTiming();
			if (!finalTiming.hasDuration()) {
				// This changes the Timing held by audioInfo, so later lookups on this page also
				// see the end time.
				finalTiming.setEnd((int) player.getDuration());
			}
			Timing timing = null;
			// The current verse takes precedence over the page's first timing. If neither gives a
			// timing, no seek is made.
			if (library.hasCurrentVerse()) {
				timing = audioInfo.getTimings().getTimingFromLabel(library.getCurrentVerse());
			} else if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
				int pageNumber = bookChapter.getChapter().getChapterNumber();
				timing = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
			}
			if (timing != null) {
				seekToPositionInPlayer(player, timing.getStart());
			}
		}
	}

	private void seekToPositionInPlayer(AppMediaPlayer player, long position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	// Follows chapters whose background audio continues from the previous one back to the
	// chapter that defines the background audio.
	private boolean hasBackgroundAudioForChapter(Chapter chapter) {
		AudioInfo audioInfo = (chapter != null ? chapter.getAudioInfo() : null);
		if (audioInfo != null) {
			Chapter thisChapter = chapter;
			// The walk stops at the first chapter that is not continuing. It also stops when there
			// is no previous chapter or audio info, which gives false.
			while (audioInfo != null && audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
				thisChapter = getBook().getPreviousChapter(thisChapter);
				audioInfo = (thisChapter != null ? thisChapter.getAudioInfo() : null);
			}
		}
		return (audioInfo != null && audioInfo.hasBackgroundAudioFilename());
	}

	private void initialiseBackgroundPlayer(Chapter chapter, TaskCompletedListener taskListener) {
		// The listener doesn't have to be notified if there isn't a background audio player here.
		boolean isSearchingForFile = false;

		if (chapter != null) {
			boolean continuePlaying = false;
			AudioInfo audioInfo = chapter.getAudioInfo();
			Chapter thisChapter = chapter;
			while (audioInfo != null && audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.CONTINUE_FROM_PREVIOUS) {
				thisChapter = getBook().getPreviousChapter(thisChapter);
				audioInfo = (thisChapter != null ? thisChapter.getAudioInfo() : null);
				// continuePlaying is only set once at least one step back has been taken, meaning
				// this chapter continues earlier background audio.
				continuePlaying = true;
			}
			if (audioInfo != null) {
				boolean isPlaying = isBackgroundPlayerPlaying();
				// If the player is currently playing and the background music mode is
				// to continue from the previous section, don't stop it and create a new one.
				if (!isPlaying || !continuePlaying) {
					// Stop any currently playing background player
					if (isPlaying) {
						stopBackgroundPlayer();
					}

					// Don't create the player until the audio file is found.
					if (audioInfo.hasBackgroundAudioFilename()) {
						SearchForFileListener searchListener = new SearchForFileListener() {
							@Override
							public void onFileFound(FileToFind f) {
								AppMediaPlayer backgroundPlayer = createBackgroundMediaPlayer();
								backgroundPlayer.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(AppMediaPlayer player) {
										setBackgroundAudioFilePrepared(true);
										// The background volume comes from the found file's info,
										// and the task listener is only notified after
										// preparation.
										getAudioPlayers().setBackgroundVolume(f.getAudioFileInfo().getVolume());
										if (f.hasTaskCompletedListener()) {
											f.getTaskCompletedListener().onTaskCompleted();
										}
									}
								});
								// The flag is cleared before preparing, so the background
								// completion listener reports nothing for a player that never got
								// ready.
								setBackgroundAudioFilePrepared(false);
								prepareAudioDataSource(f.getAudioFileInfo(), backgroundPlayer);
							}

							@Override
							public void onFileNotFound(FileToFind f) {
								// Nothing to do if the background audio file is not found.
							}

							@Override
							public void onFileNeedsToBeDownloaded(FileToFind f) {
								// Only ask for a download when the audio toolbar isn't visible.
								if (!isAudioToolbarVisible()) {
									// The downloader is cast to ReaderFileToFind, which holds
									// because the search is started with one below.
									downloadAudioFileIfConnected((ReaderFileToFind)f);
								}
							}

							@Override
							public void onFileNeedsToBeStreamed(FileToFind f) {
								// Streamed files take the same path as found files.
								onFileFound(f);
							}
						};
						AudioSource audioSource = getAudioSource(audioInfo.getBackgroundAudioFile());
						ReaderFileToFind fileToFind =
								new ReaderFileToFind(getCurrentBook(),
										audioSource, audioInfo.getBackgroundAudioFile(), null);
						fileToFind.setTaskCompletedListener(taskListener);
						// Once a search has started, the task listener is notified from onPrepared
						// instead of below.
						isSearchingForFile = true;
						findAudioDataSource(fileToFind, searchListener);
					}
				}
			}
		}
		if (!isSearchingForFile && taskListener != null) {
			// Just notify now if we're not going to notify later after the file is found.
			taskListener.onTaskCompleted();
		}
	}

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

	private AudioInfo getAudioInfoForAudioFileAndTimings(BookChapter bookChapter) {
		return getAudioInfoForAudioFileAndTimings(bookChapter.getBook(), bookChapter.getChapter());
	}

	@SuppressLint("UnsafeOptInUsageError")
	private AppMediaPlayer createAppMediaPlayer() {
		MediaPlayerManager mediaManager = getMediaPlayerManager();
		AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());
		updateAudioPlayerMediaListener(player);
		updateAudioPlayerCompletionListener(player);
		mediaManager.setListener(new MediaNotificationListener() {
			@Override
			public void onButtonPressed(String action) {
				// Both the play and pause notification actions go to onPlayButtonPressed. Any
				// other action is ignored.
				if (action.equals("androidx.media3.ui.notification.play")) {
					BookFragment.this.onPlayButtonPressed();
				} else {
					if (action.equals("androidx.media3.ui.notification.pause")) {
						BookFragment.this.onPlayButtonPressed();
					}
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
				if (players != null) {
					AudioPlaylistItem pli = players.getPlaylistItem(player);
					if (pli != null) {
						// The prepared state is read before the player is detached and released.
						// audioFileCompleted is only called for items that had been prepared.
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
				// Release the background player here and clear it so that it is free for
				// re-assignment.
				player.release();
				getAudioPlayers().setBackgroundPlayer(null);
				if (isBackgroundAudioFilePrepared()) {
					backgroundAudioFileCompleted();
				}
			}
		};
	}

	public void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {

		AudioFileInfo afi = null;
		BookChapter bookChapter = getBookChapterForAudio();
		// A blank filename or an unknown clip returns before the current audio is stopped.
		if (StringUtils.isNotBlank(audioFilename)) {
			afi = getLibrary().getAudioClipForFilename(audioFilename, bookChapter.getBook());
		}
		// If we couldn't find an AudioFileInfo for the given filename, just return.
		if (afi == null) {
			return;
		}

		// The current player is only stopped once a matching clip has been found.
		stopAndReleaseCurrentAudioPlayer();

		SearchForFileListener searchListener = new SearchForFileListener() {
			@Override
			public void onFileFound(FileToFind f) {
				AppMediaPlayer player = createAppMediaPlayer();
				AudioPlaylistItem pli = addAudioPlayerToPlaylist(player);
				pli.setAudioFileInfo(f.getAudioFileInfo());
				player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(AppMediaPlayer mediaPlayer) {
						mediaPlayer.start();
					}
				});
				// The caller's completion listener is set after the default one added in
				// createAppMediaPlayer.
				player.setOnCompletionListener(listener);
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
				AudioDownloadItem downloadItem = new AudioDownloadItem(bc, bookChapter.getBook(),
						0, f.getAudioFileInfo());
				downloadItem.setFileToFind(f);
				downloadFile(downloadItem, true);
			}

			@Override
			public void onFileNeedsToBeStreamed(FileToFind f) {
				onFileFound(f);
			}
		};
		AudioSource audioSource = getAudioSource(afi);
		ReaderFileToFind fileToFind =
				new ReaderFileToFind(bookChapter.getBook(), audioSource, afi, null);
		findAudioDataSource(fileToFind, searchListener);
	}

	private void findAudioDataSource(ReaderFileToFind fileToFind, SearchForFileListener listener) {
		AudioSource audioSource = fileToFind.getSource();
		// A missing source is treated as app assets.
		AudioSourceType sourceType = (audioSource != null ? audioSource.getType() : AudioSourceType.ASSETS);
		Log.d("AB-Audio", "Find file #" + fileToFind.getIndex());
		switch (sourceType) {
			case ASSETS:
				// The source is the app's assets, so there is no need to look on the device.
				// Pass it back to the caller to be used as the data source.
				Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Look in app assets");
				listener.onFileFound(fileToFind);
				break;
			// FCBH and DOWNLOAD fall through to FOLDER, so all three look for a file on the
			// device.
			case FCBH:
			case DOWNLOAD:
				// Downloaded audio files have to be found on the file system.
			case FOLDER:
				AudioFileInfo afi = fileToFind.getAudioFileInfo();

				// Look for the file path in the database
				BookCollection bc = getBookCollectionForPane1();
				// The stored file location is keyed by the pane 1 collection, the book and the
				// chapter number.
				Reference ref = new Reference(bc.getId(), fileToFind.getBook().getBookId(), fileToFind.getChapterNumber());

				MediaFileManager mediaFileManager = getMediaFileManager();
				boolean found = mediaFileManager.loadFileLocationFromDatabase(afi, ref);
				// This records whether the path came from the database, so the search step can
				// tell.
				fileToFind.setLocationInDatabase(found);
				if (found) {
					Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Already have path to file on device");
					listener.onFileFound(fileToFind);
				} else {
					Log.d("AB-Audio", "Find file #" + fileToFind.getIndex() + ": Search for file on device");
					BaseFragment.ReaderSearchForFileTask searchFileTask =
							new BaseFragment.ReaderSearchForFileTask(fileToFind, listener);
					// The search runs as a background task, and the listener is called when it
					// finishes.
					searchFileTask.execute(new String[0]);
				}
				break;
			default:
				break;
		}
	}

	public void initAudioControls() {
		// The toolbar is only built once. Later calls just reload timings and refresh colours and
		// state.
		if (mAudioToolbar == null) {
			LinearLayout bottomToolbar = (LinearLayout) getLayout().findViewById(R.id.barAudioControls);
			if (isAudioToolbarOverlaid()) {
				createAudioToolbarOverPager(bottomToolbar);
			} else {
				createAudioToolbarUnderText(bottomToolbar);
			}
		}
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		// The timings file is only loaded when the page's audio has no timings yet.
		if (audioInfo != null && !audioInfo.hasTimings()) {
			getMediaFileManager().loadTimingsFile(bookChapter);
		}
		updateAudioColors();
		updateAudioToolbar();
	}

	private void removeAudioControls() {
		LinearLayout audioToolbar = (LinearLayout) getLayout().findViewById(R.id.barAudioControls);
		audioToolbar.removeAllViews();
		if (mTopTitleToolbar != null) {
			mLayoutFrame.removeView(mTopTitleToolbar);
			mTopTitleToolbar = null;
		}
		if (mSubtitlesTextView != null) {
			mLayoutFrame.removeView(mSubtitlesTextView);
			mSubtitlesTextView = null;
		}
		removeBottomToolbarShadow();
		// Clearing the toolbar fields lets initAudioControls build a fresh toolbar next time.
		if (mAudioToolbar != null) {
			mLayoutFrame.removeView(mAudioToolbar);
			mAudioToolbar = null;
			mAudioToolbarOffScreen = false;
			mAudioSeekBarContainer = null;
		}
	}

}
