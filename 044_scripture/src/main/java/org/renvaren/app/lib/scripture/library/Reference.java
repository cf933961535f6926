/*
 * Parses and holds a scripture reference: an optional book collection id, a book id, a start and
 * end chapter, and a list of verse ranges. It writes the reference back as a dotted machine string
 * or as an English display string. Constructors take the parts separately, or take one combined
 * string that a regular expression splits. Verse text is split on commas into VerseRange entries,
 * and the first entry gives the start verse. That entry also gives the end verse, unless the
 * reference spans chapters, in which case a separate end-verse field holds it.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class represents a scripture reference, including book, chapter, and verse.
 */
public class Reference {
    private String mBookCollectionId;
    private String mBookId;
    /**
     * Start chapter, or -1 when none was given; the combined-string constructor leaves it 0 for a
     * blank string or a missing chapter.
     */
    private int mFromChapter;
    /**
     * End chapter; it equals the start for a single chapter, and only a larger value makes the
     * reference a chapter span.
     */
    private int mToChapter;
    /**
     * End verse for chapter spans only, such as the 2 in JHN.3.16-4.2; single-chapter references
     * keep their end verse in the first VerseRange instead.
     */
    private int mToVerse = -1;
    /**
     * One entry per comma-separated part of the verse text; getVerseRanges creates it lazily, so
     * null and empty both mean no verse.
     */
    private List<VerseRange> mVerseRanges;

    /**
     * The chapter is stored as given, so -1 is not substituted here, and the collection id stays
     * null.
     */
    public Reference(String bookId, int chapter, String verseRange) {
        mBookId = bookId;
        mFromChapter = chapter;
        mToChapter = mFromChapter;
        parseVerseRange(verseRange);
    }

    /**
     * No verse text is passed, so the verse list ends up empty.
     */
    public Reference(String bcId, String bookId, int chapterNumber) {
        String chapter = Integer.toString(chapterNumber);
        init(bcId, bookId, chapter, null);
    }

    public Reference(String bcId, String bookId, String chapter, String verseRange) {
        init(bcId, bookId, chapter, verseRange);
    }

    public Reference(String bcId, String bookId, int chapterNumber, String verseRange) {
        String chapter = Integer.toString(chapterNumber);
        init(bcId, bookId, chapter, verseRange);
    }

    public Reference(String bookId, String chapter, String verseRange) {
        init(null, bookId, chapter, verseRange);
    }

    /**
     * The chapter number comes from StringUtils.getFirstDigitsAsInt on the chapter text, and a
     * blank chapter sets both chapter fields to -1; start and end chapter are always equal after
     * this method.
     */
    private void init(String bcId, String book, String chapter, String verseRange) {
        mBookCollectionId = bcId;
        mBookId = book;
        if (StringUtils.isNotBlank(chapter)) {
            mFromChapter = StringUtils.getFirstDigitsAsInt(chapter);
            mToChapter = mFromChapter;
        } else {
            mFromChapter = -1;
            mToChapter = -1;
        }
        parseVerseRange(verseRange);
    }

