/*
 * Passes an entry and a SearchWords object to a new XhtmlSearchWordHandler, built afresh on each
 * createHandler call. Both setters must run before that call for the handler to see the values.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.SearchWords;

public class XhtmlSearchWordParser extends XmlParser {
    private Entry mEntry;
    private SearchWords mSearchWords;

    public void setEntry(Entry entry) {
        this.mEntry = entry;
    }

    public void setSearchWords(SearchWords searchWords) {
        this.mSearchWords = searchWords;
    }

    protected XmlHandler createHandler() {
        XhtmlSearchWordHandler handler = new XhtmlSearchWordHandler();
        handler.setEntry(mEntry);
        handler.setSearchWords(mSearchWords);
        return handler;
    }
}
