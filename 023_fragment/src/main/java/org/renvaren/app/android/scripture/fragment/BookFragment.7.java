package org.renvaren.app.android.scripture.fragment;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.components.AudioRepeatButtonListener;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
	private LinearLayout mPagerContainer;
	private LinearLayout mAudioToolbar;
	private LinearLayout mTopTitleToolbar;
	private TextView mTopTitleTextView;
	private PlayPauseImageButton btnPlay;
	private AppCompatImageButton btnStart;
	private AppCompatImageButton btnEnd;
	private AppCompatImageButton btnForward;
	private AppCompatImageButton btnBack;
	private AppCompatImageButton btnForward10;
	private AppCompatImageButton btnBack10;
	private AppCompatImageButton btnAudioMenu;
	private AppCompatImageButton btnAudioSpeed;
	private AppCompatImageButton btnAudioTimer;
	private AudioRepeatButton btnAudioRepeat;
	private TextView mAudioRepeatHint;
	private TextView mSubtitlesTextView;
	private LinearLayout mAudioSeekBarContainer;
	private TextView mAudioTimerLabel;
	private OnAudioEventListener mAudioEventListener = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mAudioToolbarOffScreen = false;
	private FrameLayout mLayoutFrame;
	private SelectedTextItems mSelectedTextItemsForAudioRepeat;

	/**
	 * Each overlay view is removed from the frame and its field is nulled, so the next build
	 * starts from empty. The off-screen flag and seek-bar reference are reset only when a toolbar
	 * existed.
	 */
	private void removeAudioControls() {
		LinearLayout audioToolbar = (LinearLayout)getLayout().findViewById(R.id.barAudioControls);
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
		if (mAudioToolbar != null) {
			mLayoutFrame.removeView(mAudioToolbar);
			mAudioToolbar = null;
			mAudioToolbarOffScreen = false;
			mAudioSeekBarContainer = null;
		}
	}

	/**
	 * Builds the controls inside the given toolbar. Audio-only books get three rows: seek bar,
	 * transport and settings. Other books get one row with a side button at each end and the seek
	 * bar below it. The seek bar always starts GONE.
	 */
	private void createAudioToolbarUnderText(LinearLayout bottomToolbar) {
		final boolean isRtl = isAudioToolbarRtl();
		final boolean isAudioOnly = isCurrentBookAudioOnly();
		if (isAudioOnly) {
			removeBottomToolbarShadow();
		} else {
			createBottomToolbarShadow();
		}
		mAudioToolbar = bottomToolbar;
		// Force LTR on the toolbar; RTL placement of the side buttons is handled below.
		mAudioToolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		// Both buttons are created in every mode, because the listener and visibility steps below
		// use them whatever the branch.
		btnAudioMenu = createAudioMenuButton(0, 0);
		btnAudioRepeat = createAudioRepeatButton(0, 0);
		btnAudioRepeat.setRepeatMode(getAudioRepeatMode());

		// Hint message shown when the repeat mode changes
		mAudioRepeatHint = new TextView(getActivity());
		mAudioRepeatHint.setPadding(
			dpToPixels(4), dpToPixels(8), dpToPixels(4), dpToPixels(12));	// left/top/right/bottom
		mAudioRepeatHint.setGravity(Gravity.CENTER);
		// The hint is added to the pager container rather than the toolbar. It stays GONE until a
		// repeat mode changes.
		mPagerContainer.addView(mAudioRepeatHint);
		mAudioRepeatHint.setVisibility(View.GONE);

		if (isAudioOnly) {
			// Audio-only rows in this order:
			// seek-bar
			// start, back 10, back, play/pause, forward, forward 10, end
			// repeat-mode, speed, timer

			// Add the seekbar.
			mAudioSeekBarContainer = createAudioSeekBarContainer(6);
			bottomToolbar.addView(mAudioSeekBarContainer);
			createAudioSeekBarForAudioOnlyToolbar(mAudioSeekBarContainer);
			mAudioSeekBarContainer.setVisibility(View.GONE);

			// Add the primary audio controls.
			LinearLayout controlsContainer = createAudioOnlyToolbarRow(getAudioOnlyTransportToolbarHeight());
			bottomToolbar.addView(controlsContainer);
			createAudioButtons(controlsContainer);

			// Add the other less-frequently used audio controls.
			LinearLayout settingsContainer = createAudioOnlyToolbarRow(dpToPixels(48));
			settingsContainer.setGravity(Gravity.CENTER_VERTICAL);
			settingsContainer.addView(btnAudioRepeat);
			settingsContainer.addView(createAudioOnlyToolbarSpacer());
			addAudioOnlyToolbarSettingsControls(settingsContainer);
			bottomToolbar.addView(settingsContainer);
		} else {
			// Controls in this order:
			// Repeat/Menu, audio buttons, Menu/Repeat; the seek-bar is added below them.
			// Add a controls container.
			LinearLayout btnContainer = new LinearLayout(getActivity());
			int btnToolbarHeight = getBottomButtonToolbarHeight();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnToolbarHeight);
			layoutParams.setMargins(0, 0, 0, 0);
			btnContainer.setLayoutParams(layoutParams);
			btnContainer.setGravity(Gravity.CENTER);

			btnContainer.setOrientation(LinearLayout.HORIZONTAL);
			btnContainer.setLayoutTransition(new LayoutTransition());
			bottomToolbar.addView(btnContainer);

			// Add the repeat/menu button on the left (or right if RTL toolbar).
			AppCompatImageButton btnLeft = isRtl ? btnAudioMenu : btnAudioRepeat;
			btnContainer.addView(btnLeft);
			btnLeft.setVisibility(View.VISIBLE);

			// Add the audio controls sub-container (to prevent other controls from shrinking it.)
			LinearLayout controlsContainer = new LinearLayout(getActivity());
			// Zero width with weight 1 makes this container take all space left between the side
			// buttons, so they cannot squeeze it.
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			layoutParams2.setMargins(0, 0, 0, 0);
			controlsContainer.setLayoutParams(layoutParams2);
			controlsContainer.setGravity(Gravity.CENTER);

			controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
			btnContainer.addView(controlsContainer);

			// Add the primary audio controls.
			createAudioButtons(controlsContainer);

			// Add the menu/repeat button on the right (or left if RTL toolbar)
			AppCompatImageButton btnRight = isRtl ? btnAudioRepeat : btnAudioMenu;
			btnContainer.addView(btnRight);
			btnRight.setVisibility(View.VISIBLE);
		}

		// Set up listeners on the settings, menu and repeat buttons, or hide them if not needed.
		if (isAudioOnly) {
			addAudioOnlyToolbarSettingsListeners();
		} else if (hasAudioSettingsMenu()) {
			btnAudioMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mAudioEventListener starts as null and must be set before any toolbar button
					// is clicked.
					mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
				}
			});
		} else {
			// This branch is reached only when isAudioOnly is false, so the result depends on the
			// repeat button. INVISIBLE keeps this slot's width while the repeat button occupies
			// the other side, which keeps the transport controls centred; GONE applies when
			// neither side button is shown.
			int hiddenVisibility = isAudioOnly ? View.GONE : (hasAudioRepeatButton() ? View.INVISIBLE : View.GONE);
			btnAudioMenu.setVisibility(hiddenVisibility);
		}
		if (hasAudioRepeatButton()) {
			btnAudioRepeat.setListener(new AudioRepeatButtonListener() {
				@Override
				public void onRepeatModeChanged(AudioRepeatMode repeatMode) {
					doAfterRepeatModeChanged(repeatMode);
				}
			});
		} else {
			// Same rule mirrored: INVISIBLE keeps the slot when the menu button holds the other
			// side. In the audio-only toolbar the repeat button is GONE.
			int hiddenVisibility = isAudioOnly ? View.GONE : (hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE);
			btnAudioRepeat.setVisibility(hiddenVisibility);
		}

		if (!isAudioOnly) {
			// Add the normal audio seek bar
			mAudioSeekBarContainer = createAudioSeekBarContainer(18);
			bottomToolbar.addView(mAudioSeekBarContainer);
			createAudioSeekBarForNormalToolbar(mAudioSeekBarContainer);
			mAudioSeekBarContainer.setVisibility(View.GONE);
		}
	}

	private void addAudioOnlyToolbarSettingsControls(LinearLayout settingsContainer) {
		if (hasAudioSpeedButton()) {
			btnAudioSpeed = createAudioSettingsButton(R.drawable.ic_speed_black_24, 0, 1);
			settingsContainer.addView(btnAudioSpeed);
		}
		if (hasAudioTimerButton()) {
			btnAudioTimer = createAudioSettingsButton(R.drawable.ic_timer_black_24, 0, 1);
			settingsContainer.addView(btnAudioTimer);

			// Add the timer label.
			mAudioTimerLabel = createAudioTimerLabel();
			settingsContainer.addView(mAudioTimerLabel);
			updateAudioTimerToolbarControl();
		}
	}

	/**
	 * The null checks match the conditional creation of the speed and timer controls.
	 */
	private void addAudioOnlyToolbarSettingsListeners() {
		if (btnAudioSpeed != null) {
			btnAudioSpeed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioSpeedSetting();
				}
			});
		}
		if (btnAudioTimer != null) {
			btnAudioTimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioTimerSetting();
				}
			});
		}
		if (mAudioTimerLabel != null) {
			mAudioTimerLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onShowAudioTimerSetting();
				}
			});
		}
	}

	/**
	 * The LayoutTransition animates children that are added, removed or change visibility in the
	 * row.
	 */
	private LinearLayout createAudioOnlyToolbarRow(int height) {
		LinearLayout row = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		layoutParams.setMargins(0, 0, 0, 0);
		row.setLayoutParams(layoutParams);
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutTransition(new LayoutTransition());
		return row;
	}

	/**
	 * The transport row is 28 dp taller than the normal button row: 84 dp, or 104 dp with the
	 * large play button.
	 */
	private int getAudioOnlyTransportToolbarHeight() {
		return getBottomButtonToolbarHeight() + dpToPixels(28);
	}

	private LinearLayout createAudioSeekBarContainer(int bottomMargin) {
		LinearLayout container = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, bottomMargin);
		container.setLayoutParams(layoutParams);
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.HORIZONTAL);
		return container;
	}

	/**
	 * Weight 1 pushes the repeat button to the left end and the speed and timer controls to the
	 * right.
	 */
	private View createAudioOnlyToolbarSpacer() {
		View spacer = new View(getActivity());
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		return spacer;
	}

	/**
	 * The mode is saved to config before the hint and the selection update read it.
	 */
	private void doAfterRepeatModeChanged(AudioRepeatMode repeatMode) {
		getConfig().setAudioRepeatMode(repeatMode);
		// Display a message.
		showAudioRepeatModeHintMessage(repeatMode);
		updateAudioRepeatSelection();
	}

	private void showAudioRepeatModeHintMessage(AudioRepeatMode repeatMode) {
		if (mAudioRepeatHint != null && hasFeature("audio-repeat-mode-hint")) {
			// Cancel any previous message display actions.
			mHandler.removeCallbacksAndMessages(null);

			// Set the correct text and typeface.
			final String stringId = "Audio_" + repeatMode.getText().replace("-", "_");
			final String message = getString(stringId);
			mAudioRepeatHint.setText(message);
			final Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(
				getAppDefinition(), "ui.bar.audio.hint.text", getActivity());
			getFontManager().setFontDetails(
				getAppDefinition(), mAudioRepeatHint, "ui.bar.audio.hint.text", typeface);

			String backgroundColor = getConfig().getStylePropertyColorValue(
				"ui.bar.audio.hint.text", "background-color");
			// Color.parseColor throws on an unrecognised colour string. A blank value leaves the
			// current background in place.
			if (StringUtils.isNotBlank(backgroundColor)) {
				mAudioRepeatHint.setBackgroundColor(Color.parseColor(backgroundColor));
			}
			// Display the message.
			mAudioRepeatHint.setVisibility(View.VISIBLE);

			// Clear the message after a delay.
			final Runnable r = new Runnable() {
				public void run() {
					mAudioRepeatHint.setVisibility(View.GONE);
				}
			};
			// Runs on the main looper after 1500 ms, hiding the hint unless a newer mode change
			// clears it first.
			mHandler.postDelayed(r, 1500);
		}
	}

	/**
	 * Applies only in REPEAT_SELECTION. An existing selection is kept if it still covers the
	 * current verse; otherwise it is replaced by a selection holding just that verse.
	 */
	private void updateAudioRepeatSelection() {
		if (this.getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
			// See if we need to initialize the repeat selection yet.
			boolean needToResetSelection = true;
			final BookChapter bookChapter = getBookChapterForAudio();
			final AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
			final String currentVerse = getCurrentVerse(bookChapter.getChapter(), audioInfo);

			if (mSelectedTextItemsForAudioRepeat != null) {
				if (mSelectedTextItemsForAudioRepeat.isVerseRangeSelected(currentVerse)) {
					needToResetSelection = false;
				}
			}

			if (needToResetSelection) {
				mSelectedTextItemsForAudioRepeat = new SelectedTextItems();
				mSelectedTextItemsForAudioRepeat.add(currentVerse);
			}
		}
	}

	/**
	 * A stored "repeat-mode" runtime value wins. Otherwise the button's current mode is used, or
	 * REPEAT_OFF_CONTINUE_TO_NEXT_PAGE before the button exists.
	 */
	private AudioRepeatMode getAudioRepeatMode() {
		AudioRepeatMode defaultRepeatMode = btnAudioRepeat != null
			? btnAudioRepeat.getRepeatMode()
			: AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
		String repeatModeStr = getRuntimeValues().getString("repeat-mode", defaultRepeatMode.getText());
		return AudioRepeatMode.fromString(repeatModeStr);
	}

	private void updateAudioRepeatButton() {
		boolean buttonVisible = false;
		// If button is not visible, do not add or remove any options; it will use
		// whatever was last available and is used.
		if (hasAudioRepeatButton()) {
			// EnumSet drops duplicates, so a chapter default equal to one of the two common modes
			// is listed only once.
			EnumSet<AudioRepeatMode> repeatModes = EnumSet.noneOf(AudioRepeatMode.class);
			// Always add the default and 2 common ones.
			final BookChapter bookChapter = getBookChapterForAudio();
			final Book book = bookChapter.getBook();
			final Chapter chapter = bookChapter.getChapter();
			final AudioRepeatMode defaultMode = getLibrary().getDefaultAudioRepeatModeForChapter(
				book, chapter);
			repeatModes.add(defaultMode);
			repeatModes.add(AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
			repeatModes.add(AudioRepeatMode.REPEAT_PAGE);
			// If it makes sense, add repeat selection (chapters that have verses and timing info).
			if (chapter != null && chapter.hasVerseNumbers() && chapter.hasAudioTimings()) {
				repeatModes.add(AudioRepeatMode.REPEAT_SELECTION);
			}
			// Set up the button
			buttonVisible = true;
			if (btnAudioRepeat != null) {
				btnAudioRepeat.setRepeatMode(getAudioRepeatMode());
				btnAudioRepeat.setAvailableRepeatModes(repeatModes);
			}
		}
		if (btnAudioRepeat != null) {
			// When hidden, INVISIBLE keeps the space if the settings menu button is also shown;
			// otherwise the button is GONE.
			int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
			btnAudioRepeat.setVisibility(buttonVisible ? View.VISIBLE : hiddenVisibility);
		}
	}

	private boolean hasAudioRepeatButton() {
		final BookChapter bookChapter = getBookChapterForAudio();
		// Story books never show the repeat button, whatever the feature setting.
		return hasFeature("audio-repeat-mode-button") && !Book.isStoryBook(bookChapter.getBook());
	}

	private boolean hasAudioSettingsMenu() {
		return (AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary()) > 0);
	}

	private boolean hasAudioSpeedButton() {
		return AudioSettingsMenuAdapter.hasPlaybackSpeed(getLibrary());
	}

	private boolean hasAudioTimerButton() {
		return AudioSettingsMenuAdapter.hasSleepTimer(getLibrary());
	}

	private int getBottomButtonToolbarHeight() {
		final boolean isLargePlayButton = getPlayPauseButtonSize() == PlayPauseButtonSize.LARGE;
		// The button row is 76 dp with the large play button and 56 dp otherwise.
		return isLargePlayButton ? dpToPixels(76) : dpToPixels(56);
	}

	/**
	 * In overlay mode the controls live in a new container at the bottom of the frame, and
	 * mAudioToolbar points to it. The passed bottom toolbar receives no controls and is only
	 * painted black.
	 */
	private void createAudioToolbarOverPager(LinearLayout bottomToolbar) {
		// Create an overlay toolbar at the bottom of the pager.
		LinearLayout btnContainer = new LinearLayout(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		btnContainer.setLayoutParams(layoutParams);
		btnContainer.setGravity(Gravity.CENTER);
		btnContainer.setPadding(2, 8, 2, 8);
		mLayoutFrame.addView(btnContainer);
		mAudioToolbar = btnContainer;
		// When audio toolbar is displayed over pager, we want to show
		// a top title toolbar that is overlayed over the pager.
		createTopTitleToolbar();
		// Create the subtitles text view
		createSubtitlesTextView(mLayoutFrame);
		// Set the bottom toolbar background to black.
		bottomToolbar.setBackgroundColor(0xff000000);

		// Add the seek-bar for the picture-style audio book playback.
		createAudioSeekBarForPictureStoryBook(btnContainer);

		mAudioToolbarOffScreen = false;
	}
	
	private void createTopTitleToolbar() {
		// Create a new linear layout for a top toolbar
		LinearLayout topToolbar = new LinearLayout(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		topToolbar.setLayoutParams(layoutParams);
		topToolbar.setPadding(2, 8, 2, 8);
		mLayoutFrame.addView(topToolbar);
		mTopTitleToolbar = topToolbar;

		// If the application has contents screen,
		// add an up button i.e. back button
		final boolean isBackButtonShown = getLibrary().hasContentsScreen();
		if (isBackButtonShown) {
			// Add up button also known as back button.
			ImageButton topTitleUpButton = createImageButton(org.renvaren.app.android.common.R.drawable.ic_back_arrow, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Color.GRAY);
			topTitleUpButton.setPadding(30, 6, 0, 6);
			mTopTitleToolbar.addView(topTitleUpButton);
			topTitleUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mAudioEventListener.onUpButtonPressedOnTopToolbar();
				}
			});
		}

		// Create book title view
		mTopTitleTextView = new TextView(getActivity());
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mTopTitleTextView.setLayoutParams(layoutParams2);
		mTopTitleTextView.setPadding(30, 6, 20, 6);
		// Set the text color, font typeface, etc
		FontManager.INSTANCE.setFontDetails(getLibrary(), mTopTitleTextView, "ui.selector.book", getActivity());

		mTopTitleTextView.setVisibility(View.VISIBLE);
		updateTopTitleToolbarText();

		mTopTitleToolbar.addView(mTopTitleTextView);
	}
	
	/**
	 * Shows an empty title when there is no current book.
	 */
	private void updateTopTitleToolbarText() {
		if (mTopTitleTextView != null) {
			String title = "";
			if (getBook() != null)
				title = getBook().getName();
			mTopTitleTextView.setText(title);
		}
	}
	
	private void createSubtitlesTextView(FrameLayout frame) {
		// Create a new Text view for subtitles
		mSubtitlesTextView = new TextView(getActivity());
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Ten percent of the screen width is kept clear on each side. For example, at 1080 px each
		// margin is 108 px, leaving at most 864 px for the text; the text sits 100 px above the
		// bottom.
		int margin = (int)(getScreenFullWidth() * 0.1);
		layoutParams2.setMargins(margin, 0, margin, 100);
		layoutParams2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mSubtitlesTextView.setLayoutParams(layoutParams2);
		mSubtitlesTextView.setGravity(Gravity.CENTER);
		mSubtitlesTextView.setPadding(20, 6, 20, 6);
		// Set the text color, font typeface, etc
		FontManager.INSTANCE.setFontDetails(getLibrary(), mSubtitlesTextView, "ui.selector.book", getActivity());

		mSubtitlesTextView.setText("");
		// Starts empty and INVISIBLE until subtitle text is supplied.
		mSubtitlesTextView.setVisibility(View.INVISIBLE);
		frame.addView(mSubtitlesTextView);
	}

	/**
	 * Only an exact RTL runtime value counts; a missing value defaults to LTR.
	 */
	private boolean isAudioToolbarRtl() {
		final int dir = getRuntimeValues().getInteger(
			"layout-direction", View.LAYOUT_DIRECTION_LTR);
		return (dir == View.LAYOUT_DIRECTION_RTL);
	}

	private void createAudioButtons(LinearLayout btnContainer) {

		createAudioPlayButton();

		btnStart = createImageButton(getAudioPlaybackStartButtonResId(), 0, 1);

		btnBack = createImageButton(getAudioPlaybackBackButtonResId(), 2, 2);

		btnForward = createImageButton(getAudioPlaybackForwardButtonResId(), 2, 2);

		btnEnd = createImageButton(getAudioPlaybackEndButtonResId(), 1, 0);

		btnForward10 = createImageButton(getAudioPlaybackForward10ButtonResId(), 0, 1);

		btnBack10 = createImageButton(getAudioPlaybackBack10ButtonResId(), 0, 1);

		// Because the toolbar is forced to LTR, the start button is always at the left edge.
		List<ImageButton> buttons = new ArrayList<>();
		// The button order is the same for RTL and LTR toolbars.
		buttons.add(btnStart);
		buttons.add(btnBack10);
		buttons.add(btnBack);
		buttons.add(btnPlay);
		buttons.add(btnForward);
		buttons.add(btnForward10);
		buttons.add(btnEnd);

		for (ImageButton button : buttons) {
			btnContainer.addView(button);
		}

		// Add button click event handlers
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position codes passed on click: 0 start, 1 back, 2 forward, 3 end, 4 back 10, 5
				// forward 10. They do not follow the visual order of the buttons, so keep each
				// code paired with its button.
				if (canClickAudioToolbarButtons()) movePlayerPosition(0);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(1);
			}
		});

		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(2);
			}
		});

		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(3);
			}
		});

		btnBack10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(4);
			}
		});

		btnForward10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickAudioToolbarButtons()) movePlayerPosition(5);
			}
		});
	}

}
