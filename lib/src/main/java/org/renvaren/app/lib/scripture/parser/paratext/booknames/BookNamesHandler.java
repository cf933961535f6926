/*
 * Fills a DblBookNames from a book names XML file. Each book start tag adds a new entry and sets
 * its code, then copies the abbr, short and long attributes when they are not blank. Tag names are
 * matched case-sensitively, and setBookNames must be called before parsing.
 */
package org.renvaren.app.lib.scripture.parser.paratext.booknames;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookName;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;
import org.xml.sax.Attributes;

/**
 * Handle the parser events while parsing a book names XML file
 * 
 *
 */
public class BookNamesHandler extends XmlHandler
{
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		if (tag.equals(TAG_BOOK))
		{
			String codestr = attributes.getValue(ATTR_CODE);
			mCurrentBook = mBookNames.addBookName();
			// Unlike the other attributes, the code is set even when it is missing or blank, so
			// every book element yields an entry.
			mCurrentBook.setCode(codestr);
			String abbrstr = attributes.getValue(ATTR_ABBR);
			if (StringUtils.isNotBlank(abbrstr))
			{
				mCurrentBook.setAbbrev(abbrstr);
			}
			String str = attributes.getValue(ATTR_SHORT);
			if (StringUtils.isNotBlank(str))
			{
				mCurrentBook.setShortName(str);
			}
			str = attributes.getValue(ATTR_LONG);
			if (StringUtils.isNotBlank(str))
			{
				mCurrentBook.setLongName(str);
			}
		}
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		String currentTag = tag;
		if (currentTag.equals(TAG_BOOK))
		{
			mCurrentBook = null;
		}
	}
	
	public void setBookNames(DblBookNames bookNames)
	{
		mBookNames = bookNames;
	}
	
	private DblBookNames mBookNames;
	private DblBookName mCurrentBook;
	
	private static final String TAG_BOOK = "book";
	private static final String ATTR_CODE = "code";
	private static final String ATTR_ABBR = "abbr";
	private static final String ATTR_SHORT = "short";
	private static final String ATTR_LONG = "long";
}
