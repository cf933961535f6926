/*
 * Serializes a History to XML, one self-closing history-item element per entry in list order, with
 * date and ref attributes that HistoryHandler reads back. Every item here needs a non-null date
 * and reference, since both are formatted without checks.
 */
package org.renvaren.app.lib.scripture.history;

import java.text.SimpleDateFormat;

import org.renvaren.app.lib.common.writer.XmlWriter;

public class HistoryWriter extends XmlWriter {

    public String getHistoryXml(History history) {
        // Clearing first means repeated calls on one writer don't carry over earlier output.
        clear();
        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        addLine("<history>");
        SimpleDateFormat dateFormat = History.getDateFormat();
        for (HistoryItem historyItem : history) {
            String dateAttr = " date=\"" + dateFormat.format(historyItem.getDate()) + "\"";
            String refAttr = " ref=\"" + historyItem.getReference().getUsfmReferenceString() + "\"";
            addLine(1, "<history-item" + dateAttr + refAttr + "/>");
        }
        addLine("</history>");
        return getXmlAsString();
    }
}
