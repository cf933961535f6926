package org.renvaren.app.lib.scripture.parser.dbl;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The copyright section of DBL metadata.
 */
public class DblCopyright {
	private DblStatement mFullStatement = null;

	/**
	 * Creates the statement on first use, so the parser can fill it.
	 */
	public DblStatement getFullStatement() {
		if (mFullStatement == null) {
			mFullStatement = new DblStatement();
		}
		return mFullStatement;
	}

	/**
	 * Unlike getFullStatement, this never creates the statement, so a check does not leave an
	 * empty one behind.
	 */
	public boolean hasFullStatement() {
		return mFullStatement != null && StringUtils.isNotBlank(mFullStatement.getContent());
	}
}
