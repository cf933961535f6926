/*
 * Lists the ways annotations can be ordered. Each order has a text key, and a lookup table built
 * once when the enum loads maps a key back to its constant.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnnotationSortOrder {
    NONE("none"),
    REFERENCE("book"),
	DATE_MODIFIED("date-modified"),
	COLOR("color");

	private final String mText;

	AnnotationSortOrder(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, AnnotationSortOrder> mlookup = new HashMap<String, AnnotationSortOrder>();

	static {
		for (AnnotationSortOrder t : EnumSet.allOf(AnnotationSortOrder.class)) {
			mlookup.put(t.getText(), t);
		}
	}

	/**
	 * Returns null for null or any key not in the table. The match is exact and case-sensitive, so
	 * "date-modified" gives DATE_MODIFIED but "Date-Modified" gives null.
	 */
	public static AnnotationSortOrder fromString(String text) {
		return text != null ? mlookup.get(text) : null;
	}
}
