/*
 * One document reference inside a group, made of a scheme and a document id. The setters turn null
 * into an empty string, and hasDocId is false for a blank id.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentDocumentRef {
	private String mScheme = "";
	private String mDocId = "";

	public String getScheme() { return mScheme; }
	public void setScheme(String value) { mScheme = value != null ? value : ""; }
	public String getDocId() { return mDocId; }
	public void setDocId(String value) { mDocId = value != null ? value : ""; }
	public boolean hasDocId() { return StringUtils.isNotBlank(mDocId); }
}
