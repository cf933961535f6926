/*
 * Declares two hooks that receive the book collection and book, and one of them also the chapter,
 * to load content for a writer.
 */
package org.renvaren.app.lib.scripture.writer;

import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public interface DisplayWriterCallback {

    void loadBookForWriter(BookCollection bookCollection, Book book);

    void loadChapterForWriter(BookCollection bookCollection, Book book, Chapter chapter);

}
