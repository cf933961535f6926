/*
 * Extends the generic add-book-collection wizard with three pages after the books page: the
 * license key, words of Jesus and book order. All three pages share the wizard's AddBooksInfo and
 * settings.
 */
package org.renvaren.app.builder.scripture.dialog.bookcollection;

import java.awt.Window;

import org.renvaren.app.builder.common.reader.dialog.bookcollection.AddBookCollectionWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.scripture.dialog.newapp.NewAppBookOrderPanel;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class SabAddBookCollectionWizard extends AddBookCollectionWizard
{
	/**
	 * Keys that identify each added page within the wizard.
	 */
	private static final String PANEL_KEY = "Key";
	private static final String PANEL_BOOK_ORDER = "Order";
	private static final String PANEL_WORDS_OF_JESUS = "Words-of-Jesus";

	public SabAddBookCollectionWizard(Window owner, AppLibrary library,
			Settings settings)
	{
		super(owner, library, settings);
	}

	@Override
	protected void addPagesAfterBooksPage()
	{
		BookCollectionLicenseKeyPage bookCollectionKeyPage =
				new BookCollectionLicenseKeyPage(getSettings(), getAddBooksInfo());
		addPage(bookCollectionKeyPage, PANEL_KEY);
		
		BookCollectionWordsOfJesusPage wjPage =
				new BookCollectionWordsOfJesusPage(getSettings(), getAddBooksInfo());
		addPage(wjPage, PANEL_WORDS_OF_JESUS);
		
		NewAppBookOrderPanel bookOrderPage = new NewAppBookOrderPanel(getSettings());
		// The order panel works on the collection being built by this wizard.
		bookOrderPage.setBookCollection(getBookCollection());
		addPage(bookOrderPage, PANEL_BOOK_ORDER);
	}
}
