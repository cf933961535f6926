package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

public class BookFragment extends BaseFragment
        implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

	private LinearLayout mAudioToolbar;
	private LinearLayout mTopTitleToolbar;
	private TextView mSubtitlesTextView;

    /**
     * The currently highlighted timing; null means none, and navigation then treats the position
     * as before the first timing.
     */
    private Timing mCurrentTiming = null;

	private AudioRepeatButton createAudioRepeatButton(int leftMargin, int rightMargin) {
		AudioRepeatButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AudioRepeatButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			// Button height is the icon plus half the spare toolbar height, using integer
			// division. For example, with a 48 px icon and a 112 px toolbar, the height is 48 +
			// (64 / 2) = 80.
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			btn.updateImageColor(Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}

	private AppCompatImageButton createAudioMenuButton(int leftMargin, int rightMargin) {
		AppCompatImageButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AppCompatImageButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			updateImageButtonColor(btn, getImageResIdForAudioMenuButton(), Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}

	private AppCompatImageButton createAudioSettingsButton(int imageResourceId, int leftMargin, int rightMargin) {
		AppCompatImageButton btn = null;
		Activity activity = getActivity();
		if (activity != null) {
			btn = new AppCompatImageButton(activity);
			int iconSize = dpToPixels(24);
			int horizontalPadding = dpToPixels(12);
			int verticalPadding = 0;
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			updateImageButtonLayout(btn, leftMargin, rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight, 0);
			updateImageButtonColor(btn, imageResourceId, Color.GRAY);
			updateImageButtonSelectableBackground(btn);
			btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		return btn;
	}

	private TextView createAudioTimerLabel() {
		TextView tv = null;
		Activity activity = getActivity();
		if (activity != null) {
			tv = new TextView(activity);
			int iconSize = dpToPixels(24);
			int audioBarButtonHeight = iconSize + ((getBottomButtonToolbarHeight() - iconSize) / 2);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, audioBarButtonHeight);
			layoutParams.setMargins(0, 0, dpToPixels(4), 0);
			tv.setLayoutParams(layoutParams);
			tv.setGravity(Gravity.CENTER);
			tv.setMinWidth(dpToPixels(64));
			tv.setPadding(dpToPixels(8), 0, dpToPixels(8), 0);
			tv.setTextSize(14);
			tv.setTextColor(Color.GRAY);
			// Starts GONE so the label takes no space in the toolbar until it is shown.
			tv.setVisibility(View.GONE);
			updateTextViewSelectableBackground(tv);
		}
		return tv;
	}

	private void updateImageButtonSelectableBackground(AppCompatImageButton btn) {
		Activity activity = getActivity();
		if (activity != null) {
			int[] attrs = new int[]{android.R.attr.selectableItemBackground};
			TypedArray typedArray = activity.obtainStyledAttributes(attrs);
			// Falls back to 0 if the attribute does not resolve, and setBackgroundResource(0)
			// removes the background.
			int backgroundResId = typedArray.getResourceId(0, 0);
			btn.setBackgroundResource(backgroundResId);
			typedArray.recycle();
		}
	}

	private void updateTextViewSelectableBackground(TextView tv) {
		Activity activity = getActivity();
		if (activity != null) {
			int[] attrs = new int[]{android.R.attr.selectableItemBackground};
			TypedArray typedArray = activity.obtainStyledAttributes(attrs);
			int backgroundResId = typedArray.getResourceId(0, 0);
			tv.setBackgroundResource(backgroundResId);
			typedArray.recycle();
		}
	}

	private void updateImageButtonLayout(AppCompatImageButton btn, int leftMargin, int rightMargin, int width, int height, int weight) {
		LinearLayout.LayoutParams layoutParams;
		// A weight is applied only when positive; callers here pass 0.
		if (weight > 0) {
			layoutParams = new LinearLayout.LayoutParams(width, height, weight);
		} else {
			layoutParams = new LinearLayout.LayoutParams(width, height);
		}
		layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
		btn.setLayoutParams(layoutParams);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	private void updateAudioColors() {
		if (hasAudioToolbar()) {
			if (isAudioToolbarOverlaid()) {
				// A translucent black (alpha 60 of 255) shared by the toolbar, subtitles and title
				// bar while the toolbar overlays the content.
				int backgroundColor = Color.argb(60, 0, 0, 0);
				mAudioToolbar.setBackgroundColor(backgroundColor);
				if (mSubtitlesTextView != null) {
					mSubtitlesTextView.setTextColor(Color.WHITE);
					mSubtitlesTextView.setBackgroundColor(backgroundColor);
                }
				if (mTopTitleToolbar != null) {
					mTopTitleToolbar.setBackgroundColor(backgroundColor);
				}
			} else {
				String color = getAudioToolbarBackgroundColor();
				String opacity = "FF";
				if (StringUtils.isNotBlank(color)) {
					// Inserts full opacity after '#' to form an ARGB string for Color.parseColor.
					// For example, "#1A2B3C" becomes "#FF1A2B3C".
					color = color.replace("#", "#" + opacity);
					mAudioToolbar.setBackgroundColor(Color.parseColor(color));
				}
			}
			updateAudioButtonImages();
		}
	}

	private String getAudioToolbarBackgroundColor() {
        // An audio-only book takes its toolbar colour from the page background style instead of
        // the audio bar style.
        String toolbarClass = isCurrentBookAudioOnly() ? "ui.background" : "ui.bar.audio";
        return getConfig().getStylePropertyColorValue(toolbarClass, "background-color");
    }
	
	public void startPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		AudioPlaylistItem pli = (audioPlayers != null) ? audioPlayers.getCurrentPlaylistItem() : null;
		startPlayer(pli);
	}
		
	public void startPlayer(AudioPlaylistItem pli) {
		if (pli != null) {
			AppMediaPlayer player = pli.getPlayer();
			AppMediaPlayer bgPlayer = getBackgroundPlayer();
			boolean hasPlayer = (player != null) || (bgPlayer != null);
			// Read before starting so that a paused item resumes its image transitions instead of
			// restarting them.
			boolean isPaused = (player != null) ? player.isPaused() : false;
			// Does nothing unless the item is prepared, no download is needed, and at least one
			// player exists.
			if (hasPlayer && !isAudioDownloadNeeded() && pli.isPrepared()) {
				// Audio events are tracked only on the first start of a playlist item, not on
				// resume.
				if (!pli.isStarted()) {
					trackAudioEvents(pli);
				}
				syncStartPlayers(player, bgPlayer);
				getLibrary().setCurrentVerse("");
				setAudioToolbarUpdatingEnabled(true);
				updateAudioToolbar(AudioState.PLAYING);
				updatePageTransformer(AudioState.PLAYING);
				startMediaObserver();
				if (isPaused) {
					resumeImageTransitions();
				} else {
					restartImageTransitions();
				}
				// Fetches the next chapter's audio ahead of time, but only when automatic download
				// is on and no download is already running.
				if (isAutomaticDownload() && !getReaderApplication().isDownloading()) {
					downloadAudioForNextChapterInBackground();
				}
			}
		}
	}
	
	private void syncStartPlayers() {
        AppMediaPlayer primaryPlayer = getPlayer();
        AppMediaPlayer bgPlayer = getBackgroundPlayer();
		syncStartPlayers(primaryPlayer, bgPlayer);
	}

	private void syncStartPlayers(AppMediaPlayer primaryPlayer, AppMediaPlayer bgPlayer) {
	    boolean hasAudioPlayer = (primaryPlayer != null);
		boolean hasBackgroundPlayer = (bgPlayer != null);
		if (hasAudioPlayer) {
			AudioPlayers audioPlayers = getAudioPlayers();
			AudioPlaylistItem pli = (audioPlayers != null) ? audioPlayers.getCurrentPlaylistItem() : null;
			if (pli != null) {
				// The playlist item's duration is refreshed before any player starts.
				pli.updatePlayerDuration();
			}
		}
		if (hasAudioPlayer && hasBackgroundPlayer) {
			AudioState bgState = getBackgroundPlayerState();
			// If the background track is already playing, only the primary player starts.
			// Otherwise the background track starts first and the primary player follows one
			// second later, so the background audio is already playing when the primary audio
			// begins.
			switch (bgState) {
                case PLAYING:
					primaryPlayer.start();
                    break;
                default:
					bgPlayer.start();
					startPlayerAfterDelay(1000);
                    break;
            }
		} else if (hasAudioPlayer) {
			primaryPlayer.start();
		} else if (hasBackgroundPlayer) {
			bgPlayer.start();
		}
	}

	private void startPlayerAfterDelay(int delayMilliseconds) {
		// Runs on the main looper, so the player is started on the UI thread whichever thread
		// calls this.
		Handler handler = new Handler(Looper.getMainLooper());
		// The delayed task looks up getPlayer() again when it runs, so it starts whatever player
		// is current after the delay, not necessarily the one passed to syncStartPlayers.
		Runnable r = new Runnable() {
			public void run() {
				AppMediaPlayer player = getPlayer();
				if (player != null) {
					player.start();
				}
			}
		};
		handler.postDelayed(r, delayMilliseconds);
	}
	
	public void pausePlayer() {
		pauseBloomPlayerPlayback();
		stopMediaObserver();
		AppMediaPlayer player = getPlayer();
		if (AudioPlayers.isPlaying(player)) {
			player.pause();
		}
		AppMediaPlayer bgPlayer = getBackgroundPlayer();
        // The background player is paused only when its state is PLAYING.
        if (bgPlayer != null && getBackgroundPlayerState() == AudioState.PLAYING) {
            bgPlayer.pause();
        }
		// Pausing cancels any pending repeat-selection wait.
		getRuntimeValues().putBoolean("repeat-selection-waiting", false);
		pauseImageTransitions();
		updateAudioToolbar(AudioState.PAUSED);
		updatePageTransformer(AudioState.PAUSED);
	}
		
	public void stopAndHidePlayer() {
		stopPlayer();
		updateAudioToolbar();
	}

	public void stopPlayer() {
		// Unlike pausePlayer, this releases both the current and the background players and clears
		// the highlighting.
		pauseBloomPlayerPlayback();
		stopMediaObserver();
		stopAndReleaseCurrentAudioPlayer();
		stopBackgroundPlayer();
		pauseImageTransitions();
		clearCurrentHighlighting();
		updateAudioToolbar(AudioState.PAUSED);
		updatePageTransformer(AudioState.PAUSED);
	}

	private void stopAndReleaseCurrentAudioPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		if (audioPlayers != null) {
			audioPlayers.stopAndReleaseAudioPlayer();
		}
	}

	private void stopBackgroundPlayer() {
		AudioPlayers audioPlayers = getAudioPlayers();
		if (audioPlayers != null) {
			audioPlayers.stopAndReleaseBackgroundPlayer();
		}
    }

	private void pauseBloomPlayerPlayback() {
		// Playback is paused in the fragments of both pagers.
		ChapterFragment cf = getCurrentChapterFragmentInPager1();
		if (cf != null) {
			cf.pauseBloomPlayerPlayback();
		}
		cf = getCurrentChapterFragmentInPager2();
		if (cf != null) {
			cf.pauseBloomPlayerPlayback();
		}
	}

	private void pauseImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.pauseImageTransitions();
				}
			}
		};
		// The image transition calls are posted 100 ms later on the main thread and act only on
		// the chapter fragment in the first pager.
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}

	private void resumeImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.resumeImageTransitions();
				}
			}
		};
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}
	
	private void restartImageTransitions() {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
				ChapterFragment cf = getCurrentChapterFragmentInPager1();
				if (cf != null) {
					cf.restartImageTransitions();
				}
			}
		};
		final int delayMilliseconds = 100;
		handler.postDelayed(r, delayMilliseconds);
	}

	protected void rewindPlayerToStart() {
		AppMediaPlayer player = getPlayer();
		if (player != null) {
			// Captured before pausing, so playback resumes after the seek only if it was running.
			boolean isPlaying = AudioPlayers.isPlaying(player);
			pausePlayer();
			int posStart = 0;
			seekToPositionInPlayer(player, posStart);
			if (isPlaying) {
				startPlayer();
			}
		}
	}
	
	private void movePlayerPosition(int moveTo) {
		AppMediaPlayer player = getPlayer();
		setAudioToolbarUpdatingEnabled(true);
		BookChapter bookChapter = getBookChapterForAudio();
		// getBookChapterForAudio() is dereferenced here, so it must not return null.
		// Single-audio-file story books handle every move code separately.
		if (Book.isSingleAudioFileStoryBook(bookChapter.getBook())) {
			movePlayerPositionInSingleAudioFileStoryBook(moveTo, player);
		} else {
			// Move codes: 0 back one section, 1 back one timing, 2 forward one timing, 3 forward
			// one section, 4 rewind 10 s, 5 forward 10 s.
			switch (moveTo) {
				case 0: // back one section
					onAudioBackSectionButtonPressedInChapter();
					break;
				case 3: // forward one section
					onAudioForwardSectionButtonPressedInChapter();
					break;
				default:
					onAudioBackForwardButtonPressedInChapter(moveTo);
					break;
			}
		}
	}
	
	private void onAudioBackForwardButtonPressedInChapter(int moveTo) {
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			// With no current timing the index is -1. "Back one" then computes -2 and falls
			// through to the previous chapter, while "forward one" computes 0 and selects the
			// first timing.
			int currentTimingIndex = (mCurrentTiming != null) ? timings.indexOf(mCurrentTiming) : -1;
			Timing nextTiming = null;
			boolean isPlaying = isPlaying();
			// The player is paused while the position changes and restarted afterwards only if it
			// was playing.
			if (isPlaying) {
				pausePlayer();
			}
			AppMediaPlayer player = getPlayer();
			int index;
			switch (moveTo) {
				case 1: // back one
					index = currentTimingIndex - 1;
					if (index >= 0) {
						nextTiming = timings.get(index);
					}
					highlightNextTiming(moveTo, nextTiming);
					break;
				case 2: // forward one
					index = currentTimingIndex + 1;
					if (index < timings.size()) {
						nextTiming = timings.get(index);
					}
					highlightNextTiming(moveTo, nextTiming);
					break;
                case 4: // rewind
					if (player != null) {
						player.seekBackSeconds(10);
						updateAudioSeekBar();
					}
                    break;
                case 5: // fast forward
					if (player != null) {
						player.seekForwardSeconds(10);
						updateAudioSeekBar();
					}
                    break;
            }
			if (isPlaying) {
				startPlayer();
			}
		}
	}

    private void highlightNextTiming(int moveTo, Timing nextTiming) {
        clearCurrentHighlighting();
        if (nextTiming != null) {
            moveToAndHighlight(getPlayer(), nextTiming);
        } else {
            // At the end of the timings, the current timing is cleared and navigation crosses
            // chapters: back lands on the previous chapter's last timing, forward on the next
            // chapter's first.
            mCurrentTiming = null;
            switch (moveTo) {
                case 1: // back one
                    BookChapter bkCh = gotoPreviousChapter(false, false);
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getLastTiming();
                            moveToAndHighlight(getPlayer(), nextTiming);
                        }
                    }
                    break;
                case 2: // forward one
                    bkCh = gotoNextChapter(false, false);
                    if (BookChapter.hasChapter(bkCh)) {
                        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
                        if (audioInfo != null && audioInfo.hasTimings()) {
                            nextTiming = audioInfo.getTimings().getFirstTiming();
                            moveToAndHighlight(getPlayer(), nextTiming);
                        }
                    }
                    break;
            }
        }
    }

    private void onAudioBackSectionButtonPressedInChapter() {
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			boolean supportsVerses = audioInfo.hasTimings();
			String verse;
			Markers markers = getConfig().getMarkers();
			Timing nextTiming = null;
			boolean gotoPreviousChapter = false;
			boolean isPlaying = isPlaying();
			if (isPlaying) {
				pausePlayer();
			}
			long currentPosition = getCurrentAudioPositionOnPage();
			// Within the first 3000 ms (3 s) of the audio, "back section" goes to the previous
			// chapter instead of the start of the current section.
			if (currentPosition < 3000L) {
				gotoPreviousChapter = true;
			} else if (!supportsVerses) {
				rewindPlayerToStart();
			} else if (chapter.hasVerseNumbers()) {
				String currentVerse = getCurrentVerse(chapter, audioInfo);
				String firstVerse = chapter.getVerseAtStartOfSection(currentVerse, markers);
				// Already at the start of a section, so step back one verse to find the start of
				// the preceding section.
				if (StringUtils.isNotBlank(firstVerse) && firstVerse.equals(currentVerse)) {
					// we're at the first verse so go to the first verse of the previous section
					verse = chapter.getPreviousVerse(currentVerse);
					firstVerse = StringUtils.isNotBlank(verse) ? chapter.getVerseAtStartOfSection(verse, markers) : "";
				}
				if (StringUtils.isNotBlank(firstVerse)) {
					// At the chapter's first verse, the first timing is used. Otherwise the target
					// is the timing after the verse just before the section start. For example, a
					// section starting at verse 5 seeks to the timing after label "4".
					if (firstVerse.equals(chapter.getFirstVerse())) {
						nextTiming = timings.getFirstTiming();
					} else {
						verse = chapter.getPreviousVerse(firstVerse);
						nextTiming = timings.getNextTimingAfterLabel(verse);
					}
				}
				// No timing matched the section start, so move to the previous chapter.
				if (nextTiming == null) {
					gotoPreviousChapter = true;
				}
			} else {
				// For a chapter without verse numbers, any timing after the first jumps back to
				// the first timing. At the first timing, or with none current, nothing is selected
				// and no chapter change happens; only the highlighting is cleared.
				int currentTimingIndex = (mCurrentTiming != null) ? timings.indexOf(mCurrentTiming) : -1;
				if (currentTimingIndex > 0) {
					nextTiming = timings.getFirstTiming();
				}
			}
			clearCurrentHighlighting();
			if (nextTiming != null) {
				moveToAndHighlight(getPlayer(), nextTiming);
			} else if (gotoPreviousChapter) {
				mCurrentTiming = null;
				BookChapter bkCh = gotoPreviousChapter(false, false);
				if (BookChapter.hasChapter(bkCh)) {
					audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
					if (audioInfo != null && audioInfo.hasTimings()) {
						timings = audioInfo.getTimings();
						chapter = bkCh.getChapter();
						// Landing in the previous chapter goes to the start of its last section; a
						// blank result falls back to its first timing.
						String firstVerse = chapter.getVerseAtStartOfLastSection(markers);
						if (StringUtils.isNotBlank(firstVerse)) {
							if (firstVerse.equals(chapter.getFirstVerse())) {
								nextTiming = timings.getFirstTiming();
							} else {
								verse = chapter.getPreviousVerse(firstVerse);
								nextTiming = timings.getNextTimingAfterLabel(verse);
							}
						} else {
							nextTiming = timings.getFirstTiming();
						}
						moveToAndHighlight(getPlayer(), nextTiming);
					}
				}
			}
			// Playback restarts only if it was playing and the audio still belongs to this page
			// after a possible chapter change.
			if (isPlaying && isAudioOnThisPage()) {
				startPlayer();
			} else {
				updateAudioToolbar();
			}
		}
	}
	
	private void onAudioForwardSectionButtonPressedInChapter() {
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null) {
			Timings timings = audioInfo.getTimings();
			Timing nextTiming = null;
			boolean isPlaying = isPlaying();
			if (isPlaying) {
				pausePlayer();
			}
			String currentVerse = getCurrentVerse(chapter, audioInfo);
			if (audioInfo.hasTimings()) {
				// With no current timing, forward goes to the first timing. Otherwise it goes to
				// the timing after the last verse of the current section.
				if (mCurrentTiming == null) {
					nextTiming = timings.getFirstTiming();
				} else {
					String lastVerse = chapter.getVerseAtEndOfSection(currentVerse, getConfig().getMarkers());
					nextTiming = timings.getNextTimingAfterLabel(lastVerse);
				}
			}
			clearCurrentHighlighting();
			if (nextTiming != null) {
				moveToAndHighlight(getPlayer(), nextTiming);
			} else {
				// No later timing in this chapter, or no timings at all, so move to the first
				// timing of the next chapter.
				mCurrentTiming = null;
				BookChapter bkCh = gotoNextChapter(false, false);
				if (BookChapter.hasChapter(bkCh)) {
					audioInfo = getAudioInfoForAudioFileAndTimings(bkCh);
					if (audioInfo != null && audioInfo.hasTimings()) {
						nextTiming = audioInfo.getTimings().getFirstTiming();
						moveToAndHighlight(getPlayer(), nextTiming);
					}
				}
			}
			if (isPlaying && isAudioOnThisPage()) {
				startPlayer();
			} else {
				updateAudioToolbar();
			}
		}
	}

}
