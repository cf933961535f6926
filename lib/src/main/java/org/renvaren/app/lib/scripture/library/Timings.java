package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.epub.EpubSmil;

/**
 * A list of timing objects.
 *
 */
public class Timings extends ArrayList<Timing> {
    /**
     * This is the code point of 'a', used to map phrase letters a to z onto 0 to 25 and back.
     */
    private static final int LOWERCASE_A = 97;

    /**
     * This is the index of the timing last matched by getCurrentTiming, used as a first guess on
     * the next call. It stays -1 until the first match.
     */
    private int mPreviousTimingIndex = -1;

    /**
     * This is created lazily by getHeader and stays null until getHeader is called.
     */
    private Elements mHeader;

    public Timings() {
        super();
    }

    /**
     * Creates a new timing and adds it to the list.
     *
     * @param from The start time.
     * @param to   The end time.
     * @return The newly created timing object.
     */
    public Timing add(String from, String to) {
        Timing timing = new Timing(from, to);
        add(timing);
        return timing;
    }

    /**
     * Creates a new timing and adds it to the list.
     *
     * @param from The start time in milliseconds.
     * @param to   The end time in milliseconds.
     * @return The newly created timing object.
     */
    public Timing add(int from, int to) {
        Timing timing = new Timing();
        timing.setStart(from);
        timing.setEnd(to);
        add(timing);
        return timing;
    }

    @Override
    public void clear() {
        // Only the header's contents are cleared, so the object returned earlier by getHeader
        // stays in use.
        super.clear();

        if (mHeader != null) {
            mHeader.clear();
        }
    }

    /**
     * Gets the timing which contains the specified position.
     *
     * @param pos The position in milliseconds.
     * @return The timing which contains the position, or null if there is none.
     */
    public Timing getCurrentTiming(int pos) {
        Timing result = null;
        int numTimings = this.size();

        // optimize the search by first checking the previous and next timings
        if ((mPreviousTimingIndex >= 0) && (mPreviousTimingIndex < numTimings)) {
            Timing timing = get(mPreviousTimingIndex);

            if ((pos >= timing.getStart()) &&
                    (pos < timing.getEnd())) {
                result = timing;
            } else {
                timing = ((mPreviousTimingIndex + 1) < numTimings) ? get(mPreviousTimingIndex + 1) : null;

                if ((timing != null) &&
                        (pos >= timing.getStart()) &&
                        (pos < timing.getEnd())) {
                    result = timing;
                    mPreviousTimingIndex++;
                }
            }
        }

        if (result == null) {
            // fall back to a full linear search
            for (int i = 0; i < numTimings; i++) {
                Timing timing = get(i);

                if ((pos >= timing.getStart()) &&
                        (pos < timing.getEnd())) {
                    result = timing;
                    mPreviousTimingIndex = i;
                    break;
                }
            }
        }

        return result;
    }

