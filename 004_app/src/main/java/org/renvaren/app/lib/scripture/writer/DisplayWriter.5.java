package org.renvaren.app.lib.scripture.writer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.MediaDisplayStyle;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.config.VerseNumberStyle;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.resources.ResourceItems;
import org.renvaren.app.lib.scripture.resources.ResourceTitleDisplayType;

public class DisplayWriter extends TextWriter
{
	private static final Map<String, String> STYLE_MARKER_MAP = createStyleMarkerMap();
	
	private AppLibrary mLibrary;
	private BookCollection mCurrentBookCollection = null;
	private Config mConfig;

	private boolean mInTable = false;
	private boolean mShowVerseNumbers = true;
	private BookChapter[] mMatchingBooksAndChapters;

	/**
	 * All four inserters run without short-circuiting, so resources, videos, images and plan
	 * progress can all appear at one position, in that order.
	 */
	private boolean insertContent(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		info.getCurrentVerseNumber();
		boolean resourceInserted = insertResource(pos, html, links, info);
		boolean videoInserted = insertVideo(pos, html, links, info);
		boolean imageInserted = insertImage(pos, html, links, info);
		boolean planInserted = insertPlanProgress(pos, html, links, info);
		return resourceInserted || videoInserted || imageInserted || planInserted;
	}

