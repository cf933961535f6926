/*
 * Searches every book of the library's current collection and reports hits through a
 * SearchInitiator. setLibrary must be called before search, which reads parameters and config from
 * the library. search compiles the pattern and accent rules, reports verses named by the search
 * text read as references, then searches each chapter's stripped HTML or its elements. Matches are
 * wrapped in highlight tags and the text around them is trimmed to nearby sentence ends.
 */
package org.renvaren.app.lib.scripture.misc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class ScriptureSearcher
{
	private final SearchInitiator mCallback;

	protected class Replacement
	{
		String find;
		String repl;
		Replacement(String find, String repl)
		{
			this.find = find;
			this.repl = repl;
		}
	}

	private AppLibrary mLibrary;
	private boolean mPaused = false;
	private String mSearchingStr;
	private String mNumFoundStr;
	private Pattern mPattern = null;
	private Pattern mAccentsPattern = null;
	private List<Replacement> mReplacements;

	/**
	 * getReducedLengthContextString keeps the text around the first start tag and the last end
	 * tag.
	 */
	private static final String RESULT_START = "<b><u>";
	private static final String RESULT_END = "</u></b>";
	private int mPreferredContextLength;
	private String mPhraseEndingChars;

	public ScriptureSearcher(SearchInitiator initiator)
	{
		mCallback = initiator;
	}

	public void search()
	{
		SearchParameters searchParams = mLibrary.getSearchParams();
		
		// An invalid regular expression ends the search here with no callbacks.
		boolean isInitialised = initSearch(searchParams);
		
		if (!isInitialised)
		{
			return;
		}
		
		DisplayWriter writer = mCallback.getDisplayWriter();
		
		// preferred length of context, endings of a phrase
		mPreferredContextLength = 100;
		mPhraseEndingChars = ".?!";

		// First search by Reference
		searchByReference(searchParams, writer);
		
		BookCollection bc = mLibrary.getCurrentBookCollection();

		for (Book book : bc.getBooks())
		{
			mCallback.onFoundResult(null);
			boolean isBookLoadedForSearch;

			// Only books loaded by this search are cleared at the end; books already open stay
			// loaded.
			if (!book.isLoaded())
			{
				mCallback.loadBook(bc, book);
				isBookLoadedForSearch = true;
			}
			else
			{
				isBookLoadedForSearch = false;
			}

			// Pause is checked before each chapter but not in the book loop, so after a pause the
			// remaining books are still visited and loaded if needed, with no chapter searched.
			for (int c = 0; (!isPaused() && c < book.getChapters().size()); c++)
			{
				Chapter chapter = book.getChapters().get(c);
				mCallback.loadChapter(bc, book, chapter);

				if (chapter.hasContentHtml())
				{
					searchInChapterHtml(searchParams, book, chapter);
				}
				else
				{
					searchInChapterElements(searchParams, writer, book, chapter);
				}
			}
			
			if (isBookLoadedForSearch)
			{
				// release book to save memory
				book.clearForReload();
			}
		}
	}
	
	/**
	 * Each reference whose chapter exists and holds its range yields one result, counted as one
	 * match and built from the from-verse's content only; a reference with no from-verse uses the
	 * chapter's first verse.
	 */
	private void searchByReference(SearchParameters searchParameters, DisplayWriter writer)
	{
		String searchText = searchParameters.getSearchText();
		
		List<Reference> refs = writer.getReferences(searchText, mLibrary.getCurrentBookCollection(), true);
		
		for (Reference ref : refs)
		{
			BookCollection bc = mLibrary.getCurrentBookCollection();
			Book book = bc.getBook(ref.getBookId());
			mCallback.loadBook(bc, book);
			Chapter chapter = book.getChapter(ref.getChapterNumber());
			
			if (chapter != null)
			{
				mCallback.loadChapter(bc, book, chapter);
				
				if (!ref.hasFromVerse())
				{
					ref.setFromVerse(chapter.getFirstVerse());
				}

				if (chapter.hasVerse(ref.getVerseRange()))
				{
					Elements elements = mLibrary.getElementsFromChapter(chapter, ref.getFromVerse(), ref.getFromVerse());
					Markers markers = mLibrary.getConfig().getMarkers();

					// build the context from the verse content only, ignoring headings and comments
					StringBuilder sb = new StringBuilder();
					for (Element el : elements)
					{
						EnumSet<SfmMarkerType> markerTypes = markers.getMarkerTypes(el.getMarker());
						if (!markerTypes.contains(SfmMarkerType.SECTION_HEADING) &&
							!markerTypes.contains(SfmMarkerType.COMMENT) && 
							el.hasContent())
						{
							String contents = removeMarkersFromElementContents(el, writer);
							contents = writer.removeAllSfmFormatting(contents);
							sb.append(contents);
						}
						
					}
					
					String context = sb.toString();
					context = getReducedLengthContextString(context);
					SearchResult searchResult = new SearchResult(ref, context);
					mCallback.onFoundResult(searchResult);

					searchParameters.incMatches();
				}
			}
		}
	}

	private String removeMarkersFromElementContents(Element element, DisplayWriter writer)
	{
		return writer.removeAllInlineMarkup(element.getContent());
	}

	/**
	 * verse follows the latest verse-number element, so content before the first verse marker is
	 * reported with an empty verse.
	 */
	private void searchInChapterElements(SearchParameters searchParams, DisplayWriter writer, Book book,
			Chapter chapter)
	{
		String verse = "";
		Markers markers = mLibrary.getConfig().getMarkers();

		for (Element el : chapter.getElements())
		{
			EnumSet<SfmMarkerType> markerTypes = markers.getMarkerTypes(el.getMarker());
			
			if (markerTypes.contains(SfmMarkerType.VERSE_NUMBER))
			{
				verse = el.getIndex();
			}

			if (!markerTypes.contains(SfmMarkerType.SECTION_HEADING) &&
				!markerTypes.contains(SfmMarkerType.COMMENT) && 
				el.hasContent())
			{
				String contentToSearch = removeMarkersFromElementContents(el, writer);
				searchInContent(contentToSearch, searchParams, writer, book, chapter, verse);
			}
			
			if (isPaused())
			{
				break;
			}
		}
	}

	/**
	 * Sends at most one result per content string, though every occurrence counts as a match. When
	 * accents are not matched, the result shows the accent-stripped text.
	 */
	private void searchInContent(String content, SearchParameters searchParams,
			DisplayWriter writer, Book book, Chapter chapter, String verse)
	{
		String contentToSearch = content;
		if (!searchParams.isMatchAccents())
		{
			contentToSearch = removeAccents(contentToSearch);
		}

		Matcher m = mPattern.matcher(contentToSearch);
		
		StringBuffer sb = null;
		while (m.find())
		{
			if (sb == null)
			{
				sb = new StringBuffer(contentToSearch.length());
			}
			
			String replace;
			// Whole-word searches read three groups, text before, match and text after, so the
			// regex from the parameters must supply them.
			if (searchParams.isMatchWholeWords())
				replace = m.group(1) + RESULT_START + m.group(2) + RESULT_END + m.group(3);
			else
				replace = RESULT_START + m.group(1) + RESULT_END;

			// quoteReplacement keeps a $ or backslash in the matched text from being read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			searchParams.incMatches();
		}
		
		if (sb != null)
		{
			m.appendTail(sb);
			String context = sb.toString();
			if (writer != null)
			{
				context = writer.removeAllSfmFormatting(context);
				context = writer.removeAnyOtherInlineSfmMarkers(context);
			}
			context = getReducedLengthContextString(context);
			Reference ref = new Reference(book.getBookId(), chapter.getChapterNumber(), verse);
			SearchResult searchResult = new SearchResult(ref, context);
			mCallback.onFoundResult(searchResult);
		}
	}

	/**
	 * Texts over 100 chars are cut back to just after the nearest '.', '?' or '!' before the first
	 * highlight and forward through the next one after the last highlight; with no such mark the
	 * cut falls at the start or end, and index 0 is never checked.
	 */
	private String getReducedLengthContextString(String context)
	{
		String result = context;
		
		if (context.length() > mPreferredContextLength)
		{
			// trim the context to the phrases around the highlighted matches
			int startPos = context.indexOf(RESULT_START);
			// With no highlight, as in reference results, startPos is -1 and endPos is 7, so a
			// 150-char context whose first '.' is at index 40 becomes chars 0 to 40.
			int endPos = context.lastIndexOf(RESULT_END) + RESULT_END.length();
			int startContextPos = 0;
			int endContextPos = context.length();
			
			for (int i = startPos; i > 0; i--)
			{
				if (mPhraseEndingChars.indexOf(context.charAt(i)) >= 0)
				{
					startContextPos = i + 1;
					break;
				}
			}
			
			for (int i = endPos; i < context.length(); i++)
			{
				if (mPhraseEndingChars.indexOf(context.charAt(i)) >= 0)
				{
					endContextPos = i + 1;
					break;
				}
			}
			
			result = context.substring(startContextPos, endContextPos);
		}
		return result;
	}

	private void searchInChapterHtml(SearchParameters searchParams, Book book,
			Chapter chapter)
	{
		// remove the html tags before searching
		String html = chapter.getContentHtml();

		// Matches tags whose attributes are lowercase or hyphenated names with double-quoted
		// values; tags in other forms stay in the searched text.
		Pattern pattern = Pattern.compile("</?([A-Za-z]*(\\s+[-a-z]+=\".*?\")*)>");
		Matcher m = pattern.matcher(html);
		
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find())
		{
			if (m.group(0).equals("</head>"))
			{
				// don't search head info (metadata)
				sb.setLength(0);
			}
			m.appendReplacement(sb, "");
		}

		m.appendTail(sb);
		String contentToSearch = sb.toString();
		
		searchInContent(contentToSearch, searchParams, null, book, chapter, "");
	}

	/**
	 * Accent rules are built only after the pattern compiles; a failed compile returns false.
	 */
	private boolean initSearch(SearchParameters searchParams)
	{
		mSearchingStr = StringManager.INSTANCE.getString("Search_Searching");
		mNumFoundStr = StringManager.INSTANCE.getString("Search_Number_Found");
		
		boolean result = true;
		try
		{
			mPattern = Pattern.compile(searchParams.getSearchRegEx(), searchParams.getSearchOptions());
		}
		catch(PatternSyntaxException e)
		{
			result = false;
		}

		if (result)
		{
			initAccentPatterns();
		}
		
		return result;
	}

	/**
	 * Deletes the chars in the accent class, then applies the replacement pairs in list order, so
	 * later pairs see the output of earlier ones.
	 */
	private String removeAccents(String text)
	{
		String result;
		if (mAccentsPattern != null)
		{
			result = mAccentsPattern.matcher(text).replaceAll("");
		}
		else
		{
			result = text;
		}
		
		if (mReplacements != null)
		{
			for (Replacement replacement : mReplacements)
			{
				result = result.replace(replacement.find, replacement.repl);
			}
		}
		
		return result;
	}

	private void initAccentPatterns()
	{
		String accents = mLibrary.getConfig().getFeatures().getValue("search-accents-to-remove");
		
		Pattern pattern = Pattern.compile("(\\S|(?:\\\\u[0-9a-fA-F]{4}))>(\\S|(?:\\\\u[0-9a-fA-F]{4}))", 0);
		Matcher m = pattern.matcher(accents);

		mReplacements = new ArrayList<Replacement>();
		while (m.find())
		{
			String findChar = unescapeChar(m.group(1));
			String replChar = unescapeChar(m.group(2));
			mReplacements.add(new Replacement(findChar, replChar));
		}
		
		// The lookarounds skip escapes touching a '>', which belong to replacement pairs.
		pattern = Pattern.compile("(?<!>)\\\\u[0-9a-fA-F]{4}(?!>)", 0);
		m = pattern.matcher(accents);

		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			sb.append(m.group(0));
		}
		
		String accentChars = sb.toString();
		
		if (StringUtils.isNotBlank(accentChars))
		{
			mAccentsPattern = Pattern.compile("[" + accentChars + "]");
		}
	}

	private String unescapeChar(String text)
	{
		if (text.length() == 6 && text.startsWith("\\u"))
		{
			return String.valueOf((char) Integer.parseInt(text.substring(2), 16));
		}
		return text;
	}

	private boolean isPaused()
	{
		return mPaused;
	}
	public void setPaused(boolean value)
	{
		mPaused = value;
	}
	
	public void setLibrary(AppLibrary library)
	{
		mLibrary = library;
	}
}
