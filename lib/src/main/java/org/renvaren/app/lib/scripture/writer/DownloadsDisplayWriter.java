/*
 * Builds the HTML pages for choosing audio downloads at three levels: the whole library, one book
 * collection, and one book. Each public method writes into the buffer inherited from TextWriter in
 * the same fixed order: head with meta tags and CSS, a body of clickable item divs, then an inline
 * script. The page is read back with getHtml. The library supplies the styles, fonts, colour theme
 * and the items. The layout direction, read once at construction, only affects where the dropdown
 * menu CSS places the menu.
 */
package org.renvaren.app.lib.scripture.writer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

public class DownloadsDisplayWriter extends TextWriter {

    public static final boolean DO_NOT_SHOW_DATE = false;

    private final AppLibrary mLibrary;
    private final Locale mLocale;
    /**
     * Read from the runtime value "layout-direction", which falls back to 0 when the value is
     * absent; isLayoutRtl treats only 1 as right-to-left.
     */
    private final int mLayoutDirection;

    //region Constructor
    public DownloadsDisplayWriter(AppLibrary library) {
        mLibrary = library;
        mLocale = Locale.getDefault();
        mLayoutDirection = library.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
    }
    //endregion

    //region Public methods

    public String getHtmlForDownloads() {
        // The start and end calls must stay paired and nested, because each one only appends
        // markup; the CSS must be written between startStyle and endStyle.
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElements();
        writeCssForDropdownMenu();
        endStyle();
        endHead();
        startBody("downloads");
        // The index is the position in the list, counting items without audio too
        int index = 0;
        // With more than one collection, the page lists collections; otherwise it lists the books
        // of the first collection. The index advances for every entry, including those skipped for
        // having no audio, so ids keep each item's list position: with collections A (audio), B
        // (none), C (audio), the ids are BC-0 and BC-2.
        if (mLibrary.getBookCollections().size() > 1) {
            for (BookCollection bc : mLibrary.getBookCollections()) {
                if (bc.hasAudioFiles())
                    addDownloadBookCollectionItem(bc, index);
                index++;
            }
        }
        else {
            BookCollection bc = mLibrary.getFirstBookCollection();
            for (Book book : bc.getBooks()) {
                if (book.hasAudioFiles())
                    addDownloadBookItem(bc, book, index);
                index++;
            }
        }
        // The script comes after the items so that its getElementsByTagName loop finds the item
        // divs already in the document.
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForBookCollectionDownloads(BookCollection bc) {
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElements();
        writeCssForDropdownMenu();
        endStyle();
        endHead();
        startBody("downloads");
        // As on the library page, the index counts books without audio too, so B- ids match
        // positions in the collection's book list.
        int index = 0;
        for (Book book : bc.getBooks()) {
            if (book.hasAudioFiles())
                addDownloadBookItem(bc, book, index);
            index++;
        }
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");
        endBody();
        endHtml();
        return getHtml();

    }

    public String getHtmlForBookDownloads(BookCollection bc, Book book) {
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElements();
        writeCssForDropdownMenu();
        endStyle();
        endHead();
        startBody("downloads");
        // The title and the select-all row come before the chapter rows; chapters without audio
        // get no row.
        addLine(div("download-title-book", book.getName()));
        addSelectAllCheckbox();
        for (Chapter chapter : book.getChapters()) {
            if (chapter.hasAudio())
                addDownloadChapterItem(chapter);
        }
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");
        endBody();
        endHtml();
        return getHtml();
    }

    //endregion

    //region Private methods
    private void addDownloadBookCollectionItem(BookCollection bc, int index) {
        // The div id is what onClickItem writes to window.location.href when the item is clicked.
        addLine(startDiv("download-item", "BC-" + index));
        addLine(div("download-bc", bc.getName().getFirstString()));
        addLine(endDiv());
    }

    private void addDownloadBookItem(BookCollection bc, Book book, int index) {
        addLine(startDiv("download-item", "B-" + index));
        addLine(div("download-book", book.getName()));
        addLine(endDiv());
    }

    private void addDownloadChapterItem(Chapter chapter) {
        boolean isRtl = false;
        // Chapter rows are identified by chapter number rather than list position, as "C-" plus
        // the number, and their checkbox image as "CC-" plus the number.
        addLine(startDiv("download-item", "C-" + chapter.getChapterNumber()));
        addLine(startDiv(isRtl ? "download-checkbox-right" : "download-checkbox-left"));
        String imgFilename = getCheckboxImageFilename(false);
        // This id must match the 'CC-' + index lookup in the generated changeCheckbox, so index
        // there is the chapter number string.
        String img = "<img id=\"CC-" + chapter.getChapterNumberAsString() + "\" src=\"" + imgFilename + "\">";
        addLine("<span>" + img + "</span>");
        addLine(endDiv());
        addLine(div("download-chapter", "Chapter " + chapter.getChapterNumberAsString()));
        addLine(endDiv());
    }

    private void addSelectAllCheckbox() {
        boolean isRtl = false;
        addLine(startDiv("download-select-all-item"));
        addLine(startDiv(isRtl ? "download-checkbox-right" : "download-checkbox-left"));
        String imgFilename = getCheckboxImageFilename(false);
        // "CC-ALL" also starts with "CC-", so checkAllCheckboxes in the script sets this image to
        // checked as well.
        String img = "<img id=\"CC-ALL\" src=\"" + imgFilename + "\">";
        addLine("<span>" + img + "</span>");
        addLine(endDiv());
        addLine(div("download-select-all", "Select All"));
        addLine(endDiv());
    }

    /**
     * Dark colour themes get the white icons and other themes the black ones; checked picks the
     * filled box and unchecked picks the outline.
     */
    private String getCheckboxImageFilename(boolean checked) {
        String result;
        if (getConfig().isDarkColorTheme())
            result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        else
            result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        return result;
    }

    private AppConfig getConfig() {
        return mLibrary.getConfig();
    }

    private String prepareTextForHtml(String input) {
        String result = input;
        if (result.contains("~")) {
            // The tilde is replaced with the superclass's mNbsp string; then both CRLF and LF line
            // endings become a <br/> tag.
            result = result.replaceAll("~", mNbsp);
        }
        result = result.replaceAll("\\r?\\n", "<br/>");
        return result;
    }

    private boolean isLayoutRtl() {
        // 1 = right-to-left layout direction
        return (mLayoutDirection == 1);
    }

    private String formatDate(Date date) {
        // A new formatter is made on each call with the locale captured at construction, giving a
        // two-digit day, abbreviated month name and four-digit year.
        SimpleDateFormat dest = new SimpleDateFormat("dd MMM yyyy", mLocale);
        return dest.format(date);
    }

    private String formatReference(Reference ref) {
        // The reference carries only a collection id, so the collection is looked up first for the
        // library's display string.
        BookCollection bc = mLibrary.getBookCollectionFromId(ref.getBookCollectionId());
        return mLibrary.getReferenceDisplayString(bc, ref);
    }

    private void writeCssElements() {
        Config config = mLibrary.getConfig();
        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        // HTML exports get multi-line CSS rules and every other export type gets single-line
        // rules.
        CssRuleStyle cssStyle = (mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;
        for (Style style : config.getStyles()) {
            // Don't generate rules for user interface styles
            if (! style.isStylesSectionHeading() && ! style.isUserInterfaceStyle()) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(cssRule);
            }
        }
        for (BookCollection bc : mLibrary.getBookCollections()) {
            StylesInfo bcStylesInfo = bc.getStylesInfo();
            // Every collection gets its own download-bc-title rule, but a book gets a
            // download-book-title rule only when its styles info is not set to use defaults.
            addSpecificStyleDefinition("div.download-bc-title", colorDefs, colorTheme, bc, null, bcStylesInfo);
            for (Book book : bc.getBooks()) {
                StylesInfo bookStylesInfo = book.getStylesInfo();
                if (!bookStylesInfo.isUseDefaults())
                    addSpecificStyleDefinition("div.download-book-title", colorDefs, colorTheme, bc, book, bookStylesInfo);
            }
        }
    }

    private void writeJavaScriptAtEnd() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        // The loop climbs from the clicked element to the nearest ancestor with a non-empty id. A
        // click on a name div inside a download item reaches the item's id, for example "C-3". A
        // click on a checkbox image stops at the image's own "CC-" id.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = target.id;");
        addLine("}");
        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('CC-' + index)");
        addLine("    if (value) {");
        // The icon file names are resolved in Java while the page is built, so the script uses the
        // colour theme in force at that moment.
        addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function checkAllCheckboxes() {");
        // The attribute prefix selector matches every chapter checkbox and the select-all image.
        addLine("    var checkboxes = document.querySelectorAll('[id^=\"CC-\"]');");
        addLine("    checkboxes.forEach(function(checkbox) {");
        addLine("        checkbox.src = '" + getCheckboxImageFilename(true) + "';");
        addLine("    });");
        addLine("}");
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        // indexOf matches substrings, so any div whose class list contains one of these names gets
        // the click handler.
        addLine("    if ((els[i].className.indexOf('download-item') >= 0) || (els[i].className.indexOf('download-select-all-item') >= 0) || (els[i].className.indexOf('download-chapter') >= 0) || (els[i].className.indexOf('download-book') >= 0) || (els[i].className.indexOf('download-bc') >= 0)) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    private void writeCssForDropdownMenu() {
        addLine(".dropbtn { color: gray; border: none; cursor: pointer; }");
        addLine(".dropbtn:hover, .dropbtn:focus { }");
        // In right-to-left layouts the menu floats left, and in all other layouts it floats right;
        // the dropdown content is offset 12px from the same side.
        String menuPos = (isLayoutRtl()) ? "left" : "right";
        addLine(".dropdown { float: " + menuPos + "; position: relative; display: inline-block; }");
        String fontFamily = getCurrentInterfaceLanguageFontFamily();
        String contentPos = (isLayoutRtl()) ? "left" : "right";
        addLine(".dropdown-content { display: none; position: absolute; " + contentPos + ": 12px; font-family: " + fontFamily + "; background-color: #f9f9f9; min-width: 160px; box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2); z-index: 1; }");
        addLine(".dropdown-content a { color: black; padding: 12px 16px; text-decoration: none; display: block; }");
        addLine(".dropdown-content a:hover { background-color: #f1f1f1; }");
        addLine(".show { display: block; }");
        addLine(".hidden { display: none; }");
    }

    private String getCurrentInterfaceLanguageFontFamily() {
        WritingSystem lang = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
        // When no interface language is set, the CSS falls back to the font family name "system".
        return (lang != null) ? lang.getFontFamily() : "system";
    }

    //endregion
}
