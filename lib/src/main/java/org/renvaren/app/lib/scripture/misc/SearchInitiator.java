/*
 * Callbacks the searcher needs: the display writer, loading of books and chapters before they are
 * read, and delivery of each result, including a null before each book.
 */
package org.renvaren.app.lib.scripture.misc;

import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public interface SearchInitiator
{
	void onFoundResult(SearchResult result);
	DisplayWriter getDisplayWriter();
	void loadBook(BookCollection bc, Book book);
	void loadChapter(BookCollection bc, Book book, Chapter chapter);
}
