/*
 * Holds one onboarding screen's content: localized top and bottom titles and subtitles, a list of
 * per-language image variants, and a Features key/value store. That store carries the background
 * type, the themed colors and the image height. The constructors call init, so every field is
 * non-null before copyFrom or any setter runs. copyFrom replaces content in place and keeps the
 * same Translations and Features objects. The writer reads everything through getters, the has*
 * checks and getImage(lang).
 */
package org.renvaren.app.lib.common.onboarding;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.utils.StringUtils;

public class OnboardingScreen {
	private OnboardingScreenType mType;
	private Translations mTopTitle;
	private Translations mTopSubtitle;
	private Translations mBottomTitle;
	private Translations mBottomSubtitle;
	private List<OnboardingScreenImage> mImages;
	private Features mFeatures;

	/**
	 * Background settings are stored as features: "background" holds the type, and "background-"
	 * plus the lowercase theme name holds each themed color.
	 */
	public final static String FEATURE_BACKGROUND = "background";
	public final static String FEATURE_IMAGE_MAX_HEIGHT = "image-max-height";
	/**
	 * Percent of viewport height used when the feature is absent.
	 */
	private final static int DEFAULT_IMAGE_MAX_HEIGHT = 45;

	public OnboardingScreen() {
		init();
	}

	public OnboardingScreen(OnboardingScreen screen) {
		init();
		copyFrom(screen);
	}

	private void init() {
		mType = OnboardingScreenType.DEFAULT;
		mTopTitle = new Translations();
		mTopSubtitle = new Translations();
		mBottomTitle = new Translations();
		mBottomSubtitle = new Translations();
		mImages = new ArrayList<OnboardingScreenImage>();
		mFeatures = new Features();
	}

	public void copyFrom(OnboardingScreen other) {
		if (other == null) {
			throw new IllegalArgumentException("other must not be null");
		}
		// Self-copy returns early, because clearing first would wipe the source.
		if (other == this) {
			return;
		}

		this.mType = other.getType();
		mTopTitle.clear();
		mTopTitle.copyFrom(other.getTopTitle());
		mTopSubtitle.clear();
		mTopSubtitle.copyFrom(other.getTopSubtitle());
		mBottomTitle.clear();
		mBottomTitle.copyFrom(other.getBottomTitle());
		mBottomSubtitle.clear();
		mBottomSubtitle.copyFrom(other.getBottomSubtitle());

		mFeatures.clear();
		mFeatures.copyFrom(other.mFeatures);

		mImages.clear();
		// Each image is copied into a new OnboardingScreenImage, so the two screens do not share
		// wrapper objects. Null entries stay null.
		for (OnboardingScreenImage img : other.mImages) {
			if (img == null) {
				mImages.add(null);
			} else {
				OnboardingScreenImage copy = new OnboardingScreenImage();
				copy.copyFrom(img);
				mImages.add(copy);
			}
		}
	}

	public OnboardingScreenType getType() {
		return mType;
	}

	public void setType(OnboardingScreenType type) {
		mType = type;
	}

	public Translations getTopTitle() {
		return mTopTitle;
	}

	public boolean hasTopTitle() {
		return !mTopTitle.isEmpty();
	}

	public Translations getTopSubtitle() {
		return mTopSubtitle;
	}

	public boolean hasTopSubtitle() {
		return mTopSubtitle.hasText();
	}

	public Translations getBottomTitle() {
		return mBottomTitle;
	}

	public boolean hasBottomTitle() {
		return !mBottomTitle.isEmpty();
	}

	public Translations getBottomSubtitle() {
		return mBottomSubtitle;
	}

	public boolean hasBottomSubtitle() {
		return mBottomSubtitle.hasText();
	}

	public Features getFeatures() {
		return mFeatures;
	}

	/**
	 * Each call appends a new variant even if one for that language already exists, and lookups
	 * then find only the first. A blank filename leaves the image filename unset.
	 */
	public OnboardingScreenImage addImage(String lang, String imageFilename) {
		OnboardingScreenImage variant = new OnboardingScreenImage();
		variant.setLanguage(lang);
		if (StringUtils.isNotBlank(imageFilename)) {
			variant.getImage().setFilename(imageFilename);
		}
		mImages.add(variant);
		return variant;
	}

	public OnboardingScreenImage addImage(String imageFilename) {
		return addImage(Translations.DEFAULT, imageFilename);
	}

	public OnboardingScreenImage addImage() {
		return addImage(Translations.DEFAULT, null);
	}

	public List<OnboardingScreenImage> getImages() {
		return mImages;
	}

