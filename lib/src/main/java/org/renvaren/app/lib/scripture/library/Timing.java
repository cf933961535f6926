/*
 * Describes one timed span of audio in milliseconds, together with the labels that identify it: a
 * verse, a phrase index, a heading and a word index. Times can be set directly in milliseconds or
 * parsed from seconds strings. The level field chooses which of the identifiers getLabel builds
 * the label from. Helpers compare verse ranges and move a span along the timeline.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Timing {
    public static final String SEGMENT_SEPARATOR = "=";
    private int mStart;
    private int mEnd;
    private String mVerse;
    private String mHeading;
    private TimingLevel mLevel;
    private String mExtraPhraseEndChars;
    private int mWordIndex;
    private String mPhraseIndex;
    private String mText;

    /**
     * The level and text are not set here and stay null. Call setLevel before getLabel, because a
     * switch on a null enum throws NullPointerException.
     */
    public Timing() {
        init();
    }

    /**
     * If the parsed end is less than 10 ms after the start, the span collapses to zero length. For
     * example, start 1000 and end 1005 sets the end to 1000. An end before the start collapses the
     * same way, so hasDuration returns false.
     */
    public Timing(String from, String to) {
        init();
        setStart(from);
        setEnd(to);
        if (mEnd - mStart < 10)
            mEnd = mStart;
    }

    public Timing(Timing timing) {
        copyFrom(timing);
    }

    /**
     * The identifier strings start empty rather than null, so label building concatenates no
     * "null" text.
     */
    private void init() {
        mVerse = "";
        mPhraseIndex = "";
        mWordIndex = 0;
        mExtraPhraseEndChars = "";
        mHeading = "";
    }
    /**
     * Copies every field, including level and text, so the copy labels and times itself the same
     * as the source.
     */
    private void copyFrom(Timing timing) {
        mStart = timing.getStart();
        mEnd = timing.getEnd();
        mVerse = timing.getVerse();
        mLevel = timing.getLevel();
        mPhraseIndex = timing.getPhraseIndex();
        mWordIndex = timing.getWordIndex();
        mExtraPhraseEndChars = timing.getExtraPhraseEndChars();
        mHeading = timing.getHeading();
        mText = timing.getText();
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int milliseconds) {
        mStart = milliseconds;
    }

    public void setStart(String seconds) {
        mStart = StringUtils.getMillisecondsFromSecondsString(seconds);
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int milliseconds) {
        mEnd = milliseconds;
    }

    public void setEnd(String seconds) {
        mEnd = StringUtils.getMillisecondsFromSecondsString(seconds);
    }

    /**
     * Can be negative when the ends are set separately in the wrong order. Only the string
     * constructor clamps them.
     */
    public int getDuration() {
        return getEnd() - getStart();
    }
    public boolean hasDuration() {
        return getDuration() > 0;
    }

    /**
     * At phrase level, verse "3" with phrase "a" gives "3a". A word index of 2 then makes it
     * "3a_2". Levels not handled, such as NONE, give an empty base label.
     */
    public String getLabel() {
        String label;
        switch (mLevel) {
            case PHRASE_LEVEL:
                label = buildLabel(mVerse, mPhraseIndex);
                break;
            case VERSE_LEVEL:
                label = mVerse;
                break;
            case HEADING_LEVEL:
                label = mHeading;
                break;
            default:
                label = "";
        }
        if (hasWordIndex())
            label = label + "_" + mWordIndex;
        return label;
    }

    /**
     * The "=" goes in only when the verse is not blank and does not end in a digit. Verse "3" with
     * phrase "a" gives "3a", but verse "3a" with phrase "b" gives "3a=b", which keeps the two
     * parts distinct.
     */
    public static String buildLabel(String verse, String phraseIndex) {
        String label;
        if (StringUtils.isBlank(verse) || StringUtils.endsWithDigit(verse))
            label = verse + phraseIndex;
        else
            label = verse + SEGMENT_SEPARATOR + phraseIndex;
        return label;
    }

    public TimingLevel getLevel() {
        return mLevel;
    }

    public void setLevel(TimingLevel level) {
        mLevel = level;
    }

    public String getExtraPhraseEndChars() {
        return mExtraPhraseEndChars;
    }

    public void setExtraPhraseEndChars(String extraPhraseEndChars) {
        mExtraPhraseEndChars = extraPhraseEndChars;
    }

    public String getVerse() {
        return mVerse;
    }

    public boolean hasVerse() {
        return StringUtils.isNotBlank(mVerse);
    }

    public void setVerse(String verse) {
        mVerse = verse;
    }

    /**
     * Any hyphen in the verse counts as a range, for example "3-5".
     */
    public boolean isVerseRange() {
        return ((mVerse != null) && mVerse.contains("-"));
    }
    public VerseRange getVerseRange() {
        return new VerseRange(mVerse);
    }

    /**
     * For a range such as "3-5", the comparison is numeric on the first and last digit runs. "4"
     * matches, and so does "5-7", because its start 5 lies inside. Without a range, the strings
     * must be exactly equal, so "3" does not match "03".
     */
    public boolean isVerseNumberInVerseRange(String verse) {
        final boolean result;
        if (isVerseRange()) {
            int verseStart = StringUtils.getFirstDigitsAsInt(mVerse);
            int verseEnd = StringUtils.getLastDigitsAsInt(mVerse);
            if (verse.contains("-")) {
                int vStart = StringUtils.getFirstDigitsAsInt(verse);
                int vEnd = StringUtils.getLastDigitsAsInt(verse);
                result = (vStart >= verseStart) && (vStart <= verseEnd) || (vEnd >= verseStart) && (vEnd <= verseEnd);
            }
            else {
                int verseInt = StringUtils.getIntFromString(verse);
                result = (verseInt >= verseStart ) && (verseInt <= verseEnd);
            }

        }
        else
            result = mVerse.equals(verse);
        return result;
    }

    /**
     * Storybook timings use the verse field to carry the page number.
     */
    public int getStoryBookPageNumber() {
        return StringUtils.getIntFromString(mVerse);
    }

    public Integer getWordIndex() {
        return mWordIndex;
    }

    public void setWordIndex(int wordIndex) {
        mWordIndex = wordIndex;
    }

    /**
     * Zero means no word index. Only positive indexes are appended to the label.
     */
    public boolean hasWordIndex() {
        return mWordIndex > 0;
    }

    public String getPhraseIndex() {
        return mPhraseIndex;
    }

    public void setPhraseIndex(String phraseIndex) {
        mPhraseIndex = phraseIndex;
    }

    public boolean hasPhraseIndex() {
        return StringUtils.isNotBlank(mPhraseIndex);
    }

    public String getHeading() {
        return mHeading;
    }

    public void setHeading(String heading) {
        mHeading = heading;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public boolean hasText() {
        return StringUtils.isNotBlank(mText);
    }

    /**
     * Moves both ends together, so the duration is unchanged. A negative offset moves the span
     * earlier.
     */
    public void shiftByOffset(int offset) {
        mStart += offset;
        mEnd += offset;
    }
}
