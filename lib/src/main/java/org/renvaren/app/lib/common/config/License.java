package org.renvaren.app.lib.common.config;

/**
 * A licence offered for a copyright page: its title and its text.
 */
public class License {

	private String mTitle;
	private String mText;

	public License(String title, String text) {
		mTitle = title;
		mText = text;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

}
