/*
 * Holds a flavor type: its name, its nested BurritoFlavor and a list of book codes in the current
 * scope. Book codes are deduplicated and kept in insertion order.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoFlavorType {
	public static final String SCRIPTURE = "scripture";
	public static final String GLOSS = "gloss";

	private String mName = "";
	/**
	 * No setter exists, so callers fill in this same flavor object through getFlavor.
	 */
	private BurritoFlavor mFlavor = new BurritoFlavor();
	private final List<String> mCurrentScope = new ArrayList<String>();

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean isScripture() {
		return SCRIPTURE.equals(mName);
	}

	public boolean isGloss() {
		return GLOSS.equals(mName);
	}

	public BurritoFlavor getFlavor() {
		return mFlavor;
	}

	public List<String> getCurrentScope() {
		return mCurrentScope;
	}

	/** Add a book code to the current scope. */
	public void addScopeBookCode(String bookCode) {
		// Skips blank codes and exact duplicates. "GEN" and "gen" are both kept.
		if (StringUtils.isNotBlank(bookCode) && !mCurrentScope.contains(bookCode)) {
			mCurrentScope.add(bookCode);
		}
	}

	/** Check if a book code is in the scope. */
	public boolean hasScopeBookCode(String bookCode) {
		// Exact, case-sensitive lookup with no blank check.
		return mCurrentScope.contains(bookCode);
	}
}
