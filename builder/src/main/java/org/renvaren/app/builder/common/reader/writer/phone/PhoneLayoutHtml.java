package org.renvaren.app.builder.common.reader.writer.phone;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * This class builds the phone preview layout screen HTML used to choose and
 * arrange the book collections in an Android app. It uses the layout HTML from
 * {@link LayoutDisplayWriter} with dialogs for choosing book collections, and
 * wraps it in the simulated phone frame, adding tabs across the top of the
 * screen for choosing among the single pane, two pane, and verse by verse modes
 * and a done button in the title bar which is enabled only when changes have
 * been made. Tapping an item shows a dialog with the book collections to choose
 * from.
 */
public class PhoneLayoutHtml {
	public static final String LINK_PREFIX = "LAYOUT-";
	public static final String LINK_BACK = LINK_PREFIX + "BACK";
	public static final String LINK_DONE = LINK_PREFIX + "DONE";
	public static final String LINK_TAB_PREFIX = LINK_PREFIX + "TAB-";
	public static final String LINK_ITEM_PREFIX = LINK_PREFIX + "ITEM-";
	public static final String LINK_PICK_PREFIX = LINK_PREFIX + "PICK-";
	public static final String LINK_CANCEL = LINK_PREFIX + "CANCEL";
	public static final String LINK_YES = LINK_PREFIX + "YES";
	public static final String LINK_NO = LINK_PREFIX + "NO";

	private static final String ICON_RESOURCE_DIR = "/res/images/";
	private static final int TAB_HEIGHT = 48;
	private static final int TAB_INDICATOR_HEIGHT = 4;
	private static final int TAB_ICON_SIZE = 24;
	private static final int ADD_BIBLE_MARGIN = 30;
	private static final int ADD_BIBLE_TOP_MARGIN = 8;
	private static final int ADD_BIBLE_RADIUS = 12;
	private static final String[] PAGE_ICONS = { "ic_arrow_drop_down_24_black.png", "ic_arrow_drop_down_24_white.png",
			"ic_dots_vertical_24_black.png", "ic_dots_vertical_24_white.png" };
	// The selector dialog: 95% x 70%, 16px inset, 6px list margin, and 12px/6px
	// close button padding.
	private static final String SELECTOR_WIDTH = "95%";
	private static final String SELECTOR_HEIGHT = "70%";
	private static final int DIALOG_INSET = 16;
	private static final int SELECTOR_LIST_MARGIN = 6;
	private static final int SELECTOR_BUTTON_PADDING_V = 12;
	private static final int SELECTOR_BUTTON_PADDING_H = 6;
	private static final String MESSAGE_WIDTH = "90%";
	// The dialogs sit above the tabs indicator.
	private static final int DIALOG_Z_INDEX = 5000;
	private static final String ICON_DONE = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
			+ "<path d=\"M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2z\"/></svg>";
	private static final double DONE_DISABLED_OPACITY = 0.3764705882352941;

	public enum Dialog {
		NONE, SELECTOR, APPLY_CHANGES
	};

	private final AppLibrary mLibrary;
	private final List<LayoutMode> mTabModes;
	private int mTabIndex = 0;
	private BookCollection[] mSelected = new BookCollection[3];
	private boolean mHasChanges = false;
	private Dialog mDialog = Dialog.NONE;
	private List<BookCollection> mSelectorCollections = new ArrayList<>();
	private BookCollection mSelectorSelected = null;
	private Predicate<String> mImageExists = filename -> false;

	/**
	 * Constructor
	 * 
	 * @param library  application library
	 * @param tabModes layout modes available as tabs
	 */
	public PhoneLayoutHtml(AppLibrary library, List<LayoutMode> tabModes) {
		mLibrary = library;
		mTabModes = tabModes;
	}

	/**
	 * Sets the tab that is selected.
	 * 
	 * @param tabIndex tab index
	 */
	public void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	/**
	 * Sets the selected book collections (in reader layout item order).
	 * 
	 * @param selected selected book collections
	 */
	public void setSelectedBookCollections(BookCollection[] selected) {
		mSelected = selected;
	}

