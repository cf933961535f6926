/*
 * Holds a sidebar block as a titled, categorised container for its own list of child elements. The
 * constructor tags the block with the "esb" marker and pulls the category out of the raw content.
 * Children are then added one at a time through addElement.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Sidebar extends Element {
	public static final String SIDEBAR_ELEMENTS = "Sidebar";

	private final Elements mElements;
	private String mTitle;
	private String mCategory;

	public Sidebar(String content) {
		super();
		setMarker("esb");
		mElements = new Elements();
		mElements.setType(SIDEBAR_ELEMENTS);
		mTitle = "";
		// The category is taken from a \cat ... \cat* marker within the sidebar content
		Pattern p = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
		// Only the first \cat match is used. If there is no match, or the match is blank, the
		// category stays null and hasCategory returns false.
		Matcher m = p.matcher(content);
		if (m.find()) {
			String category = m.group(1);
			if (StringUtils.isNotBlank(category))
				mCategory = category;
		}
	}

	/**
	 * Builds the child from the cleaned index, appends it to this sidebar's list, and returns it
	 * so the caller can set more on it.
	 */
	public Element addElement(String marker, String index, String content) {
		// Ensure that verse numbers are free of directional markup characters
		String thisIndex = StringUtils.removeRTLMarkers(index);
		Element element = new Element(marker, thisIndex, content);
		mElements.add(element);
		return element;
	}

	public Elements getElements() {
		return mElements;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean hasTitle() {
		return StringUtils.isNotBlank(mTitle);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getCategory() {
		return mCategory;
	}

	public boolean hasCategory() {
		return StringUtils.isNotBlank(mCategory);
	}

	public void setCategory(String category) {
		mCategory = category;
	}
}
