package org.renvaren.app.lib.scripture.writer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.library.Timings;

/**
 * This class holds information that gets collected during the course of writing something, and which gets used further along in the writing. It's a way to avoid a lot of global variables to hold frequently used
 * state values for the output.
 * 
 */
public class DisplayWriterInfo {

    /**
     * These three are set only by the three-argument constructor and are null otherwise; the
     * has... methods check for that.
     */
    private BookCollection mBookCollection;
    private Book mBook;
    private Chapter mChapter;
    private boolean mInParagraph = false;
    private boolean mInTextSection = false;
    private boolean mInVerse = false;
    private boolean mInCollapsibleBlock = false;
    private boolean mInBlock = false;
    private boolean mContentWritten = false;
    /**
     * Starts true so the first item written gets top spacing.
     */
    private boolean mNeedsTopSpacing = true;
    /**
     * Holds 1 or 2, the two alternating styles.
     */
    private int mAlternatingStyle = 1;
    /**
     * The next index is one past the phrase last written; getCurrentPhraseTimingChar depends on
     * that offset.
     */
    private int mNextPhraseTimingIndex = 0;
    private int mTimingIndexToSearchFrom = 0;
    private boolean mIsVerseByVerseLayout = false;
    private boolean mIsOneVersePerLine = false;
    /**
     * Starts empty so no verse counts as having its annotation links written yet.
     */
    private String mAnnotationLinksWrittenForVerse = "";
    private Timings mTimings;
    private Images mImagesToPlace;
    private Videos mVideosToPlace;
    private List<String> mListLevels;
    private List<Integer> mListNumbering;
    private String mChapterNumberStr = "";
    private ChapterNumberPosition mChapterNumPos;
    private String mCurrentVerseNumber = "";
    private String mPageNumber = "";
    private List<String> mSubHeadings;
    /**
     * These markers can carry over from one text section to the next.
     */
    private String mBufferedParagraphMarkers = ""; // paragraph markers which may be held over between text sections
    private int mParasWithinVerseCount = 0; // how many paragraphs have been written so far within the verse
    /**
     * Starts at NONE until a writer sets a timing level.
     */
    private TimingLevel mCurrentTimingLevel = TimingLevel.NONE; // the current timing level
    private boolean mHasWordLevelTimings; // whether the current chapter has word-level timings
    private String mExtraPhraseEndChars = "";
    private boolean mPlanProgressAlreadyWritten = false;
    private String mContent;

    /**
     * Instantiate object to hold the display writer state
     */
    public DisplayWriterInfo() {
        // The lists are created here, so their getters never return null.
        initialize();
    }

    /**
     * Saves the current book collection info and instantiate the object to hold the display writer state
     * 
     * @param bc Book collection being used for this writer
     * @param book Current book being written
     * @param chapter Current chapter being written
     */
    public DisplayWriterInfo(BookCollection bc, Book book, Chapter chapter) {
        mBookCollection = bc;
        mBook = book;
        mChapter = chapter;
        initialize();
    }

    private void initialize() {
        mListLevels = new ArrayList<String>();
        mListNumbering = new ArrayList<Integer>();
        // The subheadings list is created empty; callers add to it through getSubHeadings.
        mSubHeadings = new ArrayList<String>();
    }

    /**
     * Gets the book collection being used for the writer
     * 
     * @return BookCollection object
     */
    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    /**
     * Gets whether the current writer info object specifies a book collection.
     * 
     * @return true/false
     */
    public boolean hasBookCollection() {
        return (mBookCollection != null);
    }

    /**
     * Gets the current book being written
     * 
     * @return Book object
     */
    public Book getBook() {
        return mBook;
    }

    /**
     * Gets the currently being written chapter object
     * 
     * @return Chapter object
     */
    public Chapter getChapter() {
        return mChapter;
    }

    /**
     * Gets whether the current writer info object specifies a chapter
     * 
     * @return true/false
     */
    public boolean hasChapter() {
        return (mChapter != null);
    }

