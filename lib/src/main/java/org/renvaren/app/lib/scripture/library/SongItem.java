/*
 * Holds one song's title, its number, and an optional published character that can be shown in
 * place of the number.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SongItem {
	private String mTitle;
	private int mNumber;
	private String mPublishedCharacter;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int number) {
		mNumber = number;
	}

	public String getPublishedCharacter() {
		return mPublishedCharacter;
	}

	public void setPublishedCharacter(String publishedCharacter) {
		mPublishedCharacter = publishedCharacter;
	}

	public boolean hasPublishedCharacter() {
		return StringUtils.isNotBlank(mPublishedCharacter);
	}

	/**
	 * With published character "12a" this returns "12a". With a blank one and number 12 it returns
	 * "12".
	 */
	public String getNumberOrPublishedCharacter() {
		return hasPublishedCharacter() ? mPublishedCharacter : Integer.toString(mNumber);
	}
}
