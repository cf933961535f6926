package org.renvaren.app.lib.common.config;

/**
 * A text in one language; the language "default" (Translations.DEFAULT) marks the text used
 * when no language matches.
 */
public class Translation {

	private String mLanguage;
	private String mText;

	public Translation(String language, String text) {
		mLanguage = language;
		mText = text;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * Adds a continuation line to the text, on a new line.
	 */
	public void append(String text) {
		mText = (mText == null || mText.isEmpty()) ? text : mText + "\n" + text;
	}

	public boolean isDefault() {
		return (mLanguage == null) || mLanguage.equals(Translations.DEFAULT);
	}

}
