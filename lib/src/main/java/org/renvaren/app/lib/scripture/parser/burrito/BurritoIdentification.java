/*
 * Holds the name, description and abbreviation from Scripture Burrito identification. Each starts
 * as an empty string, and the setters store what they are given, null included. hasName and
 * hasAbbreviation use StringUtils.isNotBlank, so a value that is only whitespace counts as absent.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The identification section of Scripture Burrito metadata, with the values for the default
 * locale.
 */
public class BurritoIdentification {
	private String mName = "";
	private String mDescription = "";
	private String mAbbreviation = "";

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * An empty string, whitespace alone or a null set through setName all give false.
	 */
	public boolean hasName() {
		return StringUtils.isNotBlank(mName);
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getAbbreviation() {
		return mAbbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		mAbbreviation = abbreviation;
	}

	public boolean hasAbbreviation() {
		return StringUtils.isNotBlank(mAbbreviation);
	}
}