    /**
     * The collection id is the text before the first '|', else before the first '/'. Failing both,
     * a dotted string with more than two parts whose first two parts contain Roman letters gives
     * up its first part: COL.JHN.3.16 yields collection COL, while JHN.3.16 has none because 3 has
     * no letter. A blank string sets nothing.
     */
    public Reference(String reference) {
        if (StringUtils.isNotBlank(reference)) {
            int chPos;
            String refToParse;
            if (reference.contains("|")) {
                chPos = reference.indexOf('|');
                mBookCollectionId = reference.substring(0, chPos);
                // A separator at the very end leaves an empty remainder instead of failing in
                // substring.
                refToParse = reference.length() > chPos+1 ? reference.substring(chPos + 1) : "";
            } else if (reference.contains("/")) {
                chPos = reference.indexOf('/');
                mBookCollectionId = reference.substring(0, chPos);
                refToParse = reference.length() > chPos+1 ? reference.substring(chPos + 1) : "";
            } else {
                mBookCollectionId = "";
                refToParse = reference;
                List<String> components = StringUtils.split(reference, '.');
                if (components.size() > 2 && StringUtils.containsRomanScriptLetter(components.get(0)) && StringUtils.containsRomanScriptLetter(components.get(1))) {
                    chPos = reference.indexOf('.');
                    mBookCollectionId = reference.substring(0, chPos);
                    refToParse = reference.substring(chPos + 1);
                }
            }

            // Turns %20, colons and spaces into dots and both dash forms into a plain hyphen, so
            // JHN 3:16-18 reaches the pattern as JHN.3.16-18.
            String ref = refToParse.replace("%20", ".");
            ref = ref.replace(":", ".");
            ref = ref.replace(" ", ".");
            ref = ref.replace("\u2013", "-");
            ref = ref.replace("\u2011", "-");

            // Groups are book, start chapter, start verse, the number after the hyphen, and a
            // verse after that number; group 4 is an end chapter when group 5 is present or group
            // 3 is absent, otherwise an end verse.
            Pattern pattern = Pattern.compile("(\\w+)(?:\\.(\\d+)(?:\\.(\\d+))?(?:-(\\d+)(?:\\.(\\d+))?)?)?");
            Matcher m = pattern.matcher(ref);
            if (m.find()) {
                String bookId = m.group(1);
                String startChapter = m.group(2);
                mBookId = bookId;
                if (StringUtils.isPositiveInteger(startChapter)) {
                    mFromChapter = StringUtils.getIntFromString(startChapter);
                    mToChapter = mFromChapter;

                    String startVerse = m.group(3);
                    String endChapterOrVerse = m.group(4);
                    String endVerse = m.group(5);

                    // JHN.3.16-4.2 sets verse 16, end chapter 4 and end verse 2; JHN.3.16-18 sets
                    // verses 16 to 18 within chapter 3.
                    if (StringUtils.isPositiveInteger(endChapterOrVerse)) {
                        if (StringUtils.isNotBlank(startVerse)) {
                            setFromVerse(startVerse);
                            if (StringUtils.isPositiveInteger(endVerse)) {
                                mToChapter = StringUtils.getIntFromString(endChapterOrVerse);
                                mToVerse = StringUtils.getIntFromString(endVerse);
                            } else {
                                // The end chapter still equals the start here, so setToVerse
                                // writes into the first VerseRange rather than the end-verse
                                // field.
                                setToVerse(endChapterOrVerse);
                            }
                        } else if (StringUtils.isPositiveInteger(endVerse)) {
                            mToChapter = StringUtils.getIntFromString(endChapterOrVerse);
                            mToVerse = StringUtils.getIntFromString(endVerse);
                        } else {
                            // JHN.3-5 is a plain chapter span from 3 to 5.
                            mToChapter = StringUtils.getIntFromString(endChapterOrVerse);
                        }
                    } else if (StringUtils.isPositiveInteger(startVerse)) {
                        setFromVerse(startVerse);
                    }
                }
            } else {
                // Nothing matched, so the reference gets an empty book and no chapter.
                mBookId = "";
                mFromChapter = -1;
                mToChapter = -1;
            }
        }
    }

