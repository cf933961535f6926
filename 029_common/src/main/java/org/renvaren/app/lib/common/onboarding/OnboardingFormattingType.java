/*
 * Maps each background formatting option to the lowercase text stored in screen features, and back
 * again. The static block fills a text-to-constant map once, and fromString resolves stored text
 * through that map.
 */
package org.renvaren.app.lib.common.onboarding;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OnboardingFormattingType {
	DEFAULT("default"),
	CUSTOM("custom"),
	NONE("none");

	private final String mText;
	private static final Map<String, OnboardingFormattingType> mLookup = new HashMap<String, OnboardingFormattingType>();

	static {
		for (OnboardingFormattingType t : EnumSet.allOf(OnboardingFormattingType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	private OnboardingFormattingType(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public String toString() {
		return mText;
	}

	public static OnboardingFormattingType fromString(String text) {
		// Null text gives null, and so does unknown text, including a different case such as
		// "Custom". OnboardingScreen.getBackgroundType falls back to DEFAULT itself.
		return (text != null) ? mLookup.get(text) : null;
	}
}
