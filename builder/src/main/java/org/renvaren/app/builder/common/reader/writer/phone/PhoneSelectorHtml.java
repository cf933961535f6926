/*
 * Builds the markup, styles and script for two popups that hang from the phone frame's app bar: a
 * book selector and a chapter selector for the current book. The constructor captures the library,
 * its config, the book collection, the current book and chapter and the screen size; getCss and
 * getHtml then size the buttons from configured styles and write div markup whose onclick calls
 * appSelect with a prefixed link. The script from getPopupScript opens, positions, scrolls and
 * closes the popups and hands the chosen link to window.appBuilderViewer when that object exists.
 * The markup depends on both the CSS and the script being present in the same page.
 */
package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.List;

import org.renvaren.app.builder.common.reader.books.ChapterSelectorText;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

/**
 * Generates the HTML, CSS and JavaScript for the app bar selector popups
 * (book selector and chapter selector) that are displayed in the phone frame.
 */
public class PhoneSelectorHtml {
	/**
	 * Book links end with the book's index in BookCollection.getBooks(), and chapter links end
	 * with the chapter number, where 0 stands for the introduction.
	 */
	public static final String LINK_SELECT_BOOK_PREFIX = "SELECT-BOOK-";
	public static final String LINK_SELECT_CHAPTER_PREFIX = "SELECT-CHAPTER-";
	
	/**
	 * Used as onclick handlers on the app bar buttons; "this" becomes the anchor, which the
	 * chapter popup uses for its horizontal position.
	 */
	public static final String OPEN_BOOK_SELECTOR_SCRIPT = "appToggleSelector('app-book-selector', this)";
	public static final String OPEN_CHAPTER_SELECTOR_SCRIPT = "appToggleSelector('app-chapter-selector', this)";
	
	// Measurements in CSS pixels.
	private static final int POPUP_PADDING = 20;
	
	/**
	 * Spacing is applied as a margin on every side of a button, so width sums add 2 * spacing per
	 * button.
	 */
	private static final int BOOK_BUTTON_SPACING = 2;
	private static final int BOOK_BUTTON_PADDING = 3;
	/**
	 * Defaults are used whenever the style gives no positive number for the dimension.
	 */
	private static final int DEFAULT_BOOK_BUTTON_WIDTH = 50;
	private static final int DEFAULT_BOOK_BUTTON_HEIGHT = 50;
	private static final int DEFAULT_BOOK_GROUP_TITLE_HEIGHT = 30;
	/**
	 * Caps the book popup width, which is narrower in list mode than in grid mode.
	 */
	private static final int BOOK_LIST_MAX_WIDTH = 250;
	private static final int BOOK_GRID_MAX_WIDTH = 400;
	
	/**
	 * Chapter button equivalents of the book button measurements above.
	 */
	private static final int CHAPTER_BUTTON_SPACING = 2;
	private static final int CHAPTER_BUTTON_PADDING = 3;
	private static final int DEFAULT_CHAPTER_BUTTON_WIDTH = 50;
	private static final int DEFAULT_CHAPTER_BUTTON_HEIGHT = 50;
	private static final int DEFAULT_CHAPTER_INTRO_BUTTON_HEIGHT = 35;
	/**
	 * Minimum width for chapter buttons when the book has an audio section, since those labels
	 * need more room.
	 */
	private static final int DEFAULT_AUDIO_SECTION_BUTTON_WIDTH = 125;
	/**
	 * Starting point for getChaptersPerRow, which can only raise it.
	 */
	private static final int DEFAULT_CHAPTERS_PER_ROW = 5;
	
	/**
	 * Used when "PopupBackgroundColor" does not resolve to a colour.
	 */
	private static final String DEFAULT_POPUP_BACKGROUND_COLOR = "#FFFFFF";
	
	// z-index given to the app bar while one of its selector popups is open.
	private static final int OPEN_APP_BAR_Z_INDEX = 2500;
	
