package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.List;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.writer.SearchDisplayWriter;

//---------------------------------------------------------------------------------------
/**
 * Provides HTML for the phone scripture text search view. This builds on the
 * SearchDisplayWriter (which supplies the search results page) and adds the phone
 * specific search controls and a bottom bar.
 *
 * Two pages are shown:
 * 	- the entry page, where the search text and the match options are entered; and
 * 	- the results page, where the matches are listed with a bottom info bar and, while no
 * 	  results are shown, a spinner with a progress message and a button for canceling or
 * 	  searching again.
 */
public class PhoneSearchHtml
{
	/** Link ID prefix for running a search (followed by the options and search text). */
	public static final String LINK_RUN_PREFIX = "SEARCH-RUN-";
	/** Link ID prefix for showing a search result (followed by the zero-based result number). */
	public static final String LINK_RESULT_PREFIX = "SEARCH-RESULT-";
	public static final String LINK_CANCEL = "SEARCH-CANCEL";
	public static final String LINK_AGAIN = "SEARCH-AGAIN";
	public static final String LINK_CLOSE = "SEARCH-CLOSE";
	/** Link ID for opening the search. */
	public static final String LINK_OPEN = "SEARCH-OPEN";
	/** Link ID for going back. */
	public static final String LINK_BACK = "SEARCH-BACK";

	/** Script that passes the open-search link to the viewer. */
	public static final String OPEN_SCRIPT = "if (window.appBuilderViewer) { "
		+ "window.appBuilderViewer.onAppLink('" + LINK_OPEN + "'); }";

	/** Pattern matching this writer's links. */
	public static final String LINK_PATTERN = LINK_RUN_PREFIX + "[01]{2}-.*|"
		+ LINK_RESULT_PREFIX + "\\d+|" + LINK_CANCEL + "|" + LINK_AGAIN + "|" + LINK_CLOSE
		+ "|" + LINK_OPEN + "|" + LINK_BACK;

	/** Magnifying glass search icon. */
	public static final String ICON_SEARCH = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
		+ "<path d=\"M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 "
		+ "5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5"
		+ "zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z\"/></svg>";
	/** Clear (x) drawn at the end of the search entry field, shown while it has text. */
	private static final String ICON_CLEAR = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
		+ "<path d=\"M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 "
		+ "17.59 19 19 17.59 13.41 12z\"/></svg>";

	private final AppLibrary mLibrary;
	private final BookCollection mBookCollection;

