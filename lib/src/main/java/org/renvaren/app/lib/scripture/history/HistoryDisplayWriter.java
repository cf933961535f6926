/*
 * Builds a complete HTML page that lists the history newest first. Its CSS comes from the
 * library's configured styles, and a script turns a click on an entry into navigation to 'I-' plus
 * that entry's index. Each entry shows its book collection name when more than one collection
 * exists, then the reference's display text and the date. The date is aligned left for a
 * right-to-left layout and right otherwise. An empty history yields two messages instead. Layout
 * direction is read once at construction, and only the value 1 counts as right-to-left.
 */
package org.renvaren.app.lib.scripture.history;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.TextWriter;

public class HistoryDisplayWriter  extends TextWriter {

    private final AppLibrary mLibrary;
    private final int mLayoutDirection;

    public HistoryDisplayWriter(AppLibrary library) {
        mLibrary = library;
        // The direction is fixed for this writer's lifetime. A missing value defaults to 0, which
        // is treated as not right-to-left.
        mLayoutDirection = library.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
    }

    public String getHtmlForHistory(History history) {

        startHtml();

        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElements();
        endStyle();
        endHead();
        startBody("history");

        // The script is written after all items, so its getElementsByTagName call finds every
        // entry div already in the page.
        if (!history.isEmpty()) {
            // most recent items first; the element id is the item's index in the history
            for (int index = history.size() - 1; index >= 0; index--) {
                HistoryItem item = history.get(index);
                // For a three-item history the top block gets id 2, so clicking it navigates to
                // 'I-2'.
                addHistoryItem(item, Integer.toString(index));
            }
        }
        else {
            addLine(div("history-message-none", getString("History_None")));
            addLine(div("history-message-none-info", getString("History_None_Info")));
        }
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");
        endBody();

        endHtml();

        return getHtml();
    }

    private void addHistoryItem(HistoryItem historyItem, String id) {
        // Items without a reference, or with a blank display string, produce no markup, so the ids
        // on the page can skip indices.
        if (historyItem.hasReference()) {
            String bcId = "";
            // An unknown collection id leaves bc null and bcId empty, and the null bc is still
            // passed to getReferenceDisplayString.
            BookCollection bc = mLibrary.getBookCollectionFromId(historyItem.getReference().getBookCollectionId());
            if (bc != null) {
                bcId = bc.getId();
            }
            String bookId = historyItem.getReference().getBookId();

            String refTitle = mLibrary.getReferenceDisplayString(bc, historyItem.getReference());
            if (StringUtils.isNotBlank(refTitle)) {
                addLine("<div id=\"" + id + "\" class=\"history-item-block\">");
                // The collection name line appears only when the library holds several collections
                // and the name is not blank.
                if (mLibrary.getBookCollections().size() > 1) {
                    String bcName = (bc != null) ? bc.getName().getFirstText() : "";
                    if (StringUtils.isNotBlank(bcName)) {
                        addLine(div("history-item-book-collection", bcName));
                    }
                }
                String className = getClassName("history-item-reference", bcId, bookId);
                addLine(startDiv(className));
                addLine(refTitle);
                addLine(endDiv());
                if (historyItem.hasDate()) {
                    // For a left-to-right layout this gives the classes "history-item-date
                    // history-align-right".
                    addLine(startDiv("history-item-date " + getDatePosition()));
                    addLine(formatDateAndTime(historyItem.getDate()));
                    addLine(endDiv());
                }
                addLine(endDiv());
            }
        }
    }

    private String getDatePosition() {
        return isLayoutRtl() ? "history-align-left" : "history-align-right";
    }

    private boolean isLayoutRtl() {
        return mLayoutDirection == 1;
    }

    private String formatReference(Reference ref) {
        BookCollection bc = mLibrary.getBookCollectionFromId(ref.getBookCollectionId());
        return mLibrary.getReferenceDisplayString(bc, ref);
    }

    private void writeCssElements() {

        Config config = mLibrary.getConfig();

        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();

        // HTML export gets multi-line CSS rules; any other export type gets single-line rules.
        CssRuleStyle cssStyle =
                (mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;

        for (Style style : config.getStyles()) {
            // Section-heading and user-interface styles are left out of this page's CSS.
            if (!style.isStylesSectionHeading() && !style.isUserInterfaceStyle()) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(cssRule);
            }
        }

        for (BookCollection bc : mLibrary.getBookCollections()) {
            StylesInfo bcStylesInfo = bc.getStylesInfo();
            // Every collection gets a rule for the reference div. A book gets its own rule after
            // it only when its styles do not use the defaults.
            addSpecificStyleDefinition("div.history-item-reference", colorDefs, colorTheme,
                    bc, null, bcStylesInfo);

            for (Book book : bc.getBooks()) {
                StylesInfo bookStylesInfo = book.getStylesInfo();
                if (!bookStylesInfo.isUseDefaults()) {
                    addSpecificStyleDefinition("div.history-item-reference", colorDefs, colorTheme,
                            bc, book, bookStylesInfo);
                }
            }
        }
    }

    /**
     * The click handler walks up from the clicked node to the nearest element with a non-empty id,
     * which is an entry block whose id is the history index.
     */
    private void writeJavaScriptAtEnd() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = 'I-' + target.id;");
        addLine("}");
        addLine("");
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if ((els[i].className.indexOf('history-item-block') >= 0) || (els[i].className.indexOf('history-item-referemce') >= 0) || (els[i].className.indexOf('history-item-date') >= 0)) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    private String getCurrentInterfaceLanguageFontFamily() {
        WritingSystem lang = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
        return (lang != null) ? lang.getFontFamily() : "system";
    }
}