    /**
     * A null or blank collection id or book id compares as empty. Verses are compared only through
     * getFromVerse and getToVerse, so verse-list entries after the first are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Reference) {
            Reference ref = (Reference) obj;
            String bcId1 = hasBookCollectionId() ? getBookCollectionId() : "";
            String bcId2 = ref.hasBookCollectionId() ? ref.getBookCollectionId() : "";
            String bookId1 = hasBookId() ? getBookId() : "";
            String bookId2 = ref.hasBookId() ? ref.getBookId() : "";

            if (bcId1.equals(bcId2) &&
                    bookId1.equals(bookId2) &&
                    ref.getChapterNumber() == getChapterNumber() &&
                    ref.getToChapter() == getToChapter() &&
                    ref.getFromVerse() == getFromVerse() &&
                    ref.getToVerse() == getToVerse()) {
                result = true;
            }
        }

        return result;
    }

    private void parseChapterRange(String chapterRange) {
        if (StringUtils.isNotBlank(chapterRange)) {
            String range = chapterRange.replace("\u2013", "-");
            range = StringUtils.stripAllExceptDigitsAndHyphens(range);
            int hyphenPos = range.indexOf("-");
            if (hyphenPos > 0) {
                mFromChapter = NumeralUtils.getIntFromNumberString(range.substring(0,hyphenPos));
                mToChapter = NumeralUtils.getIntFromNumberString(range.substring(hyphenPos+1));
            } else {
                mFromChapter = NumeralUtils.getIntFromNumberString(range);
                mToChapter = mFromChapter;
            }
        } else {
            mFromChapter = -1;
            mToChapter = -1;
        }
    }

    /**
     * Replaces any earlier entries; a blank string leaves the list empty, and 3-5,8 yields two
     * entries parsed by VerseRange.
     */
    private void parseVerseRange(String verseRange) {
        getVerseRanges().clear();
        if (StringUtils.isNotBlank(verseRange)) {
            List<String> ranges = StringUtils.split(verseRange, ',');
            for (String range : ranges) {
                VerseRange vRange = new VerseRange(range);
                getVerseRanges().add(vRange);
            }
        }
    }

    public String getBookCollectionId() {
        return mBookCollectionId;
    }

    /**
     * Blank counts as absent, so the empty id set by the combined-string constructor is never
     * written out.
     */
    public boolean hasBookCollectionId() {
        return StringUtils.isNotBlank(mBookCollectionId);
    }

    public void setBookCollectionId(String id) {
        mBookCollectionId = id;
    }

    public String getBookId() {
        return mBookId;
    }

    public boolean hasBookId() {
        return StringUtils.isNotBlank(mBookId);
    }

    public void setBookId(String bookId) {
        mBookId = bookId;
    }

    /**
     * Get chapter number.
     *
     * @return the chapter as an integer.
     */
    public int getChapterNumber() {
        return mFromChapter;
    }

    public void setFromChapter(int chapter) {
        mFromChapter = chapter;
    }

    /**
     * Get the chapter number as a string.
     *
     * @return the chapter as a string.
     */
    public String getChapterNumberAsString() {
        return Integer.toString(getChapterNumber());
    }

    public int getToChapter() {
        return mToChapter;
    }

    public void setToChapter(int toChapter) {
        mToChapter = toChapter;
    }

    public void setToChapter(String toChapter) {
        mToChapter = StringUtils.getIntFromString(toChapter);
    }

    public boolean isMultipleChapters() {
        return mToChapter > mFromChapter;
    }

    /**
     * Counts both ends: chapters 3 to 5 give 3, and a single chapter gives 1.
     */
    public int getChapterCount() {
        return mToChapter - mFromChapter + 1;
    }
    /**
     * Get the verse range of this reference if it is a range like "3-5". If it is a single
     * reference, this will return that single verse number, such as "3".
     *
     * @return the verse range as a string.
     */
    public String getVerseRange() {
        // For a chapter span only the start verse is returned, because the end verse lives in
        // mToVerse; otherwise the entries are joined with a comma and a space, as in 3-5, 8.
        String ref = "";

        if (isMultipleChapters()) {
            ref = hasFromVerse() ? Integer.toString(getFromVerse()) : "";
        } else {
            for (VerseRange range : getVerseRanges()) {
                if (StringUtils.isNotBlank(ref)) {
                    ref += ", ";
                }
                ref += range.getAsString();
            }
        }

        return ref;
    }