    public Timing getTimingFromLabel(String label) {
        Timing result = null;

        // A bare label also matches the first-phrase label that Timing.buildLabel makes with "a".
        // The first timing in list order that matches either one wins.
        String labelA = Timing.buildLabel(label, "a"); // we might mean the first phrase

        for (Timing timing : this) {
            if (timing.getLabel().equals(label) || timing.getLabel().equals(labelA)) {
                result = timing;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the first timing associated with the specified story book page number.
     *
     * @param pageNumber The page number.
     * @return The first timing that occurs on the specified page, or null if none.
     */
    public Timing getFirstTimingForPageNumber(int pageNumber) {
        Timing result = null;

        for (Timing timing : this) {
            if (timing.getStoryBookPageNumber() == pageNumber) {
                result = timing;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the duration of the specified storybook page. The start of the duration is
     * the start of the first timing on the page, and the end is the end of the last
     * timing on the page.
     *
     * @param pageNumber The page number.
     * @return The duration of the specified page.
     */
    public int getDurationForStoryBookPage(int pageNumber) {
        // Both stay -1 when no timing is on the page, which gives a duration of 0. Otherwise the
        // span runs from the start of the first matching timing to the end of the last one in list
        // order. For example, 1000-2500 and 2500-4000 give 3000.
        int startTime = -1;
        int endTime = -1;

        for (Timing timing : this) {
            if (timing.getStoryBookPageNumber() == pageNumber) {
                if (startTime < 0) {
                    startTime = timing.getStart();
                }
                endTime = timing.getEnd();
            }
        }

        return (endTime - startTime);
    }

    public Timing getNextTimingAfterLabel(String label) {
        Timing result = null;
        boolean found = false;

        for (Timing timing : this) {
            String tLabel;
            // Labels that begin with a digit are compared after stripping everything but digits
            // and hyphens.
            if (StringUtils.startsWithDigit(timing.getLabel())) {
                tLabel = StringUtils.stripAllExceptDigitsAndHyphens(timing.getLabel());
            } else {
                tLabel = timing.getLabel();
            }

            if (tLabel.equals(label)) {
                found = true;
            } else if (found) { // next timing after the one with the specified label
                result = timing;
                break;
            }
        }

        return result;
    }

    /**
     * Returns true if any of the timings have extra phrase end characters. False otherwise.
     *
     * @return True if any of the timings have extra phrase end characters. False otherwise.
     */
    public boolean hasExtraPhraseEndChars() {
        boolean result = false;

        for (Timing timing : this) {
            String chars = getExtraPhraseEndCharsFromLabel(timing.getLabel());

            if (StringUtils.isNotBlank(chars)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the number of word level or phrase level timings that match the specified label.
     *
     * @param label The label for which to find the number of timings.
     * @return The number of timings with that specified label.
     */
    public int getNumberOfPhraseLevelTimingsForLabel(String label) {
        int result = 0;

        for (Timing timing : this) {
            String num = timing.getLabel();
            if (StringUtils.startsWithDigit(num)) {
                num = StringUtils.stripAllExceptDigitsAndHyphens(num); // includes hyphen if present
            }

            // Only the first run of consecutive matching labels is counted. The loop stops at the
            // first non-matching timing after it, so later timings with the same label are not
            // counted.
            if (num.equals(label)) {
                result++;
            } else if (result > 0) {
                break; // if we've processed a timing at this phrase/word level, we can stop now
            }
        }

        return result;
    }

    /**
     * Returns all of the timing objects that match the given verse
     * number and phrase index.
     */
    public Timings getMatchingTimings(String verse, String phraseIndex) {
        Timings timings = new Timings();

        for (Timing timing : this) {
            // Verse and phrase index must match exactly as strings. Unlike getTimingsForVerse, a
            // verse inside a range timing is not matched.
            if (timing.getVerse().equals(verse) && timing.getPhraseIndex().equals(phraseIndex)) {
                timings.add(timing);
            }
        }

        return timings;
    }

    /**
     * Returns all of the timing objects that match the given verse
     * number.
     */
    public Timings getTimingsForVerse(String verse) {
        Timings timings = new Timings();

        for (Timing timing : this) {
            // A range timing is included when the verse falls inside the range, so one timing can
            // be returned for several verses.
            if (!timing.isVerseRange()) {
                if (timing.getVerse().equals(verse)) {
                    timings.add(timing);
                }
            } else {
                if (timing.isVerseNumberInVerseRange(verse)) {
                    timings.add(timing);
                }
            }
        }

        return timings;
    }

    /**
     * Returns the first timing object that matches the given verse
     * number.
     *
     * @param verse The verse number to match.
     * @return The first timing for the specified verse, or null if none.
     */
    public Timing getFirstTimingForVerse(String verse) {
        Timing result = null;

        for (Timing timing : this) {
            if (!timing.isVerseRange()) {
                if (timing.getVerse().equals(verse)) {
                    result = timing;
                    break;
                }
            } else {
                if (timing.isVerseNumberInVerseRange(verse)) {
                    result = timing;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets the last timing associated with the specified verse number.
     *
     * @param verse The verse number for the timing whose last sub-timing we want.
     * @return The last timing for that verse number, or null if none.
     */
    public Timing getLastTimingForVerse(String verse) {
        Timing result = null;

        Timings timings = getTimingsForVerse(verse);

        if ((timings != null) && !timings.isEmpty()) {
            result = timings.get(timings.size() - 1);
        }

        return result;
    }

    /**
     * Gets the first verse number in the list of timings.
     *
     * @return The first verse number, or 0 if none.
     */
    public int getFirstVerseNumber() {
        int result = 0;

        // Only the leading digits of the verse are used, so a timing for "3-5" or "3a" yields 3.
        for (Timing timing : this) {
            if (timing.hasVerse()) {
                result = StringUtils.getFirstDigitsAsInt(timing.getVerse());
                break;
            }
        }

        return result;
    }

    /**
     * Gets the last verse number in the list of timings.
     *
     * @return The last verse number, or 0 if none.
     */
    public int getLastVerseNumber() {
        int result = 0;

        // The scan runs from the end but still reads the leading digits, so a final timing for
        // "7-9" yields 7.
        for (int i = (this.size() - 1); i >= 0; i--) {
            Timing timing = get(i);
            if (timing.hasVerse()) {
                result = StringUtils.getFirstDigitsAsInt(timing.getVerse());
                break;
            }
        }

        return result;
    }

    /**
     * Returns true if any timings for the specified verse and phrase index have word indices.
     * False otherwise.
     *
     * @param verse       The verse to check.
     * @param phraseIndex The phrase index to check.
     * @return True if any timings for the specified verse and phrase index have word indices.
     * False otherwise.
     */
    public boolean hasWordLevelTimings(String verse, String phraseIndex) {
        boolean result = false;

        for (Timing timing : this) {
            if (timing.getVerse().equals(verse) && timing.getPhraseIndex().equals(phraseIndex)) {
                // Returns true as soon as one timing for this verse and phrase has a word index.
                if (timing.hasWordIndex()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the timing index for the first timing associated with the specified verse.
     *
     * @param verse The verse to match.
     * @return The timing index, or -1 if no match.
     */
    public int getTimingIndex(String verse) {
        return getTimingIndex(verse, 0);
    }

    /**
     * Returns the timing index for the first timing associated with the specified verse,
     * starting at the specified timing index.
     *
     * @param verse           The verse to match.
     * @param startAtTimingAt The timing index to begin searching at.
     * @return The timing index, or -1 if no match.
     */
    public int getTimingIndex(String verse, int startAtTimingAt) {
        int result = -1;

        for (int i = startAtTimingAt; i < this.size(); i++) {
            Timing timing = get(i);
            if (timing.getVerse().equals(verse)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the timing index for the first timing associated with the specified verse and phrase.
     *
     * @param verse       The verse to match.
     * @param phraseIndex The phrase index to match.
     * @return The timing index, or -1 if no match.
     */
    public int getTimingIndex(String verse, String phraseIndex) {
        return getTimingIndex(verse, phraseIndex, 0);
    }

    /**
     * Returns the timing index for the first timing associated with the specified verse and phrase,
     * starting at the specified timing index.
     *
     * @param verse           The verse to match.
     * @param phraseIndex     The phrase index to match.
     * @param startAtTimingAt The timing index to begin searching at.
     * @return The timing index, or -1 if no match.
     */
    public int getTimingIndex(String verse, String phraseIndex, int startAtTimingAt) {
        int result = -1;
        // A negative start is treated as 0.
        startAtTimingAt = Math.max(startAtTimingAt, 0);

        for (int i = startAtTimingAt; i < this.size(); i++) {
            Timing timing = this.get(i);
            if (timing.getVerse().equals(verse)) {
                if (timing.getPhraseIndex().equals(phraseIndex)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets the timing that occurs after the specified timing index.
     *
     * @param currentTimingIndex The index of the current timing.
     * @return The timing that occurs after the specified index, or null if none.
     */
    public Timing getNextTiming(int currentTimingIndex) {
        // Returns null for the last index, a negative index or any index past the end.
        return ((currentTimingIndex >= 0) && (currentTimingIndex < (size() - 1))) ?
                get(currentTimingIndex + 1) : null;
    }

    /**
     * Gets the timing that occurs after the specified timing.
     *
     * @param timing The current timing.
     * @return The timing that occurs after the specified timing, or null if none.
     */
    public Timing getNextTiming(Timing timing) {
        Timing nextTiming = null;

        // indexOf matches by equals and finds the first occurrence. With duplicate entries the
        // neighbour of the first copy is returned, and a timing not in the list gives null.
        int index = indexOf(timing);

        if ((index >= 0) && (index < (size() - 1))) {
            nextTiming = get(index + 1);
        }

        return nextTiming;
    }

    /**
     * Gets the timing that occurs before the specified timing.
     *
     * @param timing The current timing.
     * @return The timing that occurs before the specified timing, or null if none.
     */
    public Timing getPreviousTiming(Timing timing) {
        Timing prevTiming = null;

        int index = indexOf(timing);

        if (index > 0) {
            prevTiming = get(index - 1);
        }

        return prevTiming;
    }

    /**
     * Gets the first timing in the list.
     *
     * @return The first timing in the list, or null if there are none.
     */
    public Timing getFirstTiming() {
        return (size() > 0) ? get(0) : null;
    }

    /**
     * Gets the last timing in the list.
     *
     * @return The last timing in the list, or null if there are none.
     */
    public Timing getLastTiming() {
        return (size() > 0) ? get(size() - 1) : null;
    }

    /**
     * Returns true if any of the timings are at the phrase level.
     *
     * @return True if any of the timings are at the phrase level.
     */
    public boolean hasPhraseLevelTimings() {
        boolean result = false;

        for (Timing timing : this) {
            if (timing.getLevel() == TimingLevel.PHRASE_LEVEL) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns true if any of the timings are at the heading level.
     *
     * @return True if any of the timings are at the heading level.
     */
    public boolean hasHeadingLevelTimings() {
        boolean result = false;

        for (Timing timing : this) {
            if (timing.getLevel() == TimingLevel.HEADING_LEVEL) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the lines that should be written to a timing.txt file.
     *
     * @return The lines that should be written to a .txt timing file.
     */
    public List<String> getLinesForTimingFile() {
        List<String> lines = new ArrayList<>();

        for (Timing timing : this) {
            // Each line holds start, end and label separated by tabs, with times in seconds. For
            // example, 1500 and 3000 ms with label 3a give 1.5, 3 and 3a.
            String line = formatAsSeconds(timing.getStart()) +
                    "\t" +
                    formatAsSeconds(timing.getEnd()) +
                    "\t" +
                    timing.getLabel();

            lines.add(line);
        }

        return lines;
    }

    /**
     * Gets a smil file that matches the timings presented in this object.
     *
     * @return A smil structure that represents the timings.
     */
    public EpubSmil getEpubSmil(String textFilename, String audioFilename) {
        EpubSmil smil = new EpubSmil();

        smil.setTextFilename(textFilename);

        for (Timing timing : this) {
            // The label becomes the fragment of the text reference, as in chapter.xhtml#3a.
            String textSource = textFilename + "#" + timing.getLabel();
            smil.addItem(textSource, audioFilename, timing.getStart(), timing.getEnd());
        }

        return smil;
    }

    /**
     * Formats milliseconds as seconds.
     *
     * @param milliseconds The milliseconds to format.
     * @return The formatted seconds string.
     */
    public static String formatAsSeconds(int milliseconds) {
        double seconds = milliseconds / 1000.0d;

        // Whole seconds print without a fraction, so 2000 gives "2" rather than "2.0". Other
        // values use Double's own text form, so 1500 gives "1.5". Locale.US keeps the integer
        // digits ASCII.
        if (seconds == (long) seconds) {
            return String.format(Locale.US, "%d", (long) seconds);
        } else {
            return String.format("%s", seconds);
        }
    }

    /**
     * Fills in blank labels for timings.
     */
    public void fillInBlankLabels() {
        // this works for default phrase-level timings file as well
        // as those with multiple and single timings per phrase

        String currentVerseNum = "";
        // State carried over from the most recent labelled timing: its verse, its extra end
        // characters and its phrase index.
        String extraPhraseEndChars = "";
        int phraseIndex = 0;
        int timingIndex = 0;

        // For example, with labels 3, blank, blank, the first blank sees phrase index 0. It walks
        // back and marks timing 3 as phrase a, then becomes b itself, and the next blank becomes
        // c. A blank after a labelled 3b becomes c with no walk back. Blank timings before any
        // labelled timing keep their blank values.
        for (Timing timing : this) {
            if (StringUtils.isBlank(timing.getLabel())) {
                // if label blank and timing has verse
                if (StringUtils.isNotBlank(currentVerseNum)) {
                    // assume phrase level timings only if beginning of verse
                    if (phraseIndex == 0) {
                        // loop backwards and record verse and phrase index info of blank timings until hit a labelled timing
                        int prevTimingIndex = 1;
                        // The walk back stops at the start of the list or at the first earlier
                        // timing whose verse differs from the current one.
                        Timing prevTiming = (timingIndex - prevTimingIndex) >= 0 ? this.get(timingIndex - prevTimingIndex) : null;

                        while (prevTiming != null && prevTiming.getVerse().equals(currentVerseNum)) {
                            prevTiming.setVerse(currentVerseNum);
                            prevTiming.setPhraseIndex(getAlphaStringForIndex(0));
                            prevTiming.setExtraPhraseEndChars(extraPhraseEndChars);
                            prevTiming.setLevel(TimingLevel.PHRASE_LEVEL);

                            prevTimingIndex = prevTimingIndex + 1;
                            prevTiming = (timingIndex - prevTimingIndex) >= 0 ? this.get(timingIndex - prevTimingIndex) : null;
                        }
                    }

                    phraseIndex = phraseIndex + 1;
                    timing.setVerse(currentVerseNum);
                    timing.setPhraseIndex(getAlphaStringForIndex(phraseIndex));
                    timing.setLevel(TimingLevel.PHRASE_LEVEL);
                }
            } else {
                // record the most recent verse and phrase index info in blank labelled timings
                currentVerseNum = timing.getVerse();
                extraPhraseEndChars = timing.getExtraPhraseEndChars();
                // getAlphaIndexFromString maps both "" and "a" to 0, so a label with no phrase
                // letter is treated like phrase a and triggers the walk back on the next blank.
                phraseIndex = getAlphaIndexFromString(timing.getPhraseIndex());
            }

            timingIndex = timingIndex + 1;
        }
    }

    /**
     * Gets the alpha index from the specified label (0-based).
     *
     * @param label The label value (1a1). The alpha value can include digits after it (1), but should not include anything else (1b1e is not valid).
     * @return The alpha index from the specified label (0-based).
     */
    public static int getAlphaIndexFromLabel(String label) {
        int result = 0;

        // get alpha portion from label
        String alpha = getAlphaStringFromLabel(label);

        // For example, "1b1" gives 1, and a label with no lowercase letters gives 0.
        if (StringUtils.isNotBlank(alpha)) {
            result = getAlphaIndexFromString(alpha);
        }

        return result;
    }

    /**
     * Gets the alpha portion of a label string.
     *
     * @param label The label to process.
     * @return The alpha portion of that label.
     */
    public static String getAlphaStringFromLabel(String label) {
        // Only lowercase ASCII letters survive, so "12b3" gives "b" and uppercase letters are
        // dropped.
        return label.replaceAll("[^a-z]", "");
    }

    /**
     * Gets the extra phrase end characters from the specified label.
     *
     * @param label The label to process.
     * @return The extra phrase end characters from the specified label (if they exist).
     */
    public static String getExtraPhraseEndCharsFromLabel(String label) {
        // Anything that is not a digit, lowercase letter or hyphen counts as extra. A hyphen
        // counts only when it ends the label once those other characters are removed, and it is
        // appended last. For example, "3a-!" gives "!-", while "3-5" gives "".
        String extraPhraseEndChars = label.replaceAll("[0-9a-z-]", "");

        String lbl = label.replaceAll("[^a-z0-9-]", "");

        if (lbl.endsWith("-")) {
            extraPhraseEndChars += "-";
        }

        return extraPhraseEndChars;
    }

    /**
     * Gets the alpha string that corresponds with the specified index (where a-z maps to 0-25).
     * If the index is higher than 25, it becomes aa, and so on.
     * This is used as phrase indicator.
     *
     * @param index The index to convert.
     * @return The alpha equivalent of the specified index.
     */
    public static String getAlphaStringForIndex(int index) {
        String result = "";

        // This is base 26 with no zero digit: 0 is "a", 25 is "z", 26 is "aa", 27 is "ab", 701 is
        // "zz" and 702 is "aaa". Subtracting one after each division is what skips the zero digit.
        // A negative index gives an empty string.
        for (int remaining = index; remaining >= 0; ) {
            result = Character.toString((char) (LOWERCASE_A + (remaining % 26))) + result;
            remaining = (int) (Math.floor(remaining / 26.0f) - 1);
        }

        return result;
    }

    /**
     * Gets the index that corresponds with the specified alpha string (where a-z maps to 0-25).
     * If the string is aa (or higher), it becomes 26 (or higher).
     * This is used as phrase indicator
     *
     * @param alpha The alpha string to convert.
     * @return The index equivalent of the specified string.
     */
    public static int getAlphaIndexFromString(String alpha) {
        String trimmed = alpha.trim();
        StringBuilder buff = new StringBuilder(trimmed);
        char[] chars = buff.reverse().toString().toLowerCase().toCharArray();

        int result = 0;

        for (int i = 0; i < chars.length; i++) {
            // Letters are weighted 1 to 26 and scaled by their position from the right, then 1 is
            // taken off. For example, "ab" sums to 1*26 + 2 = 28 and gives 27, the inverse of
            // getAlphaStringForIndex. Input is lowercased first, so "B" gives 1.
            int multiplier = chars[i] - LOWERCASE_A + 1;

            result += (multiplier * Math.pow(26, i));
        }

        // want index to start at 0
        if (result > 0) {
            result = result - 1;
        }

        return result;
    }

    /**
     * Removes text from all timings.
     */
    public void removeText() {
        for (Timing timing : this) {
            timing.setText(null);
        }
    }

    /**
     * Returns true if any timing has text.
     *
     * @return True if any timing has text. False otherwise.
     */
    public boolean hasText() {
        boolean result = false;

        for (Timing timing : this) {
            if (timing.hasText()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean hasHeader() {
        // Unlike getHeader, this never creates the header.
        return (mHeader != null) && !mHeader.isEmpty();
    }

    public Elements getHeader() {
        if (mHeader == null) {
            mHeader = new Elements();
        }

        return mHeader;
    }
}
