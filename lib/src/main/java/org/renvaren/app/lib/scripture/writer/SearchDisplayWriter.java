/*
 * Produces the app's search HTML: an entry page with a phrase box, a search button and optional
 * match-whole-words and match-accents checkboxes; a results page; and a single-result fragment.
 * Pages are built in the buffer inherited from TextWriter, with the export type passed as APP. The
 * entry script navigates to 'S-' plus the typed phrase. The checkboxes are links to 'C-chk-...',
 * and each result is a link to 'R-' plus its position. Styling combines the configured styles with
 * merged per-collection interface styles and per-book rules.
 */
package org.renvaren.app.lib.scripture.writer;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SearchResult;

public class SearchDisplayWriter extends TextWriter {
	private final AppLibrary mLibrary;
	
	public SearchDisplayWriter(AppLibrary library) {
		super(ExportType.APP);
		mLibrary = library;
	}

	/**
	 * Get the HTML for the search entry screen.
	 */
	public String getHtmlForSearchEntryScreen(BookCollection bc) {
		Features features = getConfig().getFeatures();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		// This http-equiv charset tag is written in addition to the one from addMetaCharsetUtf8.
		addLine("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/>");
		startStyle();
		writeCssForSearchEntry(bc);
		endStyle();
		addJavascriptForSearchEntry();
		endHead();
		startBody();
		
		addLine("<form accept-charset=\"UTF-8\">");
		addLine("<input type=\"text\" name=\"id\" id=\"search-phrase\" class=\"search-input\" autofocus>");
		addLine("</form>");
		// The button sits outside the form and reads the phrase box by its id, search-phrase.
		addLine("<div class='search-button' onClick='onSearchClick()'>" + getString("Search") + "</div>");
		
		// This checkbox appears only when the "search-whole-words-show" feature is present, and
		// its starting image follows "search-whole-words-default". The img id chk-whole-words is
		// the id that changeCheckbox expects.
		if (features.hasFeature("search-whole-words-show")) {
			boolean swwDefault = features.getBooleanValue("search-whole-words-default");
			addLine(startDiv("search-checkbox-block"));
			addLine("<a href='C-chk-whole-words'>");
				addLine(startDiv("search-checkbox-image"));
					String imgFilename = getCheckboxImageFilename(swwDefault);
					addLine("<span><img id=\"chk-whole-words\" src=\"" + imgFilename + "\" /></span>");
				addLine(endDiv());
				addLine("<div class='search-checkbox' onClick='onMatchWholeWordsClick()'>" + getString("Search_Match_Whole_Words") + "</div>");
			addLine("</a>");
			addLine(endDiv());
		}
		
		// Follows the same pattern as the whole-words checkbox, using the accents features and the
		// img id chk-accents.
		if (features.hasFeature("search-accents-show")) {
			boolean saDefault = features.getBooleanValue("search-accents-default");
			addLine(startDiv("search-checkbox-block"));
			addLine("<a href='C-chk-accents'>");
				addLine(startDiv("search-checkbox-image"));
					String imgFilename = getCheckboxImageFilename(saDefault);
					addLine("<span><img id=\"chk-accents\" src=\"" + imgFilename + "\" /></span>");
				addLine(endDiv());
				addLine("<div class='search-checkbox' onClick='onMatchAccentsClick()'>" + getString("Search_Match_Accents") + "</div>");
			addLine("</a>");
			addLine(endDiv());
		}
		
		endBody();
		endHtml();
		return getHtml();
	}

	private void addJavascriptForSearchEntry() {
		addLine("<script>");
		addLine("function onSearchClick() {");
		addLine("    var phrase = document.getElementById(\"search-phrase\").value;");
		// The phrase is appended to 'S-' exactly as typed.
		addLine("    window.location.href = 'S-' + phrase;");
		addLine("}");
		addLine("");
		// Both image names are fixed into the script when the page is generated, using the colour
		// theme current at that moment.
		addLine("function changeCheckbox(id, value) {");
		addLine("    var el = document.getElementById(id)");
		addLine("    if (value) {");
		addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("</script>");
	}
	
