package org.renvaren.app.builder.common.reader.table;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

/**
 * Extended AudioTableItem for Reader utilities, including book information
 * needed for audio file management.
 */
public class AudioTableItem {
    /**
     * The collection that represents Scripture.
     */
    private BookCollection mBookCollection;
    
    /**
     * The book that corresponds to this audio item.
     */
    private Book mBook;
    
    /**
     * Information about a single file, including the book, chapter, and other important data.
     */
    private AudioInfo mAudioInfo;
    
    /**
     * Information about a section of a file. This will be null if the file
     * is a file with just a single chapter.
     */
    private AudioSection mAudioSection;

    /**
     * Reference designating the audio.
     */
    private String mDisplayReference = "";
    
    /**
     * Validity information about a file.
     */
    private AudioFileInfo mFileInfo;
    
    /**
     * The file size in bytes.
     */
    private long mFileSize;
    
    /**
     * Gets the audio information.
     * @return 
     */
    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    /**
     * Sets the audio information.
     * @param info 
     */
    public void setInfo(AudioInfo info) {
        mAudioInfo = info;
    }

    /**
     * Gets the related AudioSection.
     * @return 
     */
    public AudioSection getAudioSection() {
        return mAudioSection;
    }

    /**
     * Sets the related AudioSection.
     * @param section 
     */
    public void setAudioSection(AudioSection section) {
        mAudioSection = section;
    }
    
    /**
     * Returns true if the file represents a fragment of the full audio file.
     * @return 
     */
    public boolean isAudioSection() {
        // A null section means the item covers a whole file, so setting the section back to null
        // makes it a whole-file item again.
        return mAudioSection != null;
    }
    
    /**
     * Gets the display reference.
     * @return 
     */
    public String getDisplayReference() {
        // Starts as an empty string, so this returns null only if null was set.
        return mDisplayReference;
    }

    /**
     * Sets the display reference.
     * @param displayReference 
     */
    public void setDisplayReference(String displayReference) {
        mDisplayReference = displayReference;
    }
    
    /**
     * Gets the audio file information.
     * @return 
     */
    public AudioFileInfo getFileInfo() {
        return mFileInfo;
    }
    
    /**
     * Sets the audio file information.
     * @param fileInfo 
     */
    public void setFileInfo(AudioFileInfo fileInfo) {
        mFileInfo = fileInfo;
    }
    
    /**
     * Gets the related book.
     * @return 
     */
    public Book getBook() {
        return mBook;
    }
    
    /**
     * Sets the related book.
     * @param book 
     */
    public void setBook(Book book) {
        mBook = book;
    }
    
    /**
     * Gets the book collection.
     * @return 
     */
    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    /**
     * Sets the book collection.
     * @param bc 
     */
    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }
    
    /**
     * Gets the related chapter.
     * @return 
     */
    public Chapter getChapter() {
        Chapter chapter = null;
        // Returns null when either the book or the audio information is missing. The chapter is
        // found in this item's book by the chapter number the audio information holds, so the two
        // must belong together.
        if (mBook != null && getAudioInfo() != null) {
            int chapterNumber = getAudioInfo().getChapterNumber();
            chapter = mBook.getChapter(chapterNumber);
        }
        return chapter;
    }
    
    /**
     * Gets the file size in bytes
     * @return 
     */
	public long getFileSize() {
		return mFileSize;
	}

    /**
     * Sets the file size in bytes.
     * @param value 
     */
	public void setFileSize(long value) {
		// Stored as given with no range check.
		mFileSize = value;
	}
}
