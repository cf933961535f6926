package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class is a parser for handling XML elements in a shared string values part file.
 */
public class XlsxSharedStringsParser extends XmlParser {

	private XlsxSharedStrings mData;

	/**
	 * Call setData before parsing so the handler fills the intended list.
	 */
	@Override
	protected XmlHandler createHandler() {
		XlsxSharedStringsHandler handler = new XlsxSharedStringsHandler();
		handler.setData(mData);
		return handler;
	}

	/**
	 * Set the data to be populated by this parser.
	 * 
	 * @param data
	 */
	public void setData(XlsxSharedStrings data) {
		mData = data;
	}

}
