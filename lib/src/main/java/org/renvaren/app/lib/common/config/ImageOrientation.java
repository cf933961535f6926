package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Pairs the portrait and landscape orientations with lowercase text and back; fromString gives
 * null for null or unknown text, and the lookup is exact-case, so "Portrait" gives null.
 */
public enum ImageOrientation {
	PORTRAIT("portrait"),
	LANDSCAPE("landscape");
	
	private final String mText;
	
	private static final Map<String, ImageOrientation> mLookup = new HashMap<String, ImageOrientation>();
	
	static {
	     for (ImageOrientation t : EnumSet.allOf(ImageOrientation.class))
	          mLookup.put(t.getText(), t);
	}
	 
	private ImageOrientation(String text) {
	     this.mText = text;
	}
	 
	public String getText() { return mText; }
	
	public static ImageOrientation fromString(String text) {
		return (text != null) ? mLookup.get(text) : null;
	}

}
