/*
 * Pairs a text with either a WritingSystem or a string code. Each constructor sets one of them and
 * nulls the other, though the setters can later fill both.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MultiTextItem
{
	private WritingSystem mWritingSystem;
	private String mWsCode;
	private String mText;

	public MultiTextItem(WritingSystem ws, String text)
	{
		mWritingSystem = ws;
		mWsCode = null;
		mText = text;
	}

	public MultiTextItem(String wsCode, String text)
	{
		mWsCode = wsCode;
		mText = text;
		mWritingSystem = null;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public String getCode()
	{
		return mWsCode;
	}

	/**
	 * Null and blank codes both give false, which lets MultiText.getItem call getCode().equals
	 * only after this check.
	 */
	public boolean hasCode()
	{
		return StringUtils.isNotBlank(mWsCode);
	}

	public void setCode(String code)
	{
		mWsCode = code;
	}

	public WritingSystem getWritingSystem()
	{
		return mWritingSystem;
	}

	public void setWritingSystem(WritingSystem writingSystem)
	{
		this.mWritingSystem = writingSystem;
	}
}
