package org.renvaren.app.lib.dictionary.contribution;

/**
 * Contribution type. These values appear in the JSON written for the queue and the upload
 * envelope.
 */
public enum ContributionType {

    /** Contribution for a word not yet in the dictionary */
    NEW_WORD("new-word"),
    /** Contribution for a comment on a word in the dictionary */
    ENTRY_COMMENT("entry-comment");

    // the text of this contribution type
    private final String mText;

    /** Standard constructor */
    ContributionType(final String text) {
        this.mText = text;
    }

    /** @return the text for this contribution type */
    public String getText() {
        return mText;
    }

    /** @return the ContributionType for this text, or null if not in the list */
    public static ContributionType fromString(String text) {
        ContributionType result = null;

        for (ContributionType type : values()) {
            // Matching is case-sensitive, unlike ContributionStatus; "New-Word" returns null, and
            // readItem then drops the item.
            if (type.getText().equals(text)) {
                result = type;
                break;
            }
        }

        return result;
    }
}
