/*
 * Builds a fresh XhtmlReversalHandler on each createHandler call and passes it the lexicon and
 * filename set beforehand. Values set after a handler exists do not reach it.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class XhtmlReversalParser extends XmlParser {
    private Lexicon mLexicon;
    private String mFilename;

    public XhtmlReversalParser() {

    }

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        this.mLexicon = lexicon;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    protected XmlHandler createHandler() {
        XhtmlReversalHandler handler = new XhtmlReversalHandler();
        handler.setLexicon(mLexicon);
        handler.setFilename(mFilename);
        return handler;
    }
}
