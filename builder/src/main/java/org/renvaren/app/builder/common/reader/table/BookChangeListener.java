package org.renvaren.app.builder.common.reader.table;

import java.util.List;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

/**
 * The listener interface for receiving BookChange events. The class that is
 * interested in processing a BookChange event implements this interface. When
 * the BookChange event occurs, that object's appropriate method is invoked.
 */
public interface BookChangeListener {
	
	/**
	 * This method is called when a book is added to a book collection.
	 *
	 * @param book The book that was added.
	 * @param bookCollection The book collection.
	 */
	public void onBookAdded(Book book, BookCollection bookCollection);

	/**
	 * This method is called when a book is deleted from a book collection.
	 *
	 * @param book The book being deleted.
	 */
	public void onBookDeleted(Book book);

	/**
	 * This method is called when a book is selected in the book collection
	 * tree.
	 *
	 * @param book The book being selected.
	 */
	public void onBookSelected(Book book);

	/**
	 * This method is called when a book's name is edited.
	 *
	 * @param book The book being edited.
	 */
	public void onBookNameEdited(Book book);

	/**
	 * This method is called when a book has been reordered.
	 *
	 * @param book The book being reordered.
	 * @param bookCollection The book collection.
	 */
	public void onBookReordered(Book book, BookCollection bookCollection);

	/**
	 * This method is called when a new tab is to be added for a Book.
	 *
	 * @param bookCollection the book is being added to.
	 * @param tabBook The new tab Book being added.
	 * @param stdBook The original book being extended.
	 */
	public void onBookTabAdded(BookCollection bookCollection, Book tabBook, Book stdBook);

	/**
	 * This method is called when books have been pasted into a book collection.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection the books were pasted into.
	 */
	public void onPasteBooks(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when a book collection is selected in the book
	 * collection tree.
	 *
	 * @param bookCollection The book collection being selected.
	 */
	public void onBookCollectionSelected(BookCollection bookCollection);

	/**
	 * This method is called when a book collection's name is edited.
	 *
	 * @param bookCollection The book collection being edited.
	 */
	public void onBookCollectionNameEdited(BookCollection bookCollection);

	/**
	 * This method is called when a book collection is added.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being added.
	 */
	public void onBookCollectionAdded(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when a book collection has been pasted.
	 *
	 * @param appLibrary The library for all collections.
	 */
	public void onPasteBookCollection(AppLibrary appLibrary);

	/**
	 * This method is called when a book collection is deleted.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being deleted.
	 */
	public void onBookCollectionDeleted(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when a book collection is reordered.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being reordered.
	 */
	public void onBookCollectionReordered(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when the books in a collection changed.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being edited.
	 */
	public void onBookCollectionBooksChanged(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when the ID of a book collection changes.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being edited.
	 */
	public void onBookCollectionIdChanged(AppLibrary appLibrary, BookCollection bookCollection);

	/**
	 * This method is called when the program is waiting for a timing file.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being edited.
	 * @param book The book to add the timing file to.
	 * @param syncTasks The tasks that are creating the timing file.
	 */
	public void onWatchForTimingFiles(AppLibrary appLibrary, BookCollection bookCollection, Book book, SyncTasks syncTasks);

	/**
	 * This method is called when timing files are added to a book.
	 *
	 * @param book The book to add the timing info to.
	 * @param audioInfo The Audio info for this timing file.
	 */
	public void onTimingFileAdded(Book book, AudioInfo audioInfo);

	/**
	 * This method is called when audio files are added or deleted from a book.
	 *
	 * @param appLibrary The library for all collections.
	 * @param book The book being edited.
	 */
	public void onAudioFilesChanged(AppLibrary appLibrary, Book book);

	/**
	 * This method is called when audio needs to be synchronized.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being edited.
	 * @param book The book to add the timing file to.
	 */
	public void onLaunchSyncAudioWizard(AppLibrary appLibrary, BookCollection bookCollection, Book book);

	/**
	 * This method is called when audio needs to be synchronized.
	 *
	 * @param appLibrary The library for all collections.
	 * @param bookCollection The book collection being edited.
	 * @param book The book to add the timing file to.
	 * @param preselectedAudioInfos Audio items to synchronize.
	 */
	public void onLaunchSyncAudioWizard(AppLibrary appLibrary, BookCollection bookCollection, Book book, List<AudioInfo> preselectedAudioInfos);

	/**
	 * This method is called when the File Source tab is to be opened.
	 * @param appLibrary The library for all collections.
	 */
	public void onGotoFileSourcePage(AppLibrary appLibrary);
}
