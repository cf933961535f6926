package org.renvaren.app.lib.common.parser.xlsx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Helpers for cell references and part paths in XLSX files.
 */
public class XlsxUtils {

	private XlsxUtils() {}

	/**
	 * Column letters to a 1-based index: "A" gives 1, "Z" 26, "AA" 27. Anything else gives 0.
	 */
	public static int columnLettersToIndex(String letters) {
		int result = 0;
		if (letters != null) {
			// Lower case is accepted through upper-casing, so "ab" gives 28; a digit, as in "A1",
			// gives 0.
			for (char ch : letters.trim().toUpperCase().toCharArray()) {
				if (ch < 'A' || ch > 'Z') {
					return 0;
				}
				result = result * 26 + (ch - 'A' + 1);
			}
		}
		return result;
	}

	/**
	 * A 1-based column index to letters: 1 gives "A", 27 "AA".
	 */
	public static String columnIndexToLetters(int index) {
		StringBuilder sb = new StringBuilder();
		while (index > 0) {
			// Letters have no zero digit, hence the minus one. 28 gives rem 1, so B, then 1 gives
			// A, so AB. Zero or less gives an empty string.
			int rem = (index - 1) % 26;
			sb.insert(0, (char) ('A' + rem));
			index = (index - 1) / 26;
		}
		return sb.toString();
	}

	/**
	 * Resolves "." and ".." segments and drops empty ones: "xl/worksheets/../sheet.xml" gives
	 * "xl/sheet.xml".
	 */
	public static String normaliseZipPath(String path) {
		Deque<String> parts = new ArrayDeque<>();
		for (String part : path.replace("\\", "/").split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				// A .. at the top has nothing to remove and is ignored, so "../a.xml" gives
				// "a.xml". Leading slashes are lost too.
				parts.pollLast();
			} else {
				parts.addLast(part);
			}
		}
		return String.join("/", parts);
	}

}
