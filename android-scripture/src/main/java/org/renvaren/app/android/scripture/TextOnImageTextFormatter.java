/*
 * Drops one trailing comma, ignoring whitespace after it, then trims: "word, " becomes "word";
 * text without such a comma is returned as given.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.lib.common.utils.StringUtils;

public class TextOnImageTextFormatter {
	public static String trimTrailingComma(String text) {
		String trimmed = text;
		if (StringUtils.isNotBlank(trimmed)) {
			int i = trimmed.length() - 1;
			while (i >= 0 && Character.isWhitespace(trimmed.charAt(i))) {
				i--;
			}
			if (i >= 0 && trimmed.charAt(i) == ',') {
				trimmed = trimmed.substring(0, i);
				trimmed = trimmed.trim();
			}
		}
		return trimmed;
	}
}
