package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Reference
 * 
 * Represents a Bible reference consisting of:
 * 
 *   * Book collection id
 *   * Book id (e.g., "MAT" for the Gospel of Matthew)
 *   * Chapter number (int)
 *   * Verse range (0 to 1 or more range(s))
 */
public class Reference {

  private String mBookCollectionId;
  private String mBookId;
  private int mFromChapter;
  private int mToChapter;
  /**
   * Only holds the end verse of a multi-chapter reference. -1 means none.
   */
  private int mToVerse = -1;
  private List<VerseRange> mVerseRanges;

  // Constructors
  /**
   * Creates a Reference with a book collection id, a book id and a chapter number.
   * 
   * @param bcId Book collection id
   * @param bookId Book id (e.g., "MAT" for the Gospel of Matthew)
   * @param chapterNumber Chapter number (int)
   */
  public Reference(String bcId, String bookId, int chapterNumber) {
    String chapter = Integer.toString(chapterNumber);
    init(bcId, bookId, chapter, null);
  }

  /**
   * Creates a Reference with a book id, a chapter number, and a verse range.
   * @param bookId Book id (e.g., "MAT" for the Gospel of Matthew)
   * @param chapterNumber Chapter number (int)
   * @param verseRange Verse range (e.g., "1-16")
   */
  public Reference(String bookId, int chapterNumber, String verseRange) {

    // This constructor sets no collection id, so it stays null.
    mBookId = bookId;
    mFromChapter = chapterNumber;
    mToChapter = chapterNumber;
    parseVerseRange(verseRange);
  }

  /**
   * Creates a Reference with a book collection id, a book id, a chapter number, and a verse range.
   * 
   * @param bcId Book collection id
   * @param bookId Book id (e.g., "MAT" for the Gospel of Matthew)
   * @param chapterNumber Chapter number (int)
   * @param verseRange Verse range (e.g., "1-16")
   */
  public Reference(String bcId, String bookId, int chapterNumber, String verseRange) {
    String chapter = Integer.toString(chapterNumber);
    init(bcId, bookId, chapter, verseRange);
  }

  /**
   * Creates a Reference with a book collection id, a book id, a chapter number, and a verse range.
   * 
   * @param bcId Book collection id
   * @param bookId Book id (e.g., "MAT" for the Gospel of Matthew)
   * @param chapter Chapter number (String)
   * @param verseRange Verse range (e.g., "1-16")
   */
  public Reference(String bcId, String bookId, String chapter, String verseRange) {
    init(bcId, bookId, chapter, verseRange);
  }

  /**
   * Creates a Reference with a book id, a chapter number, and a verse range.
   * @param bookId Book id (e.g., "MAT" for the Gospel of Matthew)
   * @param chapter Chapter number (String)
   * @param verseRange Verse range (e.g., "1-16")
   */
  public Reference(String bookId, String chapter, String verseRange) {
    init(null, bookId, chapter, verseRange);
  }

