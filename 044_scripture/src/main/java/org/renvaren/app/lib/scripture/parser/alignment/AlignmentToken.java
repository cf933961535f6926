/*
 * Holds one alignment token, an id with an optional word and a secondary flag, built by parse from
 * raw text; getReference parses the stored id into an AlignmentReference again on every call.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentToken {

	private String mId;
	private String mWord;
	private boolean mSecondary;

	public AlignmentToken() {
		mId = "";
		mWord = null;
		mSecondary = false;
	}

	/**
	 * Splits at the first '|' only, so "a|b|c" gives id "a" and word "b|c"; null input leaves an
	 * empty id and a null word.
	 */
	public static AlignmentToken parse(String raw) {
		AlignmentToken token = new AlignmentToken();
		if (raw != null) {
			int pipeIndex = raw.indexOf('|');
			if (pipeIndex < 0) {
				token.setId(raw);
			} else {
				token.setId(raw.substring(0, pipeIndex));
				token.setWord(raw.substring(pipeIndex + 1));
			}
		}
		return token;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		// Null becomes "", so mId is never null.
		mId = (id != null) ? id : "";
	}

	public boolean hasId() {
		return StringUtils.isNotBlank(mId);
	}

	public AlignmentReference getReference() {
		return AlignmentReference.parse(mId);
	}

	public String getWord() {
		return mWord;
	}

	public void setWord(String word) {
		mWord = word;
	}

	public boolean hasWord() {
		// Null and blank words both count as absent.
		return StringUtils.isNotBlank(mWord);
	}

	public boolean isSecondary() {
		return mSecondary;
	}

	public void setSecondary(boolean secondary) {
		mSecondary = secondary;
	}
}
