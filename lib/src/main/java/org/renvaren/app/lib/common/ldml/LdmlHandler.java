/*
 * Fills an Ldml object from the SAX callbacks passed on by XmlHandler. Start tags set the identity
 * fields, the language name, the abbreviation and the collation settings from their attributes.
 * End tags under "rules" append the relation rules. A reset rule is added when its start tag
 * opens, and it stays open in mCurrentResetRule until its end tag supplies the text, so the rule
 * list keeps document order. setLdml must be called before parsing begins.
 */
package org.renvaren.app.lib.common.ldml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class LdmlHandler extends XmlHandler {
    private Ldml mLdml;
    /**
     * This is non-null only between the start and end of a reset element that sits directly under
     * "rules".
     */
    private LdmlResetRule mCurrentResetRule = null;

    @Override
    protected void onStartElement(String tagName, Attributes attributes) {
        // Each identity element carries its value in the "type" attribute. A missing attribute
        // leaves any earlier value unchanged.
        if (tagName.equals("language")) {
            String langCode = attributes.getValue("type");
            if (langCode != null) {
                mLdml.getIdentity().setLanguage(langCode);
            }
        } else if (tagName.equals("script")) {
            String ldmlScript = attributes.getValue("type");
            if (ldmlScript != null) {
                mLdml.getIdentity().setScript(ldmlScript);
            }
        } else if (tagName.equals("territory")) {
            String ldmlTerritory = attributes.getValue("type");
            if (ldmlTerritory != null) {
                mLdml.getIdentity().setTerritory(ldmlTerritory);
            }
        } else if (tagName.equals("variant")) {
            String ldmlVariant = attributes.getValue("type");
            if (ldmlVariant != null) {
                mLdml.getIdentity().setVariant(ldmlVariant);
            }
        } else if (tagName.equals("palaso:languageName")) {
            String languageName = attributes.getValue("value");
            if (languageName != null) {
                mLdml.setLanguageName(languageName);
            }
        } else if (tagName.equals("palaso:abbreviation")) {
            String abbreviation = attributes.getValue("value");
            if (abbreviation != null) {
                mLdml.setAbbreviation(abbreviation);
            }
        } else if (tagName.equals("palaso:sortRulesType")) {
            String sortRulesType = attributes.getValue("value");
            if (sortRulesType != null) {
                mLdml.getCollation().setSortRulesType(sortRulesType);
            }
        } else if (tagName.equals("alias")) {
            String sameAsLanguage = attributes.getValue("source");
            if (sameAsLanguage != null) {
                mLdml.getCollation().setSameAsLangCode(sameAsLanguage);
            }
        } else if (tagName.equals("reset") && getParentTag().equals("rules")) {
            mCurrentResetRule = mLdml.getCollation().getRules().addResetRule();
        } else if (getParentTag().equals("reset") && mCurrentResetRule != null) {
            mCurrentResetRule.setResetPosition(tagName);
        }
    }

    @Override
    protected void onEndElement(String tagName, String tagValue) {
        // Only elements whose parent, as reported by XmlHandler, is "rules" produce rules, and all
        // others are ignored here.
        if (getParentTag().equals("rules")) {
            LdmlRules rules = mLdml.getCollation().getRules();
            if (tagName.equals("p") || tagName.equals("s") ||
                tagName.equals("t") || tagName.equals("i") || tagName.equals("pc") ||
                tagName.equals("sc") || tagName.equals("tc") || tagName.equals("ic")) {
                // Apostrophes are escaped with a backslash, so a value of a'b is stored as a\'b.
                // Reset text below is stored without this escaping.
                String value = tagValue.replace("'", "\\'");
                rules.add(tagName, value);
            }
            else if (tagName.equals("reset") && mCurrentResetRule != null) {
                mCurrentResetRule.setValue(tagValue);
                // Clearing the reset here stops later elements from changing a reset that has
                // already closed.
                mCurrentResetRule = null;
            }
        }
    }

    public void setLdml(Ldml ldml) { mLdml = ldml; }
}
