/*
 * Builds a screen that streams the radio station named by the "id" argument. It shows the station
 * image on top, a large centred play/pause button, and a visualizer. onCreateView looks up the
 * station and builds the views. Clicking the button goes through onPlayButtonClick to playAudio or
 * stopAudio. playAudio either resumes an existing player or creates one, registers it as a
 * playlist item and prepares it asynchronously. mPreparing, the button state and the visualizer
 * are kept in step by playAudio, the prepare listener and stopAudio.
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
    private static final String LOG_TAG = "AB-Radio";

    private LinearLayout mLayout;
    private LinearLayout mBottomToolbarView;
    private PlayPauseImageButton mPlayButton;
    private VisualizerView mVisualizer;

    /**
     * Stays null when there are no arguments or the id is not found. The image and stream URL
     * helpers then return empty values, and playAudio does nothing.
     */
    private RadioStation mRadioStation;
    /**
     * Set just before prepareAsync and cleared once preparation finishes or stopAudio runs. It
     * keeps repeated clicks from starting a second preparation.
     */
    private boolean mPreparing;

    public static RadioFragment newInstance(String radioStationId) {
        final RadioFragment f = new RadioFragment();

        Bundle args = new Bundle();
        args.putString("id", radioStationId);
        f.setArguments(args);

        return f;
    }

    @Override public int getPageMode() {
        return 90;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get arguments
        Bundle args = getArguments();
        if (args != null) {
            final String radioStationId = args.getString("id");
            mRadioStation = getLibrary().getRadioStations().getFromId(radioStationId);
        }

        // Inflate the layout for this fragment
        LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.fragment_radio, container, false);
        mLayout = layoutView;
        // Insets are applied to the root layout that getLayout returns.
        initLeftAndRightInsets(mLayout);

        // Got the container of the views
        LinearLayout containerView = layoutView.findViewById(R.id.viewerContainer);
        mBottomToolbarView = layoutView.findViewById(R.id.bottomToolbars);

        // Create the top image view
        CustomImageView topImage = createImageViewTopImage();
        // The image is optional: with no station image, or a failed load, the button area starts
        // at the top.
        if (topImage != null) {
            containerView.addView(topImage);
        }

        // Outer container, filling the space between the top image and the bottom of the container
        LinearLayout buttonView = new LinearLayout(getActivity());
        // Height 0 with weight 1 makes this view take all the vertical space left after the image
        // and the fixed-height visualizer. Views are added in order: image, button area,
        // visualizer.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        buttonView.setLayoutParams(layoutParams);
        containerView.addView(buttonView);

        // Update container to use 'relative layout'
        RelativeLayout innerButtonView = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        innerButtonView.setLayoutParams(relParams);
        buttonView.addView(innerButtonView);

        // Create button to display and allow control of the radio
        mPlayButton = createPlayPauseButton();
        innerButtonView.addView(mPlayButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlayButtonClick();
            }
        });

        // Create visualizer
        mVisualizer = createVisualizerView();
        // Added after the button area, so it sits at the bottom of the container with a fixed
        // 120dp height.
        containerView.addView(mVisualizer);

        // Create bottom toolbar
        addBottomNavigationToolbar(NavigationMenuItemType.DEFAULT);

        return layoutView;
    }

    protected LinearLayout getBottomToolbarsView() {
        return mBottomToolbarView;
    }

    @Override protected LinearLayout getLayout() {
        return mLayout;
    }

    private VisualizerView createVisualizerView() {
        VisualizerView view = new VisualizerView(getActivity());
        // The visualizer keeps this height, while the button area above it shrinks or grows with
        // the screen.
        int height = dpToPixels(120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Handle click on play/pause button
     */
    private void onPlayButtonClick() {
        AppMediaPlayer player = getPlayer();
        // A player that exists but is not playing falls through to playAudio. That covers a paused
        // player, which is resumed, and one still preparing, for which the click is ignored.
        if (player != null && player.isPlaying()) {
            stopAudio();
        } else {
            playAudio();
        }
    }

    /**
     * Returns null when there is no filename, the drawable is null, or loading fails with an
     * IOException or OutOfMemoryError. Both errors are only logged, so a bad image never stops the
     * screen from being built.
     */
    private CustomImageView createImageViewTopImage() {
        CustomImageView imageView = null;

        final String imageFilename = getImageFilename();
        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                final Drawable d = getImageManager().loadImageFromAssets(imageFilename);

                if (d != null) {
                    imageView = new CustomImageView(getActivity(), null);
                    // Layout params are set before the drawable, using the drawable's intrinsic
                    // size to choose the view size and margins.
                    updateLayoutParamsForImageView(imageView, d);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageDrawable(d);
                    imageView.requestLayout();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to load image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Out of memory error loading image '" + imageFilename + "'");
            }
        }

        return imageView;
    }

    private String getImageFilename() {
        // An empty name when there is no station makes the blank check in createImageViewTopImage
        // skip the image.
        String filename = "";
        if (mRadioStation != null) {
            filename = mRadioStation.getImageFilename();
        }
        return filename;
    }

    private void updateLayoutParamsForImageView(ImageView imageView, Drawable d) {
        final Rect dim = getImageViewDimensions(d);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());

        int leftRightMargin;
        // A MATCH_PARENT width means the image spans the screen, so only a small fixed side margin
        // is used. Otherwise the leftover width is split evenly. For example, a 1080px screen and
        // a 900px image give 90px on each side.
        if (dim.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
            leftRightMargin = 4;
        } else {
            leftRightMargin = (getScreenFullWidth() - dim.width()) / 2;
        }
        int topMargin = dpToPixels(16);
        layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Returns a Rect whose width and height are layout sizes: real pixel sizes, or -1 and -2,
     * which match ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT.
     */
    private Rect getImageViewDimensions(Drawable d) {
        final int NO_CHANGE = -1;
        final int ADJUST = -2;

        final int screenWidth = getScreenFullWidth();
        // For example, a content height of 1600px allows at most 720px.
        final int allowableHeight = (int)(getScreenContentHeight() * 45 / 100.0);

        // If the image would be too tall at full screen width, limit it to 45% of the content
        // height and scale the width to keep the aspect ratio.
        final double hwRatio = ((double)d.getIntrinsicHeight()) / d.getIntrinsicWidth();
        final int projectedHeight = (int)(screenWidth * hwRatio);
        int imgViewHeight, imgViewWidth;
        // Example: a 1080px screen and a 1000x800 image give a ratio of 0.8 and a projected height
        // of 864. That is above 720, so the view is 720 tall and 720/0.8 = 900 wide. A 1000x500
        // image projects to 540, so it stays full width with wrap-content height.
        if (projectedHeight > allowableHeight) {
            imgViewHeight = allowableHeight;
            imgViewWidth = (int)(allowableHeight / hwRatio);
        } else {
            imgViewWidth = NO_CHANGE;
            imgViewHeight = ADJUST;
        }

        return new Rect(0, 0, imgViewWidth, imgViewHeight);
    }

    private PlayPauseImageButton createPlayPauseButton() {
        // Returns null when the fragment has no activity yet, so no button is created.
        PlayPauseImageButton button = null;

        Activity activity = getActivity();
        if (activity != null) {
            // Configure the button
            button = new PlayPauseImageButton(activity);
            PlayPauseButtonStyle style = PlayPauseButtonStyle.FILLED_CIRCLE;
            button.setButtonStyle(style);
            PlayPauseButtonSize buttonSize = PlayPauseButtonSize.LARGE;
            button.setButtonSize(buttonSize);
            button.updateImageColor(Color.GRAY);
            button.setOuterCircle(true);

            // Create the layout
            int paddingLeftRight = dpToPixels(20);
            int paddingTopBottom = dpToPixels(20);

            int sizeInPixels = button.getButtonSizeInPixels();
            // The layout size is the button's pixel size plus 20dp of padding on each side in both
            // directions, so the padding set below fits inside it.
            updateImageButtonLayout(button, sizeInPixels + (paddingTopBottom * 2), sizeInPixels + (paddingLeftRight * 2));

            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }

        return button;
    }

    private void updateImageButtonLayout(AppCompatImageButton button, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, 0);
        // -1 is RelativeLayout.TRUE, which turns the centring rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void playAudio() {
        if (mRadioStation == null) {
            return;
        }
        final String streamUrl = getStreamUrl();

        // While a first preparation is still running, another click is ignored rather than
        // creating a second player.
        if (mPreparing && getPlayer() != null) {
            return;
        }
        // An existing player is resumed directly, with no new preparation.
        if (getPlayer() != null) {
            mPlayButton.updateButton(AudioState.PLAYING);
            mVisualizer.setActive(true);
            getPlayer().start();
        } else {
            // The button shows PREPARING until the prepared listener switches it to PLAYING.
            mPlayButton.updateButton(AudioState.PREPARING);

            MediaPlayerManager mediaManager = getMediaPlayerManager();
            AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());
            player.setContentTitle(getLibrary().getAppName());
            player.setContentText(mRadioStation.getName());
            player.addMediaFromUrl(streamUrl);

            // The new player is registered as a playlist item, which lets stopAudio release it
            // through getAudioPlayers.
            AudioPlaylistItem pli = getAudioPlayers().addPlaylistItem();
            pli.setPlayer(player);

            player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                public void onPrepared(AppMediaPlayer player) {
                    // Preparation has finished, so the flag is cleared and the UI changes to
                    // playing just before playback starts.
                    mPreparing = false;
                    mPlayButton.updateButton(AudioState.PLAYING);
                    mVisualizer.setActive(true);
                    player.start();
                }

                public void onError(AppMediaPlayer player, int errorCode, String errorMessage) {
                    // On error, stopAudio releases the player and resets the button and visualizer
                    // before the message is shown.
                    stopAudio();

                    alertMessage(errorMessage);
                }
            });
            // The flag is set before prepareAsync so a click that arrives during preparation
            // returns early above.
            mPreparing = true;
            player.prepareAsync();
        }
    }

    private String getStreamUrl() {
        // An empty URL is returned when there is no station, though playAudio has already returned
        // in that case.
        String url = "";
        if (mRadioStation != null) {
            url = mRadioStation.getStreamUrl();
        }
        return url;
    }

    /**
     * Public so callers outside the fragment can stop playback. The flag, button and visualizer
     * are reset even when no player exists, so the UI always ends in the paused state.
     */
    public void stopAudio() {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            getAudioPlayers().stopAndReleaseAudioPlayer();
        }

        mPreparing = false;
        mPlayButton.updateButton(AudioState.PAUSED);
        mVisualizer.setActive(false);
    }
}
