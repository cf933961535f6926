/*
 * Keeps a stack of open element names, with the name attribute of each Custom element alongside,
 * plus the guid and class of the current rt object. FlexEditFilter pushes on every start and pops
 * on every end.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/** Tracks names while SAX events move through a FLEx XML document. */
final class FlexElementPath {
	private final List<String> mNames = new ArrayList<>();
	private final List<String> mCustomFieldNames = new ArrayList<>();
	private String mObjectId;
	private String mObjectClass;

	void push(String qName, Attributes attrs) {
		if ("rt".equals(qName)) {
			mObjectId = attrs.getValue("guid");
			mObjectClass = attrs.getValue("class");
		}
		mNames.add(qName);
		mCustomFieldNames.add("Custom".equals(qName) ? attrs.getValue("name") : null);
	}

	void pop() {
		int last = mNames.size() - 1;
		// Object id and class are cleared whenever any rt ends, so they hold values only inside an
		// open rt.
		if ("rt".equals(mNames.get(last))) {
			mObjectId = null;
			mObjectClass = null;
		}
		mNames.remove(last);
		mCustomFieldNames.remove(last);
	}

	int getDepth() {
		return mNames.size();
	}

	/**
	 * Zero is the innermost element; asking above the root gives an empty string.
	 */
	String getName(int depthFromTop) {
		int index = mNames.size() - 1 - depthFromTop;
		return index >= 0 ? mNames.get(index) : "";
	}

	String getCustomFieldName(int depthFromTop) {
		int index = mNames.size() - 1 - depthFromTop;
		String customName = index >= 0 ? mCustomFieldNames.get(index) : null;
		// A Custom element named Note yields "Custom:Note"; a missing or empty name yields an
		// empty string.
		return customName == null || customName.isEmpty() ? "" : "Custom:" + customName;
	}

	String getFieldName(int depthFromTop) {
		String qName = getName(depthFromTop);
		return "Custom".equals(qName) ? getCustomFieldName(depthFromTop) : qName;
	}

	boolean isObjectField(int depthFromTop) {
		return "rt".equals(getName(depthFromTop + 1));
	}

	String getObjectId() {
		return mObjectId;
	}

	String getObjectClass() {
		return mObjectClass;
	}
}
