/*
 * Lists how the head or tail of an audio file is found, each with a text key, and a static map
 * from key to constant, filled at class load, backs fromString.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskDetectMode {
	NONE("none"),
	FIXED_LENGTH("fixed"),
	AUTO_DETECT("auto");
	
	private final String mText;

    private static final Map<String, SyncTaskDetectMode> mLookup = new HashMap<String, SyncTaskDetectMode>();
    
    static
    {
        for (SyncTaskDetectMode t : EnumSet.allOf(SyncTaskDetectMode.class))
            mLookup.put(t.getText(), t);
    }
    
	private SyncTaskDetectMode(final String text) {
		this.mText = text;
	}
	
	public String getText() {
		return mText;
	}
	
	public static SyncTaskDetectMode fromString(String text) {
		// Null or unknown text gives null.
		return (text != null ? mLookup.get(text) : null);
	}
}
