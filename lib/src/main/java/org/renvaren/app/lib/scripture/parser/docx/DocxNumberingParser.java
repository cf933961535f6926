package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This is the main parsing class for the "numbering.xml" file that is found in docx files
 * 
 *
 */
public class DocxNumberingParser extends XmlParser
{
	/**
	 * A fresh handler per parse, sharing the definitions object so results land in the caller's
	 * instance.
	 */
	@Override
	protected XmlHandler createHandler()
	{
		DocxNumberingHandler handler = new DocxNumberingHandler();
		handler.setData(mData);
		return handler;
	}
	
	/**
	 * Must be called before parsing; the handler writes into this object.
	 */
	public void setData(DocxNumberingDefinitions numDefs)
	{
		mData = numDefs;
	}

	private DocxNumberingDefinitions mData;
}
