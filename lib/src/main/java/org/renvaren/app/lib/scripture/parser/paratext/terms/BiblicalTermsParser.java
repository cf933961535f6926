/*
 * Parses biblical terms XML into the BiblicalTerms collection supplied through setBiblicalTerms,
 * using a BiblicalTermsXmlHandler built on each createHandler call.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class BiblicalTermsParser extends XmlParser {
    private BiblicalTerms mTerms;

    public BiblicalTermsParser() {
        super();
    }

    @Override
    protected XmlHandler createHandler() {
        BiblicalTermsXmlHandler handler = new BiblicalTermsXmlHandler();
        handler.setBiblicalTerms(mTerms);
        return handler;
    }

    public BiblicalTerms getTermRenderings() {
        // Returns the collection passed to setBiblicalTerms, which the handler adds to during
        // parsing.
        return mTerms;
    }

    public void setBiblicalTerms(BiblicalTerms terms) {
        mTerms = terms;
    }
}
