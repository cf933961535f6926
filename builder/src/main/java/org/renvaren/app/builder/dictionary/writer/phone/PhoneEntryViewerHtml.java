/*
 * Adds a title bar to the HTML of a phone preview for a dictionary entry or an index item. The bar
 * has previous and next arrows and, for entries, an optional comment action. Both public paths
 * work out the title, the item's position and the item count, then pass them to insertIntoHtml.
 * That method builds the arrows, actions and CSS and hands them to PhonePreviewHtml. Arrow images
 * are read from classpath resources and embedded as base64 data URIs on each call. Every generated
 * link calls window.appBuilderViewer.onAppLink only when that object exists.
 */
package org.renvaren.app.builder.dictionary.writer.phone;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Inject tap-driven preview navigation into HTML generated for dictionary phone preview.
 */
public class PhoneEntryViewerHtml {
	private static final int ARROW_WIDTH = 25;
	private static final int ARROW_IMAGE_SIZE = 21;
	private static final String LEFT_ARROW_RESOURCE = "/res/images/viewer_left_arrow.png";
	private static final String RIGHT_ARROW_RESOURCE = "/res/images/viewer_right_arrow.png";

	private PhoneEntryViewerHtml() {
	}

	/**
	 * With no preview list, position and count come from the main entries. With no prefixes,
	 * arrows are plain spans, and a comment action, if one is allowed, gets the fixed no-preview
	 * link.
	 */
	public static String insertEntryIntoHtml(String html, Lexicon lexicon, Entry currentEntry, int contentMaxWidth,
		int screenHeight) {
		return insertEntryIntoHtml(html, lexicon, currentEntry, null, contentMaxWidth, screenHeight, null, null);
	}

	public static String insertEntryIntoHtml(String html, Lexicon lexicon, Entry currentEntry,
		List<Entry> previewEntries, int contentMaxWidth, int screenHeight, String backActionScript,
		String previousEntryActionPrefix) {
		return insertEntryIntoHtml(html, lexicon, currentEntry, previewEntries, contentMaxWidth, screenHeight,
			backActionScript, previousEntryActionPrefix, null);
	}

	public static String insertEntryIntoHtml(String html, Lexicon lexicon, Entry currentEntry,
		List<Entry> previewEntries, int contentMaxWidth, int screenHeight, String backActionScript,
		String previousEntryActionPrefix, String commentEntryActionPrefix) {
		WritingSystem wsMain = lexicon.getMainWritingSystem();
		String headword = currentEntry.getName(wsMain);
		// Falls back to the entry's default name when it has no name in the main writing system.
		if (StringUtils.isBlank(headword))
			headword = currentEntry.getName();
		// Escapes the headword before the homonym markup is added, so the sub or sup tag stays
		// real HTML.
		String titleHtml = encodeForHtml(headword);
		if (currentEntry.hasHomonymIndex()) {
			// Only the SUPERSCRIPT setting gives sup. Every other value, including the default,
			// gives sub.
			String homonymTag = lexicon.getConfig().getHomonymNumberFormat() == SubscriptSuperscript.SUPERSCRIPT
				? "sup"
				: "sub";
			titleHtml += "<" + homonymTag + " style=\"font-size: 60%;\">" + currentEntry.getHomonymIndex() + "</"
				+ homonymTag + ">";
		}
		List<Entry> entryPreviewList = previewEntries != null ? previewEntries : lexicon.getMainEntries();
		// An entry missing from the list gives position -1, which hides both arrows.
		int entryPreviewPosition = entryPreviewList.indexOf(currentEntry);
		String commentScript = null;
		// Commenting is offered only for entries among the main entries, even when a separate
		// preview list is used.
		if (PhoneContributionFormHtml.canCommentOnEntry(lexicon) && lexicon.getMainEntries().contains(currentEntry)) {
			// The link is the prefix with the entry index appended, for example prefix plus 7 for
			// index 7.
			String commentLink = StringUtils.isNotBlank(commentEntryActionPrefix)
				? commentEntryActionPrefix + currentEntry.getEntryIndex()
				: "APP-BUILDER-NO-PREVIEW";
			commentScript = "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + commentLink
				+ "'); }";
		}
		return insertIntoHtml(html, lexicon, titleHtml, "ui.viewer-title-" + wsMain.getCode(), wsMain,
			entryPreviewPosition, entryPreviewList.size(), contentMaxWidth, screenHeight, backActionScript,
			previousEntryActionPrefix, commentScript);
	}

