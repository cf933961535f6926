package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Elements;

/**
 * A footnote read from a docx footnotes.xml: its id, its caller (the text of its reference run,
 * if any) and the elements of its text.
 */
public class DocxFootnote {
	private final String mId;
	private String mCaller = "";
	private final Elements mElements = new Elements();

	/**
	 * Only the id is fixed. The caller starts as "", and the elements are filled in place through
	 * getElements.
	 */
	public DocxFootnote(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getCaller() {
		return mCaller;
	}

	public void setCaller(String caller) {
		mCaller = caller;
	}

	public boolean hasCaller() {
		return StringUtils.isNotBlank(mCaller);
	}

	public Elements getElements() {
		return mElements;
	}
}
