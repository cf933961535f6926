/*
 * Parses DOCX document properties through a DocxPropsHandler that fills the DocxProps passed to
 * setData; call setData before the handler is created.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxProps;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class DocxPropsParser extends XmlParser
{
	
	@Override
	protected XmlHandler createHandler()
	{
		DocxPropsHandler handler = new DocxPropsHandler();
		handler.setData(mData);
		return handler;
	}

	public void setData(DocxProps props)
	{
		mData = props;
	}
	
	private DocxProps mData;
}
