package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each motion type to its text form and back; fromString returns null for null or for text
 * not in the table, and matching is case-sensitive.
 */
public enum ImageMotionType {
	NONE("none"), 
	CUSTOM("custom");
	
	private final String mText;
	 
	/**
	 * Filled once in the static block from every constant's text, so a new constant gets its
	 * lookup entry without further code.
	 */
	private static final Map<String, ImageMotionType> mlookup = new HashMap<String, ImageMotionType>();
	 
	static {
	     for (ImageMotionType t : EnumSet.allOf(ImageMotionType.class))
	          mlookup.put(t.getText(), t);
	}
	 
	private ImageMotionType(String text) {
	     this.mText = text;
	}
	 
	public String getText() { return mText; }
	
	public static ImageMotionType fromString(String text) {
		return (text != null) ? mlookup.get(text) : null;
	}
}
