/*
 * Holds the lexicon the loader produces together with the navigation History created alongside it,
 * so both reach the caller as one loader result. Either field can be replaced later through its
 * setter.
 */
package org.renvaren.app.android.dictionary.loader;

import org.renvaren.app.android.dictionary.misc.History;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconData {

    private Lexicon mLexicon;
    private History mHistory;

    public LexiconData(Lexicon lexicon, History history) {
        setLexicon(lexicon);
        setHistory(history);
    }

    public Lexicon getLexicon() {
        return mLexicon;
    }
    public void setLexicon(Lexicon lexicon) {
        mLexicon = lexicon;
    }

    public History getHistory() {
        return mHistory;
    }
    public void setHistory(History history) {
        mHistory = history;
    }
}
