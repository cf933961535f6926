package org.renvaren.app.builder.common.reader.components;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Listener for requests to go to another page of the application.
 *
 */
public interface GoToPageListener {

	/**
	 * Notifies listener that the specified app wants to go to the Font Files page.
	 *
	 * @param app
	 */
	void onGoToFontFilesPage(AppDefinition app);

	/**
	 * Notifies listener that the user wants to go to the book collection sharing page
	 *
	 * @param app
	 * @param bc
	 */
	void onGoToBookCollectionSharingPage(AppDefinition app, BookCollection bc);

	/**
	 * Notifies listener that the user wants to go to the Resources page.
	 *
	 * @param library
	 */
	void onGoToResourcesPage(AppLibrary library);
}
