/*
 * Resolves the hyphenated or plain names of resource title display types to constants, using a map
 * built once from each constant's text.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceTitleDisplayType {
    REFERENCE ("reference"),
    COLLECTION_TITLE ("collection-title"),
    CUSTOM ("custom");

    private final String mText;
    ResourceTitleDisplayType(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, ResourceTitleDisplayType> mLookup = new HashMap<>();
    static {
        for (ResourceTitleDisplayType t : EnumSet.allOf(ResourceTitleDisplayType.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Exact, case-sensitive lookup, so "collection title" without the hyphen yields null, as does
     * null.
     */
    public static ResourceTitleDisplayType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }

}