    /**
     * Gets whether the current chapter being written is an introduction
     * 
     * @return true/false
     */
    public boolean isIntroduction() {
        // Returns false when there is no chapter instead of failing.
        return (mChapter != null && mChapter.isIntroduction());
    }

    /**
     * Gets whether we're within a block of text.
     * 
     * @return true/false
     */
    public boolean isInBlock() {
        return mInBlock;
    }

    /**
     * Sets the info whether the writer is within a block of text.
     * 
     * @param value true/false
     */
    public void setInBlock(boolean value) {
        mInBlock = value;
    }

    /**
     * Gets whether we are in the paragraph section.
     * 
     * @return true/false
     */
    public boolean isInParagraph() {
        return mInParagraph;
    }

    /**
     * Sets whether we are inside the paragraph section.
     * 
     * @param value true/false
     */
    public void setInParagraph(boolean value) {
        mInParagraph = value;
    }

    /**
     * Gets whether we are in the text section
     * 
     * @return true/false
     */
    public boolean isInTextSection() {
        return mInTextSection;
    }

    /**
     * Sets whether we are inside the text section
     * 
     * @param value
     */
    public void setInTextSection(boolean value) {
        mInTextSection = value;
    }

    /**
     * Gets whether we are in a verse.
     * 
     * @return true/false
     */
    public boolean isInVerse() {
        return mInVerse;
    }

    /**
     * Sets whether we are in a verse.
     * 
     * @param value true/false
     */
    public void setInVerse(boolean value) {
        mInVerse = value;
    }

    /**
     * Gets whether we are in a section that other writers are using to collapse text.
     * 
     * @return true/false
     */
    public boolean isInCollapsibleBlock() {
        return mInCollapsibleBlock;
    }

    /**
     * Sets whether we are in a section that other writers are using to collapse text.
     * 
     * @param value true/false
     */
    public void setInCollapsibleBlock(boolean value) {
        mInCollapsibleBlock = value;
    }

    /**
     * Gets whether the writer has already written text after the chapter number
     * 
     * @return true/false
     */
    public boolean isContentWrittenAlreadyAfterChapterNumber() {
        return mContentWritten;
    }

    /**
     * Sets whether text has been now written after the chapter number
     * 
     * @param value true/false
     */
    public void setContentWrittenAlreadyAfterChapterNumber(boolean value) {
        mContentWritten = value;
    }

    /**
     * Gets whether the writer is using even or odd alternating styles, 1 or 2
     * 
     * @return int 1 or 2
     */
    public int getAlternatingStyle() {
        return mAlternatingStyle;
    }

    /**
     * Sets a style alternator
     * 
     * @param value int 1 or 2
     */
    public void setAlternatingStyle(int value) {
        mAlternatingStyle = value;
    }

    /**
     * Gets whether using a layout with each verse on its own line followed by the translated line.
     * 
     * @return true/false
     */
    public boolean isVerseByVerseLayout() {
        return mIsVerseByVerseLayout;
    }

    /**
     * sets whether the text is being put in a layout with each verse on its own line followed by the translated line.
     * 
     * @param verseByVerseLayout true/false
     */
    public void setVerseByVerseLayout(boolean verseByVerseLayout) {
        this.mIsVerseByVerseLayout = verseByVerseLayout;
    }

    /**
     * Gets whether each verse is placed on its own line below the previous verse.
     * 
     * @return true/false
     */
    public boolean isOneVersePerLine() {
        return mIsOneVersePerLine;
    }

    /**
     * Sets whether each verse is placed on its own line below the previous verse.
     * 
     * @param oneVersePerLine true/false
     */
    public void setOneVersePerLine(boolean oneVersePerLine) {
        this.mIsOneVersePerLine = oneVersePerLine;
    }

    /**
     * Gets the current index for the next phrase when searching through a sorted array of phrase timings
     * 
     * @return int index
     */
    public int getNextPhraseTimingIndex() {
        return mNextPhraseTimingIndex;
    }

