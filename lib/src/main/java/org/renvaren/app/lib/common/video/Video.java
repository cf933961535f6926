/*
 * Holds one video's data: id, title, source, local and alternate filenames, online and download
 * URLs, size, thumbnail and text placements. getOnlineVideoType classifies the online URL by
 * substring, and the is... checks, the YouTube image URLs and getEmbeddedVideoUrl all rely on that
 * result. getPlacements creates the placement list on first use, and copyFrom gives each copy its
 * own list. visit passes the video to a FileVisitor and turns an IOException into a
 * visitFileFailed call.
 */
package org.renvaren.app.lib.common.video;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Video
{
	// Identifies the video.
	private String mId;
	// Optional title.
	private String mTitle;
	// Optional ID of the media source.
	private String mSourceId;
	// Video file to use when playing offline.
	private String mVideoFilename;
	// Obfuscated video filename.
	private String mObfVideoFilename;
	// External video file path.
	private String mExternalFilePath;
	// URL to view the video online
	private String mOnlineVideoUrl;
	// URL to download the video file.
	private String mDownloadUrl;

	// This is set true if the video was found.
	private boolean mFound;

	// This is set to true if the video is saved into the project folder.
	private boolean mSaved;

	private String mThumbnailFilename;
	private int mThumbnailFrameNumber;

	private int mWidth;
	private int mHeight;
	/**
	 * Stays null until getPlacements is first called; hasPlacements treats a null list and an
	 * empty list the same.
	 */
	private Placements mPlacements;

	public Video()
	{
		// Only the id starts as an empty string; the title, filenames and URLs start null.
		mId = "";
		mFound = false;
		mWidth = 0;
		mHeight = 0;
		mSaved = true; // video is in the project folder by default
		mThumbnailFrameNumber = -1; // thumbnail not specified
		mPlacements = null;
	}

	public Video(Video video)
	{
		// The fields start at Java defaults, not at the no-argument constructor's values, so
		// copying from null leaves mId null, mSaved false and the frame number 0.
		copyFrom(video);
	}

	public void copyFrom(Video video)
	{
		if (video != null)
		{
			this.mId = video.mId;
			this.mTitle = video.mTitle;
			this.mSourceId = video.mSourceId;
			this.mVideoFilename = video.mVideoFilename;
			this.mObfVideoFilename = video.mObfVideoFilename;
			this.mExternalFilePath = video.mExternalFilePath;
			this.mOnlineVideoUrl = video.mOnlineVideoUrl;
			this.mWidth = video.mWidth;
			this.mHeight = video.mHeight;
			this.mThumbnailFilename = video.mThumbnailFilename;
			this.mThumbnailFrameNumber = video.mThumbnailFrameNumber;
			// When the source has placements, getPlacements creates this video's list if needed
			// and copyFrom fills it with new Placement objects, so the two videos never share a
			// list.
			if (video.hasPlacements())
			{
				this.getPlacements().copyFrom(video.getPlacements());
			}
			else
			{
				// No placements to copy.
				mPlacements = null;
			}
			this.mDownloadUrl = video.mDownloadUrl;
			this.mFound = video.mFound;
			this.mSaved = video.mSaved;
		}
	}

	public String getId()
	{
		return mId;
	}

	public boolean hasId()
	{
		return StringUtils.isNotBlank(mId);
	}

	public void setId(String id)
	{
		mId = id;
	}

	public String getSourceId()
	{
		return mSourceId;
	}

	public boolean hasSourceId()
	{
		return StringUtils.isNotBlank(mSourceId);
	}

	public void setSourceId(String sourceId)
	{
		mSourceId = sourceId;
	}

	// Videos only need a source if they have a video file.
	public boolean needsSource()
	{
		return hasVideoFilename();
	}

	public String getVideoFilename()
	{
		return mVideoFilename;
	}

	public boolean hasVideoFilename()
	{
		return StringUtils.isNotBlank(mVideoFilename);
	}

	public void setVideoFilename(String filename)
	{
		mVideoFilename = filename;
	}

	// Return the obfuscated video filename if requested.
	public String getVideoFilename(boolean obfuscated)
	{
		if (obfuscated)
		{
			return mObfVideoFilename;
		}
		else
		{
			return mVideoFilename;
		}
	}

	public void setVideoFilename(String filename, boolean obfuscated)
	{
		if (obfuscated)
		{
			mObfVideoFilename = filename;
		}
		else
		{
			mVideoFilename = filename;
		}
	}

	public String getExternalFilePath()
	{
		return mExternalFilePath;
	}

	public void setExternalFilePath(String filePath)
	{
		mExternalFilePath = filePath;
	}

	public String getOnlineVideoUrl()
	{
		return mOnlineVideoUrl;
	}

	public boolean hasOnlineVideoUrl()
	{
		return StringUtils.isNotBlank(mOnlineVideoUrl);
	}

	public void setOnlineVideoUrl(String url)
	{
		mOnlineVideoUrl = url;
	}

	public String getThumbnailFilename()
	{
		return mThumbnailFilename;
	}

	public boolean hasThumbnailFilename()
	{
		return StringUtils.isNotBlank(mThumbnailFilename);
	}

	public void setThumbnailFilename(String filename)
	{
		mThumbnailFilename = filename;
	}

	public int getThumbnailFrameNumber()
	{
		return mThumbnailFrameNumber;
	}

	public void setThumbnailFrameNumber(int frameNumber)
	{
		mThumbnailFrameNumber = frameNumber;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public boolean hasTitle()
	{
		return (StringUtils.isNotBlank(mTitle));
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public boolean isFound()
	{
		return mFound;
	}

	public void setFound(boolean value)
	{
		mFound = value;
	}

	public boolean isSaved()
	{
		return mSaved;
	}

	public void setSaved(boolean value)
	{
		mSaved = value;
	}

	public String getDownloadUrl()
	{
		return mDownloadUrl;
	}

	public boolean hasDownloadUrl()
	{
		return StringUtils.isNotBlank(mDownloadUrl);
	}

	public void setDownloadUrl(String url)
	{
		mDownloadUrl = url;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public void setWidth(int width)
	{
		mWidth = width;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	public float getWidthHeightRatio()
	{
		// A height of zero or less gives 0 instead of dividing by zero; 1280 by 720 gives about
		// 1.778.
		return (mHeight > 0) ? ((float)mWidth / mHeight) : 0;
	}

	public Placements getPlacements()
	{
		if (mPlacements == null)
		{
			mPlacements = new Placements();
		}
		// The result is never null; call hasPlacements to test for placements without creating a
		// list.
		return mPlacements;
	}

	public boolean hasPlacements()
	{
		return (mPlacements != null && !mPlacements.isEmpty());
	}

	/**
	 * Turns a watch or share URL into its embeddable player form, picking the branch from
	 * getOnlineVideoType; a type with no case, or a URL its pattern does not match, comes back
	 * unchanged.
	 */
	public static String getEmbeddedVideoUrl(String url, boolean autoplay, Features features)
	{
		String videoName = url;

		VideoType videoType = getOnlineVideoType(url);
		switch (videoType)
		{
			case YOUTUBE:
			{
				String id = getYouTubeVideoId(url);
				// A blank id leaves the URL as it was given.
				if (StringUtils.isNotBlank(id))
				{
					videoName = "https://www.youtube.com/embed/" + id;
					boolean hasParams = false;
					if (autoplay)
					{
						videoName += "?autoplay=1";
						hasParams = true;
					}
					if (features != null && features.hasFeature("video-youtube-related-same-channel"))
					{
						videoName += (hasParams) ? "&" : "?";
						videoName += "rel=0";
					}
				}
				break;
			}
			case VIMEO:
			{
				Pattern pattern = createPattern("https://(?:www\\.)?vimeo\\.(\\w+)/([0-9]+)");
				Matcher m = pattern.matcher(videoName);
				if (m.find())
				{
					videoName = "https://player.vimeo.com/video/" + m.group(2);
					if (autoplay)
					{
						videoName += "?autoplay=1";
					}
				}
				break;
			}
			case DAILY_MOTION:
			{
				Pattern pattern = createPattern("https?://dai\\.ly/(.+)");
				Matcher m = pattern.matcher(videoName);
				if (m.find())
				{
					// Everything after dai.ly/ becomes the embed id.
					videoName = "https://www.dailymotion.com/embed/video/" + m.group(1);
				}
				break;
			}
			// The added settings begin with &, so they join a query string already present in the
			// URL.
			case JESUS:
			{
				// Make sure the video player shows.
				if (videoName.contains("playerStyle"))
				{
					// Have them leave it as specified.
				}
				else
				{
					// Add commonly working settings.
					videoName += "&playerStyle=default&player=bc.vanilla5";
				}
				break;
			}
			default:
				// Nothing special to do.
				break;
		}

		return videoName;
	}

	private static Pattern createPattern(String regex)
	{
		return Pattern.compile(regex, 0);
	}

	// Convert the ID to a resource ID for inclusion in the app.
	public String getRawResourceId()
	{
		// For the id "Intro Video" this gives "intro_video"; only spaces are replaced, and
		// toLowerCase follows the default locale.
		String result = mId.toLowerCase();
		result = result.replace(" ", "_");
		return result;
	}

	public String getYouTubeVideoId()
	{
		return getYouTubeVideoId(mOnlineVideoUrl);
	}
	
	public static String getYouTubeVideoId(String url)
	{
		String id = "";

		Pattern pattern = createPattern("https://(?:www\\.)?youtube\\.(?:\\w+)/watch\\?v=([a-zA-Z0-9-_]+)(&.+)*");
		Matcher m = pattern.matcher(url);
		if (m.find())
		{
			id = m.group(1);
		}
		else
		{
			// Try parsing a different format.
			pattern = createPattern("https://(?:www\\.)?youtu\\.be/([a-zA-Z0-9-_]+)(&.+)*");
			m = pattern.matcher(url);
			if (m.find())
			{
				id = m.group(1);
			}
		}
		
		return id;
	}

	public String getYouTubeVideoImageUrl()
	{
		return getYouTubeVideoImageUrlForFilename("maxresdefault.jpg");
	}

	public String getYouTubeVideoSdImageUrl()
	{
		return getYouTubeVideoImageUrlForFilename("sddefault.jpg");
	}

	private String getYouTubeVideoImageUrlForFilename(String filename)
	{
		String url = "";
		// A video that is not classed as YouTube gets an empty string.
		if (isYouTubeVideo())
		{
			String id = getYouTubeVideoId();
			url = "https://img.youtube.com/vi/" + id + "/" + filename;
		}
		return url;
	}

	public VideoType getOnlineVideoType()
	{
		return getOnlineVideoType(mOnlineVideoUrl);
	}

	public static VideoType getOnlineVideoType(String url)
	{
		// The checks run in a fixed order and the first match wins, so a Vimeo URL ending in .mp4
		// is VIMEO. The host checks are case-sensitive and the extension checks are not; .mp4 must
		// end the URL, while .m3u8 may appear anywhere, such as before a query string.
		VideoType type = VideoType.NONE;
		if (StringUtils.isNotBlank(url))
		{
			if (url.contains("youtube") || url.contains("youtu.be"))
			{
				type = VideoType.YOUTUBE;
			}
			else if (url.contains("vimeo"))
			{
				type = VideoType.VIMEO;
			}
			else if (url.contains("api.arclight.org"))
			{
				type = VideoType.JESUS;
			}
			else if (url.contains("dbt.io"))
			{
				type = VideoType.GOSPEL_FILM;
			}
			else if (url.toLowerCase().endsWith(".mp4"))
			{
				type = VideoType.MP4;
			}
			else if (url.toLowerCase().contains(".m3u8"))
			{
				type = VideoType.HLS_PLAYLIST;
			}
		}

		return type;
	}

	public boolean isYouTubeVideo()
	{
		return (getOnlineVideoType() == VideoType.YOUTUBE);
	}

	public boolean isVimeoVideo()
	{
		return (getOnlineVideoType() == VideoType.VIMEO);
	}

	public boolean isJesusFilmVideo()
	{
		return (getOnlineVideoType() == VideoType.JESUS);
	}

	public boolean isGospelFilmVideo()
	{
		return (getOnlineVideoType() == VideoType.GOSPEL_FILM);
	}

	public boolean isOnlineMp4Video()
	{
		return (getOnlineVideoType() == VideoType.MP4);
	}

	public boolean isOnlineHlsVideo()
	{
		return (getOnlineVideoType() == VideoType.HLS_PLAYLIST);
	}

	public boolean isOnlineIframeVideo()
	{
		// Any non-blank URL that is not MP4 counts, including HLS playlists and URLs of no known
		// type.
		return (hasOnlineVideoUrl() && !isOnlineMp4Video());
	}

	// Handle visiting a video for FileVisitor processing.
	public FileVisitResult visit(FileVisitor<Video> visitor, FilePathResolver pathResolver)
	{
		// Stays CONTINUE when visitFile throws an exception other than IOException or when
		// visitFileFailed itself throws; those exceptions are printed and not rethrown.
		FileVisitResult result = FileVisitResult.CONTINUE;
		try
		{
			try
			{
				result = visitor.visitFile(this, pathResolver);
			}
			catch (IOException ex)
			{
				result = visitor.visitFileFailed(this, pathResolver, ex);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
}
