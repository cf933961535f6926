/*
 * Holds a language tag, a name and a script direction, and reports whether the text runs right to
 * left.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoLanguage {
	private String mTag = "";
	private String mName = "";
	/**
	 * Stays "ltr" unless a non-blank direction is set.
	 */
	private String mScriptDirection = "ltr";

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public boolean hasTag() {
		return StringUtils.isNotBlank(mTag);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean hasName() {
		return StringUtils.isNotBlank(mName);
	}

	public String getScriptDirection() {
		return mScriptDirection;
	}

	public void setScriptDirection(String scriptDirection) {
		// A blank or null value keeps the previous direction.
		if (StringUtils.isNotBlank(scriptDirection)) {
			mScriptDirection = scriptDirection;
		}
	}

	public boolean isRightToLeft() {
		// "RTL" and "rtl" both count. Any other value counts as left to right.
		return "rtl".equalsIgnoreCase(mScriptDirection);
	}
}
