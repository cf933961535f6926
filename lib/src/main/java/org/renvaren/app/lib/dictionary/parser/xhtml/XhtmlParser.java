/*
 * Creates a new XhtmlHandler on each createHandler call and passes it the lexicon set on this
 * parser, so setLexicon must be called before then for the handler to receive it.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class XhtmlParser extends XmlParser {
    private Lexicon mLexicon;

    public XhtmlParser() {
    }

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        this.mLexicon = lexicon;
    }

    protected XmlHandler createHandler() {
        XhtmlHandler handler = new XhtmlHandler();
        handler.setLexicon(mLexicon);
        return handler;
    }
}
