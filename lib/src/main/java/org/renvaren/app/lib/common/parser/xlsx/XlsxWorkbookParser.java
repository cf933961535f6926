package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class is a parser for the workbook.xml XML file.
 */
public class XlsxWorkbookParser extends XmlParser {

	private XlsxSheets mData;

	/**
	 * Call setData before parsing; the handler adds one sheet entry per sheet element.
	 */
	@Override
	protected XmlHandler createHandler() {
		XlsxWorkbookHandler handler = new XlsxWorkbookHandler();
		handler.setData(mData);
		return handler;
	}

	/**
	 * Set the data to be populated by this parser.
	 * 
	 * @param data
	 */
	public void setData(XlsxSheets data) {
		mData = data;
	}

}
