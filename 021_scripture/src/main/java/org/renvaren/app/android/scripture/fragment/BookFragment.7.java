/*
 * Builds and drives the audio controls of a book-reading fragment, creating toolbar widgets
 * (play/pause, repeat, settings menu, full-screen buttons, a seek bar with time labels) and wiring
 * their clicks to audio actions. A play press goes through onPlayButtonPressed, which either
 * starts an already prepared playlist item or asks for it to be prepared. Pause and stop both halt
 * the media observer and image transitions and reset the toolbar to PAUSED, but only stop releases
 * the players. Two seek-bar layouts exist: one seeks inside the current chapter's audio, the
 * picture-story one maps progress across the whole book and switches chapters. startPlayer hands
 * both players to syncStartPlayers, which can let background music lead the spoken audio by one
 * second.
 */
package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;

public class BookFragment extends BaseFragment
        implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Container of the audio controls; hasAudioToolbar treats null as having no toolbar, and
     * updateAudioColors then does nothing.
     */
    private LinearLayout mAudioToolbar;
    private LinearLayout mTopTitleToolbar;
    private PlayPauseImageButton btnPlay;
    private AppCompatImageButton btnAudioMenu;
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    /**
     * May be null; updateAudioColors checks it before tinting.
     */
    private TextView mSubtitlesTextView;
    /**
     * Built by whichever seek-bar layout runs. Both layouts set its maximum to 2000, so progress
     * is a fraction of the audio in steps of 1/2000.
     */
    private CustomSeekBar mAudioSeekBar;
    /**
     * Single white time label, created only by the picture-story layout.
     */
    private TextView mAudioSeekBarLabel;
    /**
     * Time labels on either side of the seek bar in the normal layout. They are assigned only
     * after both have been added to the container.
     */
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;

    /**
     * Receives full-screen and settings-menu clicks. The click handlers call it without a null
     * check, so it has to be set before any of those buttons can be clicked.
     */
    private OnAudioEventListener mAudioEventListener = null;

    /**
     * Acts on the state the button shows rather than querying the player: PAUSED starts or
     * prepares, PLAYING pauses, and any other state is ignored. Toolbar updating is enabled on
     * every press, including ignored ones.
     */
    private void onPlayButtonPressed() {
        AudioState audioState = btnPlay.getAudioState();
        setAudioToolbarUpdatingEnabled(true);
        switch (audioState) {
            case PAUSED: {
                AudioPlayers players = getAudioPlayers();
                AudioPlaylistItem pli = players.getCurrentPlaylistItem();
                // A null current item counts as not prepared, so it takes the prepare path below.
                boolean isPrepared = (pli != null && pli.isPrepared());
                // Runs before both the immediate-start branch and the prepare branch.
                updateAudioRepeatSelection();
                // Both conditions are needed. Players without a prepared item, or a prepared item
                // without players, fall through to preparation.
                if (players.hasAudioOrBackgroundPlayer() && isPrepared) {
                    Log.i("AB-Audio", "Play button pressed: audio already prepared");
                    startPlayer();
                    break;
                }
                // Audio is not ready yet, so prepare it and start once prepared
                Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                showAndInitialisePlayer(true);
                break;
            }
            case PLAYING: {
                Log.i("AB-Audio", "Pause button pressed");
                pausePlayer();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the full-screen button with a right margin of 10 raw pixels (not dp), keeps it in
     * btnFullScreen and forwards clicks to the audio event listener.
     */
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

    /**
     * Mirror of the full-screen button, using the white exit icon and the exit callback.
     */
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

    /**
     * Lays out label, seek bar and label in a row. The seek bar is 30 dp high and takes all
     * leftover width. Each label gets a minimum width so the bar does not shift as the time text
     * changes.
     */
    private void createAudioSeekBarForNormalToolbar(LinearLayout btnContainer) {
        TextView lblBefore = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        lblBefore.setLayoutParams(layoutParams2);
        lblBefore.setPadding(dpToPixels(12), dpToPixels(3), dpToPixels(8), dpToPixels(3));
        lblBefore.setTextColor(Color.GRAY);
        // setMinWidth covers the whole view, but the text is measured alone, so the padding is
        // added. Example: "00:00" measuring 31.2 px rounds up to 32, and the left and right
        // padding are added on top.
        int beforeMinWidth = getMinAudioSeekbarTimeLabelWidth(lblBefore) + lblBefore.getPaddingLeft() + lblBefore.getPaddingRight();
        lblBefore.setMinWidth(beforeMinWidth);
        btnContainer.addView(lblBefore);

        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Width 0 with weight 1 makes the bar share out all horizontal space the two labels leave.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dpToPixels(30));
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        // With a maximum of 2000, each progress step on a 200-second chapter is 100 ms of audio.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                // In this layout, dragging seeks inside the current chapter only.
                BookFragment.this.seekToPlayerPositionBasedOnSeekBarPosition(progress);
            }
        });
        btnContainer.addView(mAudioSeekBar);

        TextView lblAfter = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, 0, 0, 0);
        lblAfter.setLayoutParams(layoutParams3);
        lblAfter.setPadding(dpToPixels(8), dpToPixels(3), dpToPixels(12), dpToPixels(3));
        lblAfter.setTextColor(Color.GRAY);
        int afterMinWidth = getMinAudioSeekbarTimeLabelWidth(lblAfter) + lblAfter.getPaddingLeft() + lblAfter.getPaddingRight();
        lblAfter.setMinWidth(afterMinWidth);
        btnContainer.addView(lblAfter);

        mAudioSeekBarLabelBefore = lblBefore;
        mAudioSeekBarLabelAfter = lblAfter;
    }

    /**
     * Measures with the label's current paint, so text size must be set beforehand to get a
     * matching width. Rounds up so the text is not clipped by a fractional pixel.
     */
    private static int getMinAudioSeekbarTimeLabelWidth(TextView label) {
        return (int) Math.ceil(label.getPaint().measureText("00:00"));
    }

    /**
     * Scales the chapter's total audio duration by progress/max. Example: progress 500 of 2000
     * with a duration of 180000 gives 0.25 × 180000 = 45000. The label is updated even when no
     * player exists, so the time display follows the thumb before audio is loaded. Nothing happens
     * for a null chapter.
     */
    private void seekToPlayerPositionBasedOnSeekBarPosition(int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();
        if (chapter != null) {
            AppMediaPlayer player = getPlayer();
            long totalDuration = getAudioDuration(chapter);
            double percent = (double) progress / (double) mAudioSeekBar.getMax();
            // The cast truncates toward zero, so the position never passes the scaled duration.
            int newPosition = (int)(percent * totalDuration);
            if (player != null) {
                seekToPositionInPlayer(player, newPosition);
            }
            updateAudioSeekBarCurrentPositionLabel(newPosition);
        }
    }

    /**
     * Picture-story layout: play button, seek bar, time label, both full-screen buttons and an
     * optional settings button. They are collected in a list first so the whole order can be
     * mirrored for right-to-left before anything is added to the container.
     */
    private void createAudioSeekBarForPictureStoryBook(LinearLayout btnContainer) {
        List<View> components = new ArrayList<>();
        boolean isRtl = isAudioToolbarRtl();

        createAudioPlayButton();
        // This padding is in raw pixels, not dp.
        btnPlay.setPadding(20, 6, 12, 6);
        components.add(btnPlay);

        mAudioSeekBar = new CustomSeekBar(getActivity());
        // Fills the container's height, unlike the fixed 30 dp bar of the normal layout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(layoutParams);
        int lrPadding = dpToPixels(12);
        mAudioSeekBar.setPadding(lrPadding, 6, lrPadding, 6);
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                // Here a drag changes the chapter rather than seeking within the audio.
                BookFragment.this.doOnSeekBarPositionChangedByUser(seekBar, progress);
            }
        });
        components.add(mAudioSeekBar);

        mAudioSeekBarLabel = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        mAudioSeekBarLabel.setLayoutParams(layoutParams2);
        mAudioSeekBarLabel.setPadding(20, 6, 24, 6);
        mAudioSeekBarLabel.setTextColor(Color.WHITE);
        components.add(mAudioSeekBarLabel);

        ImageButton btnFullScreen = createAudioFullScreenButton();
        components.add(btnFullScreen);

        ImageButton btnFullScreenExit = createAudioFullScreenExitButton();
        components.add(btnFullScreenExit);

        // The menu button exists only when there is a settings menu, and its icon depends on how
        // many items the menu has.
        if (hasAudioSettingsMenu()) {
            int imageResId = getImageResIdForAudioMenuButton();
            btnAudioMenu = createImageButton(imageResId, 0, 1);
            components.add(btnAudioMenu);
            btnAudioMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped button itself to the listener.
                    mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
                }
            });
        }

        // Reversing the list mirrors the visual order, so the play button ends up at the right
        // edge.
        if (isRtl) {
            Collections.reverse(components);
        }
        for(View component : components) {
            btnContainer.addView(component);
        }
    }

    /**
     * Maps progress to a position in the whole book's audio, then to a page, then to a chapter.
     * Only when that chapter differs by reference from the current one does it stop playback,
     * switch chapters, move the pager and show PAUSED. A drag that stays inside the current
     * chapter does nothing, not even a seek.
     */
    private void doOnSeekBarPositionChangedByUser(CustomSeekBar seekBar, int progress) {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        Chapter currentChapter = bookChapter.getChapter();
        // Multiplying before dividing keeps integer precision; dividing first would give 0 for
        // every progress below max. Example: total 600000 at progress 1000 of 2000 gives 600000 ×
        // 1000 / 2000 = 300000.
        long audioPosition = (book.getTotalAudioDuration() * progress) / seekBar.getMax();
        int pageNumber = book.getPageNumberFromAudioPosition(audioPosition);
        Chapter nextChapter = book.getChapter(pageNumber);
        if (nextChapter != currentChapter) {
            // Stops first so the old chapter's players are released before the chapter changes.
            stopPlayer();
            setCurrentChapter(nextChapter);
            moveToCurrentChapter(false);
            updateAudioToolbar(AudioState.PAUSED);
        }
    }

    /**
     * A single menu item gets the speed icon directly; two or more get the generic overflow icon.
     */
    private int getImageResIdForAudioMenuButton() {
        int menuItemsCount = AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary());
        return menuItemsCount == 1 ? R.drawable.ic_speed_black_24 : org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24;
    }

    /**
     * The toolbar counts as overlaid only for story books in landscape; updateAudioColors then
     * uses translucent colours.
     */
    private boolean isAudioToolbarOverlaid() {
        BookChapter bookChapter = getBookChapterForAudio();
        return isScreenLandscape() && Book.isStoryBook(bookChapter.getBook());
    }

    private boolean hasAudioToolbar() {
        return mAudioToolbar != null;
    }

    /**
     * Shortcut for a wrap-content, unweighted, gray-tinted button.
     */
    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight) {
        return createImageButton(imgResId, marginLeft, marginRight,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, Color.GRAY);
    }

    /**
     * Returns null when the fragment has no activity. Callers that attach listeners to the result
     * rely on the fragment being attached.
     */
    private AppCompatImageButton createImageButton(int imgResId, int marginLeft, int marginRight,
                                                   int width, int height, int weight, int color) {
        AppCompatImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new AppCompatImageButton(activity);
            updateImageButtonLayout(button, marginLeft, marginRight, width, height, weight);
            updateImageButtonColor(button, imgResId, color);
            updateImageButtonSelectableBackground(button);
            // Gives the icon 5 dp of padding at the sides and 8 dp above and below.
            int paddingLeftRight = dpToPixels(5);
            int paddingTopBottom = dpToPixels(8);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    /**
     * Style and size come from feature settings, defaulting to ARROW and NORMAL, and the size in
     * pixels drives the layout dimensions. Like the other builders, it returns null without an
     * activity.
     */
    private PlayPauseImageButton createPlayPauseButton(int marginLeft, int marginRight) {
        PlayPauseImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new PlayPauseImageButton(activity);

            PlayPauseButtonStyle style = PlayPauseButtonStyle.fromString(getFeatures()
                    .getValueOrDefault("audio-play-button-style", PlayPauseButtonStyle.ARROW.getText()));
            button.setButtonStyle(style);

            PlayPauseButtonSize buttonSize = getPlayPauseButtonSize();
            button.setButtonSize(buttonSize);

            int paddingLeftRight = dpToPixels(4);
            int paddingTopBottom = dpToPixels(2);
            int sizeInPixels = button.getButtonSizeInPixels();
            updateImageButtonLayout(button, marginLeft, marginRight,
                     sizeInPixels + paddingTopBottom * 2,
                     sizeInPixels + paddingLeftRight * 2,
                    0);
            button.updateImageColor(Color.GRAY);
            updateImageButtonSelectableBackground(button);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    /**
     * Reads the "audio-play-button-size" feature, defaulting to NORMAL.
     */
    private PlayPauseButtonSize getPlayPauseButtonSize() {
        return PlayPauseButtonSize.fromString(getFeatures().getValueOrDefault(
                "audio-play-button-size", PlayPauseButtonSize.NORMAL.getText()));
    }

    /**
     * Height is the 24 dp icon plus half the gap between toolbar height and icon. Example: icon 72
     * px and toolbar 168 px gives 72 + (168 − 72) / 2 = 120. Integer division drops any odd half
     * pixel.
     */
    private AudioRepeatButton createAudioRepeatButton(int marginLeft, int marginRight) {
        AudioRepeatButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new AudioRepeatButton(activity);
            int sizeInPixels = dpToPixels(24);
            int paddingLeftRight = dpToPixels(12);
            int paddingTopBottom = 0;
            int buttonHeight = sizeInPixels +
                    (getBottomButtonToolbarHeight() - sizeInPixels) / 2;
            updateImageButtonLayout(button, marginLeft, marginRight,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    buttonHeight, 0);
            button.updateImageColor(Color.GRAY);
            updateImageButtonSelectableBackground(button);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    /**
     * Same sizing as the repeat button, with an icon chosen by the menu item count.
     */
    private AppCompatImageButton createAudioMenuButton(int marginLeft, int marginRight) {
        AppCompatImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new AppCompatImageButton(activity);
            int sizeInPixels = dpToPixels(24);
            int paddingLeftRight = dpToPixels(12);
            int paddingTopBottom = 0;
            int buttonHeight = sizeInPixels +
                    (getBottomButtonToolbarHeight() - sizeInPixels) / 2;
            updateImageButtonLayout(button, marginLeft, marginRight,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    buttonHeight, 0);
            updateImageButtonColor(button, getImageResIdForAudioMenuButton(), Color.GRAY);
            updateImageButtonSelectableBackground(button);
            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    /**
     * Resolves the theme's selectableItemBackground so the button shows touch feedback. If the
     * attribute is missing the id is 0, and setBackgroundResource(0) removes the background.
     */
    private void updateImageButtonSelectableBackground(AppCompatImageButton button) {
        Activity activity = getActivity();
        if (activity != null) {
            int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            TypedArray typedArray = activity.obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            button.setBackgroundResource(backgroundResource);
            // The TypedArray must be recycled once read, because it is a shared, pooled object.
            typedArray.recycle();
        }
    }

    /**
     * Sets a weight only when it is positive, and sets margins only at left and right. FIT_CENTER
     * scales the image to fit while keeping its aspect ratio.
     */
    private void updateImageButtonLayout(AppCompatImageButton button,
                                         int marginLeft, int marginRight,
                                         int width, int height, int weight) {
        LinearLayout.LayoutParams layoutParams;
        if (weight > 0) {
            layoutParams = new LinearLayout.LayoutParams(width, height, weight);
        } else {
            layoutParams = new LinearLayout.LayoutParams(width, height);
        }
        int marginTop = 0;
        int marginBottom = 0;
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * An overlaid toolbar, its title bar and the subtitles share a black background at alpha 60 of
     * 255. The subtitles get white text so they stay readable over images. Otherwise the
     * configured bar colour is used, and a blank setting leaves the background unchanged. Button
     * images are refreshed in both cases.
     */
    private void updateAudioColors() {
        if (hasAudioToolbar()) {
            if (isAudioToolbarOverlaid()) {
                int alpha = 60;
                int color = Color.argb(alpha, 0, 0, 0);
                mAudioToolbar.setBackgroundColor(color);
                if (mSubtitlesTextView != null) {
                    mSubtitlesTextView.setTextColor(Color.WHITE);
                    mSubtitlesTextView.setBackgroundColor(color);
                }
                if (mTopTitleToolbar != null) {
                    mTopTitleToolbar.setBackgroundColor(color);
                }
            } else {
                String audioBarColor = getConfig().getStylePropertyColorValue("ui.bar.audio", "background-color");
                String alpha = "FF";
                if (StringUtils.isNotBlank(audioBarColor)) {
                    // Inserting FF after '#' turns "#336699" into "#FF336699", which
                    // Color.parseColor reads as ARGB, so the bar is fully opaque.
                    audioBarColor = audioBarColor.replace("#", "#" + alpha);
                    mAudioToolbar.setBackgroundColor(Color.parseColor(audioBarColor));
                }
            }
            updateAudioButtonImages();
        }
    }

    /**
     * Starts the current playlist item; a null item does nothing.
     */
    public void startPlayer() {
        AudioPlaylistItem pli = getAudioPlayers().getCurrentPlaylistItem();
        startPlayer(pli);
    }

    /**
     * Does nothing unless the item is prepared, at least one player exists and no audio download
     * is needed. Audio events are tracked only on an item's first start. Afterwards it may fetch
     * the next chapter's audio in the background when automatic download is on and no download is
     * running.
     */
    public void startPlayer(AudioPlaylistItem pli) {
        if (pli != null) {
            AppMediaPlayer player = pli.getPlayer();
            AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
            boolean hasPlayer = (player != null || backgroundPlayer != null);
            // Read before starting, because starting changes the paused state. It decides between
            // resuming and restarting the image transitions.
            boolean isPaused = player != null && player.isPaused();
            if (hasPlayer && !isAudioDownloadNeeded() && pli.isPrepared()) {
                boolean doTrackAudioEvents = !pli.isStarted();
                if (doTrackAudioEvents) {
                    trackAudioEvents(pli);
                }
                syncStartPlayers(player, backgroundPlayer);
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

                if (isAutomaticDownload() && !getReaderApplication().isDownloading()) {
                    downloadAudioForNextChapterInBackground();
                }
            }
        }
    }

    /**
     * Overload that takes the players from getPlayer and getBackgroundPlayer rather than from a
     * playlist item.
     */
    private void syncStartPlayers() {
        AppMediaPlayer player = getPlayer();
        AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
        syncStartPlayers(player, backgroundPlayer);
    }

    /**
     * Refreshes the current item's duration before starting. With both players, background music
     * that is already playing lets the voice start at once. Otherwise the background starts first
     * and the voice follows after 1000 ms. With only one player, that player starts alone.
     */
    private void syncStartPlayers(AppMediaPlayer player, AppMediaPlayer backgroundPlayer) {
        boolean hasAudioPlayer = (player != null);
        boolean hasBackgroundPlayer = (backgroundPlayer != null);
        if (hasAudioPlayer) {
            AudioPlaylistItem currentItem = getAudioPlayers().getCurrentPlaylistItem();
            if (currentItem != null) {
                currentItem.updatePlayerDuration();
            }
        }
        if (hasAudioPlayer && hasBackgroundPlayer) {
            AudioState backgroundState = getBackgroundPlayerState();
            switch (backgroundState) {
                case PLAYING:
                    // If the background has started, then start the audio immediately.
                    player.start();
                    break;
                default:
                    // Start the background music player first,
                    // then start the audio after a delay.
                    backgroundPlayer.start();
                    startPlayerAfterDelay(1000);
                    break;
            }
        } else if (hasAudioPlayer) {
            player.start();
        } else if (hasBackgroundPlayer) {
            backgroundPlayer.start();
        }
    }

    private void startPlayerAfterDelay(int milliseconds) {
        // The main-looper handler runs the start on the UI thread whatever thread called this.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Looks the player up again when the delay ends, so it starts whatever getPlayer
                // returns then, or nothing if that is null.
                AppMediaPlayer player = getPlayer();
                if (player != null) {
                    player.start();
                }
            }
        };
        handler.postDelayed(r, milliseconds);
    }

    /**
     * Pauses only players that are actually playing and clears the "repeat-selection-waiting"
     * runtime flag. Unlike stopPlayer it releases nothing, so startPlayer can resume from the same
     * position.
     */
    public void pausePlayer() {
        pauseBloomPlayerPlayback();
        stopMediaObserver();
        AppMediaPlayer player = getPlayer();
        if (AudioPlayers.isPlaying(player)) {
            player.pause();
        }
        AppMediaPlayer backgroundPlayer = getBackgroundPlayer();
        if (backgroundPlayer != null) {
            if (getBackgroundPlayerState() == AudioState.PLAYING) {
                backgroundPlayer.pause();
            }
        }
        getRuntimeValues().putBoolean("repeat-selection-waiting", false);
        pauseImageTransitions();
        updateAudioToolbar(AudioState.PAUSED);
        updatePageTransformer(AudioState.PAUSED);
    }

    /**
     * Stops playback, then calls the argument-less toolbar update after stopPlayer has already set
     * the PAUSED state.
     */
    public void stopAndHidePlayer() {
        stopPlayer();
        updateAudioToolbar();
    }

    /**
     * Releases both the audio and background players and clears highlighting, so a later start
     * needs a prepared item again. The toolbar and page transformer are then set to PAUSED.
     */
    public void stopPlayer() {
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
        audioPlayers.stopAndReleaseAudioPlayer();
    }

    private void stopBackgroundPlayer() {
        AudioPlayers audioPlayers = getAudioPlayers();
        audioPlayers.stopAndReleaseBackgroundPlayer();
    }

    /**
     * Pause Bloom player playback in the chapter fragments of both pagers
     */
    private void pauseBloomPlayerPlayback() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.pauseBloomPlayerPlayback();
        }
        // Either pager may have no current chapter fragment, hence the separate null checks.
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.pauseBloomPlayerPlayback();
        }
    }

    /**
     * Posted 100 ms later on the main thread, and only to pager 1's fragment, whereas the Bloom
     * pause covers both pagers.
     */
    private void pauseImageTransitions() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = getCurrentChapterFragmentInPager1();
                if (fragment != null) {
                    fragment.pauseImageTransitions();
                }
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Same 100 ms main-thread delay as pausing; continues the transitions from where they stopped.
     */
    private void resumeImageTransitions() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = getCurrentChapterFragmentInPager1();
                if (fragment != null) {
                    fragment.resumeImageTransitions();
                }
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Same delay; starts the transitions again from their beginning, as used for a player that was
     * not paused.
     */
    private void restartImageTransitions() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = getCurrentChapterFragmentInPager1();
                if (fragment != null) {
                    fragment.restartImageTransitions();
                }
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Records whether audio was playing before pausePlayer changes that state, seeks to 0, and
     * restarts only in that case. Without a player nothing happens.
     */
    protected void rewindPlayerToStart() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            boolean wasPlaying = AudioPlayers.isPlaying(player);
            pausePlayer();
            seekToPositionInPlayer(player, 0);
            if (wasPlaying) {
                startPlayer();
            }
        }
    }
}
