/*
 * Converts an HTML fragment into a list of lines, each starting with a USFM-style paragraph or
 * table marker. addBlocks splits the input into paragraphs, headings, blockquotes, lists and
 * tables, and hands each to a handler that chooses the marker. Every piece of text passes through
 * convertInlineContent, which rewrites links, references, footnotes and character styles into
 * inline markers, then strips leftover tags and decodes entities. List items recurse into
 * addBlocks, so their inner blocks are split the same way. Lines that end up blank are dropped.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AquiferHtmlContentConverter
{
	/**
	 * These are capture-group numbers of BLOCK_PATTERN's alternatives; group 1, the paragraph
	 * body, is read directly. Reordering the alternatives means updating these numbers.
	 */
	private static final int HEADING_GROUP = 2;
	private static final int BLOCKQUOTE_GROUP = 3;
	private static final int UNORDERED_LIST_GROUP = 4;
	private static final int ORDERED_LIST_GROUP = 5;
	private static final int TABLE_GROUP = 6;
	/**
	 * A single alternation finds blocks in document order. Each lazy body ends at the first close
	 * tag of its kind, and DOTALL lets bodies span lines.
	 */
	private static final Pattern BLOCK_PATTERN = Pattern.compile(
			"<p[^>]*>(.*?)</p>|" +
			"<h[1-6][^>]*>(.*?)</h[1-6]>|" +
			"<blockquote[^>]*>(.*?)</blockquote>|" +
			"<ul[^>]*>(.*?)</ul>|" +
			"<ol[^>]*>(.*?)</ol>|" +
			"<table[^>]*>(.*?)</table>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAGRAPH_PATTERN = Pattern.compile("<p[^>]*>(.*?)</p>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern LIST_ITEM_PATTERN = Pattern.compile("<li[^>]*>(.*?)</li>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy body and the anchors make this match only when the whole heading, apart from
	 * surrounding whitespace, lies inside one outer strong element.
	 */
	private static final Pattern FULLY_BOLD_HEADING_PATTERN = Pattern.compile(
			"^\\s*<strong[^>]*>(.*)</strong>\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TABLE_ROW_PATTERN = Pattern.compile("<tr[^>]*>(.*?)</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TABLE_CELL_PATTERN = Pattern.compile("<t[dh][^>]*>(.*?)</t[dh]>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Lookaheads let data-bnType and data-resourceId appear in any order in the span tag. Group 1
	 * is the id and group 2 the link text.
	 */
	private static final Pattern RESOURCE_REFERENCE_PATTERN = Pattern.compile(
			"<span(?=[^>]*data-bnType=\"resourceReference\")" +
			"(?=[^>]*data-resourceId=\"([^\"]*)\")[^>]*>(.*?)</span>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BOLD_PATTERN = Pattern.compile("<strong[^>]*>(.*?)</strong>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ITALIC_PATTERN = Pattern.compile("<em[^>]*>(.*?)</em>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SUPERSCRIPT_PATTERN = Pattern.compile("<sup[^>]*>(.*?)</sup>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Requiring whitespace or > right after <u keeps tags such as <ul> from being read as
	 * underline.
	 */
	private static final Pattern UNDERLINE_PATTERN = Pattern.compile("<u(?:\\s[^>]*)?>(.*?)</u>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern IMPLIED_PATTERN = Pattern.compile(
			"<span(?=[^>]*data-bnType=\"implied\")[^>]*>(.*?)</span>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern FOOTNOTE_PATTERN = Pattern.compile(
			"<span(?=[^>]*data-bnType=\"footnote\")[^>]*>\\s*<span[^>]*>(.*?)</span>\\s*</span>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BIBLE_REF_PATTERN = Pattern.compile(
			"<data(?=[^>]*class=\"bible-ref\")" +
			"(?=[^>]*data-start-ref=\"([^\"]*)\")" +
			"(?=[^>]*data-end-ref=\"([^\"]*)\")[^>]*>(.*?)</data>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public List<String> convert(String html)
	{
		List<String> lines = new ArrayList<>();
		if (StringUtils.isNotBlank(html))
			addBlocks(lines, html, null);
		return lines;
	}

	/**
	 * firstItemMarker is null at top level and a list marker for a list item. It replaces \m only
	 * on a leading loose-text line or the first paragraph, and only if nothing came before.
	 * Headings, lists, blockquotes and tables never take it.
	 */
	private void addBlocks(List<String> lines, String html, String firstItemMarker)
	{
		Matcher blockMatcher = BLOCK_PATTERN.matcher(html);
		boolean foundBlock = false;
		boolean isFirstBlock = true;
		int lastEnd = 0;
		while (blockMatcher.find())
		{
			foundBlock = true;
			// Loose text before this block becomes its own line.
			int lineCount = lines.size();
			addLine(lines, (isFirstBlock && firstItemMarker != null) ? firstItemMarker : "\\m",
					html.substring(lastEnd, blockMatcher.start()));
			// The size check shows whether the loose text produced a line. Whitespace between tags
			// adds nothing, so the first-item marker stays available for the block itself.
			if (lines.size() > lineCount)
				isFirstBlock = false;
			String tableHtml = blockMatcher.group(TABLE_GROUP);
			String blockquoteHtml = blockMatcher.group(BLOCKQUOTE_GROUP);
			String unorderedListHtml = blockMatcher.group(UNORDERED_LIST_GROUP);
			String orderedListHtml = blockMatcher.group(ORDERED_LIST_GROUP);
			String headingHtml = blockMatcher.group(HEADING_GROUP);
			if (tableHtml != null)
			{
				addTableRows(lines, tableHtml);
			}
			else if (blockquoteHtml != null)
			{
				addBlockquoteLines(lines, blockquoteHtml);
			}
			else if (unorderedListHtml != null)
			{
				addListLines(lines, unorderedListHtml, false);
			}
			else if (orderedListHtml != null)
			{
				addListLines(lines, orderedListHtml, true);
			}
			else if (headingHtml != null)
			{
				addHeadingLine(lines, headingHtml);
			}
			else if (isFirstBlock && firstItemMarker != null)
			{
				addLine(lines, firstItemMarker, blockMatcher.group(1));
			}
			else
			{
				addParagraphLine(lines, blockMatcher.group(1));
			}
			// This is reset after every block, so a leading table or list uses up the first-item
			// position without taking the marker.
			isFirstBlock = false;
			lastEnd = blockMatcher.end();
		}

		// With no block tags, the whole fragment becomes one line; for example, <li>Apples</li>
		// yields "\zuli1 Apples". Otherwise, any text after the last block becomes a final \m
		// line.
		if (!foundBlock)
			addLine(lines, (firstItemMarker != null) ? firstItemMarker : "\\m", html);
		else
			addLine(lines, "\\m", html.substring(lastEnd));
	}

	private void addParagraphLine(List<String> lines, String blockHtml)
	{
		addLine(lines, "\\m", blockHtml);
	}

	/**
	 * An outer strong around the whole heading is removed first, so the result is "\m \bd
	 * Title\bd*" rather than doubled bold markers.
	 */
	private void addHeadingLine(List<String> lines, String headingHtml)
	{
		String text = convertInlineContent(unwrapFullyBoldHeading(headingHtml));
		if (StringUtils.isNotBlank(text))
			lines.add("\\m \\bd " + text + "\\bd*");
	}

	private String unwrapFullyBoldHeading(String headingHtml)
	{
		Matcher matcher = FULLY_BOLD_HEADING_PATTERN.matcher(headingHtml);
		return matcher.matches() ? matcher.group(1) : headingHtml;
	}

	/**
	 * Each <p> becomes an \mi line, and text outside those paragraphs is dropped. A quote with no
	 * <p> becomes a single \mi line.
	 */
	private void addBlockquoteLines(List<String> lines, String blockquoteHtml)
	{
		Matcher paragraphMatcher = PARAGRAPH_PATTERN.matcher(blockquoteHtml);
		boolean foundParagraph = false;
		while (paragraphMatcher.find())
		{
			foundParagraph = true;
			addLine(lines, "\\mi", paragraphMatcher.group(1));
		}

		if (!foundParagraph)
			addLine(lines, "\\mi", blockquoteHtml);
	}

	/**
	 * Each <li> goes back through addBlocks with \zoli1 or \zuli1; text outside li tags is
	 * dropped.
	 */
	private void addListLines(List<String> lines, String listHtml, boolean isOrdered)
	{
		String marker = isOrdered ? "\\zoli1" : "\\zuli1";
		Matcher itemMatcher = LIST_ITEM_PATTERN.matcher(listHtml);
		while (itemMatcher.find())
			addBlocks(lines, itemMatcher.group(1), marker);
	}

	/**
	 * Every line passes through here, and lines whose converted text is blank are skipped.
	 */
	private void addLine(List<String> lines, String marker, String blockHtml)
	{
		String text = convertInlineContent(blockHtml);
		if (StringUtils.isNotBlank(text))
			lines.add(marker + " " + text);
	}

	private void addTableRows(List<String> lines, String tableHtml)
	{
		Matcher rowMatcher = TABLE_ROW_PATTERN.matcher(tableHtml);
		while (rowMatcher.find())
		{
			String rowLine = buildTableRowLine(rowMatcher.group(1));
			if (StringUtils.isNotBlank(rowLine))
				lines.add(rowLine);
		}
	}

	/**
	 * Columns are numbered from 1 in cell order, th and td alike; cells A and B give "\tr \tc1 A
	 * \tc2 B". A row with no cells returns "", which addTableRows skips.
	 */
	private String buildTableRowLine(String rowHtml)
	{
		Matcher cellMatcher = TABLE_CELL_PATTERN.matcher(rowHtml);
		StringBuilder row = new StringBuilder("\\tr");
		int columnIndex = 0;
		while (cellMatcher.find())
		{
			columnIndex++;
			String cellText = convertInlineContent(cellMatcher.group(1));
			row.append(" \\tc").append(columnIndex).append(" ").append(cellText);
		}
		return (columnIndex > 0) ? row.toString() : "";
	}

	/**
	 * Resource and Bible references are rewritten while their attributes still exist, and
	 * stripTags runs only after every known tag has become a marker. Entities are decoded after
	 * stripping, so a decoded "<" cannot be removed as a tag. Whitespace runs then collapse to
	 * single spaces.
	 */
	private String convertInlineContent(String blockHtml)
	{
		String text = convertResourceReferences(blockHtml);
		text = convertBibleReferences(text);
		text = convertInlineTag(text, FOOTNOTE_PATTERN, "\\ef + ", "\\ef*");
		text = convertInlineTag(text, BOLD_PATTERN, "\\bd ", "\\bd*");
		text = convertInlineTag(text, ITALIC_PATTERN, "\\it ", "\\it*");
		text = convertInlineTag(text, IMPLIED_PATTERN, "\\it ", "\\it*");
		text = convertInlineTag(text, SUPERSCRIPT_PATTERN, "\\sup ", "\\sup*");
		text = convertInlineTag(text, UNDERLINE_PATTERN, "\\ul ", "\\ul*");
		text = StringUtils.stripTags(text);
		text = decodeHtmlEntities(text);
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * A span with data-resourceId="42" and text "Ark" becomes "[Ark](42)"; tags inside the link
	 * text are stripped, and text between matches is copied unchanged.
	 */
	private String convertResourceReferences(String html)
	{
		Matcher matcher = RESOURCE_REFERENCE_PATTERN.matcher(html);
		StringBuilder result = new StringBuilder();
		int lastEnd = 0;
		while (matcher.find())
		{
			result.append(html, lastEnd, matcher.start());
			String resourceId = matcher.group(1);
			String linkText = StringUtils.stripTags(matcher.group(2));
			result.append("[").append(linkText).append("](").append(resourceId).append(")");
			lastEnd = matcher.end();
		}
		result.append(html.substring(lastEnd));
		return result.toString();
	}

	/**
	 * If formatUsfmRangeFromRawRefs gives a blank range, only the plain display text is kept and
	 * no \xt link is written.
	 */
	private String convertBibleReferences(String html)
	{
		Matcher matcher = BIBLE_REF_PATTERN.matcher(html);
		StringBuilder result = new StringBuilder();
		int lastEnd = 0;
		while (matcher.find())
		{
			result.append(html, lastEnd, matcher.start());
			String startRawRef = matcher.group(1);
			String endRawRef = matcher.group(2);
			String displayText = StringUtils.stripTags(matcher.group(3));
			String targetRef = AquiferPassageRef.formatUsfmRangeFromRawRefs(startRawRef,
					endRawRef);
			if (StringUtils.isNotBlank(targetRef))
				result.append("\\xt ").append(displayText)
						.append("|link-href=\"").append(targetRef).append("\"\\xt*");
			else
				result.append(displayText);
			lastEnd = matcher.end();
		}
		result.append(html.substring(lastEnd));
		return result.toString();
	}

	/**
	 * Every match is replaced by the open marker, group 1 and the close marker; for example,
	 * <em>so</em> with \it becomes "\it so\it*".
	 */
	private String convertInlineTag(String html, Pattern tagPattern, String openMarker,
			String closeMarker)
	{
		Matcher matcher = tagPattern.matcher(html);
		StringBuilder result = new StringBuilder();
		int lastEnd = 0;
		while (matcher.find())
		{
			result.append(html, lastEnd, matcher.start());
			result.append(openMarker).append(matcher.group(1)).append(closeMarker);
			lastEnd = matcher.end();
		}
		result.append(html.substring(lastEnd));
		return result.toString();
	}

	private String decodeHtmlEntities(String text)
	{
		// &amp; goes last so that an escaped entity such as "&amp;lt;" is not decoded twice
		return text
				.replace("&nbsp;", " ")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
