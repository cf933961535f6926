package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class is a handler for the XML elements in a workbook.xml.rels file.
 */
public class XlsxRelationshipsHandler extends XmlHandler {

	private XlsxRelationships mData;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// Matched ignoring case. A missing Id, Type or Target attribute is passed on as null.
		// setData must have been called before parsing starts.
		if (tag.equalsIgnoreCase("Relationship")) {
			mData.add(attributes.getValue("Id"), attributes.getValue("Type"), attributes.getValue("Target"));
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
	public void setData(XlsxRelationships data) {
		mData = data;
	}

}