	/**
	 * All state is fixed at construction; mBook must be non-null because addChapterPopup calls it
	 * directly, while mChapter may be null.
	 */
	private final AppLibrary mLibrary;
	private final Config mConfig;
	private final BookCollection mBookCollection;
	private final Book mBook;
	private final Chapter mChapter;
	private final int mScreenWidth;
	private final int mScreenHeight;
	
	public PhoneSelectorHtml(AppLibrary library, BookCollection bc, Book book, Chapter chapter, int screenWidth,
			int screenHeight) {
		mLibrary = library;
		mConfig = library.getConfig();
		mBookCollection = bc;
		mBook = book;
		mChapter = chapter;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/**
	 * The rtl class reverses the flex direction so rows fill from the right. The hover and active
	 * rules darken buttons with a gradient overlay, and !important is needed because each button's
	 * inline "background" shorthand would otherwise reset background-image.
	 */
	public String getCss() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(getPopupCss(mConfig, mScreenHeight));
		addLine(sb, ".app-selector-grid { display: flex; flex-wrap: wrap; }");
		addLine(sb, ".app-selector-grid.rtl { flex-direction: row-reverse; }");
		addLine(sb, ".app-selector-button, .app-selector-group { display: flex; align-items: center; " +
				"box-sizing: border-box; overflow: hidden; white-space: nowrap; }");
		addLine(sb, ".app-selector-button { justify-content: center; cursor: pointer; }");
		addLine(sb, ".app-selector-button:hover { background-image: linear-gradient(rgba(0,0,0,.10), " +
				"rgba(0,0,0,.10)) !important; }");
		addLine(sb, ".app-selector-button:active { background-image: linear-gradient(rgba(0,0,0,.20), " +
				"rgba(0,0,0,.20)) !important; }");
		addLine(sb, ".app-selector-button.list { justify-content: flex-start; text-overflow: ellipsis; }");
		addLine(sb, ".rtl .app-selector-button.list, .rtl .app-selector-group { justify-content: flex-end; }");

		return sb.toString();
	}

	/**
	 * @return CSS for the shared selector popup styling (position, size, open/close and raising
	 * 		the app bar while a popup is open)
	 */
	public static String getPopupCss(AppConfig config, int screenHeight) {
		// The colour name is resolved through the config's colour variables. The height limit is
		// 80% of the screen, so a 640px-high screen gives a 512px maximum before the popup
		// scrolls.
		String background = getColorFromName(config, "PopupBackgroundColor", DEFAULT_POPUP_BACKGROUND_COLOR);
		int maxHeight = (int)(screenHeight * 0.8);
		
		StringBuilder sb = new StringBuilder();
		addLine(sb, ".app-selector-popup { display: none; position: absolute; top: 100%; left: 0; " +
				"z-index: 30; box-sizing: border-box; max-height: " + maxHeight + "px; overflow-y: auto; " +
				"padding: " + POPUP_PADDING + "px; background: " + background + "; " +
				"box-shadow: 0 4px 12px rgba(0,0,0,.3); }");
		addLine(sb, ".app-selector-popup.open { display: block; }");
		// Raises the app bar while it holds an open popup, so the popup, which is absolutely
		// positioned below the bar, stays above the page content.
		addLine(sb, "html.phone-frame .app-bar.selector-open { z-index: " + OPEN_APP_BAR_Z_INDEX + "; }");
		return sb.toString();
	}

	/**
	 * Both popups come before the script, which looks them up by id when a selector button is
	 * clicked.
	 */
	public String getHtml() {
		StringBuilder sb = new StringBuilder();
		
		addBookPopup(sb);
		addChapterPopup(sb);
		sb.append(getPopupScript());
		
		return sb.toString();
	}
	
