/*
 * Builds whole HTML pages for choosing a book collection for the single-pane, two-pane or
 * verse-by-verse layout, for a plain collection list, and for a collection's info page. Each
 * public page method runs the same steps in the buffer inherited from BaseWriter: start the
 * document, write the head with fonts and CSS, open the layout div, write one block per collection
 * through writeHtmlForBookCollection, close the div, add the page's script, then return getHtml().
 * Blocks get the ids bc0, bc1 and so on in list order. The script reads that number back from the
 * clicked block and navigates to 'I-' plus it. The optional callback is used only to check whether
 * image files exist.
 */
package org.renvaren.app.lib.scripture.writer;

import java.util.List;

import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class LayoutDisplayWriter extends BaseWriter {
	private final AppLibrary mLibrary;
	/**
	 * Stays null until setCallback is called. While it is null, getFullImageFilename returns image
	 * names unchanged.
	 */
	private LayoutDisplayCallback mCallback;
	
	public LayoutDisplayWriter(AppLibrary library, ExportType exportType) {
		super(exportType);
		mLibrary = library;
	}

	public String getHtmlForSinglePaneLayoutPage() {
		LayoutConfig layoutConfig = getLibrary().getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
		// Only the first configured single-pane item counts as the current choice. With no items,
		// an empty id is looked up instead.
		String selectedBookCollectionId = layoutConfig.hasItem() ? layoutConfig.getItems().get(0).getBookCollectionId() : "";
		return getHtmlForSinglePaneLayoutPage(getLibrary().getBookCollection(selectedBookCollectionId));
	}

	/**
	 * The given collection is the one highlighted, e.g. one chosen but not yet applied.
	 */
	public String getHtmlForSinglePaneLayoutPage(BookCollection selectedBookCollection) {
		AppLibrary library = getLibrary();
		
		startHtml();
		writeHead();
		startBody("layout");
		addLine("<div id=\"layout\">");
		// The title is written only when more than one layout is enabled, so a single-layout setup
		// shows no heading.
		if (library.getConfig().getLayoutsConfig().getEnabledLayoutCount() > 1) {
			addLine(div("layout-title", getString("Layout_Single_Pane")));
		}
		
		// This counter becomes the id suffix of each block (bc0, bc1, ...). The page script parses
		// the id back into a number, so the numbering has to follow the list order.
		int itemIndex = 0;
		List<BookCollection> bookCollections = library.getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
		for (BookCollection bc : bookCollections) {
			// Passing true highlights the matching collection and leaves out the dropdown arrow.
			writeHtmlForBookCollection(itemIndex, bc, selectedBookCollection, true);
			itemIndex++;
		}

		addLine(endDiv()); // layout div
		addLine("<script>");
		writeJavaScriptAtEndOfSinglePaneLayoutPage();
		addLine("</script>");
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Writes two fixed slots, bc0 and bc1, with nothing highlighted and a dropdown arrow on each.
	 * A null collection shows a dashed placeholder.
	 */
	public String getHtmlForTwoPaneLayoutPage(BookCollection bc1, BookCollection bc2) {
		startHtml();
		writeHead();
		startBody("layout");
		addLine("<div id=\"layout\">");
		addLine(div("layout-title", getString("Layout_Two_Pane")));
		addLine(div("layout-subtitle layout-subtitle-first", "1"));
		writeHtmlForBookCollection(0, bc1, null, false);
		addLine(div("layout-subtitle", "2"));
		writeHtmlForBookCollection(1, bc2, null, false);
		addLine(endDiv()); // layout div
		addLine("<script>");
		writeJavaScriptAtEndOfMultipleLayoutPage();
		addLine("</script>");
		endBody();
		endHtml();
		return getHtml();
	}

	public String getHtmlForVerseByVerseLayoutPage(BookCollection bc1, BookCollection bc2, BookCollection bc3) {
		startHtml();
		writeHead();
		startBody("layout");
		addLine("<div id=\"layout\">");
		addLine(div("layout-title", getString("Layout_Interlinear")));
		addLine(div("layout-subtitle layout-subtitle-first", "1"));
		writeHtmlForBookCollection(0, bc1, null, false);
		addLine(div("layout-subtitle", "2"));
		writeHtmlForBookCollection(1, bc2, null, false);
		// The third slot (bc2) is written only when the library allows it; otherwise bc3 is
		// ignored.
		if (getLibrary().hasThirdVerseByVerseLayoutSelector()) {
			addLine(div("layout-subtitle", "3"));
			writeHtmlForBookCollection(2, bc3, null, false);
		}
		
		addLine(endDiv()); // layout div
		addLine("<script>");
		writeJavaScriptAtEndOfMultipleLayoutPage();
		addLine("</script>");
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Get the HTML for the book collection selector page.
	 */
	public String getHtmlForBookCollectionSelectorPage(List<BookCollection> bookCollections, BookCollection selectedBookCollection) {
		startHtml();
		writeHead();
		startBody("layout");
		addLine("<div id=\"layout\">");
		
		int itemIndex = 0;
		for (BookCollection bc : bookCollections) {
			writeHtmlForBookCollection(itemIndex, bc, selectedBookCollection, true);
			itemIndex++;
		}

		addLine(endDiv()); // layout div
		addLine("<script>");
		writeJavaScriptAtEndOfBookCollectionSelectorPage();
		addLine("</script>");
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Get the HTML for the information page of a book collection: its name, description and
	 * copyright statements. A null collection gives an empty page.
	 */
	public String getHtmlForInfoPage(BookCollection bc) {
		startHtml();
		writeHead();
		startBody("layout");
		addLine("<div id=\"layout\">");
		if (bc != null) {
			addLine(div("layout-item-name", formatText(getText(bc.getName()))));
			if (bc.hasDescription()) {
				addLine(div("layout-item-description", formatText(getText(bc.getDescription()))));
			}
			String[] copyrightNames = { Metadata.COPYRIGHT_TEXT, Metadata.COPYRIGHT_AUDIO, Metadata.COPYRIGHT_IMAGES };
			for (String name : copyrightNames) {
				String copyright = bc.getMetadata().getItemContent(name);
				if (StringUtils.isNotBlank(copyright)) {
					addLine(div("layout-item-description", copyright.replace("\n", "<br/>")));
				}
			}
		}
		addLine(endDiv()); // layout div
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Writes one item block with the id "bc" plus itemIndex. It holds an optional image, an
	 * optional dropdown arrow whose img id is "D-" plus itemIndex, and a text block with the name
	 * and description. The selected collection is matched by reference (==), so an equal but
	 * separate instance is not highlighted.
	 */
	private void writeHtmlForBookCollection(int itemIndex, BookCollection bc,
			BookCollection selectedBookCollection, boolean highlightSelected) {
		String blockStyle = "layout-item-block";
		if (bc == selectedBookCollection && highlightSelected) {
			blockStyle = blockStyle + " layout-item-selected";
		}
		addLine("<div class=\"" + blockStyle + "\" id=\"bc" + itemIndex + "\">");
		
		if (bc != null && bc.hasImage()) {
			String imageFilename = getFullImageFilename(bc.getImage().getFilename(), bc);
			String imgWidth = "15%";
			// Because imgWidth is fixed at 15%, the width style is always written.
			String style = StringUtils.isNotBlank(imgWidth) ? " style=\"width:" + imgWidth + ";\"" : "";
			addLine("<div class=\"layout-image-block\"" + style + ">");
			addLine("<img class=\"layout-image\" src=\"" + imageFilename + "\"/>");
			addLine(endDiv()); // layout-image-block div
		}
		
		if (!highlightSelected) {
			// In a right-to-left app the arrow sits on the left, otherwise on the right.
			addLine(startDiv(isAppRtl() ?
					"layout-dropdown-left" : "layout-dropdown-right"));
			String imgFilename = getDropdownImageFilename();
			String img = "<img id=\"D-" + itemIndex + "\" src=\"" + imgFilename + "\" />";
			addLine("<span>" + img + "</span>");
			addLine(endDiv()); // dropdown div;
		}

		addLine("<div class=\"layout-text-block\">");

		if (bc != null) {
			String name = getText(bc.getName());
			// The text direction comes from the name's own characters, not from the app direction.
			// The alignment chosen from the name is also used for the description, while the
			// description gets its own dir value. For example, a right-to-left name with a
			// left-to-right description gives a right-aligned description with dir="ltr".
			boolean isRtl = StringUtils.isRtl(name);
			String styleAttr = isRtl ? " style=\"text-align: right\"" : " style=\"text-align: left\"";
			String dirAttr = isRtl ? " dir=\"rtl\"" : " dir=\"ltr\"";
			addLine("<div class=\"layout-item-name\"" + styleAttr + dirAttr + ">" + formatText(name) + "</div>");
			if (bc.hasDescription()) {
				String description = getText(bc.getDescription());
				isRtl = StringUtils.isRtl(description);
				dirAttr = isRtl ? " dir=\"rtl\"" : " dir=\"ltr\"";
				addLine("<div class=\"layout-item-description\"" + styleAttr + dirAttr + ">" + formatText(description) + "</div>");
			}
		}
		else {
			// A null collection shows dashes and no description, but the block and its id are
			// still written so the indexes stay aligned.
			String name = "-------";
			addLine("<div class=\"layout-item-name\">" + formatText(name) + "</div>");
		}
		
		addLine(endDiv()); // layout-text-block div
		
		addLine("</div>"); // layout-item-block div
	}

	private boolean isAppRtl() {
		// Reads the runtime value "layout-direction". When it is missing, the default of 0 means
		// left-to-right.
		int dir = getLibrary().getConfig().getRuntimeValues().getInteger("layout-direction", 0);
		// A value of 1 means right-to-left.
		return (dir == 1);
	}

	private String getDropdownImageFilename() {
		String result;
		
		if (getLibrary().getAppConfig().isDarkColorTheme()) {
			result = "ic_arrow_drop_down_24_white.png";
		}
		else {
			result = "ic_arrow_drop_down_24_black.png";
		}
		
		return result;
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}
	
	/**
	 * Tries three sources in turn: the text for the current translation language, then
	 * Translations.DEFAULT, then the first text available. The result can still be blank if all of
	 * them are blank.
	 */
	private String getText(Translations translations) {
		String lang = getLibrary().getConfig().getTranslationMappings().getLanguage();
		String text = translations.getString(lang);
		if (StringUtils.isBlank(text)) {
			text = translations.getString(Translations.DEFAULT);
		}
		if (StringUtils.isBlank(text)) {
			text = translations.getFirstText();
		}
		return text;
	}
	
	/**
	 * Turns each '~' into mNbsp, so "New~Testament" becomes "New" + mNbsp + "Testament". In
	 * replaceAll, '~' has no special regex meaning.
	 */
	private String formatText(String text) {
		String result = text;
		if (result.contains("~")) {
			result = result.replaceAll("~", mNbsp);
		}
		return result;
	}
	
	/**
	 * With no callback, the bare name is returned. With a callback and a collection, it tries the
	 * prefixed full path first, then the plain full path, and falls back to the bare name if
	 * neither exists. With a null collection it returns the plain full path without checking that
	 * the file exists.
	 */
	private String getFullImageFilename(String imgFilename, BookCollection bc) {
		String filename = imgFilename;
		if (mCallback != null) {
			if (bc != null) {
				String imgPrefix = AppLibrary.getImageFilenamePrefix(bc, null);
				String withPrefix = getIllustrationFullPathAndFilename(imgPrefix + imgFilename);
				String withoutPrefix = getIllustrationFullPathAndFilename(imgFilename);
				if (mCallback.fileExists(withPrefix)) {
					filename = withPrefix;
				}
				else if (mCallback.fileExists(withoutPrefix)) {
					filename = withoutPrefix;
				}
			}
			else {
				filename = getIllustrationFullPathAndFilename(imgFilename);
			}
		}
		return filename;
	}

	private void writeHead() {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<title>Layout</title>");
		writeStyles();
		endHead();
		addLine("");
	}
	
	/**
	 * Write the styles to the HTML.
	 */
	private void writeStyles() {
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
	}

	/**
	 * Writes the font faces first, then one rule for each named non-interface style, then the
	 * #layout rule.
	 */
	private void writeCssElements() {
		Config config = mLibrary.getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);
		
		int fontSize = config.getLayoutFontSize();
		// A layout font size of zero or less leaves the body.layout size untouched.
		if (fontSize > 0) {
			Style bodyStyle = config.getStyles().getStyle("body.layout");
			bodyStyle.addOrModifyDeclaration("font-size", config.getLayoutFontSize() + "px");
		}
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		// HTML export gets multi-line CSS rules; any other export type gets single-line rules.
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);
		for (Style style : config.getStyles()) {
			// Skips user-interface styles and styles without a name.
			if (!StyleName.isUserInterfaceStyle(style.getName()) && StringUtils.isNotBlank(style.getName())) {
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
				addLine(cssRule);
			}
		}
		
		addLine("#layout {");
		// HTML export caps the list at 500px wide. Other exports turn off the WebKit tap
		// highlight; of the two declarations, the later 'transparent' one wins wherever it is
		// supported.
		if (getExportType() == ExportType.HTML) {
			addLine("    max-width: 500px;");
		}
		else {
			addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
			addLine("    -webkit-tap-highlight-color: transparent;");
		}
		addLine("}");
}
	
    /**
     * Set this before generating pages so that image paths can be resolved against files that
     * actually exist.
     */
    public void setCallback(LayoutDisplayCallback callback) {
		mCallback = callback;
	}

	/**
	 * On a click, the script walks up from the target to the first element that has an id.
	 * substring(2) strips "bc", leaving the index. The clicked block gets the selected class and
	 * every other block loses it, then the page navigates to 'I-' plus the index. The string index
	 * is compared to the number i with loose ==, so "2" == 2 holds.
	 */
	private void writeJavaScriptAtEndOfSinglePaneLayoutPage() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    index = target.id.substring(2);");
		addLine("    els = document.getElementsByClassName('layout-item-block');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        isSelected = (i == index);");
		addLine("        changeItem(i, isSelected);");
		addLine("    }");
		addLine("    window.location.href = 'I-' + index;");
		addLine("}");
		addLine("");
		addLine("function changeItem(index, value) {");
		addLine("    var el = document.getElementById('bc' + index)");
		addLine("    if (value) {");
		addLine("        el.className = 'layout-item-block layout-item-selected';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.className = 'layout-item-block';");
		addLine("    }");
		addLine("}");
		addLine("");
		addOnClickListeners();
	}

	/**
	 * Nothing is highlighted on these pages. A click on the arrow image "D-1" also gives index 1,
	 * because "D-" and "bc" are both two characters long.
	 */
	private void writeJavaScriptAtEndOfMultipleLayoutPage() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    index = target.id.substring(2);");
		addLine("    window.location.href = 'I-' + index;");
		addLine("}");
		addLine("");
		addOnClickListeners();
	}
	
	private void writeJavaScriptAtEndOfBookCollectionSelectorPage() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    index = target.id.substring(2);");
		addLine("    els = document.getElementsByClassName('layout-item-block');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        isSelected = (i == index);");
		addLine("        changeItem(i, isSelected);");
		addLine("    }");
		// Unlike the single-pane page, navigation here waits 100 ms after the highlight changes.
		addLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
		addLine("}");
		addLine("");
		addLine("function onItemSelected(index) {");
		addLine("    window.location.href = 'I-' + index;");
		addLine("}");
		addLine("");
		addLine("function changeItem(index, value) {");
		addLine("    var el = document.getElementById('bc' + index)");
		addLine("    if (value) {");
		addLine("        el.className = 'layout-item-block layout-item-selected';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.className = 'layout-item-block';");
		addLine("    }");
		addLine("}");
		addLine("");
		addOnClickListeners();
	}
	
	/**
	 * Attaches the click handler to every div whose class contains 'layout-item-block', which also
	 * matches selected blocks. The script is written after the blocks inside the body, so those
	 * divs already exist when it runs.
	 */
	private void addOnClickListeners() {
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		addLine("    if (els[i].className.indexOf('layout-item-block') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
		addLine("");
	}
	
    //*****************************************************************************************************
    //* Inner classes, interfaces, enums, etc.
    //*****************************************************************************************************

	public interface LayoutDisplayCallback {
		/**
		 * Called only by getFullImageFilename, to pick between the prefixed and the plain image
		 * path.
		 */
		boolean fileExists(String filename);
	}
}
