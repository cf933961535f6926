/*
 * Builds the HTML page where the user picks which resource collections to display.
 * getHtmlForResourceConfig writes the head with fonts and non-interface styles. It then writes one
 * clickable row for each library collection that the book collection marks as available, followed
 * by a script. Rows and checkbox images carry ids built from a running index, and a click
 * navigates to 'R-' plus that index so the host can act on it. The host can call changeCheckbox to
 * redraw a checkbox. The color theme and the interface text direction choose the checkbox icons
 * and which side they sit on.
 */
package org.renvaren.app.lib.scripture.resources;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class ResourceDisplayWriter extends BaseWriter {

    private final AppLibrary mLibrary;

    public ResourceDisplayWriter(AppLibrary library) {
        mLibrary = library;
    }

    // ========================================================================
    // Write the page for choosing which resource collections are displayed
    // ========================================================================
    public String getHtmlForResourceConfig(BookCollection bc) {
        startHtml();

        writeHead();
        startBody("resource");

        // heading
        String heading = getString("Resources_Config_Heading");
        // A tilde in the localized heading stands for a non-breaking space.
        heading = heading.replace("~", "&nbsp;");
        addLine(div("resource-config-heading", heading));

        // items
        addLine(startDiv("resource-config-items"));
        // Counts only the rows actually written, so an index gives the position among shown
        // collections, not among all library collections.
        int index = 0;

        ResourceCollections resourceCollections = getLibrary().getResourceCollections();
        boolean isRtl = isRTL();
        for (ResourceCollection resourceCollection : resourceCollections) {

            // Collections with no config entry in this book collection, or whose entry is not
            // available, get no row.
            ResourceCollectionConfig rcConfig = bc.getResourceConfig().getResourceCollectionConfigFromId(resourceCollection.getId());
            if (rcConfig != null && rcConfig.isAvailable()) {

                String title = resourceCollection.getTitle();

                addLine(startDiv("resource-config-item", "R-" + index));
                addLine(startDiv((isRtl ? "resource-config-checkbox-right" : "resource-config-checkbox-left")));
                String imgFilename = getCheckboxImageFilename(rcConfig.isDisplayed());
                // The I- prefix has the same length as R-, so the script's substring(2) yields the
                // index from either id.
                String img = "<img id=\"I-" + index + "\" src=\"" + imgFilename + "\">";
                addLine ("<span>" + img + "</span>");
                addLine(endDiv());
                addLine(div("resource-config-title", title));
                addLine(endDiv()); // resource-config-item
                index++;
            }
        }
        addLine(endDiv());

        addLine(NEWLINE);
        addLine("<script>");
        // The script runs after the rows exist, because it attaches handlers to divs already in
        // the page.
        writeJavaScriptAtEndOfSetupQuestion();
        addLine("</script>");
        endBody();
        endHtml();

        return getHtml();
    }

    /**
     * White icons for a dark theme, black ones otherwise. The script reuses these names, so
     * toggled images match the first render.
     */
    private String getCheckboxImageFilename(boolean checked) {
        String result;
        if (getConfig().isDarkColorTheme()) {
            result = (checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png");
        } else {
            result = (checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png");
        }
        return result;
    }

    /**
     * Left-to-right when no interface language is set.
     */
    private boolean isRTL() {
        boolean result = false;
        WritingSystem lang = getConfig().getCurrentInterfaceLanguage();
        if (lang != null) {
            result = lang.getTextDirection().isRTL();
        }
        return result;
    }

    private void writeJavaScriptAtEndOfSetupQuestion() {
        addLine("function onClickItem(e) {");
        addLine("    e.stopPropagation();");
        addLine("    var target = e.target;");
        // Walks up from the clicked node to the nearest node with an id, which is either the
        // checkbox image or the item div.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(2);");
        addLine("    window.location.href = 'R-' + index;");
        addLine("}");
        addLine("");

        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('I-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        // The substring test also matches the enclosing resource-config-items div. stopPropagation
        // in onClickItem keeps a click from also reaching that div's handler.
        addLine("    if (els[i].className.indexOf('resource-config-item') >= 0) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }

    private Config getConfig() {
        return mLibrary.getConfig();
    }

    private void writeHead() {
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        addLine("<title>" + getString("Menu_Plans") + "</title>");

        writeStyles();

        endHead();
        addLine("");
    }

    private void writeStyles() {
        addLine("<style type=\"text/css\">");
        writeCssElements();
        addLine("</style>");
    }

    private void writeCssElements() {
        Config config = getConfig();
        writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

        // colors and styles from config
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        // Full HTML export gets multi-line CSS rules; other export types get single-line ones.
        CssRuleStyle cssStyle =
            (mExportType == ExportType.HTML
                ? CssRuleStyle.MULTI_LINE
                : CssRuleStyle.SINGLE_LINE);

        for (Style style : config.getStyles()) {
            // Interface styles and styles with blank names are left out of the page.
            if (!StyleName.isUserInterfaceStyle(style.getName()) && StringUtils.isNotBlank(style.getName())) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(cssRule);
            }
        }

        // touch highlight settings
        addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
        addLine("    -webkit-tap-highlight-color: transparent;");

        addLine(".plan-checkbox-image { display:block; }");


    }
}