	/**
	 * Chooses one of four names from the theme and the checked state, then prefixes it through
	 * addBaseUrl.
	 */
	private String getCheckboxImageFilename(boolean checked) {
		String result;
		
		if (getConfig().isDarkColorTheme()) {
			result = (checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png");
		}
		else {
			result = (checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png");
		}
		
		return addBaseUrl(result);
	}

	/**
	 * Get the HTML for the search results.
	 */
	public String getHtmlForSearchResults(BookCollection bc) {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSearchResults();
		endStyle();
		endHead();
		startBody("search-results");
		
		// Each result's index becomes its 'R-' link, so link numbers follow the order of
		// mLibrary.getSearchResults().
		int resultIndex = 0;
		for (SearchResult searchResult : mLibrary.getSearchResults()) {
			String resHtml = getHtmlForSearchResult(searchResult, bc, resultIndex);
			addLine(resHtml);
			resultIndex++;
		}
		
		addLine("");
		addLine("<script>");
		// addSearchResult appends one HTML string as a new div at the end of the body, so results
		// in the form built by getHtmlForSearchResult can be added after the page loads.
		addLine("function addSearchResult(element) {");
		addLine("    var div = document.createElement('div');");
		addLine("    div.innerHTML = element;");
		addLine("    document.body.appendChild(div);");
		addLine("}");
		addLine("</script>");
		
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Get the HTML for the search result.
	 */
	public String getHtmlForSearchResult(SearchResult searchResult, BookCollection bc, int resultIndex) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<a class=\"search-result-link\" href=\"R-").append(Integer.toString(resultIndex)).append("\">");
		sb.append(startDiv("search-result-block"));
		String className = getClassName("search-result-reference", bc.getId(), null);
		String ref = mLibrary.getReferenceDisplayString(bc, searchResult.getReference());
		sb.append(div(className, ref));
		String bookId = searchResult.getReference().hasBookId() ? searchResult.getReference().getBookId() : null;
		className = getClassName("search-result-context", bc.getId(), bookId);
		sb.append(div(className, searchResult.getContext()));
		sb.append(endDiv());
		sb.append("</a>");
		
		return sb.toString();
	}
	
	
	private void writeCssForSearchEntry(BookCollection bc)
	{
		Config config = getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
		
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		CssRuleStyle cssStyle = CssRuleStyle.SINGLE_LINE;

		// Set the text alignment to match the layout direction
		String alignValue = isAppLayoutDirectionRtl() ? "right" : "left";
		String textAlign = "text-align: "+ alignValue + "; ";

		// Set the basic page colours directly
		addLine("body { background-color: " + getConfig().getViewerBackgroundColor() + "; }");

		// Each interface style is merged for this collection. Its declarations go through spToPx
		// before being added to the fixed rule.
		Style searchEntryStyle = config.getMergedStyle("ui.search.entry-text", bc, null);
		addLine("input.search-input { width: 100%; outline: none; padding: 8px 8px; margin: 8px 0; border: none; border-bottom: 2px solid gray; background-color: " + getConfig().getViewerBackgroundColor() + "; " + textAlign + spToPx(searchEntryStyle.getDeclarationsString(colorDefs, colorTheme, cssStyle)) + "}");
		
		Style searchButtonStyle = config.getMergedStyle("ui.search.button", bc, null);
		addLine("div.search-button { float: right; margin-top: 3px; margin-bottom: 9px; padding-top: 6px; padding-bottom: 6px; padding-left: 16px; padding-right: 16px; " + spToPx(searchButtonStyle.getDeclarationsString(colorDefs, colorTheme, cssStyle)) + "}");
		
		Style checkboxStyle = config.getMergedStyle("ui.search.checkbox", bc, null);
		addLine("div.search-checkbox-block { margin-top: 8px; clear: both; }");
		addLine("div.search-checkbox { margin-top: 0px; padding-left: 6px; padding-right: 6px; " + spToPx(checkboxStyle.getDeclarationsString(colorDefs, colorTheme, cssStyle)) + "}");
		addLine("div.search-checkbox-image { float: left; overflow: hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px; }");

		addLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
		addLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
	}

	/**
	 * Replaces every occurrence of the letters "sp" in the declarations, for example "font-size:
	 * 16sp" becomes "font-size: 16px".
	 */
	private String spToPx(String decls)
	{
		// In case any styles have been specified using sp (scalable pixels) convert them to px.
		return decls.replace("sp", "px");
	}

	private boolean isAppLayoutDirectionRtl()
	{
		// Reads the runtime value "layout-direction". A missing value defaults to 0, which means
		// left-to-right.
		int dir = getConfig().getRuntimeValues().getInteger("layout-direction", 0);
		// A value of 1 means right-to-left.
		return (dir == 1);
	}
	
	private Config getConfig() {
		return mLibrary.getConfig();
	}
	
	/**
	 * Writes the font faces and the general style rules, skipping section headings and interface
	 * styles. It then adds reference and context rules for each collection, and further rules for
	 * each book whose styles are not set to use the defaults.
	 */
	private void writeCssForSearchResults()
	{
		Config config = getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);
		for (Style style : config.getStyles())
		{
			if (!style.isStylesSectionHeading() && !style.isUserInterfaceStyle())
			{
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
				addLine(cssRule);
			}
		}

		addLine("a.search-result-link { text-decoration: none; color: inherit; }");
		addLine("");
		
		for (BookCollection bc : mLibrary.getBookCollections())
		{
			StylesInfo bcStylesInfo = bc.getStylesInfo();
			
			// Search result style definitions for the book collection as a whole
			addSpecificStyleDefinition("div.search-result-reference", colorDefs, colorTheme, bc, null, bcStylesInfo);
			addSpecificStyleDefinition("div.search-result-context", colorDefs, colorTheme, bc, null, bcStylesInfo);

			for (Book book : bc.getBooks())
			{
				StylesInfo bookStylesInfo = book.getStylesInfo();

				if (!bookStylesInfo.isUseDefaults())
				{
					addSpecificStyleDefinition("div.search-result-reference", colorDefs, colorTheme, bc, book, bookStylesInfo);
					addSpecificStyleDefinition("div.search-result-context", colorDefs, colorTheme, bc, book, bookStylesInfo);
				}
			}
		}
	}
}
