/*
 * Names the plan setup steps and resolves their text names back to constants through a static map
 * filled from all constants.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanSetupType {
    START("start"),
    DATES("dates"),
    REMINDERS("reminders");

    private final String mText;

    PlanSetupType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, PlanSetupType> mLookup = new HashMap<>();

    static {
        for (PlanSetupType t : EnumSet.allOf(PlanSetupType.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Returns null for null text or for any name not equal to a constant's text.
     */
    public static PlanSetupType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
