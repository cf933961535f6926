/*
 * One term localization: an id fixed at construction, plus a gloss and a definition that may be
 * null.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.utils.StringUtils;

public class TermLocalization {
	private final String mId;
	private String mGloss;
	private String mDefinition;
	
	public TermLocalization(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getGloss() {
		return mGloss;
	}
	
	/**
	 * Both has-methods treat blank text as absent, so the getters may still return null or
	 * whitespace.
	 */
	public boolean hasGloss() {
		return StringUtils.isNotBlank(mGloss);
	}

	public void setGloss(String gloss) {
		mGloss = gloss;
	}

	public String getDefinition() {
		return mDefinition;
	}

	public boolean hasDefinition() {
		return StringUtils.isNotBlank(mDefinition);
	}
	
	public void setDefinition(String definition) {
		mDefinition = definition;
	}
}
