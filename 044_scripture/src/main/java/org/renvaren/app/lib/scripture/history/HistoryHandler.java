/*
 * Handles SAX callbacks by turning each history-item element's date and ref attributes into an
 * entry appended to the History given through setHistory. setHistory must be called before parsing
 * starts, because the handler writes straight into that list and holds no list of its own.
 */
package org.renvaren.app.lib.scripture.history;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.Reference;
import org.xml.sax.Attributes;

public class HistoryHandler extends XmlHandler {

    private History mHistory;

    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("history-item")) {
            String dateAttr = attributes.getValue("date");
            String refAttr = attributes.getValue("ref");

            Reference ref = new Reference(refAttr);
            SimpleDateFormat sdf = new SimpleDateFormat(HistoryItem.DATE_FORMAT, Locale.US);

            // An element with a missing or blank date is skipped. A date that fails to parse still
            // adds an item, with a null date.
            if (StringUtils.isNotBlank(dateAttr)) {
                Date date = History.getDateFromString(dateAttr);
                mHistory.addItem(date, ref);
            }
        }
    }

    protected void onEndElement(String tag, String elementValue) {
    }

    public void setHistory(History history) {
        mHistory = history;
    }
}
