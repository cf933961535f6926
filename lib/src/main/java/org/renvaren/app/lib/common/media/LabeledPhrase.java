/*
 * Stores a label with a phrase and strips leading spaces and non-breaking spaces from the phrase
 * whenever it is set, including from the constructor.
 */
package org.renvaren.app.lib.common.media;

public class LabeledPhrase {

    private String mLabel;
    private String mPhrase;

    public LabeledPhrase(String label, String phrase) {
        mLabel = label;
        setPhrase(phrase);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public void setPhrase(String phrase) {
        // trim off leading spaces by first trimming and then removing non-breaking space
        String phr = phrase.trim();
        while(phr.startsWith("\u00A0") || phr.startsWith(" ")) {
            phr = phr.substring(1);
        }
        mPhrase = phr;
    }
}
