package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Builds the HTML/CSS used to show a second HTML document in a separate,
 * resizable pane within a phone's single document. The second document is
 * placed in a template that is attached to a shadow DOM (or to the pane itself
 * if shadow DOM is unsupported); links within it are disabled. Pane size changes
 * are sent back to the app via onAppLink().
 */
public final class PhoneTwoPaneHtml
{
	public static final String LINK_PANE_SIZE_PREFIX = "PANE-SIZE-";
	public static final String LINK_PANE_SIZE_PORTRAIT_PREFIX = LINK_PANE_SIZE_PREFIX + "P-";
	public static final String LINK_PANE_SIZE_LANDSCAPE_PREFIX = LINK_PANE_SIZE_PREFIX + "L-";

	private static final String PANE_2_ID = "phone-pane-2";
	private static final String PANE_2_TEMPLATE_ID = "phone-pane-2-template";
	private static final int PANE_MARGIN = 12;
	private static final int SEPARATOR_DEFAULT_WIDTH = 2;
	private static final int HANDLE_DEFAULT_LENGTH = 60;
	private static final int HANDLE_DEFAULT_WIDTH = 12;
	private static final int GRIP_LENGTH = 30;
	private static final int GRIP_WIDTH = 1;
	private static final int GRIP_GAP = 2;
	private static final int SECTION_TOP_PERCENT = 10;
	private static final Pattern CSS_COMMENT = Pattern.compile("(?s)/\\*.*?\\*/");
	private static final Pattern CSS_PRELUDE = Pattern.compile("([^{};]+)\\{");
	private static final Pattern CSS_FONT_FACE = Pattern.compile("(?s)@font-face\\s*\\{[^}]*\\}");
	/**
	 * Matches "html" only as a whole selector token after start, whitespace, a combinator, "(" or
	 * ",", so ".html-x" or "xhtml" stay unchanged.
	 */
	private static final Pattern SELECTOR_HTML = Pattern.compile("(^|[\\s>+~(,])html(?![\\w-])");
	private static final Pattern SELECTOR_BODY = Pattern.compile("(^|[\\s>+~(,])body(?![\\w-])");
	private static final Pattern BODY_CLASS = Pattern.compile("<body[^>]*\\bclass=\"([^\"]*)\"");

	/**
	 * Adds the second file HTML (placed in a shadow-DOM pane2) and the resizing
	 * script to the main HTML document.
	 */
	public static String insertIntoHtml(String htmlMain, String htmlPane2, String cssPane2String, boolean handleLinks)
	{
		String htmlOne = htmlMain;
		int headEnd = htmlOne.indexOf("</head>");
		int bodyStart = htmlOne.indexOf("<body");
		int bodyStartEnd = (bodyStart >= 0 ? htmlOne.indexOf('>', bodyStart) : -1);
		int end = htmlOne.lastIndexOf("</body>");
		// The head must end before the body tag, and the body must close after it opens; otherwise
		// the main HTML is returned unchanged.
		if (headEnd >= 0 && bodyStartEnd > headEnd && end > bodyStartEnd)
		{
			// Comments are removed first so that braces or selectors inside them do not throw off
			// the regex-based scoping.
			String cssPane2 = CSS_COMMENT.matcher(StringUtils.nullToEmpty(cssPane2String)).replaceAll("");
			StringBuilder fontFaces = new StringBuilder();
			Matcher matcher = CSS_FONT_FACE.matcher(cssPane2);
			// @font-face rules have no effect inside a shadow root, so they are copied into the
			// main document head as well as staying in the scoped CSS.
			while (matcher.find())
				fontFaces.append(matcher.group()).append("\n");
			String html2 = getPane2Html(htmlPane2, scopeCss(cssPane2));
			htmlOne = htmlOne.substring(0, headEnd)
				+ "<style type=\"text/css\">\n" + fontFaces + "</style>\n"
				+ htmlOne.substring(headEnd, bodyStartEnd + 1)
				+ "\n<div class=\"phone-pane phone-pane-1\"><div class=\"phone-pane-content\">"
				+ htmlOne.substring(bodyStartEnd + 1, end) + "</div></div>\n"
				+ getSeparatorHtml()
				+ "<div class=\"phone-pane phone-pane-2\" id=\"" + PANE_2_ID + "\"></div>\n"
				+ html2 + getScript(handleLinks) + htmlOne.substring(end);
		}
		return htmlOne;
	}

