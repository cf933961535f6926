/*
 * Keeps an ordered list of named colour definitions with an exact-name HashMap index beside it,
 * tagged with a type string. Name lookups use the index first and fall back to a case-insensitive
 * scan. The found definition then resolves the colour string for a theme.
 */
package org.renvaren.app.lib.common.config.color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorDefs extends ArrayList<ColorDef> {
	private final String mType;
	private final Map<String, ColorDef> mLookup;

	public ColorDefs(String type) {
		this.mType = type;
		mLookup = new HashMap<String, ColorDef>();
	}

	/**
	 * Always appends; a repeated name leaves the earlier entry in the list while the index points
	 * at the new one.
	 */
	public ColorDef add(String name) {
		ColorDef color = new ColorDef(name);
		add(color);
		mLookup.put(name, color);
		return color;
	}

	@Override
	public void clear() {
		super.clear();
		mLookup.clear();
	}

	public ColorDef getFromName(String name) {
		ColorDef result = null;
		// A blank name gives null without any search.
		if (StringUtils.isNotBlank(name)) {
			result = mLookup.get(name);
			if (result == null) {
				for (ColorDef color : this) {
					if (name.equalsIgnoreCase(color.getName())) {
						result = color;
						break;
					}
				}
			}
		}
		return result;
	}

	public String getColorStringFromName(String name, String theme) {
		// Gives "" when no definition matches the name.
		String result = "";
		ColorDef def = getFromName(name);
		if (def != null) {
			result = def.getColorString(theme);
		}
		return result;
	}

	public String getType() {
		return mType;
	}

	public boolean hasColorDef(String name) {
		return getFromName(name) != null;
	}

	/**
	 * Removes the colour definitions whose names are not in the list.
	 */
	public void removeUnusedColorDefs(java.util.List<String> usedNames) {
		removeIf(def -> !usedNames.contains(def.getName()));
		// Filters the index separately with the same test, so name lookups cannot return a removed
		// definition.
		mLookup.values().removeIf(def -> !usedNames.contains(def.getName()));
	}
}