	//-----------------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public PhoneSearchHtml(AppLibrary library, BookCollection bc)
	{
		mLibrary = library;
		mBookCollection = bc;
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Return whether the text search should be shown.
	 */
	public static boolean isAvailable(AppLibrary library)
	{
		// Each check is needed: with no searchable collection for search, the entry page would
		// lead to a search with nothing to search.
		return (library != null && library.getConfig().hasFeature("search")
			&& library.hasSearchableBookText()
			&& library.isBookCollectionSearchable(library.getCurrentBookCollection())
			&& library.getSearchableBookCollectionForSearch() != null);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the complete HTML for the search entry page, ready for a WebView.
	 *
	 * @param sSearchText the most recent text entered (if any)
	 * @param bMatchWholeWords initial state of the "Match whole words" checkbox
	 * @param bMatchAccents initial state of the "Match accents" checkbox
	 * @param contentMaxWidth maximum content width
	 * @param screenHeight screen height
	 */
	public String getEntryHtml(String sSearchText, boolean bMatchWholeWords, boolean bMatchAccents,
		int contentMaxWidth, int screenHeight)
	{
		Config config = mLibrary.getConfig();
		Features features = config.getFeatures();
		// A null book collection is treated as left-to-right.
		boolean bRtl = (mBookCollection != null && mBookCollection.isTextDirectionRTL());

		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"search-entry\">\n");

		// Search text box, underlined, with a clear button at its end.
		sb.append("<div class=\"search-entry-text\"><input id=\"search-input\" type=\"text\" "
			+ "autocomplete=\"off\" spellcheck=\"false\"")
			.append(bRtl ? " dir=\"rtl\"" : "")
			.append(" placeholder=\"")
			.append(encode(getString("Search_Text_Hint", "Search")))
			.append("\" value=\"").append(encode(sSearchText)).append("\">")
			.append("<span id=\"search-clear\">").append(ICON_CLEAR).append("</span></div>\n");
		// Search button.
		sb.append("<div class=\"search-button-row\"><span id=\"search-button\">")
			.append(encode(getString("Search", "Search"))).append("</span></div>\n");

		// Match option checkboxes, per the configuration features.
		if (features.hasFeature("search-whole-words-show"))
		{
			appendCheckbox(sb, "search-whole-words",
				getString("Search_Match_Whole_Words", "Match whole words"), bMatchWholeWords);
		}
		if (features.hasFeature("search-accents-show"))
		{
			appendCheckbox(sb, "search-accents",
				getString("Search_Match_Accents", "Match accents"), bMatchAccents);
		}
		sb.append("</div>\n");
		sb.append(getEntryScript(bMatchWholeWords, bMatchAccents));

		// Use the writer's head (with its styles), but supply our own body.
		String sHtml = getWriterResultsPage(new SearchDisplayWriter(mLibrary));
		// The writer's head is kept for its styles; if it has no closing head tag, a minimal head
		// is used instead.
		int nHeadEnd = sHtml.indexOf("</head>");
		String sHead = (nHeadEnd >= 0) ? sHtml.substring(0, nHeadEnd)
			: "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">";
		sHtml = sHead + "</head>\n<body class=\"search-entry-body\">\n" + sb
			+ "</body></html>\n";

		PhonePreviewHtml phoneHtml = PhonePreviewHtml.forApp(config);
		return phoneHtml.insertIntoHtml(sHtml, getString("Menu_Search", "Search"), LINK_CLOSE,
			contentMaxWidth, screenHeight, getBackgroundColor(), getEntryCss());
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the complete HTML for the results page, ready for a WebView. If bSearching is true and
	 * there are no results yet, a spinner with a progress message and a cancel button are shown.
	 *
	 * @param sTitle the page title
	 * @param listResults the results to show
	 * @param bSearching whether the search is still running
	 * @param bNoneFound whether no matches were found after the search was complete
	 * @param sInfoLeft the contents for the left side of the bottom bar
	 * @param sInfoRight the contents for the right side of the bottom bar
	 * @param contentMaxWidth maximum content width
	 * @param screenHeight screen height
	 */
	public String getResultsHtml(String sTitle, List<SearchResult> listResults, boolean bSearching,
		boolean bNoneFound, String sInfoLeft, String sInfoRight, int contentMaxWidth,
		int screenHeight)
	{
		Config config = mLibrary.getConfig();

		SearchDisplayWriter writer = new SearchDisplayWriter(mLibrary);
		String sHtml = getWriterResultsPage(writer);

		StringBuilder sbResults = new StringBuilder();
		for (int i = 0; i < listResults.size(); i++)
			sbResults.append(getResultHtml(writer, listResults.get(i), i));

		// Show the progress area while no results are available (the no-matches message reuses
		// the progress area, without the spinner).
		boolean bShowProgress = (bSearching) ? (listResults.isEmpty()) : (bNoneFound);
		String sProgressLabel = (bNoneFound)
			? getString("Search_No_Matches_Found", "No matches found")
			: getString("Search_Searching", "Searching...");
		String sProgressButton = (bNoneFound) ? getString("Search_Again_Button", "Search Again")
			: getString("Search_Cancel_Button", "Cancel");

		StringBuilder sbBody = new StringBuilder();
		sbBody.append("<div id=\"search-results\">").append(sbResults).append("</div>\n");
		sbBody.append("<div id=\"search-progress\"")
			.append((bShowProgress) ? "" : " hidden").append(">")
			.append("<div id=\"search-spinner\"")
			.append((bNoneFound) ? " hidden" : "").append("></div>")
			.append("<div id=\"search-progress-label\">")
			.append(encode(sProgressLabel)).append("</div>")
			.append("<span id=\"search-progress-button\" onclick=\"appSearchProgressButton()\">")
			.append(encode(sProgressButton)).append("</span></div>\n");
		sbBody.append(getResultsScript(bNoneFound));

		// The results and progress area are inserted right after the writer's opening body tag; if
		// the writer's body tag differs from this exact text, nothing is inserted.
		sHtml = sHtml.replace("<body class=\"search-results\">",
			"<body class=\"search-results\">\n" + sbBody);
		// Remove the writer's first plain script block.
		sHtml = sHtml.replaceFirst("(?s)<script>.*?</script>", "");

		PhonePreviewHtml phoneHtml = PhonePreviewHtml.forApp(config);
		phoneHtml.setBottomBar("<div class=\"search-info\">"
			+ "<span id=\"search-info-left\">" + encode(sInfoLeft) + "</span>"
			+ "<span id=\"search-info-right\">" + encode(sInfoRight) + "</span></div>\n",
			getInfoBarCss());
		return phoneHtml.insertIntoHtml(sHtml, sTitle, LINK_CLOSE, contentMaxWidth, screenHeight,
			getBackgroundColor(), getResultsCss());
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Initialize the search results and return the search results page as written by the writer.
	 */
	private String getWriterResultsPage(SearchDisplayWriter writer)
	{
		writer.setFontDir("fonts");
		// Each page build resets the library's search results before the writer renders, so
		// callers must not depend on results stored before this call.
		mLibrary.initSearchResults();
		return writer.getHtmlForSearchResults(mBookCollection);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the HTML for the search result numbered nIndex.
	 */
	public String getResultHtml(SearchDisplayWriter writer, SearchResult result, int nIndex)
	{
		String sHtml = writer.getHtmlForSearchResult(result, mBookCollection, nIndex);
		// Replace the writer's result link with a call to the viewer, and suppress the default
		// link navigation.
		return sHtml.replace("href=\"R-" + nIndex + "\"",
			"href=\"#\" onclick=\"if (window.appBuilderViewer) { window.appBuilderViewer"
			+ ".onAppLink('" + LINK_RESULT_PREFIX + nIndex
			+ "'); } return false;\"");
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the text for the number found, formatted with the given format, or empty if formatting fails.
	 */
	public static String getNumberFoundText(String sFormat, int nCount)
	{
		// A format that throws, e.g. one whose placeholder does not take an integer, gives an
		// empty string rather than failing the page.
		try
		{
			return StringUtils.format(sFormat, nCount);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** The "# found" translation (with its %d parameter). */
	public String getNumberFoundFormat()
	{
		return getString("Search_Number_Found", "%d found");
	}

	/** The "Searching..." translation. */
	public String getSearchingText()
	{
		return getString("Search_Searching", "Searching...");
	}

	/** The "No matches found" translation. */
	public String getNoMatchesText()
	{
		return getString("Search_No_Matches_Found", "No matches found");
	}

	/** The "Search Again" translation. */
	public String getSearchAgainText()
	{
		return getString("Search_Again_Button", "Search Again");
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Append a checkbox row, with the icon for its initial checked state.
	 */
	private void appendCheckbox(StringBuilder sb, String sId, String sLabel, boolean bChecked)
	{
		sb.append("<div class=\"search-checkbox\" id=\"").append(sId).append("\" data-checked=\"")
			.append(bChecked).append("\"><img src=\"").append(getCheckboxIcon(bChecked))
			.append("\" alt=\"\"><span>").append(encode(sLabel)).append("</span></div>\n");
	}

	/**
	 * Return the appropriate checkbox icon (checked or unchecked), by color theme, as a data URI.
	 */
	private String getCheckboxIcon(boolean bChecked)
	{
		// Dark color themes use the white icons, so they stay visible on a dark background.
		String sColor = (mLibrary.getConfig().isDarkColorTheme()) ? "white" : "black";
		return PhoneLayoutHtml.getIconDataUri((bChecked) ? "ic_checkbox_24_" + sColor + ".png"
			: "ic_checkbox_outline_24_" + sColor + ".png");
	}

	/**
	 * The scripts for the entry page: the clear button, the checkboxes, and launching the search.
	 */
	private String getEntryScript(boolean bMatchWholeWords, boolean bMatchAccents)
	{
		// The checkbox state object starts from the same flags as the icons, so the digits sent
		// with a search match what the user sees. Text is trimmed, and an empty search sends
		// nothing.
		return "<script type=\"text/javascript\">\n"
			+ "(function() {\n"
			+ "  var input = document.getElementById('search-input');\n"
			+ "  var clear = document.getElementById('search-clear');\n"
			// Whether each checkbox is currently checked, and the icon for each state.
			+ "  var checked = { 'search-whole-words': " + bMatchWholeWords
				+ ", 'search-accents': " + bMatchAccents + " };\n"
			+ "  var icons = { 'true': '" + getCheckboxIcon(true) + "', 'false': '"
				+ getCheckboxIcon(false) + "' };\n"
			// The clear (x) is shown only while there is text.
			+ "  function updateClear() { clear.style.visibility = input.value ? 'visible' : 'hidden'; }\n"
			// A search is launched as a link carrying its options and the URL-encoded text.
			+ "  function search() {\n"
			+ "    var text = input.value.trim();\n"
			+ "    if (text && window.appBuilderViewer) {\n"
			+ "      window.appBuilderViewer.onAppLink('" + LINK_RUN_PREFIX
				+ "' + (checked['search-whole-words'] ? '1' : '0') +\n"
			+ "        (checked['search-accents'] ? '1' : '0') + '-' + encodeURIComponent(text));\n"
			+ "    }\n"
			+ "  }\n"
			+ "  input.addEventListener('input', updateClear);\n"
			+ "  input.addEventListener('keydown', function(e) { if (e.key === 'Enter') { e.preventDefault(); search(); } });\n"
			+ "  clear.addEventListener('click', function() { input.value = ''; updateClear(); input.focus(); });\n"
			+ "  document.getElementById('search-button').addEventListener('click', search);\n"
			+ "  var boxes = document.querySelectorAll('.search-checkbox');\n"
			+ "  for (var i = 0; i < boxes.length; i++) {\n"
			+ "    boxes[i].addEventListener('click', function() {\n"
			+ "      checked[this.id] = !checked[this.id];\n"
			+ "      this.querySelector('img').src = icons[String(checked[this.id])];\n"
			+ "    });\n"
			+ "  }\n"
			+ "  updateClear();\n"
			+ "  input.focus();\n"
			+ "  input.select();\n"
			+ "})();\n"
			+ "</script>\n";
	}

	/**
	 * The scripts for the results page, for adding results incrementally as they are found, for
	 * updating the bottom bar, and for the progress area's cancel/search again button.
	 */
	private String getResultsScript(boolean bNoneFound)
	{
		// appSearchNoneFound starts from the page state and is updated by appSearchDone, so the
		// same button changes from cancel to search again without reloading.
		return "<script type=\"text/javascript\">\n"
			// Whether the search has been completed with no matches found (so the button now
			// means "Search Again").
			+ "var appSearchNoneFound = " + bNoneFound + ";\n"
			// Append newly found results to the end of the list.
			+ "function appSearchAdd(rows) {\n"
			+ "  var list = document.getElementById('search-results');\n"
			+ "  for (var i = 0; i < rows.length; i++) { list.insertAdjacentHTML('beforeend', rows[i]); }\n"
			// Hide the progress area once results arrive.
			+ "  if (rows.length > 0) { document.getElementById('search-progress').hidden = true; }\n"
			+ "}\n"
			+ "function appSearchInfo(left, right) {\n"
			+ "  document.getElementById('search-info-left').textContent = left;\n"
			+ "  document.getElementById('search-info-right').textContent = right;\n"
			+ "}\n"
			// Search has completed: if no matches were found, replace the spinner with the
			// no-matches message and the Search Again button.
			+ "function appSearchDone(noneFound, label, button) {\n"
			+ "  appSearchNoneFound = noneFound;\n"
			+ "  if (noneFound) {\n"
			+ "    document.getElementById('search-spinner').hidden = true;\n"
			+ "    document.getElementById('search-progress-label').textContent = label;\n"
			+ "    document.getElementById('search-progress-button').textContent = button;\n"
			+ "    document.getElementById('search-progress').hidden = false;\n"
			+ "  }\n"
			+ "}\n"
			// The progress button cancels the search, or starts a new search when none were found.
			+ "function appSearchProgressButton() {\n"
			+ "  if (window.appBuilderViewer) {\n"
			+ "    window.appBuilderViewer.onAppLink(appSearchNoneFound ? '" + LINK_AGAIN
				+ "' : '" + LINK_CANCEL + "');\n"
			+ "  }\n"
			+ "}\n"
			+ "</script>\n";
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Styles for the entry page:
	 * 	- underlined search text box,
	 * 	- search button, and
	 * 	- checkboxes.
	 */
	private String getEntryCss()
	{
		Config config = mLibrary.getConfig();
		String sColor = PhonePreviewHtml.getColor(config, "ui.selector.tabs",
			"background-color", "#000000");
		// Selection is switched off on the whole page, then switched back on for the input so
		// typed text can still be edited.
		return "body, body * { -webkit-user-select: none; user-select: none; }\n"
			+ ".search-entry { padding: 16px 8px 8px; }\n"
			+ ".search-entry-text { display: flex; align-items: center; border-bottom: 2px solid #808080; }\n"
			+ ".search-entry-text:focus-within { border-bottom-color: " + sColor + "; }\n"
			+ "#search-input { flex: 1; min-width: 0; box-sizing: border-box; padding: 8px 4px; "
				+ "border: 0; outline: none; background: transparent; font-size: 18px; "
				+ "-webkit-user-select: text; user-select: text; "
				+ getDeclarations(config.getMergedStyle("ui.search.entry-text",
					mBookCollection, null)) + " }\n"
			+ "#search-clear { display: flex; padding: 4px; cursor: pointer; }\n"
			+ "#search-clear svg { width: 20px; height: 20px; fill: #808080; }\n"
			+ ".search-button-row { display: flex; justify-content: flex-end; margin-top: 10px; }\n"
			+ "#search-button { display: inline-flex; align-items: center; min-height: 40px; "
				+ "box-sizing: border-box; padding: 8px 16px; border-radius: 8px; cursor: pointer; "
				+ "font-family: Roboto, sans-serif; font-size: 14px; font-weight: 500; "
				+ getDeclarations(config.getCopyOfStyleWithInterfaceFont(
					"ui.search.button")) + " }\n"
			+ ".search-checkbox { display: flex; align-items: center; margin: 10px 0 0; "
				+ "cursor: pointer; font-family: Roboto, sans-serif; font-size: 14px; "
				+ getDeclarations(config.getCopyOfStyleWithInterfaceFont(
					"ui.search.checkbox")) + " }\n"
			+ ".search-checkbox + .search-checkbox { margin-top: 4px; }\n"
			+ ".search-checkbox img { width: 24px; height: 24px; padding: 4px; }\n"
			+ ".search-checkbox span { padding: 0 8px; }\n";
	}

	/**
	 * Styles for the results page: the results list, and the progress area with its button.
	 */
	private String getResultsCss()
	{
		Config config = mLibrary.getConfig();
		String sSelected = PhonePreviewHtml.getColor(config,
			"ui.search.result-selected", "background-color",
			"rgba(0,0,0,.12)");
		String sSpinnerColor = PhonePreviewHtml.getColor(config,
			"ui.search.progress-label", "color", "#808080");
		return "body { margin: 0; }\n"
			+ "a.search-result-link { display: block; cursor: pointer; }\n"
			+ "a.search-result-link:active { background: " + sSelected + "; }\n"
			+ "div.search-result-block { padding: 14px 20px 2px; }\n"
			// The progress area, showing a spinner while searching or the no-matches message.
			+ "#search-progress { display: flex; flex-direction: column; align-items: center; "
				+ "padding-top: 30%; }\n"
			+ "#search-progress[hidden], #search-spinner[hidden] { display: none; }\n"
			// A rotating ring in the progress label color.
			+ "#search-spinner { width: 40px; height: 40px; box-sizing: border-box; "
				+ "border-radius: 50%; border: 4px solid " + sSpinnerColor + "; "
				+ "border-right-color: transparent; animation: search-spin 1s linear infinite; }\n"
			+ "@keyframes search-spin { to { transform: rotate(360deg); } }\n"
			+ "#search-progress-label { padding-top: 6px; font-family: sans-serif; font-size: 16px; "
				+ getDeclarations(config.getCopyOfStyleWithInterfaceFont(
					"ui.search.progress-label")) + " }\n"
			+ "#search-progress-button { margin-top: 20px; min-height: 40px; box-sizing: border-box; "
				+ "display: inline-flex; align-items: center; padding: 8px 16px; border-radius: 8px; "
				+ "cursor: pointer; font-family: Roboto, sans-serif; font-size: 14px; "
				+ "font-weight: 500; "
				+ getDeclarations(config.getCopyOfStyleWithInterfaceFont(
					"ui.search.progress-button")) + " }\n";
	}

	/**
	 * Styles for the bottom info bar, with its 4px top border.
	 */
	private String getInfoBarCss()
	{
		Config config = mLibrary.getConfig();
		// The info bar is given the page background so it matches the content above it.
		return ".search-info { flex: 0 0 auto; display: flex; justify-content: space-between; "
			+ "border-top: 4px solid #E0E0E0; background: " + getBackgroundColor() + "; "
			+ "font-family: sans-serif; font-size: 14px; "
			+ getDeclarations(config.getCopyOfStyleWithInterfaceFont(
				"ui.search.info-panel")) + " }\n"
			+ ".search-info span { padding: 4px 6px; min-height: 1.2em; }\n";
	}

	/**
	 * Return the CSS font and background color declarations of the given style (or empty).
	 */
	private String getDeclarations(Style style)
	{
		Config config = mLibrary.getConfig();
		String sDeclarations = "";
		if (style != null)
		{
			sDeclarations = PhonePreviewHtml.getFontCss(config, style);
			String sBackground = config.getStylePropertyColorValue(style,
				"background-color", config.getCurrentColorTheme());
			// A blank color adds no declaration, leaving the earlier background in place.
			if (StringUtils.isNotBlank(sBackground))
				sDeclarations += " background-color: " + sBackground + ";";
		}
		return sDeclarations;
	}

	/**
	 * Return the background color for the pages: the viewer background color, or white.
	 */
	private String getBackgroundColor()
	{
		String sColor = mLibrary.getConfig().getViewerBackgroundColor();
		return (StringUtils.isNotBlank(sColor)) ? sColor : "#FFFFFF";
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Return the given translation key's text, or the default value if the configuration does not
	 * provide one.
	 */
	private String getString(String sKey, String sDefault)
	{
		String sText = mLibrary.getConfig().getTranslationMappings().getTranslatedString(sKey);
		return (StringUtils.isNotBlank(sText)) ? sText : sDefault;
	}

	/** Escape text for use as HTML content or attribute value. */
	private static String encode(String sText)
	{
		// Null becomes empty. The ampersand is replaced first so the entities added afterwards are
		// not escaped again; single quotes are not escaped, so values go only in double-quoted
		// attributes.
		return StringUtils.nullToEmpty(sText)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
}
