package org.renvaren.app.builder.common.reader.dialog.epub;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Information about eBook(s) being created.
 */
class CreateEpubInfo {
	private AppLibrary mLibrary;
	private BookCollection mBookCollection;
	/**
	 * Kept as one list instance; setBooks copies into it, so callers' lists are not held.
	 */
	private final List<Book> mBooks = new ArrayList<>();
	private boolean mSeparateBooks;
	/**
	 * Starts empty rather than null so the results page can test it with isNotBlank before a
	 * writer sets it.
	 */
	private String mOutputDir = "";
	private boolean mCompleted;
	private Exception mException;

	/**
	 * Gets the app library containing the book collection that is to be exported.
	 * @return The library
	 */
	AppLibrary getLibrary() {
		return mLibrary;
	}

	/**
	 * Sets the app library containing the book collection that is to be exported.
	 * @param library The library
	 */
	void setLibrary(AppLibrary library) {
		mLibrary = library;

		// Default the book collection if only one
		if (library != null && library.getBookCollections().size() == 1) {
			mBookCollection = library.getBookCollections().get(0);
		}
	}

	/**
	 * Gets the book collection that is to be exported to an eBook.
	 * @return The book collection
	 */
	BookCollection getBookCollection() {
		return mBookCollection;
	}

	/**
	 * Determines if the library has only one book collection.
	 * @return <b>true</b> if there is only one book collection
	 */
	boolean hasOneBookCollection() {
		// False for a null library or one with zero collections, so the collection page is then
		// still shown.
		return (mLibrary != null && mLibrary.getBookCollections().size() == 1);
	}

	/**
	 * Sets the book collection that is to be exported to an eBook.
	 * @param bookCollection The book collection
	 */
	void setBookCollection(BookCollection bookCollection) {
		mBookCollection = bookCollection;
	}

	/**
	 * Gets the books to be exported to an eBook.
	 * @return The books
	 */
	List<Book> getBooks() {
		return mBooks;
	}

	/**
	 * Determines if exactly one book is currently selected.
	 * @return <b>true</b> if one book is selected
	 */
	boolean hasOneBook() {
		// Drives CreateEpubTypePage.isPageShown; callers must set the books before that page is
		// checked.
		return (mBooks.size() == 1);
	}

	/**
	 * Sets the books to be exported to an eBook.
	 * @param books The books
	 */
	void setBooks(List<Book> books) {
		mBooks.clear();
		// Clears before copying, so passing the list returned by getBooks would empty it.
		mBooks.addAll(books);
	}

	/**
	 * Determines if each book should be exported as a separate eBook document.
	 * @return <b>true</b> for separate documents (one per book); <b>false</> for a combined document
	 */
	boolean isSeparateBooks() {
		return mSeparateBooks;
	}

	/**
	 * Sets whether each book should be exported as a separate eBook document.
	 * @param separateBooks <b>true</b> for separate documents (one per book); <b>false</> for a combined document
	 */
	void setSeparateBooks(boolean separateBooks) {
		mSeparateBooks = separateBooks;
	}

	/**
	 * Gets the output directory used for the exported documents.
	 * @return The output directory path
	 */
	String getOutputDir() {
		return mOutputDir;
	}

	/**
	 * Sets the output directory to be used for the exported documents.
	 * @param outputDir The output directory path
	 */
	void setOutputDir(String outputDir) {
		mOutputDir = outputDir;
	}

	/**
	 * Determines if the documents were successfully created.
	 * @return <b>true</b> if the documents were successfully created; otherwise <b>false</b>
	 */
	boolean isCompleted() {
		return mCompleted;
	}

	/**
	 * Sets whether the documents were successfully created.
	 * @param completed <b>true</b> if the documents were successfully created; otherwise <b>false</b>
	 */
	void setCompleted(boolean completed) {
		mCompleted = completed;
	}

	/**
	 * Determines if an exception occurred during the export process.
	 * @return <b>true</b> if an exception occurred; otherwise <b>false</b>
	 */
	boolean hasException() {
		// Set by the progress page when the worker fails; the results page uses it to choose
		// between the failure and success text.
		return (mException != null);
	}

	/**
	 * Gets the exception that occurred during the export process.
	 * @return The exception
	 */
	Exception getException() {
		return mException;
	}

	/**
	 * Sets the exception that occurred during the export process.
	 * @param exception The exception
	 */
	void setException(Exception exception) {
		mException = exception;
	}
}
