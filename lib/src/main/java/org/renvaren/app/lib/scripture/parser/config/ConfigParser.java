/*
 * Builds the handler that reads a scripture config file, passing it the library, book collection
 * and book set on this parser plus the Android version and builder program held by the base
 * parser. The library is stored as the base parser's app definition and cast back on read.
 */
package org.renvaren.app.lib.scripture.parser.config;

import org.renvaren.app.lib.common.parser.BaseConfigParser;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class ConfigParser extends BaseConfigParser {
	private Book				mBook;
	private BookCollection		mBookCollection;

	@Override
	protected XmlHandler createHandler() {
		// Values are copied when the handler is made, so setBook and setBookCollection must be
		// called before parsing starts.
		ScriptureConfigHandler configHandler = new ScriptureConfigHandler();
		configHandler.setLibrary(this.getLibrary());
		configHandler.setBookCollection(mBookCollection);
		configHandler.setBook(mBook);
		configHandler.setAndroidVersion(this.getAndroidVersion());
		configHandler.setBuilderProgram(this.getBuilderProgram());
		return configHandler;
	}

	public AppLibrary getLibrary() {
		// Throws ClassCastException if the stored app definition is not an AppLibrary.
		return (AppLibrary)this.getAppDefinition();
	}
	
	public void setLibrary(AppLibrary library) {
		this.setAppDefinition(library);
	}

	public void setBook(Book book) {
		mBook = book;
	}

	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}
}
