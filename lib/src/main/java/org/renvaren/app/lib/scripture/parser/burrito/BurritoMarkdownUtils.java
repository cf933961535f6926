package org.renvaren.app.lib.scripture.parser.burrito;

/**
 * Utility methods for converting Markdown content to plain text.
 * Strips markdown formatting (links, emphasis, headers, etc.) while preserving
 * the text content.
 */
public class BurritoMarkdownUtils {

	private BurritoMarkdownUtils() {
	}

	/**
	 * Converts Markdown content to plain text.
	 * Removes links (keeps text, removes URL), emphasis markers, headers, etc.
	 *
	 * @param markdown The Markdown content to convert.
	 * @return Plain text content with formatting removed.
	 */
	public static String toPlainText(String markdown) {
		// Null gives an empty string.
		if (markdown == null) {
			return "";
		}

		String text = markdown;

		// Links are stripped before the emphasis rules, so the link text keeps its markers until
		// the next steps remove them. For example "[a](u)" gives "a".
		text = text.replaceAll("\\[([^\\]]*?)\\]\\([^)]*?\\)", "$1");
		text = text.replaceAll("\\[([^\\]]*?)\\]\\[[^\\]]*?\\]", "$1");
		// Double markers must go before single ones, or "**x**" would leave stray asterisks.
		text = text.replaceAll("\\*\\*([^*]*?)\\*\\*", "$1");
		text = text.replaceAll("__([^_]*?)__", "$1");
		text = text.replaceAll("\\*([^*]*?)\\*", "$1");
		text = text.replaceAll("_([^_]*?)_", "$1");
		text = text.replaceAll("(?m)^#{1,6}\\s*", "");
		text = text.replaceAll("(?m)^[=\\-]{2,}\\s*$", "");
		text = text.replaceAll("`([^`]*?)`", "$1");
		// Three or more line breaks collapse to one blank line.
		text = text.replaceAll("(\r?\n\\s*){3,}", "\n\n");

		return text.trim();
	}
}
