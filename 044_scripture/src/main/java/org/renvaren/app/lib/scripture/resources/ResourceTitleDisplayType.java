/*
 * Maps each title display option to its text form and back, using a lookup table that is filled
 * once when the enum class loads.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceTitleDisplayType {
	REFERENCE("reference"),
	COLLECTION_TITLE("collection-title"),
	CUSTOM("custom");

    private static final Map<String, ResourceTitleDisplayType> mLookup = new HashMap<>();
    
    static {
        for (final ResourceTitleDisplayType t : EnumSet.allOf(ResourceTitleDisplayType.class))
            mLookup.put(t.getText(), t);
    }
    
	private final String mText;

	private ResourceTitleDisplayType(final String text) {
        mText = text;
    }

	public String getText() { return mText; }
   
	/**
	 * Matching is exact and case-sensitive; null or an unknown text gives null rather than an
	 * exception.
	 */
	public static ResourceTitleDisplayType fromString(final String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
