package org.renvaren.app.android.scripture.fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.TabContentType;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener
{
	// Audio player toolbar
	private LinearLayout mAudioToolbar;

	/**
	 * When false, updateAudioToolbar(AudioState) leaves the toolbar untouched.
	 */
	private boolean mAudioToolbarUpdatingEnabled = true;

	private LinearLayout mTopTitleToolbar;
	private AppCompatImageButton btnStart;
	private AppCompatImageButton btnEnd;
	private AppCompatImageButton btnForward;
	private AppCompatImageButton btnBack;
	private AppCompatImageButton btnForward10;
	private AppCompatImageButton btnBack10;
	private AppCompatImageButton btnFullScreen;
	private AppCompatImageButton btnFullScreenExit;
	private CustomSeekBar mAudioSeekBar;
	private Timing mCurrentTiming = null; // current timing on the page selected (if any)
	/**
	 * Bound to the main looper so toolbar updates from other threads can be re-posted.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * True while the overlaid toolbar is VISIBLE but held below the screen by a fill-after
	 * slide-out, so visibility alone cannot tell whether it is showing.
	 */
	private boolean mAudioToolbarOffScreen = false;
	/**
	 * While true, a playing state keeps the overlaid toolbar visible instead of sliding it out.
	 */
	private boolean mIsCreatingView = false;

	/**
	 * Returns the verse label for the current timing, or the chapter's first verse if there is
	 * none. A digit-led label is cut to digits and hyphens. audioInfo must not be null.
	 */
	private String getCurrentVerse(Chapter chapter, AudioInfo audioInfo) {
		Timings timings = audioInfo.getTimings();
		String firstVerse = chapter.getFirstVerse();
		boolean hasVerseNumbers = StringUtils.isNotBlank(firstVerse);
		String currentVerse = mCurrentTiming == null ? firstVerse : mCurrentTiming.getLabel();
		if (StringUtils.startsWithDigit(currentVerse)) {
			currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
		} else if (hasVerseNumbers) {
			// With verse numbers, non-numbered labels are skipped forward until one starts with a
			// digit. The result is empty if no later timing exists.
			while (StringUtils.isNotBlank(currentVerse) && !StringUtils.startsWithDigit(currentVerse)) {
				Timing nextVerseTiming = timings.getNextTimingAfterLabel(currentVerse);
				currentVerse = nextVerseTiming != null ? nextVerseTiming.getLabel() : "";
				if (StringUtils.startsWithDigit(currentVerse)) {
					currentVerse = StringUtils.stripAllExceptDigitsAndHyphens(currentVerse);
				}
			}
		}
		return currentVerse;
	}

	/**
	 * Zero when there are no players or no current playlist item.
	 */
	private long getCurrentAudioPositionOnPage() {
		long result = 0;
		AudioPlayers players = getAudioPlayers();
		if (players != null && players.hasCurrentPlaylistItem()) {
			result = players.getCurrentPlaylistItem().getCurrentPosition();
		}
		return result;
	}

	/**
	 * moveTo values: 0 previous chapter, 1 previous page, 2 next page, 3 next chapter, 4 and 5
	 * skip 10 s back or forward. Playback is paused first and restarted at the end.
	 */
	private void movePlayerPositionInSingleAudioFileStoryBook(int moveTo, AppMediaPlayer player) {
		BookChapter bookChapter = getBookChapterForAudio();
		Book book = bookChapter.getBook();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		// -1 means no current timing, so "next page" starts from index 0 and "previous page" does
		// nothing. A non-negative index implies audioInfo is non-null.
		int index = mCurrentTiming == null || audioInfo == null ? -1 : audioInfo.getTimings().indexOf(mCurrentTiming);
		int nextIndex;
		Timing nextTiming;
		int currentPageNum = chapter.getChapterNumber();
		int pageNum;
		BookChapter bkChapter;
		boolean isBookChange;
		boolean needToWaitForPageScroll = false;
		boolean wasPlaying = AudioPlayers.isPlaying(player);
		if (wasPlaying) {
			pausePlayer();
		}
		clearCurrentHighlighting();

		switch (moveTo) {
			case 0: // to back/previous chapter
				bkChapter = getPreviousChapter();
				if (BookChapter.hasChapter(bkChapter)) {
					pageNum = bkChapter.getChapter().getChapterNumber();
					// Books are compared by reference, not by content.
					isBookChange = book != bkChapter.getBook();
					if (isBookChange) {
						book = bkChapter.getBook();
						getLibrary().setCurrentBook(book);
					}
					scrollToDifferentStoryBookPage(player, book, pageNum);
					// Within the same single-file book the player keeps its file and only seeks. A
					// book change or another audio layout needs the player rebuilt.
					if (!isBookChange && book.isSingleAudioFileStoryBook()) {
						audioInfo = getAudioInfoForAudioFileAndTimings(bkChapter);
						if (audioInfo != null && audioInfo.hasTimings()) {
							nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
							if (nextTiming != null) {
								seekToPositionInPlayer(player, nextTiming.getStart());
								mCurrentTiming = nextTiming;
								needToWaitForPageScroll = true;
							}
						}
					} else {
						showAndInitialisePlayer(wasPlaying);
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 1: // to previous page (might be in same chapter)
				nextIndex = index - 1;
				if (nextIndex >= 0 && audioInfo.hasTimings()) {
					nextTiming = audioInfo.getTimings().get(nextIndex);
					// The page is read from the timing label. The same page only moves the
					// highlight. Another page needs a scroll before the seek.
					pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
					if (pageNum == currentPageNum) {
						moveToAndHighlight(player, nextTiming);
					} else {
						scrollToDifferentStoryBookPage(player, book, pageNum);
						seekToPositionInPlayer(player, nextTiming.getStart());
						mCurrentTiming = nextTiming;
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 2: // to next page
				if (audioInfo != null && audioInfo.hasTimings()) {
					nextIndex = index + 1;
					if (nextIndex < audioInfo.getTimings().size()) {
						nextTiming = audioInfo.getTimings().get(nextIndex);
						pageNum = StringUtils.getFirstDigitsAsInt(nextTiming.getLabel());
						if (pageNum == currentPageNum) {
							moveToAndHighlight(player, nextTiming);
						} else {
							scrollToDifferentStoryBookPage(player, book, pageNum);
							seekToPositionInPlayer(player, nextTiming.getStart());
							mCurrentTiming = nextTiming;
							needToWaitForPageScroll = true;
						}
					}
				}
				break;
			case 3: // to forward/next chapter
				bkChapter = getNextChapter();
				if (BookChapter.hasChapter(bkChapter)) {
					pageNum = bkChapter.getChapter().getChapterNumber();
					isBookChange = book != bkChapter.getBook();
					if (isBookChange) {
						book = bkChapter.getBook();
						getLibrary().setCurrentBook(book);
					}
					scrollToDifferentStoryBookPage(player, book, pageNum);
					if (!isBookChange && book.isSingleAudioFileStoryBook()) {
						audioInfo = getAudioInfoForAudioFileAndTimings(bkChapter);
						if (audioInfo != null && audioInfo.hasTimings()) {
							nextTiming = audioInfo.getTimings().getFirstTimingForPageNumber(pageNum);
							if (nextTiming != null) {
								seekToPositionInPlayer(player, nextTiming.getStart());
								mCurrentTiming = nextTiming;
								needToWaitForPageScroll = true;
							}
						}
					} else {
						showAndInitialisePlayer(false);
						needToWaitForPageScroll = true;
					}
				}
				break;
			case 4: // back 10 seconds
				if (player != null) {
					// The new position may fall on another page, so the chapter is switched before
					// seeking.
					long backPosition = player.getBackPosition(10);
					int pageNumber = book.getPageNumberFromAudioPosition(backPosition);
					Chapter currentChapter = bookChapter.getChapter();
					Chapter chapterForPageNumber = book.getChapter(pageNumber);
					if (chapterForPageNumber != currentChapter) {
						setCurrentChapter(chapterForPageNumber);
						moveToCurrentChapter(false);
					}
					player.seekTo(backPosition);
					updateSeekBarForPictureStoryBook(bookChapter);
				}
				break;
			case 5: // forward 10 seconds
				if (player != null) {
					long forwardPosition = player.getForwardPosition(10);
					int pageNumber = book.getPageNumberFromAudioPosition(forwardPosition);
					Chapter currentChapter = bookChapter.getChapter();
					Chapter chapterForPageNumber = book.getChapter(pageNumber);
					if (chapterForPageNumber != currentChapter) {
						setCurrentChapter(chapterForPageNumber);
						moveToCurrentChapter(false);
					}
					player.seekTo(forwardPosition);
					updateSeekBarForPictureStoryBook(bookChapter);
				}
				break;
		}

		// A page change needs the pager to finish scrolling before playback restarts (2 s) or the
		// highlight is drawn (1.5 s). Without it, the highlight would be drawn on the old page.
		if (wasPlaying) {
			if (needToWaitForPageScroll) {
				delayAndRestartPlayerAfterPageChange(2000);
			} else {
				startPlayer();
			}
		} else if (needToWaitForPageScroll) {
			delayAndHighlightElementAfterPageChange(1500);
		}
	}

	/**
	 * Seeks only when a timing is given, but always records it as current and highlights it.
	 */
	private void moveToAndHighlight(AppMediaPlayer player, Timing nextTiming) {
		if (nextTiming != null) {
			seekToPositionInPlayer(player, nextTiming.getStart());
		}
		mCurrentTiming = nextTiming;
		highlightElement(mCurrentTiming, 2);
	}

	public void updateAudioToolbar() {
		AudioState audState = getAudioPlayerState();
		AudioState bkgState = getBackgroundPlayerState();
		AudioState state;
		// The background player playing is enough to show the toolbar as playing. With no players
		// the state is OFF.
		if (audState == AudioState.PLAYING || bkgState == AudioState.PLAYING) {
			state = AudioState.PLAYING;
		} else {
			AudioPlayers players = getAudioPlayers();
			state = players != null ? players.getToolbarState() : AudioState.OFF;
		}
		updateAudioToolbar(state);
	}

	public void updateAudioToolbar(AudioState state) {
		// Views may only be touched on the main thread, so calls from other threads are re-posted
		// there with the same state.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(() -> updateAudioToolbar(state));
			return;
		}

		// While updating is disabled, the whole call does nothing.
		if (isAudioToolbarUpdatingEnabled()) {
			AudioState audioState = state;
			AudioPlayers players = getAudioPlayers();
			boolean isAudioOn = players != null && players.isAudioOn();
			boolean hasAudio = false;
			Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
			updateMediaNotificationPlaybackActions();

			// No audio toolbar for quizzes or assistant tabs
			if (isCurrentBookQuiz() || isCurrentTabAssistant()) {
				// The off-screen flag is reset with the hide, so a later show does not assume a
				// pending slide.
				if (hasAudioToolbar()) {
					mAudioToolbar.setVisibility(View.GONE);
					mAudioToolbarOffScreen = false;
					hideBottomToolbarShadowIfNoToolbarsVisible();
					if (mTopTitleToolbar != null) {
						mTopTitleToolbar.setVisibility(View.GONE);
					}
				}
				return;
			}

			// Audio is always on for an audio-only book
			if (!isAudioOn && isCurrentBookAudioOnly()) {
				turnAudioOn();
				isAudioOn = true;
			}

			// Determine what the toolbar state should be based on player state
			if (isAudioOn) {
				hasAudio = isAudioOnThisPage();
				if (hasAudio) {
					// Any state other than PLAYING or PREPARING is shown as PAUSED while this page
					// has audio.
					if (audioState != AudioState.PLAYING && audioState != AudioState.PREPARING) {
						audioState = AudioState.PAUSED;
					}
				} else {
					audioState = AudioState.NO_AUDIO;
				}
			} else {
				audioState = AudioState.OFF;
			}

			// Update players with new toolbar state
			if (players != null) {
				// The stored state is what the no-argument update falls back on when nothing is
				// playing.
				players.setToolbarState(audioState);
			}

			// Show/hide Play buttons based on toolbar state
			if (hasAudioToolbar()) {
				switch (audioState) {
					case PAUSED:
						mAudioToolbar.setVisibility(View.VISIBLE);
						// A fill-after slide-out leaves the toolbar translated off-screen even
						// while it is VISIBLE, so the animation is cleared before it is shown
						// again.
						mAudioToolbar.clearAnimation();
						mAudioToolbarOffScreen = false;
						if (isCurrentBookAudioOnly()) {
							hideBottomToolbarShadow();
						} else if (!isAudioToolbarOverlaid()) {
							showBottomToolbarShadow();
						}
						if (mTopTitleToolbar != null) {
							mTopTitleToolbar.clearAnimation();
							updateTopTitleToolbarText();
							// Top title is only shown while the action bar is hidden
							if (isActionBarVisible()) {
								mTopTitleToolbar.setVisibility(View.INVISIBLE);
							} else {
								mTopTitleToolbar.setVisibility(View.VISIBLE);
							}
						}
						updatePlayButton(AudioState.PAUSED);
						updateForwardBackAudioButtons();
						break;
					case PLAYING:
						updatePlayButton(AudioState.PLAYING);
						if (isAudioToolbarOverlaid()) {
							if (mTopTitleToolbar != null) {
								updateTopTitleToolbarText();
								// Top title is hidden while the action bar is shown
								if (isActionBarVisible()) {
									mTopTitleToolbar.clearAnimation();
									mTopTitleToolbar.setVisibility(View.INVISIBLE);
								}
							}

							// The toolbar stays put during view creation and for audio-only books.
							// Otherwise it slides away 2.5 s after playback starts.
							if (mIsCreatingView || isCurrentBookAudioOnly()) {
								mAudioToolbar.setVisibility(View.VISIBLE);
								mAudioToolbarOffScreen = false;
							} else {
								slideOutAudioToolbarIfVisible(2500);
							}
						} else {
							mAudioToolbar.setVisibility(View.VISIBLE);
							if (isCurrentBookAudioOnly()) {
								hideBottomToolbarShadow();
							} else {
								showBottomToolbarShadow();
							}
							updateForwardBackAudioButtons();
							mAudioToolbarOffScreen = false;
						}
						break;
					case PREPARING:
						updatePlayButton(AudioState.PREPARING);
						break;
					case OFF:
					case NO_AUDIO:
						mAudioToolbar.setVisibility(View.GONE);
						hideBottomToolbarShadowIfNoToolbarsVisible();
						if (mTopTitleToolbar != null) {
							mTopTitleToolbar.setVisibility(View.GONE);
						}
						break;
				}
				if (isAudioToolbarOverlaid()) {
					boolean isFullScreen = !isActionBarVisible(); // FullScreen = ActionBar hidden
					setButtonVisibility(btnFullScreen, !isFullScreen); // Opposite
					setButtonVisibility(btnFullScreenExit, isFullScreen);
					mAudioToolbar.requestLayout();
				}

				updateAudioSeekBar();
				updateAudioRepeatButton();
				updateAudioTimerToolbarControl();
				requestApplyInsetsToLayout();
			}
		}
	}

	private boolean isCurrentBookAudioOnly() {
		return Book.isAudioOnly(getBook());
	}

	private boolean isCurrentBookQuiz() {
		return Book.isQuizBook(getBook());
	}

	private boolean isCurrentTabAssistant() {
		int tabIndex = getCurrentBookTabIndex(0);
		// Index 0 or below, including the default, is never treated as an assistant tab.
		if (tabIndex <= 0) {
			return false;
		}
		TabType tabType = getLibrary().getCurrentTabType(tabIndex);
		return tabType != null && tabType.getContentType() == TabContentType.ASSISTANT;
	}

	private boolean isCurrentBookPlanNotes() {
		return Book.isPlanNotesBook(getBook());
	}

	private boolean isAudioToolbarUpdatingEnabled() {
		return mAudioToolbarUpdatingEnabled;
	}

	private void setAudioToolbarUpdatingEnabled(boolean value) {
		mAudioToolbarUpdatingEnabled = value;
	}

	/**
	 * Audio-only books get start/end and 10-second skips. Books with timings get start/end and
	 * previous/next. Otherwise the 10-second skips appear only for books that are not story books.
	 */
	private void updateForwardBackAudioButtons() {
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (Book.isAudioOnly(bookChapter.getBook())) {
			setButtonVisibility(btnStart, true);
			setButtonVisibility(btnEnd, true);
			setButtonVisibility(btnForward, false);
			setButtonVisibility(btnBack, false);
			setButtonVisibility(btnForward10, true);
			setButtonVisibility(btnBack10, true);
		} else if (audioInfo != null && audioInfo.hasTimings()) {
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
	 * Slides the toolbar down by its own height and keeps it there. The view stays VISIBLE, so
	 * mAudioToolbarOffScreen records the real position.
	 */
	private void slideOutAudioToolbarIfVisible(int delayMs) {
		if (mAudioSeekBar != null && hasAudioToolbar() && isAudioToolbarVisible()) {
			TranslateAnimation animBottom = new TranslateAnimation(
					0f, 0f, 0f, mAudioToolbar.getHeight());
			animBottom.setDuration(1500L);
			animBottom.setStartOffset(delayMs);
			animBottom.setFillAfter(true);
			animBottom.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {

				}
			});
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				// Slide the top title out too in FullScreen mode
				TranslateAnimation animTop = new TranslateAnimation(
						0f, 0f, 0f, -mTopTitleToolbar.getHeight());
				animTop.setDuration(1500L);
				animTop.setStartOffset(delayMs);
				animTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.startAnimation(animTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(animBottom);
			// Set as soon as the animation is queued, although the slide only starts after delayMs
			// and lasts 1.5 s.
			mAudioToolbarOffScreen = true;
		}
	}

	/**
	 * Only acts on a toolbar that was slid out. When audio is playing, it slides back out on its
	 * own.
	 */
	public void slideInAudioToolbar() {
		if (mAudioSeekBar != null && mAudioToolbar != null && mAudioToolbarOffScreen) {
			mAudioToolbar.setVisibility(View.VISIBLE);
			AudioPlayers players = getAudioPlayers();
			boolean slideOutAgain = players != null &&
					players.getAudioPlayerState() == AudioState.PLAYING;
			AnimationSet asBottom = new AnimationSet(true);
			TranslateAnimation animBottom1 = new TranslateAnimation(
					0f, 0f,
					mAudioToolbar.getHeight(),
					0f);
			animBottom1.setDuration(500L);
			asBottom.addAnimation(animBottom1);
			// Offsets in the set count from its start, so the slide-out begins at 2.5 s, which
			// leaves the toolbar fully shown for 2 s after the 0.5 s slide-in.
			if (slideOutAgain) {
				TranslateAnimation animBottom2 = new TranslateAnimation(
						0f, 0f, 0f, mAudioToolbar.getHeight());
				animBottom2.setDuration(1500L);
				animBottom2.setStartOffset(2500L);
				asBottom.addAnimation(animBottom2);
			}
			asBottom.setFillAfter(true);
			if (mTopTitleToolbar != null && !isActionBarVisible()) {
				// Slide the top title in too in FullScreen mode
				AnimationSet asTop = new AnimationSet(true);
				TranslateAnimation animTop1 = new TranslateAnimation(
					0f, 0f,
					-mTopTitleToolbar.getHeight(),
					0f);
				animTop1.setDuration(500L);
				asTop.addAnimation(animTop1);
				if (slideOutAgain) {
					TranslateAnimation animTop2 = new TranslateAnimation(
						0f, 0f,
						0f, -mTopTitleToolbar.getHeight());
					animTop2.setDuration(1500L);
					animTop2.setStartOffset(2500L);
					asTop.addAnimation(animTop2);
				}
				asTop.setFillAfter(true);
				mTopTitleToolbar.clearAnimation();
				mTopTitleToolbar.setVisibility(View.VISIBLE);
				mTopTitleToolbar.startAnimation(asTop);
			}
			mAudioToolbar.clearAnimation();
			mAudioToolbar.startAnimation(asBottom);
			// The chained slide-out ends off-screen, so the flag stays true only in that case.
			mAudioToolbarOffScreen = slideOutAgain;
		}
	}

	private void setButtonVisibility(ImageButton button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void hideAudioToolbar() {
		if (mAudioToolbar != null) {
			// Audio-only and overlaid toolbars are recomputed from the player state instead of
			// being hidden outright.
			if (isCurrentBookAudioOnly()) {
				updateAudioToolbar();
			} else if (isAudioToolbarOverlaid()) {
				updateAudioToolbar();
			} else {
				mAudioToolbar.setVisibility(View.GONE);
				hideBottomToolbarShadowIfNoToolbarsVisible();
			}
		}
	}

	public void hideBottomNavigationForFullScreen() {
		hideBottomNavigationToolbar();
	}

	public void showBottomNavigationForFullScreen() {
		showBottomNavigationToolbar();
	}

	public boolean isAudioToolbarVisible() {
		boolean result = false;
		if (hasAudioToolbar()) {
			result = mAudioToolbar.getVisibility() == View.VISIBLE;
			// An overlaid toolbar can be VISIBLE yet translated off-screen, so the off-screen flag
			// decides.
			if (result && isAudioToolbarOverlaid()) {
				result = !mAudioToolbarOffScreen;
			}
		}
		return result;
	}

	private void startListeningForPhoneCall() {
		Config config = getConfig();
		FragmentActivity activity = getActivity();
		if (config != null && activity != null) {
			// Audio focus is requested only when this feature is configured. Losing focus then
			// pauses playback.
			boolean pauseAudio = config.hasFeature("audio-pause-on-phone-call");
			if (pauseAudio) {
				AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		}
	}

	private void stopListeningForPhoneCall() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: pause playback
				pausePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: pause playback
				pausePlayer();
				break;
			// Ducking and regained focus are ignored, so playback is never resumed automatically.
			default:
				break;
		}
	}

}
