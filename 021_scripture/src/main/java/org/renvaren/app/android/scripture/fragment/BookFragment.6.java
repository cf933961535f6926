/*
 * Builds, refreshes and tears down the audio playback controls of a book page view, in one of two
 * layouts. In the overlaid layout a button strip sits at the bottom of mLayoutFrame over the
 * pager, with a top title bar and a subtitles text view. In the other layout a row of buttons and
 * a hidden seek-bar container are placed in the barAudioControls view below the text.
 * initAudioControls builds the views only while mAudioToolbar is null, and removeAudioControls
 * nulls those fields so the next init builds them again. A repeat-mode change on the repeat button
 * saves the mode, shows a hint for 1.5 seconds through mHandler and may reset the verse selection
 * used for repeating.
 */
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
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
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

/**
 * The view fields stay null until the matching layout builds them, so the update methods check
 * them for null before use.
 */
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
    private AudioRepeatButton btnAudioRepeat;
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    private TextView mAudioRepeatHint;
    private TextView mSubtitlesTextView;
    private LinearLayout mAudioSeekBarContainer;

    /**
     * Starts as null, and the click handlers for the menu and back buttons call it without a
     * check, so it must be set before those buttons can be pressed.
     */
    private OnAudioEventListener mAudioEventListener = null;
    /**
     * Runs on the main looper, so the posted hint-hiding runnable can change views; in this file
     * it only ever carries those runnables.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to false whenever the overlaid toolbar is built and whenever the controls are removed.
     */
    private boolean mAudioToolbarOffScreen = false;
    private FrameLayout mLayoutFrame;
    /**
     * The verses repeated in REPEAT_SELECTION mode; it is replaced by the single current verse
     * whenever it does not already cover that verse.
     */
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    /**
     * Calling this again after the toolbar exists does not rebuild it; only the timings load and
     * the colour and toolbar refresh run. To switch layouts, call removeAudioControls first.
     */
    public void initAudioControls() {
        if (mAudioToolbar == null) {
            LinearLayout bottomToolbar = (LinearLayout) getLayout().findViewById(R.id.barAudioControls);
            // The overlaid layout adds its views to mLayoutFrame, while the other layout fills the
            // barAudioControls view itself.
            if (isAudioToolbarOverlaid()) {
                createAudioToolbarOverPager(bottomToolbar);
            } else {
                createAudioToolbarUnderText(bottomToolbar);
            }
        }
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        // Timings are requested only when audio info exists but has none yet; a null audioInfo
        // skips loading entirely.
        if (audioInfo != null && !audioInfo.hasTimings()) {
            getMediaFileManager().loadTimingsFile(bookChapter);
        }
        updateAudioColors();
        updateAudioToolbar();
    }

    /**
     * Clears every child of barAudioControls, which in the under-text layout is the audio toolbar
     * itself, then detaches the overlay views from mLayoutFrame. Nulling mAudioToolbar is what
     * lets initAudioControls build the controls again.
     */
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
        if (mAudioToolbar != null) {
            mLayoutFrame.removeView(mAudioToolbar);
            mAudioToolbar = null;
            mAudioToolbarOffScreen = false;
            mAudioSeekBarContainer = null;
        }
    }

    /**
     * Lays out a row as [side button][playback controls][side button]. When the runtime direction
     * is RTL the menu and repeat buttons swap sides, while the row itself stays LTR so the
     * playback buttons keep their order. For example, with RTL the menu sits left and repeat sits
     * right.
     */
    private void createAudioToolbarUnderText(LinearLayout bottomToolbar) {
        boolean isRtl = isAudioToolbarRtl();

        createBottomToolbarShadow();

        LinearLayout btnContainer = new LinearLayout(getActivity());
        // The row is 76dp tall with a large play button, otherwise 56dp.
        int btnToolbarHeight = getBottomButtonToolbarHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnToolbarHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        btnContainer.setLayoutParams(layoutParams);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Animates changes in the row, such as side buttons appearing or disappearing.
        btnContainer.setLayoutTransition(new LayoutTransition());
        bottomToolbar.addView(btnContainer);

        // The toolbar field points at the existing barAudioControls view, not at the new row, so
        // removal works through removeAllViews.
        mAudioToolbar = bottomToolbar;
        mAudioToolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // always LTR for this group of buttons
        btnAudioMenu = createAudioMenuButton(0, 0);
        btnAudioRepeat = createAudioRepeatButton(0, 0);
        // The button was just created, so getAudioRepeatMode falls back to the button's own mode
        // unless a "repeat-mode" runtime value is set.
        btnAudioRepeat.setRepeatMode(getAudioRepeatMode());

        // audio repeat hint is added to the pager container
        mAudioRepeatHint = new TextView(getActivity());
        mAudioRepeatHint.setPadding(dpToPixels(4), dpToPixels(8), dpToPixels(4), dpToPixels(12));
        mAudioRepeatHint.setGravity(Gravity.CENTER);
        // The hint lives in the pager container and stays GONE until
        // showAudioRepeatModeHintMessage shows it.
        mPagerContainer.addView(mAudioRepeatHint);
        mAudioRepeatHint.setVisibility(View.GONE);

        AppCompatImageButton btnLeft = (isRtl ? btnAudioMenu : btnAudioRepeat);
        btnContainer.addView(btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        LinearLayout controlsContainer = new LinearLayout(getActivity());
        // A width of 0 with weight 1 makes the controls group take all the width left between the
        // two side buttons.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        layoutParams.setMargins(0, 0, 0, 0);
        controlsContainer.setLayoutParams(layoutParams2);
        controlsContainer.setGravity(Gravity.CENTER);
        controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.addView(controlsContainer);

        createAudioButtons(controlsContainer);

        AppCompatImageButton btnRight = (isRtl ? btnAudioRepeat : btnAudioMenu);
        btnContainer.addView(btnRight);
        btnRight.setVisibility(View.VISIBLE);

        if (hasAudioSettingsMenu()) {
            btnAudioMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
                }
            });
        } else {
            // If the repeat button still shows, the menu becomes INVISIBLE so it keeps its width
            // and the controls stay centred; with neither button shown it is GONE.
            int hiddenVisibility = hasAudioRepeatButton() ? View.INVISIBLE : View.GONE;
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
            // Mirrors the menu case: the repeat button keeps its space only when the settings menu
            // is shown.
            int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
            btnAudioRepeat.setVisibility(hiddenVisibility);
        }

        // create audio seek bar
        mAudioSeekBarContainer = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin is given in pixels, because setMargins takes pixel values.
        layoutParams.setMargins(0, 0, 0, 18);
        mAudioSeekBarContainer.setLayoutParams(layoutParams);
        mAudioSeekBarContainer.setGravity(Gravity.CENTER);
        mAudioSeekBarContainer.setOrientation(LinearLayout.HORIZONTAL);
        bottomToolbar.addView(mAudioSeekBarContainer);
        createAudioSeekBarForNormalToolbar(mAudioSeekBarContainer);
        // The seek bar is built now but starts hidden.
        mAudioSeekBarContainer.setVisibility(View.GONE);
    }

    /**
     * Saves the new mode to config before updating the selection; updateAudioRepeatSelection reads
     * the mode through getAudioRepeatMode, which falls back to the button's current mode.
     */
    private void doAfterRepeatModeChanged(AudioRepeatMode repeatMode) {
        getConfig().setAudioRepeatMode(repeatMode);
        showAudioRepeatModeHintMessage(repeatMode);
        updateAudioRepeatSelection();
    }

    /**
     * Does nothing unless the hint view exists and the "audio-repeat-mode-hint" feature is on. The
     * string id is the mode text with hyphens turned into underscores and "Audio_" in front; a
     * mode text "a-b" gives "Audio_a_b".
     */
    private void showAudioRepeatModeHintMessage(AudioRepeatMode repeatMode) {
        if (mAudioRepeatHint != null && hasFeature("audio-repeat-mode-hint")) {
            // remove any pending hint messages
            mHandler.removeCallbacksAndMessages(null);

            String stringId = "Audio_" + repeatMode.getText().replace("-", "_");
            String message = getString(stringId);
            mAudioRepeatHint.setText(message);
            Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(getAppDefinition(), "ui.bar.audio.hint.text", getActivity());
            getFontManager().setFontDetails(getAppDefinition(), mAudioRepeatHint, "ui.bar.audio.hint.text", typeface);

            String backgroundColor = getConfig().getStylePropertyColorValue("ui.bar.audio.hint.text", "background-color");
            // With a blank configured colour the hint keeps whatever background it already had.
            if (StringUtils.isNotBlank(backgroundColor)) {
                mAudioRepeatHint.setBackgroundColor(Color.parseColor(backgroundColor));
            }

            mAudioRepeatHint.setVisibility(View.VISIBLE);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mAudioRepeatHint.setVisibility(View.GONE);
                }
            };
            // The hint hides itself 1500 ms after the most recent mode change.
            mHandler.postDelayed(r, 1500);
        }
    }

    /**
     * Acts only in REPEAT_SELECTION mode. An existing selection whose verse range includes the
     * current verse is kept; otherwise the selection becomes just the current verse.
     */
    private void updateAudioRepeatSelection() {
        if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
            boolean needToResetSelection = true;

            BookChapter bookChapter = getBookChapterForAudio();
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            String currentVerse = getCurrentVerse(bookChapter.getChapter(), audioInfo);
            if (mSelectedTextItemsForAudioRepeat != null) {
                // if we already have a selection and this matches current selection, we don't need to reset the selection
                if (mSelectedTextItemsForAudioRepeat.isVerseRangeSelected(currentVerse)) {
                    needToResetSelection = false;
                }
            }

            if (needToResetSelection) {
                // set repeat selection to be the current verse
                mSelectedTextItemsForAudioRepeat = new SelectedTextItems();
                mSelectedTextItemsForAudioRepeat.add(currentVerse);
            }
        }
    }

    /**
     * A "repeat-mode" runtime value takes precedence. Otherwise the default is the repeat button's
     * mode if the button exists, or REPEAT_OFF_CONTINUE_TO_NEXT_PAGE before it is built. Either
     * string then goes through AudioRepeatMode.fromString.
     */
    private AudioRepeatMode getAudioRepeatMode() {
        AudioRepeatMode defaultRepeatMode = (btnAudioRepeat != null ?
                btnAudioRepeat.getRepeatMode() : AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE);
        String repeatModeStr = getRuntimeValues().getString("repeat-mode", defaultRepeatMode.getText());
        return AudioRepeatMode.fromString(repeatModeStr);
    }

    private void updateAudioRepeatButton() {
        boolean buttonVisible = false;
        if (hasAudioRepeatButton()) {
            // An EnumSet holds each mode once, so a chapter default that equals one of the fixed
            // modes added below is not doubled.
            EnumSet<AudioRepeatMode> repeatModes = EnumSet.noneOf(AudioRepeatMode.class);

            BookChapter bookChapter = getBookChapterForAudio();
            Book book = bookChapter.getBook();
            Chapter chapter = bookChapter.getChapter();
            AudioRepeatMode defaultMode = getLibrary().getDefaultAudioRepeatModeForChapter(book, chapter);
            repeatModes.add(defaultMode);
            repeatModes.add(AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatModes.add(AudioRepeatMode.REPEAT_PAGE);
            // repeating a selection needs verse numbers and audio timings
            if (chapter != null && chapter.hasVerseNumbers() && chapter.hasAudioTimings()) {
                repeatModes.add(AudioRepeatMode.REPEAT_SELECTION);
            }
            buttonVisible = true;
            if (btnAudioRepeat != null) {
                btnAudioRepeat.setRepeatMode(getAudioRepeatMode());
                btnAudioRepeat.setAvailableRepeatModes(repeatModes);
            }
        }
        if (btnAudioRepeat != null) {
            // Uses the same hiding rule as when the toolbar is built, so the settings menu keeps
            // its place when the repeat button is hidden.
            int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
            btnAudioRepeat.setVisibility(buttonVisible ? View.VISIBLE : hiddenVisibility);
        }
    }

    private boolean hasAudioRepeatButton() {
        BookChapter bookChapter = getBookChapterForAudio();
        // Requires the "audio-repeat-mode-button" feature and a book that is not a story book.
        return hasFeature("audio-repeat-mode-button") && !Book.isStoryBook(bookChapter.getBook());
    }

    private boolean hasAudioSettingsMenu() {
        // Requires the "settings-audio-speed" feature and a media player that can change speed.
        return hasFeature("settings-audio-speed") && AppMediaPlayer.canChangePlayerSpeed();
    }

    private int getBottomButtonToolbarHeight() {
        boolean isLargePlayButton = (getPlayPauseButtonSize() == PlayPauseButtonSize.LARGE);
        return (isLargePlayButton ? dpToPixels(76) : dpToPixels(56));
    }

    /**
     * Places a full-width strip at the bottom of the frame over the pager, then adds the top title
     * bar and the subtitles view to the same frame. This layout creates no menu or repeat button,
     * so those fields stay null unless an earlier build set them.
     */
    private void createAudioToolbarOverPager(LinearLayout bottomToolbar) {
        LinearLayout btnContainer = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnContainer.setLayoutParams(layoutParams);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setPadding(2, 8, 2, 8);
        mLayoutFrame.addView(btnContainer);

        mAudioToolbar = btnContainer;

        createTopTitleToolbar();
        createSubtitlesTextView(mLayoutFrame);

        // audio toolbar is placed on top of viewpager in this case
        bottomToolbar.setBackgroundColor(Color.BLACK);

        createAudioSeekBarForPictureStoryBook(btnContainer);

        mAudioToolbarOffScreen = false;
    }

    /**
     * Pins a bar to the top of the frame. It has a back button only when the library has a
     * contents screen, and the book title follows that button.
     */
    private void createTopTitleToolbar() {
        LinearLayout topToolbar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        topToolbar.setLayoutParams(layoutParams);
        topToolbar.setPadding(2, 8, 2, 8);
        mLayoutFrame.addView(topToolbar);

        mTopTitleToolbar = topToolbar;

        boolean isBackButtonShown = getLibrary().hasContentsScreen();
        if (isBackButtonShown) {
            final ImageButton topTitleUpButton = createImageButton(org.renvaren.app.android.common.R.drawable.ic_back_arrow,
                    1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    -1, Color.GRAY);
            topTitleUpButton.setPadding(30, 6, 0, 6);
            mTopTitleToolbar.addView(topTitleUpButton);
            topTitleUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing the back button is passed to mAudioEventListener, which must not be
                    // null at that point.
                    mAudioEventListener.onUpButtonPressedOnTopToolbar();
                }
            });
        }

        mTopTitleTextView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTopTitleTextView.setLayoutParams(layoutParams2);
        mTopTitleTextView.setPadding(30, 6, 20, 6);
        FontManager.INSTANCE.setFontDetails(getLibrary(), mTopTitleTextView, "ui.selector.book", getActivity());
        mTopTitleTextView.setVisibility(View.VISIBLE);
        // Sets the text before the view is added, so the bar shows the book name as soon as it
        // appears.
        updateTopTitleToolbarText();
        mTopTitleToolbar.addView(mTopTitleTextView);
    }

    private void updateTopTitleToolbarText() {
        if (mTopTitleTextView != null) {
            // With no current book the title is empty rather than stale.
            String title = (getBook() != null ? getBook().getName() : "");
            mTopTitleTextView.setText(title);
        }
    }

    /**
     * Centres the subtitles near the bottom of the frame, with a margin of 10% of the full screen
     * width on each side (108 pixels on a 1080-pixel screen) and 100 pixels above the bottom. The
     * view starts empty and INVISIBLE, so it keeps its place in the layout.
     */
    private void createSubtitlesTextView(FrameLayout frame) {
        mSubtitlesTextView = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) (getScreenFullWidth() * 0.1);
        layoutParams2.setMargins(margin, 0, margin, 100);
        layoutParams2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mSubtitlesTextView.setLayoutParams(layoutParams2);
        mSubtitlesTextView.setGravity(Gravity.CENTER);
        mSubtitlesTextView.setPadding(20, 6, 20, 6);
        FontManager.INSTANCE.setFontDetails(getLibrary(), mSubtitlesTextView, "ui.selector.book", getActivity());
        mSubtitlesTextView.setText("");
        mSubtitlesTextView.setVisibility(View.INVISIBLE);
        frame.addView(mSubtitlesTextView);
    }

    private boolean isAudioToolbarRtl() {
        // Reads the direction from the "layout-direction" runtime value and treats anything other
        // than RTL as LTR, which is also the default.
        int dir = getRuntimeValues().getInteger("layout-direction", View.LAYOUT_DIRECTION_LTR);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Adds the buttons in the order start, back 10, back, play, forward, forward 10, end. Each
     * button except play sends its own code to movePlayerPosition: start 0, back 1, forward 2, end
     * 3, back 10 sends 4, forward 10 sends 5.
     */
    private void createAudioButtons(LinearLayout btnContainer) {
        createAudioPlayButton();
        btnStart = createImageButton(getAudioPlaybackStartButtonResId(), 0, 1);
        btnBack = createImageButton(getAudioPlaybackBackButtonResId(), 2, 2);
        btnForward = createImageButton(getAudioPlaybackForwardButtonResId(), 2, 2);
        btnEnd = createImageButton(getAudioPlaybackEndButtonResId(), 1, 0);
        btnForward10 = createImageButton(getAudioPlaybackForward10ButtonResId(), 0, 1);
        btnBack10 = createImageButton(getAudioPlaybackBack10ButtonResId(), 0, 1);

        List<ImageButton> buttons = new ArrayList<>();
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

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each seek click is ignored while canClickAudioToolbarButtons returns false.
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(0);
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(1);
                }
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(2);
                }
            }
        });
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(3);
                }
            }
        });
        btnBack10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(4);
                }
            }
        });
        btnForward10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClickAudioToolbarButtons()) {
                    movePlayerPosition(5);
                }
            }
        });
    }

    /**
     * The play button's clickable state gates every other transport button, and with no play
     * button all of them are ignored.
     */
    private boolean canClickAudioToolbarButtons() {
        return (btnPlay != null && btnPlay.isClickable());
    }

    /**
     * The play icon takes its colour from its own style name, while every other icon shares the
     * "ui.bar.audio.icon" colour.
     */
    private void updateAudioButtonImages() {
        int color = getAudioButtonImageColor("ui.bar.audio.play.icon");
        if (btnPlay != null) {
            btnPlay.updateImageColor(color);
        }
        //   start at beginning; rewind; fast forward; next file
        color = getAudioButtonImageColor("ui.bar.audio.icon");
        updateImageButtonColor(btnStart, getAudioPlaybackStartButtonResId(), color);
        updateImageButtonColor(btnBack, getAudioPlaybackBackButtonResId(), color);
        updateImageButtonColor(btnForward, getAudioPlaybackForwardButtonResId(), color);
        updateImageButtonColor(btnEnd, getAudioPlaybackEndButtonResId(), color);
        updateImageButtonColor(btnForward10, getAudioPlaybackForward10ButtonResId(), color);
        updateImageButtonColor(btnBack10, getAudioPlaybackBack10ButtonResId(), color);
        updateImageButtonColor(btnFullScreen, org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, color);
        updateImageButtonColor(btnFullScreenExit, R.drawable.ic_fullscreen_exit_white, color);
        // The menu and repeat buttons exist only in the under-text layout, so they are checked for
        // null here.
        if (btnAudioMenu != null) {
            updateImageButtonColor(btnAudioMenu, getImageResIdForAudioMenuButton(), color);
        }
        if (btnAudioRepeat != null) {
            btnAudioRepeat.updateImageColor(color);
        }
    }

    private void updatePlayButton(AudioState audioState) {
        if (btnPlay != null) {
            // The colour is looked up again on each state change, so a change in style or layout
            // shows on the next update.
            btnPlay.updateButton(audioState, getAudioButtonImageColor("ui.bar.audio.play.icon"));
        }
    }

    /**
     * In the overlaid layout icons are always white, whatever the style says. Otherwise the
     * style's "color" value is parsed, with gray used when parsing fails.
     */
    private int getAudioButtonImageColor(String styleName) {
        int iconColor;
        if (isAudioToolbarOverlaid()) {
            iconColor = Color.WHITE;
        } else {
            String color = getConfig().getStylePropertyColorValue(styleName, "color");
            iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
        }
        return iconColor;
    }

    /**
     * The same resource id is used when a button is created and again in updateAudioButtonImages,
     * so both places draw the same icon.
     */
    private int getAudioPlaybackStartButtonResId() {
        return R.drawable.ic_skip_previous_black_36;
    }

    private int getAudioPlaybackEndButtonResId() {
        return R.drawable.ic_skip_next_black_36;
    }

    private int getAudioPlaybackBackButtonResId() {
        return R.drawable.ic_fast_rewind_black_36;
    }

    private int getAudioPlaybackForwardButtonResId() {
        return R.drawable.ic_fast_forward_black_36;
    }

    private int getAudioPlaybackForward10ButtonResId() {
        return R.drawable.ic_forward_10_black_36;
    }

    private int getAudioPlaybackBack10ButtonResId() {
        return R.drawable.ic_replay_10_black_36;
    }

    /**
     * Clicks on the play button are not gated by canClickAudioToolbarButtons; they always go to
     * onPlayButtonPressed.
     */
    private void createAudioPlayButton() {
        btnPlay = createPlayPauseButton(14, 10);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonPressed();
            }
        });
    }
}
