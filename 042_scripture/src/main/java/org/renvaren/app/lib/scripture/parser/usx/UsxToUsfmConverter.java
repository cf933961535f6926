/*
 * Converts parsed USX books and chapters into lists of USFM text lines. The two public methods
 * visit paragraphs in document order and pass each one to addPara. addPara sends tables to
 * addTable; other paragraphs go through convertInlineTags and are then split into output lines.
 * convertInlineTags rewrites inline XML-style markup with regular expressions, one tag kind per
 * pass, in a fixed order. The only shared state is the set of compiled patterns, which are never
 * reassigned.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttribute;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;

public class UsxToUsfmConverter {
	/**
	 * Matches both opening and closing char tags, so one left-to-right scan can keep a stack of
	 * open styles.
	 */
	private final Pattern mCharPattern = Pattern.compile("<char (.*?)>|</char>");
	/**
	 * Without DOTALL, '.' does not match line breaks, so a note whose body spans a newline is not
	 * converted.
	 */
	private final Pattern mNotePattern = Pattern.compile("<note (.*?)>(.*?)</note>");
	private final Pattern mRefPattern = Pattern.compile("<ref loc=\"(.*?)\".*?>(.*?)</ref>");
	/**
	 * Group 1 keeps verse lists and ranges such as "3-5" or "3a,4", with an optional right-to-left
	 * mark. A number that is not followed directly by a lowercase style attribute is left
	 * unconverted.
	 */
	private final Pattern mVerseStartPattern = Pattern.compile("<verse number=\"([0-9]+\\w?(\\u200F?[\\-,\\u2011][0-9]+\\w?)*)\" style=\"([a-z]+)\".*?/>");
	private final Pattern mVerseEndPattern = Pattern.compile("<verse eid=\".*?\".*?/>");
	private final Pattern mFigurePattern = Pattern.compile("<figure (.*?)>(.*?)</figure>");
	private final Pattern mUnmatchedPattern = Pattern.compile("<unmatched (.*?)/>");

	public UsxToUsfmConverter() {
	}

	/**
	 * The output starts with an \id line, followed by header, title and intro paragraphs. Each
	 * chapter always gets a \c line here, with no hasChapterNumber check.
	 */
	public List<String> getUsfmFromUsxBook(UsxBook book) {
		List<String> lines = new ArrayList<String>();
		lines.add("\\id " + book.getBookCode());
		for (UsxPara para : book.getHeaderParas()) {
			addPara(para, lines);
		}
		for (UsxPara para : book.getTitleParas()) {
			addPara(para, lines);
		}
		for (UsxPara para : book.getIntroParas()) {
			addPara(para, lines);
		}
		for (UsxChapter chapter : book.getChapters()) {
			lines.add("\\c " + chapter.getChapterNumber());
			for (UsxPara para : chapter.getParas()) {
				addPara(para, lines);
			}
		}
		return lines;
	}

	public List<String> getUsfmFromUsxChapter(UsxChapter chapter) {
		List<String> lines = new ArrayList<String>();
		// A chapter without a number yields only its paragraph lines.
		if (chapter.hasChapterNumber()) {
			lines.add("\\c " + chapter.getChapterNumber());
		}
		for (UsxPara para : chapter.getParas()) {
			addPara(para, lines);
		}
		return lines;
	}

	private void addPara(UsxPara para, List<String> lines) {
		String paraStyle = para.getStyle();
		if (para instanceof UsxTable) {
			addTable((UsxTable)para, lines);
		} else if (!paraStyle.equals("e")) {
			String usfmParaStyle = getUsfmParaStyle(paraStyle);
			String paraText = para.getText();
			if (StringUtils.isNotBlank(paraText)) {
				paraText = convertInlineTags(paraText, true);
				addLines(paraText, usfmParaStyle, lines);
			} else {
				lines.add("\\" + usfmParaStyle);
			}
		}
	}

	/**
	 * Only the first piece of the split text carries the paragraph marker. Later pieces, usually
	 * lines starting with \v, are added unchanged.
	 */
	private void addLines(String paraText, String paraStyle, List<String> lines) {
		List<String> linesToAdd = StringUtils.split(paraText, '\n');
		boolean isFirstLine = true;
		for ( String line : linesToAdd) {
			if (isFirstLine) {
				// The paragraph marker goes on its own line when the text starts with a verse
				if (paraText.startsWith("\\v ")) {
					lines.add("\\" + paraStyle);
					lines.add(line);
				} else if (StringUtils.isNotBlank(line)) {
					lines.add("\\" + paraStyle + " " + line);
				} else {
					lines.add("\\" + paraStyle);
				}
			} else  {
				lines.add(line);
			}
			isFirstLine = false;
		}
	}

	/**
	 * The order of the passes matters. Char and ref tags inside a note are already rewritten when
	 * the note pattern runs. Verse tags go last, so the newline they may insert does not break
	 * earlier single-line matches.
	 */
	private String convertInlineTags(String text, boolean newlineBeforeVerseTags) {
		String paraText = convertCharTags(text);
		paraText = convertRefTags(paraText);
		paraText = convertNoteTags(paraText);
		paraText = convertFigureTags(paraText);
		paraText = convertOptbreakTags(paraText);
		paraText = removeUnmatchedTags(paraText);
		paraText = convertVerseTags(paraText, newlineBeforeVerseTags);
		return paraText;
	}

	/**
	 * Each row's marker gets its own line, followed by one "\style text" line per cell. Verse tags
	 * are converted without a newline so a verse stays inside its cell.
	 */
	private void addTable(UsxTable table, List<String> lines) {
		for (UsxTableRow row : table.getRows()) {
			lines.add("\\" + row.getStyle());
			for (UsxTableCell cell : row.getCells()) {
				String paraText = convertInlineTags(cell.getText(), false);
				lines.add("\\" + cell.getStyle() + " " + paraText);
			}
		}
	}

	private String getUsfmParaStyle(String paraStyle) {
		return paraStyle;
	}

	/**
	 * Example: <char style="bd">a<char style="bd">b</char></char> becomes "\bd a\+bd b\+bd*\bd*".
	 * The inner tag is marked with "+" because the same style is still open.
	 */
	private String convertCharTags(String input) {
		Matcher m = mCharPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		// Stack of open char tags and whether each one was nested inside the same style
		List<SfmAttributes> charAttributes = new ArrayList<SfmAttributes>();
		List<Boolean> charNested = new ArrayList<Boolean>();
		while (m.find()) {
			SfmAttributes attrs;

			String tag = m.group(0);

			String replace;

			// A close tag with an empty stack is simply dropped.
			if (tag.equals("</char>")) {
				attrs = null;
				boolean wasNested = false;
				if (!charAttributes.isEmpty()) {
					int lastIndex = charAttributes.size() - 1;
					attrs = charAttributes.get(lastIndex);
					wasNested = charNested.get(lastIndex);
					charAttributes.remove(lastIndex);
					charNested.remove(lastIndex);
				}
				replace = "";
				if (attrs != null) {
					String charStyle = attrs.getAttributeValue("style");
					// Only w, rb and jmp styles write their other attributes after a "|". For
					// example, style w with lemma="x" closes as |lemma="x"\w*.
					if (charStyle.equals("w") || charStyle.equals("rb") ||
						charStyle.equals("jmp")) {
						replace += "|";
						for (SfmAttribute attr : attrs) {
							if (!attr.getName().equals("style")) {
								// The first attribute follows the "|" directly; later ones are
								// separated by a space.
								if (!replace.endsWith("|")) {
									replace += " ";
								}
								replace += attr.getName() + "=\"" + attr.getValue() + "\"";
							}
						}
					}
					replace += "\\" + (wasNested ? "+" : "") + charStyle + "*";
				}
			} else {
				attrs = new SfmAttributes(m.group(1));
				String charStyle = attrs.getAttributeValue("style");
				// Nesting is detected only when this same style is open somewhere on the stack,
				// not when any char style is open.
				boolean isNested = isStyleAlreadyOpen(charAttributes, charStyle);
				// The end marker is written at the matching close tag, which pops these
				// attributes.
				replace = "\\" + (isNested ? "+" : "") + charStyle + " ";
				charAttributes.add(attrs);
				charNested.add(isNested);
			}
			// quoteReplacement stops the backslashes in USFM markers from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}


	private boolean isStyleAlreadyOpen(List<SfmAttributes> charAttributes, String style) {
		for (SfmAttributes attrs : charAttributes) {
			if (style.equals(attrs.getAttributeValue("style"))) {
				return true;
			}
		}
		return false;
	}

	private String convertNoteTags(String input) {
		Matcher m = mNotePattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			SfmAttributes attrs = new SfmAttributes(m.group(1));
			// Missing attributes default to empty. Caller "+", category "x" and style "f" give "\f
			// + \cat x\cat* text\f*".
			String caller = attrs.getAttributeValue("caller", "");
			String category = attrs.getAttributeValue("category", "");
			String style = attrs.getAttributeValue("style", "");
			String text = m.group(2);
			text = convertCharTags(text);
			String categorySfm = "";
			if (StringUtils.isNotBlank(category)) {
				// The \cat marker is written only when a category is present.
				categorySfm = "\\cat " + category + "\\cat* ";
			}
			String replace = "\\" + style + " " + caller + " " + categorySfm + text + "\\" + style + "*";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String convertRefTags(String input) {
		Matcher m = mRefPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String loc = m.group(1);
			String text = m.group(2);
			// <ref loc="GEN 1:1">here</ref> becomes "[here](GEN 1:1)".
			String replace = "[" + text + "](" + loc + ")";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Self-closing unmatched tags are deleted together with their attributes.
	 */
	private String removeUnmatchedTags(String input) {
		Matcher m = mUnmatchedPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The first pass turns verse start tags into \v markers. The second pass deletes verse end
	 * tags, which have an eid attribute. <verse number="3-4" style="v"/> becomes "\n\v 3-4 " when
	 * newline is true.
	 */
	private String convertVerseTags(String input, boolean newline) {
		Matcher m = mVerseStartPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String verseNumber = m.group(1);
			String replace = "\\v " + verseNumber + " ";
			if (newline) {
				replace = "\n" + replace;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		String input2 = sb.toString();
		m = mVerseEndPattern.matcher(input2);
		// The buffer is reused, so it must be emptied before the second pass appends to it.
		sb.setLength(0);
		while (m.find()) {
			String replace = "";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String convertFigureTags(String input) {
		Matcher m = mFigurePattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String caption = m.group(2);
			SfmAttributes attrs = new SfmAttributes(m.group(1));
			String filename = attrs.getAttributeValue("file", "");
			String desc = attrs.getAttributeValue("desc", "");
			String size = attrs.getAttributeValue("size", "");
			String loc = attrs.getAttributeValue("loc", "");
			String ref = attrs.getAttributeValue("ref", "");
			String copyright = attrs.getAttributeValue("copy", "");
			// Always writes seven pipe-separated fields in this order; a missing attribute leaves
			// its field empty.
			String replace = "\\fig " + desc + "|" + filename + "|" + size + "|" + loc + "|" + copyright +
				"|" + caption + "|" + ref + "\\fig*";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String convertOptbreakTags(String input) {
		// Null input yields an empty string; each optbreak tag, with or without spaces before
		// "/>", becomes "//".
		return (input != null) ? input.replaceAll("<optbreak\\s*/>", "//") : "";
	}
}
