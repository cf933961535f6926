/*
 * Builds a LiftHandler that receives the parser's lexicon and new-app flag, both copied when
 * createHandler runs.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LiftParser extends XmlParser {
    private Lexicon mLexicon;
    /**
     * Stays false unless setIsNewApp is called before the handler is built.
     */
    private boolean mIsNewApp = false;

    public LiftParser() {
    }

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        this.mLexicon = lexicon;
    }

    protected XmlHandler createHandler() {
        LiftHandler handler = new LiftHandler();
        handler.setLexicon(mLexicon);
        handler.setIsNewApp(mIsNewApp);
        return handler;
    }

    public void setIsNewApp(boolean value) {
        mIsNewApp = value;
    }
}
