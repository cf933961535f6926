/*
 * Names the kinds of resource and converts between each kind and its text form through a map built
 * once at class load.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceType {
	CUSTOM("Custom"),
	DICTIONARY("Dictionary"),
	GUIDE("Guide"),
	IMAGES("Images"),
	STUDY_NOTES("StudyNotes"),
	VIDEOS("Videos");

    private static final Map<String, ResourceType> mLookup = new HashMap<>();
    
    static {
        for (final ResourceType t : EnumSet.allOf(ResourceType.class))
            mLookup.put(t.getText(), t);
    }
    
	private final String mText;

	private ResourceType(final String text) {
        mText = text;
    }

	public String getText() { return mText; }
   
	/**
	 * Case matters: "StudyNotes" resolves but "studynotes" gives null, as does null input.
	 */
	public static ResourceType fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