	public static String insertIndexItemIntoHtml(String html, Lexicon lexicon, Index index, IndexItem indexItem,
		int contentMaxWidth, int screenHeight, String backActionScript, String previousItemActionPrefix) {
		WritingSystem ws = index.getWritingSystem();
		// An index with no writing system gets the bare style prefix and no RTL handling.
		String styleName = "ui.viewer-title-" + (ws != null ? ws.getCode() : "");
		int indexItemPosition = index.getItems().indexOf(indexItem);
		return insertIntoHtml(html, lexicon, encodeForHtml(indexItem.getName()), styleName, ws, indexItemPosition,
			index.size(), contentMaxWidth, screenHeight, backActionScript, previousItemActionPrefix, null);
	}

	private static String insertIntoHtml(String html, Lexicon lexicon, String titleHtml, String titleStyleName,
		WritingSystem ws, int itemPosition, int itemCount, int contentMaxWidth, int screenHeight,
		String backActionScript, String previousActionPrefix, String commentScript) {
		String outputHtml = html;
		// A width of zero or less leaves the HTML unchanged.
		if (contentMaxWidth > 0) {
			Config config = lexicon.getConfig();
			boolean isRtl = ws != null && ws.getTextDirection().isRTL();
			// In RTL the on-screen order is mirrored. With 5 items, position 0 is shown at slot 4,
			// so only the left arrow appears.
			int itemDisplayPosition = isRtl ? itemCount - itemPosition - 1 : itemPosition;
			// Arrows need more than one item and a known position.
			boolean showLeftArrow = itemCount > 1 && itemPosition >= 0 && itemDisplayPosition > 0;
			boolean showRightArrow = itemCount > 1 && itemPosition >= 0
				&& itemDisplayPosition < itemCount - 1;
			String leftPreviousActionPrefix = null;
			String rightPreviousActionPrefix = null;
			if (StringUtils.isNotBlank(previousActionPrefix)) {
				// In RTL the left arrow leads to the next item. Position 2 in LTR gives left 1 and
				// right 3, while in RTL it gives left 3 and right 1. These targets can fall
				// outside the list, so they are passed on only when the matching arrow is shown.
				leftPreviousActionPrefix = previousActionPrefix + (isRtl ? itemPosition + 1 : itemPosition - 1);
				rightPreviousActionPrefix = previousActionPrefix + (isRtl ? itemPosition - 1 : itemPosition + 1);
			}
			PhonePreviewHtml phoneHtml = PhonePreviewHtml.forApp(config);
			if (commentScript != null) {
				String commentIconHtml = "<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\">"
					+ "<path d=\"M240,560L720,560L720,480L240,480L240,560ZM240,440L720,440L720,360L240,360L240,440ZM240,320L720,320L720,240L240,240L240,320ZM880,880L720,720L160,720Q127,720 103.5,696.5Q80,673 80,640L80,160Q80,127 103.5,103.5Q127,80 160,80L800,80Q833,80 856.5,103.5Q880,127 880,160L880,880Z\"/>"
					+ "</svg>";
				phoneHtml.addAction(commentIconHtml, PhoneContributionFormHtml.getTitle(lexicon, true), commentScript);
			}
			phoneHtml.setScreenHeaderHtml(getTitleBarHtml(titleHtml,
				showLeftArrow ? leftPreviousActionPrefix : null, showLeftArrow, showRightArrow ? rightPreviousActionPrefix : null, showRightArrow));
			String backgroundColor = config.getViewerBackgroundColor();
			// White is used when the viewer background style has no colour.
			if (StringUtils.isBlank(backgroundColor))
				backgroundColor = "#FFFFFF";
			// The original html is passed, and the header, action and CSS set above are added by
			// PhonePreviewHtml.
			outputHtml = phoneHtml.insertIntoHtml(html, lexicon.getAppName(), backActionScript, contentMaxWidth,
				screenHeight, backgroundColor, getTitleBarCss(config, titleStyleName));
		}
		return outputHtml;
	}