	/**
	 * Wraps the HTML for the second pane into a template that is attached to a
	 * shadow DOM, with its styles scoped to the shadow root. Only the body contents
	 * are kept, without scripts and audio elements. Clicks on links in the second
	 * pane are blocked.
	 */
	private static String getPane2Html(String htmlPane2, String cssPane2)
	{
		String htmlTwo = StringUtils.nullToEmpty(htmlPane2);
		String bodyClass = "";
		Matcher matcher = BODY_CLASS.matcher(htmlTwo);
		if (matcher.find())
			bodyClass = matcher.group(1);
		int bodyStart = htmlTwo.indexOf("<body");
		int bodyStartEnd = (bodyStart >= 0 ? htmlTwo.indexOf('>', bodyStart) : -1);
		int end = htmlTwo.lastIndexOf("</body>");
		String bodyContent = (bodyStartEnd >= 0 && end > bodyStartEnd ?
			htmlTwo.substring(bodyStartEnd + 1, end) : "");
		// Remove the second file's own script and audio elements from the displayed content.
		bodyContent = bodyContent.replaceAll("(?is)<script\\b.*?</script>", "").replaceAll("(?is)<audio\\b.*?</audio>", "");
		String template = "<template id=\"" + PANE_2_TEMPLATE_ID + "\">"
			+ "<style type=\"text/css\">\n" + cssPane2 + "\n</style>"
			+ "<div class=\"pane-body " + bodyClass + "\">" + bodyContent + "</div></template>\n";
		String script = "<script type=\"text/javascript\">\n(function() {\n"
			+ "  var host = document.getElementById('" + PANE_2_ID + "');\n"
			+ "  var template = document.getElementById('" + PANE_2_TEMPLATE_ID + "');\n"
			+ "  if (!host || !template) { return; }\n"
			+ "  var root = host.attachShadow ? host.attachShadow({ mode: 'open' }) : host;\n"
			+ "  root.appendChild(template.content.cloneNode(true));\n"
			+ "  root.addEventListener('click', function(e) {\n"
			+ "    var link = (e.target && e.target.closest) ? e.target.closest('a') : null;\n"
			+ "    if (link) { e.preventDefault(); e.stopPropagation(); }\n"
			+ "  }, true);\n})();\n</script>\n";
		return template + script;
	}

	private static String getSeparatorHtml()
	{
		return "<div class=\"phone-pane-sep\"><div class=\"phone-pane-handle\">"
			+ "<div class=\"phone-pane-grip phone-pane-grip-1\"></div>"
			+ "<div class=\"phone-pane-grip phone-pane-grip-2\"></div>"
			+ "</div></div>\n";
	}

