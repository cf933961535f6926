package org.renvaren.app.lib.common.utils;

/**
 * A file to download: where it comes from and how far its download has gone. Subclasses give
 * the URL, filename and source of the file they wrap.
 */
public abstract class DownloadItem {

    /**
     * -1 means no id has been assigned yet. hasDownloadId treats any value of 0 or more as
     * assigned.
     */
    private long mDownloadId = -1;
    private long mDownloadStartTime = 0;
    private int mProgress = 0;
    private int mGroupIndex = 0;
    private int mGroupSize = 1;
    /**
     * Every new item starts at this stage.
     */
    private DownloadStatus mStatus = DownloadStatus.FETCHING_DOWNLOAD_LOCATION;
    private int mDownloadFailureCode = 0;
    private String mDownloadFailureMessage = "";
    private Object mFileToFind = null;

    public abstract String getDownloadUrl();

    public abstract boolean hasDownloadUrl();

    public abstract void setDownloadUrl(String url);

    public abstract String getFilename();

    public abstract String getSourceId();

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public boolean hasDownloadId() {
        return mDownloadId >= 0;
    }

    public long getDownloadStartTime() {
        return mDownloadStartTime;
    }

    public void setDownloadStartTime(long time) {
        mDownloadStartTime = time;
    }

    /** Progress of this file, 0 to 100. */
    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    /** Places the item at position index in a group of size items downloaded together. */
    public void setProgressGroup(int index, int size) {
        mGroupIndex = index;
        // The size is at least 1, so getRelativeProgress never divides by zero.
        mGroupSize = Math.max(size, 1);
    }

    /** Progress of the whole group, 0 to 100, counting the items before this one as done. */
    public int getRelativeProgress() {
        // Integer division truncates. Item index 1 of a group of 4 at 50% gives (100 + 50) / 4 =
        // 37.
        return ((mGroupIndex * 100) + mProgress) / mGroupSize;
    }

    public DownloadStatus getStatus() {
        return mStatus;
    }

    public void setStatus(DownloadStatus status) {
        mStatus = status;
    }

    public boolean isCancelled() {
        return mStatus == DownloadStatus.DOWNLOAD_CANCELLED;
    }

    public int getDownloadFailureCode() {
        return mDownloadFailureCode;
    }

    public void setDownloadFailureCode(int code) {
        mDownloadFailureCode = code;
    }

    public String getDownloadFailureMessage() {
        return mDownloadFailureMessage;
    }

    public void setDownloadFailureMessage(String message) {
        // Kept non-null, so callers can use the message without a null check.
        mDownloadFailureMessage = StringUtils.nullToEmpty(message);
    }

    /** What to look for once the download has finished (set by the app). */
    public Object getFileToFind() {
        // Opaque to this class. It is only stored and tested for null.
        return mFileToFind;
    }

    public void setFileToFind(Object fileToFind) {
        mFileToFind = fileToFind;
    }

    public boolean hasFileToFind() {
        return mFileToFind != null;
    }
}
