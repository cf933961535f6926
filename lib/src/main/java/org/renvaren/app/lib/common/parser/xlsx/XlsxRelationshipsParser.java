package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class is a parser for the XML elements in a workbook.rels file.
 */
public class XlsxRelationshipsParser extends XmlParser {

	private XlsxRelationships mData;

	/**
	 * Call setData before parsing; the handler receives the list that is current at that moment.
	 */
	@Override
	protected XmlHandler createHandler() {
		XlsxRelationshipsHandler handler = new XlsxRelationshipsHandler();
		handler.setData(mData);
		return handler;
	}

	/**
	 * Set the data to be populated by this parser.
	 * 
	 * @param data
	 */
	public void setData(XlsxRelationships data) {
		mData = data;
	}

}
