/*
 * Builds a radio page for one station and plays its stream. onCreateView first looks up the
 * station from the "id" argument, because the top image, the stream URL and the player title are
 * all read from it. It then stacks an optional top image, a weighted area holding a centred
 * play/pause button, and a fixed-height visualizer. Clicks go to onPlayButtonClick, which stops
 * through stopAudio or starts through playAudio. The mPreparing flag is shared by playAudio, the
 * prepared callback and stopAudio, so clicks made during asynchronous preparation do not start the
 * player early.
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

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.audio.MediaPlayerManager;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.components.VisualizerView;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;

public class RadioFragment extends BaseFragment
{
    /**
     * Strip for the bottom navigation toolbar, handed to the base class through
     * getBottomToolbarsView.
     */
    private LinearLayout mBottomToolbarView;
    private PlayPauseImageButton mPlayButton;
    private VisualizerView mVisualizer;

    private RadioStation mRadioStation;
    /**
     * True from the moment prepareAsync is requested until the prepared callback or stopAudio
     * clears it.
     */
    private boolean mPreparing;

    /**
     * The station id travels in the arguments bundle under "id" so it survives re-creation of the
     * fragment; onCreateView reads it back from there.
     */
    public static RadioFragment newInstance(String radioStationId)
    {
        RadioFragment f = new RadioFragment();
        Bundle args = new Bundle();
        args.putString("id", radioStationId);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 90;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments mRadioStation stays null, and the image filename, stream URL and
        // content text then fall back to empty strings.
        if (args != null) {
            String radioStationId = args.getString("id");
            mRadioStation = getLibrary().getRadioStations().getFromId(radioStationId);
        }
        LinearLayout layoutView = (LinearLayout)inflater.inflate(
                R.layout.fragment_radio, container, false);

        /* construct components programmatically */

        // containing linear layout
        LinearLayout containerView = (LinearLayout) layoutView.findViewById(R.id.viewerContainer);
        mBottomToolbarView = (LinearLayout) layoutView.findViewById(R.id.bottomToolbars);

        CustomImageView topImage = createImageViewTopImage();
        if (topImage != null) {
            containerView.addView(topImage);
        }

        // RelativeLayout for centering the Play/Pause button
        LinearLayout buttonView = new LinearLayout(getActivity());
        // Height 0 with weight 1 makes this area take all the vertical space left after the top
        // image and the 120dp visualizer, so the button sits centred in the gap between them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        buttonView.setLayoutParams(layoutParams);
        containerView.addView(buttonView);

        // A relative layout filling the area lets the button's CENTER_IN_PARENT rule centre it
        // both horizontally and vertically.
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
                onPlayButtonClick();
            }
        });

        // Added after the button area so it ends up at the bottom of the container.
        mVisualizer = createVisualizerView();

        // add audio visualizer at the end of the layout view
        containerView.addView(mVisualizer);

        // bottom toolbars menu strip
        addBottomNavigationToolbar(NavigationMenuItemType.DEFAULT);

        return layoutView;
    }

    @Override
    protected LinearLayout getBottomToolbarsView()
    {
        return mBottomToolbarView;
    }


    /* audio visualizer - provides visual display of the audio waveform */
    private VisualizerView createVisualizerView()
    {
        VisualizerView view = new VisualizerView(getActivity());
        int height = dpToPixels(120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(layoutParams);
        return view;
    }


    /* play button handling */
    private void onPlayButtonClick()
    {
        // A player that exists but is not playing, because it is paused or still preparing, goes
        // to playAudio, which either resumes it or ignores the click while preparation is pending.
        AppMediaPlayer player = getPlayer();
        if (player != null && player.isPlaying()) {
            stopAudio();
        } else {
            playAudio();
        }
    }

    /* An optional image for the top of the radio page */
    private CustomImageView createImageViewTopImage()
    {
        // Stays null when the station has no image, the asset cannot be loaded or memory runs out;
        // the caller then adds no top view.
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

    private String getImageFilename()
    {
        String filename = "";
        if (mRadioStation != null) {
            filename = mRadioStation.getImageFilename();
        }
        return filename;
    }

    private void updateLayoutParamsForImageView(ImageView imageView, Drawable d)
    {
        Rect dim = getImageViewDimensions(d);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                dim.width(), dim.height());
        int leftRightMargin;
        // A full-width image gets a small fixed side margin of 4 px; a narrowed image is centred
        // by splitting the spare screen width, e.g. a screen 1080 wide and an image 750 wide give
        // (1080 - 750) / 2 = 165 on each side.
        if (dim.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
            leftRightMargin = 4;
        } else {
            leftRightMargin = (getScreenWidth() - dim.width()) / 2;
        }
        int topMargin = dpToPixels(16);
        layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
        imageView.setLayoutParams(layoutParams);
    }

    /** Get the image view dimensions, where the top image should be less than 45% of the screen height.
     * @param d The drawable to put in the image view.
     * @return A rectangle containing the image view width and height.
     */
    private Rect getImageViewDimensions(Drawable d)
    {
        // Example: a 1080 x 2000 screen gives allowableHeight 900. A 1000 x 1200 drawable has
        // hwRatio 1.2 and would be 1296 high at full width; that exceeds 900, so the view becomes
        // 900 high and 900 / 1.2 = 750 wide, keeping the aspect ratio. A 1200 x 600 drawable
        // projects to 540, fits, and gets MATCH_PARENT by WRAP_CONTENT.
        int screenWidth = getScreenWidth();
        int allowableHeight = (int)(getScreenHeight() * 45 / 100.0);
        double hwRatio = (double)d.getIntrinsicHeight() / (double)d.getIntrinsicWidth();
        int projectedHeight = (int)(screenWidth * hwRatio);
        int imgViewWidth;
        int imgViewHeight;
        if (projectedHeight > allowableHeight) {
            imgViewHeight = allowableHeight;
            imgViewWidth = (int)((double)allowableHeight / hwRatio);
        } else {
            imgViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            imgViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The rectangle carries only a size: with left and top at 0, width() and height() give
        // back MATCH_PARENT and WRAP_CONTENT unchanged, which updateLayoutParamsForImageView tests
        // for.
        return new Rect(0, 0, imgViewWidth, imgViewHeight);
    }


    /* play/pause button handling */
    private PlayPauseImageButton createPlayPauseButton()
    {
        // Returns null when the fragment has no activity yet.
        PlayPauseImageButton button = null;
        Activity activity = getActivity();
        if (activity != null) {
            button = new PlayPauseImageButton(activity);
            button.setButtonStyle(PlayPauseButtonStyle.FILLED_CIRCLE);
            button.setButtonSize(PlayPauseButtonSize.LARGE);
            button.updateImageColor(Color.GRAY);
            button.setOuterCircle(true);

            int paddingLeftRight = dpToPixels(20);
            int paddingTopBottom = dpToPixels(20);
            int sizeInPixels = button.getButtonSizeInPixels();
            // The layout size is the icon size plus 20dp of padding on each side in both
            // directions, and the padding set below keeps the icon inside that area.
            updateImageButtonLayout(button, sizeInPixels + paddingTopBottom * 2, sizeInPixels + paddingLeftRight * 2);

            button.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        }
        return button;
    }

    private void updateImageButtonLayout(AppCompatImageButton button, int width, int height)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width, height);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }


    /* play/stop audio */
    private void playAudio()
    {
        // Empty when no station is set.
        String streamUrl = getStreamUrl();
        if (getPlayer() != null) {
            // A player exists but its preparation is still pending; the prepared callback will
            // start it, so this click does nothing.
            if (mPreparing) {
                return;
            }
            // Resuming an already prepared player: the button and visualizer switch on before
            // start.
            mPlayButton.updateButton(AudioState.PLAYING);
            mVisualizer.setActive(true);
            getPlayer().start();
        } else {
            // First play: the button shows the preparing state until the prepared callback
            // switches it to playing.
            mPlayButton.updateButton(AudioState.PREPARING);

            MediaPlayerManager mediaManager = getMediaPlayerManager();
            AppMediaPlayer player = mediaManager.createMediaPlayer(getContext());
            player.setContentTitle(getLibrary().getAppName());
            player.setContentText(mRadioStation != null ? mRadioStation.getName() : "");
            player.addMediaFromUrl(streamUrl);

            // Registers the new player with the same shared audio players that stopAudio later
            // asks to stop and release it.
            AudioPlaylistItem pli = getAudioPlayers().addPlaylistItem();
            pli.setPlayer(player);

            player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(AppMediaPlayer player) {
                    mPreparing = false;
                    mPlayButton.updateButton(AudioState.PLAYING);
                    mVisualizer.setActive(true);
                    player.start();
                }

                @Override
                public void onError(AppMediaPlayer player, int errorCode, String errorMessage) {
                    // On error, stopAudio resets the button, the visualizer and mPreparing, and
                    // the player's message is shown to the user.
                    stopAudio();
                    alertMessage(errorMessage);
                }
            });
            // Set before prepareAsync, so the flag is already true by the time the prepared
            // callback clears it.
            mPreparing = true;
            player.prepareAsync();
        }
    }

    private String getStreamUrl()
    {
        String url = "";
        if (mRadioStation != null) {
            url = mRadioStation.getStreamUrl();
        }
        return url;
    }

    /**
     * Public so the host can stop playback. It resets the flag, the button and the visualizer even
     * when no player exists, which is why the error callback can also use it.
     */
    public void stopAudio()
    {
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            getAudioPlayers().stopAndReleaseAudioPlayer();
        }
        mPreparing = false;
        mPlayButton.updateButton(AudioState.PAUSED);
        mVisualizer.setActive(false);
    }
}