    /**
     * Sets the current index for searching the phrase timings
     * 
     * @param value int index
     */
    public void setNextPhraseTimingIndex(int value) {
        mNextPhraseTimingIndex = value;
    }

    /**
     * Increment the next phrase timing index one notch
     */
    public void incNextPhraseTimingIndex() {
        // Only getNextPhraseTimingChar and callers of this method move the index forward; nothing
        // here stops it from running past the end of the timings.
        mNextPhraseTimingIndex++;
    }

    /**
     * Get the timing index to try searching from with a phrase
     * 
     * @return int index
     */
    public int getTimingIndexToSearchFrom() {
        return mTimingIndexToSearchFrom;
    }

    /**
     * Set the index to search from within a phrase for finding a matching word
     * 
     * @param value
     */
    public void setTimingIndexToSearchFrom(int value) {
        mTimingIndexToSearchFrom = value;
    }

    /**
     * Gets the timings for the chapter being written
     * 
     * @return Timings object
     */
    public Timings getTimings() {
        return mTimings;
    }

    /**
     * Get whether the timings object has any timings in it.
     * 
     * @return true/false
     */
    public boolean hasTimings() {
        // Null and empty timings are both treated as having no timings.
        return (mTimings != null && !mTimings.isEmpty());
    }

    /**
     * Sets the timings for the chapter being written
     * 
     * @param timings Timings object
     */
    public void setTimings(Timings timings) {
        mTimings = timings;
    }

    /**
     * Get the list of images that need to be placed while writing a chapter
     * 
     * @return List{Image}
     */
    public Images getImagesToPlace() {
        return mImagesToPlace;
    }

    /**
     * Set the list of images that need to be placed while writing a chapter
     * 
     * @param images List{Image}
     */
    public void setImagesToPlace(Images images) {
        mImagesToPlace = images;
    }

    /**
     * Get whether there were images to place for this chapter
     * 
     * @return true/false
     */
    public boolean hasImagesToPlace() {
        // Null and an empty list both count as having nothing to place.
        return (mImagesToPlace != null && !mImagesToPlace.isEmpty());
    }

    /**
     * Get the list of videos that need to be placed while writing a chapter
     * 
     * @return List{Video}
     */
    public Videos getVideosToPlace() {
        return mVideosToPlace;
    }

    /**
     * Set the list of videos that need to be placed while writing a chapter
     * 
     * @param videos List{Video}
     */
    public void setVideosToPlace(Videos videos) {
        mVideosToPlace = videos;
    }

    /**
     * Get whether there were videos to place for this chapter
     * 
     * @return true/false
     */
    public boolean hasVideosToPlace() {
        // Null and an empty list both count as having nothing to place.
        return (mVideosToPlace != null && !mVideosToPlace.isEmpty());
    }

    /**
     * Gets the verse number for which the annotation links were already written.
     * 
     * @return string verse number such as "2" or "2-3"
     */
    public String getAnnotationLinksWrittenForVerse() {
        return mAnnotationLinksWrittenForVerse;
    }

    /**
     * Sets the verse number for which annotation links have been written
     * 
     * @param verseNumber string verse number such as "2" or "2-3"
     */
    public void setAnnotationLinksWrittenForVerse(String verseNumber) {
        mAnnotationLinksWrittenForVerse = verseNumber;
    }

    /**
     * Get the nesting levels for any list writing that is going on
     * 
     * @return list of the list type at each level
     */
    public List<String> getListLevels() {
        // This is the live list, so callers push and pop levels on it directly; it is never null.
        return mListLevels;
    }

    /**
     * Get the current list numbering for any list writing that is going on
     * 
     * @return list of int
     */
    public List<Integer> getListNumbering() {
        // This is the live list and changes through the caller; it is not a copy.
        return mListNumbering;
    }

    /**
     * Get the chapter number that might be being written for published style writers
     * 
     * @return string chapter number
     */
    public String getChapterNumberStr() {
        return mChapterNumberStr;
    }

