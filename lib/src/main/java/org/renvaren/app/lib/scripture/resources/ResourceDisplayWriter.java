/*
 * Builds a complete HTML page listing every resource collection that the given book collection's
 * resource config marks as available, each with a checkbox image showing whether it is displayed.
 * Output is written in document order through BaseWriter's start, add and end helpers, then
 * returned by getHtml. Each listed item gets the id "R-n" on its div and "I-n" on its image, where
 * n counts only the listed items. The embedded script turns a click into navigation to "R-n" and
 * defines changeCheckbox so the image can be swapped later. Icon colour follows the dark or light
 * theme, and the checkbox side follows the interface text direction.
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

    public String getHtmlForResourceConfig(BookCollection bc) {
        startHtml();
        writeHead();
        startBody("resource-config");
        String heading = getString("Resources_Config_Heading");
        // A '~' in the localized heading becomes a non-breaking space, keeping the words on either
        // side on one line.
        heading = heading.replace("~", "&nbsp;");
        addLine(div("resource-config-heading", heading));
        addLine(startDiv("resource-config-items"));
        // The index advances only for listed collections, so ids run 0, 1, 2 without gaps: if the
        // first collection is unavailable, the second gets "R-0".
        int index = 0;
        ResourceCollections resourceCollections = getLibrary().getResourceCollections();
        boolean isRtl = isRTL();
        for (ResourceCollection resourceCollection : resourceCollections) {
            ResourceCollectionConfig rcConfig = bc.getResourceConfig().getResourceCollectionConfigFromId(resourceCollection.getId());
            // Collections with no config entry, or marked unavailable, are left off the page.
            if (rcConfig != null && rcConfig.isAvailable()) {
                String title = resourceCollection.getTitle();
                addLine(startDiv("resource-config-item", "R-" + index));
                addLine(startDiv(isRtl ? "resource-config-checkbox-right" : "resource-config-checkbox-left"));
                String imgFilename = getCheckboxImageFilename(rcConfig.isDisplayed());
                // The "I-" prefix is the id changeCheckbox looks up, so the two must match.
                String img = "<img id=\"I-" + index + "\" src=\"" + imgFilename + "\">";
                addLine("<span>" + img + "</span>");
                addLine(endDiv());
                addLine(div("resource-config-title", title));
                // end resource-config-item
                addLine(endDiv());
                index++;
            }
        }
        // end resource-config-items
        addLine(endDiv());
        addLine(NEWLINE);
        addLine("<script>");
        // The script comes after the item markup, so getElementsByTagName finds the item divs
        // already in the page.
        writeJavaScriptAtEndOfSetupQuestion();
        addLine("</script>");
        endBody();
        endHtml();

        return getHtml();
    }

    private String getCheckboxImageFilename(boolean checked) {
        String result;
        // White icons for a dark theme, black ones otherwise, so the checkbox stays visible
        // against the background.
        if (getConfig().isDarkColorTheme()) {
            result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        } else {
            result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }
        return result;
    }

    /**
     * With no current interface language the page is laid out left to right.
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
        // Both the container and the items have classes containing 'resource-config-item', so
        // stopping propagation keeps one click from being handled twice.
        addLine("    e.stopPropagation();");
        addLine("    var target = e.target;");
        // Walks up from the clicked node to the nearest element with an id; that is either the
        // image "I-n" or the item "R-n", and both prefixes are two characters long, so
        // substring(2) gives n either way.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(2);");
        addLine("    window.location.href = 'R-' + index;");
        addLine("}");
        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('I-' + index)");
        addLine("    if (value) {");
        // File names are fixed when the page is generated, so a later theme change does not alter
        // them until the page is rebuilt.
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
        // Font rules are written before the style rules that may use those fonts.
        writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        // HTML export gets multi-line rules; every other export type gets single-line rules.
        CssRuleStyle cssStyle = mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;
        for (Style style : config.getStyles()) {
            // Interface styles and styles with blank names are skipped, so only named content
            // styles become CSS rules.
            if (!StyleName.isUserInterfaceStyle(style.getName()) && StringUtils.isNotBlank(style.getName())) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(cssRule);
            }
        }

        addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
        addLine("    -webkit-tap-highlight-color: transparent;");
        addLine(".plan-checkbox-image { display:block; }");
    }


}
