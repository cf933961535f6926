/*
 * Parses a verse string such as "12b-14" into a start and an optional end, each kept as text, as a
 * leading number and as a one-letter segment, then answers containment and overlap questions
 * between ranges. The constructor trims the input and passes it to the parser, which turns
 * en-dashes into hyphens and converts digits to the default numeral system before one regex match.
 * Comparisons order by the leading number first and use segment letters only when the numbers tie.
 * A single verse acts as a range whose end equals its start, through getTo and getToAsInt.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A verse range.
 *
 */
public class VerseRange {
    private String mFrom;
    private int mFromInt;
    private String mFromSegment;
    private String mTo;
    private int mToInt;
    private String mToSegment;
    private String mSeparator;

    public VerseRange(String verseRange) {
        verseRange = (StringUtils.isNotBlank(verseRange)) ? verseRange.trim() : "";
        parseVerseRangeString(verseRange);
    }

    /**
     * Returns true if the specified verse string contains part of a verse range.
     *
     * @param verseRange The verse string to check.
     * @return True if it contains a verse range, false otherwise.
     */
    public static boolean isVerseRange(String verseRange) {
        // Only the hyphen is checked, so a comma-joined string such as "3,5" gives false here even
        // though the parser accepts a comma separator.
        return (verseRange != null) && verseRange.contains("-");
    }

    public String getFrom() {
        return mFrom;
    }

    public int getFromAsInt() {
        return mFromInt;
    }

    public void setFrom(String value) {
        mFrom = value;
        mFromInt = StringUtils.getFirstDigitsAsInt(mFrom); // don't include any alpha characters
    }

    public String getFromSegment() {
        return mFromSegment;
    }

    public boolean hasFromSegment() {
        return StringUtils.isNotBlank(mFromSegment);
    }

    public String getTo() {
        // Falls back to the start, so for a single verse "4" both ends read "4" and range logic
        // needs no special case.
        return StringUtils.isNotBlank(mTo) ? mTo : mFrom;
    }

    public int getToAsInt() {
        return StringUtils.isNotBlank(mTo) ? mToInt : mFromInt;
    }

    public void setTo(String value) {
        mTo = value;
        mToInt = StringUtils.getFirstDigitsAsInt(mTo); // don't include any alpha characters
    }

    public String getToSegment() {
        return mToSegment;
    }

    public boolean hasToSegment() {
        return StringUtils.isNotBlank(mToSegment);
    }

    public String getSeparator() {
        return mSeparator;
    }

    /**
     * Group 4 is set for either separator, so a parsed "3,5" counts as a range just as "3-5" does.
     */
    public boolean isRange() {
        return StringUtils.isNotBlank(mTo);
    }

    private void parseVerseRangeString(String input) {
        if (StringUtils.isNotBlank(input)) {
            String inputToUse = input;
            inputToUse = inputToUse.replace("\u2013", "-"); // convert en-dash to hyphen
            inputToUse = NumeralUtils.convertDigitsInStringToDefaultNumeralSystem(inputToUse);

            // Trace for "12b-14": group 1 is "12b", group 2 is "b", group 3 is "-", group 4 is
            // "14", group 5 is empty. For "7" the optional part does not match, so groups 3 to 5
            // are null. An optional right-to-left mark may sit before the separator.
            final String VERSE_RANGE_PATTERN = "(\\d+(\\w?))(?:\\u200F?([\\-,])(\\d+(\\w?)))?"; // look for a 1+ digits followed by 0 or 1 letter, then optionally a hyphen or comma and another grouping of 1+ digits followed by 0 or 1 letter
            Pattern pattern = Pattern.compile(VERSE_RANGE_PATTERN);
            Matcher matcher = pattern.matcher(inputToUse);

            // find takes the first match anywhere in the text, so leading text is skipped; with no
            // match, every string field stays null.
            if (matcher.find()) {
                setFrom(matcher.group(1));
                mFromSegment = matcher.group(2);
                mSeparator = matcher.group(3);
                setTo(matcher.group(4));
                mToSegment = matcher.group(5);
            }
        }
    }

