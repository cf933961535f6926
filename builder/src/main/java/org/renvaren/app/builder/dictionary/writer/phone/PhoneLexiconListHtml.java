/*
 * Builds one page of the dictionary's start screen as one HTML string. getHtml takes its rows from
 * the selected tab: the given entries for tab 0, otherwise a displayed index. It clamps the start
 * position, then writes a style block, a small script, the tab row, previous and next page links
 * and at most PAGE_SIZE item rows. Every clickable element calls the page's lexiconLink function
 * with its link text. When a phone frame width is given, the finished page is wrapped by
 * PhonePreviewHtml together with the drawer items. The helpers below only append to the shared
 * StringBuilder or escape text.
 */
package org.renvaren.app.builder.dictionary.writer.phone;

import java.util.List;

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
 * Builds the phone preview HTML for the dictionary app's start screen: a tab for the word list
 * and one for each displayed index, and one page of the selected tab's words. Clicks are
 * reported as app links: DAB-TAB-n (tab n; 0 is the word list, n is display index n-1),
 * DAB-ENTRY-p (word list position), DAB-ITEM-p (index item position) and DAB-FROM-p (the page
 * starting at position p).
 */
public class PhoneLexiconListHtml {
	/** Words shown on one page of the list. */
	private static final int PAGE_SIZE = 100;

	private PhoneLexiconListHtml() {
	}

