package org.renvaren.app.lib.dictionary.contribution;

/**
 * Status of a contribution in the queue.
 */
public enum ContributionStatus {

    /** Contribution has been queued locally, but not yet uploaded */
    PENDING("pending"),
    /** Contribution has been uploaded */
    SENT("sent");

    // the text of this status
    private final String mText;

    /** Standard constructor */
    ContributionStatus(final String text) {
        this.mText = text;
    }

    /** @return the text for this status */
    public String getText() {
        return mText;
    }

    /**
     * @return the ContributionStatus for this text (case-insensitive); returns PENDING for
     * unrecognized text
     */
    public static ContributionStatus fromString(String text) {
        // Any unrecognized text, including null or "", maps to PENDING rather than failing.
        ContributionStatus result = PENDING;

        for (ContributionStatus status : values()) {
            // equalsIgnoreCase on the constant text is null-safe, so a null input simply matches
            // nothing.
            if (status.getText().equalsIgnoreCase(text)) {
                result = status;
                break;
            }
        }

        return result;
    }
}
