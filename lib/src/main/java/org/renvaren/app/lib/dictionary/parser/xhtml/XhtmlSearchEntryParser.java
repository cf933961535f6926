/*
 * Parser used while searching one entry's XHTML. Each handler it creates receives the entry and
 * search parameters set at that moment, so set both before parsing. After parsing, read the match
 * kind and weighting from that same entry object.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class XhtmlSearchEntryParser extends XmlParser
{
	/*----------------------------------------------------------------------------------------------
		Member Variables
	----------------------------------------------------------------------------------------------*/
	private Entry mEntry;
	private DictionarySearchParameters mSearchParams;

	/*----------------------------------------------------------------------------------------------
		Properties
	----------------------------------------------------------------------------------------------*/
	public Entry getEntry() {
		return mEntry;
	}
	public void setEntry(Entry pEntry) {
		mEntry = pEntry;
	}

	public DictionarySearchParameters getSearchParameters() {
		return mSearchParams;
	}
	public void setSearchParameters(DictionarySearchParameters pParams) {
		mSearchParams = pParams;
	}
	
	/*----------------------------------------------------------------------------------------------
		Overrides
	----------------------------------------------------------------------------------------------*/


	@Override
	protected XmlHandler createHandler() {
		// A new handler is made on every call, with the values copied in here. Setter calls made
		// afterwards do not reach handlers that already exist.
		XhtmlSearchEntryHandler eh = new XhtmlSearchEntryHandler();
		eh.setEntry(mEntry);
		eh.setSearchParameters(mSearchParams);
		return eh;
	}

}
