/*
 * Two ordered token lists, source and target, read from a group's nonEquivalent metadata. The
 * getters hand out the live lists, so changes made through them show up here.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import java.util.ArrayList;
import java.util.List;

public class AlignmentNonEquivalent {
	private final List<AlignmentToken> mSourceTokens = new ArrayList<>();
	private final List<AlignmentToken> mTargetTokens = new ArrayList<>();

	public List<AlignmentToken> getSourceTokens() { return mSourceTokens; }
	public void addSourceToken(AlignmentToken value) { mSourceTokens.add(value); }
	public List<AlignmentToken> getTargetTokens() { return mTargetTokens; }
	public void addTargetToken(AlignmentToken value) { mTargetTokens.add(value); }
}
