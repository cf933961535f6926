/*
 * Sets the document title from the text of each dc:title element, trimmed of surrounding
 * whitespace, and ignores start tags; setData must be called before any dc:title end tag arrives.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxProps;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This handler class is responsible for retrieving the title from the document properties.
 *
 */
public class DocxPropsHandler extends XmlHandler
{
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		if (tag.equalsIgnoreCase(TAG_TITLE))
		{
			mProps.setTitle(elementValue.trim());
		}
	}
	
	public void setData(DocxProps props)
	{
		mProps = props;
	}
	
	private DocxProps mProps;
	
	private static final String TAG_TITLE = "dc:title";
}
