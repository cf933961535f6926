/*
 * Names six places for a small image over a larger one, maps each to and from its hyphenated text,
 * and works out the top-left pixel where the small image is drawn. Unknown or null text maps to
 * null.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.PointXY;

public enum ImagePosition {
	TOP_LEFT("top-left"),
	TOP_CENTRE("top-centre"),
	TOP_RIGHT("top-right"),
	BOTTOM_LEFT("bottom-left"),
	BOTTOM_CENTRE("bottom-centre"),
	BOTTOM_RIGHT("bottom-right");

	private static final Map<String, ImagePosition> mLookup = new HashMap<String, ImagePosition>();
	private final String mText;
	
	static {
		for (ImagePosition t : EnumSet.allOf(ImagePosition.class))
	        mLookup.put(t.getText(), t);
	}
	
	ImagePosition(final String text) {
	    mText = text;
	}

	public String getText() {
	    return mText;
	}
	
	public static ImagePosition fromString(String text) {
	    return text != null ? mLookup.get(text) : null;
	}

	public static PointXY getPosition(ImagePosition imagePos, int imageWidth, int imageHeight, int smallImageWidth, int smallImageHeight, int marginPercent) {
		int x, y;
		// Margins are a percent of each side, truncated by integer division: a 1000x800 image with
		// margin 1 gives marginX 10 and marginY 8, so a 200x100 small image at BOTTOM_RIGHT lands
		// at (790, 692).
		int marginX = (imageWidth * marginPercent / 100);
		int marginY = (imageHeight * marginPercent / 100);

		switch (imagePos) {
		case TOP_LEFT:
			x = marginX;
			y = marginY;
			break;
		case TOP_CENTRE:
			// Centred positions ignore the horizontal margin; in the same example x is 500 - 100 =
			// 400.
			x = (imageWidth / 2) - (smallImageWidth / 2);
			y = marginY;
			break;
		case TOP_RIGHT:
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
		}
		return new PointXY(x, y);
	}
}
