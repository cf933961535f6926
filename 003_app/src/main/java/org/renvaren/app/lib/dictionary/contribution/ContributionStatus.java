/*
 * Maps each contribution status to its text form and back. fromString matches ignoring case and
 * falls back to PENDING when nothing matches, including null.
 */
package org.renvaren.app.lib.dictionary.contribution;

public enum ContributionStatus {
	PENDING("pending"), SENT("sent");

	private final String mText;

	ContributionStatus(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static ContributionStatus fromString(String text) {
		ContributionStatus cs = PENDING;// default to pending
		for (ContributionStatus status : ContributionStatus.values()) {
			if (status.getText().equalsIgnoreCase(text)) {
				cs = status;
				break;
			}
		}
		return cs;
	}
}