    public boolean isInsideOfRange(VerseRange verseRange) {
        boolean result;

        // Two single verses compare by full text, so "3a" matches "3a" but not "3".
        if (!isRange() && !verseRange.isRange()) {
            result = getFrom().equals(verseRange.getFrom());
        } else {
            boolean onOrAfterFromVerse = isOnOrAfterFromVerseOfRange(verseRange);
            boolean onOrBeforeToVerse = isOnOrBeforeToVerseOfRange(verseRange);

            result = onOrAfterFromVerse && onOrBeforeToVerse;
        }

        return result;
    }

    private boolean isOnOrAfterFromVerseOfRange(VerseRange verseRange) {
        boolean onOrAfterFromVerse;

        if (getFromAsInt() > verseRange.getFromAsInt()) {
            onOrAfterFromVerse = true;
        } else if (getFromAsInt() == verseRange.getFromAsInt()) {
            if (getFrom().equals(verseRange.getFrom())) {
                onOrAfterFromVerse = true;
            } else if (hasFromSegment() && verseRange.hasFromSegment()) {
                int comp = mFromSegment.compareTo(verseRange.getFromSegment());
                onOrAfterFromVerse = (comp >= 0);
            } else if (hasFromSegment()) {
                onOrAfterFromVerse = true;
            } else {
                onOrAfterFromVerse = false;
            }
        } else {
            onOrAfterFromVerse = false;
        }

        return onOrAfterFromVerse;
    }

    private boolean isOnOrBeforeToVerseOfRange(VerseRange verseRange) {
        boolean onOrBeforeToVerse;

        if (getToAsInt() < verseRange.getToAsInt()) {
            onOrBeforeToVerse = true;
        } else if (getToAsInt() == verseRange.getToAsInt()) {
            // A single verse has no end segment, so its start segment stands in for the end.
            String toSegment = isRange() ? mToSegment : mFromSegment;
            String otherToSegment = verseRange.isRange() ? verseRange.getToSegment() : verseRange.getFromSegment();
            if (getTo().equals(verseRange.getTo())) {
                onOrBeforeToVerse = true;
            } else if (StringUtils.isNotBlank(toSegment) && StringUtils.isNotBlank(otherToSegment)) {
                int comp = toSegment.compareTo(otherToSegment);
                onOrBeforeToVerse = (comp <= 0);
            } else if (StringUtils.isNotBlank(toSegment)) {
                onOrBeforeToVerse = true;
            } else {
                onOrBeforeToVerse = false;
            }
        } else {
            onOrBeforeToVerse = false;
        }

        return onOrBeforeToVerse;
    }

    public boolean isOverlappingWithRange(VerseRange verseRange) {
        boolean result = this.isInsideOfRange(verseRange) || verseRange.isInsideOfRange(this);

        // The extra checks catch partial overlap. For "3-6" against "5-8", neither range lies
        // inside the other and the start "3" is outside, but the end "6" lies inside.
        if (!result) {
            VerseRange startVerseOfRange = new VerseRange(this.getFrom());
            result = startVerseOfRange.isInsideOfRange(verseRange);
        }

        if (!result) {
            VerseRange endVerseOfRange = new VerseRange(this.getTo());
            result = endVerseOfRange.isInsideOfRange(verseRange);
        }

        return result;
    }

    public boolean containsVerseNumber(int verse) {
        boolean result;

        // An endpoint number matches at once; any other number becomes a single verse checked
        // against this range, so 4 falls inside "3-5".
        if ((verse == getFromAsInt()) || (verse == getToAsInt())) {
            result = true;
        } else {
            VerseRange verseRange = new VerseRange(Integer.toString(verse));
            result = verseRange.isInsideOfRange(this);
        }

        return result;
    }

    public String getAsString() {
        String result = getFrom();

        if (isRange()) {
            // The ends are always joined with a hyphen, so a range parsed from "3,5" renders as
            // "3-5".
            result += "-" + getTo();
        }

        return result;
    }
}
