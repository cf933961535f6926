package org.renvaren.app.lib.scripture.writer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;

/**
 * Base class for writing plain text
 */
public class TextWriter extends BaseWriter
{
	public TextWriter()
	{
		super();
	}
	public TextWriter(ExportType exportType)
	{
		super(exportType);
	}
	public TextWriter(AppLibrary appLib, ExportType exportType)
	{
		super(appLib, exportType);
	}

	private String mHtmlLanguageCode = null;

	/**
	 * Sets the language of the document, written as the lang attribute of the html element.
	 */
	protected void setHtmlLanguageCode(String code)
	{
		mHtmlLanguageCode = code;
	}

	@Override
	protected void startHtml()
	{
		super.startHtml();
		if (StringUtils.isNotBlank(mHtmlLanguageCode))
		{
			String html = mHtml.toString()
					.replace("xml:lang=\"en\" lang=\"en\"", "xml:lang=\"" + mHtmlLanguageCode + "\" lang=\"" + mHtmlLanguageCode + "\"")
					.replace("<html>", "<html lang=\"" + mHtmlLanguageCode + "\">");
			mHtml.setLength(0);
			mHtml.append(html);
		}
	}

	protected String getClassName(String styleName, String bcId, String bookId)
	{
		String className = styleName;
		// Each class name adds a more specific variant, for example "v", then "v v-bcC01", then "v
		// v-bcC01-bkGEN", so rules for the collection and the book can override the base style.
		if (StringUtils.isNotBlank(bcId))
			className += " " + styleName + "-bc" + bcId;
		if (StringUtils.isNotBlank(bookId))
			className += " " + styleName + "-bc" + bcId + "-bk" + bookId;
		return className;
	}
	protected void addSpecificStyleDefinition(String styleName, ColorDefs colorDefs,
		String colorTheme, BookCollection bc, Book book, StylesInfo stylesInfo)
	{
		Style style = stylesInfo.getStyles().getStyle(styleName);
		// This selector suffix must match what getClassName produces for the same collection and
		// book, or the rule will not apply.
		styleName = styleName + "-bc" + bc.getId();
		if (book != null)
			styleName += "-bk" + book.getBookId();
		if (style != null)
		{
			String decl = style.getDeclarationsString(colorDefs, colorTheme, CssRuleStyle.SINGLE_LINE);
			String rule = styleName + " { " + decl + " }";
			addLine(rule);
		}
		else
		{
			// When no named style exists, the fallback still sets the font and an alignment that
			// follows the text direction.
			String decl = "font-family: " + stylesInfo.getTextFontFamily() + ";";
			if (stylesInfo.isTextDirectionRTL())
				decl += " text-align: right;";
			else
				decl += " text-align: left;";
			String rule = styleName + " { " + decl + " }";
			addLine(rule);
		}
	}

	protected Pattern getFootnotesPattern()
	{
		if (mFootnotePattern == null)
			mFootnotePattern = createPattern("(\\\\k\\s+([\\S\\s\\xA0)]*?)\\\\k\\*)?(\\\\(f|ef)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\4\\*)");
		return mFootnotePattern;
	}

	protected Pattern getCrossRefPattern()
	{
		if (mCrossRefPattern == null)
			mCrossRefPattern = createPattern("(\\\\(x|ex)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\2\\*)");
		return mCrossRefPattern;
	}

	protected Pattern getReferencePattern()
	{
		if (mRefPattern == null)
			mRefPattern = createPattern("\\\\(\\+?)xt[ \\xA0]([\\s\\S\\xA0]*?)(?:\\|([\\s\\S]*?))?\\\\\\1xt\\*");
		return mRefPattern;
	}

	protected Matcher getFormattingMatcher()
	{
		if (mFormattingMatcher == null)
		{
			mFormattingMatcher = createFormattingMatcher();
		}
		return mFormattingMatcher;
	}