	private static String getTitleBarHtml(String titleHtml, String leftPreviousActionPrefix, boolean showLeftArrow,
		String rightPreviousActionPrefix, boolean showRightArrow) {
		String html = "<div class=\"viewer-title-bar\">";
		// A hidden arrow is left out entirely, so the title span takes the freed width.
		if (showLeftArrow)
			html += getArrowHtml(LEFT_ARROW_RESOURCE, leftPreviousActionPrefix);
		html += "<span class=\"viewer-title\">" + titleHtml + "</span>";
		if (showRightArrow)
			html += getArrowHtml(RIGHT_ARROW_RESOURCE, rightPreviousActionPrefix);
		html += "</div>";
		return html;
	}

	private static String getArrowHtml(String resourcePath, String previousActionPrefix) {
		String imageUrl = getImageDataUri(resourcePath);
		String imageHtml = imageUrl.isEmpty() ? "" : "<img src=\"" + imageUrl + "\" alt=\"\">";
		String arrowHtml;
		// Without an action prefix the arrow is only decoration, with no link. Returning false
		// from the click stops the "#" href from navigating.
		if (StringUtils.isNotBlank(previousActionPrefix)) {
			String onclick = "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('"
				+ previousActionPrefix + "'); } return false;";
			arrowHtml = "<a class=\"viewer-title-arrow\" href=\"#\" onclick=\"" + onclick + "\">" + imageHtml + "</a>";
		} else {
			arrowHtml = "<span class=\"viewer-title-arrow\">" + imageHtml + "</span>";
		}
		return arrowHtml;
	}

	private static String getTitleBarCss(Config config, String textStyleName) {
		// Background and text colour come from the title style of the writing system. Text colour
		// falls back to the theme's default text colour and then to black, and the background to a
		// fixed colour.
		String backgroundColor = config.getStylePropertyColorValue(textStyleName, "background-color");
		String textColor = config.getStylePropertyColorValue(textStyleName, "color");
		if (StringUtils.isBlank(textColor))
			textColor = config.getDefaultTextColor();
		Style textStyle = config.getStyles().getStyle(textStyleName);
		String fontCss = textStyle != null ? PhonePreviewHtml.getFontCss(config, textStyle) : "";
		StringBuilder sb = new StringBuilder();
		// The direction: ltr rule keeps the left arrow on the left even for RTL text, which is why
		// RTL order is mirrored in code instead.
		addLine(sb, ".viewer-title-bar { display: flex; align-items: stretch; direction: ltr; background: "
			+ (StringUtils.isNotBlank(backgroundColor) ? backgroundColor : "#E0E8F8") + "; }");
		addLine(sb, ".viewer-title-arrow { display: flex; flex: 0 0 auto; align-items: center; justify-content: center; width: "
			+ ARROW_WIDTH + "px; }");
		addLine(sb, "a.viewer-title-arrow { cursor: pointer; }");
		addLine(sb, ".viewer-title-arrow img { width: " + ARROW_IMAGE_SIZE + "px; height: " + ARROW_IMAGE_SIZE
			+ "px; }");
		addLine(sb, ".viewer-title { flex: 1 1 auto; min-width: 0; padding: 6px 0 4px; text-align: center; "
			+ "font-family: sans-serif; font-size: 18px; font-weight: bold; line-height: normal; color: "
			+ (StringUtils.isNotBlank(textColor) ? textColor : "#000000") + "; }");
		// The style's font rules are added as a later rule of the same selector, so they override
		// the sans-serif and 18px defaults above.
		if (!fontCss.isEmpty())
			addLine(sb, ".viewer-title { " + fontCss + " }");
		return sb.toString();
	}

	private static String getImageDataUri(String resourcePath) {
		// A missing resource or a read error leaves this empty, and the arrow is then drawn
		// without an image.
		String imageDataUri = "";
		try (InputStream in = PhoneEntryViewerHtml.class.getResourceAsStream(resourcePath)) {
			if (in != null) {
				byte[] imageBytes = in.readAllBytes();
				imageDataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(imageBytes);
			}
		} catch (IOException ex) {
		}
		return imageDataUri;
	}

	private static String encodeForHtml(String s) {
		// Null becomes empty. The ampersand is replaced first so the entities added by later
		// replacements are not escaped again.
		return StringUtils.nullToEmpty(s)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;");
	}

	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
