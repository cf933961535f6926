/*
 * Lets a Video be handled as a DownloadItem by forwarding the download URL, filename and source ID
 * calls to the wrapped video, so setDownloadUrl changes the video itself.
 */
package org.renvaren.app.lib.common.video;

import org.renvaren.app.lib.common.utils.DownloadItem;

// Wrapper class to use a video as a DownloadItem.
public class VideoDownloadItem extends DownloadItem
{
	private Video mVideo;

	public VideoDownloadItem(Video video)
	{
		mVideo = video;
	}

	@Override
	public String getDownloadUrl()
	{
		return mVideo.getDownloadUrl();
	}

	@Override
	public boolean hasDownloadUrl()
	{
		return mVideo.hasDownloadUrl();
	}

	@Override
	public void setDownloadUrl(String url)
	{
		mVideo.setDownloadUrl(url);
	}

	@Override
	public String getFilename()
	{
		// Returns the plain video filename, never the alternate one.
		return mVideo.getVideoFilename();
	}

	@Override
	public String getSourceId()
	{
		return mVideo.getSourceId();
	}
}
