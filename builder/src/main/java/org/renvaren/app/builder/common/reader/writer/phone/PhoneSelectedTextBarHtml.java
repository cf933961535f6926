package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the HTML, CSS, and JavaScript that show the phone "selected text"
 * action bar: tapping a verse selects it, the bar appears at the bottom in
 * place of the bottom navigation with the selection actions, and de-selecting
 * every verse dismisses the bar.
 */
public class PhoneSelectedTextBarHtml {
	// The bar's own ids and class names start with "app" to prevent conflict with existing ids and class names in the book's own CSS.
	public static final String LINK_ACTION_PREFIX = "TEXT-SELECT-ACTION-";
	public static final String ACTION_OVERFLOW = "overflow";

	public static final String ICON_PLAY = "<path d=\"M8 5v14l11-7z\"/>";
	public static final String ICON_PLAY_REPEAT = "<path d=\"M7 7h10v3l4-4-4-4v3H5v6h2V7zm10 10H7v-3l-4 4 4 4v-3h12v-6h-2v4z\"/><path d=\"M10 8.5v7l5.5-3.5z\"/>";
	public static final String ICON_IMAGE = "<path d=\"M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z\"/>";
	public static final String ICON_SHARE = "<path d=\"M18,16.08c-0.76,0 -1.44,0.3 -1.96,0.77L8.91,12.7c0.05,-0.23 0.09,-0.46 0.09,-0.7s-0.04,-0.47 -0.09,-0.7l7.05,-4.11c0.54,0.5 1.25,0.81 2.04,0.81 1.66,0 3,-1.34 3,-3s-1.34,-3 -3,-3 -3,1.34 -3,3c0,0.24 0.04,0.47 0.09,0.7L8.04,9.81C7.5,9.31 6.79,9 6,9c-1.66,0 -3,1.34 -3,3s1.34,3 3,3c0.79,0 1.5,-0.31 2.04,-0.81l7.12,4.16c-0.05,0.21 -0.08,0.43 -0.08,0.65 0,1.61 1.31,2.92 2.92,2.92 1.61,0 2.92,-1.31 2.92,-2.92s-1.31,-2.92 -2.92,-2.92z\"/>";
	public static final String ICON_HIGHLIGHT = "<path d=\"M17.75 7L14 3.25l-10 10V17h3.75l10-10zm2.96-2.96c.39-.39.39-1.02 0-1.41L18.37.29c-.39-.39-1.02-.39-1.41 0L15 2.25 18.75 6l1.96-1.96z\"/><path fill-opacity=\".36\" d=\"M0 20h24v4H0z\"/>";
	public static final String ICON_NOTE = "<path d=\"M20,2L4,2c-1.1,0 -1.99,0.9 -1.99,2L2,22l4,-4h14c1.1,0 2,-0.9 2,-2L22,4c0,-1.1 -0.9,-2 -2,-2zM18,14L6,14v-2h12v2zM18,11L6,11L6,9h12v2zM18,8L6,8L6,6h12v2z\"/>";
	public static final String ICON_BOOKMARK = "<path d=\"M17,3L7,3c-1.1,0 -1.99,0.9 -1.99,2L5,21l7,-3 7,3L19,5c0,-1.1 -0.9,-2 -2,-2zM17,18l-5,-2.18L7,18L7,5h10v13z\"/>";
	public static final String ICON_COPY = "<path d=\"M16,1L4,1c-1.1,0 -2,0.9 -2,2v14h2L4,3h12L16,1zM19,5L8,5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h11c1.1,0 2,-0.9 2,-2L21,7c0,-1.1 -0.9,-2 -2,-2zM19,21L8,21L8,7h11v14z\"/>";
	public static final String ICON_COMPARE_VERSIONS = "<path d=\"M3,6v2h10v3l4,-4l-4,-4v3L3,6zM21,16v-2L11,14v-3l-4,4l4,4v-3h10z\"/>";
	public static final String ICON_ASK_ASSISTANT = "<path transform=\"scale(0.025)\" d=\"M331,309L211,189L268,132L388,252L331,309ZM480,214L480,44L560,44L560,214L480,214ZM771,749L651,629L708,572L828,692L771,749ZM708,309L651,252L771,132L828,189L708,309ZM746,480L746,400L916,400L916,480L746,480ZM205,868L92,755Q80,743 80,727Q80,711 92,699L455,335Q490,300 540,300Q590,300 625,335Q660,370 660,420Q660,470 625,505L261,868Q249,880 233,880Q217,880 205,868ZM233,784L484,533L427,477L177,727L233,784Z\"/>";

