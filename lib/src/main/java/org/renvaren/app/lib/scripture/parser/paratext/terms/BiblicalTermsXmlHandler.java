/*
 * Adds one BiblicalTerm per Term element to the shared BiblicalTerms and fills it from the
 * Transliteration, Language and Verse elements closed while that term is current.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class BiblicalTermsXmlHandler extends XmlHandler {
    private BiblicalTerms mTerms;

    private BiblicalTerm mCurrentTerm;

    @Override
    protected void onStartElement(String elementName, Attributes attributes) {
        if (elementName.equals("Term")) {
            String id = attributes.getValue("Id");
            // The Id attribute must be present, since it is trimmed before the term is added; e.g.
            // " x1 " is stored as "x1".
            mCurrentTerm = mTerms.add(id.trim());
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        switch (elementName) {
        case "Term":
                mCurrentTerm = null;
            break;
        case "Transliteration":
                // Transliteration, Language and Verse are expected only inside a Term, where
                // mCurrentTerm is set; the Term end tag resets it to null.
                mCurrentTerm.setTransliteration(elementValue);
            break;
        case "Language":
                // Matching ignores case, so "greek" works; any other text leaves the term's
                // language unchanged.
                if (elementValue.equalsIgnoreCase("Hebrew")) {
                    mCurrentTerm.setLanguage(BiblicalLanguage.HEBREW);
                } else if (elementValue.equalsIgnoreCase("Greek")) {
                    mCurrentTerm.setLanguage(BiblicalLanguage.GREEK);
                } else if (elementValue.equalsIgnoreCase("Aramaic")) {
                    mCurrentTerm.setLanguage(BiblicalLanguage.ARAMAIC);
                }
            break;
        case "Verse":
                // Each Verse element adds one reference, in document order.
                mCurrentTerm.getReferences().add(elementValue);
            break;
        default:
            break;
        }
    }

    public void setBiblicalTerms(BiblicalTerms terms) {
        mTerms = terms;
    }
}
