package org.renvaren.app.lib.common.parser.xlsx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class is a handler for the XML elements in an XML shared strings part file.
 */
public class XlsxSharedStringsHandler extends XmlHandler {

	private XlsxSharedStrings mData;
	private final StringBuilder mCurrentString = new StringBuilder();
	private boolean mInPhonetic;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// Each "si" item may hold several "t" runs; they are joined into one string.
		if (tag.equalsIgnoreCase("si")) {
			mCurrentString.setLength(0);
		} else if (tag.equalsIgnoreCase("rPh")) {
			mInPhonetic = true;
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		if (tag.equalsIgnoreCase("rPh")) {
			mInPhonetic = false;
		} else if (tag.equalsIgnoreCase("t")) {
			if (!mInPhonetic) {
				mCurrentString.append(elementValue);
			}
		} else if (tag.equalsIgnoreCase("si")) {
			// Strings are stored in document order, so the list position is the index used by
			// cells.
			mData.add(mCurrentString.toString());
		}
	}

	/**
	 * Set the data to be populated.
	 * 
	 * @param data
	 */
	public void setData(XlsxSharedStrings data) {
		mData = data;
	}

}
