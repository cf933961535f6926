/*
 * Scripture variant of the new-app wizard that adds two pages after the books page: first the
 * words-of-Jesus page, then the book order page. Each page is registered under its own string key.
 */
package org.renvaren.app.builder.scripture.dialog.newapp;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.scripture.dialog.bookcollection.BookCollectionWordsOfJesusPage;
import org.renvaren.app.lib.common.AppDefinition;

public class SabNewAppDialog extends NewAppDialog
{
	// Private constants
	//------------------

	private static final String PANEL_BOOK_ORDER = "Order";
	private static final String PANEL_WORDS_OF_JESUS = "Words-of-Jesus";

	// Constructors
	//-------------

	public SabNewAppDialog(Window window, List<AppDefinition> apps,
		Settings settings, String projectGroup)
    {
		super(window, apps, settings, projectGroup);
	}

	// Base class overrides
	// --------------------

	@Override
	protected void addPagesAfterBooksPage()
	{
		// "Words of Jesus" page
		BookCollectionWordsOfJesusPage wjPage = new BookCollectionWordsOfJesusPage(
			getSettings(), getAddBooksInfo());
		addPage(wjPage, PANEL_WORDS_OF_JESUS);

		// "Book Order" page
		NewAppBookOrderPanel bookOrderPanel = new NewAppBookOrderPanel(getSettings());
		// No collection is set on this panel, so it works on the library's first book collection.
		addPage(bookOrderPanel, PANEL_BOOK_ORDER);
	}
}