	/**
	 * Sets whether changes have been made which enables the done button.
	 * 
	 * @param hasChanges true if changes have been made
	 */
	public void setHasChanges(boolean hasChanges) {
		mHasChanges = hasChanges;
	}

	/**
	 * Sets which dialog is shown.
	 * 
	 * @param dialog dialog
	 */
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	/**
	 * Sets the book collections and selection for the selector dialog.
	 * 
	 * @param bookCollections book collections
	 * @param selected        selected book collection
	 */
	public void setSelector(List<BookCollection> bookCollections, BookCollection selected) {
		mSelectorCollections = bookCollections;
		mSelectorSelected = selected;
	}

	/**
	 * Sets the callback used to check whether images exist.
	 * 
	 * @param imageExists image exists callback
	 */
	public void setImageExists(Predicate<String> imageExists) {
		mImageExists = imageExists;
	}

	/**
	 * Gets the title for the layout screen
	 * 
	 * @return title
	 */
	public String getTitle() {
		return getAppString("Layout_Screen_Title", "Select Language & Layout");
	}

	private Config getConfig() {
		return mLibrary.getConfig();
	}

	private LayoutMode getLayoutMode() {
		// An index outside the tab list falls back to single pane rather than failing.
		return (mTabIndex < 0 || mTabIndex >= mTabModes.size()) ? LayoutMode.SINGLE_PANE : mTabModes.get(mTabIndex);
	}

	/**
	 * Builds the complete phone preview layout HTML.
	 * 
	 * @param fontDir          directory containing fonts
	 * @param contentMaxWidth  maximum width of the content panel
	 * @param screenHeight     height available to the phone screen
	 * @return phone preview HTML
	 */
	public String getHtml(String fontDir, int contentMaxWidth, int screenHeight) {
		LayoutDisplayWriter writer = createWriter(fontDir);
		String html;
		switch (getLayoutMode()) {
		case TWO_PANE:
			// Two pane reads the first two entries of the selected array and verse by verse reads
			// three, so the array must hold at least as many entries as the current mode uses.
			html = writer.getHtmlForTwoPaneLayoutPage(mSelected[0], mSelected[1]);
			break;
		case VERSE_BY_VERSE:
			html = writer.getHtmlForVerseByVerseLayoutPage(mSelected[0], mSelected[1], mSelected[2]);
			break;
		default:
			html = writer.getHtmlForSinglePaneLayoutPage(mSelected[0]);
			break;
		}
		// Insert the dialogs and script before the end of the body.
		String dialogHtml = "";
		if (mDialog == Dialog.SELECTOR) {
			// A second writer builds the selector page. Only its body content is kept, and it is
			// placed inside the layout page.
			String selectorHtml = createWriter(fontDir).getHtmlForBookCollectionSelectorPage(mSelectorCollections,
					mSelectorSelected);
			dialogHtml = getSelectorDialogHtml(selectorHtml);
		} else if (mDialog == Dialog.APPLY_CHANGES) {
			dialogHtml = getApplyChangesDialogHtml();
		}
		// The dialogs and script go before the last closing body tag; when the writer's HTML has
		// no such tag, neither is inserted, so no item taps are reported and no dialog appears.
		int bodyEnd = html.lastIndexOf("</body>");
		if (bodyEnd >= 0) {
			html = html.substring(0, bodyEnd) + dialogHtml + getScript() + html.substring(bodyEnd);
		}
		// Embed the Android drawable images used by the layout HTML.
		for (String icon : PAGE_ICONS) {
			html = html.replace("src=\"" + icon + "\"", "src=\"" + getIconDataUri(icon) + "\"");
		}
		PhonePreviewHtml phone = PhonePreviewHtml.forApp(getConfig());
		// While nothing has changed, the done action runs "void 0", which does nothing, so the
		// button is inert as well as ghosted.
		String doneScript = mHasChanges ? getAppLinkScript(LINK_DONE) : "void 0";
		phone.addAction(ICON_DONE, getAppString("Button_OK", "OK"), doneScript);
		// The tab bar is shown only when there are at least two modes to choose between.
		if (mTabModes.size() > 1) {
			phone.setScreenHeaderHtml(getTabsHtml());
		}
		if (isAddBibleButtonShown()) {
			phone.setBottomBar(getAddBibleButtonHtml(), getAddBibleButtonCss());
		}
		String background = PhonePreviewHtml.getColor(getConfig(), "ui.dialog", "background-color", "#FFFFFF");
		return phone.insertIntoHtml(html, getTitle(), LINK_BACK, contentMaxWidth, screenHeight, background, getCss());
	}

