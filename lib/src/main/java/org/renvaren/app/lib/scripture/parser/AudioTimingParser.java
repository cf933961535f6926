package org.renvaren.app.lib.scripture.parser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;

/**
 * Parses audio-synchronization timing data
 *
 */
public class AudioTimingParser {
    private Pattern mLabelPattern = null;
    private Pattern mHeadingPattern = null;

    /**
     * Reads tab-separated timing lines (start, end, label) and backslash metadata lines into the
     * audio; the label pattern is rebuilt from verseNumbers on each call, so later labels are
     * matched against this list.
     */
    public void loadTimingsFromStringList(List<String> lines, AudioInfo audio, List<String> verseNumbers) {
        Timing currentTiming = null;
        boolean isPointLabel = false;
        boolean firstLine = true;
        buildLabelPattern(verseNumbers);

        for (String line : lines) {
            if (firstLine) {
                line = StringUtils.removeUTF8BOM(line);  // remove any invisible UTF8 start of file marker
                firstLine = false;
            }
            if (line.startsWith("\\")) {
                // line is a metadata marker
                int spPos = line.indexOf(" ");
                // A marker with no space after it, or an empty marker, is skipped.
                if (spPos > 0) {
                    String marker = line.substring(1, spPos);
                    String content = line.substring(spPos + 1);
                    audio.getTimings().getHeader().addElement(marker, content);
                }
            } else {
                // line has timing for a particular section in the audio
                int tabPos1 = line.indexOf("\t");
                if (tabPos1 > 0) {
                    String start = line.substring(0, tabPos1);

                    // Only set after a labelled line whose start equals its end, so currentTiming
                    // is never null here.
                    if (isPointLabel) {
                        // The current line has timing info and a label.
                        // Previous line had timing info but no label (we didn't know length of section)
                        // Therefore, set end time of current section for previous section to start time of this line
                        currentTiming.setEnd(start);
                    }

                    // make sure line contains a label
                    int tabPos2 = line.indexOf("\t", tabPos1 + 1);  // get index of tab preceding the label
                    if (tabPos2 > 0) {
                        String label = line.substring(tabPos2 + 1);
                        label = label.trim();
                        // Labels "-" and "." add no timing, but an earlier point label still gets
                        // its end from this line's start.
                        if (!label.equals("-") && !label.equals(".")) {
                            // if we get to this point, we have the start and label for an audio section

                            // extract end of current time range
                            String end = line.substring(tabPos1 + 1, tabPos2);

                            currentTiming = audio.addTiming(start, end);
                            // This compares references, not text, so "1.5" parsed twice gives
                            // false unless both refer to the same String object.
                            isPointLabel = (currentTiming.getStart() == currentTiming.getEnd());
                            parseLabelForTiming(currentTiming, label);
                        }
                    }
                }
            }
        }
        // Runs once after every line is read, so labels left blank by parsing get filled from the
        // whole list.
        audio.getTimings().fillInBlankLabels();
    }

    public Timing getFirstTiming(List<String> lines) {
        Timing result = null;
        if (lines != null && !lines.isEmpty()) {
            AudioInfo audioInfo = new AudioInfo();
            // Passing null verse numbers means only plain numbers and numeric ranges are
            // recognised as verses.
            loadTimingsFromStringList(lines, audioInfo, null);
            if (audioInfo.hasTimings()) {
                result = audioInfo.getTimings().get(0);
            }
        }
        return result;
    }

    private boolean containsVerseSegments(String verseNum) {
        boolean result = false;
        for (int i=0; i<verseNum.length(); i++) {
            char c = verseNum.charAt(i);
            // Any character other than a digit or '-' marks a segmented verse, so "12a" is true
            // and "3-4" is false.
            if (!Character.isDigit(c) && c != '-') {
                result = true;
                break;
            }
        }
        return result;
    }

    private void parseLabelForTiming(Timing timing, String lbl) {
        // Some label strings have RTL markers - remove them so they don't interfere with regex parsing
        String label = StringUtils.removeRTLMarkers(lbl);

        TimingLevel level = TimingLevel.NONE;
        Matcher m = mLabelPattern.matcher(label);
        if (m.find()) {
            // Matcher found, and we have capture groups
            String verseOrRange = m.group(1) != null ? m.group(1) : "";
            String phraseIndex = m.group(2) != null ? m.group(2) : "";
            String wordIndex = m.group(3);
            String extraPhraseEndChars = m.group(4);

            if (StringUtils.isNotBlank(extraPhraseEndChars)) {
                timing.setExtraPhraseEndChars(extraPhraseEndChars);
            }

            if (StringUtils.isNotBlank(wordIndex)) {
                level = TimingLevel.PHRASE_LEVEL;
                timing.setVerse(verseOrRange);
                timing.setPhraseIndex(phraseIndex);
                int wordIdx = StringUtils.getIntFromString(wordIndex);
                // Word index 1 is left unset; only 2 and above are stored.
                if (wordIdx > 1) {
                    timing.setWordIndex(wordIdx);
                }
            }
            else {
                // Label does not have a word reference. See if it has a phrase reference.
                if (StringUtils.isNotBlank(phraseIndex)) {
                    // Label does have a phrase reference.
                    level = TimingLevel.PHRASE_LEVEL;
                    timing.setVerse(verseOrRange);
                    timing.setPhraseIndex(phraseIndex);
                }
                else {
                    // Label does not have a word or a phrase reference
                    level = TimingLevel.VERSE_LEVEL;
                    timing.setVerse(verseOrRange);
                }
            }
        }
        else {
            // Tried only when the label pattern fails, so a label such as "s1" becomes a heading
            // with an empty verse, while "2s1" gives verse "2".
            m = getHeadingPattern().matcher(label);
            if (m.find()) {
                String pageNum = m.group(1) != null ? m.group(1) : "";
                timing.setVerse(pageNum);
                timing.setHeading(label);
                level = TimingLevel.HEADING_LEVEL;
            }
        }
        timing.setLevel(level);
    }

    private void buildLabelPattern(List<String> verseNumbers) {
        StringBuilder sb = new StringBuilder();
        if (verseNumbers != null) {
            for (String v : verseNumbers) {
                if (containsVerseSegments(v)) {
                    // Segmented verse numbers are put before the numeric alternative so that "12a"
                    // matches as a whole verse rather than "12" with phrase "a". They are added
                    // without quoting, so regex characters in them take effect.
                    sb.append(v).append("|");
                }
            }
        }
        String segVerseNums = sb.toString();
        String verseNums = segVerseNums + "(?:[0-9]+(?:\\-[0-9]+)?)";
        String sep = "(?:=?)";
        // Example: "3a_2." gives verse "3", phrase "a", word "2" and end characters "."; "1-2"
        // gives a verse range with no phrase.
        mLabelPattern = Pattern.compile("^(" + verseNums + ")?" + sep + "([a-z]*)(?:_([0-9]+))?([,.!?:;-]*)$");
    }

    /**
     * Compiled on first use and reused; the pattern does not depend on the verse list.
     */
    private Pattern getHeadingPattern() {
        if (mHeadingPattern == null) {
            mHeadingPattern = Pattern.compile("^([0-9]*)([a-z]+)([0-9]+)$");
        }
        return mHeadingPattern;
    }
}
