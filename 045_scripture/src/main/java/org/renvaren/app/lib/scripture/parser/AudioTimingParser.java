/*
 * Reads tab-separated audio timing lines into an AudioInfo. Lines starting with a backslash become
 * header elements, and other lines become timings whose labels are classed as verse, phrase or
 * heading. loadTimingsFromStringList rebuilds the label regex from the given verse numbers before
 * the loop, so segmented verses such as 1a are recognised, and then passes each kept label to
 * parseLabelForTiming. A timing whose start equals its end takes the next line's start as its end.
 * getFirstTiming runs the same parse with no verse list into a fresh AudioInfo and returns its
 * first timing, or null.
 */
package org.renvaren.app.lib.scripture.parser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;

public class AudioTimingParser {
    /**
     * Rebuilt on every load call from that call's verse list, and it must be set before
     * parseLabelForTiming runs.
     */
    private Pattern mLabelPattern = null;
    private Pattern mHeadingPattern = null;

    public void loadTimingsFromStringList(List<String> lines, AudioInfo audio, List<String> verseNumbers) {
        Timing currentTiming = null;
        boolean isPointLabel = false;
        boolean firstLine = true;

        buildLabelPattern(verseNumbers);

        for (String line : lines) {
            if (firstLine) {
                // Only the first line can carry a byte order mark, which would otherwise break the
                // backslash and tab checks.
                line = StringUtils.removeUTF8BOM(line);
                firstLine = false;
            }

            // check for header metadata
            if (line.startsWith("\\")) {
                // A header line without a space is skipped, and the marker drops the leading
                // backslash, so "\id GEN" gives marker "id" and content "GEN".
                int spPos = line.indexOf(" ");
                if (spPos > 0) {
                    String marker = line.substring(1, spPos);
                    String content = line.substring(spPos + 1);

                    audio.getTimings().getHeader().addElement(marker, content);
                }
            } else { // otherwise assume they are timings and process them as such
                // get the start time
                int tabPos1 = line.indexOf("\t");
                if (tabPos1 > 0) {
                    String start = line.substring(0, tabPos1);
                    // if the previous timing was a point label, we know the end point of the timing is the current start point
                    if (isPointLabel) {
                        // This runs before the placeholder and second-tab checks, so a point label
                        // takes its end from the next line even when that line is "-" or "." or
                        // has only one tab.
                        currentTiming.setEnd(start);
                    }
                    // get the end time
                    int tabPos2 = line.indexOf("\t", tabPos1 + 1);
                    if (tabPos2 > 0) {
                        // get the label
                        String label = line.substring(tabPos2 + 1);
                        label = label.trim();
                        // do not bother processing the timing if it is a placeholder for something else
                        if (!label.equals("-") && !label.equals(".")) {
                            String end = line.substring(tabPos1 + 1, tabPos2);
                            currentTiming = audio.addTiming(start, end);
                            isPointLabel = currentTiming.getStart() == currentTiming.getEnd();
                            parseLabelForTiming(currentTiming, label);
                        }
                    }
                }
            }
        }

        audio.getTimings().fillInBlankLabels();
    }

    public Timing getFirstTiming(List<String> lines) {
        Timing result = null;
        if (lines != null && !lines.isEmpty()) {
            AudioInfo audioInfo = new AudioInfo();
            loadTimingsFromStringList(lines, audioInfo, null);
            if (audioInfo.hasTimings()) {
                result = audioInfo.getTimings().get(0);
            }
        }

        return result;
    }

    private boolean containsVerseSegments(String verseNum) {
        boolean result = false;

        for (int i = 0; i < verseNum.length(); i++) {
            char c = verseNum.charAt(i);
            if (!Character.isDigit(c) && c != '-') {
                result = true;
                break;
            }
        }

        return result;
    }

    private void parseLabelForTiming(Timing timing, String lbl) {
        // remove right-to-left markers
        String label = StringUtils.removeRTLMarkers(lbl);
        TimingLevel level = TimingLevel.NONE;

        Matcher m = mLabelPattern.matcher(label);

        // If "3b" is not in the verse list, "3b_2," gives verse "3", phrase "b", word "2" and
        // extra chars ",". If "1a" is listed, "1a" matches whole as the verse, because the quoted
        // segments come first in the alternation.
        if (m.find()) {
            // at this point, verse can include a range, too, e.g. "2-5"
            String verseOrRange = m.group(1) != null ? m.group(1) : "";
            String phraseIndex = m.group(2) != null ? m.group(2) : "";
            String wordIndex = m.group(3);
            String extraPhraseEndChars = m.group(4);
            if (StringUtils.isNotBlank(extraPhraseEndChars)) {
                timing.setExtraPhraseEndChars(extraPhraseEndChars);
            }

            // labels with a word index
            if (StringUtils.isNotBlank(wordIndex)) {
                level = TimingLevel.PHRASE_LEVEL;
                timing.setVerse(verseOrRange);
                timing.setPhraseIndex(phraseIndex);
                // only record word index if it is greater than 1
                int wordIdx = StringUtils.getIntFromString(wordIndex);
                // "3b_1" stores no word index, while "3b_2" stores 2.
                if (wordIdx > 1) {
                    timing.setWordIndex(wordIdx);
                }
                // standard phrase level
            } else if (StringUtils.isNotBlank(phraseIndex)) {
                level = TimingLevel.PHRASE_LEVEL;
                timing.setVerse(verseOrRange);
                timing.setPhraseIndex(phraseIndex);
                // standard verse
            } else {
                level = TimingLevel.VERSE_LEVEL;
                timing.setVerse(verseOrRange);
            }
        } else {
            // check for pages, headings, intro, etc.
            m = getHeadingPattern().matcher(label);
            if (m.find()) {
                String pageNum = m.group(1) != null ? m.group(1) : "";
                timing.setVerse(pageNum);
                timing.setHeading(label);
                level = TimingLevel.HEADING_LEVEL;
            }
        }

        // Labels matching neither pattern keep level NONE.
        timing.setLevel(level);
    }

    private void buildLabelPattern(List<String> verseNumbers) {
        // build a regex alternation for segmented verse numbers (e.g. 1a|2b|3c)
        StringBuilder sb = new StringBuilder();
        if (verseNumbers != null) {
            for (String v : verseNumbers) {
                // Only entries containing a character other than digits and hyphen, such as "1a"
                // but not "2-5", are added, since the numeric alternative already covers the rest.
                if (containsVerseSegments(v)) {
                    sb.append(Pattern.quote(v)).append("|");
                }
            }
        }
        String segVerseNums = sb.toString();
        // For ["1","1a"] this yields "\Q1a\E|(?:[0-9]+(?:\-[0-9]+)?)".
        String verseNums = segVerseNums + "(?:[0-9]+(?:\\-[0-9]+)?)";
        // optional equals sign separator
        String sep = "(?:=?)";
        // All four groups are optional, so an empty label matches as a verse-level timing with an
        // empty verse.
        mLabelPattern = Pattern.compile("^(" + verseNums + ")?" + sep + "([a-z]*)(?:_([0-9]+))?([,.!?:;-]*)$");
    }

    private Pattern getHeadingPattern() {
        if (mHeadingPattern == null) {
            // pages, headings, intro, etc.
            mHeadingPattern = Pattern.compile("^([0-9]*)([a-z]+)([0-9]+)$");
        }
        return mHeadingPattern;
    }
}
