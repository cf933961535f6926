/*
 * Builds and drives the book screen's audio controls in one of two layouts: a toolbar under the
 * text, or controls overlaid on the page frame with a top title bar and a subtitle line. In the
 * under-text layout a row of transport buttons sits between a settings-menu button and a
 * repeat-mode button, with a seek bar container below it that starts hidden. A repeat-mode change
 * is saved to config, shown as a hint that hides itself after 1.5 s, and may reset the verse
 * selection to the current verse. A play press is routed by the play button's state: start a
 * prepared player, prepare and then start, or pause. mPagerContainer must be set before the
 * under-text toolbar is built, and mLayoutFrame before the overlay one.
 */
package org.renvaren.app.android.scripture.fragment;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.OnAudioEventListener;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.components.AudioRepeatButtonListener;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * Fragment that shows a book's pages with their audio controls; it registers itself both as a
 * pager size-change listener and as an audio focus listener.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Receives the repeat-mode hint view in createAudioToolbarUnderText, so it must be non-null
     * before that method runs.
     */
    private LinearLayout mPagerContainer;

    /**
     * Holds the bottom toolbar that was passed in for the under-text layout, or the button
     * container inside mLayoutFrame for the overlay layout.
     */
    private LinearLayout mAudioToolbar;
    /**
     * Only created by createTopTitleToolbar in the overlay layout; it stays null otherwise.
     */
    private LinearLayout mTopTitleToolbar;
    private TextView mTopTitleTextView;
    /**
     * Its clickable state gates every other transport button through canClickAudioToolbarButtons,
     * and its AudioState decides whether a press plays or pauses.
     */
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
    /**
     * Built only in the under-text layout, so showAudioRepeatModeHintMessage checks it for null.
     */
    private TextView mAudioRepeatHint;
    private TextView mSubtitlesTextView;
    private LinearLayout mAudioSeekBarContainer;
    /**
     * Receives settings-menu and top-bar up-button events; it starts as null and is dereferenced
     * in those click handlers.
     */
    private OnAudioEventListener mAudioEventListener = null;
    /**
     * Bound to the main looper so the hint-hiding runnable runs on the UI thread;
     * removeCallbacksAndMessages(null) clears everything pending on it, not just the hint
     * runnable.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAudioToolbarOffScreen = false;
    /**
     * The overlay layout adds its button container, top title bar and subtitles to this frame, so
     * it must be set before createAudioToolbarOverPager.
     */
    private FrameLayout mLayoutFrame;

    /**
     * Verses to repeat in REPEAT_SELECTION mode; it is replaced by the current verse alone
     * whenever it does not already cover that verse.
     */
    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    private void createAudioToolbarUnderText(LinearLayout bottomToolbar) {
        boolean isRtl = isAudioToolbarRtl();
        createBottomToolbarShadow();
        LinearLayout btnContainer = new LinearLayout(getActivity());
        int btnToolbarHeight = getBottomButtonToolbarHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnToolbarHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        btnContainer.setLayoutParams(layoutParams);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Animates the toolbar when buttons inside it change visibility.
        btnContainer.setLayoutTransition(new LayoutTransition());
        bottomToolbar.addView(btnContainer);
        mAudioToolbar = bottomToolbar;
        mAudioToolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // or parent will mirror (margins, padding, and views)

        btnAudioMenu = createAudioMenuButton(0, 0);
        btnAudioRepeat = createAudioRepeatButton(0, 0);
        // The repeat button was created just above, so its own mode is the fallback that
        // getAudioRepeatMode uses if no runtime value is stored.
        btnAudioRepeat.setRepeatMode(getAudioRepeatMode());
        mAudioRepeatHint = new TextView(getActivity());
        mAudioRepeatHint.setPadding(dpToPixels(4), dpToPixels(8), dpToPixels(4), dpToPixels(12));
        mAudioRepeatHint.setGravity(Gravity.CENTER);
        // The hint goes into the pager container rather than the toolbar, and starts GONE so it
        // takes no space until a mode change shows it.
        mPagerContainer.addView(mAudioRepeatHint);
        mAudioRepeatHint.setVisibility(View.GONE);

        // add "left" audio toolbar button
        AppCompatImageButton btnLeft = isRtl ? btnAudioMenu : btnAudioRepeat;
        // The toolbar is forced to LTR, so in RTL the menu and repeat buttons are swapped by hand
        // here and at the right-hand side below.
        btnContainer.addView(btnLeft);
        btnLeft.setVisibility(View.VISIBLE);

        // add control button linear layout
        LinearLayout controlsContainer = new LinearLayout(getActivity());
        // A width of 0 with weight 1 makes the transport buttons fill all the space left between
        // the two side buttons.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);
        layoutParams.setMargins(0, 0, 0, 0);
        controlsContainer.setLayoutParams(layoutParams2);
        controlsContainer.setGravity(Gravity.CENTER);
        controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.addView(controlsContainer);
        createAudioButtons(controlsContainer);

        // add "right" audio toolbar button
        AppCompatImageButton btnRight = isRtl ? btnAudioRepeat : btnAudioMenu;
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
            // If the repeat button is still shown, the menu button becomes INVISIBLE so it keeps
            // its width and the transport buttons stay centred; if both are absent, both are GONE.
            int hiddenVisibility = hasAudioRepeatButton() ? View.INVISIBLE : View.GONE;
            btnAudioMenu.setVisibility(hiddenVisibility);
        }

        if (hasAudioRepeatButton()) {
            btnAudioRepeat.setListener(new AudioRepeatButtonListener() {
                @Override
                public void onRepeatModeChanged(AudioRepeatMode repeatMode) {
                    // Each tap on the repeat button persists the new mode, shows its hint and
                    // refreshes the repeat selection.
                    doAfterRepeatModeChanged(repeatMode);
                }
            });
        }
        else {
            int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
            btnAudioRepeat.setVisibility(hiddenVisibility);
        }

        mAudioSeekBarContainer = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 18 is a raw pixel value, not converted through dpToPixels.
        layoutParams.setMargins(0, 0, 0, 18);
        mAudioSeekBarContainer.setLayoutParams(layoutParams);
        mAudioSeekBarContainer.setGravity(Gravity.CENTER);
        mAudioSeekBarContainer.setOrientation(LinearLayout.HORIZONTAL);
        bottomToolbar.addView(mAudioSeekBarContainer);
        createAudioSeekBarForNormalToolbar(mAudioSeekBarContainer);
        // The seek bar is built now but stays hidden until other code shows it.
        mAudioSeekBarContainer.setVisibility(View.GONE);
    }

    /**
     * The mode is saved before the selection is refreshed; updateAudioRepeatSelection only acts
     * when getAudioRepeatMode reports REPEAT_SELECTION.
     */
    private void doAfterRepeatModeChanged(AudioRepeatMode repeatMode) {
        getConfig().setAudioRepeatMode(repeatMode);
        showAudioRepeatModeHintMessage(repeatMode);
        updateAudioRepeatSelection();
    }

    /**
     * Does nothing unless the hint view exists and the "audio-repeat-mode-hint" feature is on.
     */
    private void showAudioRepeatModeHintMessage(AudioRepeatMode repeatMode) {
        if (mAudioRepeatHint != null && hasFeature("audio-repeat-mode-hint")) {
            mHandler.removeCallbacksAndMessages(null); // Cancel current visibility handlers
            // The string id is built from the mode's text with hyphens turned into underscores; a
            // mode text of "a-b" would look up "Audio_a_b".
            String stringId = "Audio_" + repeatMode.getText().replace("-", "_");
            String message = getString(stringId);
            mAudioRepeatHint.setText(message);
            Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(getAppDefinition(),
                    "ui.bar.audio.hint.text", getActivity());
            getFontManager().setFontDetails(getAppDefinition(), mAudioRepeatHint,
                    "ui.bar.audio.hint.text", typeface);
            // Override background color if one is set for the hint
            String backgroundColor = getConfig().getStylePropertyColorValue(
                    "ui.bar.audio.hint.text", "background-color");
            // A blank value keeps the current background; Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            if (StringUtils.isNotBlank(backgroundColor)) {
                mAudioRepeatHint.setBackgroundColor(Color.parseColor(backgroundColor));
            }
            mAudioRepeatHint.setVisibility(View.VISIBLE);
            // hide the hint after 1.5 seconds
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mAudioRepeatHint.setVisibility(View.GONE);
                }
            };
            // Pending callbacks were cleared above, so a quick second mode change restarts the 1.5
            // s timer instead of the earlier runnable hiding the new hint early.
            mHandler.postDelayed(r, 1500L);
        }
    }

    /**
     * Only in REPEAT_SELECTION mode: keeps the selection if its verse range already covers the
     * verse now playing, otherwise replaces it with a single-verse selection.
     */
    private void updateAudioRepeatSelection() {
        if (getAudioRepeatMode() == AudioRepeatMode.REPEAT_SELECTION) {
            boolean needToResetSelection = true;
            BookChapter bookChapter = getBookChapterForAudio();
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
            // The current verse is worked out from the chapter and the audio timing info of its
            // audio file.
            String currentVerse = getCurrentVerse(bookChapter.getChapter(), audioInfo);
            if (mSelectedTextItemsForAudioRepeat != null) {
                if (mSelectedTextItemsForAudioRepeat.isVerseRangeSelected(currentVerse)) {
                    needToResetSelection = false;
                }
            }
            // For example, with verses 3 to 5 selected and playback at verse 7, the selection
            // becomes just verse 7; at verse 4 it is kept.
            if (needToResetSelection) {
                mSelectedTextItemsForAudioRepeat = new SelectedTextItems();
                mSelectedTextItemsForAudioRepeat.add(currentVerse);
            }
        }
    }

    /**
     * The runtime "repeat-mode" string wins; otherwise the repeat button's mode is used, or
     * REPEAT_OFF_CONTINUE_TO_NEXT_PAGE before the button exists, and the text is turned back into
     * a mode with fromString.
     */
    private AudioRepeatMode getAudioRepeatMode() {
        AudioRepeatMode defaultRepeatMode = btnAudioRepeat != null ? btnAudioRepeat.getRepeatMode() : AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        String repeatModeStr = getRuntimeValues().getString("repeat-mode", defaultRepeatMode.getText());
        return AudioRepeatMode.fromString(repeatModeStr);
    }

    /**
     * Rebuilds the set of modes the repeat button offers for the current chapter and re-syncs its
     * displayed mode.
     */
    private void updateAudioRepeatButton() {
        boolean buttonVisible = false;

        if (hasAudioRepeatButton()) {
            // EnumSet ignores duplicates, so if the chapter's default mode is one of the modes
            // added below, it appears only once.
            EnumSet<AudioRepeatMode> repeatModes = EnumSet.noneOf(AudioRepeatMode.class);
            BookChapter bookChapter = getBookChapterForAudio();
            Book book = bookChapter.getBook();
            Chapter chapter = bookChapter.getChapter();
            AudioRepeatMode defaultMode = getLibrary().getDefaultAudioRepeatModeForChapter(book, chapter);
            repeatModes.add(defaultMode);
            repeatModes.add(AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatModes.add(AudioRepeatMode.REPEAT_PAGE);
            // Repeating a selection needs verse numbers and audio timings, so REPEAT_SELECTION is
            // offered only when the chapter has both.
            if (chapter != null && chapter.hasVerseNumbers() && chapter.hasAudioTimings()) {
                repeatModes.add(AudioRepeatMode.REPEAT_SELECTION);
            }
            buttonVisible = true;

            if (btnAudioRepeat != null) {
                btnAudioRepeat.setRepeatMode(getAudioRepeatMode());
                btnAudioRepeat.setAvailableRepeatModes(repeatModes);
            }
        }
        // Uses the same hidden-visibility rule as at creation: INVISIBLE when the menu button
        // still needs the balancing space, GONE otherwise.
        if (btnAudioRepeat != null) {
            int hiddenVisibility = hasAudioSettingsMenu() ? View.INVISIBLE : View.GONE;
            btnAudioRepeat.setVisibility(buttonVisible ? View.VISIBLE : hiddenVisibility);
        }
    }

    /**
     * Requires the "audio-repeat-mode-button" feature and a book that Book.isStoryBook does not
     * report as a story book.
     */
    private boolean hasAudioRepeatButton() {
        BookChapter bookChapter = getBookChapterForAudio();
        return hasFeature("audio-repeat-mode-button") && !Book.isStoryBook(bookChapter.getBook());
    }

    /**
     * Requires both the "settings-audio-speed" feature and a player that can change speed.
     */
    private boolean hasAudioSettingsMenu() {
        return hasFeature("settings-audio-speed") && AppMediaPlayer.canChangePlayerSpeed();
    }

    private int getBottomButtonToolbarHeight() {
        boolean isLargePlayButton = getPlayPauseButtonSize() == PlayPauseButtonSize.LARGE;
        // The toolbar is 76 dp tall for a LARGE play button and 56 dp for any other size.
        return isLargePlayButton ? dpToPixels(76) : dpToPixels(56);
    }

    /**
     * Overlay layout: the button container is pinned to the bottom of mLayoutFrame, while the
     * passed-in bottom toolbar is only painted black and receives no buttons.
     */
    private void createAudioToolbarOverPager(LinearLayout bottomToolbar) {
        LinearLayout btnContainer = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        btnContainer.setLayoutParams(layoutParams);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setPadding(2, 8, 2, 8);
        mLayoutFrame.addView(btnContainer);
        mAudioToolbar = btnContainer;

        // The title bar and subtitles are added after the button container, and FrameLayout draws
        // later children on top of earlier ones.
        createTopTitleToolbar();
        createSubtitlesTextView(mLayoutFrame);

        bottomToolbar.setBackgroundColor(Color.BLACK);
        createAudioSeekBarForPictureStoryBook(btnContainer);

        // The overlaid toolbar starts on screen.
        mAudioToolbarOffScreen = false;
    }

    /**
     * Builds the top bar: a back button when the library has a contents screen, followed by the
     * book name.
     */
    private void createTopTitleToolbar() {
        LinearLayout topToolbar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        topToolbar.setLayoutParams(layoutParams);
        topToolbar.setPadding(2, 8, 2, 8);
        mLayoutFrame.addView(topToolbar);
        mTopTitleToolbar = topToolbar;

        boolean isBackButtonShown = getLibrary().hasContentsScreen();
        if (isBackButtonShown) {
            ImageButton topTitleUpButton = createImageButton(
                    org.renvaren.app.android.common.R.drawable.ic_back_arrow, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, -1,
                    Color.GRAY);
            topTitleUpButton.setPadding(30, 6, 0, 6);
            mTopTitleToolbar.addView(topTitleUpButton);
            topTitleUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The up button only forwards the press to mAudioEventListener.
                    mAudioEventListener.onUpButtonPressedOnTopToolbar();
                }
            });
        }

        mTopTitleTextView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mTopTitleTextView.setLayoutParams(layoutParams2);
        mTopTitleTextView.setPadding(30, 6, 20, 6);
        FontManager.INSTANCE.setFontDetails(getLibrary(), mTopTitleTextView, "ui.selector.book", getActivity());
        mTopTitleTextView.setVisibility(View.VISIBLE);
        // The title is filled in before the view is added, and it can be refreshed later through
        // updateTopTitleToolbarText.
        updateTopTitleToolbarText();
        mTopTitleToolbar.addView(mTopTitleTextView);
    }

    private void updateTopTitleToolbarText() {
        if (mTopTitleTextView != null) {
            // With no current book the title is empty rather than stale.
            String title = getBook() != null ? getBook().getName() : "";
            mTopTitleTextView.setText(title);
        }
    }

    private void createSubtitlesTextView(FrameLayout frame) {
        mSubtitlesTextView = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The side margins are 10% of the screen width each, so a 1080 px screen gives 108 px on
        // the left and right.
        int margin = (int)(getScreenWidth() * 0.1);
        layoutParams2.setMargins(margin, 0, margin, 100);
        layoutParams2.gravity = Gravity.BOTTOM | Gravity.CENTER;
        mSubtitlesTextView.setLayoutParams(layoutParams2);
        mSubtitlesTextView.setGravity(Gravity.CENTER);
        mSubtitlesTextView.setPadding(20, 6, 20, 6);
        FontManager.INSTANCE.setFontDetails(getLibrary(), mSubtitlesTextView, "ui.selector.book", getActivity());
        mSubtitlesTextView.setText("");
        // It starts INVISIBLE and empty, keeping its place in the frame until a subtitle is shown.
        mSubtitlesTextView.setVisibility(View.INVISIBLE);
        frame.addView(mSubtitlesTextView);
    }

    private boolean isAudioToolbarRtl() {
        // Reads the "layout-direction" runtime value, defaulting to LTR when none is set.
        int dir = getRuntimeValues().getInteger("layout-direction", View.LAYOUT_DIRECTION_LTR);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Creates the play button and six transport buttons, adds them in on-screen order and wires
     * each one to movePlayerPosition.
     */
    private void createAudioButtons(LinearLayout btnContainer) {
        createAudioPlayButton();
        btnStart = createImageButton(getAudioPlaybackStartButtonResId(), 0, 1);
        btnBack = createImageButton(getAudioPlaybackBackButtonResId(), 2, 2);
        btnForward = createImageButton(getAudioPlaybackForwardButtonResId(), 2, 2);
        btnEnd = createImageButton(getAudioPlaybackEndButtonResId(), 1, 0);

        btnForward10 = createImageButton(getAudioPlaybackForward10ButtonResId(), 0, 1);
        btnBack10 = createImageButton(getAudioPlaybackBack10ButtonResId(), 0, 1);

        // The order of this list, not the order the buttons were created in, decides their
        // left-to-right placement.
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

        // position codes: 0 start, 1 back, 2 forward, 3 end, 4 back 10s, 5 forward 10s
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Returns false until createAudioPlayButton has run and whenever the play button is set
     * non-clickable, which disables all seek buttons together.
     */
    private boolean canClickAudioToolbarButtons() {
        return btnPlay != null && btnPlay.isClickable();
    }

    /**
     * The play icon takes its colour from "ui.bar.audio.play.icon"; every other icon shares the
     * "ui.bar.audio.icon" colour.
     */
    private void updateAudioButtonImages() {
        int color = getAudioButtonImageColor("ui.bar.audio.play.icon");
        if (btnPlay != null) {
            btnPlay.updateImageColor(color);
        }
        color = getAudioButtonImageColor("ui.bar.audio.icon");
        updateImageButtonColor(btnStart, getAudioPlaybackStartButtonResId(), color);
        updateImageButtonColor(btnBack, getAudioPlaybackBackButtonResId(), color);
        updateImageButtonColor(btnForward, getAudioPlaybackForwardButtonResId(), color);
        updateImageButtonColor(btnEnd, getAudioPlaybackEndButtonResId(), color);
        updateImageButtonColor(btnForward10, getAudioPlaybackForward10ButtonResId(), color);
        updateImageButtonColor(btnBack10, getAudioPlaybackBack10ButtonResId(), color);
        updateImageButtonColor(btnFullScreen, org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, color);
        updateImageButtonColor(btnFullScreenExit, R.drawable.ic_fullscreen_exit_white, color);
        if (btnAudioMenu != null) {
            updateImageButtonColor(btnAudioMenu, getImageResIdForAudioMenuButton(), color);
        }
        if (btnAudioRepeat != null) {
            btnAudioRepeat.updateImageColor(color);
        }
    }

    private void updatePlayButton(AudioState audioState) {
        if (btnPlay != null) {
            // The play button redraws for the given state using the play-icon colour.
            btnPlay.updateButton(audioState, getAudioButtonImageColor("ui.bar.audio.play.icon"));
        }
    }

    private int getAudioButtonImageColor(String styleName) {
        int iconColor;
        // When the toolbar is overlaid the icons are forced to white, whatever the style says.
        if (isAudioToolbarOverlaid()) {
            iconColor = Color.WHITE;
        } else {
            String color = (getConfig()).getStylePropertyColorValue(styleName, "color");
            // Gray is the fallback passed to parseColor for a missing or unusable style colour.
            iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
        }
        return iconColor;
    }

    /**
     * The six drawable getters below return fixed icons; createAudioButtons and
     * updateAudioButtonImages both use them, so a new icon must be changed only here.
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

    private void createAudioPlayButton() {
        btnPlay = createPlayPauseButton(14, 10);
        // Every press is handled by onPlayButtonPressed.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonPressed();
            }
        });
    }

    /**
     * Acts on the state shown by the play button, not by querying the player directly.
     */
    private void onPlayButtonPressed() {
        AudioState audioState = btnPlay.getAudioState();
        // Toolbar updating is switched on before any branch runs, including a pause.
        setAudioToolbarUpdatingEnabled(true);
        switch (audioState) {
            case PAUSED:
                AudioPlayers players = getAudioPlayers();
                AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                boolean isPrepared = pli != null && pli.isPrepared();
                // The repeat selection is refreshed before playback starts, so in REPEAT_SELECTION
                // mode it covers the verse playback resumes from.
                updateAudioRepeatSelection();
                // Start directly only when an audio or background player exists and the current
                // playlist item is prepared; a null item counts as not prepared.
                if (players.hasAudioOrBackgroundPlayer() && isPrepared) {
                    Log.i("AB-Audio", "Play button pressed: audio already prepared");
                    startPlayer();
                }
                else {
                    Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                    boolean isStartAfterPrepared = true;
                    // Otherwise the player is shown and initialised with a request to start as
                    // soon as preparation finishes.
                    showAndInitialisePlayer(isStartAfterPrepared);
                }
                break;
            case PLAYING:
                Log.i("AB-Audio", "Pause button pressed");
                pausePlayer();
                break;
            // Any other state leaves the player untouched.
            default:
                break;
        }
    }

}