	private void addBookPopup(StringBuilder sb) {
		String bookSelection = mConfig.getFeatures().getValue("book-select");
		// A blank or "list" setting gives the list layout; any other value gives the grid.
		boolean isList = StringUtils.isBlank(bookSelection) || bookSelection.equalsIgnoreCase("list");
		boolean isRtl = mBookCollection.isTextDirectionRTL();
		
		Style buttonStyle = mConfig.getMergedStyleWithTextFont(
				isList ? "ui.button.book-list" : "ui.button.book-grid", mBookCollection, null);
		Style groupTitleStyle = mConfig.getMergedStyleWithTextFont(
				"ui.text.book-group-title", mBookCollection, null);
		int buttonHeight = getDimension(buttonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
		int titleHeight = getDimension(groupTitleStyle, "height", DEFAULT_BOOK_GROUP_TITLE_HEIGHT);
		// The popup width is capped by both the screen and the layout, e.g. a 360px screen in list
		// mode gives min(340, 250) = 250.
		int maxWidth = Math.min(mScreenWidth - POPUP_PADDING,
				isList ? BOOK_LIST_MAX_WIDTH : BOOK_GRID_MAX_WIDTH);
		
		// Determine the width of the popup.
		int buttonWidth;
		int popupWidth;
		if (isList) {
			// The list button fills the popup minus its padding and the button margins: 250 - 40 -
			// 4 = 206.
			buttonWidth = maxWidth - (2 * POPUP_PADDING) - (2 * BOOK_BUTTON_SPACING);
			popupWidth = maxWidth;
		} else {
			buttonWidth = getDimension(buttonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH);
			// For a grid with 340px available and 50px buttons, (340 - 40) / 54 = 5 per row,
			// giving a popup of 40 + 5 * 54 = 310. At least one button per row is kept even on
			// very narrow screens.
			int buttonsPerRow = Math.max(1, (maxWidth - (2 * POPUP_PADDING)) /
					(buttonWidth + (2 * BOOK_BUTTON_SPACING)));
			popupWidth = (2 * POPUP_PADDING) + (buttonsPerRow * (buttonWidth + (2 * BOOK_BUTTON_SPACING)));
		}

		// Compute the color definitions for the book colors (used for the book subgroups).
		mLibrary.updateBookColorDefs();
		
		// Compute the colors used on the book buttons.
		String defaultBackground = mConfig.getStylePropertyColorValue(buttonStyle, "background-color");
		String textColor = mConfig.getStylePropertyColorValue(buttonStyle, "color");
		
		// List buttons get 6px side padding instead of BOOK_BUTTON_PADDING.
		String buttonCss = "width: " + buttonWidth + "px; height: " + buttonHeight + "px; margin: " +
				BOOK_BUTTON_SPACING + "px; padding: 0 " + (isList ? 6 : BOOK_BUTTON_PADDING) +
				"px; color: " + textColor + "; " + getFontCss(buttonStyle);
		String titleCss = "width: 100%; height: " + titleHeight + "px; margin: " +
				BOOK_BUTTON_SPACING + "px; color: " + mConfig.getStylePropertyColorValue(groupTitleStyle,
				"color") + "; " + getFontCss(groupTitleStyle);
		
		// data-align "end" makes the script right-align the popup in the bar for right-to-left
		// collections.
		addLine(sb, "<div class=\"app-selector-popup\" id=\"app-book-selector\" data-align=\"" +
				(isRtl ? "end" : "start") + "\" style=\"width: " + popupWidth + "px;\">");
		addLine(sb, "<div class=\"app-selector-grid" + (isRtl ? " rtl" : "") + "\">");
		
		// Titles are written only when the group changes between shown books. Because currentGroup
		// starts empty, a leading book with an empty group gets no title, and a group that
		// reappears later gets its title again.
		boolean showGroupTitles = mConfig.hasFeature("book-group-titles");
		String currentGroup = "";
		String currentSubGroup = "";
		String background = defaultBackground;
		
		List<Book> books = mBookCollection.getBooks();
		for (int bookIndex = 0; bookIndex < books.size(); bookIndex++) {
			Book book = books.get(bookIndex);
			// Hidden books are skipped, but bookIndex still advances, so each link keeps the
			// book's position in the full list.
			if (!isBookShown(book))
				continue;
				
			if (showGroupTitles) {
				if (!book.getGroup().equals(currentGroup)) {
					currentGroup = book.getGroup();
					String groupTitle = getAppString(book.getBookGroupStringId(currentGroup), currentGroup);
					addLine(sb, "<div class=\"app-selector-group\" style=\"" + titleCss + "\">" +
							encodeForHtml(groupTitle) + "</div>");
				}
			}
			
			// Subgroup colours apply only in grid mode. The chosen background carries over to the
			// following books until the subgroup changes, and it falls back to the style's
			// background when no colour is defined.
			if (!isList && !book.getSubGroup().equals(currentSubGroup)) {
				currentSubGroup = book.getSubGroup();
				background = defaultBackground;
				if (StringUtils.isNotBlank(currentSubGroup)) {
					String color = mConfig.getBookColorDefs().getColorStringFromName(currentSubGroup,
							mConfig.getCurrentColorTheme());
					background = StringUtils.isNotBlank(color) ? color : defaultBackground;
				}
			}
			
			// Compares by identity, so only the exact Book object passed to the constructor is
			// marked current.
			String current = (book == mBook ? " current" : "");
			addLine(sb, "<div class=\"app-selector-button" + (isList ? " list" : "") + current +
					"\" style=\"" + buttonCss + " background: " + background + ";\" " +
					"onclick=\"appSelect('" + LINK_SELECT_BOOK_PREFIX + bookIndex + "')\">" +
					encodeForHtml(getBookButtonText(book, isList)) + "</div>");
		}
		
		// Closes the grid and then the popup.
		addLine(sb, "</div>");
		addLine(sb, "</div>");
	}
	
	private void addChapterPopup(StringBuilder sb) {
		// Chapter styles are merged with the current book as well as the collection, so per-book
		// styling applies.
		Style chapterStyle = mConfig.getMergedStyleWithTextFont(
				"ui.button.chapter-number", mBookCollection, mBook);
		Style introStyle = mConfig.getMergedStyleWithTextFont(
				"ui.button.chapter-intro", mBookCollection, mBook);
		int buttonWidth = getDimension(chapterStyle, "width", DEFAULT_CHAPTER_BUTTON_WIDTH);
		int buttonHeight = getDimension(chapterStyle, "height", DEFAULT_CHAPTER_BUTTON_HEIGHT);
		int introHeight = getDimension(introStyle, "height", DEFAULT_CHAPTER_INTRO_BUTTON_HEIGHT);
		
		int spacedWidth = buttonWidth + (2 * CHAPTER_BUTTON_SPACING);
		
		List<Chapter> chapters = mLibrary.getChapterListForBook(mBook);
		// A null chapter list is treated as zero chapters; the popup is still written, holding
		// only the introduction button if the book has one.
		int chapterCount = (chapters == null ? 0 : chapters.size());
		boolean hasIntroduction = mBook.hasIntroduction();
		
		// Determine how wide the popup can be.
		int maxWidth = (int)(mScreenWidth * 0.97);
		
		// Determine how many chapter buttons fit in a row.
		int buttonsPerRow;
		// On a 360px screen, maxWidth is 349 and 309px is available. The button widens to 125 (129
		// with margins), 3 * 129 exceeds 309, so two buttons go per row. min(125, 154 - 4) keeps
		// 125, and the popup is 40 + 2 * 129 = 298.
		if (mBook.hasAudioSection()) {
			// Audio section buttons are wider: use 3 per row if they fit, otherwise 2,
			// then shrink the buttons to fit the row without going below the default width.
			int availableWidth = maxWidth - (2 * POPUP_PADDING);
			buttonWidth = Math.max(buttonWidth, DEFAULT_AUDIO_SECTION_BUTTON_WIDTH);
			spacedWidth = buttonWidth + (2 * CHAPTER_BUTTON_SPACING);
			int maxButtonsPerRow = (availableWidth >= (3 * spacedWidth) ? 3 : 2);
			buttonWidth = Math.min(buttonWidth,
					(availableWidth / maxButtonsPerRow) - (2 * CHAPTER_BUTTON_SPACING));
			buttonWidth = Math.max(buttonWidth, DEFAULT_CHAPTER_BUTTON_WIDTH);
			spacedWidth = buttonWidth + (2 * CHAPTER_BUTTON_SPACING);
			buttonsPerRow = maxButtonsPerRow;
		} else {
			buttonsPerRow = getChaptersPerRow(chapterCount, hasIntroduction, buttonHeight,
					introHeight, spacedWidth, maxWidth);
		}
		// The popup is sized to exactly buttonsPerRow spaced buttons plus padding.
		int popupWidth = (2 * POPUP_PADDING) + (buttonsPerRow * spacedWidth);
		boolean isRtl = mBookCollection.isTextDirectionRTL();
		
		// Write the HTML for the chapter selector.
		addLine(sb, "<div class=\"app-selector-popup\" id=\"app-chapter-selector\" data-align=\"anchor\" " +
				"style=\"width: " + popupWidth + "px;\">");
		addLine(sb, "<div class=\"app-selector-grid" + (isRtl ? " rtl" : "") + "\">");
		
		if (hasIntroduction) {
			// The introduction spans one full row. With 5 buttons of 50px, 250 + 4 * 4 = 266, and
			// adding its own 4px of margins gives 270, which equals 5 * 54.
			int introWidth = (buttonWidth * buttonsPerRow) + (2 * CHAPTER_BUTTON_SPACING) *
					(buttonsPerRow - 1);
			String introCss = getButtonCss(introStyle, introWidth, introHeight);
			// The introduction's link uses chapter number 0.
			String current = (mChapter != null && mChapter.isIntroduction() ? " current" : "");
			addLine(sb, "<div class=\"app-selector-button" + current + "\" style=\"" + introCss +
					"\" onclick=\"appSelect('" + LINK_SELECT_CHAPTER_PREFIX + "0')\">" +
					encodeForHtml(getIntroductionText()) + "</div>");
		}
		
		String chapterCss = getButtonCss(chapterStyle, buttonWidth, buttonHeight);
		// The link carries getChapterNumber, while the current marker again compares object
		// identity.
		for (int i = 0; i < chapterCount; i++) {
			Chapter chapter = chapters.get(i);
			String current = (chapter == mChapter ? " current" : "");
			addLine(sb, "<div class=\"app-selector-button" + current + "\" style=\"" + chapterCss +
					"\" onclick=\"appSelect('" + LINK_SELECT_CHAPTER_PREFIX +
					chapter.getChapterNumber() + "')\">" +
					encodeForHtml(ChapterSelectorText.getChapterButtonText(mBookCollection,
					mBook, chapter)) + "</div>");
		}
		
		addLine(sb, "</div>");
		addLine(sb, "</div>");
	}
	
	/**
	 * Determine how many chapters to display per row, starting from the default. While the
	 * popup would be taller than 80% of the screen height, add another chapter per row,
	 * as long as the popup still fits within the maximum width.
	 */
	private int getChaptersPerRow(int chapterCount, boolean hasIntroduction, int buttonHeight,
			int introHeight, int spacedWidth, int maxWidth) {
		// Example: a 1000px-wide, 640px-high screen with 50 chapters gives maxWidth 970 and
		// maxHeight 512. At 5 per row, 10 rows make 580px, which is too tall; at 6 per row, 9 rows
		// make 526px; at 7 per row, 8 rows make 472px, so the result is 7. The loop always ends
		// because the width grows by one button on each pass.
		int result = DEFAULT_CHAPTERS_PER_ROW;
		int rowHeight = buttonHeight + (2 * CHAPTER_BUTTON_SPACING);
		int introRowHeight = introHeight + (2 * CHAPTER_BUTTON_SPACING);
		int maxHeight = (int)(mScreenHeight * 0.8);
		
		boolean finished = false;
		while (!finished) {
			int rows = (int)Math.ceil((double)chapterCount / (double)result);
			int height = (2 * POPUP_PADDING) + (rowHeight * rows) +
					(hasIntroduction ? introRowHeight : 0);
			int width = (2 * POPUP_PADDING) + (spacedWidth * result);
			// Stopping once the width reaches maxWidth - spacedWidth means one more button might
			// overflow, so a narrow screen keeps the default 5 even when the popup must scroll.
			if (height <= maxHeight || width >= (maxWidth - spacedWidth))
				finished = true;
			else
				result++;
		}
		
		return result;
	}
	
	/**
	 * Produces the script that the onclick handlers and the selector constants rely on; it is
	 * static, so other pages can include it without an instance.
	 */
	public static String getPopupScript() {
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<script type=\"text/javascript\">");
		addLine(sb, "function appCloseSelectors() {");
		addLine(sb, "  var popups = document.querySelectorAll('.app-selector-popup.open');");
		addLine(sb, "  for (var i = 0; i < popups.length; i++) {");
		addLine(sb, "    popups[i].classList.remove('open');");
		// Clearing selector-open on the popup's parent drops the raised app bar z-index set in
		// getPopupCss.
		addLine(sb, "    popups[i].parentNode.classList.remove('selector-open');");
		addLine(sb, "  }");
		addLine(sb, "}");
		addLine(sb, "function appToggleSelector(id, anchor) {");
		addLine(sb, "  var popup = document.getElementById(id);");
		// The open state is read before everything is closed, so clicking the same selector again
		// closes it instead of reopening it.
		addLine(sb, "  var wasOpen = popup.classList.contains('open');");
		addLine(sb, "  appCloseSelectors();");
		addLine(sb, "  if (!wasOpen) {");
		addLine(sb, "    popup.classList.add('open');");
		addLine(sb, "    popup.parentNode.classList.add('selector-open');");
		addLine(sb, "    var barWidth = popup.parentNode.clientWidth;");
		addLine(sb, "    var align = popup.getAttribute('data-align');");
		// "anchor" lines up with the clicked button, "end" right-aligns in the bar, and anything
		// else uses 0.
		addLine(sb, "    var left = (align === 'anchor') ? anchor.offsetLeft : " +
				"(align === 'end') ? barWidth - popup.offsetWidth : 0;");
		// The position is clamped to the bar; the outer max(0) applies last, so a popup wider than
		// the bar sits at 0.
		addLine(sb, "    popup.style.left = Math.max(0, Math.min(left, " +
				"barWidth - popup.offsetWidth)) + 'px';");
		// Scrolls so the current book or chapter sits near the vertical middle of the popup.
		addLine(sb, "    var current = popup.querySelector('.current');");
		addLine(sb, "    if (current) { popup.scrollTop = Math.max(0, " +
				"current.offsetTop - (popup.clientHeight / 2)); }");
		addLine(sb, "  }");
		addLine(sb, "}");
		addLine(sb, "function appSelect(link) {");
		addLine(sb, "  appCloseSelectors();");
		// Without a viewer object, a selection only closes the popups.
		addLine(sb, "  if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(link); }");
		addLine(sb, "}");
		// A click anywhere else closes open popups. The walk up the parents stops at the first
		// node without classList, and clicks inside popups, selectors, actions or the font dialog
		// are left alone.
		addLine(sb, "document.addEventListener('click', function(e) {");
		addLine(sb, "  for (var node = e.target; node && node.classList; node = node.parentNode) {");
		addLine(sb, "    if (node.classList.contains('app-selector-popup') || " +
				"node.classList.contains('app-bar-selector') ||");
		addLine(sb, "        node.classList.contains('app-bar-action') || " +
				"node.classList.contains('app-font-dialog')) { return; }");
		addLine(sb, "  }");
		addLine(sb, "  appCloseSelectors();");
		addLine(sb, "});");
		addLine(sb, "</script>");
		return sb.toString();
	}
	
