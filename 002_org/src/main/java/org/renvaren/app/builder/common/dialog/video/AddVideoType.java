/*
 * Lists the kinds of video the add-video wizard handles; each constant carries a short text key
 * used for stored preferences and mapped back through a table built once at class load.
 */
package org.renvaren.app.builder.common.dialog.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AddVideoType {
	MP4_FILES("mp4"),
	ONLINE("online"),
	JESUS_FILM_CLIPS("jf-clips"),
	GOSPEL_FILM_CLIPS("gf-clips");

	private static final Map<String, AddVideoType> mlookup = new HashMap<>();
	
	static {
	   for (AddVideoType t : EnumSet.allOf(AddVideoType.class))
	        mlookup.put(t.getText(), t);
	}

	private final String mText;
	
	private AddVideoType(final String text) {
	    mText = text;
	}
	
	public String getText() {
	    return mText;
	}

	public static AddVideoType fromString(String text) {
	    // Returns null for a null argument or for text that matches no key exactly, for example a
	    // case difference.
	    return text != null ? mlookup.get(text) : null;
	}
}