	/**
	 * Returns CSS that lays out the two panes (stacked in portrait, side by side in
	 * landscape) and a draggable separator.
	 */
	public static String getCss(AppLibrary appLibrary, String backgroundColor)
	{
		Config config = appLibrary.getConfig();
		int paneSize1 = PhoneLayoutChoice.getPaneSize(appLibrary, false);
		int paneSize1Lscape = PhoneLayoutChoice.getPaneSize(appLibrary, true);
		int lineSize = config.getStylePropertyIntegerValue("ui.pane-separator-line", "width");
		if (lineSize <= 0)
			lineSize = SEPARATOR_DEFAULT_WIDTH;
		int handleWidth = StringUtils.parseToInt(config.getStylePropertyValue(
			"ui.pane-separator-handle", "width"), 0);
		if (handleWidth <= 0)
			handleWidth = HANDLE_DEFAULT_WIDTH;
		int handleLength = StringUtils.parseToInt(config.getStylePropertyValue(
			"ui.pane-separator-handle", "height"), 0);
		if (handleLength <= 0)
			handleLength = HANDLE_DEFAULT_LENGTH;
		StringBuilder css = new StringBuilder();
		// Lay the two panes out within the screen (stacked in portrait, side by side
		// in landscape) and remove the screen padding.
		css.append("html.phone-frame .screen { display: flex; flex-direction: column; overflow: hidden; padding: 0; }\n");
		String lineColor = PhonePreviewHtml.getColor(config, "ui.pane-separator-line", "color",
			"#CCCCCC");
		String handleColor = PhonePreviewHtml.getColor(config, "ui.pane-separator-handle", "color",
			"#444444");
		String gripColor = PhonePreviewHtml.getColor(config, "ui.pane-separator-handle-grip", "color",
			"#FFFFFF");
		// The drag color is white in dark mode, otherwise the top color of the action bar.
		String dragColor = config.isDarkColorTheme()
			? "#FFFFFF"
			: PhonePreviewHtml.getColor(config, "ui.bar.action", "color-top",
				"#444444");
		int gripGap = GRIP_GAP;
		// Each pane scrolls its own contents and is filled with the screen background.
		css.append(".phone-pane { min-width: 0; min-height: 0; box-sizing: border-box; overflow-x: hidden; "
			+ "overflow-y: auto; background: " + backgroundColor + "; }\n");
		css.append(".phone-pane-1 { flex: " + paneSize1 + " 1 0; margin-bottom: " + PANE_MARGIN + "px; }\n");
		// The content of the first pane gets the body margins and padding.
		css.append(".phone-pane-content { padding: calc(var(--app-body-margin-top, 0px) + var(--app-body-padding-top, 0px)) "
			+ "calc(var(--app-body-margin-right, 0px) + var(--app-body-padding-right, 0px)) "
			+ "calc(var(--app-body-margin-bottom, 0px) + var(--app-body-padding-bottom, 0px)) "
			+ "calc(var(--app-body-margin-left, 0px) + var(--app-body-padding-left, 0px)); }\n");
		// The two flex-grow values always sum to 100, so paneSize1 is the first pane's percentage;
		// e.g. 40 gives 40 and 60.
		css.append(".phone-pane-2 { flex: " + (100 - paneSize1) + " 1 0; margin-top: " + PANE_MARGIN + "px; }\n");
		// The separator line is a fixed size band; the handle is centered on it.
		css.append(".phone-pane-sep { flex: 0 0 " + lineSize + "px; position: relative; overflow: visible; z-index: 5; "
			+ "background: " + lineColor + "; }\n");
		css.append(".phone-pane-handle { position: absolute; left: 50%; top: 50%; "
			+ "width: " + handleLength + "px; height: " + handleWidth + "px; transform: translate(-50%, -50%); "
			+ "background: " + handleColor + "; cursor: row-resize; touch-action: none; }\n");
		css.append(".phone-pane-sep.dragging, .phone-pane-sep.dragging .phone-pane-handle { background: "
			+ dragColor + "; }\n");
		// Enlarge the grab area with an ::before layer (contributes nothing to layout).
		css.append(".phone-pane-handle::before { content: ''; position: absolute; left: -8px; right: -8px; "
			+ "top: -8px; bottom: -8px; }\n");
		// Two lines centered within the handle show the drag direction.
		css.append(".phone-pane-grip { position: absolute; left: 50%; top: 50%; "
			+ "width: " + GRIP_LENGTH + "px; height: " + GRIP_WIDTH + "px; margin-left: " + (-GRIP_LENGTH / 2) + "px; "
			+ "background: " + gripColor + "; }\n");
		// Both grips are centered at 50% and then offset vertically from that point.
		css.append(".phone-pane-grip-1 { margin-top: " + (-gripGap) + "px; }\n");
		// With a gap of 2 and a 1px line, the grips sit at -2px and +1px from the center, leaving
		// 2px between them.
		css.append(".phone-pane-grip-2 { margin-top: " + (gripGap - 1) + "px; }\n");
		css.append("html.phone-frame.landscape .screen { flex-direction: row; }\n");
		css.append("html.landscape .phone-pane-1 { flex: " + paneSize1Lscape + " 1 0; margin: 0; }\n");
		css.append("html.landscape .phone-pane-2 { flex: " + (100 - paneSize1Lscape) + " 1 0; margin: 0; }\n");
		css.append("html.landscape .phone-pane-handle { width: " + handleWidth + "px; height: " + handleLength + "px; cursor: col-resize; }\n");
		css.append("html.landscape .phone-pane-grip { width: " + GRIP_WIDTH + "px; height: " + GRIP_LENGTH + "px; "
			+ "margin-left: 0; margin-top: " + (-GRIP_LENGTH / 2) + "px; }\n");
		css.append("html.landscape .phone-pane-grip-1 { margin-left: " + (-gripGap) + "px; }\n");
		css.append("html.landscape .phone-pane-grip-2 { margin-left: " + (gripGap - 1) + "px; }");
		return css.toString();
	}

