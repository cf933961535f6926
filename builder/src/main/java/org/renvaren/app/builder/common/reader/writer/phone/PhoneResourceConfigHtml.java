package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceDisplayWriter;

//---------------------------------------------------------------------------------------
/**
 * Provides HTML for a phone in-app view that lets users configure which resources are displayed. This
 * adapts the HTML of the resource display writer, with a script that handles clicks on the
 * resource rows.
 */
public class PhoneResourceConfigHtml
{
	/** Link ID prefix for toggling the display of a resource collection. */
	public static final String LINK_TOGGLE_PREFIX = "RESOURCE-CONFIG-";
	/** Link ID for returning to the text view. */
	public static final String LINK_BACK = "RESOURCE-CONFIG-BACK";

	/** Checkbox icon filenames referenced by ResourceDisplayWriter. */
	private static final String[] CHECKBOX_ICONS = {
		"ic_checkbox_24_black.png", "ic_checkbox_24_white.png",
		"ic_checkbox_outline_24_black.png", "ic_checkbox_outline_24_white.png"};

	/**
	 * Both references are kept as given; each call to getHtml reads the current configuration and
	 * display state from them.
	 */
	private final AppLibrary mLibrary;
	private final BookCollection mBookCollection;

	//-----------------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public PhoneResourceConfigHtml(AppLibrary library, BookCollection bc)
	{
		mLibrary = library;
		mBookCollection = bc;
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the complete HTML for the resource configuration view, ready for a WebView.
	 *
	 * @param fontDir font directory passed to the resource display writer
	 * @param contentMaxWidth maximum content width
	 * @param screenHeight screen height
	 */
	public String getHtml(String fontDir, int contentMaxWidth, int screenHeight)
	{
		Config config = mLibrary.getConfig();

		// A new writer per call, so the font directory set here does not leak into other pages.
		ResourceDisplayWriter writer = new ResourceDisplayWriter(mLibrary);
		writer.setFontDir(fontDir);
		String sHtml = writer.getHtmlForResourceConfig(mBookCollection);

		// Add the script that handles the checkbox clicks before the end of the body.
		int nBodyEnd = sHtml.lastIndexOf("</body>");
		// Without a closing body tag the page is returned without the click script, so rows show
		// but cannot be toggled.
		if (nBodyEnd >= 0)
			sHtml = sHtml.substring(0, nBodyEnd) + getScript() + sHtml.substring(nBodyEnd);

		// Replace the checkbox icon file names with embedded data URIs.
		for (String sIcon : CHECKBOX_ICONS)
			sHtml = sHtml.replace(sIcon, PhoneLayoutHtml.getIconDataUri(sIcon));

		// A blank translation falls back to the English title below.
		String sTitle = config.getTranslationMappings()
			.getTranslatedString("Resources_Config_Title");
		String sBackground = PhonePreviewHtml.getColor(config, "body.resource-config",
			"background-color", "#FFFFFF");
		// Disable text selection for the checkbox rows.
		String sCss = "body, body * { -webkit-user-select: none; user-select: none; }\n"
			+ "div.resource-config-item { cursor: pointer; }\n";
		// The extra CSS is passed along with the page so that text selection stays off over the
		// whole view.
		PhonePreviewHtml phoneHtml = PhonePreviewHtml.forApp(config);
		return phoneHtml.insertIntoHtml(sHtml, StringUtils.isNotBlank(sTitle) ? sTitle
			: "Select Resources", LINK_BACK, contentMaxWidth, screenHeight, sBackground, sCss);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Get the script for toggling the display of resource collections. Clicking a row toggles its
	 * checkbox icon locally; the link ID (RESOURCE-CONFIG-n) is also passed to the viewer.
	 */
	private String getScript()
	{
		// Capture the initial checked state of each listed collection, in order, so the icon can
		// be toggled based on its current state.
		List<ResourceCollection> listResources = PhoneTextChoices
			.getListedResourceCollections(mLibrary, mBookCollection);
		StringBuilder sbStates = new StringBuilder();
		for (ResourceCollection rc : listResources)
		{
			// The separator goes before every entry but the first, so one collection gives "true"
			// and none gives an empty array literal.
			if (sbStates.length() > 0)
				sbStates.append(", ");
			// Entries follow the order of the listed collections, which the script indexes by the
			// number after "R-" in each row ID.
			sbStates.append(PhoneTextChoices.isResourceDisplayed(mLibrary, mBookCollection,
				rc.getId()));
		}

		// The listener is registered in the capture phase and stops propagation, so a row click is
		// handled here before any handler inside the row; the viewer receives the same index that
		// was flipped locally.
		return "<script type=\"text/javascript\">\n"
			+ "(function() {\n"
			+ "  var displayed = [" + sbStates + "];\n"
			+ "  document.addEventListener('click', function(e) {\n"
			+ "    var item = e.target.closest ? e.target.closest('div.resource-config-item') : null;\n"
			+ "    if (item && item.id && (item.id.indexOf('R-') === 0)) {\n"
			+ "      e.stopPropagation();\n"
			+ "      e.preventDefault();\n"
			+ "      var index = parseInt(item.id.substring(2), 10);\n"
			+ "      displayed[index] = !displayed[index];\n"
			+ "      changeCheckbox(index, displayed[index]);\n"
			+ "      if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('"
			+ LINK_TOGGLE_PREFIX + "' + index); }\n"
			+ "    }\n"
			+ "  }, true);\n"
			+ "})();\n"
			+ "</script>\n";
	}
}