	private LayoutDisplayWriter createWriter(String fontDir) {
		LayoutDisplayWriter writer = new LayoutDisplayWriter(mLibrary, ExportType.HTML);
		writer.setFontDir(fontDir);
		// The existence check is looked up each time it is called, so a callback set after this
		// writer is created is still the one used.
		writer.setCallback(filename -> mImageExists.test(filename));
		return writer;
	}

	private String getCss() {
		String tabsBackground = PhonePreviewHtml.getColor(getConfig(), "ui.layouts.tabs", "background-color", "#C0C0C0");
		String indicator = PhonePreviewHtml.getColor(getConfig(), "ui.layouts.tabs", "color", "#000000");
		String dialogBackground = PhonePreviewHtml.getColor(getConfig(), "body.layout", "background-color", "#FFFFFF");
		// The message background falls back to the layout dialog background when the message style
		// has no color.
		String messageBackground = PhonePreviewHtml.getColor(getConfig(), "body.message", "background-color",
				dialogBackground);
		StringBuilder sb = new StringBuilder();
		// Prevent the tab and item text from being selected by drags.
		sb.append("body, body * { -webkit-user-select: none; user-select: none; }\n");
		// Let the layout content use all available width.
		sb.append("#layout { max-width: none; }\n");
		// The entire item is tappable.
		sb.append(".layout-item-block { cursor: pointer; }\n");
		// The done button is ghosted until changes are made.
		if (!mHasChanges) {
			// With two decimals the ghosted opacity is written as 0.38. String.format uses the
			// default locale, so its decimal separator can differ from a period.
			sb.append(".app-bar-action { opacity: ").append(String.format("%.2f", DONE_DISABLED_OPACITY))
					.append("; cursor: default; }\n");
		}
		// The layout tabs across the screen.
		sb.append(".layout-tabs { display: flex; height: ").append(TAB_HEIGHT).append("px; background: ")
				.append(tabsBackground).append("; }\n");
		sb.append(".layout-tab { flex: 1 1 0; position: relative; display: flex; align-items: center; ")
				.append("justify-content: center; cursor: pointer; }\n");
		sb.append(".layout-tab-indicator { position: absolute; left: 0; right: 0; bottom: 0; height: ")
				.append(TAB_INDICATOR_HEIGHT).append("px; background: ").append(indicator).append("; }\n");
		sb.append(".layout-tab img { width: ").append(TAB_ICON_SIZE).append("px; height: ").append(TAB_ICON_SIZE)
				.append("px; }\n");
		// Dialog backdrops cover the phone screen.
		sb.append(".layout-scrim { position: absolute; left: 0; top: 0; right: 0; bottom: 0; z-index: ")
				.append(DIALOG_Z_INDEX)
				.append("; background: rgba(0,0,0,0.6); display: flex; align-items: center; justify-content: center; }\n");
		// The selector is inset on both sides, so 95% and 16px give "calc(95% - 32px)" for the
		// width; the height is worked out the same way.
		sb.append(".layout-selector { width: calc(").append(SELECTOR_WIDTH).append(" - ").append(2 * DIALOG_INSET)
				.append("px); height: calc(").append(SELECTOR_HEIGHT).append(" - ").append(2 * DIALOG_INSET)
				.append("px); display: flex; flex-direction: column; background: ").append(dialogBackground)
				.append("; border-radius: 2px; box-shadow: 0 8px 24px rgba(0,0,0,0.4); }\n");
		// A min-height of 0 lets the list shrink and scroll inside the column layout instead of
		// pushing the close button out of the dialog.
		sb.append(".layout-selector-list { flex: 1 1 auto; min-height: 0; overflow-y: auto; margin: ")
				.append(SELECTOR_LIST_MARGIN).append("px; }\n");
		Style buttonStyle = getConfig().getCopyOfStyleWithInterfaceFont("ui.dialog.button");
		sb.append(".layout-selector-close { flex: 0 0 auto; text-align: center; cursor: pointer; padding: ")
				.append(SELECTOR_BUTTON_PADDING_V).append("px ").append(SELECTOR_BUTTON_PADDING_H).append("px; ")
				.append(PhonePreviewHtml.getFontCss(getConfig(), buttonStyle)).append(" color: ")
				.append(PhonePreviewHtml.getColor(getConfig(), "body", "color", "#000000")).append("; }\n");
		sb.append(".layout-selector-close:active { background: rgba(0,0,0,0.1); }\n");
		sb.append(".layout-message { width: ").append(MESSAGE_WIDTH)
				.append("; position: relative; padding-bottom: 52px; ").append("background: ").append(messageBackground)
				.append("; border-radius: 2px; box-shadow: 0 8px 24px rgba(0,0,0,0.4); ").append(getInterfaceFontCss())
				.append(" }\n");
		sb.append(".layout-message div.message-header { height: 20px; }\n");
		sb.append(".layout-message div.message-buttons { text-align: right; padding: 8px; }\n");
		sb.append(".layout-message button.message-button { cursor: pointer; font-family: inherit; }\n");
		// The message fonts are defined in the config styles.
		for (String styleName : new String[] { "div.message-title", "div.message-text", "div.message-footer",
				"button.message-button" }) {
			Style style = getConfig().getStyles().getStyle(styleName);
			if (style != null) {
				sb.append(".layout-message ")
						.append(style.getCssRule(getConfig().getColorDefs(), getConfig().getCurrentColorTheme(),
								CssRuleStyle.SINGLE_LINE, new StringBuilder()))
						.append("\n");
			}
		}
		return sb.toString();
	}

