/*
 * Maps each contribution type to its text form and back. Unlike the status lookup, fromString
 * matches case-sensitively and returns null for unknown or null text.
 */
package org.renvaren.app.lib.dictionary.contribution;

public enum ContributionType {

	NEW_WORD("new-word"), ENTRY_COMMENT("entry-comment");

	private final String mText;

	ContributionType(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static ContributionType fromString(String text) {
		ContributionType ct = null;
		for (ContributionType type : ContributionType.values()) {
			if (type.getText().equals(text)) {
				ct = type;
				break;
			}
		}
		return ct;
	}
}
