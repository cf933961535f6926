package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Font selection for text: mType says where fonts come from, mFontFamilies lists candidates, and
 * mFontChosen names a single font used everywhere.
 */
public class FontChoice {

	private FontChoiceType mType;
	private List<String> mFontFamilies;  // the font families to choose from
	private String mFontChosen;  // the font to use when there is one font to use everywhere
	
/* accessor methods */

	public List<String> getFontFamilies() {
		// Created on first access so callers never get null and can add to the returned list
		// directly.
		if (mFontFamilies == null)
			mFontFamilies = new ArrayList<>();
		return mFontFamilies;
	}

	public FontChoiceType getType() {
		return mType;
	}

	public void setType(FontChoiceType type) {
		mType = type;
	}

	public String getFontChosen() {
		return mFontChosen;
	}

	public void setFontChosen(String familyName) {
		mFontChosen = familyName;
	}

	/**
	 * A font counts as chosen only if the name is neither null nor blank.
	 */
	public boolean hasFontChosen() {
		return StringUtils.isNotBlank(mFontChosen);
	}

	/**
	 * Replaces the family in the list of families and as the chosen font.
	 */
	public void replaceFontFamily(String oldFamily, String newFamily) {
		List<String> families = getFontFamilies();
		for (int i = 0; i < families.size(); i++) {
			if (families.get(i).equals(oldFamily)) {
				families.set(i, newFamily);
			}
		}
		if (oldFamily.equals(mFontChosen)) {
			mFontChosen = newFamily;
		}
	}
}
