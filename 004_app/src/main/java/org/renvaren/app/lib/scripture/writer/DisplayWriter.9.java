package org.renvaren.app.lib.scripture.writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.CallerType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Footnote;
import org.renvaren.app.lib.scripture.library.GlossaryEntry;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ProcessRefLinkInfo;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

/**
 * Builds display markup from SFM text for the APP, EPUB and HTML export types. The regex patterns
 * are built on first use and cached in the fields below.
 */
public class DisplayWriter extends TextWriter
{
	private AppLibrary mLibrary;

	// cached variables
	private BookCollection mCurrentBookCollection = null;
	private Pattern mCrossRefFormatPattern = null;
	private Pattern mFootnoteFormatPattern = null;
	private Pattern mGlossaryEntryPattern = null;
	private Pattern mReferencePattern = null;
	/**
	 * The reference pattern depends on the book collection, so it is rebuilt whenever a different
	 * collection object is passed in.
	 */
	private BookCollection mReferencePatternBc = null;
	private Pattern mVerseListPattern = null;
	private Pattern mChapterListPattern = null;

	// options
	private boolean mShowFootnotes;
	private boolean mShowScriptureLinks;
	private CallerType mFootnoteCallerType;
	private CallerType mCrossRefCallerType;
	private String mFootnoteCallerSymbol;
	private String mCrossRefCallerSymbol;
	private List<String> mFootnoteCallerSequence;
	private List<String> mCrossRefCallerSequence;
	private String mSepChapterVerse;
	private String mChapterRangeSep;
	private String mVerseRangeSep;
	private String mSepVerseList;
	private String mRefExtraMaterial;

	/**
	 * One counter is shared by every caller style that numbers itself (ABC, "+" and custom
	 * sequence), for both footnotes and cross references, until resetCallerIndex is called.
	 */
	private int mCallerIndex = 0;

	/**
	 * Sorts longer names first so that a longer book name is tried before a shorter one it ends
	 * with. Collections.sort is stable, so names of equal length keep their order.
	 */
	public static class BookNameLengthCompare implements Comparator<String>
	{
		@Override
		public int compare(String name1, String name2)
		{
			if (name1.length() > name2.length())
				return -1;
			if (name1.length() < name2.length())
				return 1;

			return 0;
		}
	}

	private void addGlossaryEntry(BookCollection bc, String input, List<Element> elements, int startElementIndex)
	{
		if (mGlossaryEntryPattern == null)
		{
			// Group 1 is the keyword between \k and \k*. [\s\S] also matches line breaks.
			mGlossaryEntryPattern = createPattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
		}
		Matcher m = mGlossaryEntryPattern.matcher(input);
		if (m.find())
		{
			String keyword = m.group(1);
			GlossaryEntry entry = bc.getGlossary().addEntry(keyword.trim());
			// The first element is stored under marker "m". Following elements are copied until
			// one whose content contains "\k", which starts the next entry.
			Element element = new Element("m", "", elements.get(startElementIndex).getContent());
			entry.getElements().add(element);
			for (int i = startElementIndex + 1; i < elements.size(); i++)
			{
				String content = elements.get(i).getContent();
				if (content.contains("\\k"))
					break;
				element = new Element(elements.get(i));
				entry.getElements().add(element);
			}
			// Remove a trailing section heading from the entry
			Element el = entry.getElements().getLastElement();
			if (el != null)
			{
				Marker markerDef = getMarkers().getFromName(el.getMarker());
				EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
				if (types.contains(SfmMarkerType.SECTION_HEADING))
					entry.getElements().remove(el);
			}
		}
	}

	public void parseGlossary(BookCollection bc, Book glossaryBook)
	{
		// Runs only while the collection's glossary is empty, so a second call does nothing. The
		// generated HTML is discarded; the calls are made only for their effect on bc.
		if (glossaryBook != null && bc.getGlossary().isEmpty())
		{
			if (glossaryBook.hasIntroduction())
				getHtmlForIntroduction(bc, glossaryBook);
			for (Chapter chapter : glossaryBook.getChapters())
			{
				getBodyHtmlForChapter(bc, glossaryBook, chapter);
			}
		}
	}

	private String processLineBreaks(String input)
	{
		return input.replaceAll("\\\\zbr", "<br/>");
	}

	private String processOptionalLineBreaks(String input)
	{
		String result;
		// " // " must be replaced before " //". In the other order " // " would become two spaces.
		result = input.replace(" // ", " ");
		result = result.replace(" //", " ");

		return result;
	}

