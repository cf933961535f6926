/*
 * Creates a DocxStylesHandler bound to the DocxStyles passed to setData, so parsing a styles part
 * adds its styles to that object; set the data before the handler is created.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class parses the styles.xml files
 * 
 * 
 */
public class DocxStylesParser extends XmlParser
{
	
	@Override
	protected XmlHandler createHandler()
	{
		DocxStylesHandler handler = new DocxStylesHandler();
		handler.setData(mData);
		return handler;
	}
	
	public void setData(DocxStyles styles)
	{
		mData = styles;
	}
	
	private DocxStyles mData;
}
