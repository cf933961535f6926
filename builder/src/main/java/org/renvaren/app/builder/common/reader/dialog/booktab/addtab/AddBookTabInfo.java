package org.renvaren.app.builder.common.reader.dialog.booktab.addtab;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Shared state passed between the wizard pages and the wizard. The library, collection and book
 * are set by the wizard itself. The tab type ID and filename stay null until their pages save
 * them.
 */
public class AddBookTabInfo {

    private AppLibrary mLibrary;
    private BookCollection mBookCollection;
    private Book mBook;
    private String mTabTypeId;
    private String mBookFilename;

    /**
     * Get the tab type ID
     * @return tab type ID
     */
    public String getTabTypeId() {
        // Can be null if no page has saved yet and no valid preference was loaded.
        return mTabTypeId;
    }

    /**
     * Set the tab type ID
     * @param tabType - tab type ID
     */
    public void setTabTypeId(String tabType) {
        mTabTypeId = tabType;
    }

    /**
     * Get the book filename
     * @return book filename
     */
    public String getBookFilename() {
        // Holds the trimmed text from the book page and is only set from its save.
        return mBookFilename;
    }

    /**
     * Set the book filename
     * @param bookFilename - filename of book
     */
    public void setBookFilename(String bookFilename) {
        mBookFilename = bookFilename;
    }

    /**
     * Get the book collection
     * @return book collection
     */
    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    /**
     * Set the book collection
     * @param bookCollection - book collection
     */
    public void setBookCollection(BookCollection bookCollection) {
        mBookCollection = bookCollection;
    }

    /**
     * Get the library
     * @return library
     */
    public AppLibrary getLibrary() {
        return mLibrary;
    }

    /**
     * Set the library
     * @param library the library to set
     */
    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    /**
     * Get the current book
     * @return current book
     */
    public Book getBook() {
        return mBook;
    }

    /**
     * Set the current book
     * @param book the book to set
     */
    public void setBook(Book book) {
        mBook = book;
    }

}