	private String processFootnotes(String input, Book book, Links links)
	{
		String result;
		if (!mShowFootnotes)
		{
			result = removeFootnotes(input);
		}
		else
		{
			String keyword, footnoteCaller, text, replace, category;
			String before, marker, callerStyle;

			boolean isKeywordLink;
			boolean isExtended;
			boolean isKeyword;
			int footnoteIndex;

			Pattern p;
			Matcher m2;

			int startIndex;

			Features features;

			Matcher m = getFootnotesPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find())
			{
				before = StringUtils.nullToEmpty(m.group(1));
				isKeyword = StringUtils.isNotBlank(before);
				keyword = StringUtils.nullToEmpty(m.group(2));
				marker = m.group(3);
				// Group 1 is any text before the note. When it is not blank, the note is shown as
				// a keyword link. A marker containing "ef" is an extended footnote.
				isExtended = marker.contains("ef");
				callerStyle = (m.group(5) != null ? m.group(5).trim() : "");

				// This feature turns the "-" (no caller) style into "+", so a caller letter is
				// generated instead.
				if (callerStyle.equals("-") && (mCurrentBookCollection != null) && (mCurrentBookCollection.getFeatures().hasFeature("footnote-caller-no-caller-to-auto")))
					callerStyle = "+";

				// With the default caller type, a non-keyword "-" note is dropped entirely. No
				// entry is added to links and the caller counter does not advance.
				if (callerStyle.equals("-") && (mFootnoteCallerType == CallerType.DEFAULT) && !isKeyword)
				{
					replace = "";
				}
				else
				{
					text = m.group(6);

					footnoteCaller = getFootnoteCaller(callerStyle);

					category = "";
					// Only the first \cat ... \cat* is taken as the category, and it is cut from
					// the note text.
					p = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
					m2 = p.matcher(text);
					if (m2.find())
					{
						category = m2.group(1);
						text = text.replace(m2.group(0), "");
					}

					String linkPrefix;
					String epubPrefix;
					if (isExtended)
					{
						if (isKeyword)
						{
							startIndex = text.indexOf("\\fk");
							text = text.substring(startIndex);
						}

						// Extended footnotes are stored in their own list, so their links use "E-"
						// or "#e" rather than "F-" or "#f".
						footnoteIndex = links.addExtendedFootnote(footnoteCaller, text, book);
						Footnote footnote = links.getExtendedFootnote(footnoteIndex);
						footnote.setCategory(category);
						linkPrefix = "E-";
						epubPrefix = "#e";
					}
					else
					{
						footnoteIndex = links.addFootnote(footnoteCaller, text, book);
						linkPrefix = "F-";
						epubPrefix = "#f";
					}

					switch (mExportType)
					{
					case APP:
						features = (mCurrentBookCollection != null ? mCurrentBookCollection.getFeatures() : null);
						isKeywordLink = ((features != null) && features.getBooleanValue("study-bible-footnote-keyword-links"));
						if (isKeyword && isKeywordLink)
						{
							String link = "<a href=\"" + linkPrefix + footnoteIndex + "\">" + keyword + "</a>";
							replace = span("k footnote", link);
						}
						else
						{
							String link = "<a href=\"" + linkPrefix + footnoteIndex + "\"><sup>" + footnoteCaller + "</sup></a>";
							replace = span("footnote", link);
						}
						break;
					case EPUB:
						if (isKeyword)
						{
							String link = "<a epub:type=\"noteref\" href=\"" + epubPrefix + footnoteIndex + "\">" + keyword
									+ "</a>";
							replace = span("k footnote", link);
						}
						else
						{
							String link = "<sup><a epub:type=\"noteref\" href=\"" + epubPrefix + footnoteIndex + "\">"
									+ footnoteCaller + "</a></sup>";
							replace = span("footnote", link);
						}
						break;
					case HTML:
						if (isKeyword)
						{
							replace = "<span class=\"k footnote selectable\" id=\"" + linkPrefix + footnoteIndex + "\">"
									+ keyword + "</span>";
						}
						else
							replace = "<span class=\"footnote selectable\" id=\"" + linkPrefix + footnoteIndex + "\"><sup>"
									+ footnoteCaller + "</sup></span>";
						break;
					default:
						replace = "";
						break;
					}
				}

				// quoteReplacement keeps any "$" or "\" in the keyword or caller from being read
				// as a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	private String getFootnoteCaller(String callerStyle)
	{
		return getCaller(callerStyle, mFootnoteCallerType, mFootnoteCallerSymbol, mFootnoteCallerSequence);
	}

	private String getCrossRefCaller(String callerStyle)
	{
		return getCaller(callerStyle, mCrossRefCallerType, mCrossRefCallerSymbol, mCrossRefCallerSequence);
	}

	private String getCaller(String callerStyle, CallerType callerType, String callerSymbol, List<String> callerSequence)
	{
		String caller;

		CallerType type = (callerType != null ? callerType : CallerType.DEFAULT);
		switch (type)
		{
		case ABC:
			// The letters cycle a to z. For example, index 27 gives 'b'.
			caller = Character.toString((char) ('a' + (mCallerIndex % 26)));
			mCallerIndex++;
			break;
		case CUSTOM_SYMBOL:
			caller = callerSymbol;
			break;
		case CUSTOM_SEQUENCE:
			caller = getCustomSequenceCaller(callerSequence);
			break;
		default:
			// The caller style text is used as the caller itself. Only "+" gets a generated
			// letter.
			caller = callerStyle;
			if (callerStyle.equals("+"))
			{
				caller = Character.toString((char) ('a' + (mCallerIndex % 26)));
				mCallerIndex++;
			}
			break;
		}

		return caller;
	}

	private String getCustomSequenceCaller(List<String> callerSequence)
	{
		String caller = "";

		if ((callerSequence != null) && !callerSequence.isEmpty())
		{
			// The sequence cycles. For example, with three symbols, index 4 gives the second one.
			caller = callerSequence.get(mCallerIndex % callerSequence.size());
			mCallerIndex++;
		}

		return caller;
	}

	private List<String> getCustomCallerSequence(String callerSymbol)
	{
		List<String> callerSequence = new ArrayList<String>();

		for (String caller : StringUtils.split(callerSymbol, ',', true))
		{
			// Blank items are dropped, so "a,,b" gives two callers.
			if (StringUtils.isNotBlank(caller))
				callerSequence.add(caller);
		}

		return callerSequence;
	}

	private void resetCallerIndex()
	{
		mCallerIndex = 0;
	}

	private Pattern getFootnoteFormatPattern()
	{
		if (mFootnoteFormatPattern == null)
		{
			// Each \f.. or \xt marker, with or without *, takes the text up to the next \f or \xt
			// marker or the end of the input.
			mFootnoteFormatPattern = createPattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
		}
		return mFootnoteFormatPattern;
	}

	private Pattern getCrossRefFormatPattern()
	{
		if (mCrossRefFormatPattern == null)
		{
			mCrossRefFormatPattern = createPattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}
		return mCrossRefFormatPattern;
	}

	private Pattern getScriptureReferencePattern(BookCollection bc)
	{
		if ((mReferencePattern == null) || (mReferencePatternBc != bc))
		{
			// match on a mixture of character types as long as the string starts with a letter
			// after an optional book number
			String nonWordCharsInBookName = mLibrary.getNonWordCharactersInBookNames(bc);
			nonWordCharsInBookName = nonWordCharsInBookName.replace("-", "\\-");	// escape dash for use in the character class
			// An optional "1 ", "2 " or "3 " prefix, then a letter or word character, then
			// letters, marks, spaces and the collection's extra book name characters.
			String bookName = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" + nonWordCharsInBookName + "]*";

			mReferencePattern = getScriptureReferencePatternForBook(bookName, bc);
			mReferencePatternBc = bc;
		}

		return mReferencePattern;
	}

	private Pattern getScriptureReferencePatternForBook(String bookName, BookCollection bc)
	{
		// The empty group "()" keeps group numbers the same whether or not extra material is
		// configured.
		String extraMaterial = (StringUtils.isNotBlank(mRefExtraMaterial) ? "(" + mRefExtraMaterial + ")?" : "()");
		// A "." separator is escaped, otherwise it would match any character.
		String sepChapterVs = (mSepChapterVerse.equals(".") ? "\\." : mSepChapterVerse);
		String sepVerseList = (mSepVerseList.equals(".") ? "\\." : mSepVerseList);
		String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
		String chapterNumberGroup = "(\\d{1,3})";
		String verseNumber = "\\d{1,3}";
		String verseNumberGroup = "(\\d{1,3})";

		// Model 1: chapter and verse to chapter and verse, e.g. 2:1-4:3
		String chapterRangeSep = mChapterRangeSep;
		if (chapterRangeSep.equals("-"))
			chapterRangeSep = chapterRangeSep + "|\\u2011";	// add non-breaking hyphen
		String model1 = chapterNumberGroup + sepChapterVs + verseNumberGroup + "(" + chapterRangeSep + ")" +
					chapterNumberGroup + sepChapterVs + verseNumberGroup;
		String rangeSepChars = mChapterRangeSep;	// the range separator characters
		if (!mChapterRangeSep.equals(mVerseRangeSep))
		{
			// add verse range sep
			String sepVerseRange = (mVerseRangeSep.equals("-") ? "\\-" : mVerseRangeSep);
			rangeSepChars = rangeSepChars + "|" + sepVerseRange;
		}
		if (mChapterRangeSep.equals("-") || mVerseRangeSep.equals("-"))
			rangeSepChars = rangeSepChars + "|\\u2011";	// add non-breaking hyphen
		// Stops a number from being taken as a verse when it really starts the next reference. In
		// "3:4, 2 Kings 1:1", the "2" is left for the book name.
		String negLookaheadForChapterVerseSep = "(?!(?:\\d*" + sepChapterVs + "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";	// not followed by a chapterVerse sep and a digit, a single capital, or a digit and a single capital
		String verseRange = verseNumber + negLookaheadForChapterVerseSep + "(?:" + optionalRtlMark + "(?:" + rangeSepChars + ")" + verseNumber + ")?";
		String verses = "(" + verseRange + "(?:" + sepVerseList + "\\s?" + verseRange + ")*)"; // separate ranges with optional space
		String separator = "([" + rangeSepChars + sepChapterVs + "])";	// chapter range separator, verse range separator, chapter verse separator

		// Model 2: chapter with optional verses or ranges
		String model2 = chapterNumberGroup + "(?:" + optionalRtlMark + separator + verses + ")?";

		// Model 1 is listed first, so "2:1-4:3" matches as one range and not as chapter 2 followed
		// by other text.
		String models = "(" + model1 + ")|(" + model2 + ")";
		// Follow the reference with a negative lookahead to avoid anything inside a "<...>" or before a closing tag
		String regex = extraMaterial + "(?:(" + bookName + ")\\s)?(?:" + models + ")" + extraMaterial;
		// Text inside a tag or before a closing tag is not matched. For example, text already
		// inside an <a> element is not linked again.
		String negLookahead = "(?![^<]*>|[^<>]*</)";
		regex = regex + negLookahead;
		return createPattern(regex);
	}

	private Pattern getScriptureReferencePatternForVerseList()
	{
		if (mVerseListPattern == null)
		{
			String verseNumber = "\\d{1,3}";
			String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
			String rangeSepChars = mVerseRangeSep;
			if (mVerseRangeSep.equals("-"))
				rangeSepChars = rangeSepChars + "\\u2011";	// add non-breaking hyphen
			String regex = "(" + verseNumber + ")(?:" + optionalRtlMark + "[" + rangeSepChars + "](" + verseNumber + "))?";
			mVerseListPattern = createPattern(regex);
		}

		return mVerseListPattern;
	}

	private Pattern getScriptureReferencePatternForChapterList()
	{
		if (mChapterListPattern == null)
		{
			String chapterNumber = "\\d{1,3}";
			String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
			String rangeSepChars = mChapterRangeSep;
			if (mChapterRangeSep.equals("-"))
				rangeSepChars = rangeSepChars + "\\u2011";	// add non-breaking hyphen
			String regex = "(" + chapterNumber + ")(?:" + optionalRtlMark + "[" + rangeSepChars + "](" + chapterNumber + "))?";
			mChapterListPattern = createPattern(regex);
		}

		return mChapterListPattern;
	}

	private boolean containsRtlMark(String input)
	{
		if (input.contains("\u200f"))
			return true;

		return false;
	}

	public List<Reference> getReferences(String input, BookCollection bc, boolean isSearch)
	{
		readBookCollectionFeatures(bc, null);
		Links links = new Links();
		String savedSepChapterVerse = mSepChapterVerse;
		// The pattern is built with the separator found in the input. The saved separator is
		// restored before returning.
		String detectedSepChapterVerse = getChapterVerseSeparatorFromReferenceText(input, savedSepChapterVerse);
		setSepChapterVerse(detectedSepChapterVerse);

		Pattern pattern = getScriptureReferencePattern(bc);
		ProcessRefLinkInfo processInfo = new ProcessRefLinkInfo();
		processInfo.setAllowRefWithoutBookName(true);

		String resultStr = processScriptureRefLinks(pattern, input, links, processInfo, bc, null, null);
		List<Reference> result = processInfo.getReferences();
		if (processInfo.hasUnmatchedBookNames())
		{
			if (isSearch)
			{
				// Replace book name with book ID and insert Reference
				StringUtils.removeDuplicatesFromStringList(processInfo.getUnmatchedBookNames());

				for (String name : processInfo.getUnmatchedBookNames())
				{
					// for each possible book id, create the reference
					List<String> bookIds = bc.getBookIdsFromBookNameContainingString(name);
					for (String bookId : bookIds)
					{
						// For search, each book ID whose name contains the unmatched name produces
						// its own Reference, so one name can give several results.
						String newInput = input.replace(name, bookId);
						Reference ref = new Reference(newInput);
						result.add(ref);
					}
				}
			}
			else
			{
				resultStr = processUnmatchedBookNames(links, bc, null, null, resultStr, processInfo);

				// The references are collected again from the "R-n" anchors, in the order they
				// appear in the rewritten text.
				result.clear();	// we have to get the references from the result string
	    		Pattern linksPattern = Pattern.compile("<a href=\"R-(\\d+)\">");
				Matcher matcher = linksPattern.matcher(resultStr);
				while (matcher.find())
				{
					int linkIndex = StringUtils.getIntFromString(matcher.group(1));
					Reference reference = links.getScriptureReference(linkIndex);
					if (reference != null)
						result.add(reference);
				}
			}
		}

		setSepChapterVerse(savedSepChapterVerse);

		return result;
	}

	private String processScriptureRefLinks(String input, Links links, BookCollection bc, Book book)
	{
		return processScriptureRefLinks(input, links, bc, book, null);
	}

	private String processScriptureRefLinks(String input, Links links, BookCollection bc, Book book, String displayText)
	{
		String result;
		if (mShowScriptureLinks && (links != null) && !containsMarkdownLinks(input))
		{
			// Use the separator detected in the input, then restore the saved one
			String savedSepChapterVerse = mSepChapterVerse;
			// The pattern is built with the separator detected in the input. The saved one is
			// restored afterwards.
			String detectedSepChapterVerse = getChapterVerseSeparatorFromReferenceText(input, savedSepChapterVerse);
			setSepChapterVerse(detectedSepChapterVerse);
			Pattern pattern = getScriptureReferencePattern(bc);
			ProcessRefLinkInfo processInfo = new ProcessRefLinkInfo();
			processInfo.setAllowRefWithoutBookName(true);
			result = processScriptureRefLinks(pattern, input, links, processInfo, bc, book, displayText);
			if (processInfo.hasUnmatchedBookNames())
				result = processUnmatchedBookNames(links, bc, book, displayText, result, processInfo);
			setSepChapterVerse(savedSepChapterVerse);
		}
		else
			result = input;

		return result;
	}

	private String processUnmatchedBookNames(Links links, BookCollection bc, Book book, String displayText, String result,
			ProcessRefLinkInfo processInfo)
	{
		StringUtils.removeDuplicatesFromStringList(processInfo.getUnmatchedBookNames());

		processInfo.setProcessingUnmatchedNames(true);
		BookNameLengthCompare comparator = new BookNameLengthCompare();	// sort longest names first

		for (String name : processInfo.getUnmatchedBookNames())
		{
			// try each book name that ends with the unmatched name
			List<String> bookNames = bc.getBookNamesEndingWith(name);
			// Longest names are tried first, so a full name is linked before a shorter name that
			// it ends with.
			Collections.sort(bookNames, comparator);

			int bkNameIndex = 0;
			for (String bkName : bookNames)
			{
				// The "|\w" alternative added below still lets the book name group match a single
				// word character.
				String bookNameForRegEx = bkName.replace(".", "\\.");	// "." is not a wild card character in our book name
				Pattern bkPattern = getScriptureReferencePatternForBook(bookNameForRegEx + "|\\w", bc);

				// Only the last candidate may link a reference with no book name. This keeps
				// earlier candidates from taking bare numbers.
				boolean isLastBookNameToCheck = (bkNameIndex == bookNames.size() - 1);
				processInfo.setAllowRefWithoutBookName(isLastBookNameToCheck);
				result = processScriptureRefLinks(bkPattern, result, links, processInfo, bc, book, displayText);

				bkNameIndex++;
			}
		}
		return result;
	}


}