	private static class Button {
		private final String mAction;
		private final String mLabel;
		private final String mIcon;
		
		private Button(String action, String label, String icon) {
			mAction = action;
			mLabel = label;
			mIcon = icon;
		}
	}
	
	private static final int SHADOW_HEIGHT = 4; // Height of the gradient shadow above the bar.
	private static final int ICONS_BAR_HEIGHT = 56; // Height of the icon-only bar.
	private static final int ICON_SIZE = 24;
	private static final int ICON_MIN_WIDTH = 48; // The narrowest slot an icon-only button may have.
	private static final int LABEL_BUTTON_PREFERRED_WIDTH = 80; // The label-bar width allotted to each control, plus its margins.
	private static final int LABEL_BUTTON_PEEK_WIDTH = 24; // The sliver of the next control left visible while there are more controls further along the bar.
	private static final String ICON_MORE_VERT = "<path d=\"M12 8c1.1 0 2-.9 2-2s-.9-2-2-2-2 .9-2 2 .9 2 2 2zm0 2c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm0 6c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2z\"/>";
	private static final String ICON_CHEVRON_LEFT = "<path d=\"M15.41 7.41L14 6l-6 6 6 6 1.41-1.41L10.83 12z\"/>";
	private static final String ICON_CHEVRON_RIGHT = "<path d=\"M10 6L8.59 7.41 13.17 12l-4.58 4.59L10 18l6-6z\"/>";

	// The class and CSS given to verses which are part of the selection.  The
	// default is a thin dotted underline.
	private static final String SELECTABLE_CLASS = "seltxt";
	private static final String SELECTED_CLASS = "app-text-selected";
	private String mSelectedCss = "border-bottom: 1px dotted;";

	private final List<Button> mButtons = new ArrayList<Button>();
	private final String mBackgroundColor;
	private final String mIconColor;
	private final boolean mShowLabels;
	private String mCompareScript; // Null, unless the Compare Versions action has somewhere to open.
	private int mMaxSelections = 20; // The most verses a single selection may contain; taps beyond this are ignored.
	
	/**
	 * @param backgroundColor color (e.g. "#FFFFFF") of the action bar
	 * @param iconColor color (e.g. "#2196F3") of the icons and labels
	 * @param showLabels true if each control should be an icon with its name
	 *        below it; false for a single line of icons only
	 */
	public PhoneSelectedTextBarHtml(String backgroundColor, String iconColor, boolean showLabels) {
		mBackgroundColor = backgroundColor;
		mIconColor = iconColor;
		mShowLabels = showLabels;
	}
	
	/**
	 * Adds a button to the end of the action bar.
	 */
	public void addButton(String action, String label, String icon) {
		mButtons.add(new Button(action, label, icon));
	}

	/**
	 * Lets the "Compare Versions" action open the compare-versions screen
	 * for the given chapter.
	 */
	public void setCompareChapter(String bcId, String bookId, int chapterNumber) {
		mCompareScript = PhoneCompareVersionsHtml.getOpenScript(bcId, bookId, chapterNumber);
	}

	public boolean hasButtons() {
		return !mButtons.isEmpty();
	}

	// True if the overflow (⋮) button of the icon-only bar should always be
	// shown.  False (the default) if it should only be shown should the bar be
	// too full to fit.
	private boolean mOverflowAlwaysShown = false;

	public void setOverflowAlwaysShown(boolean value) {
		mOverflowAlwaysShown = value;
	}

	public void setMaxSelections(int value) {
		// Values below 1 become 1, so at least one verse can always be selected.
		mMaxSelections = Math.max(1, value);
	}

	/** Changes how a selected verse is styled.  The default is a thin dotted
	 * underline; for example "background-color: yellow;" */
	public void setSelectedCss(String css) {
		mSelectedCss = css;
	}