	/**
	 * Pattern matching any {@code \marker} opening token or any {@code \marker*} closing token.
	 * Capture groups:
	 * <ol>
	 *   <li>{@code +} (may be empty) for nested markers</li>
	 *   <li>marker name</li>
	 *   <li>suffix: space, non-breaking space, or asterisk</li>
	 * </ol>
	 */
	private static final Pattern sOverlapTokenPattern =
		Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)([ \u00A0]|\\*)");

	/**
	 * Rewrites content so that inline markers which overlap (for example
	 * {@code \xt ...\+xt*...\+xt ...\xt*}) are emitted with the {@code +} nested prefix. The first
	 * occurrence of such a marker stays as {@code \xt}, and the second (overlapping) occurrence
	 * becomes {@code \+xt} with a matching {@code \+xt*} close.
	 *
	 * @param input text content potentially containing USFM markers
	 * @return the input with overlapping same-marker tokens promoted to nested {@code +} form
	 */
	public static String resolveOverlappingMarkers(String input)
	{
		// fast-path: if no marker opens more than once, there is nothing to normalize
		if (!hasAnyRepeatedOpeningMarker(input))
			return input;

		// Both open and close tokens are matched so the stack can track which markers are still
		// open at each point.
		Matcher m = sOverlapTokenPattern.matcher(input);
		Deque<String> stack = new ArrayDeque<String>();
		// Text between tokens is copied unchanged; only the marker tokens themselves are
		// rewritten.
		StringBuilder result = new StringBuilder(input.length());
		int lastEnd = 0;
		while (m.find())
		{
			result.append(input, lastEnd, m.start());
			String plus = m.group(1);
			String marker = m.group(2);
			String suffix = m.group(3);
			if ("*".equals(suffix))
			{
				// closing token
				String found = findAndRemoveFromStack(stack, marker);
				// A close is written in "+" form only when the open it pairs with was promoted, so
				// promoted opens and closes stay balanced.
				if (found != null && found.startsWith("+"))
					// matched an overlap open - close with +
					result.append("\\+").append(marker).append("*");
				else
					// matched a normal open (or no matching open found) - close as-is
					result.append("\\").append(plus).append(marker).append("*");
			}
			else
			{
				// opening token
				if (isMarkerOnStack(stack, marker))
				{
					// overlap: promote to nested + form
					stack.push("+" + marker);
					result.append("\\+").append(marker).append(suffix);
				}
				else
				{
					stack.push(marker);
					result.append("\\").append(plus).append(marker).append(suffix);
				}
			}
			lastEnd = m.end();
		}
		result.append(input, lastEnd, input.length());
		return result.toString();
	}

	private static boolean isMarkerOnStack(Deque<String> stack, String marker)
	{
		for (String s : stack)
		{
			if (s.equals(marker) || s.equals("+" + marker))
				return true;
		}
		return false;
	}

	/**
	 * Removes the first stack entry for the marker, either bare or "+"-prefixed, scanning from the
	 * top (most recent push), so a close pairs with the latest open of that name.
	 */
	private static String findAndRemoveFromStack(Deque<String> stack, String marker)
	{
		Iterator<String> it = stack.iterator();
		while (it.hasNext())
		{
			String s = it.next();
			if (s.equals(marker) || s.equals("+" + marker))
			{
				it.remove();
				return s;
			}
		}
		return null;
	}

	/**
	 * Cheap pre-scan: determines whether any {@code \marker} is opened (not closed) more than once
	 * anywhere in the input. Returns {@code false} for the common case (a few markers, each opened
	 * once), allowing the regex pass to be skipped entirely.
	 */
	private static boolean hasAnyRepeatedOpeningMarker(String input)
	{
		HashSet<String> seen = new HashSet<String>();
		int i = 0;
		int len = input.length();
		while (i < len)
		{
			if (input.charAt(i) == '\\')
			{
				int j = i + 1;
				if (j < len && input.charAt(j) == '+')
					j++;
				int start = j;
				while (j < len && Character.isLetterOrDigit(input.charAt(j)))
					j++;
				// A marker that runs to the end of input, or has no name after the backslash, is
				// ignored. Names containing '_' stop the scan early here, unlike the regex, so a
				// few rare names are compared by prefix only.
				if (j > start && j < len)
				{
					char suffix = input.charAt(j);
					if (suffix == ' ' || suffix == '\u00A0')
					{
						String marker = input.substring(start, j);
						// A "+"-prefixed open and a plain open of the same name count as the same
						// marker, so "\xt a \+xt b" reports a repeat.
						if (!seen.add(marker))
							return true;
					}
				}
				// Continuing from j, not i + 1, avoids rescanning the marker name.
				i = j;
			}
			else
			{
				i++;
			}
		}
		return false;
	}

	public static Matcher createFormattingMatcher()
	{
		// Group 1 ("+") and group 2 (name) are back-referenced in the close, so a marker only
		// closes with the same name and the same nesting prefix.
		Pattern formattingPattern = Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)");
		// Create empty matcher to be used repeatedly
		return formattingPattern.matcher("");
	}

	public String removeAllInlineMarkup(String content)
	{
		// Order matters: footnotes, cross references, glossary words, ruby, figures and quotations
		// are removed by their own patterns before generic formatting is stripped. Otherwise the
		// generic pass would keep their contents, such as footnote text, in the output.
		String out;
		out = removeFootnotes(content);
		out = removeCrossRefs(out);
		out = removeGlossary(out);
		out = removeRubyGlosses(out);
		out = removeIllustrations(out);
		out = removeInlineQuotationReferences(out);
		out = removeAllSfmFormatting(out);
		// This runs after the paired-marker passes and removes only leftover opening markers
		// followed by whitespace, such as paragraph or verse markers.
		out = removeAnyOtherInlineSfmMarkers(out);
		out = removeMarkdownLinks(out);
		// Runs last so a "~" produced or exposed by the earlier steps is also converted.
		out = out.replace("~", " "); // turn non-breaking space indicator to an actual space
		return out;
	}

	//<editor-fold defaultstate="collapsed" desc="Footnote methods">
	private Pattern mFootnotePattern = null;
	public String removeFootnotes(String input)
	{
		// The substring check skips the regex for most verses; it is a superset test, so "\fig"
		// also passes and falls through to a regex that finds no footnote.
		if (!input.contains("\\f") && !input.contains("\\ef"))
			return input;

		Matcher m = getFootnotesPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while(m.find())
		{
			// Group 1 is the optional "\k ...\k*" keyword just before the footnote; it is kept
			// while the footnote itself is dropped.
			String replace = StringUtils.nullToEmpty(m.group(1)); // keep any preceding \k keyword
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="FootnoteCrossRef methods">
	private Pattern mCrossRefPattern = null;
	public String removeCrossRefs(String input)
	{
		if (input.contains("\\x") || input.contains("\\ex"))
		{
			Matcher m = getCrossRefPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while(m.find())
			{
				String replace = "";
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			return sb.toString();
		}
		else
			return input;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Reference methods">
	private Pattern mRefPattern = null;
	public String removeReferences(String input)
	{
		if (!input.contains("\\xt") && !input.contains("\\+xt"))
			return input;

		Matcher m = getReferencePattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while(m.find())
		{
			String replace = "";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Inline Quotation methods">
	private Pattern mInlineQuotationPattern = null;
	protected Pattern getInlineQuotationPattern()
	{
		if (mInlineQuotationPattern == null)
			mInlineQuotationPattern = createPattern("(\\\\(\\+?)rq )([\\s\\S]*)(\\\\\\2rq\\*)");
		return mInlineQuotationPattern;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Link Text methods">
	private Pattern mLinkTextPattern = null;
	protected Pattern getJmpLinkPattern()
	{
		if (mLinkTextPattern == null)
			mLinkTextPattern = createPattern("(\\\\(\\+?)jmp )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2jmp\\*)");
		return mLinkTextPattern;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Glossary methods">
	private Pattern mGlossaryPattern = null;
	protected Pattern getGlossaryPattern()
	{
		if (mGlossaryPattern == null)
			mGlossaryPattern = createPattern("(\\\\(\\+?)w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2w\\*)");
		return mGlossaryPattern;
	}
	public String removeGlossary(String input)
	{
		if (!input.contains("\\w") && !input.contains("\\+w"))
			return input;

		Matcher m = getGlossaryPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while(m.find())
		{
			String replace = m.group(3) != null ? m.group(3) : ""; // get the main portion that was glossary/word annotated
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Ruby methods">
	private Pattern mRubyPattern = null;
	protected Pattern getRubyPattern()
	{
		if (mRubyPattern == null)
			mRubyPattern = createPattern("(\\\\(\\+?)rb )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2rb\\*)");
		return mRubyPattern;
	}
	public String removeRubyGlosses(String input)
	{
		if (!input.contains("\\rb") && !input.contains("\\+rb"))
			return input;

		Matcher m = getRubyPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while(m.find())
		{
			String replace = m.group(3) != null ? m.group(3) : ""; // get the main portion to be glossed/annotated by ruby
			// Group 5 is the text after "|"; "gloss" is passed as the default attribute name, so
			// an unnamed value is read as the gloss.
			SfmAttributes attrs = new SfmAttributes(m.group(5), "gloss");
			if (attrs.hasAttribute("gloss"))
			{
				String gloss = attrs.getAttributeValue("gloss");
				StringBuilder sbRuby = new StringBuilder();
				if (gloss.contains(":"))
				{
					List<String> glosses = StringUtils.split(gloss, ':');
					// With a colon-separated gloss, each character of the base text gets the gloss
					// at the same index. For "ABC" with gloss "a:b", the output is "A(a)B(b)C";
					// extra glosses beyond the text length are dropped.
					for (int i = 0; i < replace.length(); i++)
					{
						sbRuby.append(replace.charAt(i));
						if (i < glosses.size())
						{
							String charGloss = glosses.get(i);
							sbRuby.append("(").append(charGloss).append(")");
						}
					}
				}
				else
				{
					// A gloss without a colon applies to the whole base text, so "AB" with gloss
					// "x" becomes "AB(x)".
					sbRuby.append(replace);
					sbRuby.append("(").append(gloss).append(")");
				}
				replace = sbRuby.toString();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Illustration methods">
	private Pattern mIllustrationPattern = null;
	protected Pattern getIllustrationPattern()
	{
		if (mIllustrationPattern == null)
			mIllustrationPattern = createPattern("\\\\fig (.*?)\\\\fig\\*");
		return mIllustrationPattern;
	}
	public String removeIllustrations(String input)
	{
		if (input.contains("\\fig"))
		{
			// The lazy match removes each figure up to its nearest "\fig*", including any
			// attributes.
			return input.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
		}
		else
			return input;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Inline Quotation methods">
	protected String removeInlineQuotationReferences(String input)
	{
		if (input.contains("\\rq"))
		{
			return input.replaceAll("\\\\rq[\\s\\S]*?\\\\rq\\*", "");
		}
		else
			return input;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CombinedItems methods">
	private Pattern mCombinedPattern = null;
	protected Pattern getCombinedPattern()
	{
		if (mCombinedPattern == null)
			mCombinedPattern = createPattern("(\\\\([fxw]|ef|xt)[ \\xA0])([\\s\\S]*?)(\\|([\\s\\S\\xA0]*?))?(\\\\\\2\\*)");
		return mCombinedPattern;
	}
	public String removeCombined(String input)
	{
		// Testing "\e" lets both "\ef" and any other "\e..." text through to the regex, which only
		// removes the listed kinds.
		if (!input.contains("\\w") && !input.contains("\\x") && !input.contains("\\f") && !input.contains("\\e"))
			return input;

		Matcher m = getCombinedPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while(m.find())
		{
			// footnotes, endnotes, crossrefs and references (f, ef, x, xt) are removed entirely;
			// glossary/word annotations (w) are replaced with the main portion that was annotated
			String replace = "";
			if (m.group(2).equals("w"))
				replace = m.group(3) != null ? m.group(3) : "";

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Text Formatting Methods">
	private Matcher mFormattingMatcher;
	/**
	 * Removes the all SFM formatting markup except for footnotes and cross references
	 *
	 * @return Text with all markup removed
	 */
	public String removeAllSfmFormatting(String input)
	{
		return removeAllSfmFormatting(input, getFormattingMatcher());
	}

	/**
	 * Removes the all SFM formatting markup except for footnotes and cross references
	 *
	 * @return Text with all markup removed
	 */
	public static String removeAllSfmFormatting(String input, Matcher m)
	{
		// The matcher is reused: reset it on each pass and build the result with
		// appendReplacement/appendTail.
		String out = input;
		// Two passes are needed because a single find() pass only strips the outer marker of a
		// nested pair, for example "\bd \+it x\+it*\bd*" keeps "\+it x\+it*" after the first pass;
		// a third nesting level would survive both passes.
		for (int i = 0; i < 2; i++) // repeat a couple times to find any nested markers
		{
			m.reset(out);
			// The buffer is sized from the original input, which is only a capacity hint; each
			// pass may produce shorter text.
			StringBuffer sb = new StringBuffer(input.length());
			while(m.find())
			{
				String replace = m.group(3);
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			out = sb.toString();
		}
		return out;
	}

	public String removeAnyOtherInlineSfmMarkers(String input)
	{
		// catch any remaining \-anything markers followed by whitespace
		if (input.contains("\\"))
		{
			return input.replaceAll("\\\\[a-z1-5-]+\\s", "");
		}
		else
		{
			return input;
		}
	}
	//</editor-fold>
}