	private String getInterfaceFontCss() {
		Style style = getConfig().getCopyOfStyleWithInterfaceFont("body.message");
		String family = (style != null) ? style.getPropertyValue("font-family") : "";
		// Single quotes are removed from the family name so it cannot break out of the quoted CSS
		// value. A blank family yields no declaration at all.
		return StringUtils.isNotBlank(family) ? "font-family: '" + family.replace("'", "") + "', sans-serif;" : "";
	}

	/**
	 * Builds the HTML for the layout tab selector.
	 * 
	 * @return tab selector HTML
	 */
	private String getTabsHtml() {
		boolean isDark = getConfig().isDarkColorTheme();
		StringBuilder sb = new StringBuilder("<div class=\"layout-tabs\">");
		for (int i = 0; i < mTabModes.size(); i++) {
			String icon;
			switch (mTabModes.get(i)) {
			case TWO_PANE:
				icon = "ic_layout_two_pane";
				break;
			case VERSE_BY_VERSE:
				icon = "ic_layout_interlinear";
				break;
			default:
				icon = "ic_layout_single_pane";
				break;
			}
			// In a dark theme the white variant of the icon is used.
			String uri = getIconDataUri(icon + (isDark ? "_white" : "") + ".png");
			// The selected tab gets the "selected" class and the indicator bar. Each tab reports
			// its own index through LINK_TAB_PREFIX.
			sb.append("<div class=\"layout-tab").append(i == mTabIndex ? " selected" : "").append("\" onclick=\"")
					.append(getAppLinkScript(LINK_TAB_PREFIX + i)).append("\"><img src=\"").append(uri)
					.append("\" alt=\"\"/>")
					.append(i == mTabIndex ? "<div class=\"layout-tab-indicator\"></div>" : "").append("</div>");
		}
		sb.append("</div>");
		return sb.toString();
	}