	public boolean hasImage() {
		return (mImages != null) && (!mImages.isEmpty());
	}

	public OnboardingScreenImage getFirstImage() {
		return (mImages.isEmpty()) ? null : mImages.get(0);
	}

	/**
	 * Returns the filename of the image for the default language.
	 */
	public String getImageFilename() {
		OnboardingScreenImage image = getScreenImage(Translations.DEFAULT);
		return (image != null) ? image.getImage().getFilename() : null;
	}

	/**
	 * Sets the filename of the image for the default language, adding the image if there is none yet.
	 */
	public void setImageFilename(String filename) {
		OnboardingScreenImage image = getScreenImage(Translations.DEFAULT);
		if (image == null) {
			addImage(filename);
		} else {
			image.getImage().setFilename(filename);
		}
	}

	/**
	 * Sets the filename of the image for the given language, adding the image if there is none yet.
	 */
	public void setImageFilename(String lang, String filename) {
		// Updates the first variant with that language, or appends a new one if none exists.
		OnboardingScreenImage image = getScreenImage(lang);
		if (image == null) {
			addImage(lang, filename);
		} else {
			image.getImage().setFilename(filename);
		}
	}

	/**
	 * This method returns the default image
	 * @return returns the Image object for the default language.
	 */
	public Image getImage() {
		OnboardingScreenImage result = getScreenImage(Translations.DEFAULT);
		return (result != null) ? result.getImage() : null;
	}

	public Image getImage(String lang) {
		OnboardingScreenImage result = getScreenImage(lang);
		return (result != null) ? result.getImage() : null;
	}

	/**
	 * Linear search that returns the first variant whose language equals lang, or null if none
	 * does.
	 */
	public OnboardingScreenImage getScreenImage(String lang) {
		OnboardingScreenImage result = null;
		for (OnboardingScreenImage image : mImages) {
			if (image.getLanguage().equals(lang)) {
				result = image;
				break;
			}
		}
		return result;
	}

	public OnboardingFormattingType getBackgroundType() {
		// Missing or unrecognized feature text resolves to DEFAULT, so callers never get null.
		String background = getFeatures().getValue(FEATURE_BACKGROUND);
		OnboardingFormattingType backgroundType = OnboardingFormattingType.fromString(background);
		if (backgroundType == null) {
			backgroundType = OnboardingFormattingType.DEFAULT;
		}
		return backgroundType;
	}

	public void setBackgroundType(OnboardingFormattingType background) {
		// background must be non-null, since its text is read directly.
		getFeatures().setValue(FEATURE_BACKGROUND, background.getText());
	}

	public ColorDef getCustomBackgroundColor(ColorDef defaultColor) {
		// Builds the result from the default color's themes. For each theme, for example "Dark",
		// it reads feature "background-dark" and uses it if not blank, otherwise the default's
		// string for that theme. Themes stored only in features are ignored.
		ColorDef color = new ColorDef("");
		for (ColorMapping mapping : defaultColor.getColorMappings()) {
			String colorStr = getFeatures().getValue(FEATURE_BACKGROUND + "-" + mapping.getColorTheme().toLowerCase());
			if (StringUtils.isNotBlank(colorStr)) {
				color.addColorMapping(mapping.getColorTheme(), colorStr);
			} else {
				color.addColorMapping(mapping.getColorTheme(), mapping.getColorString());
			}
		}
		return color;
	}

	public void setCustomBackgroundColor(ColorDef customColor) {
		// Writes one feature per theme of the given color; themes not listed keep their earlier
		// values.
		for (ColorMapping mapping : customColor.getColorMappings()) {
			getFeatures().setValue(FEATURE_BACKGROUND + "-" + mapping.getColorTheme().toLowerCase(), mapping.getColorString());
		}
	}

	/**
	 * The most of the screen height (in percent) the image may take, kept as a screen feature.
	 */
	public boolean hasImageMaxHeight() {
		return getFeatures().featureExists(FEATURE_IMAGE_MAX_HEIGHT);
	}

	public int getImageMaxHeight() {
		// Falls back to 45 when the feature is missing.
		return getFeatures().getIntegerValue(FEATURE_IMAGE_MAX_HEIGHT, DEFAULT_IMAGE_MAX_HEIGHT);
	}

	public void setImageMaxHeight(int percent) {
		getFeatures().setIntegerValue(FEATURE_IMAGE_MAX_HEIGHT, percent);
	}

	public void clearImageMaxHeight() {
		getFeatures().removeFeature(FEATURE_IMAGE_MAX_HEIGHT);
	}
}