    /**
     * Return true if the verse reference contains a verse.
     *
     * @return true if the reference has a verse.
     */
    public boolean hasVerse() {
        // True for any entry, even one that setToVerse created with an empty start.
        return (mVerseRanges != null) && (! mVerseRanges.isEmpty());
    }

    /**
     * Return a string in the proper format containing the entire chapter and verse range.
     * @return the reference in machine-readable form.
     */
    public String getUsfmReferenceString() {
        // A span is written as JHN.3.16-4.2, leaving out verses that are not positive; otherwise
        // the output is book, chapter and verse text, such as JHN.3.16-18. A collection id is
        // prefixed with '|', the first separator the combined-string constructor looks for.
        String ref = "";
        if (hasBookId()) {
            ref = mBookId;
            if (hasChapterRange()) {
                ref += "." + mFromChapter;
                int fromVerse = getFromVerse();
                if (fromVerse > 0) {
                    ref += "." + fromVerse;
                }
                ref += "-" + mToChapter;
                int toVerse = getToVerse();
                if (toVerse > 0) {
                    ref += "." + toVerse;
                }
            } else {
                // Chapter 0 is written, and -1 is left out.
                if (mFromChapter >= 0) {
                    ref += "." + mFromChapter;
                }
                if (hasVerse()) {
                    ref += "." + getVerseRange();
                }
            }
            if (hasBookCollectionId()) {
                ref = getBookCollectionId() + "|" + ref;
            }
        }
        return ref;
    }

    /**
     * Get a displayable string which contains the entire chapter and verse range.
     *
     * @return the reference in displayable form in English.
     */
    public String getDisplayStringInEnglish() {
        // Same layout as getUsfmReferenceString, but with the English name from BookCodes, a space
        // before the chapter and colons before verses; the collection id is never included.
        String result = "";
        if (hasBookId()) {
            result = BookCodes.getEnglishBookNameFromBookCode(mBookId);
            if (hasChapterRange()) {
                result += " " + mFromChapter;
                int fromVerse = getFromVerse();
                if (fromVerse > 0) {
                    result += ":" + fromVerse;
                }
                result += "-" + mToChapter;
                int toVerse = getToVerse();
                if (toVerse > 0) {
                    result += ":" + toVerse;
                }
            } else {
                if (mFromChapter >= 0) {
                    result += " " + mFromChapter;
                }
                if (hasVerse()) {
                    result += ":" + getVerseRange();
                }
            }
        }
        return result;
    }

    /**
     * Set the verse range for this reference.
     *
     * @param verseRange is a verse or verse range, such as "3-5" or "3".
     */
    public void setVerseRange(String verseRange) {
        parseVerseRange(verseRange);
    }

    /**
     * Creates the list on demand for writers; readers such as getFirstVerseRange check for null
     * instead, so reading never allocates.
     */
    private List<VerseRange> getVerseRanges() {
        if (mVerseRanges == null) {
            mVerseRanges = new ArrayList<>();
        }
        return mVerseRanges;
    }

    private VerseRange getFirstVerseRange() {
        return (mVerseRanges != null) && (! mVerseRanges.isEmpty()) ? mVerseRanges.get(0) : null;
    }

    private VerseRange getLastVerseRange() {
        return (mVerseRanges != null) && (! mVerseRanges.isEmpty()) ? mVerseRanges.get(mVerseRanges.size()-1) : null;
    }

