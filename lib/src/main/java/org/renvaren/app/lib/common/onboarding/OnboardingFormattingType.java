package org.renvaren.app.lib.common.onboarding;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Formatting types for onboarding, each tied to a text value.
 */
public enum OnboardingFormattingType {
    DEFAULT("default"),
    CUSTOM("custom"),
    NONE("none");

    private final String mText;

    private static final Map<String, OnboardingFormattingType> mLookup = new HashMap<>();

    static {
        // Filled once at class load; texts must be unique for the reverse lookup to stay
        // one-to-one.
        for (OnboardingFormattingType t : EnumSet.allOf(OnboardingFormattingType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the OnboardingFormattingType enum
     * @param text The text value for this onboarding formatting type
     */
    OnboardingFormattingType(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * translate onboarding formatting type enum to string ID
     * @return the text value for this formatting type
     */
    public String toString() {
        return mText;
    }

    /**
     * Case-sensitive; null or unknown text gives null, not DEFAULT.
     */
    public static OnboardingFormattingType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
