/*
 * Mutable record of one fileset: its book ids, duration in seconds, size in bytes, whether that
 * size is estimated, and a download permission that may be unknown. isIncomplete flags details
 * that lack books or a known permission; the scanner then skips caching.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.List;

class FcbhFilesetDetails
{
	private final List<String> mBookIds = new ArrayList<String>();

	private long mDurationSeconds;
	private long mSizeBytes;
	private boolean mSizeEstimated;
	/**
	 * Null means the permission is unknown; it is serialised as "" and restored as null.
	 */
	private Boolean mDownloadAllowed;

	public List<String> getBookIds()
	{
		return mBookIds;
	}

	/**
	 * Replaces the contents of the owned list; the given list itself is not kept.
	 */
	public void setBookIds(List<String> bookIds)
	{
		mBookIds.clear();
		mBookIds.addAll(bookIds);
	}

	public long getDurationSeconds()
	{
		return mDurationSeconds;
	}

	public void setDurationSeconds(long durationSeconds)
	{
		mDurationSeconds = durationSeconds;
	}

	public long getSizeBytes()
	{
		return mSizeBytes;
	}

	public void setSizeBytes(long sizeBytes)
	{
		mSizeBytes = sizeBytes;
	}

	public boolean isSizeEstimated()
	{
		return mSizeEstimated;
	}

	public void setSizeEstimated(boolean sizeEstimated)
	{
		mSizeEstimated = sizeEstimated;
	}

	public Boolean getDownloadAllowed()
	{
		return mDownloadAllowed;
	}

	public void setDownloadAllowed(Boolean downloadAllowed)
	{
		mDownloadAllowed = downloadAllowed;
	}

	public boolean isIncomplete()
	{
		// For example, details with books but a null permission are incomplete, as are details
		// with no books whatever the permission.
		return mBookIds.isEmpty() || mDownloadAllowed == null;
	}
}
