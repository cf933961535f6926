package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxStyleType;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class handles the parsing of the styles.xml files
 * 
 * 
 */
public class DocxStylesHandler extends XmlHandler
{
	/**
	 * Child property tags apply to the style opened most recently; outside a style, mCurrentStyle
	 * is null and they are skipped.
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		if (tag.equalsIgnoreCase(TAG_STYLE))
		{
			String type = attributes.getValue(ATTR_STYLE_TYPE);
			String id = attributes.getValue(ATTR_STYLE_ID);
			// The type and id are passed through even when missing; how a null type is mapped
			// depends on DocxStyleType.fromString.
			mCurrentStyle = mData.add(DocxStyleType.fromString(type), id);
			String isDefault = attributes.getValue(ATTR_IS_DEFAULT);
			if (StringUtils.isNotBlank(isDefault))
			{
				// Only the exact value "1" counts as true; any other non-blank value sets false,
				// and a missing attribute leaves the default.
				mCurrentStyle.setDefault(isDefault.equals("1"));
			}
			String isCustom = attributes.getValue(ATTR_IS_CUSTOM);
			if (StringUtils.isNotBlank(isCustom))
			{
				mCurrentStyle.setCustom(isCustom.equals("1"));
			}
		}
		else if (mCurrentStyle == null)
		{
			// Outside a w:style there is no current style, so formatting elements such as those
			// in docDefaults, which come before the styles, are skipped.
		}
		else if (tag.equalsIgnoreCase(TAG_BOLD))
		{
			// A w:val of "0", "false" or "off" turns bold off; otherwise presence turns it on. The
			// same holds for italic and strike; underline is off only for "none", and keep flags
			// are set by presence alone.
			mCurrentStyle.getRunProperties().setBold(isOn(attributes.getValue(ATTR_VAL)));
		}
		else if (tag.equalsIgnoreCase(TAG_ITALIC))
		{
			mCurrentStyle.getRunProperties().setItalic(isOn(attributes.getValue(ATTR_VAL)));
		}
		else if (tag.equalsIgnoreCase(TAG_STRIKETHROUGH))
		{
			mCurrentStyle.getRunProperties().setStrikethrough(isOn(attributes.getValue(ATTR_VAL)));
		}
		else if (tag.equalsIgnoreCase(TAG_UNDERLINE))
		{
			mCurrentStyle.getRunProperties().setUnderline(!"none".equalsIgnoreCase(attributes.getValue(ATTR_VAL)));
		}
		else if (tag.equalsIgnoreCase(TAG_TEXT_COLOR))
		{
			String val = attributes.getValue(ATTR_VAL);
			if (StringUtils.isNotBlank(val))
			{
				mCurrentStyle.getRunProperties().setColor(val);
			}
		}
		else if (tag.equalsIgnoreCase(TAG_INDENTATION))
		{
			String indent = attributes.getValue(ATTR_FIRST_LINE_INDENT);
			if (StringUtils.isNotBlank(indent))
			{
				// Only the first-line indent is read; other indent attributes are ignored.
				mCurrentStyle.getParaProperties().getIndent().setFirstLineIndent(indent);
			}
		}
		else if (tag.equalsIgnoreCase(TAG_KEEP_NEXT))
		{
			mCurrentStyle.getParaProperties().setKeepWithNext(true);
		}
		else if (tag.equalsIgnoreCase(TAG_KEEP_LINES_TOGETHER))
		{
			mCurrentStyle.getParaProperties().setKeepLinesTogether(true);
		}
		else if (tag.equalsIgnoreCase(TAG_STYLE_NAME))
		{
			String name = attributes.getValue(ATTR_VAL);
			if (StringUtils.isNotBlank(name))
			{
				mCurrentStyle.setName(name);
			}
		}
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		if (tag.equalsIgnoreCase(TAG_STYLE))
		{
			// Cleared so property tags after the style closes are not applied to it.
			mCurrentStyle = null;
		}
	}
	
	public void setData(DocxStyles styles)
	{
		mData = styles;
	}

	private static boolean isOn(String val)
	{
		return val == null || !(val.equals("0") || val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off"));
	}

	private DocxStyles mData;
	private DocxStyle mCurrentStyle;
	
	private static final String TAG_STYLE = "w:style";
	private static final String TAG_BOLD = "w:b";
	private static final String TAG_ITALIC = "w:i";
	private static final String TAG_STRIKETHROUGH = "w:strike";
	private static final String TAG_UNDERLINE = "w:u";
	private static final String TAG_TEXT_COLOR = "w:color";
	private static final String TAG_STYLE_NAME = "w:name";
	private static final String TAG_INDENTATION = "w:ind";
	private static final String TAG_KEEP_NEXT = "w:keepNext";
	private static final String TAG_KEEP_LINES_TOGETHER = "w:keepLines";
	
	private static final String ATTR_VAL = "w:val";
	private static final String ATTR_STYLE_ID = "w:styleId";
	private static final String ATTR_STYLE_TYPE = "w:type";
	private static final String ATTR_IS_DEFAULT = "w:default";
	private static final String ATTR_IS_CUSTOM = "w:customStyle";
	private static final String ATTR_FIRST_LINE_INDENT = "w:firstLine";
}
