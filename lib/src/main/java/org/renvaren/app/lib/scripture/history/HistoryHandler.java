package org.renvaren.app.lib.scripture.history;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.Reference;
import org.xml.sax.Attributes;

/**
 * Adds one history entry for each history-item element that has a non-blank date.
 */
public class HistoryHandler extends XmlHandler {
	// Private members
	private History			mHistory;

	/**
	 * This gets called when the XML tag is first seen.
	 * @param tag The XML tag
	 * @param attributes Any attributes for the tag
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equals("history-item")) {
			String sDate = attributes.getValue("date");
			String sRef = attributes.getValue("ref");
			// The reference is built even when the date is blank, but it is only stored when a
			// date is present.
			Reference reference = new Reference(sRef);
			// The format built here is not stored, so it has no effect on parsing.
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			if (StringUtils.isNotBlank(sDate)) {
				Date date = History.getDateFromString(sDate);
				mHistory.addItem(date, reference);
			}
		}
	}

	/**
	 * This gets called when the XML close tag is seen.
	 * @param tag The XML tag
	 * @param elementValue The value of the tag settings
	 */
	@Override
	protected void onEndElement(String tag, String elementValue) {
	}

	/**
	 * Set the History object to fill while parsing.
	 * @param history The History object.
	 */
	public void setHistory(History history) {
		mHistory = history;
	}
}
