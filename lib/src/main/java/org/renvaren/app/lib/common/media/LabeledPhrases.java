/*
 * Keeps labeled phrases as a list in insertion order, builds entries from label and phrase
 * strings, and finds the first entry whose label matches.
 */
package org.renvaren.app.lib.common.media;

import java.util.ArrayList;

public class LabeledPhrases extends ArrayList<LabeledPhrase> {

    public LabeledPhrases() {
        super();
    }

    public void add(String label, String phrase) {
        LabeledPhrase lp = new LabeledPhrase(label, phrase);
        this.add(lp);
    }

    public LabeledPhrase getFromLabel(String label) {
        LabeledPhrase labeledPhrase = null;
        for (LabeledPhrase lp : this) {
            // Duplicate labels are allowed; the earliest match wins, and null is returned when
            // none match.
            if (lp.getLabel().equals(label)) {
                labeledPhrase = lp;
                break;
            }
        }
        return labeledPhrase;
    }
}
