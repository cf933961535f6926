package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class is a handler for the XML elements in the workbook.xml XML file.
 */
public class XlsxWorkbookHandler extends XmlHandler {

	private XlsxSheets mData;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equalsIgnoreCase("sheet")) {
			String name = attributes.getValue("name");
			String sheetId = attributes.getValue("sheetId");
			// The relationship ID is read under the literal attribute name "r:id", so it depends
			// on that prefix being used. A missing attribute gives null.
			String relId = attributes.getValue("r:id");
			mData.add(name, sheetId, relId);
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
	}

	/**
	 * Set the data to be populated.
	 * 
	 * @param data
	 */
	public void setData(XlsxSheets data) {
		mData = data;
	}

}
