/*
 * One alignment record: ordered source and target token lists plus lookups by token id, which the
 * parser uses to flag secondary tokens.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import java.util.ArrayList;
import java.util.List;

public class AlignmentRecord {
	private final List<AlignmentToken> mSourceTokens = new ArrayList<>();
	private final List<AlignmentToken> mTargetTokens = new ArrayList<>();

	public List<AlignmentToken> getSourceTokens() { return mSourceTokens; }
	public void addSourceToken(AlignmentToken value) { mSourceTokens.add(value); }
	public List<AlignmentToken> getTargetTokens() { return mTargetTokens; }
	public void addTargetToken(AlignmentToken value) { mTargetTokens.add(value); }
	public AlignmentToken getSourceTokenWithId(String id) { return getTokenWithId(mSourceTokens, id); }
	public AlignmentToken getTargetTokenWithId(String id) { return getTokenWithId(mTargetTokens, id); }

	/**
	 * A linear scan returns the first token whose id equals the given one, or null if none does.
	 * Stored ids are never null, so a null id finds nothing.
	 */
	private AlignmentToken getTokenWithId(List<AlignmentToken> tokens, String id) {
		AlignmentToken result = null;
		for (AlignmentToken token : tokens) {
			if (token.getId().equals(id)) {
				result = token;
				break;
			}
		}
		return result;
	}
}