	private boolean insertImage(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		if (info.hasImagesToPlace()) {
			if (!isImageDisplayedInBook(info.getBook())) {
				return result;
			}
			VerseRange verseRange = new VerseRange(info.getCurrentVerseNumber());
			for (Image image : info.getImagesToPlace()) {
				for (Placement placement : image.getPlacements()) {
					if (placement.getPosition() == pos) {
						Reference ref = (Reference)placement.getObject();
						if (isPlacedInChapter(info.getBookCollection(), info.getBook(), info.getChapter(), placement)
								&& isInsertedHere( pos, verseRange, ref)) {
							endParagraph(html, info);
							String caption = placement.hasCaption() ? placement.getCaption() : "";
							String imageHtml = getHtmlForIllustrationInText(links, "", image.getFilename(), caption, "", info);
							html.append(imageHtml);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	private boolean insertVideo(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		if (info.hasVideosToPlace()) {
			if (!isVideoDisplayedInBook(info.getBook())) {
				return result;
			}
			VerseRange verseRange = new VerseRange(info.getCurrentVerseNumber());
			for (Video video : info.getVideosToPlace()) {
				for (Placement placement : video.getPlacements()) {
					if (placement.getPosition() == pos) {
						Reference ref = (Reference)placement.getObject();
						if (isPlacedInChapter(info.getBookCollection(), info.getBook(), info.getChapter(), placement)
								&& isInsertedHere( pos, verseRange, ref)) {
							endParagraph(html, info);
							writeVideo(html, video, links);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	private boolean isImageDisplayedInBook(Book book) {
		String value = getFeatureValueOrDefault("display-images-in-bible-text", MediaDisplayStyle.NORMAL.getText());
		MediaDisplayStyle style = MediaDisplayStyle.fromString(value);
		// Only Bible books can hide media. Other books always show it, and a missing feature value
		// means NORMAL.
		return !Book.isBibleBook(book) || style != MediaDisplayStyle.HIDDEN;
	}
	
	private boolean isVideoDisplayedInBook(Book book) {
		String value = getFeatureValueOrDefault("display-videos-in-bible-text", MediaDisplayStyle.NORMAL.getText());
		MediaDisplayStyle style = MediaDisplayStyle.fromString(value);
		return !Book.isBibleBook(book) || style != MediaDisplayStyle.HIDDEN;
	}

	/**
	 * BEFORE and AFTER match when the reference's start verse lies in the current verse range. TOP
	 * and BOTTOM always match here; the chapter is checked by the caller.
	 */
	private boolean isInsertedHere(PlacementPosition pos, VerseRange verseRange, Reference ref) {
		boolean insertHere = false;
		switch (pos) {
		case BEFORE:
		case AFTER:
			int fromVerse = ref.getFromVerse();
			insertHere = verseRange.containsVerseNumber(fromVerse);
			break;
		case TOP:
		case BOTTOM:
			insertHere = true;
			break;
		default:
			break;
		}
		return insertHere;
	}

	private boolean insertPlanProgress(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		// Written at most once per page. If it was already placed AFTER a verse, the BOTTOM call
		// does nothing.
		if ((pos == PlacementPosition.AFTER || pos == PlacementPosition.BOTTOM) && mLibrary.isInPlan() &&
				!info.isPlanProgressAlreadyWritten()) {
			PlanInfo planInfo = mLibrary.getCurrentPlanInfo();
			PlanItem planItem = planInfo.getPlanItem();
			if (!planItem.isCompleted() && planItem.hasReference()) {
				Reference ref = planItem.getReference();
				int chapterNumber = info.getChapter().getChapterNumber();
				if (ref.hasBookId() && ref.getBookId().equalsIgnoreCase(info.getBook().getBookId()) &&
						ref.containsChapter(chapterNumber)) {
					boolean insertHere = false;
					boolean continueReading = false;
					// For a multi-chapter reading, every chapter before the last gets a "continue
					// reading" block at the bottom. Only the last chapter uses the verse or
					// chapter-only tests below.
					if (ref.hasChapterRange() && chapterNumber < ref.getToChapter()) {
						// The reading continues into a later chapter of the range.
						if (pos == PlacementPosition.BOTTOM) {
							insertHere = true;
							continueReading = true;
						}
					} else if (pos == PlacementPosition.BOTTOM && !ref.hasToVerse()) {
						// For chapter-only references, if at the bottom then just insert here.
						insertHere = true;
					} else {
						// In this branch the block goes under the verse whose trailing digits
						// equal the reference's end verse.
						int currentVerse = StringUtils.getLastDigitsAsInt(info.getCurrentVerseNumber());
						if (currentVerse == ref.getToVerse()) {
							insertHere = true;
						}
					}
					if (insertHere) {
						// End any current paragraph.
						endParagraph(html, info);
						// Display the appropriate Completed block
						html.append(startDiv("plan-progress-block", "plan-progress"));
						String style = "plan-close-icon " + getCloseIconPositionStyle();
						html.append(startDiv(style));
						String img = "<img src=\"" + getCloseIconFilename() + "\" />";
						html.append("<a href=\"PLAN-close\">").append(img).append("</a>");
						html.append(endDiv());
						String refDisplay = mLibrary.getReferenceDisplayString(mLibrary.getCurrentBookCollection(), planItem.getReference());
						// The last uncompleted item in the whole plan shows the completion message
						// instead of the next reading.
						boolean isLastItemInPlan = (planInfo.getPlan().isLastUncompletedItem(planItem));
						if (continueReading) {
							String message = getString("Plans_Progress_Item_Reading");
							html.append(div("plan-progress-info", message));
							html.append(div("plan-progress-reference", refDisplay));
							String caption = getString("Plans_Button_Continue_Reading");
							html.append(div(getStyleForPlanProgressButton(), "PLAN-continue", caption));
						} else if (isLastItemInPlan) {
							String message = getString("Plans_Progress_Congratulations");
							html.append(div("plan-progress-title", message));
							message = getString("Plans_Progress_Plan_Completed");
							html.append(div("plan-progress-info", message));
							String lang = mLibrary.getConfig().getCurrentInterfaceLanguage().getCode();
							String planTitle = planInfo.getPlan().getTitle().getStringForLanguageOrDefaultOrFirst(lang);
							html.append(div("plan-progress-info", planTitle));
							String caption = getString("Plans_Button_View_Plans");
							html.append(div(getStyleForPlanProgressButton(), "PLAN-view", caption));
						} else {
							String message = getString("Plans_Progress_Item_Completed");
							html.append(div("plan-progress-info", message));
							html.append(div("plan-progress-reference", refDisplay));
							// Look for the next uncompleted item in the day's plan
							PlanDay planDay = planInfo.getPlanDay();
							PlanItem nextItem = planDay.getNextUncompletedItem(planItem);
							if (nextItem != null) {
								// Show item info.
								refDisplay = mLibrary.getReferenceDisplayString(mLibrary.getCurrentBookCollection(), nextItem.getReference());
								html.append("<hr/>");
								message = getString("Plans_Progress_Next_Reading");
								html.append(div("plan-progress-info", message));
								html.append(div("plan-progress-reference", refDisplay));
								String caption = getString("Plans_Button_Next_Reading");
								html.append(div(getStyleForPlanProgressButton(), "PLAN-next", caption));
							} else {
								// Plan day is completed.
								String caption = getString("Plans_Button_View_Plan");
								html.append(div(getStyleForPlanProgressButton(), "PLAN-view", caption));
							}
						}
						html.append(endDiv());
						// Setting the flag prevents a second block at the bottom of the chapter.
						info.setPlanProgressAlreadyWritten(true);
						result = true;
					}
				}
			}
		}
		return result;
	}

	private String getStyleForPlanProgressButton() {
		return "plan-progress-button";
	}

	private boolean insertResource(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		// Resources are only placed after a verse.
		if (pos == PlacementPosition.AFTER) {
			Chapter chapter = info.getChapter();
			if (chapter != null && chapter.hasResourceItems()) {
				int currentVerse = StringUtils.getLastDigitsAsInt(info.getCurrentVerseNumber());
				for (ResourceItems resourceItems : chapter.getResourceItemsList()) {
					boolean itemsInserted = insertResourceItems(resourceItems, html, links, info, currentVerse);
					if (itemsInserted) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	private boolean insertResourceItems(ResourceItems resourceItems, StringBuilder html, Links links, DisplayWriterInfo info, int currentVerse) {
		boolean result = false;
		for (ResourceItem resourceItem : resourceItems) {
			Reference ref = resourceItem.getReference();
			// An item goes after the last verse of its reference. Each ResourceItems list inserts
			// at most one item per verse, because of the break below.
			if (currentVerse != ref.getToVerse()) {
				continue;
			}
			ResourceCollections resourceCollections = mLibrary.getResourceCollections();
			ResourceCollection resourceCollection = resourceCollections.getFromId(resourceItems.getResourceCollectionId());
			Elements elements = resourceItem.getElements();
			// End any current text section.
			endTextSection(html, info);
			// End any current paragraph.
			endParagraph(html, info);
			boolean collapse = resourceCollections.isCollapsible(resourceCollection);
			String title = getResourceItemTitle(info, resourceCollection, ref);
			// Styles are namespaced by collection id, so each collection can be styled separately.
			String stylePrefix = "resource-" + resourceCollection.getId();
			startCollapsibleBlock(html, info, title, collapse, stylePrefix);
			writeElements(elements, info.getBookCollection(), info.getBook(), info.getChapter(), html, links);
			endCollapsibleBlock(html, info, collapse);
			result = true;
			break;
		}
		return result;
	}

	private String getResourceItemTitle(DisplayWriterInfo info, ResourceCollection resourceCollection, Reference ref) {
		String title = "";
		ResourceTitleDisplayType titleDisplayType = resourceCollection.getTitleDisplayType();
		// A title type not listed here gives an empty title. A custom title has each "%reference%"
		// replaced by the reference text.
		switch (titleDisplayType) {
		case COLLECTION_TITLE:
			title = resourceCollection.getTitle();
			break;
		case CUSTOM:
			title = resourceCollection.getTitleDisplayCustom();
			if (title.contains("%reference%")) {
				String refStr = mLibrary.getReferenceDisplayString(info.getBookCollection(), ref, false, true);
				title = title.replace("%reference%", refStr);
			}
			break;
		case REFERENCE:
			title = mLibrary.getReferenceDisplayString(info.getBookCollection(), ref, false, true);
			break;
		default:
			break;
		}
		return title;
	}

	/**
	 * Returns null when there is no book or no audio info for the chapter.
	 */
	private Timings getTimings(Book book, Chapter chapter) {
		AudioInfo audioInfo = null;
		if (book != null) {
			audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
		}
		Timings result = audioInfo != null ? audioInfo.getTimings() : null;
		return result;
	}

	private void processTableRow(Elements elements, StringBuilder html, Links links, int elementIndex, DisplayWriterInfo info)
	{
		// End any current text section.
		endTextSection(html, info);
		// End any current paragraph.
		endParagraph(html, info);

		if (!mInTable) {
			html.append(NEWLINE).append(NEWLINE).append("<table cellpadding=\"5\">").append(NEWLINE);
			mInTable = true;
		}
		html.append("<tr>");

		// Each match is one cell. Group 1 is the whole marker (e.g. "tc2-3"), group 2 the
		// one-digit start column, group 3 an optional one-digit end column, and group 4 the cell
		// text, which runs up to the next "\t…" cell marker or the end of the row.
		Pattern pattern = createPattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
		Matcher m = pattern.matcher(info.getContent());
		StringBuffer sb = new StringBuffer(info.getContent().length());
		while (m.find()) {
			String cellMarker = m.group(1);
			int columnStart = StringUtils.isNotBlank(m.group(2)) ? StringUtils.getIntFromString(m.group(2)) : 1;
			int columnEnd = StringUtils.isNotBlank(m.group(3)) ? StringUtils.getIntFromString(m.group(3)) : columnStart;
			String cellContents = m.group(4);
			cellContents = cellContents.trim();
			cellContents = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), cellContents, links, info);
			// Need to handle verse number char style
			cellContents = processTableCellContentForVerseNumbers(cellContents, info);
			if (isParseForScriptureReferences(info)) {
				cellContents = processScriptureRefLinks(cellContents, links, info.getBookCollection(), info.getBook());
			}
			String colSpan = "";
			String styleName = cellMarker;
			if (columnEnd > columnStart) {
				// The span counts both ends, so "tc2-4" gives colspan="3".
				int numColumnsToSpan = columnEnd - columnStart + 1;
				colSpan = " colspan=\"" + numColumnsToSpan + "\"";
				// A spanning cell is styled by the part before the hyphen, so it shares the style
				// of a plain cell in the same column.
				styleName = cellMarker.substring(0, cellMarker.indexOf('-')); // e.g. if tc2-3, use tc2
			}
			String replace = "<td class=\"" + styleName + "\"" + colSpan + ">" + cellContents + "</td>";
			// The cell HTML is quoted so that any "$" or "\" in the verse text is copied as-is
			// rather than read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		html.append(sb);
		html.append("</tr>").append(NEWLINE);

		// The table stays open across calls while consecutive elements are "tr" rows. It closes at
		// the first other marker or at the end of the elements, and mInTable is reset so the next
		// row starts a new table.
		Element nextElement = (elementIndex < elements.size() - 1 ? elements.get(elementIndex + 1) : null);
		if (nextElement == null || !(nextElement.getMarker().equals("tr"))) {
			// There will be no more rows in the current table, so end it now.
			html.append("</table>").append(NEWLINE);
			mInTable = false;
		}
		// Since a table is a section of contents, after we write it,
		// we don't need to write any when we get to the usual writing place.
		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
	}

	private String processTableCellContentForVerseNumbers(String input, DisplayWriterInfo info) {
		String result = input;
		if (input.contains("\\v")) {
			// Matches "\v 5" or "\v 5-6" inside a cell and replaces it with the same verse-number
			// markup used in body text.
			Pattern pattern = createPattern("\\\\v (\\d+(-\\d+)?)");
			Matcher m = pattern.matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find()) {
				String verseNum = m.group(1);
				StringBuilder sb2 = new StringBuilder();
				writeVerseNumber(verseNum, sb2, info);
				String replace = sb2.toString();
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Empty content still counts as a verse with content if any later element before the next "\v"
	 * has non-blank text. Section headings are skipped, so several headings followed by empty
	 * verses do not count as content.
	 */
	private boolean verseHasContent(Elements elements, String content, int i) {
		boolean verseHasContent = StringUtils.isNotBlank(content);
		if (!verseHasContent) {
			// Look ahead for any markers that are not the verse number.
			for (int index = i + 1; !verseHasContent && index < elements.size(); index++) {
				Element nextElement = elements.get(index);
				if (nextElement.getMarker().equals("v")) {
					break;
				}
				// Ignore subheadings, to allow for two (or more) subheadings and then empty verses.
				EnumSet<SfmMarkerType> markerTypes = getMarkers().getMarkerTypes(nextElement.getMarker());
				if (!markerTypes.contains(SfmMarkerType.SECTION_HEADING)) {
					verseHasContent = StringUtils.isNotBlank(nextElement.getContent());
				}
			}
		}
		return verseHasContent;
	}

	private int countSubHeadingPrefixes(List<String> subHeadings, String labelPrefix) {
		int result = 0;
		for (String prefix : subHeadings) {
			if (prefix.equals(labelPrefix)) {
				++result;
			}
		}
		return result;
	}

	private boolean isGlossaryBook(Book book)
	{
		return book != null && book.isGlossary();
	}

	private String getMarker(Elements elements, int index)
	{
		String nextMarker = "";
		// Returns "" when elements is null or the index is past the end. A negative index is not
		// guarded.
		if (elements != null && index < elements.size()) {
			nextMarker = elements.get(index).getMarker();
		}
		return nextMarker;
	}

	/**
	 * Level-1 markers map to their unnumbered style, so "q1" and "q" share one CSS class, and "st"
	 * uses the "mt2" style. Markers not listed keep their own name.
	 */
	private static Map<String, String> createStyleMarkerMap()
	{
		Map<String, String> map = new HashMap<>();
		map.put("s1", "s");
		map.put("sd1", "sd");
		map.put("li1", "li");
		map.put("pi1", "pi");
		map.put("q1", "q");
		map.put("qm1", "qm");
		map.put("m1", "m");
		map.put("ms1", "ms");
		map.put("mt1", "mt");
		map.put("mte1", "mte");
		map.put("ili1", "ili");
		map.put("im1", "im");
		map.put("imt1", "imt");
		map.put("imte1", "imte");
		map.put("io1", "io");
		map.put("is1", "is");
		map.put("zoli1", "zoli");
		map.put("zuli1", "zuli");
		map.put("st", "mt2");
		return Collections.unmodifiableMap(map);
	}

	private String getStyleFromMarker(String marker)
	{
		String result = STYLE_MARKER_MAP.get(marker);
		if (result == null) {
			result = marker;
		}
		return result;
	}

	private void writeVerseNumber(String verseNumber, StringBuilder html, DisplayWriterInfo info) {
		if (mShowVerseNumbers) {
			BookCollection bc = info.getBookCollection();
			Book book = info.getBook();
			String verseStr = bc.convertNumerals(book, verseNumber);
			StylesInfo stylesInfo = bc.getStylesInfo(book);
			boolean isVerseRange = verseStr.contains("-");
			String spanStyle = "v";
			if (stylesInfo.getVerseNumberStyle() == VerseNumberStyle.END_OF_AYAH) {
				// End-of-ayah style puts a right-to-left mark and an Arabic end-of-ayah sign
				// before the number. In a range, the number after the hyphen also gets the sign,
				// e.g. "3-4" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;4". A right-to-left mark
				// is only added before the hyphen if the converted numerals lack one.
				verseStr = "&#x200f;&#x06dd;" + verseStr;
				if (isVerseRange) {
					if (verseStr.contains("&#x200f;-")) {
						verseStr = verseStr.replace("-", "-&#x06dd;");
					} else {
						verseStr = verseStr.replace("-", "&#x200f;-&#x06dd;");
					}
				}
				spanStyle += " ayah";
			} else if (stylesInfo.isTextDirectionRTL() && stylesInfo.getNumeralSystem() == NumeralSystem.DEFAULT) {
				// With right-to-left text and default digits, a right-to-left mark keeps the verse
				// number, and each part of a range, in right-to-left order.
				verseStr = "&#x200f;" + verseStr;
				if (isVerseRange && !verseStr.contains("&#x200f;-")) {
					verseStr = verseStr.replace("-", "&#x200f;-");
				}
			}

			boolean isLinked = (mExportType == ExportType.APP);
			if (isLinked) {
				// The link target uses the unconverted verse number, while the visible text uses
				// the converted numerals. Only app export gets links.
				html.append("<a href=\"V-").append(verseNumber).append("\" class=\"verse-link\">");
			}
			html.append(verseNumberSpan(spanStyle, verseStr));
			if (isLinked) {
				html.append("</a>");
			}
			html.append(getNarrowSpace());
		}
	}

	private String verseNumberSpan(String style, String content) {
		StringBuilder sb = getStringBuilder();
		sb.append("<span class=\"").append(style).append("\"");
		if (isEpub()) {
			// EPUB output hides verse numbers from screen readers so they are not read aloud
			// inside the text.
			sb.append(" aria-hidden=\"true\"");
		}
		sb.append(">").append(content).append("</span>");
		return sb.toString();
	}

	private String getNarrowSpace() {
		return span("vsp", mNbsp);
	}

	/**
	 * Filled only in verse-by-verse layout with more than one current collection. Slot n-1 holds
	 * collection n, and index 0 is skipped. A slot stays null when the collection lacks the book
	 * or chapter, or is the current collection. A null chapter looks up chapter 0.
	 */
	private void updateMatchingBooksAndChapters(Book book, Chapter chapter) {
		mMatchingBooksAndChapters = null;
		if (book != null && mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
			List<BookCollection> bcs = mLibrary.getCurrentBookCollections();
			if (bcs.size() > 1) {
				BookChapter[] matching = new BookChapter[bcs.size() - 1];
				int chapterNumber = chapter != null ? chapter.getChapterNumber() : 0;
				int index = 1;
				while (index < bcs.size()) {
					BookCollection bc = bcs.get(index);
					Book matchingBook = bc.getBook(book.getBookId());
					matching[index - 1] = null;
					if (matchingBook != null && bc != mCurrentBookCollection) {
						Chapter matchingChapter = matchingBook.getChapter(chapterNumber);
						if (matchingChapter != null) {
							BookChapter matchingItem = new BookChapter(bc, matchingBook, matchingChapter);
							matching[index - 1] = matchingItem;
						}
					}
					++index;
				}
				mMatchingBooksAndChapters = matching;
			}
		}
	}

	private void writeVerseByVerseContentForVerse(StringBuilder html, Links links, DisplayWriterInfo info) {
		if (mMatchingBooksAndChapters != null && mMatchingBooksAndChapters.length > 0) {
			startDiv(html, "verse-by-verse-block");
			int index = 1;
			// The index advances even for null slots, so it stays aligned with each collection's
			// position in the current collections.
			for (BookChapter matchingItem : mMatchingBooksAndChapters) {
				if (matchingItem != null && matchingItem.hasChapter()) {
					writeMatchingVerse(index, matchingItem, html, links, info);
				}
				++index;
			}
			endDiv(html);
		}
	}
	
}
