/*
 * Builds the audio toolbar controls for a book reading fragment and drives audio playback from
 * them. Seek bars use a 0 to 2000 progress range. The normal toolbar maps that range onto the
 * current chapter's audio, and the picture story book toolbar maps it onto the whole book's audio,
 * changing chapter when the dragged position lands on another page. Buttons share layout, colour
 * and ripple background helpers, and the click listeners set here forward to mAudioEventListener.
 * Start, pause and stop coordinate a main player with an optional background player, update the
 * toolbar and page transformer, and post image transition changes to the current chapter fragment
 * after a 100 ms delay.
 */
package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.OnAudioEventListener;
import org.renvaren.app.android.scripture.components.AudioRepeatButton;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
    AudioManager.OnAudioFocusChangeListener {

    /**
     * Root of the audio controls; while it is null, hasAudioToolbar is false and updateAudioColors
     * does nothing.
     */
    private LinearLayout mAudioToolbar;
    private LinearLayout mTopTitleToolbar;
    /**
     * Set by createAudioPlayButton, which the picture story book toolbar calls before it pads and
     * adds the button.
     */
    private PlayPauseImageButton btnPlay;
    private AppCompatImageButton btnAudioMenu;
    private AppCompatImageButton btnFullScreen;
    private AppCompatImageButton btnFullScreenExit;
    private TextView mSubtitlesTextView;
    /**
     * Assigned by whichever seek bar builder ran last; its max of 2000 is the divisor when a
     * progress value is turned into an audio position.
     */
    private SeekBar mAudioSeekBar;
    /**
     * Single time label used by the picture story book toolbar, while the before and after labels
     * belong to the normal toolbar.
     */
    private TextView mAudioSeekBarLabel;
    private TextView mAudioSeekBarLabelBefore;
    private TextView mAudioSeekBarLabelAfter;
    /**
     * The click handlers below call this directly, so it must be assigned before any of their
     * buttons can be pressed.
     */
    private OnAudioEventListener mAudioEventListener = null;

    /**
     * Creates the enter full screen button with a 0 pixel left and 10 pixel right margin, keeps it
     * in btnFullScreen and returns it so the caller can add it to a layout.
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
     * Mirror of the full screen button that triggers the exit callback and is kept in
     * btnFullScreenExit.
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
     * Adds a grey label, the seek bar and a second grey label to tp, left to right. The labels get
     * no text here.
     */
    private void createAudioSeekBarForNormalToolbar(LinearLayout tp) {
        TextView tvBefore = new TextView(getActivity());
        LinearLayout.LayoutParams lblParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lblParams1.setMargins(0, 0, 0, 0);
        tvBefore.setLayoutParams(lblParams1);
        // 12 dp on the outer side and 8 dp next to the seek bar; the after label uses the same
        // values mirrored.
        tvBefore.setPadding(dpToPixels(12), dpToPixels(3), dpToPixels(8), dpToPixels(3));
        tvBefore.setTextColor(Color.GRAY);
        tp.addView(tvBefore);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent, so the layout params are set explicitly just below.
        mAudioSeekBar = (SeekBar) inflater.inflate(R.layout.audio_seekbar, null);
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
                0, dpToPixels(30));
        seekBarParams.weight = 1;
        seekBarParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(seekBarParams);
        // Sets the progress resolution: a position is progress divided by 2000 of the audio
        // duration.
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player, so progress set from code during
                // playback does not feed back into a seek.
                if (fromUser) {
                    seekToPlayerPositionBasedOnSeekBarPosition(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tp.addView(mAudioSeekBar);

        TextView tvAfter = new TextView(getActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, 0);
        tvAfter.setLayoutParams(textParams);
        tvAfter.setPadding(dpToPixels(8), dpToPixels(3), dpToPixels(12), dpToPixels(3));
        tvAfter.setTextColor(Color.GRAY);
        tp.addView(tvAfter);

        mAudioSeekBarLabelBefore = tvBefore;
        mAudioSeekBarLabelAfter = tvAfter;
    }

    /**
     * Turns a seek bar value into a position in the current chapter's audio. For example, progress
     * 500 on a 120000 ms chapter gives proportion 0.25 and position 30000 ms. If the chapter is
     * null nothing happens. The label is still updated when there is no player.
     */
    private void seekToPlayerPositionBasedOnSeekBarPosition(int seekBarPosition) {
        BookChapter bkChapter = getBookChapterForAudio();
        Chapter chapter = bkChapter.getChapter();
        if (chapter != null) {
            AppMediaPlayer player = getPlayer();
            long totalAudioDuration = getAudioDuration(chapter);
            double proportion = (double)seekBarPosition / (double)mAudioSeekBar.getMax();
            int playerPosition = (int)(proportion * totalAudioDuration);
            if (player != null) {
                seekToPositionInPlayer(player, playerPosition);
            }
            updateAudioSeekBarCurrentPositionLabel(playerPosition);
        }
    }

    /**
     * Builds the picture story book bar: play button, weighted seek bar, white time label, both
     * full screen buttons and, when enabled, the settings menu button. The controls are collected
     * in a list first so their order can be reversed before they are added.
     */
    private void createAudioSeekBarForPictureStoryBook(LinearLayout tp) {

        List<View> controls = new ArrayList<>();
        boolean localeIsRtl = isAudioToolbarRtl();
        createAudioPlayButton();
        // These paddings are raw pixel values, unlike the dpToPixels values used elsewhere.
        btnPlay.setPadding(20, 6, 12, 6);
        controls.add(btnPlay);

        mAudioSeekBar = new SeekBar(getActivity());
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        seekBarParams.weight = 1;
        seekBarParams.setMargins(0, 0, 0, 0);
        mAudioSeekBar.setLayoutParams(seekBarParams);
        int lr = dpToPixels(12);
        mAudioSeekBar.setPadding(lr, 6, lr, 6);
        mAudioSeekBar.setMax(2000);
        mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    doOnSeekBarPositionChangedByUser(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        controls.add(mAudioSeekBar);

        mAudioSeekBarLabel = new TextView(getActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, 0);
        mAudioSeekBarLabel.setLayoutParams(textParams);
        mAudioSeekBarLabel.setPadding(20, 6, 24, 6);
        mAudioSeekBarLabel.setTextColor(Color.WHITE);
        controls.add(mAudioSeekBarLabel);

        ImageButton btnAudioFullScreen = createAudioFullScreenButton();
        controls.add(btnAudioFullScreen);

        ImageButton btnAudioFullScreenExit = createAudioFullScreenExitButton();
        controls.add(btnAudioFullScreenExit);

        if (hasAudioSettingsMenu()) {
            int imgResId = getImageResIdForAudioMenuButton();
            btnAudioMenu = createImageButton(imgResId, 0, 1);
            controls.add(btnAudioMenu);
            btnAudioMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAudioEventListener.onShowAudioSettingsMenu(btnAudioMenu);
                }
            });
        }

        // Reversing the list before adding it flips the visual order for a right to left locale,
        // so the play button ends up on the right.
        if (localeIsRtl) {
            Collections.reverse(controls);
        }

        for (View c : controls) {
            tp.addView(c);
        }
    }

    /**
     * Seeks across the whole book rather than within one chapter. For example, a total of 600000
     * ms with progress 1000 of 2000 gives 300000 ms, which the book maps to a page and its
     * chapter. If the chapter is the same object as before, nothing changes. Otherwise the player
     * is stopped, the new chapter is shown and the toolbar is set to paused.
     */
    private void doOnSeekBarPositionChangedByUser(SeekBar seekBar, int progress) {
        BookChapter bkChapter = getBookChapterForAudio();
        Book book = bkChapter.getBook();
        Chapter chapterPrev = bkChapter.getChapter();
        long totalAudioDuration = book.getTotalAudioDuration();
        // Multiplying before dividing keeps precision; progress / max alone would truncate to 0
        // for every value below the max.
        long timePlayed = (totalAudioDuration * progress / seekBar.getMax());
        int page = book.getPageNumberFromAudioPosition(timePlayed);
        Chapter newChapter = book.getChapter(page);
        // Chapters are compared by reference, not with equals.
        if (newChapter != chapterPrev) {
            stopPlayer();
            setCurrentChapter(newChapter);
            moveToCurrentChapter(false);
            updateAudioToolbar(AudioState.PAUSED);
        }
    }

    /**
     * Uses the speed icon when the settings menu has exactly one item, and the more options icon
     * otherwise.
     */
    private int getImageResIdForAudioMenuButton() {
        int count = AudioSettingsMenuAdapter.getMenuItemsCount(getLibrary());
        int imgResId =
                (count == 1) ? R.drawable.ic_speed_black_24 : org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24;
        return imgResId;
    }

    /**
     * The toolbar counts as overlaid only in landscape and only for story books.
     */
    private boolean isAudioToolbarOverlaid() {
        BookChapter bkChapter = getBookChapterForAudio();
        return (isScreenLandscape() && Book.isStoryBook(bkChapter.getBook()));
    }

    private boolean hasAudioToolbar() {
        return (mAudioToolbar != null);
    }

    /**
     * Default button: wrap content size, no weight, grey image.
     */
    private AppCompatImageButton createImageButton(int imgResId, int lpLeft, int lpRight) {
        return createImageButton(imgResId, lpLeft, lpRight,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0, Color.GRAY);
    }

    /**
     * Returns null when the fragment has no activity. The final padding of 5 dp on the sides and 8
     * dp top and bottom replaces any padding applied earlier.
     */
    private AppCompatImageButton createImageButton(int imgResId, int lpLeft, int lpRight,
            int width, int height, int weight, int color) {
        AppCompatImageButton imgButton = null;
        Activity act = getActivity();
        if (act != null) {
            imgButton = new AppCompatImageButton(act);
            updateImageButtonLayout(imgButton, lpLeft, lpRight, width, height, weight);
            updateImageButtonColor(imgButton, imgResId, color);
            updateImageButtonSelectableBackground(imgButton);

            int tb = dpToPixels(8);
            int lr = dpToPixels(5);
            imgButton.setPadding(lr, tb, lr, tb);
        }
        return imgButton;
    }

    /**
     * Style and size come from the feature settings, with ARROW and NORMAL as defaults. The layout
     * box is the button's pixel size enlarged by the same padding values applied at the end.
     * Returns null without an activity.
     */
    private PlayPauseImageButton createPlayPauseButton(int lpLeft, int lpRight) {
        PlayPauseImageButton imgButton = null;
        Activity act = getActivity();
        if (act != null) {
            imgButton = new PlayPauseImageButton(act);
            PlayPauseButtonStyle style = PlayPauseButtonStyle
                    .fromString(getFeatures().getValueOrDefault("audio-play-button-style",
                            PlayPauseButtonStyle.ARROW.getText()));
            imgButton.setButtonStyle(style);

            PlayPauseButtonSize size = getPlayPauseButtonSize();
            imgButton.setButtonSize(size);

            int lr = dpToPixels(4);
            int tb = dpToPixels(2);
            int sizeInPixels = imgButton.getButtonSizeInPixels();
            updateImageButtonLayout(imgButton, lpLeft, lpRight, sizeInPixels + 2 * tb, sizeInPixels + 2 * lr, 0);
            imgButton.updateImageColor(Color.GRAY);
            updateImageButtonSelectableBackground(imgButton);
            imgButton.setPadding(lr, tb, lr, tb);
        }
        return imgButton;
    }

    private PlayPauseButtonSize getPlayPauseButtonSize() {
        PlayPauseButtonSize size = PlayPauseButtonSize
                .fromString(getFeatures().getValueOrDefault("audio-play-button-size",
                        PlayPauseButtonSize.NORMAL.getText()));
        return size;
    }

    private AudioRepeatButton createAudioRepeatButton(int lpLeft, int lpRight) {
        AudioRepeatButton btnRepeat = null;
        Activity act = getActivity();
        if (act != null) {
            btnRepeat = new AudioRepeatButton(act);
            int sizeInPixels = dpToPixels(24);
            int lr = dpToPixels(12);
            // Halfway between the icon size and the toolbar height. For example, a 24 dp icon on a
            // 48 dp toolbar gives 24 + 12 = 36 dp, in pixels. A toolbar shorter than the icon
            // makes the button smaller.
            int sizeFinal = sizeInPixels + ((getBottomButtonToolbarHeight() - sizeInPixels) / 2);
            updateImageButtonLayout(btnRepeat, lpLeft, lpRight, LinearLayout.LayoutParams.WRAP_CONTENT, sizeFinal, 0);
            btnRepeat.updateImageColor(Color.GRAY);
            updateImageButtonSelectableBackground(btnRepeat);
            btnRepeat.setPadding(lr, 0, lr, 0);
        }
        return btnRepeat;
    }

    /**
     * Same sizing as the repeat button; its icon depends on the settings menu item count, and no
     * click listener is set here.
     */
    private AppCompatImageButton createAudioMenuButton(int lpLeft, int lpRight) {
        AppCompatImageButton btnMenu = null;
        Activity act = getActivity();
        if (act != null) {
            btnMenu = new AppCompatImageButton(act);
            int sizeInPixels = dpToPixels(24);
            int lr = dpToPixels(12);
            int sizeFinal = sizeInPixels + ((getBottomButtonToolbarHeight() - sizeInPixels) / 2);
            updateImageButtonLayout(btnMenu, lpLeft, lpRight, LinearLayout.LayoutParams.WRAP_CONTENT, sizeFinal, 0);
            int imgResId = getImageResIdForAudioMenuButton();
            updateImageButtonColor(btnMenu, imgResId, Color.GRAY);
            updateImageButtonSelectableBackground(btnMenu);
            btnMenu.setPadding(lr, 0, lr, 0);
        }
        return btnMenu;
    }

    /**
     * Resolves the theme's selectableItemBackground to a resource id. getResourceId returns 0 when
     * the attribute is undefined, and setBackgroundResource(0) then removes the background.
     */
    private void updateImageButtonSelectableBackground(AppCompatImageButton imgButton) {
        Activity act = getActivity();
        if (act != null) {
            int[] attrs = new int[] { android.R.attr.selectableItemBackground };
            TypedArray ta = act.obtainStyledAttributes(attrs);
            int selectableItemBackgroundResourceId = ta.getResourceId(0, 0);
            imgButton.setBackgroundResource(selectableItemBackgroundResourceId);
            // The TypedArray from obtainStyledAttributes must be recycled after use.
            ta.recycle();
        }
    }

    /**
     * The weighted constructor is used only for a positive weight. Top and bottom margins are
     * always 0, and FIT_CENTER scales the image to fit while keeping its aspect ratio.
     */
    private void updateImageButtonLayout(AppCompatImageButton imgButton, int lpLeft, int lpRight,
            int width, int height, int weight) {
        LinearLayout.LayoutParams lp = null;
        if (weight > 0) {
            lp = new LinearLayout.LayoutParams(width, height, weight);
        } else {
            lp = new LinearLayout.LayoutParams(width, height);
        }
        lp.setMargins(lpLeft, 0, lpRight, 0);
        imgButton.setLayoutParams(lp);
        imgButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Applies the toolbar colours, then refreshes the button images for the chosen colours
     * whenever a toolbar exists.
     */
    private void updateAudioColors() {
        if (hasAudioToolbar()) {
            if (isAudioToolbarOverlaid()) {
                // Alpha 60 of 255 gives a translucent black, so the bars stay readable over the
                // page image; the subtitles text becomes white for contrast.
                int a = 60;
                int color = Color.argb(a, 0, 0, 0);
                mAudioToolbar.setBackgroundColor(color);
                if (mSubtitlesTextView != null) {
                    mSubtitlesTextView.setTextColor(Color.WHITE);
                    mSubtitlesTextView.setBackgroundColor(color);
                }
                if (mTopTitleToolbar != null) {
                    mTopTitleToolbar.setBackgroundColor(color);
                }
            } else {
                String color = getConfig().getStylePropertyColorValue("ui.bar.audio", "background-color");
                String a = "FF";
                if (StringUtils.isNotBlank(color)) {
                    // prefix the colour with a fully opaque alpha value
                    color = color.replace("#", "#" + a);
                    mAudioToolbar.setBackgroundColor(Color.parseColor(color));
                }
            }

            updateAudioButtonImages();
        }
    }

    /**
     * Starts whatever item the playlist currently points at; a null item does nothing.
     */
    public void startPlayer() {
        AudioPlaylistItem pli = getAudioPlayers().getCurrentPlaylistItem();
        startPlayer(pli);
    }

    /**
     * Plays only when the item is prepared, a main or background player exists and no audio
     * download is needed; otherwise it returns without changes. isPaused is read before starting,
     * so a resumed item continues its image transitions while a fresh one restarts them. Audio
     * events are tracked only on the item's first start. The current verse is cleared, and the
     * next chapter's audio is downloaded in the background only with automatic download on and no
     * download in progress.
     */
    public void startPlayer(AudioPlaylistItem pli) {
        if (pli != null) {
            AppMediaPlayer player = pli.getPlayer();
            AppMediaPlayer playerBackground = getBackgroundPlayer();
            boolean playersExist = (player != null || playerBackground != null);
            boolean isPaused = (player != null && player.isPaused());
            if (playersExist && !isAudioDownloadNeeded() && pli.isPrepared()) {
                if (!pli.isStarted()) {
                    trackAudioEvents(pli);
                }
                syncStartPlayers(player, playerBackground);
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
     * Starts the current main and background players without a playlist item lookup by the caller.
     */
    private void syncStartPlayers() {
        AppMediaPlayer player = getPlayer();
        AppMediaPlayer playerBackground = getBackgroundPlayer();
        syncStartPlayers(player, playerBackground);
    }

    /**
     * Refreshes the playlist item's duration before starting. With both players, a background
     * player that is already playing means only the main one starts. Otherwise the background
     * starts now and the main one after 1000 ms. With a single player, only that one starts.
     */
    private void syncStartPlayers(AppMediaPlayer player, AppMediaPlayer playerBackground) {
        boolean hasPlayer = (player != null);
        boolean hasBackgroundPlayer = (playerBackground != null);
        if (hasPlayer) {
            AudioPlaylistItem pli = getAudioPlayers().getCurrentPlaylistItem();
            if (pli != null) {
                pli.updatePlayerDuration();
            }
        }
        if (hasPlayer && hasBackgroundPlayer) {
            AudioState bgState = getBackgroundPlayerState();
            switch (bgState) {
                case PLAYING:
                    player.start();
                    break;
                default:
                    // start the background audio first and the main audio shortly after
                    playerBackground.start();
                    startPlayerAfterDelay(1000);
                    break;
            }
        } else if (hasPlayer) {
            player.start();
        } else if (hasBackgroundPlayer) {
            playerBackground.start();
        }
    }

    /**
     * Runs on the main looper and fetches the player again at run time, so a player released
     * during the delay is not started.
     */
    private void startPlayerAfterDelay(int delayMilliseconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AppMediaPlayer player = getPlayer();
                if (player != null) {
                    player.start();
                }
            }
        };
        handler.postDelayed(r, delayMilliseconds);
    }

    /**
     * Stops the media observer first so no progress updates arrive while pausing. Each player is
     * paused only if it is playing, and the repeat selection wait flag is reset.
     */
    public void pausePlayer() {
        stopMediaObserver();

        AppMediaPlayer player = getPlayer();
        if (AudioPlayers.isPlaying(player)) {
            player.pause();
        }

        AppMediaPlayer playerBackground = getBackgroundPlayer();
        if (playerBackground != null && getBackgroundPlayerState() == AudioState.PLAYING) {
            playerBackground.pause();
        }

        getRuntimeValues().putBoolean("repeat-selection-waiting", false);
        pauseImageTransitions();
        updateAudioToolbar(AudioState.PAUSED);
        updatePageTransformer(AudioState.PAUSED);
    }

    /**
     * Stops playback, then refreshes the toolbar through the overload that takes no state.
     */
    public void stopAndHidePlayer() {
        stopPlayer();
        updateAudioToolbar();
    }

    /**
     * Unlike pausePlayer, this stops and releases both players and clears the current
     * highlighting.
     */
    public void stopPlayer() {
        stopMediaObserver();
        stopAndReleaseCurrentAudioPlayer();
        stopBackgroundPlayer();
        pauseImageTransitions();
        clearCurrentHighlighting();
        updateAudioToolbar(AudioState.PAUSED);
        updatePageTransformer(AudioState.PAUSED);
    }

    private void stopAndReleaseCurrentAudioPlayer() {
        getAudioPlayers().stopAndReleaseAudioPlayer();
    }

    private void stopBackgroundPlayer() {
        getAudioPlayers().stopAndReleaseBackgroundPlayer();
    }

    /**
     * Posted 100 ms later on the main looper; the chapter fragment is looked up when the task
     * runs, and nothing happens if there is none. The resume and restart variants below follow the
     * same pattern.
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
     * Restarts from position 0 and resumes playing only if the player was playing before; without
     * a player nothing happens.
     */
    protected void rewindPlayerToStart() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            boolean start = AudioPlayers.isPlaying(player);
            pausePlayer();
            seekToPositionInPlayer(player, 0);
            if (start) {
                startPlayer();
            }
        }
    }

    /**
     * Single audio file story books use their own positioning. Otherwise which 0 moves back one
     * section, 3 moves forward one section, and any other value goes to the back and forward
     * handler. Toolbar updating is switched on first.
     */
    private void movePlayerPosition(int which) {
        AppMediaPlayer player = getPlayer();
        setAudioToolbarUpdatingEnabled(true);
        BookChapter bkChapter = getBookChapterForAudio();
        if (Book.isSingleAudioFileStoryBook(bkChapter.getBook())) {
            movePlayerPositionInSingleAudioFileStoryBook(which, player);
        } else {
            switch (which) {
                case 0:
                    // back one section
                    onAudioBackSectionButtonPressedInChapter();
                    break;
                case 3:
                    // forward one section
                    onAudioForwardSectionButtonPressedInChapter();
                    break;
                default:
                    onAudioBackForwardButtonPressedInChapter(which);
                    break;
            }
        }
    }


}