	/**
	 * Plan notes books are never shown, and glossaries only with the "book-show-glossary" feature.
	 * The per-book "show-in-book-selector" value is read only for books still shown, with the
	 * current result as its fallback.
	 */
	private boolean isBookShown(Book book) {
		boolean isShown = !book.isPlanNotesBook();
		if (isShown && book.isGlossary())
			isShown = mConfig.hasFeature("book-show-glossary");
		if (isShown) {
			String value = book.getFeatures().getValue("show-in-book-selector");
			isShown = StringUtils.getBooleanFromString(value, isShown);
		}
		return isShown;
	}

	/**
	 * Falls back from the abbreviation, in grid mode, to the full name and then to the book id.
	 */
	private static String getBookButtonText(Book book, boolean isList) {
		String text = (isList ? book.getName() : book.getAbbrevName());
		if (StringUtils.isBlank(text))
			text = book.getName();
		if (StringUtils.isBlank(text))
			text = book.getBookId();
		return text;
	}
	
	/**
	 * Tries the current translation, then the first available one, then the literal English text.
	 */
	private String getIntroductionText() {
		String text = mConfig.getTranslationMappings().getTranslatedString("Chapter_Introduction_Title");
		if (StringUtils.isBlank(text))
			text = mConfig.getTranslationMappings().getFirstTranslatedString("Chapter_Introduction_Title");
		return (StringUtils.isNotBlank(text) ? text : "Introduction");
	}
	
