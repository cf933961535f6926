package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the pixel and percent units to lowercase text and back; fromString gives null for null or
 * unrecognised text, and matching is case-sensitive.
 */
public enum MeasurementUnit {
	PIXELS("pixels"),
	PERCENT("percent");
	
	private String mText;
	 
	private static final Map<String, MeasurementUnit> mLookup = new HashMap<String, MeasurementUnit>();
	
	static {
	     for (MeasurementUnit t : EnumSet.allOf(MeasurementUnit.class))
	          mLookup.put(t.getText(), t);
	}
	 
	private MeasurementUnit(String text) {
	     this.mText = text;
	}
	 
	public String getText() { return mText; }
	
	public static MeasurementUnit fromString(String text) {
		return (text != null) ? mLookup.get(text) : null;
	}
}
