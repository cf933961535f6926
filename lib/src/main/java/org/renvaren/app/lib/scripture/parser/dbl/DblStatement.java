package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * A copyright statement from DBL metadata, as plain text.
 */
public class DblStatement {
	/**
	 * Starts as "", and setContent stores null as given.
	 */
	private String mContent = "";

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