	/**
	 * Same layout as the book buttons but with chapter spacing and padding, and colours taken from
	 * the given style.
	 */
	private String getButtonCss(Style style, int width, int height) {
		return "width: " + width + "px; height: " + height + "px; margin: " + CHAPTER_BUTTON_SPACING +
				"px; padding: 0 " + CHAPTER_BUTTON_PADDING + "px; " + "color: " +
				mConfig.getStylePropertyColorValue(style, "color") + "; " + "background: " +
				mConfig.getStylePropertyColorValue(style, "background-color") + "; " +
				getFontCss(style);
	}
	
	/**
	 * Single quotes are removed because the name is wrapped in single quotes inside the style
	 * attribute. A blank or "system" family gives plain sans-serif, and the size is emitted only
	 * when it is positive.
	 */
	private static String getFontCss(Style style) {
		StringBuilder sb = new StringBuilder();
		String fontFamily = style.getPropertyValue("font-family");
		if (StringUtils.isNotBlank(fontFamily) && !fontFamily.equalsIgnoreCase("system"))
			sb.append("font-family: '" + fontFamily.replace("'", "") + "', sans-serif; ");
		else
			sb.append("font-family: sans-serif; ");
		int fontSize = style.getPropertyIntegerValue("font-size");
		if (fontSize > 0)
			sb.append("font-size: " + fontSize + "px; ");
		String fontWeight = style.getPropertyValue("font-weight");
		if (StringUtils.isNotBlank(fontWeight))
			sb.append("font-weight: " + fontWeight + "; ");
		return sb.toString();
	}
	
