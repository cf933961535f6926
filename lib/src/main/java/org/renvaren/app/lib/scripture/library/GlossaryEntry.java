package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class represents an entry in a scripture reference glossary.
 */
public class GlossaryEntry {
    /**
     * The keyword stays mutable because setKeyword can replace it after construction; elements and
     * references are fixed per entry and only their contents change.
     */
    private String mKeyword;
    private final Elements mElements;
    private final References mReferenceLinks;

    public GlossaryEntry(String keyword) {
        mKeyword = keyword;
        mElements = new Elements();
        mReferenceLinks = new References();
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    public Elements getElements() {
        return mElements;
    }

    public References getReferences() {
        return mReferenceLinks;
    }

    /**
     * Return keyword without the end punctuation. This is in order to match the keyword to
     *  a word or phrase in the text.
     * @return the keyword without any end punctuation.
     */
    public String getKeywordWithoutEndPunctuation() {
        // Punctuation is removed before trimming, so a keyword like "grace ." ends as "grace"
        // rather than keeping the inner space.
        return StringUtils.removeEndPunctuation(mKeyword).trim();
    }
}
