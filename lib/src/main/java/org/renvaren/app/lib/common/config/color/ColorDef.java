/*
 * Holds one named colour with a list of per-theme colour strings in insertion order.
 * getColorString walks that order to resolve a theme, so a mapping added earlier acts as the
 * fallback for a theme that is later in the list or missing. copyColorMappings merges another
 * definition's mappings into this one.
 */
package org.renvaren.app.lib.common.config.color;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorDef {
	private final String mName;
	private final List<ColorMapping> mColorMappings;
	private boolean mIsDefault = false;

	public ColorDef(String name) {
		this.mName = name;
		this.mColorMappings = new ArrayList<ColorMapping>();
	}

	/**
	 * Appends without checking for an existing theme; updateColorMapping is the path that avoids
	 * duplicates.
	 */
	public void addColorMapping(String theme, String colorStr) {
		ColorMapping mapping = new ColorMapping(theme, colorStr);
		mColorMappings.add(mapping);
	}

	public void updateColorMapping(String theme, String colorStr) {
		ColorMapping mapping = getMapping(theme);
		if (mapping != null) {
			mapping.setColorString(colorStr);
		} else {
			addColorMapping(theme, colorStr);
		}
	}

	public ColorMapping getMapping(String theme) {
		ColorMapping result = null;
		for (ColorMapping mapping : mColorMappings) {
			if (mapping.getColorTheme().equals(theme)) {
				result = mapping;
				break;
			}
		}
		return result;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Gives the last non-blank colour seen up to and including the theme's mapping, so a blank
	 * entry takes the colour of an earlier one. With Normal "#FFFFFF" and Dark "", Dark gives
	 * "#FFFFFF". An unknown theme gives the last non-blank colour in the list, and "" if every
	 * colour is blank.
	 */
	public String getColorString(String theme) {
		String result = "";
		for (ColorMapping mapping : mColorMappings) {
			if (StringUtils.isNotBlank(mapping.getColorString())) {
				result = mapping.getColorString();
			}
			if (mapping.getColorTheme().equals(theme)) {
				break;
			}
		}
		return result;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public void setIsDefault(boolean value) {
		mIsDefault = value;
	}

	public List<ColorMapping> getColorMappings() {
		return mColorMappings;
	}

	/**
	 * Overwrites matching themes and appends the others; mappings here that the other definition
	 * lacks are kept.
	 */
	public void copyColorMappings(ColorDef otherDef) {
		for (ColorMapping mapping : otherDef.getColorMappings()) {
			updateColorMapping(mapping.getColorTheme(), mapping.getColorString());
		}
	}
}