	/**
	 * A missing property is parsed as an empty string, and any result of zero or less gives the
	 * default.
	 */
	private static int getDimension(Style style, String property, int defaultValue) {
		int value = StringUtils.getFirstDigitsAsInt(StringUtils.nullToEmpty(
				style.getPropertyValue(property)));
		return (value > 0 ? value : defaultValue);
	}
	
	private static String getColorFromName(AppConfig config, String colorName, String defaultColor) {
		String color = config.replaceColorVarsByHexCode(colorName, config.getCurrentColorTheme());
		// An unresolved name comes back unchanged or blank, so both cases give the default.
		return (StringUtils.isNotBlank(color) && !color.equals(colorName) ? color : defaultColor);
	}
	
	/**
	 * Untranslated ids fall back to the given text, e.g. the raw group name.
	 */
	private String getAppString(String id, String defaultText) {
		String text = mConfig.getTranslationMappings().getTranslatedString(id);
		return (StringUtils.isNotBlank(text) ? text : defaultText);
	}

	private static String encodeForHtml(String text) {
		// "&" is replaced first so the entities added afterwards are not escaped twice; quotes are
		// left alone, so the result is meant for element text, not attribute values.
		return StringUtils.nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(
				">", "&gt;");
	}

	private static void addLine(StringBuilder sb, String line) {
		// Each fragment ends with a newline so the generated page stays one element per line.
		sb.append(line).append("\n");
	}
}