	private static String getScript(boolean handleLinks)
	{
		StringBuilder script = new StringBuilder();
		script.append("<script type=\"text/javascript\">\n");
		script.append("(function() {\n");
		script.append("  var pane1 = document.querySelector('.phone-pane-1');\n");
		script.append("  var pane2 = document.getElementById('" + PANE_2_ID + "');\n");
		script.append("  var sep = document.querySelector('.phone-pane-sep');\n");
		script.append("  var handle = sep ? sep.querySelector('.phone-pane-handle') : null;\n");
		script.append("  if (!pane1 || !pane2 || !handle) { return; }\n");
		script.append("  function isLandscape() { return document.documentElement.classList.contains('landscape'); }\n");
		script.append("  function sendLink(link) { if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(link); } }\n");
		// Divide the space between the two panes by dragging the handle.
		script.append("  var drag = null;\n");
		script.append("  function pointerPos(e) {\n");
		script.append("    var p = (e.touches && e.touches.length) ? e.touches[0] : e;\n");
		script.append("    return isLandscape() ? p.clientX : p.clientY;\n");
		script.append("  }\n");
		script.append("  function paneSize(el) { var r = el.getBoundingClientRect(); return isLandscape() ? r.width : r.height; }\n");
		script.append("  function startDrag(e) {\n");
		script.append("    e.preventDefault();\n");
		script.append("    e.stopPropagation();\n");
		script.append("    var size1 = paneSize(pane1);\n");
		script.append("    drag = { start: pointerPos(e), size1: size1, total: size1 + paneSize(pane2), percent: -1,\n");
		// In a right-to-left landscape layout the first pane is on the right, so horizontal movement is reversed.
		script.append("             rtl: getComputedStyle(pane1.parentNode).direction === 'rtl' };\n");
		script.append("    sep.classList.add('dragging');\n");
		script.append("  }\n");
		script.append("  function moveDrag(e) {\n");
		script.append("    if (!drag || (drag.total <= 0)) { return; }\n");
		script.append("    e.preventDefault();\n");
		script.append("    var delta = pointerPos(e) - drag.start;\n");
		script.append("    if (isLandscape() && drag.rtl) { delta = -delta; }\n");
		// The first pane is kept between 0 and the combined size of both panes, so the percentage
		// stays between 0 and 100.
		script.append("    var size = Math.max(0, Math.min(drag.total, drag.size1 + delta));\n");
		// The sent size is a whole percentage, but the exact ratio is used while dragging.
		script.append("    var exact = size * 100 / drag.total;\n");
		// It stays at -1 until the pointer moves, so a click without a drag sends nothing.
		script.append("    drag.percent = Math.round(exact);\n");
		script.append("    pane1.style.flexGrow = exact;\n");
		script.append("    pane2.style.flexGrow = 100 - exact;\n");
		script.append("  }\n");
		script.append("  function endDrag() {\n");
		script.append("    if (!drag) { return; }\n");
		script.append("    sep.classList.remove('dragging');\n");
		// Send the chosen pane size as a percentage.
		script.append("    if (drag.percent >= 0) {\n");
		script.append("      sendLink((isLandscape() ? '" + LINK_PANE_SIZE_LANDSCAPE_PREFIX + "' : '" + LINK_PANE_SIZE_PORTRAIT_PREFIX + "') + drag.percent);\n");
		script.append("    }\n");
		script.append("    drag = null;\n");
		script.append("  }\n");
		script.append("  handle.addEventListener('mousedown', startDrag);\n");
		// A non-passive listener is required so that preventDefault() can stop the page from
		// scrolling while dragging.
		script.append("  handle.addEventListener('touchstart', startDrag, { passive: false });\n");
		script.append("  document.addEventListener('mousemove', moveDrag);\n");
		script.append("  document.addEventListener('touchmove', moveDrag, { passive: false });\n");
		script.append("  document.addEventListener('mouseup', endDrag);\n");
		script.append("  document.addEventListener('touchend', endDrag);\n");
		// When the html class changes (e.g. switching between portrait and landscape), clear the inline
		// flex-grow values set while dragging so the panes split again by their stylesheet percentages.
		script.append("  new MutationObserver(function() { pane1.style.flexGrow = ''; pane2.style.flexGrow = ''; })\n");
		script.append("    .observe(document.documentElement, { attributes: true, attributeFilter: ['class'] });\n");
		// Scroll the two panes together (by section number).
		script.append("  if (!" + handleLinks + ") { return; }\n");
		script.append("  function rootOf(pane) { return (pane === pane2) && pane2.shadowRoot ? pane2.shadowRoot : pane; }\n");
		// Find the sections (with their section numbers) within a pane.
		script.append("  function sections(pane) {\n");
		script.append("    var els = rootOf(pane).querySelectorAll('[data-section]');\n");
		script.append("    var list = [], map = {};\n");
		script.append("    for (var i = 0; i < els.length; i++) {\n");
		// Only the leading digits count, so "3a" and "3b" both map to section 3, and the first
		// element found for each number wins.
		script.append("      var verse = /^\\d+/.exec(els[i].getAttribute('data-section') || '');\n");
		script.append("      var id = verse ? verse[0] : null;\n");
		script.append("      if (id && !map.hasOwnProperty(id)) { map[id] = els[i]; list.push(id); }\n");
		script.append("    }\n");
		script.append("    return { list: list, map: map };\n");
		script.append("  }\n");
		script.append("  function scaleOf(pane) {\n");
		script.append("    var r = pane.getBoundingClientRect();\n");
		// Divides the bounding height by the layout height to undo any CSS scaling of the frame,
		// so positions are compared in scroll units.
		script.append("    return (pane.offsetHeight > 0) ? (r.height / pane.offsetHeight) : 1;\n");
		script.append("  }\n");
		script.append("  function posOf(el, pane, scale) {\n");
		script.append("    return (el.getBoundingClientRect().top - pane.getBoundingClientRect().top) / scale + pane.scrollTop;\n");
		script.append("  }\n");
		// Gets the scroll position of a pane relative to the sections around its top.
		script.append("  function getPosition(pane) {\n");
		script.append("    var top = pane.scrollTop;\n");
		script.append("    if (top <= 0) { return { atTop: true }; }\n");
		script.append("    var s = sections(pane), scale = scaleOf(pane), prev = null, first = null;\n");
		script.append("    for (var i = 0; i < s.list.length; i++) {\n");
		script.append("      var pos = posOf(s.map[s.list[i]], pane, scale);\n");
		script.append("      if (pos >= top) { first = { id: s.list[i], pos: pos }; break; }\n");
		script.append("      prev = { id: s.list[i], pos: pos };\n");
		script.append("    }\n");
		script.append("    var percent = (prev && first && (first.pos > prev.pos)) ?\n");
		// The percentage is how far the top sits between the two sections, measured back from the
		// next section; e.g. prev at 100, first at 300, top at 250 gives 25.
		script.append("                  Math.round((first.pos - top) * 100 / (first.pos - prev.pos)) : 0;\n");
		script.append("    return { prevId: prev ? prev.id : null, firstId: first ? first.id : null, percent: percent };\n");
		script.append("  }\n");
		// Scrolls a pane to a position returned by getPosition().
		script.append("  function scrollToPosition(pane, sp) {\n");
		script.append("    var y = -1;\n");
		script.append("    if (sp.atTop) { y = 0; }\n");
		script.append("    else {\n");
		script.append("      var s = sections(pane), scale = scaleOf(pane), margin = pane.clientHeight * " + SECTION_TOP_PERCENT + " / 100;\n");
		script.append("      var prevEl = sp.prevId ? s.map[sp.prevId] : null;\n");
		script.append("      var firstEl = sp.firstId ? s.map[sp.firstId] : null;\n");
		script.append("      if (prevEl && firstEl) {\n");
		script.append("        var prevPos = posOf(prevEl, pane, scale), firstPos = posOf(firstEl, pane, scale);\n");
		// This reverses the calculation in getPosition(); with prev at 500, first at 900 and 25%
		// the result is 800.
		script.append("        y = firstPos - (firstPos - prevPos) * sp.percent / 100;\n");
		script.append("      }\n");
		// When only one section is known, it is placed the given percentage of the pane height
		// below the top.
		script.append("      else if (firstEl) { y = posOf(firstEl, pane, scale) - margin; }\n");
		script.append("      else if (prevEl) { y = posOf(prevEl, pane, scale) - margin; }\n");
		script.append("    }\n");
		script.append("    if (y >= 0) {\n");
		// Remember the synced position for a moment so the resulting scroll event is not synced back.
		script.append("      pane.scrollTop = Math.max(0, y);\n");
		script.append("      pane.syncScrollTop = pane.scrollTop;\n");
		script.append("      clearTimeout(pane.syncTimer);\n");
		script.append("      pane.syncTimer = setTimeout(function() { pane.syncScrollTop = undefined; }, 300);\n");
		script.append("    }\n");
		script.append("  }\n");
		// Syncs the other pane at most once per frame, ignoring scrolls within two pixels of a synced position.
		script.append("  function onPaneScroll(pane, other) {\n");
		// A scroll landing within two pixels of the position just set is treated as an echo of the
		// sync, so the two panes do not keep driving each other.
		script.append("    if ((pane.syncScrollTop !== undefined) && (Math.abs(pane.scrollTop - pane.syncScrollTop) <= 2)) { return; }\n");
		script.append("    pane.syncScrollTop = undefined;\n");
		script.append("    if (pane.syncFrame) { return; }\n");
		script.append("    pane.syncFrame = requestAnimationFrame(function() {\n");
		script.append("      pane.syncFrame = 0;\n");
		script.append("      scrollToPosition(other, getPosition(pane));\n");
		script.append("    });\n");
		script.append("  }\n");
		script.append("  pane1.addEventListener('scroll', function() { onPaneScroll(pane1, pane2); });\n");
		script.append("  pane2.addEventListener('scroll', function() { onPaneScroll(pane2, pane1); });\n");
		script.append("})();\n");
		script.append("</script>\n");
		return script.toString();
	}

	/** Scopes a style sheet so its selectors apply within an HTML shadow DOM. */
	static String scopeCss(String cssInput)
	{
		StringBuilder output = new StringBuilder();
		Matcher matcher = CSS_PRELUDE.matcher(cssInput);
		int last = 0;
		while (matcher.find())
		{
			String prelude = matcher.group(1);
			String scoped = prelude;
			// At-rule preludes such as @media are left alone; only rule selectors get html and
			// body rewritten.
			if (!prelude.trim().startsWith("@"))
			{
				scoped = SELECTOR_HTML.matcher(scoped).replaceAll("$1:host");
				scoped = SELECTOR_BODY.matcher(scoped).replaceAll("$1.pane-body");
			}
			// Copies the text between matches unchanged, so declarations and at-rule bodies are
			// kept as they are.
			output.append(cssInput, last, matcher.start(1)).append(scoped).append("{");
			last = matcher.end();
		}
		output.append(cssInput.substring(last));
		return output.toString();
	}

	private PhoneTwoPaneHtml()
	{
	}
}