    /**
     * Gets whether there is a chapter number for this chapter
     * 
     * @return true/false
     */
    public boolean hasChapterNumberStr() {
        // A blank string such as " " counts as having no chapter number.
        return (StringUtils.isNotBlank(mChapterNumberStr));
    }

    /**
     * Saves the chapter number string for placing with published style writing.
     * 
     * @param chapterNumberStr string chapter number
     */
    public void setChapterNumberStr(String chapterNumberStr) {
        mChapterNumberStr = chapterNumberStr;
    }

    /**
     * Gets the position from which the chapter number will be written
     * 
     * @return ChapterNumberPosition object
     */
    public ChapterNumberPosition getChapterNumPos() {
        return mChapterNumPos;
    }

    /**
     * Saves the position from which the chapter number will be written
     * 
     * @param chapterNumPos ChapterNumberPosition object
     */
    public void setChapterNumPos(ChapterNumberPosition chapterNumPos) {
        mChapterNumPos = chapterNumPos;
    }

    /**
     * Gets whether it is necessary to add top spacing before writing the next item for a writer like PDF.
     * 
     * @return true/false
     */
    public boolean needsTopSpacing() {
        return mNeedsTopSpacing;
    }

    /**
     * Saves whether it is necessary to add top spacing before writing the next item for a writer like PDF.
     * 
     * @param value true/false
     */
    public void setNeedsTopSpacing(boolean value) {
        mNeedsTopSpacing = value;
    }

    /**
     * Gets a list of subheadings that have already been written before the first verse
     * 
     * @return List{String}
     */
    public List<String> getSubHeadings() {
        // Returns the live list, which is shared with callers.
        return mSubHeadings;
    }

    /**
     * Gets the buffered up paragraph markers
     * 
     * @return paragraph markers
     */
    public String getBufferedParagraphMarkers() {
        return mBufferedParagraphMarkers;
    }

    /**
     * Gets whether there are any buffered up paragraph markers
     * 
     * @return true/false
     */
    public boolean hasBufferedParagraphMarkers() {
        // Whitespace-only markers count as none.
        return (StringUtils.isNotBlank(mBufferedParagraphMarkers));
    }

    /**
     * Sets the buffered up paragraph markers
     * 
     * @param bufferedParagraphMarkers paragraph markers
     */
    public void setBufferedParagraphMarkers(String bufferedParagraphMarkers) {
        mBufferedParagraphMarkers = bufferedParagraphMarkers;
    }

    /**
     * Clears the buffered up paragraph markers
     */
    public void clearBufferedParagraphMarkers() {
        mBufferedParagraphMarkers = "";
    }

    /**
     * Adds to the buffered up paragraph markers
     * 
     * @param bufferedParagraphMarkers paragraph markers to add
     */
    public void addToBufferedParagraphMarkers(String bufferedParagraphMarkers) {
        // Markers are appended without a separator, so "\p" and then "\q" gives "\p\q".
        mBufferedParagraphMarkers += bufferedParagraphMarkers;
    }

    /**
     * Gets the number of paragraphs written so far within this verse.
     * 
     * @return int
     */
    public int getParasWithinVerseCount() {
        return mParasWithinVerseCount;
    }

    /**
     * Saves the number of paragraphs within the current verse.
     * 
     * @param value int
     */
    public void setParasWithinVerseCount(int value) {
        mParasWithinVerseCount = value;
    }

    /**
     * Increments paragraphs within a verse count
     */
    public void incParasWithinVerseCount() {
        // The count is reset only through setParasWithinVerseCount; this method never resets it.
        mParasWithinVerseCount++;
    }

    /**
     * Gets the current verse number so will know the range for which to check for timings
     * 
     * @return string verse number
     */
    public String getCurrentVerseNumber() {
        return mCurrentVerseNumber;
    }

    /**
     * Saves the current verse number so will know the range for which to check for timings
     * 
     * @param verseNumber string verse number
     */
    public void setCurrentVerseNumber(String verseNumber) {
        mCurrentVerseNumber = verseNumber;
    }

