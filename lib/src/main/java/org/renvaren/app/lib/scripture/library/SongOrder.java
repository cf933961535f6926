/*
 * Lists the ways songs can be ordered, each tied to a short text key. A static map built from all
 * values lets fromString turn a stored key back into its constant.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SongOrder {
	BY_SONG_NUMBER("number"),
	BY_SONG_TITLE("title"),
	BY_FAVORITES("favorites");

    private final String mText;
     
    private SongOrder(final String text) {
        this.mText = text;
    }

    public String getText() { return this.mText; }
    
    
    /**
     * Filled once when the class loads, with one entry per constant keyed by its text.
     */
    private static final Map<String, SongOrder> mLookup = new HashMap<String, SongOrder>();
    
    static {
    	for (SongOrder t : EnumSet.allOf(SongOrder.class)) {
    		mLookup.put(t.getText(), t);
    	}
    }
    
    /**
     * The match is exact and case-sensitive; unknown text or null gives null.
     */
    public static SongOrder fromString(String text) {
    	return (text != null ? mLookup.get(text) : null);
    }
}
