/*
 * Converts plan item type names to constants and back, using a map built once from each constant's
 * text when the class loads.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanItemType {
    REFERENCE("reference"),
    NOTES("notes"),
    HEADING("heading");

    private final String mText;

    PlanItemType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, PlanItemType> mLookup = new HashMap<>();

    static {
        for (PlanItemType t : EnumSet.allOf(PlanItemType.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Matching is exact, so "Notes" or " notes" yields null, as does null.
     */
    public static PlanItemType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
