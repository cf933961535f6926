/*
 * Maps each display event constant to a fixed string tag, and a lookup table built once when the
 * class loads turns a tag back into its constant.
 */
package org.renvaren.app.android.dictionary.misc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DisplayEvent {
	VIEWER_SINGLE_ENTRY("viewer-entry"),
	VIEWER_INDEX_ITEM("viewer-index"),
	LIST_LEXICON_ITEMS("list-lexicon"),
	LIST_INDEX_ITEMS("list-index"),
	SEARCH("search"),
	VIEWER_SEARCH_RESULTS("viewer-search");
	
	private final String mText;
	private static final Map<String, DisplayEvent> lookup = new HashMap<String, DisplayEvent>();
	
	
	static { // static initialiser
		// Runs after every constant is constructed, so each tag is registered.
		for (DisplayEvent t : EnumSet.allOf(DisplayEvent.class)) {
			lookup.put(t.getText(), t);
		}
	}
	
	private DisplayEvent(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
	
	public static DisplayEvent fromString(String text) {
		// Unknown or null text yields null rather than an exception.
		return (text != null) ? lookup.get(text) : null;
	}
}