    /**
     * Gets whether there is a current verse number
     * 
     * @return true/false
     */
    public boolean hasCurrentVerseNumber() {
        // A blank verse number counts as having no current verse.
        return (StringUtils.isNotBlank(mCurrentVerseNumber));
    }

    /**
     * Gets the current level of writing for which timings are being searched and recorded
     * 
     * @return TimingLevel enum
     */
    public TimingLevel getCurrentTimingLevel() {
        return mCurrentTimingLevel;
    }

    /**
     * Saves the current level of writing for which timings are being searched and recorded
     * 
     * @param level TimingLevel enum
     */
    public void setCurrentTimingLevel(TimingLevel level) {
        mCurrentTimingLevel = level;
    }

    /**
     * Gets the phrase timing end marks which should be applied to the end of a sentence
     * 
     * @return string phrase timing stop marks
     */
    public String getExtraPhraseEndChars() {
        return mExtraPhraseEndChars;
    }

    /**
     * Saves the end marks for the timings which should be applied to the end of a sentence
     * 
     * @param chars string phrase timing stop marks
     */
    public void setExtraPhraseEndChars(String chars) {
        mExtraPhraseEndChars = chars;
    }

    /**
     * Gets whether the current chapter has word level timings
     * 
     * @return true/false
     */
    public boolean hasWordLevelTimings() {
        return mHasWordLevelTimings;
    }

    /**
     * Sets whether the current chapter has word level timings
     * 
     * @param value true/false
     */
    public void setHasWordLevelTimings(boolean value) {
        mHasWordLevelTimings = value;
    }

    /**
     * Gets the chapter text that has been saved for the writer
     * 
     * @return chapter text
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Saves the chapter text to use for the writer
     * 
     * @param content chapter text
     */
    public void setContent(String content) {
        mContent = content;
    }

    /**
     * Clears the chapter text that has been saved for the writer
     */
    public void clearContent() {
        // After this, hasContent returns false and getContent returns null.
        mContent = null;
    }

    /**
     * Gets whether there is content that has been saved for the writer
     * 
     * @return true/false
     */
    public boolean hasContent() {
        // Content that is only whitespace counts as having none.
        return (StringUtils.isNotBlank(mContent));
    }

    /**
     * Gets the calculated section and number on the page combined for use in some writing code
     * 
     * @return Page number such as "2a" where the number is the printable page and the letter is the section
     */
    public String getPageNumber() {
        return mPageNumber;
    }

    /**
     * Sets the calculated section and number on the page combined for use in some writing code
     * 
     * @param pageNumber String page number, such as "2" or "5b"
     */
    public void setPageNumber(String pageNumber) {
        mPageNumber = pageNumber;
    }

    /**
     * Gets whether the reading plan progress has already been written
     * 
     * @return true/false
     */
    public boolean isPlanProgressAlreadyWritten() {
        return mPlanProgressAlreadyWritten;
    }

    /**
     * Keep track of whether the current paragraph has had its reading plan progress marked.
     * 
     * @param value true/false
     */
    public void setPlanProgressAlreadyWritten(boolean value) {
        mPlanProgressAlreadyWritten = value;
    }

    /**
     * Get the char for a timing phrase which has already been written with a previous state
     * 
     * @return String char
     */
    public String getCurrentPhraseTimingChar() {
        // This reads the index minus one without changing it; when the index is still 0 it asks
        // for index -1.
        return Timings.getAlphaStringForIndex(getNextPhraseTimingIndex() - 1);
    }

    /**
     * Get the char for a timing phrase which will be written with this state
     * 
     * @return String char
     */
    public String getNextPhraseTimingChar() {
        // The character is taken before the index is incremented, so calling this twice gives two
        // different phrase characters, and a following getCurrentPhraseTimingChar returns this
        // same one.
        String result = Timings.getAlphaStringForIndex(getNextPhraseTimingIndex());
        incNextPhraseTimingIndex();
        return result;
    }

}
