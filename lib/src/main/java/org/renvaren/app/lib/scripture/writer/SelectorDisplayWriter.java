/*
 * Builds small HTML pages for a WebView. One page is the app bar, which shows the current book
 * name and chapter number with drop-down arrows. The other is the book selector popup, which lays
 * the books out as a single-column list or as a grid of buttons. Feature flags read once in the
 * constructor decide whether the glossary is shown, whether group titles appear, whether the popup
 * is a list or a grid, and whether the book name is a link. Each public HTML method writes the
 * head, CSS and body through the BaseWriter builder and returns getHtml(). getHtmlForBookSelector
 * also fills the used width and height, so the two size getters reflect the last popup built.
 */
package org.renvaren.app.lib.scripture.writer;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class SelectorDisplayWriter extends BaseWriter {

    private final AppLibrary mLibrary;
    /**
     * Set from the argument of getHtmlForBookSelector; addBooks subtracts the scroll bar allowance
     * from it before dividing it into columns.
     */
    private int mMaxWidth;   // max width in dp of available space in WebView/div
    /**
     * Holds the scroll bar allowance plus one column width (spacing included) times the column
     * count, as computed in addBooks.
     */
    private int mUsedWidth;   // width in dp needed for buttons
    /**
     * Starts at 48 in addBooks and grows by each row and each group title written.
     */
    private int mUsedHeight;  // height in dp needed for buttons

    /**
     * Fallback used by getButtonDimensionInPixels when the style gives no positive width.
     */
    private final int DEFAULT_BOOK_BUTTON_WIDTH = 50;  // dp
    private final int DEFAULT_BOOK_BUTTON_HEIGHT = 50;  // dp
    private final int DEFAULT_BOOK_GROUP_TITLE_HEIGHT_DP = 30;  // dp
    /**
     * Applied on both sides of a button: the CSS border is 2 * 2 = 4px, and the grid column width
     * adds the same 4.
     */
    private final int BOOK_BUTTON_SPACING = 2;  // px
    private final int BOOK_BUTTON_PADDING = 3;  // px
    private final boolean mShowGlossary;
    private final boolean mShowBookGroups;
    /**
     * True when the "book-select" feature is blank or equals "list" in any letter case; any other
     * value gives the grid layout.
     */
    private final boolean mIsBookList;
    /**
     * False only when the value is exactly "none" (case-sensitive). So "grid" gives a grid with a
     * selector, and "none" gives a grid layout with no book link in the app bar.
     */
    private final boolean mHasBookSelector;

    public SelectorDisplayWriter(AppLibrary appLibrary) {
        mLibrary = appLibrary;
        mShowGlossary = getConfig().hasFeature("book-show-glossary");  // makes it so should show the Glossary
        mShowBookGroups = getConfig().hasFeature("book-group-titles");
        String bookSelect = getConfig().getFeatures().getValue("book-select");
        mIsBookList = StringUtils.isBlank(bookSelect) || bookSelect.equalsIgnoreCase("list");
        mHasBookSelector = StringUtils.isBlank(bookSelect) || (!bookSelect.equals("none"));
    }

    /**
     * Emits a one-row table whose cells are the book name, a book arrow, the chapter number and a
     * chapter arrow. The name and book arrow link to 'B' and the chapter cells link to 'C', and
     * the cells are reversed for an RTL app layout.
     */
    public String getHtmlForAppBarBookAndChapter(BookCollection bc, Book book, String sChapterNum) {
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElementsForAppBar(bc, book);
        endStyle();
        endHead();

        startBody();

        addLine("<table class=\"book-table\">");
        addLine("<tr class=\"book-row\">");

        String sName = book.getName();
        // Falls back to the book id so the cell is never blank when the book has no name.
        if (StringUtils.isBlank(sName)) {
            sName = book.getBookId();
        }

        // actual direction might be contrary to globally chosen direction if layout direction is LTR but
        // the book default direction is RTL. It will be easier to read if the book and chapter order
        // are treated as RTL. This is done via an explicit dir attribute for the td for now.
        String sDir = bc.isTextDirectionRTL() ? "rtl" : "ltr";
        String sBookItem;
        // Only with a selector is the name wrapped in the same 'B' anchor as the arrow; otherwise
        // it is plain text.
        if (hasBookSelector()) {
            sBookItem = "<td class='book-name' dir='" + sDir + "'><a href='B'>"
                + sName + "</a></td>";
        } else {
            sBookItem = "<td class='book-name' dir='" + sDir + "'>"
                  + sName + "</td>";

        }
        String sMenuArrow = "<img src=\"" + getDropDownArrowFilename() + "\" />";
        // TODO: add title="..." to anchor??
        String sDropDownArrow = "<td class='book-drop-down'><a href='B'>"
            + sMenuArrow + "</a></td>";
        // Both chapter cells stay empty strings when no chapter number is given, so the checks
        // further down skip them.
        String sChapterNumber = "";
        String sChapterDropDownArrow = "";
        if (StringUtils.isNotBlank(sChapterNum)) {
            sChapterNumber = "<td class='chapter-number'><a href='C'>"
                + sChapterNum + "</a></td>";
            // The chapter number is always a 'C' link when present, but its arrow appears only
            // with this feature.
            boolean canSelectChapter = getConfig().hasFeature("show-chapter-selector");
            if (canSelectChapter) {
                // TODO: add title="..." to anchor??
                sChapterDropDownArrow = "<td class='book-drop-down'><a href='C'>"
                    + sMenuArrow + "</a></td>";
            }
        }
        // In an RTL app layout the cells are written in reverse, so reading from the right gives
        // book, arrow, chapter, arrow; the CSS also floats the table to the right.
        if (isAppLayoutDirectionRtl()) {
            if (StringUtils.isNotBlank(sChapterNumber)) {
                addLine(sChapterDropDownArrow);
                addLine(sChapterNumber);
            }
            if (hasBookSelector()) {
                addLine(sDropDownArrow);
            }
            addLine(sBookItem);
        } else {
            addLine(sBookItem);
            if (hasBookSelector()) {
                addLine(sDropDownArrow);
            }
            if (StringUtils.isNotBlank(sChapterNumber)) {
                addLine(sChapterNumber);
                addLine(sChapterDropDownArrow);
            }
        }

        addLine("</tr>");
        addLine("</table>");

        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Chooses the arrow by the app bar text color: a dark text color gets the black arrow, and
     * anything else, including an unparsable color, gets the white one.
     */
    private String getDropDownArrowFilename()
    {
        String sAppBarTextColor = getConfig().getStylePropertyColorValue("ui.bar.action", "color");
        return isDarkColor(sAppBarTextColor) ? "ic_arrow_drop_down_24_black.png" : "ic_arrow_drop_down_24_white.png";
    }

    /**
     * Resolves color variables to hex for the current theme, strips every '#' and reads the first
     * six hex digits as red, green and blue. For example, "#1A2B3C" gives r=26, g=43, b=60, which
     * are passed to ColorUtils.isDark with 0.5. Blank input, fewer than six digits (such as
     * "#FFF") or non-hex text all return false.
     */
    private boolean isDarkColor(String sColor)
    {
        boolean result = false;
        String sHexColor = getConfig().replaceColorVarsByHexCode(sColor, getConfig().getCurrentColorTheme());
        if (StringUtils.isNotBlank(sHexColor)) {
            sHexColor = sHexColor.replace("#", "");
            if (sHexColor.length() >= 6) {
                try {
                    int r = Integer.parseInt(sHexColor.substring(0, 2), 16);
                    int g = Integer.parseInt(sHexColor.substring(2, 4), 16);
                    int b = Integer.parseInt(sHexColor.substring(4, 6), 16);
                    result = ColorUtils.isDark(r, g, b, 0.5);
                } catch (NumberFormatException ex) {
                    result = false;
                }
            }
        }
        return result;
    }

    private boolean hasBookSelector() {
        return mHasBookSelector;
    }

    /**
     * Writes fonts and then the CSS rules for the app bar. The name and chapter cells take their
     * merged selector styles for this collection and book, followed by the app bar text color when
     * one is set.
     */
    private void writeCssElementsForAppBar(BookCollection bc, Book book) {
        Config config = mLibrary.getConfig();
        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

        String sAppBarColor = config.getStylePropertyColorValue("ui.bar.action", "background-color");
        String sAppBarTextColor = config.getStylePropertyColorValue("ui.bar.action", "color");
        // Left empty when no text color is configured, so the cells inherit their color instead of
        // getting an empty color declaration.
        String sAppBarTextColorStyle = StringUtils.isNotBlank(sAppBarTextColor) ? "color: " + sAppBarTextColor + "; " : "";

        Style bookSelectorStyle = getConfig().getMergedStyle("ui.selector.book", bc, book);
        Style chapterSelectorStyle = getConfig().getMergedStyle("ui.selector.chapter", bc, book);

        String sAlignValue = isAppLayoutDirectionRtl() ? "right" : "left";
        String sTextAlign = "text-align: " + sAlignValue + "; ";
        // Floating is added only for an RTL layout, so that the table hugs the right edge of the
        // bar.
        String sTableFloat = isAppLayoutDirectionRtl() ? "float: " + sAlignValue + "; " : "";

        addLine("body, html {height: 100%;}");
        addLine("body {overflow: hidden; background-color: " + sAppBarColor + "; margin: 0px; }");
        addLine("table.book-table { height: 100%; margin: 0px; table-layout: fixed; border-collapse: collapse; " + sTableFloat + "}");
        addLine("tr.book-row { height: 100%; }");
        addLine("td.book-name { white-space: nowrap; text-overflow: ellipsis; vertical-align: middle; " + sTextAlign +
            spToPx(bookSelectorStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE)) + sAppBarTextColorStyle + "}");
        addLine("td.chapter-number { white-space: nowrap; vertical-align: middle; " + sTextAlign  +
            spToPx(chapterSelectorStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE)) + sAppBarTextColorStyle +  "}");
        addLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
        addLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
    }

    private boolean isAppLayoutDirectionRtl()
    {
        // Only the runtime value 1 means RTL; a missing value defaults to 0, and every other value
        // is treated as LTR.
        int nDir = getConfig().getRuntimeValues().getInteger("layout-direction", 0);
        return nDir == 1;  // 1 = RTL layout direction
    }

    // Writes sp sizes as px in the CSS declarations.
    private String spToPx(String sDecls) {
        // Plain text replacement over the whole declaration string, so "16sp" becomes "16px" (1sp
        // taken as 1px). Every other "sp" sequence in the text is also replaced.
        return sDecls.replace("sp", "px");
    }

    /**
     * Records the available width used by addBooks, then writes the popup CSS and the book
     * buttons. The used width and height become readable after this returns.
     */
    public String getHtmlForBookSelector(BookCollection bc, int nMaxWidthDp) {
        mMaxWidth = nMaxWidthDp;

        getConfig().getCurrentColorTheme();
        // Book color definitions are refreshed before addBooks reads getBookColorDefs for subgroup
        // background colors.
        mLibrary.updateBookColorDefs();

        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElementsForPopup(bc);
        endStyle();
        endHead();

        startBody();

        addBooks(bc);

        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Writes the popup CSS. The height and width are taken out of the button declarations so that
     * sizing comes from the row height and the table layout rather than from the cell style.
     */
    private void writeCssElementsForPopup(BookCollection bc) {
        Config config = mLibrary.getConfig();
        ColorDefs colorDefs = config.getColorDefs();
        String sColorTheme = config.getCurrentColorTheme();
        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

        Style bookButtonStyle = getBookButtonStyle(bc);
        Style bookGroupStyle = getConfig().getMergedStyle("ui.text.book-group-title", bc, null);
        // List rows align text to the collection's reading direction, while grid buttons center
        // their text.
        if (mIsBookList) {
            bookButtonStyle.addOrModifyDeclaration("text-align", bc.isTextDirectionRTL() ? "right" : "left");
        } else {
            bookButtonStyle.addOrModifyDeclaration("text-align", "center");
        }

        int nHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
        // The height moves to tr.book-row, so it is removed here to avoid being declared twice on
        // the cell.
        bookButtonStyle.removeDeclaration("height");

        getButtonDimensionInPixels(bookButtonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH);
        String sFullWidth = mIsBookList ? "width: 100%; " : "";
        // The width is dropped from the cell; list cells get width: 100% instead, and grid cells
        // share the fixed table width equally.
        bookButtonStyle.removeDeclaration("width");

        // Put button padding inside the button.
        int nButtonPadding = mIsBookList ? 6 : BOOK_BUTTON_PADDING;
        bookButtonStyle.addOrModifyDeclaration("padding", Integer.toString(nButtonPadding) + "px");

        // Add same padding to book group titles.
        bookGroupStyle.addOrModifyDeclaration("padding", Integer.toString(nButtonPadding) + "px");

        String sBkColor = colorDefs.getColorStringFromName("PopupBackgroundColor", getConfig().getCurrentColorTheme());
        addLine("body { background-color: " + sBkColor + "; }");
        addLine("div.book-group { " + spToPx(bookGroupStyle.getDeclarationsString(colorDefs, sColorTheme, CssRuleStyle.SINGLE_LINE)) + "}");

        addLine("table { width: 100%; border-collapse: collapse; table-layout: fixed; }");
        // The border is drawn in the popup background color, so it shows as a gap between buttons
        // that matches the spacing counted in addBooks.
        addLine("table, th, td { border: " + Integer.toString(BOOK_BUTTON_SPACING * 2) + "px solid " + sBkColor + "; }");
        addLine("tr.book-row { height: " + Integer.toString(nHeight) + "px; }");
        // for list, button will fill whole row
        addLine("td.book-item { " + sFullWidth + "vertical-align: middle; white-space: nowrap; text-overflow: ellipsis; " +
            spToPx(bookButtonStyle.getDeclarationsString(colorDefs, sColorTheme, CssRuleStyle.SINGLE_LINE)) + "}");
        addLine("td.book-item a { display: block; width: 100%; text-decoration: none; color: inherit; background-color: inherit; }");
        addLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
    }

    /**
     * The list and grid layouts read different style names, each merged for the collection.
     */
    private Style getBookButtonStyle(BookCollection bc) {
        String sStyle = mIsBookList ? "ui.button.book-list" : "ui.button.book-grid";
        return getConfig().getMergedStyle(sStyle, bc, null);
    }

    /**
     * Walks the collection's books and skips hidden ones. At each group change it closes the open
     * table and writes a title. It packs buttons into rows of nMaxButtonsInRow cells, pads an
     * unfinished row with empty cells, and accumulates the height used.
     */
    private void addBooks(BookCollection bc) {
        String sPrevBookGroup = "";

        // Width in dp reserved for a vertical scroll bar; it is excluded from the button area and
        // counted in the used width.
        final int nSCROLL_BAR_WIDTH = 20;
        boolean fInTable = false;
        boolean fInRow = false;
        int nMaxButtonsInRow;
        // Counts every book, hidden ones included, so "B-n" links carry the position in
        // bc.getBooks().
        int nBookIndex = 0;
        int nBookButtonWidth;
        int nBookButtonWidthPlusSpacing;
        int nBookButtonHeight;
        int nBookGroupTitleHeight;
        int nButtonsInRow = 0;
        String sRowContent = "";
        String sColorTheme = getConfig().getCurrentColorTheme();
        boolean fBookRtl;
        // Cell order follows the collection's text direction, not the app layout direction.
        boolean fLayoutRtl = bc.isTextDirectionRTL();
        Style bookButtonStyle = getBookButtonStyle(bc);
        if (mIsBookList) {
            // A list has one column that takes all the width left after the scroll bar.
            nBookButtonWidthPlusSpacing = mMaxWidth - nSCROLL_BAR_WIDTH;
            nMaxButtonsInRow = 1;
            nBookButtonHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
        } else {
            nBookButtonWidth = getButtonDimensionInPixels(bookButtonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH);
            nBookButtonHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
            nBookButtonWidthPlusSpacing = nBookButtonWidth + BOOK_BUTTON_SPACING * 2;
            // Integer division already truncates. For example, a width of 360 with 50dp buttons
            // gives a column width of 54 and (360 - 20) / 54 = 6 columns.
            nMaxButtonsInRow = (int) Math.floor((mMaxWidth - nSCROLL_BAR_WIDTH) / nBookButtonWidthPlusSpacing);
        }

        Style bookGroupStyle = getConfig().getMergedStyle("ui.text.book-group-title", bc, null);
        nBookGroupTitleHeight = getButtonDimensionInPixels(bookGroupStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);

        // With those numbers the result is 20 + 54 * 6 = 344; a list at width 360 gives 20 + 340 *
        // 1 = 360.
        mUsedWidth = nSCROLL_BAR_WIDTH + nBookButtonWidthPlusSpacing * nMaxButtonsInRow;
        mUsedHeight = 48;         // minimum height
        for (Book book : bc.getBooks()) {
            if (!isBookShown(book)) {
                // don't add glossary review book to selector
                nBookIndex++;
                continue;
            }

            if (mShowBookGroups) {
                // Here && binds tighter than ||. A title is written when a grouped book's group
                // differs from the previous one, or when an ungrouped book follows a group. For
                // example, groups A, A, B give titles before the first A and before B.
                if (book.hasGroup() && !sPrevBookGroup.equals(book.getGroup()) ||
                    !book.hasGroup() && StringUtils.isNotBlank(sPrevBookGroup)) {

                    // The open row is padded to full width before the table is closed, so every
                    // row of a table keeps the same number of cells.
                    if (fInTable) {
                        if (fInRow) {
                            while (nButtonsInRow < nMaxButtonsInRow) {
                                sRowContent = addEmptyButtonToRow(sRowContent, fLayoutRtl);
                                nButtonsInRow++;
                            }

                            addLine(sRowContent);
                            addLine("</tr>");
                            fInRow = false;
                        }

                        addLine("</table>");
                        fInTable = false;
                    }

                    sPrevBookGroup = book.getGroup();
                    String sGroup = getGroupDisplayName(book);
                    addLine(div("book-group", sGroup));
                    // Each title adds the height read from the group title style, or the button
                    // default when that style has no height.
                    mUsedHeight += nBookGroupTitleHeight;
                }
            }

            // Tables open lazily, so a group title always sits between two tables rather than
            // inside one.
            if (!fInTable) {
                addLine("<table>");
                fInTable = true;
                fInRow = false;
            }
            if (!fInRow) {
                addLine("<tr class='book-row'>");
                // Each new row adds the button height plus spacing above and below, for example 50
                // + 4 = 54.
                mUsedHeight += nBookButtonHeight + 2*BOOK_BUTTON_SPACING;  // add height of row plus spacing
                fInRow = true;
                sRowContent = "";
                nButtonsInRow = 0;
            }

            String sName;
            // Lists show the full name and grids the abbreviation, each falling back to the book
            // id.
            if (mIsBookList) {
                sName = book.getName();
                if (StringUtils.isBlank(sName)) {
                    sName = book.getBookId();
                }
            } else {
                sName = book.getAbbrevName();
                if (StringUtils.isBlank(sName)) {
                    sName = book.getBookId();
                }
            }

            String sExtraBookStyles = "";
            // each book button gets the text direction of its own book
            fBookRtl = bc.getStylesInfo(book).isTextDirectionRTL();
            String sDir = fBookRtl ? "rtl" : "ltr";
            sExtraBookStyles += "direction: " + sDir + "; ";
            // Only in a grid, a book's subgroup name is looked up as a color name in the book
            // color definitions for the current theme.
            if (!mIsBookList && StringUtils.isNotBlank(book.getSubGroup())) {
                ColorDefs bookColorDefs = getConfig().getBookColorDefs();
                String sColorName = bookColorDefs.getColorStringFromName(book.getSubGroup(), sColorTheme);
                sExtraBookStyles += "background-color: " + sColorName + "; ";
            }
            String sStyle = StringUtils.isNotBlank(sExtraBookStyles) ? " style='" + sExtraBookStyles + "'" : "";

            String sBook = "<a href=\"B-" + Integer.toString(nBookIndex) + "\">" + sName + "</a>";
            String sButton = "<td class='book-item'" + sStyle + ">" + sBook + "</td>";
            // With an RTL collection each cell is prepended, so the first book ends up at the
            // right edge of the row.
            sRowContent = addButtonToRow(sRowContent, sButton, fLayoutRtl);

            nButtonsInRow++;
            // A full row is flushed at once, and the next shown book opens a new row.
            if (nButtonsInRow == nMaxButtonsInRow) {
                addLine(sRowContent);
                addLine("</tr>");
                fInRow = false;
            }
            nBookIndex++;
        }

        // the last row might not be full, so fill it and close the row and table.
        if (fInTable) {
            if (fInRow) {
                // fill the rest of the row with empty cells
                while (nButtonsInRow < nMaxButtonsInRow) {
                    sRowContent = addEmptyButtonToRow(sRowContent, fLayoutRtl);
                    nButtonsInRow++;
                }
                addLine(sRowContent);
                addLine("</tr>");
            }

            addLine("</table>");
        }
    }

    /**
     * Appends or prepends an empty cell in the same direction as real buttons, so the padding
     * lands after the last book.
     */
    private String addEmptyButtonToRow(String sRow, boolean fLayoutRtl)
    {
        String sButton = "<td></td>";
        return addButtonToRow(sRow, sButton, fLayoutRtl);
    }

    /**
     * Builds rows as strings so that RTL order can be made by prepending before the row is
     * written.
     */
    private String addButtonToRow(String sRow, String sButton, boolean fLayoutRtl)
    {
        String sNewRow;
        if (fLayoutRtl) {
            sNewRow = sButton + sRow;
        } else {
            sNewRow = sRow + sButton;
        }
        return sNewRow;
    }

    /**
     * Reads the leading digits of the property value through StringUtils.getFirstDigitsAsInt. When
     * the property is missing or the result is not positive, it returns the default in dp.
     */
    private int getButtonDimensionInPixels(Style style, String sProperty, int nDefaultDp) {
        int nDimensionInDp;
        String sOrigDimensionValue = style.getPropertyValue(sProperty);
        nDimensionInDp = StringUtils.getFirstDigitsAsInt(sOrigDimensionValue);
        nDimensionInDp = nDimensionInDp > 0 ? nDimensionInDp : nDefaultDp;
        return nDimensionInDp;
    }

    private String getGroupDisplayName(Book book) {
        String sGroup = "";
        // The group's string id is resolved to localized text. With a blank id the title div is
        // written with empty text.
        String sStringId = book.getBookGroupStringId(book.getGroup());
        if (StringUtils.isNotBlank(sStringId)) {
            sGroup = getString(sStringId);
        }
        return sGroup;
    }

    /**
     * Only glossary books can be hidden, and only when the glossary feature is off.
     */
    private boolean isBookShown(Book book) {
        boolean result = true;

        if (book.isGlossary()) {
            result = mShowGlossary;
        }

        return result;
    }

    private Config getConfig()
    {
        return mLibrary.getConfig();
    }

    /**
     * Returns 0 until getHtmlForBookSelector has run, since the field starts at its default value.
     */
    public int getUsedWidthDp()
    {
        return mUsedWidth;
    }

    /**
     * Includes the fixed 48 minimum plus all rows and titles from the most recent popup build.
     */
    public int getUsedHeightDp()
    {
        return mUsedHeight;
    }
}
