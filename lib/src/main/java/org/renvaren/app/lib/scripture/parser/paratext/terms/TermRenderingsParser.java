/*
 * Parses term renderings XML into the TermRenderings object supplied through setTermRenderings,
 * using a fresh TermRenderingsXmlHandler from each createHandler call.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class TermRenderingsParser extends XmlParser {
    private TermRenderings mTermRenderings;

    public TermRenderingsParser() {
        super();
    }

    @Override
    protected XmlHandler createHandler() {
        TermRenderingsXmlHandler handler = new TermRenderingsXmlHandler();
        handler.setTermRenderings(mTermRenderings);
        return handler;
    }

    public TermRenderings getTermRenderings() {
        // Returns the object given to setTermRenderings, which the handler fills during parsing.
        return mTermRenderings;
    }

    public void setTermRenderings(TermRenderings renderings) {
        mTermRenderings = renderings;
    }
}
