/*
 * Group-level metadata: creator and conformsTo strings, two model-info objects (the primary one
 * and the one read from the retry key), and a set of non-equivalent tokens.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentGroupMeta {
	private String mCreator = "";
	private String mConformsTo = "";
	/**
	 * The three nested objects are final and created up front, so their getters never return null,
	 * and a JSON section that is absent leaves them holding empty values.
	 */
	private final AlignmentLlmInfo mLlm = new AlignmentLlmInfo();
	private final AlignmentLlmInfo mRetryLlm = new AlignmentLlmInfo();
	private final AlignmentNonEquivalent mNonEquivalent = new AlignmentNonEquivalent();

	public String getCreator() { return mCreator; }
	public void setCreator(String value) { mCreator = value != null ? value : ""; }
	public String getConformsTo() { return mConformsTo; }
	public void setConformsTo(String value) { mConformsTo = value != null ? value : ""; }
	public boolean hasCreator() { return StringUtils.isNotBlank(mCreator); }
	public AlignmentLlmInfo getLlm() { return mLlm; }
	public AlignmentLlmInfo getRetryLlm() { return mRetryLlm; }
	public AlignmentNonEquivalent getNonEquivalent() { return mNonEquivalent; }
}
