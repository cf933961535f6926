/*
 * Drives audio playback for the book view, which moves through a playlist of audio items and
 * decides at the end of each page whether to repeat, go on or stop. As each file completes,
 * audioFileCompleted advances the playlist. At the end of a page it either repeats, moves to the
 * next chapter or book, or shows the toolbar as paused. A MediaObserver thread polls on a short
 * interval and posts numbered messages to a main-looper handler, which updates phrase
 * highlighting, the top image and the seek bar. The audio and top title toolbars slide in and out
 * with translate animations, tracked by mAudioToolbarOffScreen. Audio focus is requested when
 * observing starts (if the config feature is set) and abandoned when it stops, so focus loss
 * pauses playback only while observing.
 */
package org.renvaren.app.android.scripture.fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
		AudioManager.OnAudioFocusChangeListener {

	private CustomSeekBar mAudioSeekBar;

	private LinearLayout mAudioToolbar;
	private LinearLayout mTopTitleToolbar;

	private LinearLayout mAudioSeekBarContainer;

	private MediaObserver mObserver = null;

	/**
	 * Last timing highlighted. It is compared by reference, so the highlight is redrawn only when
	 * getCurrentTiming returns a different Timing object, and it is reset to null when no timing
	 * matches the position.
	 */
	private Timing mCurrentTiming = null;
	/**
	 * Id of the last highlighted audio file element when a chapter has audio files but no timings;
	 * null makes the first comparison count as a change.
	 */
	private String mCurrentElementId = null;

	private boolean mSwipeBetweenBooks = false;
	/**
	 * True once the audio toolbar has been slid off screen. Because the fill-after animation
	 * leaves its visibility VISIBLE, this flag is the only record that it is out of view.
	 */
	private boolean mAudioToolbarOffScreen = false;
	/**
	 * Selection whose last verse ends playback in REPEAT_SELECTION mode; when null, the
	 * end-of-selection check in updatePhraseHighlighting is skipped.
	 */
	private SelectedTextItems mSelectedTextItemsForAudioRepeat;

	/**
	 * Slides the audio toolbar down by its own height over 1500 ms, starting after delayMs. It
	 * does nothing if the toolbar is already off screen, so repeated calls do not restart the
	 * slide.
	 */
	private void slideOutAudioToolbarIfVisible(int delayMs) {
		// Only slide out if the toolbar has been created and is visible
		if (mAudioSeekBar != null && hasAudioToolbar() && isAudioToolbarVisible()) {
			TranslateAnimation animBottom = new TranslateAnimation(0, 0, 0,
					mAudioToolbar.getHeight());
			animBottom.setDuration(1500);
			animBottom.setStartOffset(delayMs);
			// Fill-after keeps the toolbar at its end position once the animation ends; without it
			// the view would jump back into place.
			animBottom.setFillAfter(true);
			animBottom.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// If top title toolbar is showing we slide it out at the same time
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				TranslateAnimation animTop = new TranslateAnimation(0, 0, 0,
						-mTopTitleToolbar.getHeight());
				animTop.setDuration(1500);
				animTop.setStartOffset(delayMs);
				animTop.setFillAfter(true);
				// Clearing first cancels any slide still running on the view before the new one
				// starts.
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.startAnimation(animTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(animBottom);
			mAudioToolbarOffScreen = true;
		}
	}

	/**
	 * Slides the toolbars back over 500 ms. While audio is playing, the same set also slides them
	 * out again: that step starts at 500 + 2000 = 2500 ms (two seconds after arriving), lasts 1500
	 * ms, and ends at 4000 ms.
	 */
	public void slideInAudioToolbar() {
		// Only slide in if the toolbar has been created and is off screen
		if (mAudioSeekBar != null && mAudioToolbar != null && mAudioToolbarOffScreen) {
			mAudioToolbar.setVisibility(View.VISIBLE);
			boolean slideOutAgain = (getAudioPlayers().getAudioPlayerState() == AudioState.PLAYING);

			// Passing true makes both translations in the set share one interpolator.
			AnimationSet asBottom = new AnimationSet(true);
			TranslateAnimation animBottom1 = new TranslateAnimation(0, 0, mAudioToolbar.getHeight(),
					0);
			animBottom1.setDuration(500);
			asBottom.addAnimation(animBottom1);
			if (slideOutAgain) {
				TranslateAnimation animBottom2 = new TranslateAnimation(0, 0, 0,
						mAudioToolbar.getHeight());
				animBottom2.setDuration(1500);
				animBottom2.setStartOffset(500 + 2000);
				asBottom.addAnimation(animBottom2);
			}
			asBottom.setFillAfter(true);

			// If top title toolbar is used we slide it in at the same time
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				AnimationSet asTop = new AnimationSet(true);
				TranslateAnimation animTop1 = new TranslateAnimation(0, 0,
						-mTopTitleToolbar.getHeight(), 0);
				animTop1.setDuration(500);
				asTop.addAnimation(animTop1);
				if (slideOutAgain) {
					TranslateAnimation animTop2 = new TranslateAnimation(0, 0, 0,
							-mTopTitleToolbar.getHeight());
					animTop2.setDuration(1500);
					animTop2.setStartOffset(500 + 2000);
					asTop.addAnimation(animTop2);
				}
				asTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.setVisibility(View.VISIBLE);
				mTopTitleToolbar.startAnimation(asTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(asBottom);
			// Records the state after the whole set has run: off screen again if it will slide
			// back out, on screen otherwise.
			mAudioToolbarOffScreen = slideOutAgain;
		}
	}

	private void setButtonVisibility(ImageButton button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An overlaid toolbar is refreshed rather than hidden. Otherwise it is removed from layout,
	 * and the bottom shadow is hidden if nothing else remains.
	 */
	public void hideAudioToolbar() {
		if (mAudioToolbar != null) {
			if (isAudioToolbarOverlaid()) {
				updateAudioToolbar();
			} else {
				mAudioToolbar.setVisibility(View.GONE);
				hideBottomToolbarShadowIfNoToolbarsVisible();
			}
		}
	}

	/**
	 * Returns false when there is no audio toolbar. An overlaid toolbar counts as visible only
	 * when it is VISIBLE and not slid off screen.
	 */
	public boolean isAudioToolbarVisible() {
		boolean result = false;
		if (hasAudioToolbar()) {
			result = (mAudioToolbar.getVisibility() == View.VISIBLE);
			if (result && isAudioToolbarOverlaid()) {
				result = !mAudioToolbarOffScreen;
			}
		}
		return result;
	}

	/**
	 * Requests music-stream focus only when the config has the phone-call pause feature. A call
	 * then triggers onAudioFocusChange; without the feature no focus is held.
	 */
	private void startListeningForPhoneCall() {
		Config config = getConfig();
		if (config != null) {
			boolean pauseAudio = config.hasFeature("audio-pause-on-phone-call");
			if (pauseAudio) {
				AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		}
	}

	/**
	 * Runs whether or not the feature is set. It is skipped when the fragment has no activity.
	 */
	private void stopListeningForPhoneCall() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}
	}

	/**
	 * Both transient and permanent loss pause playback. Other changes, including regaining focus,
	 * are ignored, so playback does not resume by itself.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: pause playback
				pausePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: pause playback
				pausePlayer();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs when the current playlist item finishes. It adds that item's duration to the total
	 * played and advances the index. The running total then becomes the position offset for the
	 * next item, so timings stay page-relative. For example, items of 3000 ms and 4500 ms give the
	 * second item an offset of 3000 and the third an offset of 7500.
	 */
	private void audioFileCompleted() {
		AudioPlayers players = getAudioPlayers();
		AudioPlaylistItem currentPli = players.getCurrentPlaylistItem();
		if (currentPli != null) {
			// Update current total played length with current item and move to next item
			players.setTotalPlayed(players.getTotalPlayed() + currentPli.getPlayerDuration());
		}
		players.incPlaylistIndex();
		boolean continuePlayingThisPage = players.hasCurrentPlaylistItem();
		if (continuePlayingThisPage) {
			long alreadyPlayed = players.getTotalPlayed();
			players.setPlayerPositionOffset(alreadyPlayed);
			AudioPlaylistItem pli = players.getCurrentPlaylistItem();
			// A silent item gets its own playback path. If the finished item had no next player,
			// the new item is prepared and started in the callback. Otherwise only the item after
			// it is prepared ahead.
			if (pli.isSilent()) {
				playAdditionalSilentAudio(pli);
			} else if (currentPli != null && !currentPli.hasNextPlayer()) {
				TaskCompletedListener taskListener = new TaskCompletedListener() {
					@Override
					public void onTaskCompleted() {
						AudioPlayers players = getAudioPlayers();
						AudioPlaylistItem currentPli = players.getCurrentPlaylistItem();
						if (currentPli.isPrepared()) {
							startPlayer(currentPli);
						}
						prepareNextPlaylistItem(null);
					}
				};
				preparePlaylistItem(pli, taskListener);
			} else {
				prepareNextPlaylistItem(null);
			}
		} else {
			// Background audio on the last chapter is faded out first. The fade calls this method
			// again once the background player has stopped; the branch then fails its playing
			// check, and the repeat handling below runs.
			if (isLastChapterInCurrentBook() && isBackgroundPlayerPlaying()) {
				fadeOutBackgroundAudio(2000);
			} else {
				AudioRepeatMode repeatMode = getAudioRepeatMode();
				boolean keepPlaying = false;
				stopMediaObserver();
				clearSubtitlesTextView();

				// Inside a reading plan, "continue to next page" becomes "stop at end of page"
				// when the reference has no chapter range or the current chapter is its last
				// chapter. A missing current chapter counts as 0.
				if (getLibrary().isInPlan()) {
					PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
					PlanItem planItem = planInfo.getPlanItem();
					if (planItem.hasReference()) {
						Reference ref = planItem.getReference();
						int currentChapter = (getLibrary().getCurrentChapter() != null) ?
								getLibrary().getCurrentChapter().getChapterNumber() : 0;
						if ((!ref.hasChapterRange() || ref.getToChapter() == currentChapter) &&
								repeatMode == AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
							repeatMode = AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
						}
					}
				}

				// REPEAT_PAGE restarts the page from the top, and REPEAT_SELECTION schedules a
				// replay. The continue mode moves to the next book or chapter when allowed;
				// otherwise nothing starts and the toolbar shows paused.
				switch (repeatMode) {
					case REPEAT_PAGE:
						stopBackgroundPlayer();
						scrollToTopOfPage(false);
						showAndInitialisePlayer(true);
						break;
					case REPEAT_SELECTION:
						repeatAudioSelectionAfterDelay();
						break;
					case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
						// On the last chapter, the player only moves on when swiping between books
						// is on and the audio-goto-next-book feature is set. Otherwise the
						// background player is stopped and playback ends.
						if (isLastChapterInCurrentBook()) {
							stopBackgroundPlayer();
							if (isSwipeBetweenBooks()) {
								boolean gotoNext = hasFeature("audio-goto-next-book");
								if (gotoNext) {
									gotoNextBook(true);
									keepPlaying = true;
								}
							}
						} else {
							boolean gotoNext = getLibrary().isAudioGotoNextChapter(getBook());

							if (gotoNext) {
								gotoNextChapter(true, true);
								keepPlaying = true;
							}
						}
						break;
					default:
						break;
				}

				// If not continuing to play, show the toolbar as paused
				if (!keepPlaying) updateAudioToolbar(AudioState.PAUSED);
			}
		}
	}

	private void scrollToTopOfPage(boolean isScrollSmooth) {
		ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
		if (chapterFragment != null) {
			chapterFragment.scrollToTopOfPage(isScrollSmooth);
		}
	}

	/**
	 * Plays only the tail of a silent file. For example, with a 10000 ms file and 3000 ms
	 * required, it seeks to 7000, and the offset drops by 7000, so position plus offset still
	 * equals the total played before this item.
	 */
	private void playAdditionalSilentAudio(AudioPlaylistItem pli) {
		// Plays only the required length from the end of a silent audio file
		AppMediaPlayer player = pli.getPlayer();
		updateAudioPlayerCompletionListener(player);
		player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(AppMediaPlayer player) {
				AudioPlayers players = getAudioPlayers();
				AudioPlaylistItem pli = players.getCurrentPlaylistItem();
				pli.updatePlayerDuration();
				long fileLengthMs = player.getDuration();
				long requiredPlaybackTime = pli.getRequiredDuration();
				// A required duration at or above the file length gives 0, so the file plays from
				// its start with no seek.
				long filePos = Math.max(0, fileLengthMs - requiredPlaybackTime);
				if (filePos > 0 && filePos < fileLengthMs) {
					seekToPositionInPlayer(pli.getPlayer(), filePos);
					// Adjust current position offset so it is correct for next player audio in the playlist
					players.setPlayerPositionOffset(players.getPlayerPositionOffset() - filePos);
				}
				getPlayer().start();
			}
		});
		// Preparation is asynchronous and start happens in onPrepared. A failure here is only
		// logged, and the item does not start.
		try {
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("Audio", "Failed to prepare silent audio");
		}
	}

	private void backgroundAudioFileCompleted() {
	}

	/**
	 * A daemon timer lowers the background volume one step per tick, posted to the main thread.
	 * The tick is duration divided by the current volume; for example, 2000 ms at volume 10 ticks
	 * every 200 ms.
	 */
	private void fadeOutBackgroundAudio(int fadeDurationMs) {
		final Timer timer = new Timer(true);
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				AudioPlayers players = getAudioPlayers();
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(players::decBackgroundVolume);
				// The volume is read on the timer thread right after posting the decrement, so it
				// may not yet reflect that step.
				if (players.getBackgroundVolume() == 0) {
					timer.cancel();
					timer.purge();
					// Stops the background player, then reruns completion handling 100 ms later to
					// finish the page.
					handler.post(() -> stopBackgroundPlayer());
					// Short delay after stopping the background player
					handler.postDelayed(() -> audioFileCompleted(), 100);
				}
			}
		};
		int delay = (fadeDurationMs / getAudioPlayers().getBackgroundVolume());
		timer.schedule(timerTask, delay, delay);
	}

	private boolean isBackgroundPlayerPlaying() {
		boolean result = false;
		AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
		if (backgroundPlayer != null) {
			if (AudioPlayers.isPlaying(backgroundPlayer)) {
				result = true;
			}
		}
		return result;
	}

	private boolean isLastChapterInCurrentBook() {
		// Determine if we are at the end of a book
		Chapter currentChapter = getCurrentChapterOrIntroduction();
		return getLibrary().isLastChapterInBook(getBook(), currentChapter);
	}

	private boolean isSwipeBetweenBooks() {
		return mSwipeBetweenBooks;
	}

	/**
	 * Returns the next BookChapter, or null when there is none. Its chapter is set to null when
	 * the move was refused: it crossed into another book without the book-swipe feature, or it had
	 * no audio while requireAudio was set. The player is initialised only for chapters with audio.
	 */
	private BookChapter gotoNextChapter(boolean startAudio, boolean requireAudio) {
		BookChapter nextBookChapter = getNextChapter();
		if (nextBookChapter != null) {
			Chapter nextChapter = nextBookChapter.getChapter();
			// Books are compared by reference, so only the same Book object counts as the current
			// book.
			if (nextBookChapter.getBook() != getBook() && !hasFeature("book-swipe-between-books")) {
				nextChapter = null;
			}
			if (nextChapter != null) {
				if (!nextChapter.hasAudio() && requireAudio) {
					nextChapter = null;
				} else {
					getLibrary().setCurrentBook(nextBookChapter.getBook());
					setCurrentChapter(nextChapter);
					moveToCurrentChapter(true);
					// Only initialise the player if the chapter has audio
					if (nextChapter.hasAudio()) {
						showAndInitialisePlayer(startAudio);
					}
				}
			}
			nextBookChapter.setChapter(nextChapter);
		}
		return nextBookChapter;
	}

	/**
	 * Moves only when the next book's first chapter has audio; otherwise the current book stays.
	 * The chapter list is refreshed for that book before it is read.
	 */
	private void gotoNextBook(boolean startAudio) {
		BookCollection bc = getLibrary().getBookCollectionFromBook(getBook());
		Book book = bc.getNextBook(getBook());
		if (book != null) {
			getLibrary().updateCurrentChapterList(book);
			List<Chapter> chapters = getChapterListForBook(book);
			if (chapters != null && !chapters.isEmpty()) {
				Chapter nextChapter = chapters.get(0);
				if (nextChapter.hasAudio()) {
					getLibrary().setCurrentBook(book);
					setCurrentChapter(nextChapter);
					moveToCurrentChapter(true);
					showAndInitialisePlayer(startAudio);
				}
			}
		}
	}

	/**
	 * Mirrors gotoNextChapter in the backward direction, and loads the chapter's data before
	 * checking it for audio.
	 */
	private BookChapter gotoPreviousChapter(boolean startAudio, boolean requireAudio) {
		BookChapter prevBookChapter = getPreviousChapter();
		if (prevBookChapter != null) {
			Chapter prevChapter = prevBookChapter.getChapter();
			if (prevBookChapter.getBook() != getBook() && !hasFeature("book-swipe-between-books")) {
				prevChapter = null;
			}
			if (prevChapter != null) {
				getDataManager().loadChapterIfNotAlready(prevBookChapter);
				if (!prevChapter.hasAudio() && requireAudio) {
					prevChapter = null;
				} else {
					getLibrary().setCurrentBook(prevBookChapter.getBook());
					setCurrentChapter(prevChapter);
					moveToCurrentChapter(true);
					// Only initialise the player if the chapter has audio
					if (prevChapter.hasAudio()) {
						showAndInitialisePlayer(startAudio);
					}
				}
			}
			prevBookChapter.setChapter(prevChapter);
		}
		return prevBookChapter;
	}

	/**
	 * Looks up the next chapter within the first pane's collection and loads its content, so its
	 * audio data is ready before callers inspect it.
	 */
	private BookChapter getNextChapter() {
		// Get next chapter of current book
		BookChapter nextBookChapter = null;
		Chapter currentChapter = getCurrentChapterOrIntroduction();

		nextBookChapter = getLibrary().getNextChapter(getBookCollectionForPane1(), getBook(), currentChapter);
		if (nextBookChapter != null) {
			getDataManager().loadChapterIfNotAlready(nextBookChapter);
		}
		return nextBookChapter;
	}

	private BookChapter getPreviousChapter() {
		// Get previous chapter of current book
		BookChapter prevBookChapter = null;
		Chapter currentChapter = getCurrentChapterOrIntroduction();

		prevBookChapter = getLibrary().getPreviousChapter(getBookCollectionForPane1(), getBook(), currentChapter);
		if (prevBookChapter != null) {
			getDataManager().loadChapterIfNotAlready(prevBookChapter);
		}
		return prevBookChapter;
	}

	/**
	 * Keeps the screen on, takes audio focus and starts a fresh observer thread on each call,
	 * replacing the reference in mObserver.
	 */
	public void startMediaObserver() {
		if (getLayout() != null) {
			getLayout().setKeepScreenOn(true);
		}
		startListeningForPhoneCall();
		mObserver = new MediaObserver();
		new Thread(mObserver).start();
	}

	/**
	 * The observer thread exits after its current sleep ends, once the stop flag is seen.
	 */
	private void stopMediaObserver() {
		if (getLayout() != null) {
			getLayout().setKeepScreenOn(false);
		}
		stopListeningForPhoneCall();
		if (mObserver != null) {
			mObserver.stop();
		}
	}

	/**
	 * Runs the observer's updates on the main thread. Message 0 updates highlighting, 1 refreshes
	 * the top image, and 2 updates the seek bar.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					updatePhraseHighlighting();
					break;
				case 1:
					refreshTopImage();
					break;
				case 2:
					updateAudioSeekBar();
					break;
			}
		}
	};

	private class MediaObserver implements Runnable {
		private final AtomicBoolean mStop = new AtomicBoolean(false);

		public void stop() {
			mStop.set(true);
		}

		@Override
		public void run() {
			// The loop waits 50 ms per pass, or 20 ms in REPEAT_SELECTION so the end of a
			// selection is caught sooner. The seek bar updates every pass; highlighting and the
			// image update every fourth pass (every 200 ms, or every 80 ms).
			int count = 0;
			int waitMs = 50;
			if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
				waitMs = 20;
			}
			// Image motion and seek bar visibility are read once at start, so later changes are
			// not seen until the observer is restarted.
			boolean hasKenBurnsImage = false;
			BookChapter bookChapter = getBookChapterForAudio();
			Chapter chapter = bookChapter.getChapter();
			if (chapter != null && chapter.hasImageMotion()) {
				hasKenBurnsImage = (chapter.getImageMotion().getMotionType() != ImageMotionType.NONE);
			}
			boolean hasAudioSeekBar = ((mAudioSeekBarContainer != null) && (mAudioSeekBarContainer.getVisibility() == View.VISIBLE));
			while (!mStop.get()) {
				if (count == 0) {
					// Update highlighted phrase every 4th time around
					myHandler.sendEmptyMessage(0);
					if (hasKenBurnsImage) {
						// Refresh top image every 4th time around
						myHandler.sendEmptyMessage(1);
					}
				}
				if (hasAudioSeekBar) {
					myHandler.sendEmptyMessage(2);
				}
				try {
					Thread.sleep(waitMs);
				} catch (InterruptedException e) {
				}
				if (++count == 4) {
					count = 0;
				}
			}
		}
	}

	/**
	 * Runs only while the player is playing. The page-relative position is the player position
	 * plus the offset; for example, 1200 ms into an item with offset 3000 looks up the timing at
	 * 4200.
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
					long pos = player.getCurrentPosition() + getAudioPlayers().getPlayerPositionOffset();
					Timing timing = audioInfo.getTimings().getCurrentTiming((int) pos);
					if (timing != null) {
						if (timing != mCurrentTiming) {
							clearCurrentHighlighting();
							boolean pauseAudio = false;
							// In selection repeat, a timing whose verse is past the selection's
							// last verse pauses playback, clears subtitles and schedules the
							// repeat.
							if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION && mSelectedTextItemsForAudioRepeat != null) {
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
							// In a plan whose reference has verses, playback pauses once the
							// timing's verse passes the reference's last verse.
							if (getLibrary().isInPlan()) {
								PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
								PlanItem planItem = planInfo.getPlanItem();
								Reference ref = planItem.getReference();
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
							// When paused here, subtitles and highlighting are not updated, and
							// mCurrentTiming keeps its old value.
							if (!pauseAudio) {
								updateSubtitlesTextView(book, chapter, audioInfo, timing);
								// In a single-file story book, the timing gives the page. The same
								// page is highlighted; a different page is scrolled to if going to
								// the next page is allowed, otherwise playback pauses.
								if (book.isSingleAudioFileStoryBook()) {
									int pageNum = timing.getStoryBookPageNumber();
									if (pageNum == chapter.getChapterNumber()) {
										// On the same page
										highlightElement(timing, 1);
									} else {
										if (getLibrary().isAudioGotoNextPage(book)) {
											scrollToDifferentStoryBookPage(player, book, pageNum);
										} else {
											player.pause();
										}
									}
								} else {
									highlightElement(timing, 1);
								}
								mCurrentTiming = timing;
							}
						}
					} else {
						// No timing covers the position, for example in a gap, so the highlight is
						// cleared.
						clearCurrentHighlighting();
						mCurrentTiming = null;
					}
				} else if (audioInfo.hasAudioFiles()) {
					AudioPlaylistItem pli = getAudioPlayers().getCurrentPlaylistItem();
					if (pli != null) {
						String elementId = (pli.hasAudioFileInfo()) ? pli.getAudioFileInfo().getId() : "";
						boolean isChanging = (mCurrentElementId == null || !mCurrentElementId.equals(elementId));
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

}
