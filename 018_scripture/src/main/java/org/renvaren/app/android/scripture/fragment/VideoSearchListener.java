package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.lib.scripture.library.AudioInfo;

/**
 * Passes the result of an audio file search back to the fragment: it makes the video when the file
 * is found, shows a message when it is not, and downloads first when needed.
 */
class VideoSearchListener implements SearchForFileListener
{
	final AudioInfo audioInfo;
	final int action;
	final TextOnImageFragment textOnImageFragment;

	VideoSearchListener(TextOnImageFragment textOnImageFragment, AudioInfo audioInfo, int action)
	{
		this.textOnImageFragment = textOnImageFragment;
		this.audioInfo = audioInfo;
		this.action = action;
	}

	@Override
	public void onFileFound(FileToFind f)
	{
		String srcFilename = f.getAudioFileInfo().getExternalFilePath();

		textOnImageFragment.extractAudioFileAndMakeVideo(audioInfo, srcFilename, action);
	}

	@Override
	public void onFileNotFound(FileToFind f)
	{
		textOnImageFragment.removeProgressDialog();
		textOnImageFragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
	}

	@Override
	public void onFileNeedsToBeDownloaded(final FileToFind f)
	{
		// Cancel the progress dialog that is associated with searching for the file.
		textOnImageFragment.removeProgressDialog();

		// Set up to be called back when the download is complete.
		TaskCompletedListener taskCompletedListener = new TaskCompletedListener()
		{
			@Override
			public void onTaskCompleted()
			{
				// Create a new progress dialog
				textOnImageFragment.buildProgressDialogForVideo(action);

				// After the download, this continues as if the file had been found at the start,
				// using the same FileToFind.
				onFileFound(f);
			}
		};
		f.setTaskCompletedListener(taskCompletedListener);

		// Begin downloading the file.
		textOnImageFragment.downloadAudioFileIfConnected();
	}

	// Streaming is handled the same way as downloading.
	@Override
	public void onFileNeedsToBeStreamed(FileToFind f)
	{
		onFileNeedsToBeDownloaded(f);
	}
}
