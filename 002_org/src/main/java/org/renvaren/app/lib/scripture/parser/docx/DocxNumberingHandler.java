/*
 * Builds a DocxNumberingDefinitions from the SAX events of a DOCX numbering part. Each
 * w:abstractNum opens a definition, and each w:lvl inside it opens a level that later w:numFmt and
 * w:start elements fill in. Each w:num with a w:abstractNumId child records a mapping from a
 * concrete num id to an abstract id. The open definition and level are held in fields that start
 * tags set and end tags clear, and setData must be called before parsing.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinition;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingLevelDefinition;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class is responsible for parsing (and handling) the "numbering.xml"
 *
 */
public class DocxNumberingHandler extends XmlHandler
{
	/**
	 * Tags are compared with their "w:" prefix, ignoring case; for example, w:num w:numId="5"
	 * followed by w:abstractNumId w:val="3" calls addNumMapping("5", "3").
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		if (tag.equalsIgnoreCase(TAG_ABSTRACT_NUM))
		{
			String numId = attributes.getValue(ATTR_ABSTRACT_NUM_ID);
			if (StringUtils.isNotBlank(numId))
			{
				mCurrentDef = mNumDefs.addAbstractNumDef(numId);
			}
		}
		else if (tag.equalsIgnoreCase(TAG_LEVEL))
		{
			String val = attributes.getValue(ATTR_LEVEL);
			if (StringUtils.isNotBlank(val) && mCurrentDef != null)
			{
				// A level outside an abstractNum, or inside one with a blank id, leaves
				// mCurrentDef null and is skipped.
				mCurrentLevel = mCurrentDef.addLevelDefinition(StringUtils.getIntFromString(val));
			}
		}
		else if (mCurrentLevel != null)
		{
			// While a level is open, every tag not matched above comes here and only numFmt and
			// start are used, so the num checks below are reached only outside a level.
			if (tag.equalsIgnoreCase(TAG_NUM_FORMAT))
			{
				String val = attributes.getValue(ATTR_VAL);
				if (StringUtils.isNotBlank(val))
				{
					mCurrentLevel.setNumFormat(val);
				}
			}
			else if (tag.equalsIgnoreCase(TAG_START))
			{
				String val = attributes.getValue(ATTR_VAL);
				if (StringUtils.isNotBlank(val))
				{
					mCurrentLevel.setStart(StringUtils.getIntFromString(val));
				}
			}
		}
		else if (tag.equalsIgnoreCase(TAG_NUM))
		{
			String id = attributes.getValue(ATTR_NUM_ID);
			if (StringUtils.isNotBlank(id))
			{
				// The id is kept after w:num closes, so it stays the target for any later
				// w:abstractNumId until the next w:num with a non-blank id.
				mCurrentNumId = id;
			}
		}
		else if (tag.equalsIgnoreCase(TAG_ABSTRACT_NUM_ID))
		{
			String val = attributes.getValue(ATTR_VAL);
			if (StringUtils.isNotBlank(val) && StringUtils.isNotBlank(mCurrentNumId))
			{
				mNumDefs.addNumMapping(mCurrentNumId, val);
			}
		}
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		if (tag.equalsIgnoreCase(TAG_ABSTRACT_NUM))
		{
			mCurrentDef = null;
		}
		else if (tag.equalsIgnoreCase(TAG_LEVEL))
		{
			mCurrentLevel = null;
		}
	}
	
	public void setData(DocxNumberingDefinitions numDefs)
	{
		mNumDefs = numDefs;
	}
	
	private DocxNumberingDefinitions mNumDefs;
	private DocxNumberingDefinition mCurrentDef = null;
	private DocxNumberingLevelDefinition mCurrentLevel = null;
	private String mCurrentNumId = null;
	
	private static final String TAG_ABSTRACT_NUM = "w:abstractNum";
	private static final String ATTR_ABSTRACT_NUM_ID = "w:abstractNumId";
	
	private static final String TAG_NUM = "w:num";
	private static final String ATTR_NUM_ID = "w:numId";
	
	private static final String TAG_ABSTRACT_NUM_ID = "w:abstractNumId";
	
	private static final String TAG_LEVEL = "w:lvl";
	private static final String ATTR_LEVEL = "w:ilvl";
	
	private static final String TAG_NUM_FORMAT = "w:numFmt";
	private static final String ATTR_VAL = "w:val";
	
	private static final String TAG_START = "w:start";
}
