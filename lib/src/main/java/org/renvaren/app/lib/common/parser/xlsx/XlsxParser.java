package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class is a parser for the XML elements in a worksheet part file.
 */
public class XlsxParser extends XmlParser {

	private XlsxSheet mSheet;
	private XlsxSharedStrings mSharedStrings;

	/**
	 * The sheet and shared strings must be set before parse, since they are passed to the handler
	 * only when it is created.
	 */
	@Override
	protected XmlHandler createHandler() {
		XlsxHandler handler = new XlsxHandler();
		handler.setSheet(mSheet);
		handler.setSharedStrings(mSharedStrings);
		return handler;
	}

	/**
	 * Get the sheet data.
	 * 
	 * @return sheet
	 */
	public XlsxSheet getSheet() {
		return mSheet;
	}

	/**
	 * Set the sheet data populated by this parser.
	 * 
	 * @param sheet
	 */
	public void setSheet(XlsxSheet sheet) {
		mSheet = sheet;
	}

	/**
	 * Set the shared strings data.
	 * 
	 * @param sharedStrings
	 */
	public void setSharedStrings(XlsxSharedStrings sharedStrings) {
		mSharedStrings = sharedStrings;
	}

}
