package org.renvaren.app.lib.dictionary.parser.flex;

import java.text.Normalizer;

/**
 * A new value for one writing-system alternative of a text field of a FieldWorks object.
 */
public final class FlexTextUpdate
{
	private final String mObjectId;
	private final String mFieldName;
	private final String mWritingSystem;
	private final String mText;

	public FlexTextUpdate(String objectId, String fieldName, String writingSystem, String text)
	{
		mObjectId = objectId;
		mFieldName = fieldName;
		mWritingSystem = writingSystem;
		// Normalized at construction, so getText always returns NFD text and never null.
		mText = normalize(text);
	}

	/**
	 * FieldWorks keeps its text decomposed (NFD); null counts as empty text.
	 */
	public static String normalize(String text)
	{
		// For example, "é" as the single code point U+00E9 becomes "e" followed by U+0301.
		return (text == null) ? "" : Normalizer.normalize(text, Normalizer.Form.NFD);
	}

	public String getObjectId()
	{
		return mObjectId;
	}

	public String getFieldName()
	{
		return mFieldName;
	}

	public String getWritingSystem()
	{
		return mWritingSystem;
	}

	public String getText()
	{
		return mText;
	}
}
