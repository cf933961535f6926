package org.renvaren.app.builder.common.reader.dialog.books;

/**
 * The wizard the add-books pages are shown in.
 */
public enum AddBooksContext {
	UNKNOWN,
	NEW_APP,
	ADD_BOOKS,
	ADD_BOOK_COLLECTION
}