	private boolean isAddBibleButtonShown() {
		// The Add Bible bar needs both an app key and the in-app add setting.
		return mLibrary.getYouVersionConfig().hasAppKey() && mLibrary.getYouVersionConfig().isAddBiblesInAppEnabled();
	}

	/**
	 * Builds the layout screen's bottom bar Add Bible button.
	 * 
	 * @return add Bible button HTML
	 */
	private String getAddBibleButtonHtml() {
		String text = getAppString("YouVersion_Add_Bible_Button", "Add Bible...");
		return "<div class=\"layout-add-bible-bar\"><div class=\"layout-add-bible\" onclick=\""
				+ "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); }"
				+ "\">" + encodeForHtml(text) + "</div></div>";
	}

	/**
	 * Builds the CSS for the layout screen's Add Bible button.
	 * 
	 * @return add Bible button CSS
	 */
	private String getAddBibleButtonCss() {
		String background = PhonePreviewHtml.getColor(getConfig(), "ui.dialog", "background-color", "#FFFFFF");
		String buttonColor = PhonePreviewHtml.getColor(getConfig(), "ui.layout-button", "background-color", "#DDDDDD");
		Style style = getConfig().getCopyOfStyleWithInterfaceFont("ui.layout-button");
		return ".layout-add-bible { margin: " + ADD_BIBLE_TOP_MARGIN + "px " + ADD_BIBLE_MARGIN + "px "
				+ ADD_BIBLE_MARGIN
				+ "px; min-height: 48px; padding: 4px 16px; box-sizing: border-box; display: flex; align-items: center; justify-content: center; text-align: center; cursor: pointer; border-radius: "
				+ ADD_BIBLE_RADIUS + "px; background: " + buttonColor + "; "
				+ PhonePreviewHtml.getFontCss(getConfig(), style) + " }\n"
				+ ".layout-add-bible-bar { flex: 0 0 auto; overflow: hidden; background: " + background
				+ "; border-radius: 0 0 14px 14px; }\n";
	}

	private String getSelectorDialogHtml(String selectorHtml) {
		String content = getBodyContent(selectorHtml);
		// Remove the selector page's own scripts; the layout script handles the dialog.
		content = content.replaceAll("(?s)<script>.*?</script>", "");
		String close = getAppString("Button_Close", "Close");
		return "<div class=\"layout-scrim\" id=\"layout-dialog-scrim\"><div class=\"layout-selector\" id=\"layout-selector\">"
				+ "<div class=\"layout-selector-list\">" + content + "</div>" + "<div class=\"layout-selector-close\" onclick=\""
				+ getAppLinkScript(LINK_CANCEL) + "\">" + encodeForHtml(close) + "</div>" + "</div></div>\n";
	}

	private String getApplyChangesDialogHtml() {
		String title = getTitle();
		String message = getAppString("Layout_Apply_Changes", "Apply changes?");
		String no = getAppString("Button_No", "No");
		String yes = getAppString("Button_Yes", "Yes");
		return "<div class=\"layout-scrim\" id=\"layout-dialog-scrim\"><div class=\"layout-message\" id=\"layout-message\">"
				+ "<div class=\"message-header\"></div>" + "<div class=\"message-title\">" + encodeForHtml(title) + "</div>"
				+ "<div class=\"message-text\">" + encodeForHtml(message) + "</div>" + "<div class=\"message-footer\">"
				+ "<div class=\"message-buttons\">" + "<button type=\"button\" class=\"message-button\" onclick=\""
				+ getAppLinkScript(LINK_NO) + "\">" + encodeForHtml(no) + "</button>"
				+ "<button type=\"button\" class=\"message-button\" onclick=\"" + getAppLinkScript(LINK_YES) + "\">"
				+ encodeForHtml(yes) + "</button>" + "</div></div></div></div>\n";
	}

