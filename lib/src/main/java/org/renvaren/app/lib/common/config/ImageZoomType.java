package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps zoom types to text and back; ALLOW_ZOOM and PREVENT_ZOOM are written and read as "allow"
 * and "prevent".
 */
public enum ImageZoomType {
	DEFAULT("default"), 
	ALLOW_ZOOM("allow"),
	PREVENT_ZOOM("prevent");
	
	private final String mText;
	 
	private static final Map<String, ImageZoomType> mlookup = new HashMap<String, ImageZoomType>();
	 
	static {
	     for (ImageZoomType t : EnumSet.allOf(ImageZoomType.class))
	          mlookup.put(t.getText(), t);
	}
	 
	private ImageZoomType(String text) {
	     this.mText = text;
	}
	 
	public String getText() { return mText; }
	
	/**
	 * Null gives DEFAULT, matching Image's starting zoom type, while unknown text such as "ALLOW"
	 * gives null.
	 */
	public static ImageZoomType fromString(String text) {
		return (text != null) ? mlookup.get(text) : DEFAULT;
	}

}
