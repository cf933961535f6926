/*
 * Describes one audio or video file that the media finder has to locate, holding the source it
 * belongs to and either audio file info or a video. The constructor used fixes the initial type:
 * the audio constructor keeps the default AUDIO, and the video constructor sets VIDEO. Every
 * instance takes a sequence number from a counter shared across all instances. The finder reads
 * the filename, type and source from it, and callers can attach a completion listener and a flag
 * recording whether the location came from the database.
 */
package org.renvaren.app.android.common.media;

import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.video.Video;

public class FileToFind
{
	private AudioFileInfo mAudioFileInfo;
	private Video mVideo;
	private AudioVideoType mType = AudioVideoType.AUDIO;
	private final AudioSource mSource;
	private TaskCompletedListener mTaskCompletedListener;
	private final int mIndex;
	private boolean mLocationInDatabase = false;
	/**
	 * Shared across all instances: each constructor takes the current value and then increments
	 * it, so the first object gets index 1 and the second gets 2.
	 */
	private static int mNextIndex = 1;

	public FileToFind(AudioSource audioSource, AudioFileInfo audioFileInfo)
	{
		mSource = audioSource;
		mAudioFileInfo = audioFileInfo;
		mIndex = mNextIndex++;
	}

	public FileToFind(AudioSource mApp, Video video)
	{
		mType = AudioVideoType.VIDEO;
		mSource = mApp;
		mVideo = video;
		mIndex = mNextIndex++;
	}

	public Video getVideo()
	{
		return mVideo;
	}

	public boolean hasVideo()
	{
		return mVideo != null;
	}

	public void setVideo(Video video)
	{
		mVideo = video;
	}

	public AudioFileInfo getAudioFileInfo()
	{
		return mAudioFileInfo;
	}

	public AudioVideoType getType()
	{
		return mType;
	}

	public void setType(AudioVideoType type)
	{
		mType = type;
	}

	/**
	 * A type set to null through setType makes both isAudio and isVideo return false.
	 */
	public boolean isAudio()
	{
		return mType != null && mType.isAudio();
	}

	public boolean isVideo()
	{
		return mType != null && mType.isVideo();
	}

	public AudioSource getSource()
	{
		return mSource;
	}

	public TaskCompletedListener getTaskCompletedListener()
	{
		return mTaskCompletedListener;
	}

	public boolean hasTaskCompletedListener()
	{
		return mTaskCompletedListener != null;
	}

	public void setTaskCompletedListener(TaskCompletedListener taskCompletedListener)
	{
		mTaskCompletedListener = taskCompletedListener;
	}

	public String getFilename()
	{
		// Chosen by whether a video is present, not by mType, so an audio instance given a video
		// through setVideo reports the video's filename.
		return hasVideo() ? mVideo.getVideoFilename() : mAudioFileInfo.getFilename();
	}

	public int getIndex()
	{
		return mIndex;
	}

	public boolean isLocationInDatabase()
	{
		return mLocationInDatabase;
	}

	public void setLocationInDatabase(boolean value)
	{
		mLocationInDatabase = value;
	}

}
