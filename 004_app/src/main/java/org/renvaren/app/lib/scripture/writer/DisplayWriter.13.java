package org.renvaren.app.lib.scripture.writer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class DisplayWriter extends TextWriter {
	private AppLibrary mLibrary;
	private Pattern mReferencePattern = null;
	private Pattern mVerseListPattern = null;
	private Pattern mChapterListPattern = null;
	private String mAudioPath = null;
	private String mSepChapterVerse;
	private String mVerseRangeSep;
	private String mNavNextBook = "";
	private String mNavNextChapter = "";
	private String mNavPrevBook = "";
	private String mNavPrevChapter = "";
	private List<Book> mEpubBooks = null;
	private DisplayWriterCallback mCallback;
	private String mBackgroundColor = null;
	private boolean mCacheBusting = false;

	// Insert toolbar and content divs after <body>
	private String insertNavigationToolbarIntoHtml(String html, Book book, Chapter chapter) {
		Pattern pattern = createPattern("<body.*?>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		// Every <body ...> tag that matches gets the toolbar and an opening content div.
		while (m.find()) {
			StringBuilder repl = new StringBuilder();
			repl.append(m.group(0));
			repl.append(NEWLINE);
			this.writeTopToolbar(repl, book, chapter);
			repl.append("<div id=\"content\">").append(NEWLINE);
			String replace = repl.toString();
			// quoteReplacement stops any '$' or '\' in the toolbar HTML from being read as a group
			// reference by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		String result = sb.toString();
		// Add closing div
		result = result.replace("</body>", "</div>\n</body>");
		return result;
	}

	private String insertTopImageIntoHtml(String html, String imgElement) {
		Pattern pattern = createPattern("<body.*?>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			String replace = m.group(0) + NEWLINE + imgElement + NEWLINE;
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String getNavNextBook() {
		return mNavNextBook;
	}

	public void setNavNextBook(String filename) {
		mNavNextBook = filename;
	}

	public String getNavNextChapter() {
		return mNavNextChapter;
	}

	public void setNavNextChapter(String filename) {
		mNavNextChapter = filename;
	}

	public String getNavPrevBook() {
		return mNavPrevBook;
	}

	public void setNavPrevBook(String filename) {
		mNavPrevBook = filename;
	}

	public String getNavPrevChapter() {
		return mNavPrevChapter;
	}

	public void setNavPrevChapter(String filename) {
		mNavPrevChapter = filename;
	}

	public String getAudioPath() {
		return mAudioPath;
	}

	public void setAudioPath(String audioPath) {
		mAudioPath = audioPath;
	}

	public List<Book> getEpubBooks() {
		return mEpubBooks;
	}

	public void setEpubBooks(List<Book> epubBooks) {
		mEpubBooks = epubBooks;
	}

	/**
	 * Get a string containing the selected text and the Scripture reference for the
	 * given selected items in a chapter.
	 */
	public String getSelectedTextAndReference(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		String selText = getSelectedText(bc, book, chapter, selectedTextItems);
		Reference ref = getSelectedTextReference(bc, book, chapter, selectedTextItems);
		String selRef = mLibrary.getReferenceDisplayString(bc, ref);
		// The reference goes on its own line after the text.
		selText = selText + "\n" + selRef;
		return selText;
	}

	public String getHtmlForCompareVersions(String bookId, int chapterNumber, List<String> selectedItemIds) {
		BookCollection sourceCollection = mLibrary.getCurrentBookCollection();
		String sourceCollectionId = sourceCollection != null ? sourceCollection.getId() : null;
		return getHtmlForCompareVersions(sourceCollectionId, bookId, chapterNumber, selectedItemIds);
	}

	public String getHtmlForCompareVersions(String sourceCollectionId, String bookId, int chapterNumber,
			List<String> selectedItemIds) {
		StringBuilder html = new StringBuilder();
		html.append("<html><head><style>")
					.append(getStylesheetCss(null, null, ""))
					.append("body { margin: 0; padding: 12px 12px 60px; }")
					.append("section { margin-bottom: 28px; }")
					.append("h2 { margin: 0 0 4px; font-size: 20px; }")
					.append("a.verse-card, a.verse-card:link, a.verse-card:visited, a.verse-card:active { display: block; margin-top: 10px; padding: 12px; border: 1px solid rgba(127,127,127,0.18); border-radius: 8px; background-color: rgba(127,127,127,0.10); color: inherit; text-decoration: none; }")
					.append(".verse-card:active { background-image: radial-gradient(circle, rgba(127,127,127,0.24) 0%, rgba(127,127,127,0.10) 72%); }")
					.append(".reference { margin: 8px 0 0; font-size: 0.78em; font-weight: bold; text-align: end; }")
					.append(".passage { white-space: pre-wrap; }")
					.append("</style></head><body>");
		// If any argument is missing, the page has only the styles and an empty body.
		if (bookId != null && chapterNumber > 0 && selectedItemIds != null && !selectedItemIds.isEmpty()) {
			SelectedTextItems selectedItems = new SelectedTextItems();
			for (String selectedItemId : selectedItemIds) {
				selectedItems.add(selectedItemId);
			}
			WritingSystem language = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
			String languageCode = language != null ? language.getCode() : "";
			BookCollection sourceCollection = mLibrary.getBookCollection(sourceCollectionId);
			// When the given id finds no collection, the current collection is used as the source.
			if (sourceCollection == null) {
				sourceCollection = mLibrary.getCurrentBookCollection();
			}
			// Every collection is compared, including the source itself.
			for (BookCollection collection : mLibrary.getBookCollections()) {
				addComparisonPassage(html, sourceCollection, collection, bookId, chapterNumber,
							selectedItems, languageCode);
			}
		}
		html.append("</body></html>");
		return html.toString();
	}

	private void addComparisonPassage(StringBuilder html, BookCollection sourceCollection,
			BookCollection collection, String bookId, int chapterNumber, SelectedTextItems selectedItems,
			String languageCode) {
		StringBuilder section = new StringBuilder();
		for (SelectedTextItem selectedItem : selectedItems) {
			Reference sourceReference = new Reference(bookId, chapterNumber, selectedItem.getId());
			Reference comparisonReference = getComparisonReference(sourceCollection, collection, sourceReference);
			Book book = comparisonReference != null ? collection.getBook(comparisonReference.getBookId()) : null;
			Chapter chapter = book != null ? book.getChapter(comparisonReference.getChapterNumber()) : null;
			// Audio-only books and references that do not resolve to a chapter add nothing.
			if (chapter != null && !book.isAudioOnly()) {
				SelectedTextItems item = getComparisonVerseItems(chapter, comparisonReference.getVerseRange());
				String passage = item.isEmpty() ? "" : getSelectedText(collection, book, chapter, item);
				if (StringUtils.isBlank(passage)) {
					continue;
				}
				Reference reference = getSelectedTextReference(collection, book, chapter, item);
				String referenceText = mLibrary.getReferenceDisplayString(collection, reference);
				// The section heading is written lazily, with the font and direction of the first
				// book that has a non-blank passage. A collection with no such passage adds no
				// section at all.
				if (section.length() == 0) {
					String collectionName = getComparisonCollectionName(collection, book, languageCode);
					String fontFamily = collection.getSelectedTextFontFamily(book);
					int fontSize = getCurrentFontSizeForBook(collection, book);
					String direction = collection.isTextDirectionRTL(book) ? "rtl" : "ltr";
					section.append("<section style=\"font-family:").append(HtmlUtils.escapeHtml(fontFamily))
								.append("; font-size:").append(fontSize)
								.append("px; direction:").append(direction).append(";\">")
								.append("<h2>").append(HtmlUtils.escapeHtml(collectionName)).append("</h2>");
				}
				section.append("<a class=\"verse-card\" href=\"")
						.append(getComparisonVerseUrl(collection, book, reference)).append("\">")
						.append("<div class=\"passage\">").append(HtmlUtils.escapeHtml(passage)).append("</div>")
						.append("<div class=\"reference\">").append(HtmlUtils.escapeHtml(referenceText)).append("</div>")
						.append("</a>");
			}
		}
		if (section.length() > 0) {
			section.append("</section>");
			html.append(section);
		}
	}

	/**
	 * If a verse element's index matches the whole range, that wins. Otherwise every verse element
	 * that overlaps it is returned, once each, in chapter order. For example, "3-4" against verses
	 * "3" and "4-5" gives both of them.
	 */
	private SelectedTextItems getComparisonVerseItems(Chapter chapter, String verseRange) {
		SelectedTextItems result = new SelectedTextItems();
		int fromVerse = StringUtils.getFirstDigitsAsInt(verseRange);
		// Taking the max makes a single verse such as "7" span 7 to 7, so the overlap test below
		// still works.
		int toVerse = Math.max(StringUtils.getLastDigitsAsInt(verseRange), fromVerse);
		List<String> overlapping = new ArrayList<>();
		boolean found = false;
		for (Element el : chapter.getElements()) {
			if ("v".equals(el.getMarker()) && StringUtils.isNotBlank(el.getIndex())) {
				String index = el.getIndex();
				if (index.equalsIgnoreCase(verseRange)) {
					found = true;
				} else if (fromVerse > 0) {
					int from = StringUtils.getFirstDigitsAsInt(index);
					int to = Math.max(StringUtils.getLastDigitsAsInt(index), from);
					if (from > 0 && from <= toVerse && to >= fromVerse &&
								!overlapping.contains(index)) {
						overlapping.add(index);
					}
				}
			}
		}
		if (found) {
			result.add(verseRange);
		} else {
			for (String index : overlapping) {
				result.add(index);
			}
		}
		return result;
	}

	/**
	 * The reference goes through the original versification as a common step: first out of the
	 * source book's scheme, then into the target book's scheme. If either mapping returns null,
	 * the reference from the previous step is kept.
	 */
	public Reference getComparisonReference(BookCollection sourceCollection,
			BookCollection targetCollection, Reference sourceReference) {
		Reference reference = sourceReference;
		Book sourceBook = sourceCollection != null ? sourceCollection.getBook(sourceReference.getBookId()) : null;
		if (sourceBook != null && sourceBook.hasVersification()) {
			Reference originalReference = sourceBook.getVersification().getReferenceInOriginalVersification(sourceReference);
			if (originalReference != null) {
				reference = originalReference;
			}
		}
		Book targetBook = targetCollection != null ? targetCollection.getBook(reference.getBookId()) : null;
		if (targetBook != null && targetBook.hasVersification()) {
			Reference targetReference = targetBook.getVersification().getReferenceInThisVersification(reference);
			if (targetReference != null) {
				reference = targetReference;
			}
		}
		return reference;
	}

	private String getComparisonCollectionName(BookCollection collection, Book book, String languageCode) {
		// The description is tried only for user-added YouVersion books. After that the name is
		// used, then the abbreviation.
		String name = book.isFromUserAddedYouVersion() ?
					collection.getDescription().getStringForLanguageOrDefaultOrFirst(languageCode) : "";
		if (StringUtils.isBlank(name)) {
			name = collection.getName().getStringForLanguageOrDefaultOrFirst(languageCode);
		}
		if (StringUtils.isBlank(name)) {
			name = collection.getAbbrev().getStringForLanguageOrDefaultOrFirst(languageCode);
		}
		return name;
	}

	private String getComparisonVerseUrl(BookCollection collection, Book book, Reference reference) {
		return "compare-verse:///" + encodeComparisonUrlPart(collection.getId()) + "/" +
					encodeComparisonUrlPart(book.getBookId()) + "/" + reference.getChapterNumber() + "/" +
					encodeComparisonUrlPart(reference.getVerseRange());
	}

	private String encodeComparisonUrlPart(String value) {
		try {
			// URLEncoder uses form encoding, which turns spaces into '+'. Those become %20 for use
			// in a path segment. A literal '+' is already encoded as %2B, so this replace does not
			// touch it.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ignored) {
			return value;
		}
	}

	/**
	 * Get the selected text from a chapter.
	 */
	public String getSelectedText(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		StringBuilder sb = new StringBuilder();
		String verseRange = "";
		String prevSelectedVerseRange = "";
		boolean isNewParagraph = false;
		for (Element el : chapter.getElements()) {
			if (el.getMarker().equals("v")) {
				verseRange = el.getIndex();
			}
			if (selectedTextItems.isVerseRangeSelected(verseRange)) {
				Marker markerDef = getMarkers().getFromName(el.getMarker());
				EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
				if (sb.length() > 0) {
					if (StringUtils.isNotBlank(prevSelectedVerseRange) &&
								!(prevSelectedVerseRange.equals(verseRange))) {
						int prevToVerse = StringUtils.getLastDigitsAsInt(prevSelectedVerseRange);
						int currentFromVerse = StringUtils.getFirstDigitsAsInt(verseRange);
						// A gap between selected verses starts a new line. For example, 3 then 5
						// gives a line break, while 3 then 4 gives a space.
						if (currentFromVerse > prevToVerse + 1) {
							isNewParagraph = true;
						}
					}
					// Paragraph, poetry and list markers also break the line, but only once some
					// text has been written.
					if (markerTypes.contains(SfmMarkerType.PARAGRAPH) ||
								markerTypes.contains(SfmMarkerType.POETRY) ||
								markerTypes.contains(SfmMarkerType.LIST)) {
						isNewParagraph = true;
					}
				}
				// If this element is left out, the pending line break carries over to the next
				// included element.
				if (isElementIncluded(el, markerTypes)) {
					String content = removeAllInlineMarkup(el.getContent());
					if (content.contains("//")) {
						// Convert // to newlines
						content = content.replace(" // ", "\n");
						content = content.replace(" //", "\n");
					}
					if (sb.length() > 0) {
						if (isNewParagraph) {
							sb.append("\n");
							isNewParagraph = false;
						} else {
							sb.append(" ");
						}
					}
					sb.append(content);
				}
				prevSelectedVerseRange = verseRange;
			}
		}
		String result = sb.toString();
		result = balanceQuotesInText(result, bc, book);
		return result;
	}

	private boolean isElementIncluded(Element el, EnumSet<SfmMarkerType> markerTypes) {
		// A null marker is treated as empty so the comparisons below cannot throw.
		String marker = StringUtils.nullToEmpty(el.getMarker());
		// Section headings and the qa, qd, sp and d markers are left out
		return el.hasContent() &&
					!markerTypes.contains(SfmMarkerType.SECTION_HEADING) &&
					!marker.equals("qa") && !marker.equals("qd") &&
					!marker.equals("sp") &&
					!marker.equals("d");
	}

	/**
	 * Get the Reference for the selected text items in a chapter.
	 */
	public Reference getSelectedTextReference(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		// Builds a compact verse list from the selected ids. Ids that follow on form a range, and
		// gaps start a new comma-separated part. For example, items 1, 2, 3 and 5 give "1-3, 5",
		// and items 3 and 4-5 give "3-5". With no items the range is "0".
		Reference ref = new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber());
		String verseRange = "";
		int fromVerse = 0;
		int toVerse = 0;
		for (SelectedTextItem item : selectedTextItems) {
			if (fromVerse == 0) {
				fromVerse = StringUtils.getFirstDigitsAsInt(item.getId());
				toVerse = StringUtils.getLastDigitsAsInt(item.getId());
			} else {
				int currentVerse = StringUtils.getFirstDigitsAsInt(item.getId());
				// An item only extends the current run when its first verse is exactly one past
				// the run's last verse. Out-of-order or repeated items start a new part.
				if (currentVerse == (toVerse + 1)) {
					toVerse = StringUtils.getLastDigitsAsInt(item.getId());
				} else {
					if (StringUtils.isNotBlank(verseRange)) {
						verseRange = verseRange + ", ";
					}
					verseRange = verseRange + fromVerse;
					if (toVerse > fromVerse)
						verseRange = verseRange + "-" + toVerse;
					fromVerse = StringUtils.getFirstDigitsAsInt(item.getId());
					toVerse = StringUtils.getLastDigitsAsInt(item.getId());
				}
			}
		}
		if (StringUtils.isNotBlank(verseRange)) {
			verseRange = verseRange + ", ";
		}
		verseRange = verseRange + fromVerse;
		if (toVerse > fromVerse)
			verseRange = verseRange + "-" + toVerse;
		ref.setVerseRange(verseRange);
		return ref;
	}

	/**
	 * Format the specified number as a string which uses the specified book collection's
	 * numeral system for the book.
	 *
	 * @param bc Book collection
	 * @param book the book
	 * @param number the number to format
	 * @return the formatted number as a string
	 */
	public static String formatNumber(BookCollection bc, Book book, int number) {
		// Locale.US keeps the digits ASCII so that convertNumerals always gets a predictable
		// input, whatever the default locale.
		String numberStr = String.format(Locale.US, "%d", number);
		return bc.convertNumerals(book, numberStr);
	}

	public static String formatSongTitle(String title) {
		// Replace tildes with spaces
		return title.replace('~', ' ');
	}

	private void loadBook(BookCollection bc, Book book) {
		if (mCallback != null) {
			mCallback.loadBookForWriter(bc, book);
		}
	}

	private void loadChapter(BookCollection bc, Book book, Chapter chapter) {
		if (mCallback != null) {
			mCallback.loadChapterForWriter(bc, book, chapter);
		}
	}

	public String getNotificationVerseText(BookCollection bc, Reference ref) {
		String text = "";
		Elements elements = new Elements();
		Markers markers = mLibrary.getConfig().getMarkers();
		Book book = bc.getBook(ref.getBookId());
		Chapter chapter = (book != null) ? book.getChapter(ref.getChapterNumber()) : null;
		// A missing book or chapter gives an empty string.
		if (chapter != null) {
			chapter.addElementsForVerseRange(elements, markers, ref.getFromVerse(), ref.getToVerse());
			StringBuilder sb = new StringBuilder();
			for (Element el : elements) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				Marker markerDef = markers.getFromName(el.getMarker());
				EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
				// Reference, section heading, illustration and video elements are left out of the
				// notification text.
				if (isElementIncludedInNotification(types)) {
					String content = el.getContent();
					content = removeAllInlineMarkup(content);
					sb.append(content);
				}
			}
			text = sb.toString();
			text = balanceQuotesInText(text, bc, book);
		}
		return text;
	}

	/***
	 * Goes through the text and make sure that opening and closing quotes match.
	 * @param input Input string
	 * @return the balanced string
	 */
	private String balanceQuotesInText(String input, BookCollection bc, Book book) {
		String text = input;
		if (StringUtils.isNotBlank(text)) {
			// For right-to-left text the curly double quotes are checked with the roles of the two
			// characters swapped.
			if (bc.isTextDirectionRTL(book)) {
				text = balanceQuotesInText(text, '\u201D', '\u201C');
			} else {
				text = balanceQuotesInText(text, '\u201C', '\u201D');
			}
			text = balanceQuotesInText(text, '\u2039', '\u203A');
			text = balanceQuotesInText(text, '\u00AB', '\u00BB');
		}
		return text;
	}

	/**
	 * At most one quote character is added or removed, whatever the count difference. Text with
	 * equal counts is returned unchanged. For example, "“Hello" loses its leading quote, while "He
	 * said “go" becomes "He said “go”".
	 */
	private String balanceQuotesInText(String input, char defaultOpenQuoteChar,
			char defaultCloseQuoteChar) {
		String text = input;
		char openQuoteChar = defaultOpenQuoteChar;
		char closeQuoteChar = defaultCloseQuoteChar;
		// If the text uses the pair the other way round, the roles are swapped so the counts below
		// are checked against that order.
		if (isQuotePairReversed(text, defaultOpenQuoteChar, defaultCloseQuoteChar)) {
			// Swap quote chars
			openQuoteChar = defaultCloseQuoteChar;
			closeQuoteChar = defaultOpenQuoteChar;
		}
		int openCount = StringUtils.countMatches(text, openQuoteChar);
		int closeCount = StringUtils.countMatches(text, closeQuoteChar);
		boolean opensWithQuote = text.startsWith(String.valueOf(openQuoteChar));
		boolean closesWithQuote = text.endsWith(String.valueOf(closeQuoteChar));
		if (openCount > closeCount) {
			if (opensWithQuote && !closesWithQuote) {
				// Remove the open quote char.
				text = text.substring(1);
			} else {
				// Add a close quote char on the end.
				text = text + closeQuoteChar;
			}
		} else if (openCount < closeCount) {
			if (!opensWithQuote && closesWithQuote) {
				// Remove the close quote char.
				text = text.substring(0, text.length() - 1);
			} else {
				// Add an open quote char on the beginning.
				text = openQuoteChar + text;
			}
		}
		return text;
	}

	/**
	 * Determines if the first quote is the close quote and vice versa.
	 *
	 * @param text                    - the input text
	 * @param defaultOpenQuoteChar    - the expected open quote char
	 * @param defaultCloseQuoteChar   - the expected close quote char
	 * @return True if the first quote is the close quote and the last quote is the open quote.
	 */
	private boolean isQuotePairReversed(String text, char defaultOpenQuoteChar,
			char defaultCloseQuoteChar) {
		boolean result = false;
		if (!text.isEmpty()) {
			// First lets see if the first or last char is a quote.
			char firstChar = text.charAt(0);
			char lastChar = text.charAt(text.length() - 1);
			// The first character decides before the last one. Only when neither end is a quote
			// does the order of the first occurrences decide.
			if (firstChar == defaultCloseQuoteChar) {
				result = true;
			} else if (firstChar == defaultOpenQuoteChar) {
				// Leave result false
			} else if (lastChar == defaultOpenQuoteChar) {
				result = true;
			} else if (lastChar == defaultCloseQuoteChar) {
				// Leave result false
			} else {
				// Next lets see if the indices of the quote chars in the string indicate
				// that the close quote is first and the open quote at the end.
				int openIndex = text.indexOf(defaultOpenQuoteChar);
				int closeIndex = text.indexOf(defaultCloseQuoteChar);
				result = ((openIndex >= 0) && (closeIndex >= 0) && (closeIndex < openIndex));
			}
		}
		return result;
	}

	private boolean isElementIncludedInNotification(EnumSet<SfmMarkerType> types) {
		return !types.contains(SfmMarkerType.REFERENCE) &&
					!types.contains(SfmMarkerType.SECTION_HEADING) &&
					!types.contains(SfmMarkerType.ILLUSTRATION) && !types.contains(SfmMarkerType.VIDEO);
	}

	public void setBackgroundColor(String color) {
		mBackgroundColor = color;
	}

	/**
	 * The dot is tested before the colon, so text containing both gives ".". For example, "1.2"
	 * gives "." and "3:16" gives ":". Anything else keeps the default.
	 */
	private String getChapterVerseSeparatorFromReferenceText(String refText, String defaultSep) {
		String result = defaultSep;
		if (StringUtils.isNotBlank(refText)) {
			// See if there's one or more digits, a dot, then one or more digits.
			if (refText.matches(".*\\d+\\.\\d+.*")) {
				result = ".";
			} else if (refText.matches(".*\\d+:\\d+.*")) {
				result = ":";
			}
		}
		return result;
	}

	private void setSepChapterVerse(String sep) {
		// The cached patterns are cleared only when the separator changes, so they are rebuilt
		// with the new one. Since the field starts out null, the first call always clears them.
		// The separator must not be null.
		if (!sep.equals(mSepChapterVerse)) {
			mSepChapterVerse = sep;
			resetScriptureReferencePatterns();
		}
	}

	private void setVerseRangeSep(String sep) {
		if (!sep.equals(mVerseRangeSep)) {
			mVerseRangeSep = sep;
			resetScriptureReferencePatterns();
		}
	}

	private void resetScriptureReferencePatterns() {
		mReferencePattern = null;
		mVerseListPattern = null;
		mChapterListPattern = null;
	}

	public boolean isCacheBusting() {
		return mCacheBusting;
	}

	public void setCacheBusting(boolean value) {
		mCacheBusting = value;
	}
}