	private String getScript() {
		// Tapping an item opens the selector dialog; tapping an option chooses the
		// book collection after a short delay.
		return "<script>\n"
				// Move the dialog backdrop onto the body so that it lies over the entire
				// phone screen including the tabs.
				+ "(function() {\n"
				+ "  var scrim = document.getElementById('layout-dialog-scrim');\n"
				+ "  if (scrim && (scrim.parentNode !== document.body)) { document.body.appendChild(scrim); }\n"
				+ "})();\n"
				+ "function layoutAppLink(link) {\n"
				+ "  if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(link); }\n"
				+ "}\n"
				+ "document.addEventListener('click', function(e) {\n"
				+ "  var target = e.target;\n"
				+ "  if (!target || !target.closest) { return; }\n"
				+ "  var item = target.closest('.layout-item-block');\n"
				+ "  var selector = target.closest('#layout-selector');\n"
				+ "  var message = target.closest('#layout-message');\n"
				+ "  if (item && item.id) {\n"
				+ "    e.preventDefault();\n"
				+ "    e.stopPropagation();\n"
				+ "    var index = item.id.substring(2);\n"
				// Highlight the tapped option so that the user can see what was chosen.
				+ "    if (selector) {\n"
				+ "      var items = selector.querySelectorAll('.layout-item-block');\n"
				+ "      for (var i = 0; i < items.length; i++) {\n"
				+ "        items[i].className = (items[i] === item) ? 'layout-item-block layout-item-selected' : 'layout-item-block';\n"
				+ "      }\n"
				+ "      window.setTimeout(function() { layoutAppLink('" + LINK_PICK_PREFIX + "' + index); }, 100);\n"
				+ "    }\n"
				+ "    else if (!document.getElementById('layout-dialog-scrim')) {\n"
				+ "      layoutAppLink('" + LINK_ITEM_PREFIX + "' + index);\n"
				+ "    }\n"
				+ "  }\n"
				// Tapping the backdrop outside of a dialog cancels the dialog.
				+ "  else if (document.getElementById('layout-dialog-scrim') && !selector && !message &&\n"
				+ "           target.closest('#layout-dialog-scrim')) {\n"
				+ "    e.preventDefault();\n"
				+ "    e.stopPropagation();\n"
				+ "    layoutAppLink('" + LINK_CANCEL + "');\n"
				+ "  }\n"
				+ "}, true);\n"
				+ "</script>\n";
	}

	/**
	 * Returns the text between the opening body tag's '>' and the last closing body tag. When
	 * either tag is missing or they are out of order, it returns an empty string.
	 */
	private static String getBodyContent(String html) {
		String result = "";
		int bodyStart = html.indexOf("<body");
		int bodyTagEnd = (bodyStart >= 0) ? html.indexOf('>', bodyStart) : -1;
		int bodyEnd = html.lastIndexOf("</body>");
		if (bodyTagEnd >= 0 && bodyEnd > bodyTagEnd) {
			result = html.substring(bodyTagEnd + 1, bodyEnd);
		}
		return result;
	}

	/**
	 * Returns an empty string when the resource is absent or cannot be read, and never throws.
	 * Read errors are only printed.
	 */
	static String getIconDataUri(String filename) {
		String result = "";
		try (InputStream input = PhoneLayoutHtml.class.getResourceAsStream(ICON_RESOURCE_DIR + filename)) {
			if (input != null) {
				result = "data:image/png;base64," + Base64.getEncoder().encodeToString(input.readAllBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The link is put inside single quotes inside a double-quoted attribute, so a link must
	 * contain neither quote character. The call does nothing outside the viewer.
	 */
	private static String getAppLinkScript(String link) {
		return "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + link + "'); }";
	}

	/**
	 * A blank or missing translation falls back to the given default text.
	 */
	private String getAppString(String id, String defaultText) {
		String text = getConfig().getTranslationMappings().getTranslatedString(id);
		return StringUtils.isNotBlank(text) ? text : defaultText;
	}

	/**
	 * Null gives an empty string. "&" is replaced first so the entities added afterwards are not
	 * escaped again. Quotes are left as they are, so the result is meant for element text and not
	 * for attribute values.
	 */
	private static String encodeForHtml(String text) {
		return StringUtils.nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
