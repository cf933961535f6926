package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * Reads the relationships of a docx part (word/_rels/document.xml.rels): each Relationship's id,
 * type and target (a hyperlink address or the path of an image).
 */
public class DocxRelsHandler extends XmlHandler
{
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		// The tag match ignores case, and all other elements of the part are passed over.
		if (tag.equalsIgnoreCase(TAG_RELATIONSHIP))
		{
			String id = attributes.getValue("Id");
			String type = attributes.getValue("Type");
			String target = attributes.getValue("Target");
			// Relationships without an Id or a Target are dropped, while a missing Type is passed
			// on as null.
			if (id != null && target != null)
			{
				mData.addRelationship(id, type, target);
			}
		}
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue)
	{
	}
	
	/**
	 * Must be called before parsing, because each relationship found is added to this object.
	 */
	public void setData(DocxRelationships data)
	{
		mData = data;
	}
	
	private DocxRelationships mData;
	
	private static final String TAG_RELATIONSHIP = "Relationship";
}
