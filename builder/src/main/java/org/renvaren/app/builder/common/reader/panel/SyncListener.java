/*
 * Receives progress callbacks for a sync of one book in a book collection, plus a request to move
 * to the audio files page.
 */
package org.renvaren.app.builder.common.reader.panel;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

public interface SyncListener {

	public abstract void onSyncStarted(AppLibrary library, BookCollection bookCollection, Book book, SyncTasks tasks);
	/**
	 * Default does nothing, so implementers have to supply only the start and page-move callbacks.
	 */
	default void onSyncCompleted(AppLibrary library, BookCollection bookCollection, Book book) {
	}
	public abstract void onMoveToAudioFilesPage();
	
}
