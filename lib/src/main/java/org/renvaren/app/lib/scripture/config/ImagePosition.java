package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.PointXY;

/**
 * There is more than one place we put images, and the position is always one of the following:
 * Top left.
 * Top centre.
 * Top right.
 * Bottom Left.
 * Bottom Centre.
 * Bottom Right.
 *
 */
public enum ImagePosition {
    /**
     * Each constant carries its text form, written with the British spelling centre.
     */
    TOP_LEFT("top-left"),
    TOP_CENTRE("top-centre"),
    TOP_RIGHT("top-right"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_CENTRE("bottom-centre"),
    BOTTOM_RIGHT("bottom-right");

    private final  String mText;
    private static final Map<String, ImagePosition> mLookup = new HashMap<String, ImagePosition>();

    static {
        for (ImagePosition t : EnumSet.allOf(ImagePosition.class))
            mLookup.put(t.getText(), t);
    }

    private ImagePosition(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns null for null input or for unrecognised text.
     */
    public static ImagePosition fromString(String text) {
        if (text != null)
            return mLookup.get(text);
        else
            return null;
    }

    /**
     * Returns the upper left coordinate for the small image based on the
     * other image dimensions, a margin percent, and a location.
     * @param imagePos
     * @param imageWidth
     * @param imageHeight
     * @param smallImageWidth
     * @param smallImageHeight
     * @param marginPercent
     * @return
     */
    public static PointXY getPosition(ImagePosition imagePos,
                                      int imageWidth, int imageHeight,
                                      int smallImageWidth, int smallImageHeight,
                                      int marginPercent) {
        // Returns the upper-left corner of the small image inside the larger image. The margin is
        // a percentage of each dimension, and integer division rounds it down.
        int x;
        int y;
        // With a width of 1000 and 5 percent, marginX is 50. The product can overflow int for very
        // large values.
        int marginX = imageWidth * marginPercent / 100;
        int marginY = imageHeight * marginPercent / 100;
        // A null imagePos throws NullPointerException here and does not reach the default branch.
        switch (imagePos) {
            case TOP_LEFT:
                x = marginX;
                y = marginY;
                break;
            case TOP_CENTRE:
                // Centred positions ignore the horizontal margin. With a width of 1000 and a small
                // width of 200, x is 500 - 100 = 400.
                x = (imageWidth / 2) - (smallImageWidth / 2);
                y = marginY;
                break;
            case TOP_RIGHT:
                // With a width of 1000, a small width of 200 and a margin of 50, x is 750. The
                // result can be negative if the small image is wider than the large one.
                x = imageWidth - smallImageWidth - marginX;
                y = marginY;
                break;
            case BOTTOM_LEFT:
                x = marginX;
                y = imageHeight - smallImageHeight - marginY;
                break;
            case BOTTOM_CENTRE:
                x = (imageWidth / 2) - (smallImageWidth / 2);
                y = imageHeight - smallImageHeight - marginY;
                break;
            case BOTTOM_RIGHT:
                x = imageWidth - smallImageWidth - marginX;
                y = imageHeight - smallImageHeight - marginY;
                break;
            default:
                x = marginX;
                y = marginY;
                break;
        }
        return new PointXY(x, y);
    }
}