	/**
	 * @param entries the word list entries, in the order shown
	 * @param cssFilename the stylesheet of the preview pages, relative to the page
	 * @param contentMaxWidth the content width of the phone frame (0 for no frame)
	 */
	public static String getHtml(Lexicon lexicon, List<Entry> entries, int selectedTab, int startPosition,
			String cssFilename, int contentMaxWidth, int screenHeight) {
		Config config = lexicon.getConfig();
		// Tab n above 0 is read as display index n-1. When index ends up null, the entries list
		// and the main writing system are used instead.
		Index index = selectedTab > 0 ? lexicon.getIndexToDisplay(selectedTab - 1) : null;
		WritingSystem ws = index != null ? index.getWritingSystem() : lexicon.getMainWritingSystem();
		// The body's direction follows the writing system of the list being shown. With no writing
		// system it stays left to right.
		boolean rtl = ws != null && ws.getTextDirection().isRTL();
		int count = index != null ? index.size() : entries.size();
		// Clamps start into 0..count-1, or to 0 for an empty list, so an out-of-range link still
		// shows a page. With count 250 and startPosition 300, start is 249 and end is 250. With
		// count 0, start and end are both 0 and no rows are written.
		int start = Math.max(0, Math.min(startPosition, Math.max(0, count - 1)));
		// end is exclusive and at most PAGE_SIZE past start. For example, start 200 of 250 gives
		// rows 200 to 249.
		int end = Math.min(count, start + PAGE_SIZE);

		StringBuilder sb = new StringBuilder();
		addLine(sb, "<!DOCTYPE html>");
		addLine(sb, "<html><head><meta charset=\"utf-8\">");
		addLine(sb, "<link rel=\"stylesheet\" href=\"" + cssFilename + "\">");
		addLine(sb, "<style type=\"text/css\">");
		addLine(sb, ".lexicon-tabs { display: flex; flex-wrap: wrap; border-bottom: 1px solid #CCCCCC; }");
		addLine(sb, ".lexicon-tab { padding: 8px 12px; cursor: pointer; font-family: sans-serif; }");
		addLine(sb, ".lexicon-tab.selected { font-weight: bold; border-bottom: 3px solid currentColor; }");
		addLine(sb, ".lexicon-item { padding: 6px 8px; border-bottom: 1px solid #EEEEEE; cursor: pointer; }");
		addLine(sb, ".lexicon-item-gloss { font-size: 85%; opacity: 0.75; }");
		addLine(sb, ".lexicon-page { padding: 8px; text-align: center; cursor: pointer; font-family: sans-serif; }");
		addLine(sb, "</style>");
		addLine(sb, "<script type=\"text/javascript\">");
		// The check lets the page load where window.appBuilderViewer does not exist; clicks then
		// do nothing.
		addLine(sb, "function lexiconLink(link) { if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(link); } }");
		addLine(sb, "</script>");
		addLine(sb, "</head>");
		addLine(sb, "<body" + (rtl ? " dir=\"rtl\"" : "") + ">");

		int tabCount = lexicon.getNumberOfIndexesToDisplay();
		// With no displayed indexes, no tab row is written, because the word list would be the
		// only tab.
		if (tabCount > 0) {
			addLine(sb, "<div class=\"lexicon-tabs\">");
			addTab(sb, 0, getName(lexicon.getMainWritingSystem()), selectedTab);
			for (int i = 0; i < tabCount; i++) {
				Index tabIndex = lexicon.getIndexToDisplay(i);
				// Tab numbers are one above the display index, the inverse of how selectedTab is
				// read at the top.
				addTab(sb, i + 1, tabIndex != null ? getName(tabIndex.getWritingSystem()) : "", selectedTab);
			}
			addLine(sb, "</div>");
		}

		// The previous-page link goes back PAGE_SIZE rows but never below 0. Start 150 links to
		// 50, and start 40 links to 0.
		if (start > 0)
			addPageLink(sb, Math.max(0, start - PAGE_SIZE), "&#9650;");
		if (index != null) {
			for (int i = start; i < end; i++) {
				IndexItem item = index.get(i);
				// The link carries the position within the index, not within entries.
				addLine(sb, "<div class=\"lexicon-item\" onclick=\"lexiconLink('DAB-ITEM-" + i + "')\">" +
						encodeForHtml(item.getName()) + "</div>");
			}
		} else {
			WritingSystem wsMain = lexicon.getMainWritingSystem();
			boolean partOfSpeech = config.hasFeature("summary-gloss-part-of-speech");
			// Homonym numbers go in a sup element when the config asks for superscript, and in sub
			// otherwise.
			String homonymTag = config.getHomonymNumberFormat() == SubscriptSuperscript.SUPERSCRIPT ? "sup" : "sub";
			for (int i = start; i < end; i++) {
				Entry entry = entries.get(i);
				String headword = entry.getName(wsMain);
				// Falls back to the entry's own name when it has none in the main writing system.
				if (StringUtils.isBlank(headword))
					headword = entry.getName();
				String title = encodeForHtml(headword);
				if (entry.hasHomonymIndex())
					title += "<" + homonymTag + ">" + entry.getHomonymIndex() + "</" + homonymTag + ">";
				String gloss = entry.getSummaryGloss(lexicon.getWritingSystems(), partOfSpeech);
				addLine(sb, "<div class=\"lexicon-item\" onclick=\"lexiconLink('DAB-ENTRY-" + i + "')\">" +
						"<div class=\"lexicon-item-title\">" + title + "</div>" +
						(StringUtils.isNotBlank(gloss) ? "<div class=\"lexicon-item-gloss\">" +
								encodeForHtml(gloss) + "</div>" : "") + "</div>");
			}
		}
		// A next-page link starting at end appears only when rows remain after this page.
		if (end < count)
			addPageLink(sb, end, "&#9660;");

		addLine(sb, "</body></html>");
		String html = sb.toString();

		// A contentMaxWidth of 0 or below returns the bare page with no phone frame.
		if (contentMaxWidth > 0) {
			PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
			phone.setShowMenuButton(true);
			PhoneDictionaryDrawerItems.addTo(phone, lexicon);
			String background = config.getViewerBackgroundColor();
			html = phone.insertIntoHtml(html, lexicon.getAppName(), null, contentMaxWidth, screenHeight,
					StringUtils.isNotBlank(background) ? background : "#FFFFFF", "");
		}
		return html;
	}

	private static void addTab(StringBuilder sb, int tab, String name, int selectedTab) {
		addLine(sb, "<div class=\"lexicon-tab" + (tab == selectedTab ? " selected" : "") +
				"\" onclick=\"lexiconLink('DAB-TAB-" + tab + "')\">" + encodeForHtml(name) + "</div>");
	}

	private static void addPageLink(StringBuilder sb, int position, String arrow) {
		addLine(sb, "<div class=\"lexicon-page\" onclick=\"lexiconLink('DAB-FROM-" + position + "')\">" +
				arrow + "</div>");
	}

	private static String getName(WritingSystem ws) {
		if (ws == null)
			return "";
		String name = ws.getNames().getFirstText();
		// Shows the writing system's first name, or its code when that name is blank.
		return StringUtils.isNotBlank(name) ? name : ws.getCode();
	}

	private static String encodeForHtml(String s) {
		// null gives an empty string. & is replaced first, so the & inside the entities added
		// afterwards is not escaped again.
		return StringUtils.nullToEmpty(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
