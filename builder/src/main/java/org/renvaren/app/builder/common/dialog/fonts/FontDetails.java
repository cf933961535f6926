/*
 * Mutable holder shared by the add-font wizard pages: the family name chosen on one page and the
 * Fonts list the file page builds.
 */
package org.renvaren.app.builder.common.dialog.fonts;

import org.renvaren.app.lib.common.config.font.Fonts;

public class FontDetails {

	private String mFamilyName;	// User interface parameter
	private Fonts mFonts;		// FontConfig entries

	public FontDetails() {
		mFonts = new Fonts();
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String name) {
		mFamilyName = name;
	}

	public Fonts getFonts() {
		return mFonts;
	}
}
