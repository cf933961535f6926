/*
 * Holds the sort settings from an LDML document: the sort rules type, the language whose sorting
 * is reused, and the ordered list of rules.
 */
package org.renvaren.app.lib.common.ldml;

public class LdmlCollation {
    private String mSortRulesType;
    private String mSameAsLangCode; // source language code, e.g. "en"
    /**
     * This is created with the object and has no setter, so the handler appends rules to this same
     * list.
     */
    private LdmlRules mRules = new LdmlRules();

    public String getSortRulesType() { return mSortRulesType; }
    public void setSortRulesType(String sortRulesType) { mSortRulesType = sortRulesType; }
    public String getSameAsLangCode() { return mSameAsLangCode; }
    public void setSameAsLangCode(String sameAsLangCode) { mSameAsLangCode = sameAsLangCode; }
    public LdmlRules getRules() { return mRules; }
}
