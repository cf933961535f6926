/*
 * Holds the border images of a layout together with a total width and height; callers set the
 * totals, which are not derived from the images in the list.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class BorderImages extends ArrayList<BorderImage> {

    private int mTotalWidth;
    private int mTotalHeight;

    public BorderImages() {
    }

    /**
     * Each add overload builds the image, appends it and returns it so the caller can keep setting
     * it up.
     */
    public BorderImage add(String filename, BorderPosition position, ImageOrientation orientation,
                           int width, int height) {
        BorderImage img = new BorderImage(filename, position, orientation, width, height);
        add(img);
        return img;
    }

    public BorderImage add(BorderPosition position, ImageOrientation orientation) {
        BorderImage img = new BorderImage(position, orientation);
        add(img);
        return img;
    }

    /**
     * Returns the first image matching both position and orientation, or null when none matches; a
     * later entry with the same pair is never returned.
     */
    public BorderImage getImage(BorderPosition borderPosition, ImageOrientation screenOrientation) {
        BorderImage result = null;
        for (BorderImage img : this) {
            if (img.getPosition() == borderPosition && img.getOrientation() == screenOrientation) {
                result = img;
                break;
            }
        }
        return result;
    }

    public int getTotalWidth() {
        return mTotalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        mTotalWidth = totalWidth;
    }

    public int getTotalHeight() {
        return mTotalHeight;
    }

    public void setTotalHeight(int totalHeight) {
        mTotalHeight = totalHeight;
    }

}
