/*
 * Maps capitalized resource type names to constants through a static map filled from every
 * constant's text when the enum class loads.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceType {
    CUSTOM ("Custom"),
    DICTIONARY ("Dictionary"),
    GUIDE ("Guide"),
    IMAGES ("Images"),
    STUDY_NOTES ("StudyNotes"),
    VIDEOS ("Videos");

    private final String mText;

    ResourceType(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, ResourceType> mLookup = new HashMap<>();
    static {
        for (ResourceType t : EnumSet.allOf(ResourceType.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Names must match case exactly: "StudyNotes" finds STUDY_NOTES, but "studynotes" or null
     * yields null.
     */
    public static ResourceType fromString(String text)
    {
        return (text != null) ? mLookup.get(text) : null;
    }
}