	private boolean mRightToLeft = false;

	public void setRightToLeft(boolean value) {
		mRightToLeft = value;
	}

	/**
	 * Adds this bar, its styling, and its Javascript to the html, just before
	 * the last closing body tag.
	 */
	public String insertIntoHtml(String html) {
		String result = html;
		// The last "</body>" is used. Without one, or with no buttons, the html is returned
		// unchanged.
		int bodyEnd = result.lastIndexOf("</body>");
		if (hasButtons() && (bodyEnd >= 0)) {
			// The CSS, HTML and script are inserted in this order because the script looks up the
			// bar's elements as soon as it runs, so the markup must come before it.
			result = result.substring(0, bodyEnd) + getCss() + getHtml() + getJavaScript() + result.substring(bodyEnd);
		}
		return result;
	}
	
	private String getCss() {
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<style type=\"text/css\">");
		// Both classes are required, so the selected style applies only to selectable verse divs.
		addLine(sb, "div." + SELECTABLE_CLASS + "." + SELECTED_CLASS + " { " + mSelectedCss + " }");
		// The bar is hidden until a verse is tapped, and replaces the bottom
		// navigation bar while shown.
		addLine(sb, "#app-select-bar { display: none; position: fixed; left: 0; right: 0; bottom: 0; z-index: 2100; font-family: sans-serif; color: " + mIconColor + "; }");
		addLine(sb, "html.app-text-selecting #app-select-bar { display: block; }");
		// !important is needed so the page's own display rules for the bottom navigation cannot
		// keep it showing under the bar.
		addLine(sb, "html.app-text-selecting #toolbar-bottom, html.app-text-selecting .app-bottom-nav { display: none !important; }");
		addLine(sb, ".app-select-shadow { height: " + SHADOW_HEIGHT + "px; background: linear-gradient(to top, rgba(0,0,0,.15), rgba(0,0,0,0)); }");
		addLine(sb, ".app-select-body { position: relative; background: " + mBackgroundColor + "; }");
		addLine(sb, ".app-select-button { display: flex; align-items: center; justify-content: center; box-sizing: border-box; cursor: pointer; -webkit-user-select: none; user-select: none; }");
		addLine(sb, ".app-select-button:active { background: rgba(128,128,128,.25); }");
		addLine(sb, ".app-select-button svg { width: " + ICON_SIZE + "px; height: " + ICON_SIZE + "px; fill: currentColor; }");
		if (mShowLabels) {
			addLine(sb, ".app-select-scroll { overflow-x: auto; overflow-y: hidden; }");
			addLine(sb, ".app-select-scroll::-webkit-scrollbar { display: none; }");
			addLine(sb, ".app-select-buttons { display: flex; align-items: center; width: -webkit-max-content; width: max-content; padding: " + SHADOW_HEIGHT + "px 8px; }");
			addLine(sb, ".app-select-button { flex-direction: column; min-width: 64px; margin: 0 2px; padding: 2px 4px; }");
			// The icon box is 8px narrower than the 48px icon-only slot, leaving room for the
			// control's padding.
			addLine(sb, ".app-select-icon { display: flex; align-items: center; justify-content: center; width: " + (ICON_MIN_WIDTH - 8) + "px; height: 36px; }");
			addLine(sb, ".app-select-label { max-width: 100%; font-size: 11px; line-height: 1.2; text-align: center; overflow: hidden; display: -webkit-box; -webkit-line-clamp: 2; -webkit-box-orient: vertical; overflow-wrap: break-word; }");
			addLine(sb, ".app-select-chevron { display: none; position: absolute; top: 0; bottom: 0; align-items: center; padding: 0 2px; cursor: pointer; }");
			addLine(sb, ".app-select-chevron.shown { display: flex; }");
			addLine(sb, ".app-select-chevron svg { width: " + ICON_SIZE + "px; height: " + ICON_SIZE + "px; fill: currentColor; }");
			addLine(sb, ".app-select-chevron.start { left: 0; background: linear-gradient(to right, " + mBackgroundColor + " 60%, transparent); }");
			addLine(sb, ".app-select-chevron.end { right: 0; background: linear-gradient(to left, " + mBackgroundColor + " 60%, transparent); }");
		}
		else {
			addLine(sb, ".app-select-buttons { display: flex; align-items: stretch; box-sizing: border-box; height: " + ICONS_BAR_HEIGHT + "px; padding: " + SHADOW_HEIGHT + "px 8px; }");
			addLine(sb, ".app-select-button { flex: 1 1 0; min-width: 0; }");
			addLine(sb, ".app-select-button.hidden { display: none; }");
		}
		addLine(sb, "</style>");
		return sb.toString();
	}
	
	private String getHtml() {
		StringBuilder sb = new StringBuilder();
		// Right-to-left also reverses the row of controls, and in that layout the chevrons stay
		// hidden.
		addLine(sb, "<div id=\"app-select-bar\"" + (mRightToLeft ? " dir=\"rtl\"" : "") + ">");
		addLine(sb, "<div class=\"app-select-shadow\"></div>");
		addLine(sb, "<div class=\"app-select-body\">");
		if (mShowLabels) {
			addLine(sb, "<div class=\"app-select-scroll\"><div class=\"app-select-buttons\">");
			for (Button button : mButtons) {
				addLine(sb, "<div class=\"app-select-button\" title=\"" + encodeForHtml(button.mLabel) + "\" onclick=\"appSelectedTextAction('" + button.mAction + "')\"><span class=\"app-select-icon\">" + getSvg(button.mIcon) + "</span><span class=\"app-select-label\">" + encodeForHtml(button.mLabel) + "</span></div>");
			}
			addLine(sb, "</div></div>");
			addLine(sb, "<div class=\"app-select-chevron start\" onclick=\"appSelectBarScroll(-1)\">" + getSvg(ICON_CHEVRON_LEFT) + "</div>");
			addLine(sb, "<div class=\"app-select-chevron end\" onclick=\"appSelectBarScroll(1)\">" + getSvg(ICON_CHEVRON_RIGHT) + "</div>");
		}
		else {
			addLine(sb, "<div class=\"app-select-buttons\">");
			for (Button button : mButtons) {
				addLine(sb, "<div class=\"app-select-button action\" title=\"" + encodeForHtml(button.mLabel) + "\" onclick=\"appSelectedTextAction('" + button.mAction + "')\">" + getSvg(button.mIcon) + "</div>");
			}
			// The overflow button is always written out, and layoutBar decides whether it is
			// shown.
			addLine(sb, "<div class=\"app-select-button " + ACTION_OVERFLOW + "\" onclick=\"appSelectedTextAction('" + ACTION_OVERFLOW + "')\">" + getSvg(ICON_MORE_VERT) + "</div>");
			addLine(sb, "</div>");
		}
		addLine(sb, "</div>");
		addLine(sb, "</div>");
		return sb.toString();
	}
	
	private String getJavaScript() {
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<script type=\"text/javascript\">");
		addLine(sb, "(function() {");
		addLine(sb, "  var maxSelections = " + mMaxSelections + ";");
		addLine(sb, "  var selected = [];"); // ids of the selected verses, in the order tapped
		addLine(sb, "  function getVerseId(section) {");
		addLine(sb, "    var id = section;");
		// A leading '+' is kept, since only a '+' after the first character counts as a separator.
		addLine(sb, "    if (id.indexOf('+') > 0) { id = id.substring(0, id.indexOf('+')); }");
		addLine(sb, "    var num = id.match(/[0-9]+(-[0-9]+)?/);");
		// Everything after the first verse number or range is dropped, so "v12b" becomes "v12" and
		// "v3-4+x" becomes "v3-4". Parts of one verse then share an id and select together.
		addLine(sb, "    if (num) { id = id.substring(0, id.indexOf(num[0]) + num[0].length); }");
		addLine(sb, "    return id;");
		addLine(sb, "  }");
		addLine(sb, "  function setVerseSelected(id, select) {");
		addLine(sb, "    var sections = document.querySelectorAll('div." + SELECTABLE_CLASS + "[data-section]');");
		addLine(sb, "    for (var i = 0; i < sections.length; i++) {");
		addLine(sb, "      if (getVerseId(sections[i].getAttribute('data-section')) === id) {");
		// Every section with the same verse id is toggled, not just the tapped one, because a
		// verse can be split across several divs.
		addLine(sb, "        sections[i].classList.toggle('" + SELECTED_CLASS + "', select);");
		addLine(sb, "      }");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function updateBar() {");
		addLine(sb, "    document.documentElement.classList.toggle('app-text-selecting', selected.length > 0);");
		// Layout runs only while the bar is shown, because a hidden bar has a clientWidth of 0 and
		// would be sized to nothing.
		addLine(sb, "    if (selected.length > 0) { layoutBar(); }");
		addLine(sb, "  }");
		// Tapping a verse toggles its selection (the listener runs in the
		// capture phase and stops propagation, so the tap goes no further)…
		addLine(sb, "  document.addEventListener('click', function(e) {");
		addLine(sb, "    var target = e.target;");
		// Taps on links, controls, app chrome, popups and the bar itself are left alone, so they
		// neither select nor deselect a verse.
		addLine(sb, "    if (!target || !target.closest || target.closest('a, button, input, select, .selectable, .status-bar, .app-bar, #toolbar-bottom, .app-bottom-nav, #app-note-popup, .app-selector-popup, .app-audio-popup, #app-select-bar')) { return; }");
		// …but only if no popup (note, selector, or audio player) is open and
		// no audio is playing.
		addLine(sb, "    if (document.querySelector('#app-note-popup.open, .app-selector-popup.open, .app-audio-popup.open') ||");
		addLine(sb, "        document.querySelector('.app-audio-button.play.playing')) { return; }");
		addLine(sb, "    var section = target.closest('div." + SELECTABLE_CLASS + "[data-section]');");
		addLine(sb, "    if (!section) { return; }");
		// The event stops only when a verse section was hit, so other taps still reach the page's
		// own handlers.
		addLine(sb, "    e.stopPropagation();");
		addLine(sb, "    var id = getVerseId(section.getAttribute('data-section'));");
		addLine(sb, "    var position = selected.indexOf(id);");
		addLine(sb, "    if (position >= 0) {");
		addLine(sb, "      setVerseSelected(id, false);");
		addLine(sb, "      selected.splice(position, 1);");
		addLine(sb, "    }");
		// Once maxSelections verses are selected, taps on unselected verses change nothing, though
		// deselecting still works.
		addLine(sb, "    else if (selected.length < maxSelections) {");
		addLine(sb, "      setVerseSelected(id, true);");
		addLine(sb, "      selected.push(id);");
		addLine(sb, "    }");
		addLine(sb, "    updateBar();");
		addLine(sb, "  }, true);");
		// Each action is passed to the viewer as an app link.
		addLine(sb, "  window.appSelectedTextAction = function(action) {");
		// Without the viewer bridge every action, including compare, does nothing.
		addLine(sb, "    if (!window.appBuilderViewer) { return; }");
		if (mCompareScript != null) {
			// This one opens the compare-versions screen directly, leaving the
			// selection as it is.
			addLine(sb, "    if (action === 'compare-versions') { " + mCompareScript + " return; }");
		}
		// The viewer receives, for example, "TEXT-SELECT-ACTION-overflow" for the overflow button.
		addLine(sb, "    window.appBuilderViewer.onAppLink('" + LINK_ACTION_PREFIX + "' + action);");
		addLine(sb, "  };");
		if (mShowLabels) {
			addLine(sb, "  var scroll = document.querySelector('#app-select-bar .app-select-scroll');");
			addLine(sb, "  var startChevron = document.querySelector('#app-select-bar .app-select-chevron.start');");
			addLine(sb, "  var endChevron = document.querySelector('#app-select-bar .app-select-chevron.end');");
			// The controls are sized so that as many fit across as the width
			// allows, with a sliver of the next one left visible to show that
			// there is more which has not been scrolled to.
			addLine(sb, "  function layoutBar() {");
			addLine(sb, "    var buttons = document.querySelectorAll('#app-select-bar .app-select-button');");
			addLine(sb, "    var available = scroll.clientWidth - 8;");
			// Below the peek width the sizes are left as they are, which avoids zero or negative
			// widths.
			addLine(sb, "    if (available > " + LABEL_BUTTON_PEEK_WIDTH + ") {");
			// For example, a clientWidth of 368 gives available = 360, and count = floor((360 -
			// 24) / 80) = 4. At least one control is always counted, even when the bar is narrow.
			addLine(sb, "      var count = Math.max(1, Math.floor((available - " + LABEL_BUTTON_PEEK_WIDTH + ") / " + LABEL_BUTTON_PREFERRED_WIDTH + "));");
			// With those numbers the width is floor(336 / 4) - 4 = 80. The 4 subtracted is the 2px
			// margin on each side of a control, so the controls plus the peek sliver fill the row.
			addLine(sb, "      var width = Math.floor((available - " + LABEL_BUTTON_PEEK_WIDTH + ") / count) - 4;");
			addLine(sb, "      for (var i = 0; i < buttons.length; i++) {");
			addLine(sb, "        buttons[i].style.width = width + 'px';");
			addLine(sb, "        buttons[i].style.minWidth = width + 'px';");
			addLine(sb, "      }");
			addLine(sb, "    }");
			addLine(sb, "    updateChevrons();");
			addLine(sb, "  }");
			// The chevrons are only shown while there is more to scroll to in
			// the direction of the arrow, and never in right-to-left layout.
			addLine(sb, "  function updateChevrons() {");
			addLine(sb, "    var rtl = getComputedStyle(scroll).direction === 'rtl';");
			addLine(sb, "    var max = scroll.scrollWidth - scroll.clientWidth;");
			// The 1px margins absorb fractional scroll positions, so a chevron does not stay
			// visible at the very end of the row.
			addLine(sb, "    startChevron.classList.toggle('shown', !rtl && (scroll.scrollLeft > 1));");
			addLine(sb, "    endChevron.classList.toggle('shown', !rtl && (scroll.scrollLeft < max - 1));");
			addLine(sb, "  }");
			addLine(sb, "  window.appSelectBarScroll = function(direction) {");
			// Each chevron tap scrolls by one visible width.
			addLine(sb, "    scroll.scrollLeft += direction * scroll.clientWidth;");
			addLine(sb, "  };");
			addLine(sb, "  scroll.addEventListener('scroll', updateChevrons);");
		}
		else {
			addLine(sb, "  function layoutBar() {");
			addLine(sb, "    var bar = document.querySelector('#app-select-bar .app-select-buttons');");
			addLine(sb, "    var actions = bar.querySelectorAll('.app-select-button.action');");
			addLine(sb, "    var overflow = bar.querySelector('.app-select-button." + ACTION_OVERFLOW + "');");
			// Estimate how many of the icons fit.
			addLine(sb, "    var slots = Math.max(1, Math.floor((bar.clientWidth - 16) / " + (ICON_MIN_WIDTH) + "));");
			addLine(sb, "    var needsOverflow = " + mOverflowAlwaysShown + " || (actions.length > slots);");
			// The overflow button takes one of the slots. With a single slot and overflow needed,
			// no action icon stays visible.
			addLine(sb, "    var limit = needsOverflow ? Math.max(0, slots - 1) : slots;");
			// Icons are hidden from the end, so the first-added actions always stay on the bar.
			addLine(sb, "    for (var i = 0; i < actions.length; i++) { actions[i].classList.toggle('hidden', i >= limit); }");
			addLine(sb, "    overflow.classList.toggle('hidden', !needsOverflow);");
			addLine(sb, "  }");
		}
		// While nothing is selected the bar is hidden, so resizing is ignored until the next
		// selection lays it out again.
		addLine(sb, "  window.addEventListener('resize', function() { if (selected.length > 0) { layoutBar(); } });");
		addLine(sb, "})();");
		addLine(sb, "</script>");
		return sb.toString();
	}
	
	private static String getSvg(String icon) {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" + icon + "</svg>";
	}
	
	private static String encodeForHtml(String text) {
		// A null label becomes empty. "&" is replaced first so the entities added afterwards are
		// not encoded twice.
		return (text != null ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : "");
	}
	
	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
