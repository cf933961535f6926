package org.renvaren.app.lib.common.onboarding;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Onboarding screen types, each tied to a text value.
 */
public enum OnboardingScreenType {
    DEFAULT("default"),
    LANGUAGE("language");

    private final String mText;

    private static final Map<String, OnboardingScreenType> mLookup = new HashMap<>();

    static {
        // Filled once at class load; texts must be unique for the reverse lookup.
        for (OnboardingScreenType t : EnumSet.allOf(OnboardingScreenType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the OnboardingScreenType enum
     * @param text The text value for this OnboardingScreenType
     */
    OnboardingScreenType(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * translate an OnboardingScreenType enum to string ID
     * @return the text value for this screen type
     */
    public String toString() {
        return mText;
    }

    /**
     * Case-sensitive; null or unknown text gives null, so isDefault cannot be called on the result
     * without a null check.
     */
    public static OnboardingScreenType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }

    public boolean isDefault() {
        return (this == DEFAULT);
    }
}
