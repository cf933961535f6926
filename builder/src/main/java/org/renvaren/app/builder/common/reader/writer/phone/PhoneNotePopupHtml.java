package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.Collections;
import java.util.Map;

/**
 * Assembles the phone reader's shared note popup: the popup {@code div} (with its CSS and
 * click-to-dismiss behavior), the {@code window.initFootnotes(...)} function that wires footnote links
 * to open the popup, and optional resources whose {@code "r-<id>"} links open pre-rendered HTML in the
 * popup (see {@link #RESOURCE_LINK_PREFIX}).
 */
public class PhoneNotePopupHtml {

	/** Gap, in pixels, between the popup's bottom edge and the bottom toolbar. */
	private static final int BOTTOM_GAP = 10;

	/** Prefix for a resource-link anchor's {@code href}, followed by the resource id. */
	public static final String RESOURCE_LINK_PREFIX = "r-";

	/** Private constructor for this class. */
	private PhoneNotePopupHtml() {
	}

	/**
	 * Inserts the shared popup HTML into a page's HTML, just before its closing {@code </body>} tag.
	 *
	 * @param html the page HTML
	 * @param backgroundColor the popup background color (a CSS color)
	 * @return the HTML with the popup inserted
	 */
	public static String insertIntoHtml(String html, String backgroundColor) {
		// With an empty map, no resource templates and no script are emitted.
		return insertIntoHtml(html, backgroundColor, Collections.emptyMap());
	}

	/**
	 * Inserts the shared popup HTML and any resources just before the page HTML's closing
	 * {@code </body>} tag. The HTML is returned unchanged if it has no {@code </body>} tag.
	 *
	 * @param html the page HTML
	 * @param backgroundColor the popup background color (a CSS color)
	 * @param resources the resources, keyed by resource id, each rendered to an HTML string (shown
	 *        verbatim when the corresponding link is tapped)
	 * @return the HTML with the popup inserted
	 */
	public static String insertIntoHtml(String html, String backgroundColor,
			Map<Integer, String> resources) {
		String result = html;
		// lastIndexOf is used so that the insertion goes before the final closing body tag, even
		// if an earlier "</body>" appears in the text.
		int bodyEnd = result.lastIndexOf("</body>");
		if (bodyEnd >= 0) {
			// The popup markup comes before the resource script. Its script defines
			// window.appShowNote, and the resource handler only calls that at click time.
			result = result.substring(0, bodyEnd) + getHtml(backgroundColor) +
					getResourcesHtml(resources) + result.substring(bodyEnd);
		}
		return result;
	}

	/**
	 * Emits resource support.
	 *
	 * <p>Each resource's HTML is stored in an inert {@code template} element keyed by a
	 * {@code data-resource-id} attribute, so it is not part of the page's live DOM until shown. A single
	 * delegated capture-phase click listener intercepts any {@code r-<id>} anchor and shows the matching
	 * template's {@code innerHTML} through {@code window.appShowNote}.</p>
	 *
	 * @param resources the resources, keyed by resource id, each rendered to an HTML string
	 * @return the resource template HTML and handler script, or an empty string if there are none
	 */
	private static String getResourcesHtml(Map<Integer, String> resources) {
		StringBuilder sb = new StringBuilder();
		// When there are no resources, both the templates and the listener are left out.
		if (!resources.isEmpty()) {
			for (Map.Entry<Integer, String> entry : resources.entrySet()) {
				// Values are inserted verbatim, so each one must be well-formed HTML that contains
				// no "</template>".
				addLine(sb, "<template class=\"app-resource\" data-resource-id=\"" +
						entry.getKey() + "\">" + entry.getValue() + "</template>");
			}
			addLine(sb, "<script type=\"text/javascript\">");
			addLine(sb, "(function() {");
			// The capture phase (true) runs before bubbling handlers, and stopPropagation then
			// keeps the dismiss listener from closing the popup that was just opened.
			addLine(sb, "  document.addEventListener('click', function(e) {");
			addLine(sb, "    var a = (e.target && e.target.closest) ? e.target.closest('a') : null;");
			addLine(sb, "    var href = a ? (a.getAttribute('href') || '') : '';");
			// Only hrefs that start with the prefix are handled; for example, "r-12" looks up the
			// template whose data-resource-id is 12.
			addLine(sb, "    if (href.indexOf('" + RESOURCE_LINK_PREFIX + "') !== 0) { return; }");
			addLine(sb, "    e.preventDefault();");
			addLine(sb, "    e.stopPropagation();");
			addLine(sb, "    var t = document.querySelector('template.app-resource[data-resource-id=\"' + " +
					"href.substring(" + RESOURCE_LINK_PREFIX.length() + ") + '\"]');");
			addLine(sb, "    if (t && window.appShowNote) { window.appShowNote(t.innerHTML); }");
			addLine(sb, "  }, true);");
			addLine(sb, "})();");
			addLine(sb, "</script>");
		}
		return sb.toString();
	}

