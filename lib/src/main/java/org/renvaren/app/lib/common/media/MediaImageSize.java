/*
 * Holds a fixed width and height in pixels; both are final, so a different size needs a new
 * object.
 */
package org.renvaren.app.lib.common.media;

/**
 * A width and height in pixels.
 */
public class MediaImageSize {
    private final int mWidth;
    private final int mHeight;

    public MediaImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
