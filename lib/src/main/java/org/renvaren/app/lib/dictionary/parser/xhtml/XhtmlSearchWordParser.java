/*
 * Parser that collects an entry's words into a SearchWords collection, giving each handler it
 * creates the entry and collection set at that moment. Set both before parsing, because the
 * handler needs the entry index for every word it adds.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.SearchWords;

public class XhtmlSearchWordParser extends XmlParser
{
	/*----------------------------------------------------------------------------------------------
		Member Variables
	----------------------------------------------------------------------------------------------*/
	private Entry mEntry;
	private SearchWords mSearchWords;

	/*----------------------------------------------------------------------------------------------
		Properties
	----------------------------------------------------------------------------------------------*/
	public void setEntry(Entry pEntry) {
		mEntry = pEntry;
	}
	public void setSearchWords(SearchWords pSearchWords) {
		mSearchWords = pSearchWords;
	}
	
	/*----------------------------------------------------------------------------------------------
		Overrides
	----------------------------------------------------------------------------------------------*/
	@Override
	protected XmlHandler createHandler() {
		// The values are copied into each new handler, so later setter calls affect only handlers
		// created after them.
		XhtmlSearchWordHandler eh = new XhtmlSearchWordHandler();
		eh.setEntry(mEntry);
		eh.setSearchWords(mSearchWords);
		return eh;
	}
}
