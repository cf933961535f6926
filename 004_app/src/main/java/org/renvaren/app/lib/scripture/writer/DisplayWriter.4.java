package org.renvaren.app.lib.scripture.writer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Sidebar;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class DisplayWriter extends TextWriter {

	private AppLibrary mLibrary;
	private Annotations mAnnotationBookmarks = null;
	private Annotations mAnnotationNotes = null;
	private boolean mPageHasCollapsibleBlocks = false;

	private void processVerseNumberElement(Elements elements, StringBuilder html, Links links, DisplayWriterInfo info, int i, boolean hideEmptyVerses, Element el, Annotations annotations, boolean hideVerseNumber1) {
		// The open text section is closed before the verse that contains it, so the tags nest
		// correctly.
		endTextSection(html, info);
		endVerse(html, links, info);

		boolean hasContent = verseHasContent(elements, info.getContent(), i);
        boolean showVerse = (!hideEmptyVerses || hasContent);

		if (showVerse) {
			info.setCurrentVerseNumber(el.getIndex());

			if (info.hasChapter() && info.getChapter().hasAudio()) {
				Timing currentTiming = info.hasTimings() ? info.getTimings().getTimingFromLabel(info.getCurrentVerseNumber()) : null; 
				info.setCurrentTimingLevel(currentTiming != null ? currentTiming.getLevel() : TimingLevel.NONE);
				info.setExtraPhraseEndChars(currentTiming != null ? currentTiming.getExtraPhraseEndChars() : "");
				info.setNextPhraseTimingIndex(0);
				if (info.getCurrentTimingLevel() == TimingLevel.VERSE_LEVEL) {
					info.setHasWordLevelTimings(info.getTimings().hasWordLevelTimings(info.getCurrentVerseNumber(), ""));
				}
				else {
					info.setHasWordLevelTimings(false);
				}
			}
			
			if (info.isVerseByVerseLayout()) {
			    String styleName = "verse-block-" + info.getAlternatingStyle();
				html.append(NEWLINE).append("<div class=\"").append(styleName).append("\" id=\"verseblock-").append(info.getCurrentVerseNumber()).append("\" >");
			}
			else if (info.isOneVersePerLine()) {
				startDiv(html, "verse-block");
			}
			else if (info.isInParagraph())
				html.append(" ");
			
			switch (mExportType) {				
	    	case EPUB:
	    	case HTML:
				// Only the leading digits are used for the anchor, so a verse range or lettered
				// verse shares the anchor of its first verse.
				String verseNumber = StringUtils.getFirstDigits(info.getCurrentVerseNumber());
				html.append("<a id=\"").append("v").append(verseNumber).append("\"></a>");
	    		break;
			default:
				// no-op
				break;  	    		
    		}
			
            info.setInVerse(true);
        }

		// Paragraph markers held back until now are written after the verse start, so the verse
		// block and anchor come before the paragraph opens.
		if (info.hasBufferedParagraphMarkers()) {
			html.append(info.getBufferedParagraphMarkers());
			info.clearBufferedParagraphMarkers();
			info.setInParagraph(true);
		}
        insertContent(PlacementPosition.BEFORE, html, links, info);

        // A drop-cap chapter number held back by processChapterNumberElement is written here, at
        // the first verse after it. It is then cleared so it appears only once.
        if (info.getChapterNumPos() == ChapterNumberPosition.DROP_CAP && info.hasChapterNumberStr()) {
        	writeDropCapChapterNumber(html, info);
        	info.setChapterNumberStr("");
        	info.setContentWrittenAlreadyAfterChapterNumber(false);
        }
        
        if (showVerse) {
        	String currentVerseNumber = info.getCurrentVerseNumber();
	        Annotation highlighting = annotations.getHighlighting(currentVerseNumber);
	        mAnnotationBookmarks = annotations.getBookmarks(currentVerseNumber);
			mAnnotationNotes = annotations.getNotes(currentVerseNumber);

        	// if the timing is at the phrase level, the text section
			// for the verse begins with the first phrase. Otherwise,
			// start the verse normally.

        	if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL) {
        		String sectionId = Timing.buildLabel(currentVerseNumber, info.getNextPhraseTimingChar());
        		startTextSection(html, sectionId, highlighting, info);
        	}
        	else {
				startTextSection(html, currentVerseNumber, highlighting, info);
        	}
						
			info.setParasWithinVerseCount(0);

	     // check for override label for verse, which corresponds to "vp" markers in the data.
			String publishedVerseNumber = currentVerseNumber;
			String content = info.getContent();
			// "\vp " is four characters, so the published label starts at index 4. "\vp*" is also
			// four characters, so the text resumes at pos + 4. For example, "\vp 1a\vp* In the..."
			// gives the label "1a" and the content "In the...".
			if (content.startsWith("\\vp")) {
				int pos = content.indexOf("\\vp*");
				if (pos > 0) {
					publishedVerseNumber = content.substring(4,  pos).trim();
					content = content.substring(pos + 4).trim();
				}
			}
			info.setContent(content);
			// Verse number 1 is hidden only when all of these hold: the verse is "1", nothing has
			// been written since the chapter number, the chapter number is a drop cap, and
			// hideVerseNumber1 is set.
			if (!currentVerseNumber.equals("1") || info.isContentWrittenAlreadyAfterChapterNumber() ||
				   info.getChapterNumPos() != ChapterNumberPosition.DROP_CAP || !hideVerseNumber1) {
						writeVerseNumber(publishedVerseNumber, html, info);
			}
		}		
	}
	
	private void processVideoElement(StringBuilder html, Links links, DisplayWriterInfo info) {
		endParagraph(html, info);
		String videoName = info.getContent().trim();
		writeVideo(html, links, videoName);
		info.setContentWrittenAlreadyAfterChapterNumber(true);
    	info.clearContent();
	}

	private void processListItemElement(StringBuilder html, DisplayWriterInfo info, String marker) {
        endTextSection(html, info);
		endParagraph(html, info);
		// A marker without digits gives level 0, which is treated as level 1.
		int level = StringUtils.getIntFromString(marker);
		if (level == 0)
			level = 1;
		List<String> listLevels = info.getListLevels();
		List<Integer> listNumbering = info.getListNumbering();
		
		// Any "o" in the marker makes the list ordered.
		boolean isOrderedList = marker.contains("o");
		
		// Lists deeper than the new level are closed, innermost first. Lists at shallower levels
		// keep their existing tag, even if their ordered or unordered type differs.
		while (listLevels.size() > level) {
			int lastIndex = listLevels.size() - 1;
			String lastTag = listLevels.get(lastIndex);
			html.append("</").append(lastTag).append(">");
			listLevels.remove(lastIndex);
		}
		while (listNumbering.size() > level) {
			int lastIndex = listNumbering.size() - 1;
			listNumbering.remove(lastIndex);			
		}
			
		// New levels start numbering at 1. An existing level keeps its count, so the ol start
		// attribute carries the count for that level.
		while (listNumbering.size() < level) {
			listNumbering.add(1);			
		}
		
        String styleName;
        String classAttr;
		while (listLevels.size() < level) {
			if (isOrderedList) {
				listLevels.add("ol");
				styleName = "ol" + listLevels.size();
				classAttr = " class=\"" + styleName + "\"";
				int startNum = listNumbering.get(listLevels.size() - 1);
				html.append(NEWLINE).append("<ol start=\"").append(startNum).append("\"").append(classAttr).append(">");
			}
			else {
				listLevels.add("ul");
				styleName = "ul" + listLevels.size();
				classAttr = " class=\"" + styleName + "\"";
				html.append(NEWLINE).append("<ul").append(classAttr).append(">");
			}
		}
		
		String listItemStyle = isOrderedList ? "oli" : "uli";
		listItemStyle = listItemStyle + level;
		classAttr = " class=\"" + listItemStyle + "\""; 
		html.append(NEWLINE).append("  <li").append(classAttr).append(">");
        if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL) {
    		String sectionId = Timing.buildLabel(info.getCurrentVerseNumber(), info.getNextPhraseTimingChar());
    		startTextSection(html, sectionId, null, info);
        }

		// The count is advanced after the item is written. For example, items li1, li1, li2 leave
		// the numbering as [3, 2].
		listNumbering.set(level - 1, listNumbering.get(level - 1) + 1);
		mPreviousDivStyle = marker;
		info.setNeedsTopSpacing(false);
	}
	
	private void processBlankLineElement(StringBuilder html, DisplayWriterInfo info, String marker) {
        endTextSection(html, info);
  		endParagraph(html, info);
		html.append(div(marker, mNbsp));
		info.setNeedsTopSpacing(false);
	}
	
	private void processHorizontalLineElement(StringBuilder html, DisplayWriterInfo info) {
		endParagraph(html, info);
		html.append("<hr/>");
		info.setNeedsTopSpacing(false);
    	info.clearContent();
	}
	
	private void processHeadingElement(StringBuilder html, Links links, DisplayWriterInfo info, String marker, EnumSet<SfmMarkerType> markerTypes) {
		String heading = info.getContent();
		Book book = info.getBook();
		boolean hasHeadingTimings = info.hasTimings() && info.getTimings().hasHeadingLevelTimings();
        endTextSection(html, info);
		endVerse(html, links, info);
		endParagraph(html, info);
		if (marker.equals("mr") && containsMarkdownLinks(heading) && book != null && book.getBookId().equals("PSA")) {
			heading = removeMarkdownLinks(heading);
		}			
		heading = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), heading, links, info);
		// heading can both be a reference and contain a reference
		if (markerTypes.contains(SfmMarkerType.REFERENCE) && !marker.equals("mr")) {
			heading = processScriptureRefLinks(heading, links, info.getBookCollection(), book);
		}

		if (!markerTypes.contains(SfmMarkerType.REFERENCE)) {
			heading = keepSmallWordsWithHeadingEnd(heading);
		}

		String style = getStyleFromMarker(marker);
		// A blank line is put before a section heading unless the previous block was also a
		// section heading.
		if (style.equals("s") && !mPreviousDivStyle.equals("s")) {
			html.append(NEWLINE);
		}
		startDiv(html, style);
		
		boolean isLabelledForAudio = hasHeadingTimings && !markerTypes.contains(SfmMarkerType.REFERENCE);

		// create the identifier for marking the heading in the text. The format depends on whether the id will be written for audio or not.
		String labelPrefix = marker.replaceAll("\\d", "");
		info.getSubHeadings().add(labelPrefix);
		int prefixIndex = countSubHeadingPrefixes(info.getSubHeadings(), labelPrefix);
		String divId = labelPrefix + prefixIndex;
		// headings labelled for audio get a text section; others get a plain div with the id
		if (isLabelledForAudio) {
 	        // In a single-audio-file story book, the id is prefixed with the chapter number so it
 	        // carries the chapter.
 	        if (Book.isSingleAudioFileStoryBook(book))
 	        	divId = info.getChapter().getChapterNumberAsString() + divId;
 	        startTextSection(html, divId, info);
		}
		else {
			html.append(String.format("<div id=\"%s\">", divId));
		}
		
		html.append(heading);

		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
		// the inner section or div must be closed before the outer div
		if (isLabelledForAudio)
			endTextSection(html, info);
		else {
			html.append(endDiv());
		}
		endDiv(html); 		
		
		mPreviousDivStyle = marker;
		info.setNeedsTopSpacing(true);
	}
	
	/**
	 * Keeps the short words at the end of a heading together by replacing the spaces between them
	 * with non-breaking spaces, to avoid awkward breaks in the heading
	 */
	private String keepSmallWordsWithHeadingEnd(String heading) {
		boolean modifiedHeading = false;
		String result = heading;
		List<HeadingWordInfo> words = getHeadingWords(heading);
		if (words.size() > 1) {
			// The last two words are always protected together. The group then grows leftwards
			// while its visible text stays within 14 characters. For example, in "The Birth of
			// Jesus", "of Jesus" is 8, "Birth of Jesus" is 14 and "The Birth of Jesus" is 18, so
			// only the spaces after "Birth" and "of" are replaced.
			int firstProtectedWordIndex = words.size() - 2;
			HeadingWordInfo lastWord = words.get(words.size() - 1);
			int protectedLength = getVisibleHeadingTextLength(heading, words.get(firstProtectedWordIndex).getStartIndex(), lastWord.getEndIndex() + 1);
			// only protect the ending words while their visible text stays short
			if (protectedLength <= 14) {
				while (firstProtectedWordIndex > 0) {
					HeadingWordInfo previousWord = words.get(firstProtectedWordIndex - 1);
					int extendedLength = getVisibleHeadingTextLength(heading, previousWord.getStartIndex(), lastWord.getEndIndex() + 1);
					if (extendedLength > 14)
						break;
					firstProtectedWordIndex--;
				}

				StringBuilder sb = new StringBuilder(heading);
				for (int i = words.size() - 1; i > firstProtectedWordIndex; i--) {
					HeadingWordInfo word = words.get(i - 1);
					HeadingWordInfo nextWord = words.get(i);
					// The scan runs right to left, as does the outer loop, because mNbsp may be
					// longer than one character. Each replacement then shifts only text that has
					// already been visited, so the indices still to be checked stay valid.
					for (int j = nextWord.getStartIndex() - 1; j > word.getEndIndex(); j--) {
						char ch = sb.charAt(j);
						// Whitespace inside a tag, such as between a tag name and its attributes,
						// must stay a real space or the markup would break.
						if (Character.isWhitespace(ch) && !isInsideHtmlTag(sb, j)) {
							sb.replace(j, j + 1, mNbsp);
							modifiedHeading = true;
						}
					}
				}
				if (modifiedHeading)
					result = sb.toString();				
			}
		}
		return result;
	}
	
	/**
	 * This scans from the start of the text and reports true when the last '<' before the position
	 * has no '>' after it.
	 */
	private boolean isInsideHtmlTag(CharSequence text, int position) {
		boolean result = false;
		int lastOpenTagPos = -1;
		int lastCloseTagPos = -1;
		for (int i = 0; i < position; i++) {
			char ch = text.charAt(i);
			if (ch == '<')
				lastOpenTagPos = i;
			else if (ch == '>')
				lastCloseTagPos = i;
		}
		if (lastOpenTagPos > lastCloseTagPos)
			result = true;
		return result;
	}

	/**
	 * Tags count as zero characters and an entity counts as one. For example, "a&amp;b" has a
	 * visible length of 3.
	 */
	private int getVisibleHeadingTextLength(String heading, int startIndex, int endIndexExclusive) {
		int result = 0;
		boolean inTag = false;
		boolean inEntity = false;
		for (int i = startIndex; i < endIndexExclusive; i++) {
			char ch = heading.charAt(i);
			if (inTag) {
				if (ch == '>')
					inTag = false;
				continue;
			}
			if (inEntity) {
				if (ch == ';')
					inEntity = false;
				continue;
			}
			if (ch == '<') {
				inTag = true;
				continue;
			}
			if (ch == '&') {
				inEntity = true;
				result++;
				continue;
			}
			result++;
		}
		return result;
	}

	/**
	 * The end indices are inclusive. A tag ends the current word.
	 */
	private List<HeadingWordInfo> getHeadingWords(String heading) {
		List<HeadingWordInfo> result = new ArrayList<>();
		StringBuilder currentWord = new StringBuilder();
		int wordStart = -1;
		boolean inTag = false;
		for (int i = 0; i < heading.length(); i++) {
			char ch = heading.charAt(i);
			if (inTag) {
				if (ch == '>')
					inTag = false;
				continue;
			}
			if (ch == '<') {
				if (wordStart >= 0) {
					result.add(new HeadingWordInfo(wordStart, i - 1));
					currentWord.setLength(0);
					wordStart = -1;
				}
				inTag = true;
				continue;
			}
			if (isHeadingWordChar(ch)) {
				if (wordStart < 0) {
					wordStart = i;
					currentWord.setLength(0);
				}
				currentWord.append(ch);
				continue;
			}
			if (wordStart >= 0) {
				result.add(new HeadingWordInfo(wordStart, i - 1));
				currentWord.setLength(0);
				wordStart = -1;
			}
		}
		if (wordStart >= 0)
			result.add(new HeadingWordInfo(wordStart, heading.length() - 1));
		return result;
	}

	/**
	 * Combining marks, apostrophes and hyphens count as part of a word, so marked letters and
	 * hyphenated words stay whole.
	 */
	private boolean isHeadingWordChar(char ch) {
		int type = Character.getType(ch);
		return Character.isLetterOrDigit(ch) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK ||
				ch == '\'' || ch == '\u2019' || ch == '-';
	}

	private static class HeadingWordInfo {
		private final int mStartIndex;
		private final int mEndIndex;

		HeadingWordInfo(int startIndex, int endIndex) {
			mStartIndex = startIndex;
			mEndIndex = endIndex;
		}

		public int getStartIndex() {
			return mStartIndex;
		}

		public int getEndIndex() {
			return mEndIndex;
		}
	}

	private void processSidebarElement(StringBuilder html, Links links, DisplayWriterInfo info, Element el) {
        endTextSection(html, info);
        endParagraph(html, info);

		if (el instanceof Sidebar) {
			Sidebar sidebar = (Sidebar)el;
			boolean collapse = info.getBookCollection().getFeatures().hasFeature("study-bible-sidebars-collapsible");
			String title = (sidebar.hasTitle() ? sidebar.getTitle() : "...");
			// A non-collapsible sidebar gets an empty title, so no title div is written. A
			// collapsible sidebar without a title uses "..." as its button text.
			if (!collapse)
				title = "";
			startCollapsibleBlock(html, info, title, collapse, "study-bible");
			writeElements(sidebar.getElements(), info.getBookCollection(), info.getBook(), null, html, links);
			endCollapsibleBlock(html, info, collapse);
		}
		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
	}
	
	private void processChapterNumberElement(BookCollection bc, Book book, Chapter chapter, StringBuilder html, DisplayWriterInfo info, Element el) {
		String chapterNumberStr = chapter.getPublishedChapterCharacter();
		if (StringUtils.isBlank(chapterNumberStr))
			chapterNumberStr = bc.convertNumerals(book, el.getIndex()); 

		// A chapter label is written at once. The number is then cleared so no drop cap follows.
		if (book.hasChapterLabel()) {
        	String chapterLabel = book.getChapterLabel() + " " + chapterNumberStr;
        	writeChapterNumber(html, book, chapterLabel, "cl", info);
        	chapterNumberStr = "";
		}
        else {
        	switch (info.getChapterNumPos()) {
	        	case TOP_OF_PAGE:
	        		writeChapterNumber(html, book, chapterNumberStr, "c", info);
	        		chapterNumberStr = "";
	        		break;
	        	default:
	        		if (!isShowChapterNumbers(book)) {
					// setting chapterNumberStr to "" removes the chapter number text completely
	        			chapterNumberStr = "";
	        		}	            		
        	}
        }
        // Any number still set here is held back and written as a drop cap at the next verse.
        info.setChapterNumberStr(chapterNumberStr);
        info.setContentWrittenAlreadyAfterChapterNumber(false);		
	}
	
	private void processChapterLabelElement(StringBuilder html, Links links, DisplayWriterInfo info) {
		String chapterLabel = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), info.getContent(), links, info);
		writeChapterNumber(html, info.getBook(), chapterLabel, "cl", info);
		// This switches the position to TOP_OF_PAGE so the held chapter number is not also written
		// as a drop cap.
		info.setChapterNumPos(ChapterNumberPosition.TOP_OF_PAGE);
		info.setContentWrittenAlreadyAfterChapterNumber(false);
    	info.clearContent();
	}

	private static boolean isParseForScriptureReferences(DisplayWriterInfo info) {
   		boolean parseForRefs = false;
   		if (info.hasBookCollection()) {
   			if (info.isIntroduction() && info.getBookCollection().getFeatures().hasFeature("ref-parse-introductions"))
   				parseForRefs = true;
   			// The glossary feature applies to text with no chapter or to a glossary book. The
   			// introduction feature applies only to introductions.
   			if ((!info.hasChapter() || (info.getBook() != null && info.getBook().isGlossary())) &&
   					info.getBookCollection().getFeatures().hasFeature("ref-parse-glossary"))
   				parseForRefs = true;
   		}
		return parseForRefs;
	}

	/**
	 * This does nothing if a block is already open, so blocks never nest. endCollapsibleBlock must
	 * receive the same collapse flag so that the collapsible-element div is also closed.
	 */
	private void startCollapsibleBlock(StringBuilder html, DisplayWriterInfo info, String title, boolean collapse, String stylePrefix) {
		if (!info.isInCollapsibleBlock()) {
			html.append(NEWLINE).append(NEWLINE);
			String style = "resource-block " + stylePrefix + "-block";
			html.append(startDiv(style));
			if (collapse) {
				// add button and start div for the collapsible element
				style = "resource-collapsible-button " + stylePrefix + "-collapsible-button";

				html.append("<button class=\"").append("collapsible-button").append(" ").append(style).append("\">").append(title).append("</button>");
				html.append(startDiv("collapsible-element"));
				// This is set only when a collapse button is written.
				mPageHasCollapsibleBlocks = true;
			}
			html.append(NEWLINE);

			// start div for the sidebar content
			style = "resource-content " + stylePrefix + "-content";
			html.append(startDiv(style));
			info.setInCollapsibleBlock(true);	
			
			if (!collapse && StringUtils.isNotBlank(title)) {
				style = "resource-title " + stylePrefix + "-title";
				html.append(div(style, title));
			}
		}
	}
	
	private void endCollapsibleBlock(StringBuilder html, DisplayWriterInfo info, boolean collapse) {
		if (info.isInCollapsibleBlock()) {
			// end the content div and block div
			html.append(NEWLINE).append(endDiv()).append(endDiv());
			// end the collapse element div if collapse is used
			if (collapse)
				html.append(endDiv());
			info.setInCollapsibleBlock(false);
		}
	}
		
	private EnumSet<SfmMarkerType> getMarkerTypes(String marker) {
		EnumSet<SfmMarkerType>markerTypes = EnumSet.noneOf(SfmMarkerType.class); 
		Marker markerDef = getMarkers().getFromName(marker); 
		// Unknown markers starting with "p_" are treated as paragraphs.
		if (markerDef == null && marker.startsWith("p_"))
			markerTypes.add(SfmMarkerType.PARAGRAPH);
		else				
			markerTypes = Marker.getMarkerTypes(markerDef);		
		return markerTypes;
	}

	/**
	 * Returns true if no element between elementIndex and the next "v" marker, or the end of the
	 * list, has content. elementIndex must be a valid index.
	 */
	private boolean isNoMoreContentBeforeVerseNumber(Elements elements, int elementIndex) {
		boolean result = true;
		int i = elementIndex;
		Element el = elements.get(i);
		while (i < elements.size() && !el.getMarker().equals("v")) {
			if (el.hasContent()) {
				result = false;
				break;
			}
			i++;
			if (i < elements.size())
				el = elements.get(i);
		}
		return result;
	}

	private void writeChapterNumber(StringBuilder html, Book book, String chapterNumberStr, String style, DisplayWriterInfo info) {
		if (isShowChapterNumbers(book)) {
			html.append(div(style, chapterNumberStr)).append(" ");
		}			
	}
	
	private void writeDropCapChapterNumber(StringBuilder html, DisplayWriterInfo info) {
		if (isShowChapterNumbers(info.getBook())) {
			String chapterNum = info.getChapterNumberStr();
			html.append(div("c-drop", chapterNum)).append(" ");
		}
	}
	
	private Images getImagesToPlaceInChapter(BookCollection bc, Book book, Chapter chapter) {
		Images images = new Images("illustration");
		if ((book != null) && (chapter != null)) {
			Images illustrations = mLibrary.getAppConfig().getIllustrations();
			for (Image image : illustrations) {
				if (image.hasPlacements()) {
					for (Placement placement : image.getPlacements()) {
						boolean placedInChapter = isPlacedInChapter(bc, book, chapter, placement);
						if (placedInChapter) {
							images.add(image);
						}
					}			
				}
			}
		}
		return images;
	}

	private Videos getVideosToPlaceInChapter(BookCollection bc, Book book, Chapter chapter) {
		Videos videos = new Videos();
		if ((book != null) && (chapter != null)) {
			for (Video video : mLibrary.getVideos()) {
				if (video.hasPlacements()) {
					for (Placement placement : video.getPlacements()) {
						boolean placedInChapter = isPlacedInChapter(bc, book, chapter, placement);
						if (placedInChapter) {
							videos.add(video);
						}
					}			
				}
			}
		}
		return videos;
	}
	
	private boolean isPlacedInChapter(BookCollection bc, Book book, Chapter chapter, Placement placement) {
		boolean result = false;
		if (placement.hasReference()) {
			Reference ref;
			// The parsed Reference is cached on the placement, so each placement's reference
			// string is parsed only once.
			if (placement.hasObject())
				ref = (Reference)placement.getObject();
			else {
				ref = new Reference(placement.getReference());
				placement.setObject(ref);
			}
			// A reference without a collection id matches every collection.
			boolean isMatchingBookCollection = !ref.hasBookCollectionId() || ref.getBookCollectionId().equals(bc.getId()); 
			if (isMatchingBookCollection &&
					ref.getBookId().equals(book.getBookId()) &&
				    ref.getChapterNumber() == chapter.getChapterNumber())
				result = true;
		}	
		return result;
	}

}
