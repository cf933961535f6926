package org.renvaren.app.lib.scripture.history;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class parses a History XML file into a History object.
 */
public class HistoryParser extends XmlParser {
	
	private History			mHistory;
	
	@Override
	protected XmlHandler createHandler() {
		HistoryHandler historyHandler = new HistoryHandler();
		historyHandler.setHistory(mHistory);
		return historyHandler;
	}
	
	/**
	 * Get the History object that was set on the parser.
	 * @return The History object if it is set.
	 */
	public History getHistory() {
		return mHistory;
	}
	
	/**
	 * Set the History object to fill while parsing.
	 * @param history The History object.
	 */
	public void setHistory(History history) {
		mHistory = history;
	}
}
