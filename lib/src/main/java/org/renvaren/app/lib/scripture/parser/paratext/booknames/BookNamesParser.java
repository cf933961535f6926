/*
 * Parses a book names XML file by creating a BookNamesHandler that adds entries to the
 * DblBookNames passed to setBookNames, which must be set before the handler is created.
 */
package org.renvaren.app.lib.scripture.parser.paratext.booknames;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;

/**
 * Main parsing class for a book names XML file
 * 
 *
 */
public class BookNamesParser extends XmlParser
{

	@Override
	protected XmlHandler createHandler()
	{
		BookNamesHandler handler = new BookNamesHandler();
		handler.setBookNames(mBookNames);
		return handler;
	}

	public void setBookNames(DblBookNames bookNames)
	{
		mBookNames = bookNames;
	}

	private DblBookNames mBookNames;
}
