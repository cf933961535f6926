/*
 * Pairs a language key with an image. The image object is created once and never replaced, so
 * copyFrom copies into it and getImage hands out that same object for callers to edit.
 */
package org.renvaren.app.lib.common.onboarding;

import org.renvaren.app.lib.common.config.Image;

public class OnboardingScreenImage {
	private String mLang;
	private final Image mImage = new Image();

	public void copyFrom(OnboardingScreenImage other) {
		if (other == null) throw new IllegalArgumentException("other must not be null");
		if (other == this) return;
		this.mLang = other.mLang;
		this.mImage.copyFrom(other.mImage);
	}

	public String getLanguage() {
		return mLang;
	}

	public void setLanguage(String lang) {
		mLang= lang;
	}

	public Image getImage() {
		return mImage;
	}
}
