/*
 * One term rendering: an id fixed at construction, a guess flag that defaults to false, and a
 * renderings string that hasRendering counts as present only when non-blank.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.utils.StringUtils;

public class TermRendering {
	private final String mId;
	private boolean mGuess;
	private String mRenderings;
	
	public TermRendering(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public boolean isGuess() {
		return mGuess;
	}
	
	public void setGuess(boolean value) {
		mGuess = value;
	}
	
	public String getRenderings() {
		return mRenderings;
	}

	public boolean hasRendering() {
		return StringUtils.isNotBlank(mRenderings);
	}
	
	public void setRenderings(String renderings) {
		mRenderings = renderings;
	}
}
