/*
 * Holds the data taken from one LDML document: the locale identity, the collation settings and
 * rules, the language name and the abbreviation. Identity and collation are created with the
 * object and have no setters, so LdmlHandler fills them in place.
 */
package org.renvaren.app.lib.common.ldml;

public class Ldml {
    private LdmlIdentity mIdentity = new LdmlIdentity();
    private LdmlCollation mCollation = new LdmlCollation();
    private String mLanguageName;
    private String mAbbreviation;

    public LdmlIdentity getIdentity() { return mIdentity; }
    public LdmlCollation getCollation() { return mCollation; }

    public String getLanguageName() { return mLanguageName; }
    public void setLanguageName(String languageName) { mLanguageName = languageName; }
    public String getAbbreviation() { return mAbbreviation; }
    public void setAbbreviation(String abbreviation) { mAbbreviation = abbreviation; }
}
