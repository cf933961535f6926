/*
 * Parses term localizations XML into the TermLocalizations object supplied through
 * setLocalizations, using a fresh TermLocalizationsXmlHandler from each createHandler call.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class TermLocalizationsParser extends XmlParser {
    private TermLocalizations mLocalizations;

    public TermLocalizationsParser() {
        super();
    }

    @Override
    protected XmlHandler createHandler() {
        TermLocalizationsXmlHandler handler = new TermLocalizationsXmlHandler();
        handler.setLocalizations(mLocalizations);
        return handler;
    }

    public TermLocalizations getLocalizations() {
        // Returns the object given to setLocalizations, which the handler fills during parsing.
        return mLocalizations;
    }

    public void setLocalizations(TermLocalizations terms) {
        mLocalizations = terms;
    }
}
