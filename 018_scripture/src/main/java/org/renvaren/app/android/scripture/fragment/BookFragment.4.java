/*
 * Drives chapter audio for the book reader and keeps the chapter pages in both pagers fresh.
 * showAndInitialisePlayer checks storage permission and builds a playlist in AudioPlayers from the
 * chapter's AudioInfo. It then runs a chain of TaskCompletedListener callbacks: prepare the
 * current item, then the next item, then an optional background player, and finally start or
 * pause. Each item is located through findAudioDataSource; its player is prepared asynchronously
 * and finished in doAfterPreparingAudioFile. The seek bar shows progress across the whole playlist
 * by adding the durations of earlier items. State shared between calls is the playlist,
 * mCurrentTiming and mStartPlayingFromVerse.
 */
package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioPrepareResult;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.MediaFileManager;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
import org.renvaren.app.android.scripture.components.FetchDownloadPathListener;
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
 * Implements the pager size-change and audio focus callback interfaces.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
		AudioManager.OnAudioFocusChangeListener {
	private CustomViewPager mPager1;
	private CustomViewPager mPager2;
	private LinearLayout mAudioSeekBarContainer;
	private SeekBar mAudioSeekBar;
	private TextView mAudioSeekBarLabelAfter;
	/**
	 * Reset to null on each player initialisation, so verse highlighting starts again with no
	 * current timing.
	 */
	private Timing mCurrentTiming = null;
	/**
	 * Verse label read once when the current item is prepared, then set to null so later
	 * preparations do not seek to it again.
	 */
	private String mStartPlayingFromVerse;
	
	/**
	 * Flushes the cached HTML before refreshing so the pages are rebuilt from the library. Does
	 * nothing until the library is loaded.
	 */
	public void refreshPages() {
		if (isLibraryLoaded()) {
			getLibrary().flushCachedHtml();
			refreshPages(mPager1);
			refreshPages(mPager2);
		}
	}

	/**
	 * Refreshes the current page and its neighbours, staying inside the page range. For example,
	 * with 5 pages, index 0 refreshes pages 0 and 1, and index 4 refreshes pages 4 and 3. A null
	 * pager or adapter is skipped.
	 */
	private void refreshPages(CustomViewPager pager) {
		if (pager != null) {
			BookPagerAdaptor adaptor = (BookPagerAdaptor) pager.getAdapter();
			if (adaptor != null) {
				int pageIndex = pager.getCurrentItem();
				refreshPage(pager, pageIndex);
				if (pageIndex > 0) {
					refreshPage(pager, pageIndex - 1);
				}
				if (pageIndex < adaptor.getCount() - 1) {
					refreshPage(pager, pageIndex + 1);
				}
			}
		}
	}

	private void refreshPage(CustomViewPager pager, int pageIndex) {
		BookPagerAdaptor adaptor = (BookPagerAdaptor) pager.getAdapter();
		if (adaptor != null) {
			// Every page of this adapter must be a ChapterFragment, or the cast fails.
			ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem (pager, pageIndex);
			fragment.refreshPage();
		}
	}

	/**
	 * Hides the text-selection and navigation UI. It then either stops and hides the player when
	 * the chapter has no audio, or, once permission is granted, rebuilds and prepares the
	 * playlist. isStartAfterPrepared decides whether the chain ends by starting playback or by
	 * showing PAUSED. If permission is not granted here, nothing else happens;
	 * onStoragePermissionGrantedForAudio calls back in later with false.
	 */
	public void showAndInitialisePlayer(boolean isStartAfterPrepared) {
		AppLibrary library = getLibrary();
		Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(isStartAfterPrepared));
		clearSelectedText();
		hideSelectedTextTools();
		hideBottomNavigationToolbar();
		BookChapter bookChapter = getBookChapterForAudio();
		final Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo == null) {
			// book does not have audio (with or without timings)
			stopAndHidePlayer();
		} else {
			AudioSource audioSource = getAudioSource(audioInfo);
			// A null source becomes NONE, so the FCBH check below needs no null test.
			final AudioSourceType audioSourceType = (audioSource != null ? audioSource.getType() : AudioSourceType.NONE);
			int permissionsRequestCode = 201;
			int mediaType = 500;
			StorageLocation audioWebmStorageLocation = getConfig().getAudioStorageLocationWebM();
			// mediaType becomes 502 only when WebM audio is stored in the media store and the
			// library has WebM audio; otherwise it stays 500.
			if (audioWebmStorageLocation == StorageLocation.MEDIA_STORE && getLibrary().hasWebmAudio()) {
				mediaType = 502;
			}

			boolean isPermissionGranted = getPermissionManager().checkPermissionsForExternalStorage(audioSource, permissionsRequestCode, mediaType);
			if (isPermissionGranted) {
				// update audio filename if FCBH
				if (audioSourceType == AudioSourceType.FCBH) {
					// The FCBH filename is looked up per chapter using the pane 1 collection and
					// overwrites the file name; a null result keeps the existing name.
					BookCollection bookCollection = getBookCollectionForPane1();
					String filename = getFcbhAudioLocator().getAudioFilenameForChapter(bookCollection, bookChapter);
					if (filename != null) {
						audioInfo.getAudioFile().setFilename(filename);
					}
				}
				// load timings if required
				if (!audioInfo.hasTimings()) {
					getMediaFileManager().loadTimingsFile(bookChapter);
				}
				mCurrentTiming = null;
				// With a current verse, highlighting is cleared only when there is no timing file.
				// Without one, it is cleared only when timings are present.
				if (library.hasCurrentVerse()) {
					if (!audioInfo.hasTimingFilename()) {
						// if the audio file has no timings; clear all highlighting
						clearAllHighlighting();
					}
				} else if (audioInfo.hasTimings()) {
					// clear existing highlighting only if the audio file has timings
					clearAllHighlighting();
				}
				AudioPlayers players = getAudioPlayers();
				// Cleared before rebuilding, so items from an earlier chapter are never reused.
				players.clearPlaylist();
				if (audioInfo.hasAudioFilename()) {
					if (isStartAfterPrepared) {
						updateAudioToolbar(AudioState.PREPARING);
					}
					buildAudioPlaylist(audioInfo);
					TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
						@Override
						public void onTaskCompleted() {
							doAfterPreparingFirstPlaylistItem(chapter, isStartAfterPrepared);
						}
					};
					// Only the current item is prepared here; its completion starts the next-item
					// step.
					preparePlaylistItem(players.getCurrentPlaylistItem(), taskCompletedListener);
				} else {
					// prepare silent player
					createAndPrepareSilentPlayer(audioInfo);
				}
			}
		}
	}
	
	/**
	 * Second step of the chain: prepares the following playlist item, if any, and then moves on to
	 * the background player step.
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

	/**
	 * Last step of the chain. With no background audio for the chapter, the final listener runs at
	 * once on this thread.
	 */
	private void doAfterPreparingNextPlaylistItem(Chapter chapter, final boolean isStartAfterPrepared) {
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
	 * A list of audio files takes precedence over a single file, and every item refers to the same
	 * AudioInfo. If neither is present, the playlist stays empty.
	 */
	private void buildAudioPlaylist(AudioInfo audioInfo) {
		AudioPlaylistItem pli;
		AudioPlayers players = getAudioPlayers();
		if (audioInfo.hasAudioFiles()) {
			for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
				pli = players.addPlaylistItem();
				pli.setAudioFileInfo(afi);
				pli.setAudioInfo(audioInfo);
			}		
		} else if (audioInfo.hasAudioFile()) {
			pli = players.addPlaylistItem();
			pli.setAudioFileInfo(audioInfo.getAudioFile());
			pli.setAudioInfo(audioInfo);
		}
	}

	/**
	 * An already prepared player skips the file search and calls the listener at once. A null
	 * listener is allowed.
	 */
	private void preparePlaylistItem(AudioPlaylistItem pli, TaskCompletedListener taskListener) {
		AppMediaPlayer player = pli.getPlayer();
		boolean isPrepared = (player != null && player.isPrepared());
		if (isPrepared) {
			if (taskListener != null) {
				taskListener.onTaskCompleted();
			}
		} else {
			findAndPrepareAudioFile(pli, taskListener);
		}
	}

	/**
	 * On file not found, it shows a message and pauses, but still calls the task listener so the
	 * chain goes on. The download case hands the file to downloadAudioFileIfConnected without
	 * calling the listener here.
	 */
	private void findAndPrepareAudioFile(final AudioPlaylistItem pli, TaskCompletedListener taskListener) {
		SearchForFileListener searchListener = new SearchForFileListener() {

			@Override
			public void onFileFound(FileToFind f) {
				processAudioFileAfterItIsFound(f);
			}

			public void onFileNotFound(FileToFind f) {
				showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
				updateAudioToolbar(AudioState.PAUSED);
				// continue with any processing that is still required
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
				// FCBH streams without a download URL first fetch one. On failure, a toast is
				// shown and the toolbar is paused, and the task listener is not called.
				if (f.getSource().getType() == AudioSourceType.FCBH && !f.getAudioFileInfo().hasDownloadUrl()) {
					// fetch the required FCBH Url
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
					BookCollection bookCollection = getBookCollectionForPane1();
					BookChapter bookChapter = getBookChapterForAudio();
					AudioDownloadItem downloadItem = new AudioDownloadItem(bookCollection, bookChapter.getBook(),
							pli.getAudioInfo().getChapterNumber(), f.getAudioFileInfo());
					downloadItem.setFileToFind(f);
					MediaFileManager mediaManager = getMediaFileManager();
					mediaManager.fetchDownloadFilePathFromFCBH(downloadItem, listener);
				} else {
					onFileFound(f);
				}
			}
		};

		// The toolbar shows PREPARING before the search. The FileToFind carries the playlist item
		// and listener, so the callbacks get them back from f.
		updateAudioToolbar(AudioState.PREPARING);
		AudioSource audioSource = getAudioSource(pli.getAudioFileInfo());
		ReaderFileToFind file = new ReaderFileToFind(getCurrentBook(), audioSource, pli.getAudioFileInfo(), pli);
		file.setTaskCompletedListener(taskListener);
		findAudioDataSource(file, searchListener);
	}

	/**
	 * A null file is ignored. When the item has no player, one is created and stored on it, so
	 * later preparations reuse it. Preparation finishes asynchronously in the prepared listener.
	 * On IO_ERROR only the toolbar is paused, and this method does not call the task listener.
	 */
	private void processAudioFileAfterItIsFound(FileToFind f) {
		if (f != null) {
			removeProgressDialog();
			Log.d("AB-Audio", "Find file #" + f.getIndex() + ": onFileFound");
			final ReaderFileToFind fileToFind = (ReaderFileToFind) f;
			AudioPlaylistItem pli = fileToFind.getPlaylistItem();
			if (pli != null) {
				AppMediaPlayer player = pli.getPlayer();
				if (player == null) {
					player = createAppMediaPlayer();
					pli.setPlayer(player);
				}
				// Set before the data source is prepared, so the callback is in place when
				// preparation completes.
				player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(AppMediaPlayer player) {
						Log.d("AB-Audio", "Find file #" + f.getIndex() + ": Audio file prepared");
						doAfterPreparingAudioFile(fileToFind, player);
					}
				});
				updatePlayerContentTitleAndText(player);
				AudioPrepareResult result = prepareAudioDataSource(pli.getAudioFileInfo(), player);
				if (result == AudioPrepareResult.IO_ERROR) {
					updateAudioToolbar(AudioState.PAUSED);
				}
				// note: if not an error we need to wait until the player has prepared the
				// audio file before processing it any further.
				// continued in doAfterPreparingAudioFile
			} else {
				// continue with any processing that is still required
				if (f.hasTaskCompletedListener()) {
					f.getTaskCompletedListener().onTaskCompleted();
				}
			}
		}

	}

	/**
	 * The title is the book name plus the chapter number, for example "Name 3". With no book it
	 * becomes " 3". The text is the first text of the collection name, or empty.
	 */
	private void updatePlayerContentTitleAndText(AppMediaPlayer player) {
		if (player != null) {
			Book book = getCurrentBook();
			Chapter chapter = getCurrentChapterOrIntroduction();
			BookCollection bookCollection = getLibrary().getCurrentBookCollection();

			String title = (book != null ? book.getName() : "");
			if (chapter != null) {
				title += " " + chapter.getChapterNumberAsString();
			}
			player.setContentTitle(title);

			String text = (bookCollection != null ? bookCollection.getName().getFirstText() : "");
			player.setContentText(text);
		}
	}

	/**
	 * Every prepared item records its duration, which the seek bar adds up, and gets the
	 * configured speed. Seeking, silence padding and the start-verse jump apply only to the
	 * current item. The task listener is called at the end whenever the item is non-null.
	 */
	private void doAfterPreparingAudioFile(ReaderFileToFind fileToFind, AppMediaPlayer player) {
		AudioPlaylistItem pli = fileToFind.getPlaylistItem();
		if (pli != null) {
			pli.updatePlayerDuration();
			player.setSpeed(getPlayerSpeed());
			if (pli == getAudioPlayers().getCurrentPlaylistItem()) {
				BookChapter bookChapter = getBookChapterForAudio();
				AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
				if (audioInfo != null) {
					// - if the audio seek bar is shown and has a position > 0, then seek to it
					// - otherwise seek to playing position based on the current timing
					seekToRequiredPlayerPosition(bookChapter, audioInfo, player);
					// add silence if the audio is shorter than the required duration
					addSilentAudioIfRequired(audioInfo, player);
					// if we can start playing from the attached verse do it
					if (StringUtils.isNotBlank(mStartPlayingFromVerse)) {
						// check if we have timings for the verse we are supposed to start playing from
						Timing timing = audioInfo.getTimings().getTimingFromLabel(mStartPlayingFromVerse);
						// An unknown verse label keeps the position already chosen, but the label
						// is still cleared below.
						if (timing != null) {
							// clear any existing verse highlight
							clearCurrentHighlighting();

							// Seek to the start position of the verse and highlight it
							moveToAndHighlight(getPlayer(), timing);
						}
						// clear the verse label so we don't come in again to start playing from the specified verse
						mStartPlayingFromVerse = null;
					}
				}
			}
			if (fileToFind.hasTaskCompletedListener()) {
				fileToFind.getTaskCompletedListener().onTaskCompleted();
			}
		}
	}
	
	/**
	 * Read from the "audio-speed" feature on each preparation, so a changed setting applies to the
	 * next prepared file.
	 */
	private float getPlayerSpeed() {
		return getConfig().getFeatures().getFloatValue("audio-speed");
	}

	@SuppressLint("NewApi")
	private void prepareNextPlaylistItem(TaskCompletedListener taskListener) {
		final AudioPlayers players = getAudioPlayers();
		final AudioPlaylistItem nextPli = players.getNextPlaylistItem();
		if (nextPli != null) {
			TaskCompletedListener listener = new TaskCompletedListener() {
				@Override
				public void onTaskCompleted() {
					// Linking happens only after the next item is prepared, so the current player
					// is handed a prepared successor.
					assignNextPlayer(players, nextPli);
					if (taskListener != null) {
						taskListener.onTaskCompleted();
					}
				}
			};
			preparePlaylistItem(nextPli, listener);
		} else if (taskListener != null) {
			taskListener.onTaskCompleted();
		}
	}

	/**
	 * Gapless chaining is done only for default media players, and the item is then marked as
	 * having a next player. Any exception is logged and swallowed, so the preparation chain still
	 * continues.
	 */
	private void assignNextPlayer(AudioPlayers players, AudioPlaylistItem nextPli) {
		AudioPlaylistItem currentPli = players.getCurrentPlaylistItem();
		if (currentPli != null) {
			try {
				if (currentPli.getPlayer().isDefaultMediaPlayer()) {
					currentPli.getPlayer().getMediaPlayer().setNextMediaPlayer(nextPli.getPlayer().getMediaPlayer());
					currentPli.setHasNextPlayer(true);
				}
			} catch (Exception e) {
				Log.e("Audio", "Failed to set next audio player");
			}
		}
	}

	/**
	 * Re-runs initialisation after the grant without starting playback.
	 */
	public void onStoragePermissionGrantedForAudio() {
		showAndInitialisePlayer(false);
	}

	/**
	 * Forwards to the current chapter in both panes; a null fragment is skipped.
	 */
	public void onStoragePermissionGrantedForVideo() {
		ChapterFragment fragment;

		fragment = getCurrentChapterFragmentInPager1();
		if (fragment != null) {
			fragment.onStoragePermissionGrantedForVideo();
		}
		fragment = getCurrentChapterFragmentInPager2();
		if (fragment != null) {
			fragment.onStoragePermissionGrantedForVideo();
		}
	}
	
	/**
	 * Runs only when analytics is enabled and the player has a tracker. It attaches play and
	 * duration events. damId falls back to the file's own value when the source gives a blank one.
	 * access is "server" when streaming is selected, otherwise "local".
	 */
	private void trackAudioEvents(AudioPlaylistItem pli) {
		AppMediaPlayer player = pli.getPlayer();
		if (getConfig().getAnalytics().isEnabled() && player.hasTracker()) {
			AppLibrary library = getLibrary();
			Book book = library.getCurrentBook();
			BookCollection bookCollection = library.getBookCollectionFromBook(book);
			AudioFileInfo audioFileInfo = pli.getAudioFileInfo();
			if (bookCollection != null && audioFileInfo != null) {
				String bookCollectionId = bookCollection.getId();
				Chapter chapter = getCurrentChapterOrIntroduction();
				AudioSource audioSource = getAudioSource(audioFileInfo);
				String damId = (audioSource != null ? audioSource.getDamId() : "");
				if (StringUtils.isBlank(damId)) {
					// fall back to the dam id of the audio file
					damId = audioFileInfo.getDamId();
				}
				String access = (getAppDefinition().isAudioStreamingSelected(audioSource) ? "server" : "local");
				String bookName = (book.hasAbbrevName() ? book.getAbbrevName() : book.getName());
				AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
				audioPlayEvent
					.withAttribute("damId", damId)
					.withAttribute("access", access)
					.withAttribute("bookCol", bookCollectionId)
					.withAttribute("bookId", book.getBookId())
					.withAttribute("bookAbbrev", bookName)
					.withAttribute("chapter", chapter.getChapterNumberAsString());
				AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
				audioDurationEvent
					.withAttribute("damId", damId)
					.withAttribute("bookCol", bookCollectionId)
					.withAttribute("bookId", book.getBookId())
					.withAttribute("bookAbbrev", bookName)
					.withAttribute("chapter", chapter.getChapterNumberAsString());
				player.getTracker()
					.withAudioPlayEvent(audioPlayEvent)
					.withAudioDurationEvent(audioDurationEvent);
			}
		}		
	}

	/**
	 * A visible, non-zero seek bar takes precedence over the timing-based position.
	 */
	private void seekToRequiredPlayerPosition(BookChapter bookChapter, AudioInfo audioInfo, AppMediaPlayer player) {
		if (isAudioSeekBarToBeShown(bookChapter) && !isAudioSeekBarAtZero()) {
			// seek to seekbar position if it is not zero
			seekToPlayerPositionBasedOnSeekBarPosition(mAudioSeekBar.getProgress());
		} else {
			// seek to position based on timing
			seekToPlayerPositionBasedOnCurrentTiming(bookChapter, audioInfo, player);
		}
	}

	/**
	 * Pads short audio with silence. For example, a required 60000 against a player duration of
	 * 52000 appends a silent item of 8000 in the same units. Auto duration, or audio that is
	 * already long enough, adds nothing.
	 */
	private void addSilentAudioIfRequired(AudioInfo audioInfo, AppMediaPlayer player) {
		if (audioInfo != null && !audioInfo.isDurationAuto()) {
			AppMediaPlayer silentPlayer;
			long currentDuration = player.getDuration();
			long silenceDuration = audioInfo.getDuration() - currentDuration;
			if (silenceDuration > 0) {
				silentPlayer = createSilentPlayer(silenceDuration);
				AudioPlaylistItem newItem = addAudioPlayerToPlaylist(silentPlayer);
				newItem.setRequiredDuration(silenceDuration);
				newItem.setSilent(true);
			}
		}
	}

	/**
	 * A missing seek bar counts as being at zero.
	 */
	private boolean isAudioSeekBarAtZero() {
		return mAudioSeekBar == null || mAudioSeekBar.getProgress() == 0;
	}

	/**
	 * Skipped when there is no seek bar, no book, or the toolbar state is OFF. Landscape story
	 * books use their own update.
	 */
	private void updateAudioSeekBar() {
		BookChapter bookChapter = getBookChapterForAudio();

		Book book = bookChapter.getBook();
		AudioPlayers players = getAudioPlayers();
		AudioState audioState = (players != null ? players.getToolbarState() : AudioState.OFF);
		if (mAudioSeekBar != null && book != null && audioState != AudioState.OFF) {
			if (isScreenLandscape() && Book.isStoryBook(book)) {
				updateSeekBarForPictureStoryBook(bookChapter);
			} else {
				updateSeekBarForChapter(bookChapter);
			}
		}
	}
	/**
	 * Position runs over the whole playlist. For a silent item with a required duration of 8000, a
	 * player duration of 10000 and a current position of 3000, the position is 8000 - 7000 = 1000.
	 * Earlier items' durations are then added, so a first item of 52000 gives 53000. An item that
	 * is not prepared counts from 0.
	 */
	private void updateSeekBarForChapter(BookChapter bookChapter) {
		if (mAudioSeekBarContainer != null) {
			if (isAudioSeekBarToBeShown(bookChapter)) {
				long currentPosition = 0;
				AudioPlayers players = getAudioPlayers();
				AudioPlaylistItem pli = players.getCurrentPlaylistItem();
				if (pli != null) {
					AppMediaPlayer player = pli.getPlayer();
					if (player != null && player.isPrepared()) {
						// use the player's current position
						if (pli.isSilent()) {
							currentPosition = pli.getRequiredDuration() - (player.getDuration() - player.getCurrentPosition());
						} else {
						currentPosition = player.getCurrentPosition();
						}
					}
					// increase the player's current position by the durations of previous playlist items
					for (int index = 0; index < players.getPlaylistIndex(); index++) {
						currentPosition += players.getPlaylist().get(index).getPlayerDuration();
					}
				}
				long totalDuration = getAudioDuration(bookChapter.getChapter());
				double percentDone = (totalDuration > 0 ? (double)currentPosition / totalDuration : 0);
				// Scales the fraction to the bar. For example, max 1000, total 60000 and position
				// 30000 give 500; a total of zero gives 0.
				int progress = (int) (mAudioSeekBar.getMax() * percentDone);
				mAudioSeekBarContainer.setVisibility(View.VISIBLE);
				mAudioSeekBar.setProgress(progress);
				updateAudioSeekBarCurrentPositionLabel(currentPosition);
				if (mAudioSeekBarLabelAfter != null) {
					String totalStr = getMinutesSecondsString(totalDuration);
					mAudioSeekBarLabelAfter.setText(totalStr);
				}
			} else {
				// hide seekbar layout
				mAudioSeekBarContainer.setVisibility(View.GONE);
			}
		}
	}

}
