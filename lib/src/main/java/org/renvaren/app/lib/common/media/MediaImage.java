package org.renvaren.app.lib.common.media;

/**
 * Media Image class.
 */
public class MediaImage {
    private String mImageFilename;

    // In milliseconds
    private int mDurationMs;

    /**
     * Image filename.
     * @return as string
     */
    public String getImageFilename() {
        return mImageFilename;
    }

    /**
     * Sets image filename
     * @param filename the filename to set
     */
    public void setImageFilename(String filename) {
        mImageFilename = filename;
    }

    /**
     * Duration value in milliseconds
     * @return as integer
     */
    public int getDuration() {
        return mDurationMs;
    }

    /**
     * Sets duration in milliseconds
     * @param ms duration in milliseconds
     */
    public void setDuration(int ms) {
        mDurationMs = ms;
    }
}
