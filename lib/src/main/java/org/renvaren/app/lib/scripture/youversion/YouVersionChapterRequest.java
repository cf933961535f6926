/*
 * Holds a book collection, a book and a chapter in final fields, so they can travel together as
 * one YouVersion chapter request value. The constructor stores the references exactly as given,
 * with no checks.
 */
package org.renvaren.app.lib.scripture.youversion;

import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class YouVersionChapterRequest {
    private final BookCollection mCollection;
    private final Book mBook;
    private final Chapter mChapter;

    public YouVersionChapterRequest(BookCollection collection, Book book, Chapter chapter) {
        mCollection = collection;
        mBook = book;
        mChapter = chapter;
    }

    public BookCollection getCollection() {
        return mCollection;
    }

    public Book getBook() {
        return mBook;
    }

    public Chapter getChapter() {
        return mChapter;
    }
}
