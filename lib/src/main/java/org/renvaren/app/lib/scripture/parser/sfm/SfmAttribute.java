package org.renvaren.app.lib.scripture.parser.sfm;

/**
 * One name="value" attribute of a USFM character marker or USX element.
 */
public class SfmAttribute {
	private final String mName;
	private final String mValue;

	/**
	 * Both fields are fixed here. Neither constructor argument is checked for null.
	 */
	public SfmAttribute(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
