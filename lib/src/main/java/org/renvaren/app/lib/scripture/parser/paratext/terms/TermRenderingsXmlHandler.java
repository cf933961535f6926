/*
 * Adds one TermRendering per TermRendering element to the shared TermRenderings, reading its id
 * and guess flag from attributes and its renderings from the nested Renderings element.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class TermRenderingsXmlHandler extends XmlHandler {
    private TermRenderings mTermRenderings;

    private TermRendering mCurrentTermRendering;

    @Override
    protected void onStartElement(String elementName, Attributes attributes) {
        if (elementName.equals("TermRendering")) {
            String id = attributes.getValue("Id");
            // The Id attribute must be present, since it is trimmed before the entry is added.
            mCurrentTermRendering = mTermRenderings.add(id.trim());

            String guess = attributes.getValue("Guess");
            // A missing or blank Guess leaves the flag as the new entry holds it; other text is
            // parsed with false as the fallback.
            if (StringUtils.isNotBlank(guess)) {
                boolean isGuess = StringUtils.getBooleanFromString(guess, false);
                mCurrentTermRendering.setGuess(isGuess);
            }
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        if (elementName.equals("TermRendering")) {
            mCurrentTermRendering = null;
        } else if (elementName.equals("Renderings")) {
            // Renderings text outside a TermRendering is ignored; inside one, the whole text is
            // passed on as a single string.
            if (mCurrentTermRendering != null) {
                mCurrentTermRendering.setRenderings(elementValue);
            }
        }
    }

    public void setTermRenderings(TermRenderings renderings) {
        mTermRenderings = renderings;
    }
}
