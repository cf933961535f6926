/*
 * Describes one audio file to download for a chapter of a book in a collection. It wraps an
 * AudioFileInfo and passes URL, filename and source-id calls to it. setDownloadUrl therefore
 * writes into the same AudioFileInfo object that was passed to the constructor. The reference
 * defaults to collection, book and chapter, and is replaced by the audio section's own reference
 * when there is one.
 */
package org.renvaren.app.lib.scripture.audio;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class AudioDownloadItem extends DownloadItem {
	// The book and chapter that the audio file belongs to
	private final BookCollection mBookCollection;
	private final AudioFileInfo mFileInfo;
	private Book mBook;
	private int mChapterNumber;
	private Reference mReference;
	
	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *----------------------------------------------------------------------------------------------*/

	public AudioDownloadItem(BookCollection bc, Book book, int chapterNum, AudioFileInfo audioFileInfo) {
		mBookCollection = bc;
		mBook = book;
		mChapterNumber = chapterNum;
		mFileInfo = audioFileInfo;
		// Needs non-null bc and book, since both ids are read here.
		mReference = new Reference(bc.getId(), book.getBookId(), chapterNum);
	}

	public AudioDownloadItem(BookCollection bc, Book book, int chapterNum, AudioInfo audioInfo) {
		this (bc, book, chapterNum, audioInfo.getAudioFile());
		// The section's reference overrides the default chapter reference only when the section
		// exists and has one.
		if (audioInfo.hasAudioSection()) {
			if (audioInfo.getAudioSection().hasReference()) {
				mReference = audioInfo.getAudioSection().getReference();
			}
		}
	}

	public AudioDownloadItem(BookChapter bookChapter, AudioInfo audioInfo) {
		// The chapter number comes from the audio info, not from the BookChapter.
		this (bookChapter.getBookCollection(), bookChapter.getBook(), audioInfo.getChapterNumber(),
			  audioInfo);
	}

	public Book getBook() {
		return mBook;
	}
	public void setBook(Book book) {
		mBook = book;
	}
	public BookCollection getBookCollection() {
		return mBookCollection;
	}
	public AudioFileInfo getFileInfo() {
		return mFileInfo;
	}
	public int getChapterNumber() {
		return mChapterNumber;
	}
	public void setChapterNumber(int chapter) {
		mChapterNumber = chapter;
	}
	public Reference getReference() {
		return mReference;
	}
	public boolean hasReference() {
		// False only after setReference(null), since every constructor sets a reference.
		return (mReference != null);
	}
	public void setReference(Reference reference) {
		mReference = reference;
	}
	@Override
	public String getDownloadUrl() {
		return mFileInfo.getDownloadUrl();
	}
	@Override
	public boolean hasDownloadUrl() {
		return mFileInfo.hasDownloadUrl();
	}
	@Override
	public void setDownloadUrl(String url) {
		mFileInfo.setDownloadUrl(url);
	}

	@Override
	public String getFilename() {
		return mFileInfo.getFilename();
	}

	@Override
	public String getSourceId() {
		return mFileInfo.getAudioSourceId();
	}
}
