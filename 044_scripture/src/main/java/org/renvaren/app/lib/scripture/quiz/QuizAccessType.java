/*
 * Defines the accepted values of the quiz access-type feature and maps each stored text to its
 * constant. fromString() returns null for null or unknown text, and the match is case-sensitive.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum QuizAccessType {
	DEFAULT("default"),
	AFTER("after"),
	CODE("code");
	
	private final String mText;
	private static final Map<String, QuizAccessType> mLookup = new HashMap<String, QuizAccessType>();

	static {
		// Fills the lookup once the constants exist, keyed by each constant's text.
		for(QuizAccessType t : EnumSet.allOf(QuizAccessType.class)) {
			mLookup.put(t.getText(), t);
		}
	}
	
	QuizAccessType(final String text) {
		this.mText = text;
	}
	
	public String getText() {
		return mText;
	}

	public static QuizAccessType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}	
}
