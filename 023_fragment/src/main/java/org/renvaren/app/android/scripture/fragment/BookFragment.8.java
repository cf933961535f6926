package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    private LinearLayout mAudioToolbar;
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
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    private CustomSeekBar mAudioSeekBar;
    private TextView mAudioSeekBarLabel;
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;
    private TextView mAudioTimerLabel;
    private OnAudioEventListener mAudioEventListener = null;

    /**
     * The play button's clickability acts as the gate for every toolbar button; with no play
     * button, none can be clicked.
     */
    private boolean canClickAudioToolbarButtons() {
        return (btnPlay != null && btnPlay.isClickable());
    }

    /**
     * Every control is recoloured from the current style or overlay state. The play button uses
     * its own style name, and all other controls share one.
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
        // Both full-screen buttons are recoloured, including whichever one is hidden, so either
        // matches when it is shown.
        updateImageButtonColor(btnFullScreen, org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, color);
        updateImageButtonColor(btnFullScreenExit, R.drawable.ic_fullscreen_exit_white, color);
        if (btnAudioMenu != null) {
            updateImageButtonColor(btnAudioMenu, getImageResIdForAudioMenuButton(), color);
        }
        if (btnAudioSpeed != null) {
            updateImageButtonColor(btnAudioSpeed, R.drawable.ic_speed_black_24, color);
        }
        if (btnAudioTimer != null) {
            updateImageButtonColor(btnAudioTimer, R.drawable.ic_timer_black_24, color);
        }
        if (mAudioTimerLabel != null) {
            mAudioTimerLabel.setTextColor(color);
        }
        updateAudioSeekBarColor(color);
        if (btnAudioRepeat != null) {
            btnAudioRepeat.updateImageColor(color);
        }
    }

    private void updateAudioSeekBarColor(int color) {
        if (mAudioSeekBar != null) {
            mAudioSeekBar.setProgressColor(color);
        }
        if (mAudioSeekBarLabelBefore != null) {
            mAudioSeekBarLabelBefore.setTextColor(color);
        }
        if (mAudioSeekBarLabelAfter != null) {
            mAudioSeekBarLabelAfter.setTextColor(color);
        }
        if (mAudioSeekBarLabel != null) {
            mAudioSeekBarLabel.setTextColor(color);
        }
    }

    /**
     * Update the audio timer label or button on the toolbar.
     */
    public void updateAudioTimerToolbarControl() {
        // Does nothing unless the timer button, its label and the listener all exist. Otherwise
        // exactly one of the label and the button is visible at a time.
        if (btnAudioTimer != null && mAudioTimerLabel != null && mAudioEventListener != null) {
            boolean showRemainingTime = mAudioEventListener.isAudioTimerActive();
            if (showRemainingTime) {
                mAudioTimerLabel.setText(mAudioEventListener.getAudioTimerRemainingText());
                mAudioTimerLabel.setVisibility(View.VISIBLE);
                btnAudioTimer.setVisibility(View.GONE);
            } else {
                mAudioTimerLabel.setVisibility(View.GONE);
                btnAudioTimer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayButton(AudioState audioState) {
        if (btnPlay != null) {
            // The colour is looked up again on every state change, so the play icon follows
            // whether the toolbar is overlaid.
            btnPlay.updateButton(audioState, getAudioButtonImageColor("ui.bar.audio.play.icon"));
        }
    }

    private int getAudioButtonImageColor(String styleName) {
        int iconColor;
        // A landscape story book overlays the toolbar on the page, so icons are always white there
        // and style colours are ignored.
        if (isAudioToolbarOverlaid()) {
            iconColor = Color.WHITE;
        } else {
            String color = getConfig().getStylePropertyColorValue(styleName, "color");
            // Falls back to gray when the style colour is missing or cannot be parsed.
            iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
        }
        return iconColor;
    }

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
        this.btnPlay = createPlayPauseButton(14, 10);
        this.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonPressed();
            }
        });
    }

    private void onPlayButtonPressed() {
        AudioState audioState = btnPlay.getAudioState();
        // Turned on before pausing or starting, so the toolbar reflects the new state.
        setAudioToolbarUpdatingEnabled( true );
        // Only PLAYING and PAUSED are handled; a button in any other state ignores the press.
        switch (audioState) {
            case PLAYING:
                Log.i("AB-Audio", "Pause button pressed");
                pausePlayer();
                break;
            case PAUSED:
                AudioPlayers players = getAudioPlayers();
                if (players != null) {
                    AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                    // With no current playlist item, or one not yet prepared, playback goes
                    // through showAndInitialisePlayer instead of starting directly.
                    boolean isPrepared = (pli != null && pli.isPrepared());
                    // Runs on both paths, so the repeat setting is applied before playback begins.
                    updateAudioRepeatSelection();
                    if (players.hasAudioOrBackgroundPlayer() && isPrepared) {
                        Log.i("AB-Audio", "Play button pressed: audio already prepared");
                        startPlayer();
                    } else {
                        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                        showAndInitialisePlayer(true);
                    }
                }
                break;
        }
    }

    private ImageButton createAudioFullScreenButton() {
        btnFullScreen = createImageButton(org.renvaren.app.android.common.R.drawable.ic_fullscreen_black_24, 0, 10);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEventListener.onFullScreenButtonPressed();
            }
        });
        return btnFullScreen;
    }

    private ImageButton createAudioFullScreenExitButton() {
        btnFullScreenExit = createImageButton(R.drawable.ic_fullscreen_exit_white, 0, 10);
        btnFullScreenExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEventListener.onFullScreenExitButtonPressed();
            }
        });
        return btnFullScreenExit;
    }

    private void createAudioSeekBarForNormalToolbar(LinearLayout container) {
        TextView lblBefore = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        lblBefore.setLayoutParams(layoutParams2);
        lblBefore.setPadding(dpToPixels(12), dpToPixels(3), dpToPixels(8), dpToPixels(3));
        lblBefore.setTextColor(Color.GRAY);
        // Reserves at least the width of a "00:00" time plus padding, so the weighted seek bar
        // keeps a steady width while the time text changes.
        int beforeMinWidth = getMinAudioSeekbarTimeLabelWidth(lblBefore) + lblBefore.getPaddingLeft() + lblBefore.getPaddingRight();
        lblBefore.setMinWidth(beforeMinWidth);
        container.addView(lblBefore);

        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Zero width with weight 1 makes the seek bar take all the width left after the two time
        // labels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dpToPixels(30));
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        // A range of 0..2000 sets the drag resolution. The seek handlers divide by getMax(), so
        // changing this value keeps the position mapping correct.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                seekToPlayerPositionBasedOnSeekBarPosition(progress);
            }
        });
        container.addView(mAudioSeekBar);

        TextView lblAfter = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, 0, 0, 0);
        lblAfter.setLayoutParams(layoutParams3);
        lblAfter.setPadding(dpToPixels(8), dpToPixels(3), dpToPixels(12), dpToPixels(3));
        lblAfter.setTextColor(Color.GRAY);
        int afterMinWidth = getMinAudioSeekbarTimeLabelWidth(lblAfter) + lblAfter.getPaddingLeft() + lblAfter.getPaddingRight();
        lblAfter.setMinWidth(afterMinWidth);
        container.addView(lblAfter);

        mAudioSeekBarLabelBefore = lblBefore;
        mAudioSeekBarLabelAfter = lblAfter;
    }

    private void createAudioSeekBarForAudioOnlyToolbar(LinearLayout container) {
        // Audio-only books stack the seek bar above a row of time labels instead of placing
        // everything on one line.
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPixels(8), dpToPixels(2), dpToPixels(8), 0);

        // Row 1: full-width seek bar
        mAudioSeekBar = new CustomSeekBar(getActivity());
        LinearLayout.LayoutParams seekBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(30));
        seekBarLayoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(seekBarLayoutParams);
        // Same 0..2000 range as the normal toolbar, so both layouts map progress to audio position
        // the same way.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                seekToPlayerPositionBasedOnSeekBarPosition(progress);
            }
        });
        container.addView(mAudioSeekBar);

        // Row 2: time labels with spacer between them
        LinearLayout labelsContainer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelsLayoutParams.setMargins(0, 0, 0, dpToPixels(4));
        labelsContainer.setLayoutParams(labelsLayoutParams);
        labelsContainer.setGravity(Gravity.CENTER_VERTICAL);
        labelsContainer.setOrientation(LinearLayout.HORIZONTAL);

        TextView lblBefore = new TextView(getActivity());
        LinearLayout.LayoutParams beforeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lblBefore.setLayoutParams(beforeLayoutParams);
        lblBefore.setPadding(dpToPixels(4), 0, dpToPixels(4), 0);
        lblBefore.setTextColor(Color.GRAY);
        labelsContainer.addView(lblBefore);

        View spacer = new View(getActivity());
        // The weighted spacer pushes the two time labels to opposite ends of the row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        labelsContainer.addView(spacer);

        TextView lblAfter = new TextView(getActivity());
        LinearLayout.LayoutParams afterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lblAfter.setLayoutParams(afterLayoutParams);
        lblAfter.setPadding(dpToPixels(4), 0, dpToPixels(4), 0);
        lblAfter.setTextColor(Color.GRAY);
        labelsContainer.addView(lblAfter);

        container.addView(labelsContainer);

        mAudioSeekBarLabelBefore = lblBefore;
        mAudioSeekBarLabelAfter = lblAfter;
    }

    private static int getMinAudioSeekbarTimeLabelWidth(TextView label) {
        // Rounds up so a fractional measured text width is never truncated below what the text
        // needs.
        return (int) Math.ceil(label.getPaint().measureText("00:00"));
    }

    private void seekToPlayerPositionBasedOnSeekBarPosition(int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        org.renvaren.app.lib.scripture.library.Chapter chapter = bookChapter.getChapter();
        if (chapter != null) {
            AppMediaPlayer player = getPlayer();
            long totalDuration = getAudioDuration(chapter);
            // The seek bar's position is scaled to the chapter's audio length. For example,
            // progress 1000 of 2000 on a duration of 240000 gives 0.5 * 240000 = 120000. The label
            // still shows this position even when there is no player to seek.
            double percent = (double)progress / mAudioSeekBar.getMax();
            int newPosition = (int)(percent * totalDuration);
            if (player != null) {
                seekToPositionInPlayer(player, newPosition);
            }
            updateAudioSeekBarCurrentPositionLabel(newPosition);
        }
    }

    private void createAudioSeekBarForPictureStoryBook(LinearLayout btnContainer) {
        List<View> components = new ArrayList<>();
        boolean isRtl = isAudioToolbarRtl();
        createAudioPlayButton();
        btnPlay.setPadding(20, 6, 12, 6);
        components.add(btnPlay);
        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Weight 1 lets the seek bar fill whatever the play button, label and other buttons leave.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        int lrPadding = dpToPixels(12);
        mAudioSeekBar.setPadding(lrPadding, 6, lrPadding, 6);
        // In picture story books this bar spans the whole book's audio rather than one chapter;
        // see doOnSeekBarPositionChangedByUser.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                doOnSeekBarPositionChangedByUser(seekBar, progress);
            }
        });
        components.add(mAudioSeekBar);

        mAudioSeekBarLabel = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        mAudioSeekBarLabel.setLayoutParams(layoutParams2);
        mAudioSeekBarLabel.setPadding(20, 6, 24, 6);
        mAudioSeekBarLabel.setTextColor(Color.WHITE);
        components.add(mAudioSeekBarLabel);

        ImageButton btnFullScreen = createAudioFullScreenButton();
        components.add(btnFullScreen);
        ImageButton btnFullScreenExit = createAudioFullScreenExitButton();
        components.add(btnFullScreenExit);

        if (hasAudioSettingsMenu()) {
            int imageResId = getImageResIdForAudioMenuButton();
            btnAudioMenu = createImageButton(imageResId, 0, 1);
            components.add(btnAudioMenu);
            btnAudioMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
                }
            });
        }
        if (isRtl) {
            // Components are collected in left-to-right order and reversed as a whole for
            // right-to-left toolbars, so the play button ends up at the far end. The menu button
            // must be added to the list before this point for it to be mirrored too.
            Collections.reverse(components);  // Arabic etc
        }
        for (View component : components) {
            btnContainer.addView(component);
        }
    }

    private void doOnSeekBarPositionChangedByUser(CustomSeekBar seekBar, int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        Chapter currentChapter = bookChapter.getChapter();

        // Multiplying before dividing keeps precision; computing progress / getMax() first in
        // integer arithmetic would give 0 for every position short of the end. For example, a
        // total of 600000 with progress 500 of 2000 gives 600000 * 500 / 2000 = 150000.
        long audioPosition = book.getTotalAudioDuration() * progress / seekBar.getMax();

        // Move to the page that holds the chosen position in the book's audio
        int pageNumber = book.getPageNumberFromAudioPosition(audioPosition);
        // The page number is used directly as the chapter to show.
        Chapter nextChapter = book.getChapter(pageNumber);
        // Chapters are compared by reference. Dragging within the current page changes nothing,
        // and only a move onto another page stops playback, moves there and leaves the toolbar
        // paused.
        if (nextChapter != currentChapter) {
            stopPlayer();
            setCurrentChapter(nextChapter);
            moveToCurrentChapter(false);
            updateAudioToolbar(AudioState.PAUSED);
        }
    }

    private int getImageResIdForAudioMenuButton() {
        int menuItemsCount = AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary());
        int imageResId = org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24;
        // With exactly one menu item, the button shows that item's own icon; zero or several items
        // keep the overflow icon. Item id 6001 gets the timer icon, and any other single item gets
        // the speed icon.
        if (menuItemsCount == 1) {
            int itemId = AudioSettingsMenuAdapter.getMenuItemId(getLibrary(), 0);
            if (itemId == 6001) {
                imageResId = R.drawable.ic_timer_black_24;
            } else {
                imageResId = R.drawable.ic_speed_black_24;
            }
        }
        return imageResId;
    }

    private boolean isAudioToolbarOverlaid() {
        BookChapter bookChapter = getBookChapterForAudio();
        // The toolbar counts as overlaid only in landscape and only for story books.
        return isScreenLandscape() && Book.isStoryBook(bookChapter.getBook());
    }

    private boolean hasAudioToolbar() {
        return (mAudioToolbar != null);
    }

    @Override
    protected void showBottomToolbarShadow() {
        // No shadow is drawn above the audio-only toolbar while it is visible; every other case
        // keeps the base behaviour.
        if (isCurrentBookAudioOnly() && isAudioToolbarVisible()) {
            // No shadow above the visible audio-only toolbar
            hideBottomToolbarShadow();
        } else {
            super.showBottomToolbarShadow();
        }
    }

    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight) {
        return createImageButton(imgResId, marginLeft, marginRight, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Color.GRAY);
    }

    /**
     * Returns null when the fragment has no activity, so no button is built.
     */
    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight, int width, int height, int weight, int color) {
        AppCompatImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new AppCompatImageButton(activity);
            updateImageButtonLayout(button, marginLeft, marginRight, width, height, weight);
            updateImageButtonColor(button, imgResId, color);
            updateImageButtonSelectableBackground(button);
            int paddingLeftRight = dpToPixels(5);
            int paddingTopBottom = dpToPixels(8);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    /**
     * Returns null when the fragment has no activity. The style and size must be set before
     * getButtonSizeInPixels is read for the layout.
     */
    private PlayPauseImageButton createPlayPauseButton(int marginLeft, int marginRight) {
        PlayPauseImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new PlayPauseImageButton(activity);
            PlayPauseButtonStyle style = getPlayPauseButtonStyle();
            button.setButtonStyle(style);
            PlayPauseButtonSize buttonSize = getPlayPauseButtonSize();
            button.setButtonSize(buttonSize);
            int paddingLeftRight = dpToPixels(4);
            int paddingTopBottom = dpToPixels(2);
            // Audio-only books get extra padding so the ripple has room around the larger button.
            // The layout size includes the padding on both sides, so the icon is not squeezed. For
            // example, a 48 px icon with 8 px padding and 16 px extra gives a width of 48 + 2 * (8
            // + 16) = 96.
            int extraRipplePadding = isCurrentBookAudioOnly() ? dpToPixels(8) : 0;
            int sizeInPixels = button.getButtonSizeInPixels();
            updateImageButtonLayout(button, marginLeft, marginRight,
                    sizeInPixels + (paddingLeftRight + extraRipplePadding) * 2,
                    sizeInPixels + (paddingTopBottom + extraRipplePadding) * 2, 0);
            button.updateImageColor(Color.GRAY);

            updateImageButtonSelectableBackground(button);
            button.setPadding(paddingLeftRight + extraRipplePadding, paddingTopBottom + extraRipplePadding,
                    paddingLeftRight + extraRipplePadding, paddingTopBottom + extraRipplePadding);
        }
        return button;
    }

    private PlayPauseButtonStyle getPlayPauseButtonStyle() {
        PlayPauseButtonStyle result = PlayPauseButtonStyle.fromString(
                getFeatures().getValueOrDefault("audio-play-button-style", PlayPauseButtonStyle.ARROW.getText()));
        // Audio-only books always use the filled circle, whatever the feature setting says.
        if (isCurrentBookAudioOnly()) {
            result = PlayPauseButtonStyle.FILLED_CIRCLE;
        }
        return result;
    }

    private PlayPauseButtonSize getPlayPauseButtonSize() {
        PlayPauseButtonSize result = PlayPauseButtonSize.fromString(
                getFeatures().getValueOrDefault("audio-play-button-size", PlayPauseButtonSize.NORMAL.getText()));
        // Audio-only books always use the large size, whatever the feature setting says.
        if (isCurrentBookAudioOnly()) {
            result = PlayPauseButtonSize.LARGE;
        }
        return result;
    }
}