    /**
     * True if any entry is itself a range by VerseRange.isRange; a chapter span with no verse
     * entries gives false.
     */
    public boolean hasVerseRange() {
        boolean result = false;
        if (mVerseRanges != null) {
            for (VerseRange range : mVerseRanges) {
                if (range.isRange()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasVerseList() {
        return getVerseRanges().size() > 1;
    }

    /**
     * Same test as isMultipleChapters; an end chapter below the start counts as a single chapter.
     */
    public boolean hasChapterRange() {
        return mToChapter > mFromChapter;
    }

    /**
     * For chapters 3 to 5, chapter 4 is contained; a single-chapter reference matches only its
     * start chapter.
     */
    public boolean containsChapter(int chapter) {
        return hasChapterRange() ?
            chapter >= mFromChapter && chapter <= mToChapter :
            chapter == mFromChapter;
    }

    /**
     * Get the first verse as an integer. This will be "3" from either the
     * single verse "3" or from a range "3-5".
     *
     * @return the first verse as an int.
     */
    public int getFromVerse() {
        VerseRange firstRange = getFirstVerseRange();
        return (firstRange != null) ? firstRange.getFromAsInt() : -1;
    }

    /**
     * Changes only the first entry's start, creating that entry from the text when the list is
     * empty.
     */
    public void setFromVerse(String verse) {
        VerseRange firstRange = getFirstVerseRange();
        if (firstRange != null) {
            firstRange.setFrom(verse);
        } else {
            firstRange = new VerseRange(verse);
            getVerseRanges().add(firstRange);
        }
    }

    /**
     * Get the last verse in a range as an integer. For example, it will return 5 from "3-5".
     * It will return -1 if there is no verse.
     *
     * @return the second verse (if it is a range) as an int.
     */
    public int getToVerse() {
        // For a chapter span the value comes from mToVerse, not from the verse list.
        if (hasChapterRange()) {
            return mToVerse;
        } else {
            VerseRange firstRange = getFirstVerseRange();
            return (firstRange != null) ? firstRange.getToAsInt() : -1;
        }
    }

    /**
     * hasChapterRange at call time picks the target, so set the end chapter first for a span. For
     * a span, text that cannot be parsed stores 0, which hasToVerse treats as no end verse;
     * otherwise the first entry gets the end, with a new empty-start entry if none exists.
     */
    public void setToVerse(String verse) {
        if (hasChapterRange()) {
            mToVerse = StringUtils.parseToInt(verse, 0);
        } else {
            VerseRange firstRange = getFirstVerseRange();
            if (firstRange != null) {
                firstRange.setTo(verse);
            } else {
                firstRange = new VerseRange("");
                firstRange.setTo(verse);
                getVerseRanges().add(firstRange);
            }
        }
    }

    public void setToVerse(int verse) {
        setToVerse(Integer.toString(verse));
    }

    /**
     * A start of 0 counts as present here, while hasToVerse needs a value above 0.
     */
    public boolean hasFromVerse() {
        VerseRange firstRange = getFirstVerseRange();
        return (firstRange != null) && (firstRange.getFromAsInt() > -1);
    }

    public boolean hasToVerse() {
        if (hasChapterRange()) {
            return mToVerse > 0;
        } else {
            VerseRange firstRange = getFirstVerseRange();
            return (firstRange != null) && (firstRange.getToAsInt() > 0);
        }
    }

    /**
     * Checks each comma-separated entry; the mToVerse of a chapter span is not consulted.
     */
    public boolean containsVerse(int verseNumber) {
        boolean result = false;
        if (mVerseRanges != null) {
            for (VerseRange range : mVerseRanges) {
                if (range.containsVerseNumber(verseNumber)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Orders by the BookCodes sort index, then the start chapter, then the start verse only when
     * both have one, so JHN.3 and JHN.3.16 compare equal; end chapters and end verses are ignored.
     */
    public int compareTo(Reference reference) {
        int bookIndex1 = BookCodes.getSortIndexFromBookCode(getBookId());
        int bookIndex2 = BookCodes.getSortIndexFromBookCode(reference.getBookId());
        int result = Integer.compare(bookIndex1, bookIndex2);
        if (result == 0) {
            result = Integer.compare(getChapterNumber(), reference.getChapterNumber());
        }
        if (result == 0 && hasFromVerse() && reference.hasFromVerse()) {
            result = Integer.compare(getFromVerse(), reference.getFromVerse());
        }
        return result;
    }
}
