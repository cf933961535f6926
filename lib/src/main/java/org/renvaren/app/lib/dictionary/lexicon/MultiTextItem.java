/*
 * Stores one text together with the writing system it belongs to, given either as a WritingSystem
 * object or as a string code, plus optional GUIDs and a field name carried alongside the text.
 * Each constructor sets one of the two keys and leaves the other null, which decides whether
 * MultiText finds the item by object or by code.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MultiTextItem {

	private WritingSystem mWritingSystem;
	private String mWsCode;
	private String mText;
	private String mFieldWorksParagraphGuid;
	private String mFieldWorksObjectGuid;
	private String mFieldWorksFieldName;

	/**
	 * The code stays null, so code lookups in MultiText skip this item.
	 */
	public MultiTextItem(WritingSystem ws, String text) {
		mWritingSystem = ws;
		mWsCode = null;
		mText = text;
	}
	
	/**
	 * The writing system stays null until setWritingSystem is called.
	 */
	public MultiTextItem(String wsCode, String text) {
		mWsCode = wsCode;
		mText = text;
		mWritingSystem = null;
	}

	public String getText() {
		return mText;
	}
	public void setText(String text) {
		mText = text;
	}

	public String getCode() {
		return mWsCode;
	}
	/**
	 * A blank code counts as none, so such items never match a code lookup.
	 */
	public boolean hasCode() {
		return StringUtils.isNotBlank(mWsCode);
	}
	public void setCode(String code) {
		mWsCode = code;
	}

	public WritingSystem getWritingSystem() {
		return mWritingSystem;
	}
	public void setWritingSystem(WritingSystem writingSystem) {
		mWritingSystem = writingSystem;
	}

	public String getFieldWorksParagraphGuid() {
		return mFieldWorksParagraphGuid;
	}
	public void setFieldWorksParagraphGuid(String fieldWorksParagraphGuid) {
		mFieldWorksParagraphGuid = fieldWorksParagraphGuid;
	}

	public String getFieldWorksObjectGuid() {
		return mFieldWorksObjectGuid;
	}
	public void setFieldWorksObjectGuid(String fieldWorksObjectGuid) {
		mFieldWorksObjectGuid = fieldWorksObjectGuid;
	}

	public String getFieldWorksFieldName() {
		return mFieldWorksFieldName;
	}
	public void setFieldWorksFieldName(String fieldWorksFieldName) {
		mFieldWorksFieldName = fieldWorksFieldName;
	}
	
}