	/**
	 * Returns the popup HTML fragment (CSS, markup and script). The popup is placed above the bottom
	 * toolbar when that toolbar is visible.
	 *
	 * @param backgroundColor the popup background color (a CSS color)
	 * @return the HTML fragment for the shared note popup
	 */
	private static String getHtml(String backgroundColor) {
		StringBuilder sb = new StringBuilder();
		// Popup style + markup.
		addLine(sb, "<style type=\"text/css\">");
		addLine(sb, "#app-note-popup { display: none; position: absolute; left: 2.5%; width: 95%; height: 40%; " +
				"z-index: 3000; box-sizing: border-box; overflow-y: auto; " +
				"padding: 6px; border-radius: 2px; background: " + backgroundColor + "; " +
				"box-shadow: 0 6px 24px rgba(0,0,0,.4); }");
		addLine(sb, "#app-note-popup.open { display: block; }");
		addLine(sb, "#app-note-popup-content { padding: 4px 6px; }");
		addLine(sb, "</style>");
		addLine(sb, "<div id=\"app-note-popup\"><div id=\"app-note-popup-content\"></div></div>");

		// Popup JavaScript. It defines showNote (exposed globally as appShowNote, so resources can open
		// the popup) and initFootnotes, which wires the given footnote links to the popup. A document-level
		// click listener dismisses the popup on any tap that doesn't land inside it. The bottom position is
		// computed from the live toolbar height.
		addLine(sb, "<script type=\"text/javascript\">");
		addLine(sb, "(function() {");
		addLine(sb, "  var popup = document.getElementById('app-note-popup');");
		addLine(sb, "  var content = document.getElementById('app-note-popup-content');");
		addLine(sb, "  function showNote(noteHtml) {");
		addLine(sb, "    content.innerHTML = noteHtml;");
		addLine(sb, "    var bar = document.getElementById('toolbar-bottom');");
		// A hidden toolbar counts as height 0, so the popup then sits BOTTOM_GAP px above the page
		// bottom, for example 10 + 48 = 58px when the toolbar is 48px tall.
		addLine(sb, "    var barHeight = (bar && (getComputedStyle(bar).display !== 'none')) ? bar.offsetHeight : 0;");
		addLine(sb, "    popup.style.bottom = (" + BOTTOM_GAP + " + barHeight) + 'px';");
		// Each note starts scrolled to the top, even after a long note was scrolled down.
		addLine(sb, "    popup.scrollTop = 0;");
		addLine(sb, "    popup.classList.add('open');");
		addLine(sb, "  }");
		addLine(sb, "  window.appShowNote = showNote;");
		addLine(sb, "  window.initFootnotes = function(notes) {");
		addLine(sb, "    Object.keys(notes).forEach(function(id) {");
		addLine(sb, "      var link = document.getElementById(id);");
		addLine(sb, "      if (link) {");
		// The footnote handler stops propagation, so the document-level dismiss listener does not
		// immediately close the popup it opened.
		addLine(sb, "        link.addEventListener('click', function(e) {");
		addLine(sb, "          e.preventDefault();");
		addLine(sb, "          e.stopPropagation();");
		addLine(sb, "          showNote(notes[id]);");
		addLine(sb, "        });");
		addLine(sb, "      }");
		addLine(sb, "    });");
		addLine(sb, "  };");
		addLine(sb, "  document.addEventListener('click', function(e) {");
		// Taps inside the popup keep it open, and any other tap closes it.
		addLine(sb, "    if (popup.classList.contains('open') && !popup.contains(e.target)) { popup.classList.remove('open'); }");
		addLine(sb, "  });");
		addLine(sb, "})();");
		addLine(sb, "</script>");
		return sb.toString();
	}

	/**
	 * Adds a line to the StringBuilder.
	 *
	 * @param sb The StringBuilder
	 * @param line The line to add
	 */
	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
