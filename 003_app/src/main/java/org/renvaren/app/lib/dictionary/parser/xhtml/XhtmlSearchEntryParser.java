/*
 * Holds an entry and search parameters, and hands both to a new XhtmlSearchEntryHandler each time
 * createHandler is called.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class XhtmlSearchEntryParser extends XmlParser {
    private Entry mEntry;
    private DictionarySearchParameters mSearchParams;

    public XhtmlSearchEntryParser() {
    }

    public Entry getEntry() {
        return mEntry;
    }

    public void setEntry(Entry entry) {
        this.mEntry = entry;
    }

    public DictionarySearchParameters getSearchParameters() {
        return mSearchParams;
    }

    public void setSearchParameters(DictionarySearchParameters searchParams) {
        this.mSearchParams = searchParams;
    }

    /**
     * A fresh handler is built on each call and receives the references set at that moment, so
     * changing them later does not reach a handler that already exists.
     */
    protected XmlHandler createHandler() {
        XhtmlSearchEntryHandler handler = new XhtmlSearchEntryHandler();
        handler.setEntry(mEntry);
        handler.setSearchParameters(mSearchParams);
        return handler;
    }
}
