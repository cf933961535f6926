/*
 * Declares the callbacks a listener receives when books, book collections or the library's list of
 * collections change, when timing or audio files change, and when the user asks for the sync-audio
 * wizard or the file source page. Each event passes the book, collection or library it concerns,
 * and the implementing class decides how to react.
 */
package org.renvaren.app.builder.common.reader.table;

import java.util.List;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

public interface BookChangeListener {

	void onBookAdded(Book book, BookCollection bookCollection);

	void onBookDeleted(Book book);

	void onBookSelected(Book book);

	void onBookNameEdited(Book book);

	void onBookReordered(Book book, BookCollection bookCollection);

	void onBookTabAdded(BookCollection bookCollection, Book book, Book newBook);

	void onPasteBooks(AppLibrary appLib, BookCollection bookCollection);

	void onBookCollectionSelected(BookCollection bookCollection);

	void onBookCollectionNameEdited(BookCollection bookCollection);

	void onBookCollectionAdded(AppLibrary appLib, BookCollection bookCollection);

	void onPasteBookCollection(AppLibrary appLib);

	void onBookCollectionDeleted(AppLibrary appLib, BookCollection bookCollection);

	void onBookCollectionReordered(AppLibrary appLib, BookCollection bookCollection);

	void onBookCollectionBooksChanged(AppLibrary appLib, BookCollection bookCollection);

	void onBookCollectionIdChanged(AppLibrary appLib, BookCollection bookCollection);
	
	/**
	 * Passes a SyncTasks value with the library, collection and book, for listeners that watch for
	 * timing files to appear.
	 */
	void onWatchForTimingFiles(AppLibrary appLib, BookCollection bookCollection, Book book, SyncTasks syncTasks);

	void onTimingFileAdded(Book book, AudioInfo audioInfo);
	
	void onAudioFilesChanged(AppLibrary appLib, Book book);

	void onLaunchSyncAudioWizard(AppLibrary appLib, BookCollection bookCollection, Book book);
	
	/**
	 * Same event as the three-argument form, plus a list of AudioInfo entries to hand to the
	 * wizard.
	 */
	void onLaunchSyncAudioWizard(AppLibrary appLib, BookCollection bookCollection, Book book, List<AudioInfo> audioInfos);

	void onGotoFileSourcePage(AppLibrary appLib);
}
