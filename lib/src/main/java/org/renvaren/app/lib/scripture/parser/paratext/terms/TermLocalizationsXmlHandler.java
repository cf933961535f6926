/*
 * Adds one TermLocalization per Localization element, taking its id and gloss from the start tag's
 * attributes and its definition from the element text at the end tag.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class TermLocalizationsXmlHandler extends XmlHandler {
    private TermLocalizations mLocalizations;

    private TermLocalization mCurrentLocalization;

    @Override
    protected void onStartElement(String elementName, Attributes attributes) {
        if (elementName.equals("Localization")) {
            String id = attributes.getValue("Id");
            String gloss = attributes.getValue("Gloss");
            // Both Id and Gloss must be present; each is trimmed before it is stored.
            mCurrentLocalization = mLocalizations.add(id.trim(), gloss.trim());
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        if (elementName.equals("Localization")) {
            // A text of "-" marks that there is no definition, so the definition stays unset; any
            // other text is stored trimmed.
            if (!elementValue.equalsIgnoreCase("-")) {
                mCurrentLocalization.setDefinition(elementValue.trim());
            }
            mCurrentLocalization = null;
        }
    }

    public void setLocalizations(TermLocalizations localizations) {
        mLocalizations = localizations;
    }
}
