/*
 * A single alignment token: an id, an optional word and a secondary flag. It is built from a raw
 * string by parse and flagged later by the parser.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentToken {
	private String mId = "";
	private String mWord = null;
	private boolean mSecondary = false;

	public static AlignmentToken parse(String raw) {
		AlignmentToken token = new AlignmentToken();

		if (raw != null) {
			// The split is at the first pipe only, so "a|b|c" gives id "a" and word "b|c". Without
			// a pipe the word stays null, and null input leaves an empty id.
			int pipeIndex = raw.indexOf('|');
			if (pipeIndex < 0) {
				token.setId(StringUtils.unescapeJavaString(raw));
			} else {
				String id = raw.substring(0, pipeIndex);
				token.setId(StringUtils.unescapeJavaString(id));
				token.setWord(StringUtils.unescapeJavaString(raw.substring(pipeIndex + 1)));
			}
		}

		return token;
	}

	public String getId() { return mId; }
	public void setId(String value) { mId = value != null ? value : ""; }
	public boolean hasId() { return StringUtils.isNotBlank(mId); }

	/**
	 * The id is parsed again on each call, and the result is null when the id is not 11 or 12
	 * digits.
	 */
	public AlignmentReference getReference() {
		return AlignmentReference.parse(mId);
	}

	public String getWord() { return mWord; }
	public void setWord(String value) { mWord = value; }
	public boolean hasWord() { return StringUtils.isNotBlank(mWord); }
	public boolean isSecondary() { return mSecondary; }
	public void setSecondary(boolean value) { mSecondary = value; }
}
