/*
 * Drives chapter audio playback on screen. It shows, hides and slides the audio toolbar, picks
 * which skip buttons apply, and walks a playlist of audio items as each file ends. When the last
 * item ends, it moves to the next chapter or book according to the repeat mode and any reading
 * plan. startMediaObserver launches a background MediaObserver thread that posts numbered messages
 * to a main-looper handler to refresh highlighting, the top image and the seek bar. The start and
 * stop observer calls also request and abandon audio focus and toggle keep-screen-on.
 * mAudioToolbarOffScreen is shared state between the slide-out, slide-in and visibility methods.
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
import android.widget.SeekBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;

/**
 * Implements AudioManager.OnAudioFocusChangeListener so the fragment itself can be passed to
 * requestAudioFocus and abandonAudioFocus.
 */
public class BookFragment extends BaseFragment
		implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
	private LinearLayout mAudioToolbar;
	private LinearLayout mTopTitleToolbar;
	private AppCompatImageButton btnStart;
	private AppCompatImageButton btnEnd;
	private AppCompatImageButton btnForward;
	private AppCompatImageButton btnBack;
	private AppCompatImageButton btnForward10;
	private AppCompatImageButton btnBack10;
	private LinearLayout mAudioSeekBarContainer;
	private SeekBar mAudioSeekBar;
	/**
	 * Holds the observer from the latest startMediaObserver call, and stopMediaObserver signals
	 * only this one.
	 */
	private MediaObserver mObserver = null;
	/**
	 * Read by isSwipeBetweenBooks when audio ends on a book's last chapter; while false,
	 * continuing to the next page never advances into the next book.
	 */
	private boolean mSwipeBetweenBooks = false;
	/**
	 * True when the toolbar has been animated below the screen. Its View visibility stays VISIBLE
	 * because fillAfter only keeps it drawn offscreen, so isAudioToolbarVisible must consult this
	 * flag.
	 */
	private boolean mAudioToolbarOffScreen = false;

	/**
	 * Start and end buttons are always shown. With timings, phrase back/forward replace the
	 * 10-second skips; without timings, the 10-second skips appear unless the book is a story
	 * book.
	 */
	private void updateForwardBackAudioButtons() {
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null && audioInfo.hasTimings()) {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, true);
			setButtonVisibility(btnBack, true);
			setButtonVisibility(btnForward10, false);
			setButtonVisibility(btnBack10, false);
		} else {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, false);
			setButtonVisibility(btnBack, false);
			boolean isStoryBook = Book.isStoryBook(bookChapter.getBook());
			setButtonVisibility(btnForward10, !isStoryBook);
			setButtonVisibility(btnBack10, !isStoryBook);
		}
	}

	/**
	 * Moves the toolbar down by its own height over 1500 ms, starting after delayMs, and fillAfter
	 * keeps it there. For example, delayMs 3000 starts the move at 3 s and finishes it at 4.5 s.
	 */
	private void slideOutAudioToolbarIfVisible(int delayMs) {
		if (mAudioSeekBar != null && hasAudioToolbar() && isAudioToolbarVisible()) {
			TranslateAnimation animBottom = new TranslateAnimation(0, 0, 0, mAudioToolbar.getHeight());
			animBottom.setDuration(1500);
			animBottom.setStartOffset(delayMs);
			animBottom.setFillAfter(true);
			animBottom.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationEnd(Animation animation) { }
			});
			// The top title bar is slid upward only when the action bar is hidden, so it is not
			// moved while the action bar is on screen.
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				TranslateAnimation animTop = new TranslateAnimation(0, 0, 0, -mTopTitleToolbar.getHeight());
				animTop.setDuration(1500);
				animTop.setStartOffset(delayMs);
				animTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.startAnimation(animTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(animBottom);
			mAudioToolbarOffScreen = true;
		}
	}

	/**
	 * Does nothing unless the toolbar was previously slid out, so calling it while the toolbar is
	 * shown starts no animation.
	 */
	public void slideInAudioToolbar() {
		if (mAudioSeekBar != null && mAudioToolbar != null && mAudioToolbarOffScreen) {
			mAudioToolbar.setVisibility(View.VISIBLE);
			// While audio is playing, the toolbar is shown only briefly and then slid away again.
			boolean slideOutAgain = getAudioPlayers().getAudioPlayerState() == AudioState.PLAYING;

			AnimationSet asBottom = new AnimationSet(true);
			TranslateAnimation animBottom1 = new TranslateAnimation(0, 0, mAudioToolbar.getHeight(), 0);
			animBottom1.setDuration(500);
			asBottom.addAnimation(animBottom1);
			// With a 120-pixel toolbar, the set moves it from 120 to 0 over the first 0.5 s, then
			// from 0 to 120 between 2.5 s and 4 s.
			if (slideOutAgain) {
				TranslateAnimation animBottom2 = new TranslateAnimation(0, 0, 0, mAudioToolbar.getHeight());
				animBottom2.setDuration(1500);
				animBottom2.setStartOffset(2500);
				asBottom.addAnimation(animBottom2);
			}
			asBottom.setFillAfter(true);
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				AnimationSet asTop = new AnimationSet(true);
				TranslateAnimation animTop1 = new TranslateAnimation(0, 0, -mTopTitleToolbar.getHeight(), 0);
				animTop1.setDuration(500);
				asTop.addAnimation(animTop1);
				if (slideOutAgain) {
					TranslateAnimation animTop2 = new TranslateAnimation(0, 0, 0, -mTopTitleToolbar.getHeight());
					animTop2.setDuration(1500);
					animTop2.setStartOffset(2500);
					asTop.addAnimation(animTop2);
				}
				asTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.setVisibility(View.VISIBLE);
				mTopTitleToolbar.startAnimation(asTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(asBottom);
			// Stays true when a slide-out was queued, so a later tap can bring the toolbar back
			// again.
			mAudioToolbarOffScreen = slideOutAgain;
		}
	}

	/**
	 * Null buttons are ignored. GONE removes the button from layout, so the remaining buttons
	 * close up.
	 */
	private void setButtonVisibility(ImageButton button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An overlaid toolbar is not set GONE here; updateAudioToolbar decides its state instead.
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

	public boolean isAudioToolbarVisible() {
		boolean result = false;
		if (hasAudioToolbar()) {
			result = (mAudioToolbar.getVisibility() == View.VISIBLE);
			// For an overlaid toolbar, VISIBLE alone is not enough, because a slid-out toolbar
			// keeps VISIBLE.
			if (result && isAudioToolbarOverlaid()) {
				result = !mAudioToolbarOffScreen;
			}
		}
		return result;
	}

	/**
	 * Focus is requested only when the config enables the pause-on-phone-call feature. A call that
	 * takes focus then reaches onAudioFocusChange, which pauses.
	 */
	private void startListeningForPhoneCall() {
		Config config = getConfig();
		if (config != null) {
			boolean pauseAudio = config.hasFeature("audio-pause-on-phone-call");
			if (pauseAudio) {
				AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		}
	}

	/**
	 * Abandons focus whether or not the feature was enabled, and skips the call when the fragment
	 * has no activity.
	 */
	private void stopListeningForPhoneCall() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}
	}

	/**
	 * Both permanent and transient loss pause playback; any other change, such as regaining focus,
	 * leaves the player as it is.
	 */
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				pausePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				pausePlayer();
				break;
			default:
				break;
		}
	}

	/**
	 * Called when the end-of-file for the given audio player is reached
	 */
	private void audioFileCompleted() {
		AudioPlayers players = getAudioPlayers();
		AudioPlaylistItem currentPli = players.getCurrentPlaylistItem();
		if (currentPli != null) {
			// Accumulates played time across playlist items. For example, after a 4000 ms item the
			// total is 4000, which becomes the position offset of the next item so positions stay
			// chapter-wide.
			players.setTotalPlayed(players.getTotalPlayed() + currentPli.getPlayerDuration());
		}
		players.incPlaylistIndex();
		// No current item after advancing means the chapter's audio has finished.
		boolean continuePlayingThisPage = players.hasCurrentPlaylistItem();

		if (continuePlayingThisPage) {
			long alreadyPlayed = players.getTotalPlayed();
			players.setPlayerPositionOffset(alreadyPlayed);
			AudioPlaylistItem pli = players.getCurrentPlaylistItem();
			// Silent items are not prepared normally; only the needed tail of the silent file is
			// played.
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
			// The fade ends by calling this method again once the background player has stopped.
			// That second pass takes the else branch, because the background player is no longer
			// playing.
			if (isLastChapterInCurrentBook() && isBackgroundPlayerPlaying()) {
				fadeOutBackgroundAudio(2000);
			} else {
				AudioRepeatMode repeatMode = getAudioRepeatMode();

				boolean keepPlaying = false;
				stopMediaObserver();
				clearSubtitlesTextView();
				if (getLibrary().isInPlan()) {
					PlanInfo planInfo = getLibrary().getCurrentPlanInfo();
					PlanItem planItem = planInfo.getPlanItem();
					if (planItem.hasReference()) {
						Reference ref = planItem.getReference();
						int currentChapter = (getLibrary().getCurrentChapter() != null) ?
								getLibrary().getCurrentChapter().getChapterNumber() : 0;
						// In a plan, audio does not continue past the plan's reference. For a
						// chapter range 3–5, chapter 3 continues but chapter 5 stops; a reference
						// without a range always stops.
						if (!ref.hasChapterRange() || (ref.getToChapter() == currentChapter)) {
							if (repeatMode == AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
								repeatMode = AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE; // at most continue to end of this single-chapter reference
							}
						}
					}
				}
				// Modes without a case here, such as stopping at the end of the page, fall through
				// to the paused toolbar state below.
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
						if (isLastChapterInCurrentBook()) {
							stopBackgroundPlayer();
							// On a book's last chapter, moving on needs both book swiping and the
							// audio-goto-next-book feature. Otherwise playback stops here.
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
				}
				// Only a successful move to a new chapter or book keeps the player state; every
				// other path shows the toolbar as paused.
				if (!keepPlaying) {
					updateAudioToolbar(AudioState.PAUSED);
				}
			}
		}
	}

	private void scrollToTopOfPage(boolean isAnimated) {
		ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
		if (chapterFragment != null) {
			chapterFragment.scrollToTopOfPage(isAnimated);
		}
	}

	/**
	 * Plays only the required length from the end of the silent file. For example, a 10000 ms file
	 * with 3000 ms required seeks to 7000. The offset is lowered by 7000 so that the reported
	 * position stays continuous.
	 */
	private void playAdditionalSilentAudio(AudioPlaylistItem pli) {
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
				long filePos = Math.max(0, fileLengthMs - requiredPlaybackTime);
				// When the required time is at least the file length, filePos is 0 and the file
				// plays from its start.
				if (filePos > 0 && filePos < fileLengthMs) {
					seekToPositionInPlayer(pli.getPlayer(), filePos);
					players.setPlayerPositionOffset(players.getPlayerPositionOffset() - filePos);
				}
				getPlayer().start();
			}
		});
		try {
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("Audio", "Failed to prepare silent audio");
		}
	}

	private void backgroundAudioFileCompleted() {
	}

	/**
	 * Lowers the background volume one step per tick. For example, 2000 ms at volume 20 gives a
	 * tick every 100 ms and reaches 0 after about 2 s. The Timer is a daemon, so it does not keep
	 * the process alive.
	 */
	private void fadeOutBackgroundAudio(int fadeDurationMs) {
		Timer timer = new Timer(true);
		final Timer finalTimer = timer;

		TimerTask timerTask = new TimerTask() {
			public void run() {
				AudioPlayers players = getAudioPlayers();
				players.decBackgroundVolume();
				if (players.getBackgroundVolume() == 0) {
					finalTimer.cancel();
					finalTimer.purge();
					stopBackgroundPlayer();
					// The timer runs on its own thread, so audioFileCompleted is posted to the
					// main looper because it updates views. The 100 ms delay follows the
					// background stop.
					Handler handler = new Handler(Looper.getMainLooper());
					Runnable r = new Runnable() {
						public void run() {
							audioFileCompleted();
						}
					};
					handler.postDelayed(r, 100);
				}
			}
		};

		int delay = fadeDurationMs / getAudioPlayers().getBackgroundVolume();
		timer.schedule(timerTask, delay, delay);
	}

	private boolean isBackgroundPlayerPlaying() {
		boolean result = false;
		AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
		if (backgroundPlayer != null && AudioPlayers.isPlaying(backgroundPlayer)) {
			result = true;
		}
		return result;
	}

	private boolean isLastChapterInCurrentBook() {
		Chapter currentChapter = getCurrentChapterOrIntroduction();
		return getLibrary().isLastChapterInBook(getBook(), currentChapter);
	}

	private boolean isSwipeBetweenBooks() {
		return mSwipeBetweenBooks;
	}

	/**
	 * Returns the candidate with its chapter set to null when the move is refused. A move is
	 * refused when it would cross into another book without book swiping, or when audio is
	 * required but missing.
	 */
	private BookChapter gotoNextChapter(boolean startAudio, boolean requireAudio) {
		BookChapter nextBookChapter = getNextChapter();
		if (nextBookChapter != null) {
			Chapter nextChapter = nextBookChapter.getChapter();
			if (nextBookChapter.getBook() != getBook() && !hasFeature("book-swipe-between-books")) {
				nextChapter = null; // no moving to next book without configuration support
			}
			if (nextChapter != null) {
				if (!nextChapter.hasAudio() && requireAudio) {
					nextChapter = null;
				} else {
					// If chapter advancement means that we changed books, switch to the next book:
					getLibrary().setCurrentBook(nextBookChapter.getBook());
					setCurrentChapter(nextChapter);
					moveToCurrentChapter(true);
					// When audio is not required, the page still moves to a chapter without audio,
					// but no player is shown.
					if (nextChapter.hasAudio()) {
						showAndInitialisePlayer(startAudio);
					}
				}
			}
			// Now that anything using chapter.hasAudio() knows what it needs to know, make sure it's the correct object:
			nextBookChapter.setChapter(nextChapter);
		}
		return nextBookChapter;
	}

	/**
	 * Moves only when the next book's first chapter has audio; otherwise the current page stays as
	 * it is.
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
	 * Mirrors gotoNextChapter in the backward direction, with the same refusal rules and
	 * null-chapter result.
	 */
	private BookChapter gotoPreviousChapter(boolean startAudio, boolean requireAudio) {
		BookChapter prevBookChapter = getPreviousChapter();
		if (prevBookChapter != null) {
			Chapter prevChapter = prevBookChapter.getChapter();
			if (prevBookChapter.getBook() != getBook() && !hasFeature("book-swipe-between-books")) {
				prevChapter = null; // no moving to another book without configuration support
			}
			if (prevChapter != null) {
				getDataManager().loadChapterIfNotAlready(prevBookChapter);
				if (!prevChapter.hasAudio() && requireAudio) {
					prevChapter = null;
				} else {
					// If chapter movement means that we changed books, switch to the previous book:
					getLibrary().setCurrentBook(prevBookChapter.getBook());
					setCurrentChapter(prevChapter);
					moveToCurrentChapter(true);
					if (prevChapter.hasAudio()) {
						showAndInitialisePlayer(startAudio);
					}
				}
			}
			// Now that anything using chapter.hasAudio() knows what it needs to know, make sure it's the correct object:
			prevBookChapter.setChapter(prevChapter);
		}
		return prevBookChapter;
	}

	/**
	 * Loads the chapter's data before returning, so callers can check hasAudio on it.
	 */
	private BookChapter getNextChapter() {
		Chapter currentChapter = getCurrentChapterOrIntroduction();
		BookChapter nextBookChapter = getLibrary().getNextChapter(getBookCollectionForPane1(), getBook(), currentChapter);
		if (nextBookChapter != null) {
			getDataManager().loadChapterIfNotAlready(nextBookChapter);
		}
		return nextBookChapter;
	}

	private BookChapter getPreviousChapter() {
		Chapter currentChapter = getCurrentChapterOrIntroduction();
		BookChapter prevBookChapter = getLibrary().getPreviousChapter(getBookCollectionForPane1(), getBook(), currentChapter);
		if (prevBookChapter != null) {
			getDataManager().loadChapterIfNotAlready(prevBookChapter);
		}
		return prevBookChapter;
	}

	/**
	 * Runs on the main thread so the observer thread never touches views itself. Message 0 updates
	 * highlighting, 1 refreshes the top image and 2 updates the seek bar.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch(msg.what) {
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

	/**
	 * Each call creates and starts a new observer thread, and mObserver keeps only the newest one.
	 * The screen stays on while listening.
	 */
	public void startMediaObserver() {
		if (getLayout() != null) {
			getLayout().setKeepScreenOn(true); // preventing going to sleep dimming/sleeping the screen so that can listen to audio
		}
		startListeningForPhoneCall();

		mObserver = new MediaObserver();
		new Thread(mObserver).start();
	}

	/**
	 * The observer thread ends at its next check of the stop flag rather than immediately.
	 */
	private void stopMediaObserver () {
		if (getLayout() != null) {
			getLayout().setKeepScreenOn(false);
		}
		stopListeningForPhoneCall();

		if(mObserver != null) {
			mObserver.stop();
		}
	}

	/**
	 * This class is responsible for refreshing our data in the
	 * proper delay intervals
	 */
	private class MediaObserver implements Runnable {
		/**
		 * Atomic so that a stop set from the main thread is seen by the observer thread.
		 */
		private final AtomicBoolean mStop = new AtomicBoolean(false);

		public void stop() {
			mStop.set(true);
		}

		@Override
		public void run()
		{
			// The seek bar is refreshed on every tick, while highlighting and the image are
			// refreshed every fourth tick. That is every 200 ms at 50 ms, or every 80 ms in
			// selection-repeat mode.
			int waitMs = 50;
			int count = 0;
			if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
				waitMs = 20; // shorter wait time reduces the error in highlighting the start of the phrase
			}
			boolean hasKenBurnsImage = false;
			BookChapter bookChapter = getBookChapterForAudio();
			Chapter chapter = bookChapter.getChapter();
			if (chapter != null && chapter.hasImageMotion()) {
				hasKenBurnsImage = chapter.getImageMotion().getMotionType() != ImageMotionType.NONE;
			}
			// Seek bar visibility is read once per run, so later visibility changes take effect
			// only after the observer is restarted.
			boolean hasAudioSeekBar = (mAudioSeekBarContainer != null && mAudioSeekBarContainer.getVisibility() == View.VISIBLE);
			while(!mStop.get()) {
				if (count == 0) {
					myHandler.sendEmptyMessage(0);
					if (hasKenBurnsImage) {
						myHandler.sendEmptyMessage(1);
					}
				}
				if (hasAudioSeekBar) {
					myHandler.sendEmptyMessage(2);
				}
				// An interrupt only cuts one sleep short; the loop ends solely through the stop
				// flag.
				try {
					Thread.sleep(waitMs);
				} catch (InterruptedException e) {
					// ignore
				}
				count += 1;
				if (count == 4) count = 0;
			}
		}
	}
}
