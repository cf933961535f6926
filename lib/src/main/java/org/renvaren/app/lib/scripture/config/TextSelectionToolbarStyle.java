/*
 * Converts text selection toolbar styles to and from their text form, with a fallback for text it
 * cannot read.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextSelectionToolbarStyle {
	ICONS_ONLY("icons-only"),
	ICONS_WITH_LABELS("icons-with-labels");

	private static final Map<String,TextSelectionToolbarStyle> mLookup = new HashMap<String,TextSelectionToolbarStyle>();
	static {
	     for(TextSelectionToolbarStyle t : EnumSet.allOf(TextSelectionToolbarStyle.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	TextSelectionToolbarStyle(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or unmatched text, such as "icons", falls back to ICONS_WITH_LABELS, so this method
	 * never returns null.
	 */
	public static TextSelectionToolbarStyle fromString(String text) {
	    TextSelectionToolbarStyle style = (text != null ? mLookup.get(text) : null);
	    if (style != null)
	    	return style;
	    return TextSelectionToolbarStyle.ICONS_WITH_LABELS;
	}
}
