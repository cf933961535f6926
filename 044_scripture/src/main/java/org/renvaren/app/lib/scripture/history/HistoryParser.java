/*
 * Wires a History into each handler it creates, so parsed entries are appended to that same
 * instance, which getHistory then returns; call setHistory before the handler is created.
 */
package org.renvaren.app.lib.scripture.history;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class HistoryParser extends XmlParser {

    private History mHistory;

    @Override
    protected XmlHandler createHandler() {
        HistoryHandler handler = new HistoryHandler();
        handler.setHistory(mHistory);
        return handler;
    }

    public History getHistory() {
        return mHistory;
    }

    public void setHistory(History history) {
        mHistory = history;
    }
}
