package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the none, download and stream access methods to text and back; fromString returns null both
 * for null and for unrecognised text, so callers must handle null rather than getting NONE.
 */
public enum MediaAccessMethod {
	NONE("none"),
	DOWNLOAD("download"),
	STREAM("stream");
	
	private final String mText;
	 
	private static final Map<String, MediaAccessMethod> mlookup = new HashMap<String, MediaAccessMethod>();
	 
	static {
	     for (MediaAccessMethod t : EnumSet.allOf(MediaAccessMethod.class))
	          mlookup.put(t.getText(), t);
	}
	 
	private MediaAccessMethod(String text) {
	     this.mText = text;
	}
	 
	public String getText() { return mText; }
	
	public static MediaAccessMethod fromString(String text) {
		return (text != null) ? mlookup.get(text) : null;
	}
}
