package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoCopyright {
	private final List<String> mStatements = new ArrayList<String>();

	/**
	 * Blank or null statements are dropped, so every stored statement has text.
	 */
	public void addStatement(String statement) {
		if (StringUtils.isNotBlank(statement)) {
			mStatements.add(statement);
		}
	}

	public List<String> getStatements() {
		return mStatements;
	}

	public boolean hasStatements() {
		return !mStatements.isEmpty();
	}

	/** Get the first statement, or empty string if no statements. */
	public String getFirstStatement() {
		return mStatements.isEmpty() ? "" : mStatements.get(0);
	}

	/** Get all statements joined by newline. */
	public String getAllStatements() {
		// Separators go only between entries. For example, "A" and "B" give "A\nB", and no
		// statements give "".
		StringBuilder sb = new StringBuilder();
		for (String statement : mStatements) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(statement);
		}
		return sb.toString();
	}
}
