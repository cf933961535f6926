/*
 * Turns Markdown lines into USFM lines for one book. toSfmLines adds an \id line, then checks each
 * trimmed line in turn for headings of levels 1 to 4, an image line, or body text. Each image
 * starts a new numbered \page. Body text becomes \m with bold and italic markers rewritten. The
 * book id sets two modes: front or back matter keeps text before the first image, and ids like
 * "B001" turn level-1 headings into \h and \toc2.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoMdToSfmConverter {
	/**
	 * The negative lookahead stops "## x" from matching as a level-1 heading.
	 */
	private static final Pattern H1_PATTERN = Pattern.compile("^#(?!#)\\s+(.+)$");
	private static final Pattern H2_PATTERN = Pattern.compile("^##(?!#)\\s+(.+)$");
	private static final Pattern H3_PATTERN = Pattern.compile("^###(?!#)\\s+(.+)$");
	private static final Pattern H4_PATTERN = Pattern.compile("^####\\s+(.+)$");
	/**
	 * The whole trimmed line must be one image. Group 2 is the path inside the parentheses.
	 */
	private static final Pattern IMAGE_PATTERN = Pattern.compile("^!\\[([^]]*)]\\(([^)]+)\\)\\s*$");
	private static final Pattern BOLD_ITALIC_PATTERN = Pattern.compile("\\*\\*\\*(.+?)\\*\\*\\*");
	private static final Pattern BOLD_PATTERN = Pattern.compile("\\*\\*(.+?)\\*\\*");
	// Skips asterisks that close the \bd and \bdit markers produced above
	private static final Pattern ITALIC_PATTERN = Pattern.compile("(?<!\\\\bd|\\\\bdit)\\*(.+?)(?<!\\\\bd|\\\\bdit)\\*");

	private BurritoMdToSfmConverter() {
	}

	/**
	 * Order matters: triple asterisks first, then double, then single. For example, "***a*** and
	 * *b*" becomes "\bdit a\bdit* and \it b\it*".
	 */
	private static String convertMarkdownFormattingToUsfm(String line) {
		line = BOLD_ITALIC_PATTERN.matcher(line).replaceAll("\\\\bdit $1\\\\bdit*");
		line = BOLD_PATTERN.matcher(line).replaceAll("\\\\bd $1\\\\bd*");
		line = ITALIC_PATTERN.matcher(line).replaceAll("\\\\it $1\\\\it*");
		return line;
	}

	public static List<String> toSfmLines(List<String> mdLines, String bookId) {
		List<String> sfm = new ArrayList<String>();
		boolean isFrontOrBack = isFrontOrBackIngredient(bookId);
		boolean isNumberedStoryBook = isNumberedStoryBookId(bookId);
		int pageNumber = 0;

		// A blank or null id leaves out the \id line.
		if (StringUtils.isNotBlank(bookId)) {
			sfm.add("\\id " + bookId);
		}

		for (String rawLine : mdLines) {
			// Every line is trimmed, so indented Markdown is treated like flush text, and empty
			// lines are dropped.
			String line = rawLine.trim();
			if (line.isEmpty()) {
				continue;
			}

			Matcher h1 = H1_PATTERN.matcher(line);
			if (h1.matches()) {
				String heading = h1.group(1).trim();
				// For example, "# Creation" in book "B001" gives "\h Creation" and "\toc2
				// Creation", while in "GEN" it gives "\mt1 Creation".
				if (isNumberedStoryBook) {
					sfm.add("\\h " + heading);
					sfm.add("\\toc2 " + heading);
				} else {
					sfm.add("\\mt1 " + heading);
				}
				continue;
			}

			Matcher h2 = H2_PATTERN.matcher(line);
			if (h2.matches()) {
				sfm.add("\\s1 " + h2.group(1).trim());
				continue;
			}

			Matcher h3 = H3_PATTERN.matcher(line);
			if (h3.matches()) {
				sfm.add("\\s2 " + h3.group(1).trim());
				continue;
			}

			Matcher h4 = H4_PATTERN.matcher(line);
			if (h4.matches()) {
				sfm.add("\\s3 " + h4.group(1).trim());
				continue;
			}

			Matcher img = IMAGE_PATTERN.matcher(line);
			if (img.matches()) {
				// The page count starts at 1 and goes up by one per image line, so the third image
				// emits "\page 3".
				pageNumber++;
				sfm.add("\\page " + pageNumber);
				sfm.add("\\img " + img.group(2).trim());
				continue;
			}

			// Text before the first image is dropped, except in front and back matter
			if (!isFrontOrBack && pageNumber == 0) {
				continue;
			}

			String convertedLine = convertMarkdownFormattingToUsfm(line);
			// Any line not caught above, including a level-5 heading, becomes an \m paragraph.
			sfm.add("\\m " + convertedLine);
		}

		return sfm;
	}

	private static boolean isFrontOrBackIngredient(String bookId) {
		return "FRT".equalsIgnoreCase(bookId) || "BAK".equalsIgnoreCase(bookId);
	}

	private static boolean isNumberedStoryBookId(String bookId) {
		// Needs an upper-case B and exactly three digits, so "B012" matches and "B12" or "b012"
		// does not.
		return (bookId != null) && bookId.matches("^B\\d{3}$");
	}
}