  // Private functions
  private void init(String bcId, String book, String chapter, String verseRange) {

    mBookCollectionId = bcId;
    mBookId = book;
    // A blank chapter is stored as -1, which the output methods treat as "no chapter".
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
   * Parses a Bible reference as a String.
   * 
   * Supports references such as:
   * 
   * AB.MAT.1
   * AB.MAT.1.2
   * AB.MAT.1.2-3
   * AB.MAT.1:2
   * AB.MAT.1.2-1.4
   * AB.MAT.1:2-3
   * AB.MAT.1:2-1.4
   * AB.MAT.1:2-3:4
   * AB/MAT 1:2
   * AB|MAT.1:2-3:4
   * MAT.1:2-3:4
   * 
   * @param reference Bible reference as a string
   */
  public Reference(String reference) {
    // For blank input nothing is set, so the ids stay null, both chapters stay 0 and there are no
    // verse ranges.
    if (StringUtils.isNotBlank(reference)) {
      String refToParse;
      // A '|' separator takes priority over '/', and only the first occurrence splits off the
      // collection id. Everything after it, possibly empty, is parsed as book, chapter and verses.
      if (reference.contains("|")) {
        int chPos = reference.indexOf('|');
        mBookCollectionId = reference.substring(0, chPos);
        refToParse = (reference.length() > chPos + 1) ? reference.substring(chPos + 1) : "";
      }
      else {
        if (reference.contains("/")) {
          int chPos = reference.indexOf('/');
          mBookCollectionId = reference.substring(0, chPos);
          refToParse = (reference.length() > chPos + 1) ? reference.substring(chPos + 1) : "";
        }
        else {
          mBookCollectionId = "";
          refToParse = reference;
          List<String> components = StringUtils.split(reference, '.');
          // Without '|' or '/', a leading collection id is recognised only when there are at least
          // three dot-separated parts and both of the first two contain Roman letters. For
          // example, "AB.MAT.1" gives collection "AB", but "MAT.1.2" is parsed whole because "1"
          // has no letters.
          if (components.size() > 2) {
            if (StringUtils.containsRomanScriptLetter(components.get(0))) {
              if (StringUtils.containsRomanScriptLetter(components.get(1))) {
                // Assume 2nd component is a 3-letter book id like MAT, TIT, etc.
                int chPos = reference.indexOf('.');
                mBookCollectionId = reference.substring(0, chPos);
                refToParse = reference.substring(chPos + 1);
              }
            }
          }
        }
      }
      // Replace url-escaped space with period and replace other period/colon-space combinations with period; change other weird hyphens with reugular
      String ref = refToParse.replace("%20", ".");
      // Colons and spaces become periods so the pattern below only has to handle '.' between
      // chapter and verse. For example, "MAT 1:2" becomes "MAT.1.2".
      ref = ref.replace(":", ".");
      ref = ref.replace(" ", ".");
      ref = ref.replace("–", "-"); // En dash
      ref = ref.replace("—", "-"); // Em dash
      ref = ref.replace("‑", "-"); // Non-breaking hyphen

      // Use RegEx to parse reference into book code, chapter number and verse reference
      // AB.MAT.1.2-3
      Pattern pattern =
          Pattern.compile("(\\w+)(?:\\.(\\d+)(?:\\.(\\d+))?(?:-(\\d+)(?:\\.(\\d+))?)?)?");
      // find() is used rather than matches(), so text after the longest matching prefix is
      // ignored. Group 1 is the book, 2 the start chapter, 3 the start verse, 4 the end chapter or
      // verse, and 5 the end verse.
      Matcher m = pattern.matcher(ref);

      if (m.find()) {
        final String bookId = m.group(1);
        final String startChapter = m.group(2);

        mBookId = bookId;
        mFromChapter = -1;
        mToChapter = -1;
        if (StringUtils.isPositiveInteger(startChapter)) {
          mFromChapter = StringUtils.getIntFromString(startChapter);
          mToChapter = mFromChapter;

          final String startVerse = m.group(3);
          final String endChapterOrVerse = m.group(4);
          final String endVerse = m.group(5);

          // With no start verse and no end verse, the number after the hyphen is an end chapter
          // ("1-3" covers chapters 1 to 3). After a start verse with no end verse, it is an end
          // verse in the same chapter ("1.2-3").
          if (StringUtils.isPositiveInteger(endChapterOrVerse)) {
            if (StringUtils.isNotBlank(startVerse)) {
              // 4 components and startVerse => definitely a range like 1.2-1.4
              setFromVerse(startVerse);

              // mToVerse is only read when the to-chapter is greater than the from-chapter.
              // Otherwise the end verse comes from the first verse range.
              if (StringUtils.isPositiveInteger(endVerse)) {
                // endChapterOrVerse and endVerse exist (as well as startChapter and startVerse)
                // This should be OK like 1.2-3.4
                mToChapter = StringUtils.getIntFromString(endChapterOrVerse); // endChapterOrVerse
                                                                              // should be the chap
                setToVerse(endVerse);
              }
              else {
                // Likely an intentional range reference like '1.2-3'
                setToVerse(endChapterOrVerse);
              }
            }
            else {
              if (StringUtils.isPositiveInteger(endVerse)) {
                // endChap and endVerse exist
                mToChapter = StringUtils.getIntFromString(endChapterOrVerse);
                mToVerse = StringUtils.getIntFromString(endVerse);
              }
              else {
                // endVerse doesn't exist, so parse it as a chapter range
                mToChapter = StringUtils.getIntFromString(endChapterOrVerse); // endChapterOrVerse
                                                                              // should be the end
                                                                              // chapter
              }
            }
          }
          else {
            // No end chapter or verse, so only the start verse matters
            if (StringUtils.isPositiveInteger(startVerse)) {
              setFromVerse(startVerse);
            }
          }
        }
      }
      else {
        // With no match, the book is blank and both chapters are -1. The collection id set above
        // is kept.
        mBookId = "";
        mFromChapter = -1;
        mToChapter = -1;
       }
    }
  }

  /**
   * Indicates whether this reference is the same as the one provided.
   * 
   * @param obj Another Reference object
   * @return Whether this reference is the same as the one provided.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Reference) {
      Reference ref = (Reference) obj;
      // Null and blank ids compare as equal. The chapters and the first range's verses are
      // compared.
      String bcId1 = hasBookCollectionId() ? getBookCollectionId() : "";
      String bcId2 = ref.hasBookCollectionId() ? ref.getBookCollectionId() : "";
      String bookId1 = hasBookId() ? getBookId() : "";
      String bookId2 = ref.hasBookId() ? ref.getBookId() : "";
      if (bcId1.equals(bcId2) && bookId1.equals(bookId2) &&
          ref.getChapterNumber() == getChapterNumber() && ref.getToChapter() == getToChapter() &&
          ref.getFromVerse() == getFromVerse() &&
          ref.getToVerse() == getToVerse()) {
        result = true;
      }
    }
    return result;
  }

  private void parseChapterRange(String chapterRange) {
    if (StringUtils.isNotBlank(chapterRange)) {
      String range = chapterRange.replace("–", "-");
      // Keep only digits and hyphens
      range = StringUtils.stripAllExceptDigitsAndHyphens(range);
      int hyphenPos = range.indexOf("-");
      if (hyphenPos > 0) {
        mFromChapter = NumeralUtils.getIntFromNumberString(range.substring(0, hyphenPos));
        mToChapter = NumeralUtils.getIntFromNumberString(range.substring(hyphenPos + 1));
      } else {
        mFromChapter = NumeralUtils.getIntFromNumberString(range);
        mToChapter = mFromChapter;
      }
    } else {
      mFromChapter = -1;
      mToChapter = -1;
    }
  }

  private void parseVerseRange(String verseRange) {
    // Clearing first means each call replaces all earlier ranges instead of appending to them.
    getVerseRanges().clear();
    if (StringUtils.isNotBlank(verseRange)) {
      // Each comma-separated part becomes one VerseRange, in input order. For example, "1-3,5"
      // gives two ranges.
      List<String> ranges = StringUtils.split(verseRange, ',');
      for (String range : ranges) {
        VerseRange vRange = new VerseRange(range);
        getVerseRanges().add(vRange);
      }
    }
  }

  // Public accessors
  public String getBookCollectionId() {
    return mBookCollectionId;
  }
  public boolean hasBookCollectionId() {
    return (StringUtils.isNotBlank(mBookCollectionId));
  }
  public void setBookCollectionId(String bookCollectionId) {
    mBookCollectionId = bookCollectionId;
  }

  public String getBookId() {
    return mBookId;
  }
  public boolean hasBookId() {
    return (StringUtils.isNotBlank(mBookId));
  }
  public void setBookId(String bookId) {
    mBookId = bookId;
  }

  public int getChapterNumber() {
    return mFromChapter;
  }
  public void setFromChapter(int chapterNumber) {
    mFromChapter = chapterNumber;
  }

  public String getChapterNumberAsString() {
    return Integer.toString(getChapterNumber());
  }

  public int getToChapter() {
    return mToChapter;
  }
  public void setToChapter(int chapterNumber) {
    mToChapter = chapterNumber;
  }
  public void setToChapter(String chapterNumber) {
    mToChapter = StringUtils.getIntFromString(chapterNumber);
  }

  public boolean isMultipleChapters() {
    return mToChapter > mFromChapter;
  }

  public int getChapterCount() {
    // For example, chapters 3 to 5 give 3. A single chapter gives 1, including the -1/-1 "no
    // chapter" case.
    return mToChapter - mFromChapter + 1;
  }

  public String getVerseRange() {
    String ref = "";
    // Across chapters, only the start verse is reported, because the end verse is held in mToVerse
    // and not in the ranges.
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

  public boolean hasVerse() {
    return (mVerseRanges != null && !mVerseRanges.isEmpty());
  }

  /**
   * Produces the dotted form the string constructor parses. For example, collection "AB", MAT
   * chapters 1 to 3, verses 2 and 4 give "AB|MAT.1.2-3.4". Nothing is produced without a book id.
   */
  public String getUsfmReferenceString() {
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
        // A negative chapter is omitted rather than written as "-1".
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

  public String getDisplayStringInEnglish() {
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

  public void setVerseRange(String verseRange) {
    parseVerseRange(verseRange);
  }

  /**
   * Created lazily, so mVerseRanges may be null until first use. Readers that must not allocate
   * check for null themselves.
   */
  private List<VerseRange> getVerseRanges() {
    if (mVerseRanges == null) {
      mVerseRanges = new ArrayList<VerseRange>();
    }
    return mVerseRanges;
  }

  private VerseRange getFirstVerseRange() {
    return (mVerseRanges != null && !mVerseRanges.isEmpty()) ? mVerseRanges.get(0) : null;
  }

  private VerseRange getLastVerseRange() {
    return (mVerseRanges != null && !mVerseRanges.isEmpty()) ? mVerseRanges.get(mVerseRanges.size() - 1) : null;
  }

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
    return (getVerseRanges().size() > 1);
  }

  public boolean hasChapterRange() {
    return (mToChapter > mFromChapter);
  }

  public boolean containsChapter(int chapterNumber) {
    if (hasChapterRange()) {
      return (chapterNumber >= mFromChapter && chapterNumber <= mToChapter);
    } else {
      return (chapterNumber == mFromChapter);
    }
  }

  public int getFromVerse() {
    VerseRange firstRange = getFirstVerseRange();
    return (firstRange != null) ? firstRange.getFromAsInt() : -1;
  }

  /**
   * Replaces the start of the first range, or adds a new one-verse range if there is none. Later
   * ranges are left alone.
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

  public int getToVerse() {
    if (hasChapterRange()) {
      return mToVerse;
    } else {
      VerseRange firstRange = getFirstVerseRange();
      return (firstRange != null) ? firstRange.getToAsInt() : -1;
    }
  }

  /**
   * Which field is written depends on whether a chapter range is already set, so the to-chapter
   * must be set before this is called.
   */
  public void setToVerse(String verse) {
    if (hasChapterRange()) {
      mToVerse = StringUtils.parseToInt(verse, 0);
    } else {
      VerseRange firstRange = getFirstVerseRange();
      if (firstRange != null) {
        firstRange.setTo(verse);
      } else {
        // The new range has a blank start, so it may hold an end verse with no start verse.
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
   * A verse 0 counts as a start verse here, but hasToVerse requires an end verse above 0.
   */
  public boolean hasFromVerse() {
    VerseRange firstRange = getFirstVerseRange();
    return (firstRange != null && firstRange.getFromAsInt() > -1);
  }

  public boolean hasToVerse() {
    if (hasChapterRange()) {
      return (mToVerse > 0);
    } else {
      VerseRange firstRange = getFirstVerseRange();
      return (firstRange != null && firstRange.getToAsInt() > 0);
    }
  }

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
   * Orders by book sort index, then from-chapter, then start verse. When either side lacks a start
   * verse, the references compare equal once book and chapter match. The to-chapter and end verses
   * are never compared.
   */
  public int compareTo(Reference reference) {
    int bookIndex1 = BookCodes.getSortIndexFromBookCode(getBookId());
    int bookIndex2 = BookCodes.getSortIndexFromBookCode(reference.getBookId());
    int result = Integer.compare(bookIndex1, bookIndex2);
    if (result == 0) {
      result = Integer.compare(getChapterNumber(), reference.getChapterNumber());
    }
    if (result == 0) {
      if (hasFromVerse() && reference.hasFromVerse()) {
        result = Integer.compare(getFromVerse(), reference.getFromVerse());
      }
    }
    return result;
  }
}
