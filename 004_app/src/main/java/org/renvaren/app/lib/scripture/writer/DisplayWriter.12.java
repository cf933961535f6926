package org.renvaren.app.lib.scripture.writer;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.CrossRef;
import org.renvaren.app.lib.scripture.library.Footnote;
import org.renvaren.app.lib.scripture.library.GlossaryEntry;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Note;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;

public class DisplayWriter extends TextWriter
{
	private Pattern mXmlTagPattern = null;
	private String mPhraseEndChars;
	private String mClosingSpeechChars;
	private String mClosingSpeechCharsAfterSpace;
	private String mClosingParenthesisChars;
	private String mStylesheetFilename = "stylesheet.css";
	private final DecimalFormat mFormatter;
	private int mStartTime;
	private int mStopTime;
	
	
	private boolean isValidXmlTag(String tag)
	{
		// The pattern is built on first use. matches() requires the whole tag to fit it, not just
		// a part.
		if (mXmlTagPattern == null)
		{
			mXmlTagPattern = XmlUtils.getValidXmlTagPattern();
		}
		return mXmlTagPattern.matcher(tag).matches();
	}
	
	
	private boolean isPhraseEndChar(char c, String extraPhraseEndChars)
	{
		boolean result = false;
		
		// Returns false when mPhraseEndChars is null, even if extra characters are given.
		if (mPhraseEndChars != null)
		{
			if (StringUtils.isNotBlank(extraPhraseEndChars))
			{
				String phraseEndChars = mPhraseEndChars + extraPhraseEndChars;
				result = (phraseEndChars.indexOf(c) >= 0);
			}
			else
			{
				result = (mPhraseEndChars.indexOf(c) >= 0);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Requires mClosingSpeechChars to be set. The next two checks likewise need their own
	 * character strings.
	 */
	private boolean isClosingSpeechChar(char c)
	{
		return (mClosingSpeechChars.indexOf(c) >= 0);
	}

	
	private boolean isClosingSpeechCharAfterSpace(char c)
	{
		return (mClosingSpeechCharsAfterSpace.indexOf(c) >= 0);
	}

	
	private boolean isClosingParenthesisChar(char c)
	{
		return (mClosingParenthesisChars.indexOf(c) >= 0);
	}

	
	public String getStylesheetFilename()
	{
		return mStylesheetFilename;
	}
	
	
	public void setStylesheetFilename(String filename)
	{
		mStylesheetFilename = filename;
	}

	
	private void writeJavaScriptToAddClickTextListeners(StringBuilder sb)
	{
		// Add function for onClickText
		addFunctionOnClickText(sb);

		// Add listeners to disable the long press context menu:
		addJsToDisableLongPressContextMenu(sb);

		// Add event listeners for text clicks:
		addLine(sb, "els = document.getElementsByTagName('div');");
		addLine(sb, "");
		addLine(sb, "for (var i = 0; i < els.length; i++) {");
		addLine(sb, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		addLine(sb, "        els[i].addEventListener('click', onClickText, false);");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to modify an element and its elements with letter suffixes (e.g. text-1a):
		addLine(sb, "function modifyClassOfElements(id, clsName, select) {");
		addLine(sb, "    modifyClassOfElement(id, clsName, select);");
		addLine(sb, "");
		// Character codes 97 to 122 are 'a' to 'z'. Lettered variants are tried in order, and the
		// loop stops at the first missing letter.
		addLine(sb, "    for (var i = 97; i <= 122; i++) {");
		addLine(sb, "        var letter = String.fromCharCode(i);");
		addLine(sb, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to modify elements and possibly all following elements with the same parent-id root (e.g. text-1+1):
		addLine(sb, "function modifyClassOfElement(id, clsName, select) {");
		addLine(sb, "    var found = false;");
		addLine(sb, "    var i = 0;");
		addLine(sb, "    var el = document.getElementById(id);");
		addLine(sb, "");
		addLine(sb, "    while (el) {");
		addLine(sb, "        if (select) {");
		addLine(sb, "            if (el.className.indexOf(clsName) < 0) {");
		addLine(sb, "                el.className = clsName + ' ' + el.className;"); // Add to start of class name
		addLine(sb, "            }");
		addLine(sb, "        }");
		addLine(sb, "        else {");
		// replace with a string removes only the first occurrence of the class name.
		addLine(sb, "            el.className = el.className.replace(clsName, '');"); // Just remove it, wherever it is.
		addLine(sb, "        }");
		addLine(sb, "        i++;");
		addLine(sb, "        el = document.getElementById(id + '+' + i);");
		addLine(sb, "        found = true;");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    return found;");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to check if text or highlighted text can be clicked:
		addLine(sb, "function isSelectableText(target) {");
		addLine(sb, "    return (target.className.indexOf('seltxt') >= 0);");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function to check if a link can be clicked:
		addLine(sb, "function isClickable(target) {");
		addLine(sb, "    return (target.tagName == 'A');");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for selecting elements:
		addLine(sb, "function selectElements(id) {");
		addLine(sb, "    modifyClassOfElements(id, 'selected', true);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for deselecting elements:
		addLine(sb, "function deselectElements(id) {");
		addLine(sb, "    modifyClassOfElements(id, 'selected', false);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for deselecting all elements:
		addLine(sb, "function deselectAllElements() {");
		addLine(sb, "    var els = document.getElementsByTagName('div');");
		addLine(sb, "    for (var i = 0; i < els.length; i++) {");
		addLine(sb, "        if (els[i].id != '') {");
		addLine(sb, "            els[i].className = els[i].className.replace('selected', '');");
		addLine(sb, "        }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for highlighting elements:
		addLine(sb, "function highlightElements(id, penIndex) {");
		addLine(sb, "    var styleName = 'hlp' + penIndex;");
		addLine(sb, "    modifyClassOfElements(id, styleName, true);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for removing highlighting from elements:
		addLine(sb, "function removeHighlightingFromElements(id) {");
		// Removal covers pens 0 to 9 only, so highlightElements must use a penIndex in that range
		// for it to be undone.
		addLine(sb, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		addLine(sb, "        var styleName = 'hlp' + penIndex;");
		addLine(sb, "        modifyClassOfElements(id, styleName, false);");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for removing id suffixes (e.g. text-1+2 --> text-1):
		addLine(sb, "function removeIdSuffixes(id) {");
		addLine(sb, "    if (id.indexOf('+') > 0) {");
		addLine(sb, "        id = id.substring(0, id.indexOf('+'));");
		addLine(sb, "    }");
		addLine(sb, "");
		// Keeps the id up to the first number or number-dash-number, e.g. "text-3-5b+2" becomes
		// "text-3-5b" and then "text-3-5".
		addLine(sb, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];"); // Matches a dash and another number too if present.
		addLine(sb, "    if (num) {");
		addLine(sb, "        id = id.substring(0, id.indexOf(num) + num.length);");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    return id;");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for adding bookmark icons:
		String iconFilename = getBookmarkIconFilename();
		addLine(sb, "function addBookmark(sectionId, linkIndex) {");
		// Requires an element with id 'bookmarks' + sectionId to exist. The icon links to "B-" +
		// linkIndex.
		addLine(sb, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		addLine(sb, "    var bookmarkSpan = document.createElement('span');");
		addLine(sb, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		addLine(sb, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">" +
				"' + '<img src=\"" + iconFilename + "\" class=\"annotation-bookmark\"/>' + '</a>';");
		addLine(sb, "    parentElement.appendChild(bookmarkSpan);");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for removing bookmark icons:
		addLine(sb, "function removeBookmark(index) {");
		addLine(sb, "    var el = document.getElementById('bookmark' + index);");
		addLine(sb, "    el.parentNode.removeChild(el);");
		addLine(sb, "}");
		addLine(sb, "");
	}


	protected void addJsToDisableLongPressContextMenu(StringBuilder sb)
	{
		addLine(sb, "document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");// Disable long-press selection context menu.
		addLine(sb, "document.addEventListener('selectionchange', function() {");// Report the position of selected text.
		addLine(sb, "   var sel = window.getSelection();");
		addLine(sb, "   if (sel.rangeCount > 0) {");
		addLine(sb, "      var range = sel.getRangeAt(0);");
		addLine(sb, "      var rect = range.getBoundingClientRect();");
		addLine(sb, "      var selectedText = sel.toString();");
		addLine(sb, "      if (selectedText.length > 0) {");
		// Reports a non-empty selection by navigating to a pseudo URL carrying the rounded left
		// and top of its first range.
		addLine(sb, "          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
		addLine(sb, "      }");
		addLine(sb, "   }");
		addLine(sb, "});");
	}


	protected void addFunctionOnClickText(StringBuilder sb)
	{
		addLine(sb, "function onClickText(e) {");
		addLine(sb, "    var target = e.target;");
		addLine(sb, "");
		// Climbs the parents until a selectable div or an A tag is reached. Clicks on links are
		// left to their default navigation.
		addLine(sb, "    while (!isSelectableText(target) && !isClickable(target)) {");
		addLine(sb, "        target = target.parentNode;");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    if (isSelectableText(target)) {");
		addLine(sb, "        var id = removeIdSuffixes(target.id);");
		addLine(sb, "");
		addLine(sb, "        if (target.className.indexOf('selected') < 0) {");
		addLine(sb, "            window.location.href = 'SELECT-' + id;");
		addLine(sb, "        }");
		addLine(sb, "        else {");
		addLine(sb, "            window.location.href = 'DESELECT-' + id;");
		addLine(sb, "        }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
	}
	
	
	private String getJsInterfaceName()
	{
		return "JsInterface";
	}


	private void writeJavaScriptForAudioHighlighting(StringBuilder sb, Book book, Chapter chapter)
	{
		Timings timings = getTimings(book, chapter);
		
		boolean hasTimings = (timings != null && !timings.isEmpty());
		
		if (hasTimings)
		{
			addLine(sb, "// Audio");
			// The generated script calls jQuery and Popcorn, so the page must load both before it
			// runs.
			addLine(sb, "$(window).load(function() {");
			addLine(sb, "");
			addLine(sb, "var pop = Popcorn(\"#audio\");");
			addLine(sb, "");
			addLine(sb, "var timings = [");
			
			// mStartTime and mStopTime are reset here and read later by
			// writeJavaScriptForAudioStart, so this method must run first for the same chapter.
			// When there are no timings, the fields keep the values from the previous call.
			int i = 0;
			mStartTime = -1;
			mStopTime = 0;
			boolean isSingleFileStoryBook = book.isSingleAudioFileStoryBook();

			for (Timing timing : timings)
			{
				boolean isTimingUsed;
				if (isSingleFileStoryBook)
				{
					// Determine if this story is used for this chapter (page number):
					isTimingUsed = (timing.getStoryBookPageNumber() == chapter.getChapterNumber());
				}
				else
				{
					isTimingUsed = true;
				}

				// For a single-file story book, only timings whose page number equals the chapter
				// number are written. The first such start and the last such end bound the
				// chapter's audio.
				if (isTimingUsed)
				{
					int from = timing.getStart();
					int to;
					if (timing.getEnd() > timing.getStart())
					{
						// For example, start 1000 and end 5000 give 4750. Start 1000 and end 1100
						// give max(850, 1000) = 1000.
						to = Math.max(timing.getEnd() - 250, timing.getStart()); // End 250 milliseconds early, but not before the start.
					}
					else
					{
						to = timing.getStart() + 10000; // Length of 10 seconds for a timing without an end point.
					}
					if (isSingleFileStoryBook)
					{
						// Determine first and last times for whole chapter (page number):
						if (mStartTime < 0)
						{
							mStartTime = from;
						}
						mStopTime = to;
					}
					String fromStr = formatSeconds(from);
					String toStr = formatSeconds(to);
					String label = prepareTimingLabelForHtmlExport(timing.getLabel());
	
					String line = "    { label: \"" + label + "\", start: " + fromStr + ", end: " + toStr + " }";
					
					i++;
					// i counts only written timings and is compared with the full list size to
					// decide whether a comma follows.
					if (i < timings.size())
					{
						line = line + ",";
					}
	
					addLine(sb, line);
				}
			}
	
			addLine(sb, "];");
			addLine(sb, "");
			addLine(sb, "initAudioTimings(pop, timings);");
			addLine(sb, "});");
			addLine(sb, "");
		}
	}

	
	private void writeJavaScriptForAudioStart(StringBuilder sb, Book book)
	{
		// The start/stop script is written only when a chapter start time after zero was recorded,
		// or when the book is a single-audio-file story book.
		if (mStartTime > 0 || Book.isSingleAudioFileStoryBook(book))
		{
			addLine(sb, "// Audio start and stop times");
			addLine(sb, "var startTime = " + formatSeconds(mStartTime) + ";");
			addLine(sb, "var stopTime  = " + formatSeconds(mStopTime) + ";");
			addLine(sb, "");
			addLine(sb, "var audio = document.getElementById(\"audio\");");
			addLine(sb, "audio.addEventListener('canplaythrough', function() {");
			addLine(sb, "   if (this.currentTime < startTime) {");
			addLine(sb, "      this.currentTime = startTime;");
			addLine(sb, "   }");
			addLine(sb, "});");
			addLine(sb, "");
			addLine(sb, "audio.addEventListener('timeupdate', function() {");
			addLine(sb, "   if (this.currentTime > stopTime) {");
			addLine(sb, "      this.pause();");
			addLine(sb, "      this.currentTime = startTime;");
			addLine(sb, "   }");
			addLine(sb, "});");
			addLine(sb, "");
		}
	}
	
	
	/**
	 * Converts milliseconds to seconds, e.g. 1500 becomes 1.5, with the digits set by mFormatter.
	 * Some locales emit a comma as the decimal separator, which JavaScript would read as a list
	 * separator.
	 */
	private String formatSeconds(int milliseconds)
	{
		// To guarantee a dot is used, convert any commas generated by the formatter to dots:
		return mFormatter.format(milliseconds / 1000.0).replace(',', '.');
	}
	
	
	/**
	 * Groups the non-empty chapter numbers into runs of consecutive numbers, e.g. chapters
	 * 1,2,3,5,6 give "{ start: 1, end: 3 }, { start: 5, end: 6 }". A single chapter 1 gives "{
	 * start: 1, end: 1 }". With no chapters the array is empty.
	 */
	public void writeJavaScriptForChapters(StringBuilder sb, BookCollection bc, 
			Book book, int bookIndex, String prefix)
	{
		StringBuilder sbChapters = new StringBuilder();
		
		int start = -1;
		int end = -1;
		int prev = -1;
		boolean hasRangeToWrite = false;
		List<Chapter> chapters = book.getNonEmptyChapters();
		if (chapters != null)
		{
			Chapter lastChapter = book.getLastChapter();

			for (Chapter chapter : chapters)
			{
				if (start < 0)
				{
					start = chapter.getChapterNumber();
				}
				else if (chapter.getChapterNumber() != prev + 1)
				{
					end = prev;
					hasRangeToWrite = true;
				}
				// The final run is appended only on reaching the chapter that is the same object
				// as book.getLastChapter(). If a gap occurs right at that chapter, the pending run
				// is written first and the last chapter becomes a run of its own, e.g. 1,2,4 gives
				// {1,2},{4,4}.
				if (chapter == lastChapter)
				{
					if (hasRangeToWrite)
					{
						appendChapterRange(sbChapters, start, end);
						start = chapter.getChapterNumber();
					}
					hasRangeToWrite = true;
					end = chapter.getChapterNumber();
				}
				if (hasRangeToWrite)
				{
					appendChapterRange(sbChapters, start, end);

					start = chapter.getChapterNumber();
					end = -1;
					hasRangeToWrite = false;
				}

				prev = chapter.getChapterNumber();
			}
		}
		
		String filenamePrefix = StringUtils.isNotBlank(prefix) ? prefix + "-" : "";
		String baseFilename = filenamePrefix + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId() + "-"; 
		addLine(sb, "");
		addLine(sb, "// Chapters");
		addLine(sb, "var chapters = [" + sbChapters + "];");
		addLine(sb, "var hasIntro = " + (book.hasIntroduction() ? "true;" : "false;"));
		addLine(sb, "var baseRef  = \"" + baseFilename + "\";");
		addLine(sb, "");
	}

	
	private void appendChapterRange(StringBuilder sbChapters, int start, int end)
	{
		if (sbChapters.length() > 0)
		{
			sbChapters.append(",");
		}
		sbChapters.append(" { start: ").append(start).append(", end: ").append(end).append(" }");
	}
	
	
	private void writeJavaScriptForFootnotes(StringBuilder sb, BookCollection bc, Links links)
	{
		if (links.hasFootnotes() || links.hasCrossRefs() || links.hasExtendedFootnotes())
		{
			addLine(sb, "");
			addLine(sb, "// Footnotes and Cross-references");
			
			if (links.hasFootnotes())
			{
				addNoteItems(sb, bc, links.getFootnotes(), "footnotes", "F");
			}

			if (links.hasExtendedFootnotes())
			{
				// Extended footnotes reuse the name "footnotes". The second var statement
				// reassigns it just before its own initFootnotes call.
				addNoteItems(sb, bc, links.getExtendedFootnotes(), "footnotes", "E");
			}

			if (links.hasCrossRefs())
			{
				addNoteItems(sb, bc, links.getCrossRefs(), "crossrefs", "X");
			}
		}
		
		if (links.hasGlossaryEntryIds())
		{
			addLine(sb, "");
			addLine(sb, "// Glossary entries");
			
			addNoteItems(sb, bc, links.getGlossaryEntryIds(), "glossary", "G");
		}
	}


	/**
	 * Writes a JavaScript object literal mapping keys such as "F-0" or "G-12" to one-line HTML.
	 * Nothing is written for an empty list. Items that are neither Note nor Integer, and glossary
	 * indexes with no entry, produce blank HTML and are skipped.
	 */
	private void addNoteItems(StringBuilder sb, BookCollection bc, List<?> linkItems, String arrayName, String linkPrefix)
	{
		DisplayWriterInfo info = new DisplayWriterInfo();

		if (!linkItems.isEmpty())
		{
			addLine(sb, "var " + arrayName + " = {");
				
			Links links = createLinks();
				
			int i = 0;
			for (Object obj : linkItems)
			{
				String formatted = null;
				String noteHtml = null;
				int linkIndex = 0;
				if (obj instanceof Note)
				{
					Note note = (Note) obj;
					
					if (note instanceof Footnote)
					{
						formatted = formatFootnote((Footnote)note, links, bc, info);
					}
					else if (note instanceof CrossRef)
					{
						formatted = formatCrossRef((CrossRef)note, links, bc, info);
					}
					
					noteHtml = getFootnoteOrCrossRefHtmlBlock(bc, note, null, formatted, info);
					// Note keys use the running count of written entries, while glossary keys use
					// the glossary index itself.
					linkIndex = i;
				}
				else if (obj instanceof Integer)
				{
					int index = (Integer) obj;
					GlossaryEntry gEntry = (bc != null ? bc.getGlossary().getEntry(index) : null);
					
					if (gEntry != null)
					{
						StringBuilder sb2 = new StringBuilder();
						
						Book glossaryBook = (bc != null ? bc.getGlossaryBook() : null);
						writeElements(gEntry.getElements(), bc, glossaryBook, null, sb2, links);
						noteHtml = sb2.toString();
						linkIndex = index;
					}
				}
					
				// Line breaks are removed because a JavaScript string literal cannot span lines.
				if (StringUtils.isNotBlank(noteHtml))
				{
					// Remove line breaks, replace a leading <div class="m"> with a plain DIV tag,
					// and escape quotes for export to JavaScript:
					noteHtml = noteHtml.replaceAll("\\r?\\n", ""); // Remove line breaks
					if (noteHtml.startsWith("<div class=\"m\">"))
					{
						// 15 is the length of <div class="m">.
						noteHtml = "<div>" +  noteHtml.substring(15);
					}
					noteHtml = noteHtml.replace("\"", "\\\""); // Escape regular quotes

					// i counts written entries; a comma follows each until i reaches
					// linkItems.size().
					String line = "    \"" + linkPrefix + "-" + linkIndex + "\": \"" + noteHtml + "\"";
					i++;
					if (i < linkItems.size())
					{
						line += ",";
					}
						
					addLine(sb, line);
				}
			}
				
			addLine(sb, "};");
			addLine(sb, "");
			addLine(sb, "initFootnotes(" + arrayName + ");");
			addLine(sb, "");
		}
	}


	private String replaceImagePaths(BookCollection bc, Book book, String html)
	{
		StringBuffer sb = new StringBuffer(html.length());
		
		Pattern pattern = createPattern("(?:src|SRC)=[\"'](.*?)[\"']");
		Matcher m = pattern.matcher(html);
		while (m.find())
		{
			// Only png, jpg, jpeg and gif sources are rewritten, with any path dropped. Other
			// matches are copied unchanged. The pattern matches only src or SRC, not mixed case.
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			String replace;
			if (ext.equalsIgnoreCase("png")  || 
				ext.equalsIgnoreCase("jpg")  ||
				ext.equalsIgnoreCase("jpeg") ||
				ext.equalsIgnoreCase("gif"))
			{
				// Replace image with full filename:
				String imgFilename = getFullImageFilename(StringUtils.filenameWithoutPath(filename), bc, book);
				replace = "src=\"" + imgFilename + "\"";
			}
			else
			{
				// Keep other file types:
				replace = m.group(0);
			}

			// quoteReplacement keeps any $ or backslash in the filename from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	
	private String insertCssIntoHtml(String html, Book book)
	{
		// A known CSS file is either inlined as a <style> block or relinked under css/. Unknown
		// files and other types are kept.
		Pattern pattern = createPattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
			
		while (m.find())
		{
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			StringBuilder replSb = new StringBuilder();
			String replace;
			if (ext.equalsIgnoreCase("css"))
			{
				// Replace with inline <style> or a <link> to the stylesheet:
				String cssFilename = StringUtils.filenameWithoutPath(filename);
				FileInfo fi = book.getAssociatedHtmlFiles().getFromFilename(cssFilename);
				if (fi != null && isCssFileIncluded(cssFilename))
				{
					if (isIncludeStylesInHead())
					{
						replSb.append("<style>").append(NEWLINE);
						if (fi.hasContents())
						{
							replSb.append(fi.getContents());
						}
						replSb.append("</style>").append(NEWLINE);
					}
					else
					{
						replSb.append("<link rel=\"stylesheet\" ");
						replSb.append("href=\"").append("css/").append(cssFilename).append("\" type=\"text/css\" />");
					}
					replace = replSb.toString();
				}
				else
				{
					// Keep unknown CSS file:
					replace = m.group(0);
				}
			}
			else
			{
				// Keep unknown type:
				replace = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	
	private boolean isCssFileIncluded(String cssFilename)
	{
		return true;
	}


	private String insertJsIntoHtml(String html, Book book)
	{
		// Only script tags with a src attribute and an immediately following </script> are
		// matched. A known .js file is inlined, even when its contents are empty.
		Pattern pattern = createPattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
			
		while (m.find())
		{
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			StringBuilder replSb = new StringBuilder();
			String replace;
			if (ext.equalsIgnoreCase("js"))
			{
				// Replace with <script> for JavaScript:
				FileInfo fi = book.getAssociatedHtmlFiles().getFromFilename(StringUtils.filenameWithoutPath(filename));
				if (fi != null)
				{
					replSb.append("<script>").append(NEWLINE);
					if (fi.hasContents())
					{
						replSb.append(fi.getContents());
					}
					replSb.append("</script>").append(NEWLINE);
					replace = replSb.toString();
				}
				else
				{
					// Keep unknown JavaScript file:
					replace = m.group(0);
				}
			}
			else
			{
				// Keep unknown type:
				replace = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}
}
