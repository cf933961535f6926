/*
 * Names the kinds of onboarding screen by lowercase text. A static block builds the
 * text-to-constant map once, so stored text can be turned back into a constant.
 */
package org.renvaren.app.lib.common.onboarding;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OnboardingScreenType {
	DEFAULT("default"),
	LANGUAGE("language");

	private final String mText;
	private static final Map<String, OnboardingScreenType> mLookup = new HashMap<String, OnboardingScreenType>();

	static {
		for (OnboardingScreenType t : EnumSet.allOf(OnboardingScreenType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	private OnboardingScreenType(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public String toString() {
		return mText;
	}

	public static OnboardingScreenType fromString(String text) {
		// Null or unmatched text gives null rather than DEFAULT, so the caller picks the fallback.
		return (text != null) ? mLookup.get(text) : null;
	}

	public boolean isDefault() {
		return this == DEFAULT;
	}
}
