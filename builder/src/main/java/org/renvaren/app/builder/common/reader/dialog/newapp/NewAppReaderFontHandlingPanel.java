/*
 * Shows the reader app's font-handling wizard page only when the first book's main script is
 * judged likely to need GeckoView at runtime. It keeps the library and book collection it was
 * built with for that check.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import org.renvaren.app.builder.common.panel.NewAppFontHandlingPanel;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.font.FontHandling;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppReaderFontHandlingPanel extends NewAppFontHandlingPanel {
	private final AppLibrary mLibrary;
	private final BookCollection mBookCollection;

	public NewAppReaderFontHandlingPanel(Settings settings, AppLibrary library, BookCollection bookCollection) {
		super(settings, library);
		mLibrary = library;
		mBookCollection = bookCollection;
	}

	@Override
	public boolean isPageShown() {
		return isGeckoViewNeededForMainBookScript();
	}

	/** Returns whether geckoview is likely needed at runtime to display the main
	 * script of the first book in the book collection. */
	public boolean isGeckoViewNeededForMainBookScript() {
		// Starts as true, so with no book collection the page is shown. Otherwise BookManager
		// finds the first book's main script, and FontHandling decides from that script.
		boolean result = true;
		if (result && mBookCollection != null) {
			BookManager bm = new BookManager(mLibrary, getSettings());
			Character.UnicodeScript script = bm.getMainScriptForFirstBook(mBookCollection);
			result = FontHandling.isGeckoViewLikelyNeededForScript(script);
		}
		return result;
	}

}
