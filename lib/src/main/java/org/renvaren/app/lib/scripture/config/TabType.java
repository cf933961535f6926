/*
 * Describes one tab: an id, names per language, tab images, a display style, an icon-text layout
 * and a content type. A name for a language resolves through a fallback chain: the requested
 * language, then the default language, then the first stored text.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.IconTextLayout;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Tab Type: info about a single Tab Type
 *
 */
public class TabType {

	private String mId;
	private final Translations mName;
	private final Images mImages;
	private TabStyle mStyle;
	private IconTextLayout mLayout;
	private TabContentType mContentType;

	/**
	 * Defaults to image style and inline layout; the content type stays null until it is set.
	 */
	public TabType(String id) {
		setId(id);
		mName = new Translations();
		mImages = new Images("tab");
		mStyle = TabStyle.IMAGE;
		mLayout = IconTextLayout.INLINE;
	}

	public String getId() {
		return mId;
	}

	public boolean hasId() {
		return StringUtils.isNotBlank(mId);
	}

	public void setId(String id) {
		mId = id;
	}


	public Translations getName() {
		return mName;
	}

	public String getName(String lang) {
		return getTranslation(mName, lang);
	}

	/**
	 * Each step runs only when the previous one gave blank text. For example, a language with no
	 * entry falls through to Translations.DEFAULT, and then to the first stored text.
	 */
	private String getTranslation(Translations translations, String lang) {
		String text = translations.getString(lang);

		// if text not found then fall back to the default language
		if (StringUtils.isBlank(text)) {
			text = translations.getString(Translations.DEFAULT);
		}

		// if text still not found then just return the first one!
		if (StringUtils.isBlank(text)) {
			text = translations.getFirstText();
		}

		return text;
	}

	public Images getImages() {
		return mImages;
	}

	public boolean hasImage() {
		return !mImages.isEmpty();
	}

	public TabStyle getStyle() {
		return mStyle;
	}

	public void setStyle(TabStyle style) {
		mStyle = style;
	}

	public TabContentType getContentType() {
		return mContentType;
	}


	public void setContentType(TabContentType type) {
		mContentType = type;
	}

	public IconTextLayout getLayout() {
		return mLayout;
	}


	public void setLayout(IconTextLayout layout) {
		mLayout = layout;
	}




}
