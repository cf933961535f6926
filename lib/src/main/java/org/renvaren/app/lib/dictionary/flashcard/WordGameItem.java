/*
 * Holds one word and gloss pair for a game, plus an optional part of speech and domain keys. The
 * word and gloss are fixed at construction, and the setters turn null into empty values, so
 * neither getter returns null.
 */
package org.renvaren.app.lib.dictionary.flashcard;

import java.util.ArrayList;
import java.util.List;

/**
 * A combination of something to learn (its vernacular word) and the
 * thing it represents (such as translation).
 */
public class WordGameItem {

    private final String mWord;
    private final String mGloss;
    private String mPartOfSpeech = "";
    private List<String> mDomains = new ArrayList<String>();

    public WordGameItem(String word, String gloss) {
        mWord = word;
        mGloss = gloss;
    }

    public String getWord() {
        return mWord;
    }

    public String getGloss() {
        return mGloss;
    }

    public String getPartOfSpeech() {
        return mPartOfSpeech;
    }

    public void setPartOfSpeech(String value) {
        mPartOfSpeech = (value != null) ? value : "";
    }

    public List<String> getDomains() {
        // Returns the held list itself, so changes made by a caller change the item.
        return mDomains;
    }

    public void setDomains(List<String> value) {
        mDomains = (value != null) ? value : new ArrayList<String>();
    }
}
