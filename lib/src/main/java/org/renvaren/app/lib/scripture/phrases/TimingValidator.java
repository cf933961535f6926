/*
 * Checks a chapter's audio timings against the phrase labels PhraseListWriter produces and returns
 * a translated report of labels with no timing and of verses timed whole while the text splits
 * them into lettered phrases. The phrase list is built with letters on and the library's phrase
 * end characters, then each label is matched, with a fallback for the first lettered phrase of a
 * verse. An empty result means every label was matched.
 */
package org.renvaren.app.lib.scripture.phrases;

import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.media.LabeledPhrases;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;

public class TimingValidator {

    private AppLibrary mLibrary;
    private TranslationMappings mTranslationMappings;

    public TimingValidator(AppLibrary library, TranslationMappings mappings) {
        mLibrary = library;
        mTranslationMappings = mappings;
    }

    /**
     * The info object is changed in place; letters are turned on after the writer is built, which
     * still applies because the writer reads that flag from the same object when labelling, while
     * the end characters must be set first as its constructor copies them.
     */
    public String validateTimings(PhrasesInfo info, Book book, Chapter chapter, Timings timings) {

        StringBuilder sbMissing = new StringBuilder();
        StringBuilder sbNotSplit = new StringBuilder();

        info.setPhraseEndingChars(mLibrary.getConfig().getFeatures().getValue("audio-phrase-end-chars"));
        PhraseListWriter writer = new PhraseListWriter(info, mLibrary.getConfig().getMarkers());
        info.setIncludeAbcInPhraseMarkers(true);
        LabeledPhrases lps = writer.getLabeledPhrases(book, chapter);
        if (timings.isEmpty()) {
            sbMissing.append(getString("Audio_Timing_File_Validation_No_Timings_Found"));
        } else {
            for (int i = 0; i < lps.size(); i++) {
                String label = lps.get(i).getLabel();
                Timing timing = timings.getTimingFromLabel(label);
                if (timing == null) {
                    // Only a first lettered label such as 4a falls back to the whole-verse label;
                    // a bare "a" is excluded because removing the letter would leave nothing.
                    String alpha = Timings.getAlphaStringFromLabel(label);
                    if (alpha.equals("a") && !label.equals("a")) {
                        // check whether the timings have the whole verse (e.g. 4) where the phrases are split (e.g. 4a, 4b)
                        String labelWithoutA = label.replace("a", "");
                        timing = timings.getTimingFromLabel(labelWithoutA);
                        if (timing != null) {
                            String nextLabel = (i < lps.size() - 1 ? lps.get(i + 1).getLabel() : null);
                            // If the next label is not the b phrase, or the b phrase has its own
                            // timing, the whole-verse timing is accepted and nothing is reported.
                            if (nextLabel != null && nextLabel.equals(labelWithoutA + "b")) {
                                // there IS a 4b phrase, so check whether it has its own timing
                                Timing nextTiming = timings.getTimingFromLabel(nextLabel);
                                if (nextTiming == null) {
                                    if (sbNotSplit.length() == 0) {
                                        sbNotSplit.append(getString("Audio_Timing_File_Validation_Verse_Not_Split")).append(" ");
                                    } else {
                                        sbNotSplit.append(", ");
                                    }
                                    sbNotSplit.append(labelWithoutA);
                                    // skip past other labels of the same verse
                                    while (i < lps.size() - 1 && lps.get(i + 1).getLabel().startsWith(labelWithoutA)) {
                                        i++;
                                    }
                                }

                            }
                        }
                    }
                }
                // A verse reported as not split keeps its whole-verse timing here, so it is not
                // also listed as missing.
                if (timing == null) {
                    if (sbMissing.length() == 0) {
                        sbMissing.append(getString("Audio_Timing_File_Validation_Missing")).append(" ");
                    } else {
                        sbMissing.append(", ");
                    }
                    sbMissing.append(label);
                }
            }
        }

        // Missing labels end with a period and space before the not-split text, e.g. missing 3 and
        // 5b plus unsplit verse 7 gives the missing message with "3, 5b. " then the not-split
        // message with 7.
        String result = "";
        if (sbMissing.length() > 0) {
            result = sbMissing.toString() + ". ";
        }
        result += sbNotSplit.toString();
        return result;
    }

    /**
     * Falls back to the first available translation, then to the id itself, so an untranslated id
     * is shown as is.
     */
    private String getString(String id) {
        String str = mTranslationMappings.getTranslatedString(id);
        if (str == null) {
            str = mTranslationMappings.getFirstTranslatedString(id);
            if (str == null) {
                str = id;
            }
        }
        return str;
    }
}
