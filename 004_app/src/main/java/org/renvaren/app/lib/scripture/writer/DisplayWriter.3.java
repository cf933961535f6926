package org.renvaren.app.lib.scripture.writer;
import java.util.EnumSet;
import java.util.List;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Footer;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class DisplayWriter extends TextWriter
{
	private AppLibrary mLibrary;
	private Config mConfig;
	private boolean mShowVerseNumbers = true;
	private boolean mStudyBibleExplTextBox;
	private boolean mStudyBibleExplTextCollapse;
	private Videos mVideosToPlace;

    private String getFooterString(BookCollection bc, Book book)
    {
        String result = "";
        if (bc != null)
        {
            // A book's own footer takes precedence over the collection footer
            Footer footer = (book != null && book.hasFooter()) ? book.getFooter() : bc.getFooter();
            if (footer != null && !footer.isEmpty())
            {
                // Variables are replaced first, then images, then markdown links. The result is ""
                // when there is no collection or the footer is empty.
                String footerStr = mLibrary.processVariablesInText(footer.getFirstText());
                footerStr = processImagesInAboutOrFooterText(footerStr);
                result = processMarkdownLinks(footerStr, "footer");
            }
        }
        return result;
    }

    private void addFooterLines(StringBuilder html, String footerStr)
    {
        // Each line of the footer becomes its own footer-line div.
        List<String> footerLines = StringUtils.splitByNewLine(footerStr);
        for (String footerLine : footerLines)
        {
            html.append("<div class=\"footer-line\">");
            html.append("<span class=\"footer\">" + footerLine + "</span>");
            html.append("</div>");
        }
    }

	private String getBodyHtmlForVerseRange(BookCollection bc, Reference reference, Links links)
	{
        StringBuilder html = new StringBuilder();
		html.setLength(0);
		clearLinks(links);

		Book book = bc.getBook(reference.getBookId());
		Chapter fromChapter = (book != null ? book.getChapter(reference.getChapterNumber()) : null);

        Elements elements = new Elements();
        if (fromChapter != null)
        {
            // The first chapter runs from the start verse to its last verse. Middle chapters are
            // added whole, and the last chapter runs from its start to the end verse.
            if (reference.isMultipleChapters())
            {
                int chapterCount = 0;
                Chapter chapter = fromChapter;
                // First chapter
                int toVerse = StringUtils.getIntFromString(fromChapter.getLastVerse());
                addElementsFromChapter(chapter, elements, reference.getFromVerse(), toVerse);
                chapterCount++;
                // Chapter(s) in between first and last
                boolean finished = false;
                // At most getMaxNumberOfChaptersToDisplay() chapters are shown, the first one
                // included. For a reference from 3:16 to 7:2 this gives chapters 3, 4 and 5 only,
                // so the partial last chapter is never reached and the loop ends on the cap.
                while (!finished && chapterCount < getMaxNumberOfChaptersToDisplay())
                {
                    Chapter nextChapter = book.getNextChapter(chapter);
                    if (nextChapter != null)
                    {
                        chapter = nextChapter;
                        if (chapter.getChapterNumber() == reference.getToChapter())
                        {
                            // Last chapter is partial
                            addElementsFromChapter(chapter, elements, 0, reference.getToVerse());
                            finished = true;
                        }
                        else
                            // Middle chapter is whole
                            addElementsFromChapter(chapter, elements, 0, 0);
                        chapterCount++;
                    }
                }
            }
            else
            {
                // Single chapter - partial
                int toVerse = reference.getToVerse();
                // A missing end verse means a single verse: from and to are the same.
                if (toVerse <= 0)
                    toVerse = reference.getFromVerse();
                addElementsFromChapter(fromChapter, elements, reference.getFromVerse(), toVerse);
            }
            removeTrailingSubHeadings(elements);
        }

        // The body class marks this HTML as a scripture popup.
        String bodyStyle = "scrpopup";
        html.append("<body class=\"" + bodyStyle + "\">");

		if (isLaunchIconDisplayed())
		{
			// The link target "L-n" refers to the reference's position in the link list.
			int index = links.getScriptureRefs().addReference(reference);

			// Icon display
			addLine(startDiv("icon-launch " + getLaunchIconFloatPositionStyle(), null));
            String img = "<img src=\"" + getLaunchIconFilename() + "\" />";
			addLine("<a href=\"L-" + index + "\">" + img + "</a>");
			addLine(endDiv());
		}

		String refTitle = mLibrary.getReferenceDisplayString(bc, reference);
		html.append(div("ref", null, span("ref", refTitle)));

		initAudioPhraseEndChars(bc, book);
		if (!elements.isEmpty())
			writeElements(elements, bc, book, fromChapter, html, links);
        html.append("</body>");
        return html.toString();
	}

    private String getLaunchIconFilename()
    {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
        return addBaseUrl(filename);
    }

    private String getCloseIconFilename()
    {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_close_white_18.png" : "ic_close_black_18.png";
        return addBaseUrl(filename);
    }

    private String getLaunchIconFloatPositionStyle()
    {
        return (isLayoutRtl() ? "float-left" : "float-right");
    }

    private String getCloseIconPositionStyle()
    {
        return (isLayoutRtl() ? "icon-left" : "icon-right");
    }

    private int getMaxNumberOfChaptersToDisplay()
    {
        return 3;
    }

    private void addElementsFromChapter(Chapter chapter, Elements elements, int fromVerse, int toVerse)
    {
        chapter.addElementsForVerseRange(elements, getMarkers(), fromVerse, toVerse);
    }

    private void removeTrailingSubHeadings(Elements elements)
    {
        if (!elements.isEmpty())
        {
            Element finalElement = elements.get(elements.size() - 1);
            EnumSet<SfmMarkerType> types = getMarkers().getMarkerTypes(finalElement.getMarker());
            // Section headings and empty elements are dropped from the end until real content is
            // last. This stops a passage from ending on the heading of the section that follows
            // it.
            while (types.contains(SfmMarkerType.SECTION_HEADING) || !finalElement.hasContent())
            {
                elements.remove(elements.size() - 1);
                if (!elements.isEmpty())
                {
                    finalElement = elements.get(elements.size() - 1);
                    types = getMarkers().getMarkerTypes(finalElement.getMarker());
                }
                else
                    break;
            }
        }
    }

    private void writeBookTitles(BookCollection bc, Book book, StringBuilder html, Links links, DisplayWriterInfo info)
    {
		for (Element element : book.getTitles())
		{
			String marker = element.getMarker();
			String style = getStyleFromMarker(marker);
			String content = processContentForLinksAndFormatting(bc, book, element.getContent(), links, info);
			html.append(div(style, span(style, content)));
		}
		// Two blank divs separate the titles from the text that follows.
		html.append(div("b", ""));
		html.append(div("b", ""));
	}

    private void writeChapter(BookCollection bc, Book book, Chapter chapter, StringBuilder html)
	{
		writeElements(chapter.getElements(), bc, book, chapter, html, chapter.getLinks());
	}

    private void writeIntroduction(BookCollection bc, Book book, StringBuilder html)
    {
        Chapter introChapter = book.getIntroduction();
        writeElements(introChapter.getElements(), bc, book, introChapter, html, introChapter.getLinks());
    }

	private void clearLinks(Links links)
	{
		// The caller index restarts together with the links, so callers on a page begin again.
		resetCallerIndex();
		if (links != null)
			links.clear();
	}

	private Links createLinks()
	{
		// The caller index restarts whenever a new link set is created.
		resetCallerIndex();
		return (new Links());
	}

	private void writeElements(Elements elements, BookCollection bc, Book book, Chapter chapter, StringBuilder html, Links links)
	{
		DisplayWriterInfo info = new DisplayWriterInfo(bc, book, chapter);
		boolean isIntroduction = (chapter != null ? chapter.isIntroduction() : false);

		readBookCollectionFeatures(bc, book);
		boolean hideEmptyVerses = hasFeature("hide-empty-verses");
		boolean hideVerseNumber1 = hasFeature("hide-verse-number-1");
		info.setVerseByVerseLayout(mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
		info.setOneVersePerLine(mConfig.getFeatures().getValue("verse-layout").contains("one"));

		// Images and videos are placed only in the main text, never inside a sidebar.
		if (!elements.isType("Sidebar"))
		{
			Images imagesToPlace = getImagesToPlaceInChapter(bc, book, chapter);
			info.setImagesToPlace(imagesToPlace);

			mVideosToPlace = getVideosToPlaceInChapter(bc, book, chapter);
			info.setVideosToPlace(mVideosToPlace);
		}
		info.setChapterNumPos(getChapterNumberPosition(book));

		Annotations annotations = (chapter != null ? chapter.getAnnotations() : new Annotations());
		updateMatchingBooksAndChapters(book, chapter);

		// Timings must be set up before the loop, because paragraph and content handling read the
		// timing level.
		prepareTimingsForWritingElements(elements, info);

		// Top and bottom inserted content belongs only to whole chapters.
		if (elements.isType("Chapter"))
			insertContent(PlacementPosition.TOP, html, links, info);

		for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++)
		{
			Element element = elements.get(elementIndex);
			String marker = element.getMarker();
			info.setContent(element.getContent());
			EnumSet<SfmMarkerType> markerTypes = getMarkerTypes(marker);
			if (markerTypes.contains(SfmMarkerType.PARAGRAPH) || markerTypes.contains(SfmMarkerType.LIST) || markerTypes.contains(SfmMarkerType.POETRY))
			{
				processParagraphElement(elements, html, links, info, elementIndex, marker, markerTypes, isIntroduction, annotations);
			}
			else if (markerTypes.contains(SfmMarkerType.VERSE_NUMBER))
				processVerseNumberElement(elements, html, links, info, elementIndex, hideEmptyVerses, element, annotations, hideVerseNumber1);
			else if ((markerTypes.contains(SfmMarkerType.SECTION_HEADING) || markerTypes.contains(SfmMarkerType.MAJOR_TITLE)) && info.hasContent())
				processHeadingElement(html, links, info, marker, markerTypes);
			else if (marker.equals("c"))
			{
				endParagraph(html, info);
				// A following \cl handles the chapter number itself
				String nextMarker = getMarker(elements, elementIndex + 1);
				if (!nextMarker.equals("cl"))
					processChapterNumberElement(bc, book, chapter, html, info, element);
				// The content of "c" is the chapter number itself, so it is cleared and not
				// written again as text.
				info.clearContent();
			}
			else if (marker.equals("cl") && !book.hasChapterLabel())
				processChapterLabelElement(html, links, info);
			else if (markerTypes.contains(SfmMarkerType.HORIZONTAL_LINE))
				processHorizontalLineElement(html, info);
			else if (markerTypes.contains(SfmMarkerType.INVISIBLE)) // avoid write fall-through as content
			{
				endParagraph(html, info);
				info.clearContent();
			}
			else if (markerTypes.contains(SfmMarkerType.SIDEBAR))
				processSidebarElement(html, links, info, element);
			else if (markerTypes.contains(SfmMarkerType.TABLE))
				processTableRow(elements, html, links, elementIndex, info);
			else if (markerTypes.contains(SfmMarkerType.VIDEO))
				processVideoElement(html, links, info);
			else if (markerTypes.contains(SfmMarkerType.BLANK_LINE))
				processBlankLineElement(html, info, marker);
			else if (markerTypes.contains(SfmMarkerType.LIST_ITEM_SETTINGS) && info.hasContent()) // "lis #"
				processListItemSettingsElement(marker, info);
			else if (markerTypes.contains(SfmMarkerType.LIST_ITEM))
				processListItemElement(html, info, marker);
            else if (markerTypes.contains((SfmMarkerType.BLOCK)))
                processBlock(html, info, marker);

			if (info.hasContent())
			{
				String content = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), info.getContent(), links, info);
				if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL || info.hasWordLevelTimings())
				{
					Annotation highlighting = annotations.getHighlighting(info.getCurrentVerseNumber());
					content = processContentForPhraseLevelAudioHighlighting(content, info.getPageNumber() + info.getCurrentVerseNumber(), highlighting, info);
				}
				boolean parseForRefs = isParseForScriptureReferences(info);
				if (parseForRefs)
					content = processScriptureRefLinks(content, links, bc, book);

				// Content that follows a "d" paragraph is wrapped in a span of the same style.
				boolean needsSpan = mPreviousDivStyle.equals("d");
				if (needsSpan)
					html.append("<span class=\"" + mPreviousDivStyle + "\">");
                html.append(content);
                info.setContentWrittenAlreadyAfterChapterNumber(true);
				if (needsSpan)
					html.append("</span>");

				if (!elements.isType("Sidebar"))
				{
					String nextMarker = getMarker(elements, elementIndex + 1);
					// A collapsible study block stays open only while further "ip" or "im"
					// paragraphs follow.
					if (info.isInCollapsibleBlock())
					{
						if (!nextMarker.equals("ip") && !nextMarker.equals("im"))
							endCollapsibleBlock(html, info, mStudyBibleExplTextCollapse);
					}
				}
			}

			if (markerTypes.contains(SfmMarkerType.LIST_ITEM))
				closeListItemElement(elements, html, elementIndex, info);
		}

		// Open structures are closed innermost first: text section, then verse, then paragraph.
		endTextSection(html, info);
		endVerse(html, links, info);
		endParagraph(html, info);
		if (elements.isType("Chapter"))
			insertContent(PlacementPosition.BOTTOM, html, links, info);
	}

    private void processBlock(StringBuilder html, DisplayWriterInfo info, String marker)
    {
        endTextSection(html, info);
        endParagraph(html, info);
        // Blocks do not nest: any open block is closed before a new one starts.
        if (info.isInBlock())
        {
            info.setInBlock(false);
            endDiv(html);
        }

        if (!marker.equals("zblocke"))
        {
            // The block number comes from the marker, and a marker without one is treated as block
            // 1. "zblocke" only closes the open block.
            int num = StringUtils.getIntFromString(marker);
            if (num == 0)
                num = 1;
            startDiv(html, "block" + num);
            info.setInBlock(true);
        }
    }

    private void closeListItemElement(Elements elements, StringBuilder html, int elementIndex, DisplayWriterInfo info)
	{
		endTextSection(html, info);
		html.append("</li>");

		// Check if we need to close list
		String nextMarker = getMarker(elements, elementIndex + 1);
		// At the end of the elements the next marker is blank, so open lists are not closed here.
		if (StringUtils.isNotBlank(nextMarker))
		{
			Marker nextMarkerDef = getMarkers().getFromName(nextMarker);
			EnumSet<SfmMarkerType> nextMarkerTypes = Marker.getMarkerTypes(nextMarkerDef);
			// When the next element is not a list item, every open list level is closed from the
			// innermost outward. The numbering is then reset so the next list starts fresh.
			if (!nextMarkerTypes.contains(SfmMarkerType.LIST_ITEM))
			{
				List<String> listLevels = info.getListLevels();
				while (!listLevels.isEmpty())
				{
					html.append(NEWLINE + "</" + listLevels.get(listLevels.size() - 1) + ">");
					listLevels.remove(listLevels.size() - 1);
				}
				info.getListNumbering().clear();
			}
		}
	}

	private void prepareTimingsForWritingElements(Elements elements, DisplayWriterInfo info)
	{
		Timings timings = getTimings(info.getBook(), info.getChapter());
		info.setTimings(timings);
		info.setHasWordLevelTimings(false); // may or may not determine word-level later
		if (info.hasTimings())
		{
			// For a story book with a single audio file, timings are looked up by page.
			// Phrase-level highlighting is used only when that page's timing exists and the
			// timings have phrase level.
			if (Book.isSingleAudioFileStoryBook(info.getBook()))
			{
				// The chapter number serves as the page timing label
				info.setPageNumber(info.getChapter().getChapterNumberAsString());
				Timing pageTiming = timings.getTimingFromLabel(info.getPageNumber());
				if (pageTiming != null)
				{
					info.setExtraPhraseEndChars(pageTiming.getExtraPhraseEndChars());
					info.setCurrentTimingLevel(timings.hasPhraseLevelTimings() ? TimingLevel.PHRASE_LEVEL : TimingLevel.NONE);
				}
			}
			else if (!elements.hasVerses())
				info.setCurrentTimingLevel(TimingLevel.PHRASE_LEVEL);
		}
	}

	private void processListItemSettingsElement(String marker, DisplayWriterInfo info)
	{
        // set list number
        int level = StringUtils.getIntFromString(marker);
        int start = StringUtils.getIntFromString(info.getContent());

        List<Integer> listNumbering = info.getListNumbering();
        // Levels are 1-based, so "lis2" sets index 1. A level deeper than the lists opened so far
        // is ignored.
        if (listNumbering.size() >= level)
            listNumbering.set(level - 1, start);
        info.clearContent();
	}

	private void processParagraphElement(Elements elements, StringBuilder html, Links links, DisplayWriterInfo info,
        int elementIndex, String marker, EnumSet<SfmMarkerType> markerTypes, boolean isIntroduction, Annotations annotations)
	{
		String divElement = "";
		endTextSection(html, info);

		if (isNoMoreContentBeforeVerseNumber(elements, elementIndex))
			addAnnotationLinks(html, links, info);

		endParagraph(html, info);

		String style = getStyleFromMarker(marker);
		if (markerTypes.contains(SfmMarkerType.POETRY) || markerTypes.contains(SfmMarkerType.LIST))
		{
			if (mShowVerseNumbers && info.hasContent())
			{
				String nextMarker = getMarker(elements, elementIndex + 1);
				if (nextMarker.equals("v"))
				{
					String verseNumber = elements.get(elementIndex + 1).getIndex();
					// Verse numbers longer than one character get the "-vv" style instead of "-v".
					// For example, "q1" followed by verse 12 becomes "q1-vv".
					if (verseNumber.length() > 1)
						style += "-vv";
					else
						style += "-v";
				}
			}
			// A pending chapter number forces style "m" and replaces any "-v" suffix set above.
			if (info.hasChapterNumberStr())
				style = "m";
			if (info.needsTopSpacing())
			{
				style += " top-spacing";
				info.setNeedsTopSpacing(false);
			}
		}
		else
		{
			if (info.hasChapterNumberStr() && style.equals("p"))
				style = "m";
			// Top spacing is requested by a prose paragraph and used up by the next poetry or list
			// paragraph.
			info.setNeedsTopSpacing(true);
		}

		// A guitar chord line keeps its style and adds "chord-line".
		if (isGuitarChordLine(info))
			style = style + " chord-line";

		divElement += NEWLINE + startDiv(style);

		// A paragraph that had no content left its opening markup buffered. It is closed here so
		// that it is written out as an empty div before this paragraph starts.
		if (info.hasBufferedParagraphMarkers())
			info.addToBufferedParagraphMarkers("</div>"); // Previous empty paragraph ends here

		String startPara = info.getBufferedParagraphMarkers() + divElement;
		mPreviousDivStyle = style;

		if (info.hasContent() )
		{
			// Only "ip" and "im" paragraphs outside an introduction are collapsible, and only when
			// the box option is set. A title is shown only when the box collapses.
			boolean isCollapsible = mStudyBibleExplTextBox && !isIntroduction && (marker.equals("im") || marker.equals("ip"));
			if (isCollapsible && !info.isInCollapsibleBlock())
			{
				endTextSection(html, info);
				String title = mStudyBibleExplTextCollapse ? getString("Annotation_Notes") : "";
				startCollapsibleBlock(html, info, title, mStudyBibleExplTextCollapse, "study-bible");
			}

			html.append(startPara);
			info.clearBufferedParagraphMarkers();

			if (info.getChapterNumPos() == ChapterNumberPosition.DROP_CAP && !isCollapsible && info.hasChapterNumberStr())
			{
				// The drop cap is written once and then cleared, so later paragraphs do not repeat
				// it.
				writeDropCapChapterNumber(html, info);
				info.setChapterNumberStr("");
			}

			// Start a text section unless the paragraph holds only illustrations
			String contentWithoutIllustrations = removeIllustrations(info.getContent());
			boolean isImageOnly = StringUtils.isBlank(contentWithoutIllustrations);
			if (!isImageOnly && (info.hasCurrentVerseNumber() || !elements.hasVerses()))
			{
				String currentVerseNumber = info.getCurrentVerseNumber();
				String pageNumber = info.getPageNumber();
				Annotation highlighting = annotations.getHighlighting(currentVerseNumber);
				if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL)
				{
					// With phrase-level timing, the section id is a timing label built from the
					// page, the verse and the next phrase character, so audio can highlight it.
					String sectionId = Timing.buildLabel(pageNumber + currentVerseNumber, info.getNextPhraseTimingChar());
					startTextSection(html, sectionId, highlighting, info);
				}
				else
				{
					info.incParasWithinVerseCount();
					// When timings are not phrase level, each paragraph within a verse gets its
					// own section id. For verse "5", the second paragraph gets pageNumber + "5+2".
					String sectionId = pageNumber  + currentVerseNumber + "+" + info.getParasWithinVerseCount();
					startTextSection(html, sectionId, highlighting, info);
				}
			}

			info.setInParagraph(true);

			if (isGlossaryBook(info.getBook()) && info.getContent().contains("\\k"))
				addGlossaryEntry(info.getBookCollection(), info.getContent(), elements, elementIndex);
		}
		else
			info.setBufferedParagraphMarkers(startPara);
	}

}
