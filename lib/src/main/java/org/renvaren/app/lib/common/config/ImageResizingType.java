package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps resizing types to text and back; the text differs from the constant names, so
 * CUSTOM_RESIZING is written and read as "custom" and PREVENT_RESIZING as "prevent".
 */
public enum ImageResizingType {
	DEFAULT("default"),
	CUSTOM_RESIZING("custom"),
	PREVENT_RESIZING("prevent");
	
	private final String mText;
	
	private static final Map<String, ImageResizingType> mlookup = new HashMap<String, ImageResizingType>();
	
	static {
		for (ImageResizingType t : EnumSet.allOf(ImageResizingType.class)) {
			mlookup.put(t.getText(), t);
		}
	}

	private ImageResizingType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
	
	/**
	 * Null text gives DEFAULT, but text not in the table, such as "Custom", gives null.
	 */
	public static ImageResizingType fromString(String text) {
		return (text != null) ? mlookup.get(text) : DEFAULT;
	}

}
