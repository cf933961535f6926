/*
 * Shows one radio station as a page: an optional station image at the top, a large centred
 * play/pause button filling the remaining height, a fixed-height visualizer strip, and the bottom
 * navigation toolbar. The station is looked up from the id that newInstance stores in the
 * arguments, and its image, name and stream URL come from it. Tapping the button toggles between
 * playAudio and stopAudio, depending on whether the player returned by getPlayer is playing.
 * playAudio resumes an existing player or builds, registers and asynchronously prepares a new one.
 * stopAudio releases the player and returns the button and visualizer to their idle state.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import java.io.IOException;

import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.VisualizerView;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;

public class RadioFragment extends BaseFragment {
    /**
     * Resolved in onCreateView from the "id" argument; stays null when the fragment has no
     * arguments, in which case the image filename and stream URL helpers return empty strings.
     */
    private RadioStation mRadioStation;
    private LinearLayout mBottomToolbarView;
    private PlayPauseImageButton mPlayButton;
    private VisualizerView mVisualizer;

    /**
     * The station id is stored under the key "id", which onCreateView reads back, so the fragment
     * must be created through this factory for a station to resolve.
     */
    public static RadioFragment newInstance(String radioStationId) {
        RadioFragment f = new RadioFragment();
        Bundle args = new Bundle();
        args.putString("id", radioStationId);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getPageMode() { return 90; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            String radioStationId = args.getString("id");
            mRadioStation = getLibrary().getRadioStations().getFromId(radioStationId);
        }

        // The layout supplies the viewer container the views below are stacked into and the bottom
        // toolbar holder returned by getBottomToolbarsView.
        LinearLayout layoutView = (LinearLayout) inflater.inflate(
                R.layout.fragment_radio,
                container,
                false
        );
        initLeftAndRightInsets(layoutView);

        LinearLayout containerView = layoutView.findViewById(R.id.viewerContainer);
        mBottomToolbarView = layoutView.findViewById(R.id.bottomToolbars);

        // top image
        CustomImageView topImage = createImageViewTopImage();
        if (topImage != null) {
            containerView.addView(topImage);
        }

        // play button
        LinearLayout buttonView = new LinearLayout(getActivity());
        // A height of 0 with weight 1 makes this container absorb whatever vertical space the
        // image and the fixed-height visualizer leave, so the button is centred in that remainder.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        buttonView.setLayoutParams(layoutParams);
        containerView.addView(buttonView);
        RelativeLayout innerButtonView = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        innerButtonView.setLayoutParams(relParams);
        buttonView.addView(innerButtonView);
        mPlayButton = createPlayPauseButton();
        innerButtonView.addView(mPlayButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioFragment.this.onPlayButtonClick();
            }
        });

        // visualizer display
        mVisualizer = createVisualizerView();
        containerView.addView(mVisualizer);

        addBottomNavigationToolbar(NavigationMenuItemType.DEFAULT);

        return layoutView;
    }

    @Override
    protected LinearLayout getBottomToolbarsView() {
        return mBottomToolbarView;
    }

    private VisualizerView createVisualizerView() {
        VisualizerView view = new VisualizerView(getActivity());
        // Fixed 120dp height, converted to pixels for the current screen density.
        int height = dpToPixels(120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        view.setLayoutParams(layoutParams);
        return view;
    }

    private void onPlayButtonClick() {
        AppMediaPlayer player = getPlayer();
        // A missing player counts as not playing, so a tap with no player always goes to
        // playAudio.
        if (player != null && player.isPlaying()) {
            stopAudio(); // Toggle to stop
        } else {
            playAudio();
        }
    }

    private CustomImageView createImageViewTopImage() {
        CustomImageView imageView = null;

        String imageFilename = getImageFilename();
        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                Drawable d = getImageManager().loadImageFromAssets(imageFilename);
                if (d != null) {
                    imageView = new CustomImageView(getActivity(), null);
                    updateLayoutParamsForImageView(imageView, d);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageDrawable(d);
                    imageView.requestLayout();
                }
            } catch (IOException e) {
                Log.e("AB-Radio", "Failed to load image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e("AB-Radio", "Out of memory error loading image '" + imageFilename + "'");
            }
        }
        return imageView;
    }

    private String getImageFilename() {
        String filename = "";
        if (mRadioStation != null) {
            filename = mRadioStation.getImageFilename();
        }
        return filename;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateLayoutParamsForImageView(ImageView imageView, Drawable d) {
        // Adjust the image width to fit the screen and maintain aspect ratio.
        Rect dim = getImageViewDimensions(d);
        // The Rect carries only a width and a height, which may be the MATCH_PARENT and
        // WRAP_CONTENT layout constants rather than pixel sizes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());

        // Set margins for the image view (left/right/top/bottom)
        int leftRightMargin = (dim.width() == ViewGroup.LayoutParams.MATCH_PARENT) ? 4 : ((getScreenFullWidth() - dim.width()) / 2);
        int topMargin = dpToPixels(16);
        layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);

        imageView.setLayoutParams(layoutParams);
    }

    private Rect getImageViewDimensions(Drawable d) {
        int imgViewWidth, imgViewHeight;

        int screenWidth, screenHeight;
        screenWidth = getScreenFullWidth();
        // The image may take at most 45% of the content height, e.g. 2000 gives a limit of 900.
        screenHeight = (int) ((double) (getScreenContentHeight() * 45) / 100.0);

        // With screen width 1080 and a 800x400 image the ratio is 0.5 and the projected height 540
        // fits under 900. A 1000x2000 image has ratio 2 and projects to 2160, so it is capped at
        // height 900 and width 900/2 = 450.
        double hwRatio = (double) d.getIntrinsicHeight() / (double) d.getIntrinsicWidth();
        int projectedHeight = (int) ((double) screenWidth * hwRatio);
        if (projectedHeight > screenHeight) {
            imgViewHeight = screenHeight;
            imgViewWidth = (int) ((double) imgViewHeight / hwRatio);
        } else {
            // When the image fits, width is left to the parent and height to the content, relying
            // on adjustViewBounds to keep the aspect ratio.
            imgViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            imgViewHeight = (int) ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return new Rect(0, 0, imgViewWidth, imgViewHeight);
    }

    private PlayPauseImageButton createPlayPauseButton() {
        PlayPauseImageButton button = null;
        Activity activity = getActivity();

        // The button is only built while the fragment is attached to an activity; otherwise null
        // is returned.
        if (activity != null) {
            int color = Color.GRAY;

            button = new PlayPauseImageButton(activity);
            PlayPauseButtonStyle style = PlayPauseButtonStyle.FILLED_CIRCLE;
            button.setButtonStyle(style);
            PlayPauseButtonSize buttonSize = PlayPauseButtonSize.LARGE;
            button.setButtonSize(buttonSize);
            button.updateImageColor(color);
            button.setOuterCircle(true);

            int paddingLeftRight = dpToPixels(20);
            int paddingTopBottom = dpToPixels(20);

            int sizeInPixels = button.getButtonSizeInPixels();
            // Each side is the icon size plus 20dp padding on both ends, e.g. an 80px icon at
            // density 2 gives 80 + 40 + 40 = 160; both paddings are equal, so the box is square.
            updateImageButtonLayout(button, sizeInPixels + (paddingTopBottom * 2), sizeInPixels + (paddingLeftRight * 2));

            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    private void updateImageButtonLayout(AppCompatImageButton button, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, 0);
        // -1 is RelativeLayout.TRUE, centring the button both ways inside the full-size inner
        // layout.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void playAudio() {
        String streamUrl = getStreamUrl();
        // An existing player is resumed directly, with no preparation step, so the playing state
        // and visualizer are switched on immediately.
        if (getPlayer() != null) { // Re-use existing player if any
            mPlayButton.updateButton(AudioState.PLAYING);
            mVisualizer.setActive(true);
            getPlayer().start();
        } else {
            // The button shows the preparing state until onPrepared fires, since a stream URL
            // needs asynchronous preparation before it can start.
            mPlayButton.updateButton(AudioState.PREPARING);
            MediaPlayerManager mediaManager = getMediaPlayerManager();
            AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());
            player.setContentTitle(getLibrary().getAppName());
            player.setContentText(mRadioStation.getName());

            player.addMediaFromUrl(streamUrl);
            // The new player is attached to a playlist item of getAudioPlayers, the same object
            // stopAudio later asks to stop and release the player.
            AudioPlaylistItem pli = getAudioPlayers().addPlaylistItem();
            pli.setPlayer(player);

            player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(AppMediaPlayer player) {
                    mPlayButton.updateButton(AudioState.PLAYING);
                    mVisualizer.setActive(true);
                    player.start();
                }

                // On a player error, stopAudio releases the player and resets the button and
                // visualizer before the message is shown to the user.
                public void onError(AppMediaPlayer player, int errorCode, String errorMessage) {
                    stopAudio();
                    alertMessage(errorMessage);
                }
            });
            player.prepareAsync(); // Use prepareAsync for streaming URLs
        }
    }

    private String getStreamUrl() {
        String url = "";
        if (mRadioStation != null) {
            url = mRadioStation.getStreamUrl();
        }
        return url;
    }

    /**
     * The button and visualizer are reset even when no player exists, so the screen always ends in
     * the paused state.
     */
    public void stopAudio() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            getAudioPlayers().stopAndReleaseAudioPlayer();
        }
        mPlayButton.updateButton(AudioState.PAUSED);
        mVisualizer.setActive(false);
    }
}
