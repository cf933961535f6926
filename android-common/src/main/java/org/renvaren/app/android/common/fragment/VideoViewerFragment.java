/*
 * Plays one bundled video on a black background with the standard media controls. Only the video
 * id passes through the arguments; onCreateView looks the video up in the app definition, builds
 * an android.resource URI for its raw resource and starts playback at once. The host activity is
 * captured in onAttach as an OnScreenTapListener, which runs before onCreateView, and is asked to
 * hide the system bars when the screen is not portrait.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.video.Video;

public class VideoViewerFragment extends CommonBaseFragment {

    public static VideoViewerFragment newInstance(Video video) {
        VideoViewerFragment f = new VideoViewerFragment();
        Bundle args = new Bundle();
        args.putString("video-id", video.getId());
        f.setArguments(args);
        return f;
    }

    private VideoView mVideoView;
    private OnScreenTapListener mScreenTapCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_video, container, false);
        layoutView.setBackgroundColor(Color.BLACK);

        // setup video player and media controller
        VideoView videoView = layoutView.findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(getActivity());
        // Anchoring to the video view places the controls over the player.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        String videoId = getArguments().getString("video-id");
        AppDefinition app = getAppDefinition();
        Video video = app.getVideos().getVideo(videoId);

        String uriPath = "android.resource://" + getAppApplication().getPackageName() + "/raw/" + video.getRawResourceId();
        videoView.setVideoPath(uriPath);

        videoView.start();

        if (!isScreenPortrait()) {
            // Uses the callback captured in onAttach, which the lifecycle runs before this method.
            mScreenTapCallback.onHideSystemBars();
        }

        return layoutView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            try {
                mScreenTapCallback = (OnScreenTapListener)activity;
            } catch (ClassCastException e) {
                // Rethrown with a message naming the activity that does not implement the
                // interface.
                throw new ClassCastException(activity.toString() + " must implement OnScreenTapListener");
            }
        }
    }

}
