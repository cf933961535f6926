/*
 * Parses a DOCX relationships part through a DocxRelsHandler that fills the DocxRelationships
 * given to setData; setData must come before the handler is created.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class DocxRelsParser extends XmlParser
{
	@Override
	protected XmlHandler createHandler()
	{
		DocxRelsHandler handler = new DocxRelsHandler();
		handler.setData(mData);
		return handler;
	}
	
	public void setData(DocxRelationships data)
	{
		mData = data;
	}
	
	private DocxRelationships mData;
}
