/*
 * Gives each book type a fixed text code and turns a code back into its type through a map that is
 * built once.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BookType {
	
	DEFAULT("default"),
    PICTURE_STORY("story"),
    SONG_BOOK("songs"),
    AUDIO_ONLY("audio-only"),
    BLOOM_PLAYER("bloom-player"),
    HTML5_MODULE("html5-module"),
    GLOSSARY("glossary"),
    QUIZ("quiz"),
    UNDEFINED("undefined");
    
    private static final Map<String,BookType> mLookup = new HashMap<String,BookType>();

	private final String mText;
    

    BookType(final String text) {
        this.mText = text;
    }
    
    static {
        for (BookType t : EnumSet.allOf(BookType.class))
             mLookup.put(t.getText(), t);
    }

    /********************************************************************/

    public String getText() { 
    	return mText; 
    }
    
    public static BookType fromString(String text) {
        // Matching is exact and case-sensitive. Unknown text or null gives null, not UNDEFINED.
        return text != null ? mLookup.get(text) : null;
    }
	
}
