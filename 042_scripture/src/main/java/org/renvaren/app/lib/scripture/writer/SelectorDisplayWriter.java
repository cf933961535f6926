/*
 * Builds two small HTML pages for a web view: an app-bar strip showing the current book name and
 * chapter with drop-down arrows, and a popup for picking a book, laid out as one book per row or
 * as a grid. The constructor reads feature flags once from the library's config. Each public
 * builder writes the head, CSS and body through the BaseWriter helpers and returns the accumulated
 * HTML. Links carry codes ('B', 'C', 'B-<index>') for the host to act on. getHtmlForBookSelector
 * records the maximum width and, while adding books, totals the space used; getUsedWidthDp and
 * getUsedHeightDp report those totals, so they hold meaningful values only after that call.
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
    private final boolean mShowGlossary;
    private final boolean mShowBookGroups;
    private final boolean mIsBookList;
    private final boolean mHasBookSelector;
    /**
     * mMaxWidth is set on each popup build, and the two used-size fields are overwritten by
     * addBooks. All three are in the same units as the maxWidthDp argument.
     */
    private int mMaxWidth;
    private int mUsedWidth;
    private int mUsedHeight;
    private final int DEFAULT_BOOK_BUTTON_WIDTH = 50;
    private final int DEFAULT_BOOK_BUTTON_HEIGHT = 50;
    private final int DEFAULT_BOOK_GROUP_TITLE_HEIGHT_DP = 30;
    private final int BOOK_BUTTON_SPACING = 2;
    private final int BOOK_BUTTON_PADDING = 3;

    public SelectorDisplayWriter(AppLibrary library) {
        mLibrary = library;
        mShowGlossary = getConfig().hasFeature("book-show-glossary");
        mShowBookGroups = getConfig().hasFeature("book-group-titles");
        String bookSelect = getConfig().getFeatures().getValue("book-select");
        // A blank or missing book-select value, or "list" in any case, gives the one-per-row list;
        // any other value gives the grid.
        mIsBookList = StringUtils.isBlank(bookSelect) || bookSelect.equalsIgnoreCase("list");
        // Only the exact, case-sensitive value "none" turns the selector off; a blank value keeps
        // it on.
        mHasBookSelector = StringUtils.isBlank(bookSelect) || !bookSelect.equals("none");
    }

    /**
     * Returns a one-row table. When the book has no name, its id is shown instead.
     */
    public String getHtmlForAppBarBookAndChapter(BookCollection bc, Book book, String chapterNumber) {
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
        String bookName = book.getName();
        if (StringUtils.isBlank(bookName)) {
            bookName = book.getBookId();
        }

        String direction = bc.isTextDirectionRTL() ? "rtl" : "ltr";
        // A plan-notes book never gets the 'B' link or its arrow, even when the selector is
        // enabled.
        boolean showBookSelector = hasBookSelector() && !book.isPlanNotesBook();
        String bookNameCell;
        if (showBookSelector) {
            bookNameCell = "<td class='book-name' dir='" + direction + "'><a href='B'>" + bookName + "</a></td>";
        } else {
            bookNameCell = "<td class='book-name' dir='" + direction + "'>" + bookName + "</td>";
        }
        String imgArrow = "<img src=\"" + getDropDownArrowFilename() + "\" />";
        String bookArrowCell = "<td class='book-drop-down'><a href='B'>" + imgArrow + "</a></td>";
        String chapterNumberCell = "";
        String chapterArrowCell = "";
        // Chapter cells appear only for a non-blank chapter number. The chapter arrow also needs
        // the show-chapter-selector feature; otherwise an empty string is written in its place,
        // which adds no cell.
        if (StringUtils.isNotBlank(chapterNumber)) {
            chapterNumberCell = "<td class='chapter-number'><a href='C'>" + chapterNumber + "</a></td>";
            boolean canSelectChapter = getConfig().hasFeature("show-chapter-selector");
            if (canSelectChapter) {
                chapterArrowCell = "<td class='book-drop-down'><a href='C'>" + imgArrow + "</a></td>";
            }
        }
        // In an RTL layout the same cells are emitted in reverse source order, so the visual order
        // mirrors the LTR case.
        if (isAppLayoutDirectionRtl()) {
            // chapter # < chapter drop down < book drop down < book name
            if (StringUtils.isNotBlank(chapterNumberCell)) {
                addLine(chapterArrowCell);
                addLine(chapterNumberCell);
            }
            if (showBookSelector) {
                addLine(bookArrowCell);
            }
            addLine(bookNameCell);
        } else {
            // book name > book drop down > chapter # > chapter drop down
            addLine(bookNameCell);
            if (showBookSelector) {
                addLine(bookArrowCell);
            }
            if (StringUtils.isNotBlank(chapterNumberCell)) {
                addLine(chapterNumberCell);
                addLine(chapterArrowCell);
            }
        }
        addLine("</tr>");
        addLine("</table>");
        endBody();
        endHtml();
        return getHtml();
    }

    private String getDropDownArrowFilename() {
        String arrowFilename;
        String appBarTextColor = getConfig().getStylePropertyColorValue("ui.bar.action", "color");
        // A dark bar text colour gets the black arrow and a light one gets the white arrow, so the
        // arrow matches the text.
        if (isDarkColor(appBarTextColor)) {
            arrowFilename = "ic_arrow_drop_down_24_black.png";
        } else {
            arrowFilename = "ic_arrow_drop_down_24_white.png";
        }
        return arrowFilename;
    }

    /**
     * Resolves colour variables to hex for the current theme, strips '#', and parses the first six
     * digits as RGB; any characters after those six are ignored. For "#1A2B3C" this gives r=26,
     * g=43, b=60, which are passed to ColorUtils.isDark with 0.5. Values shorter than six digits,
     * such as "#FFF", or digits that are not hex leave the result false.
     */
    private boolean isDarkColor(String color) {
        boolean result = false;
        String hexColor = getConfig().replaceColorVarsByHexCode(color, getConfig().getCurrentColorTheme());
        if (StringUtils.isNotBlank(hexColor)) {
            hexColor = hexColor.replace("#", "");
            if (hexColor.length() >= 6) {
                try {
                    int r = Integer.parseInt(hexColor.substring(0, 2), 16);
                    int g = Integer.parseInt(hexColor.substring(2, 4), 16);
                    int b = Integer.parseInt(hexColor.substring(4, 6), 16);
                    result = ColorUtils.isDark(r, g, b, 0.5);
                } catch (NumberFormatException exception) {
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
     * The background comes from ui.bar.action background-color. The text colour is added to the
     * name and chapter cells only when it is non-blank. Sizes in the selector styles are converted
     * from sp to px.
     */
    private void writeCssElementsForAppBar(BookCollection bc, Book book) {
        Config config = mLibrary.getConfig();
        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
        String appBarColor = config.getStylePropertyColorValue("ui.bar.action", "background-color");
        String appBarTextColor = config.getStylePropertyColorValue("ui.bar.action", "color");
        String appBarTextColorStyle = StringUtils.isNotBlank(appBarTextColor) ? "color: " + appBarTextColor + "; " : "";

        Style bookSelectorStyle = getConfig().getMergedStyle("ui.selector.book", bc, book);
        Style chapterSelectorStyle = getConfig().getMergedStyle("ui.selector.chapter", bc, book);
        String alignValue = isAppLayoutDirectionRtl() ? "right" : "left";
        String textAlign = "text-align: " + alignValue + "; ";
        // The table floats right only in an RTL layout; LTR uses the default flow.
        String tableFloat = isAppLayoutDirectionRtl() ? "float: " + alignValue + "; " : "";
        addLine("body, html {height: 100%;}");
        addLine("body {overflow: hidden; background-color: " + appBarColor + "; margin: 0px; }");
        addLine("table.book-table { height: 100%; margin: 0px; table-layout: fixed; border-collapse: collapse; " + tableFloat + "}");
        addLine("tr.book-row { height: 100%; }");
        addLine("td.book-name { white-space: nowrap; text-overflow: ellipsis; vertical-align: middle; " + textAlign + spToPx(bookSelectorStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE)) + appBarTextColorStyle + "}");
        addLine("td.chapter-number { white-space: nowrap; vertical-align: middle; " + textAlign + spToPx(chapterSelectorStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE)) + appBarTextColorStyle + "}");
        addLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
        addLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
    }

    private boolean isAppLayoutDirectionRtl() {
        // 1 = RTL, 0 = LTR
        int dir = getConfig().getRuntimeValues().getInteger("layout-direction", 0);
        return dir == 1;
    }

    /**
     * This is a plain text replace of every "sp" in the string, not only of units, so "font-size:
     * 18sp;" becomes "font-size: 18px;".
     */
    private String spToPx(String decls) {
        return decls.replace("sp", "px");
    }

    public String getHtmlForBookSelector(BookCollection bc, int maxWidthDp) {
        // Must be set before addBooks, which divides this width into buttons per row.
        mMaxWidth = maxWidthDp;

        String colorTheme = getConfig().getCurrentColorTheme();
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

    private void writeCssElementsForPopup(BookCollection bc) {
        Config config = mLibrary.getConfig();
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();

        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

        Style bookButtonStyle = getBookButtonStyle(bc);
        Style bookGroupStyle = getConfig().getMergedStyle("ui.text.book-group-title", bc, null);

        if (mIsBookList) {
            String direction = bc.isTextDirectionRTL() ? "right" : "left";
            // List buttons align text to the collection's reading direction; grid buttons are
            // centred.
            bookButtonStyle.addOrModifyDeclaration("text-align", direction);
        } else {
            bookButtonStyle.addOrModifyDeclaration("text-align", "center");
        }

        // height, width and padding is controlled below not by style
        int buttonHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
        bookButtonStyle.removeDeclaration("height");
        int buttonWidth = getButtonDimensionInPixels(bookButtonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH);
        String buttonWidthStr = mIsBookList ? "width: 100%; " : "";
        bookButtonStyle.removeDeclaration("width");
        // Padding is forced to 6px for the list and 3px for the grid. The same value is applied to
        // group titles so they line up with the buttons.
        int buttonPadding = mIsBookList ? 6 : BOOK_BUTTON_PADDING;
        bookButtonStyle.addOrModifyDeclaration("padding", Integer.toString(buttonPadding) + "px");
        bookGroupStyle.addOrModifyDeclaration("padding", Integer.toString(buttonPadding) + "px");

        String bkColor = colorDefs.getColorStringFromName("PopupBackgroundColor", getConfig().getCurrentColorTheme());
        addLine("body { background-color: " + bkColor + "; }");
        addLine("div.book-group { " + spToPx(bookGroupStyle.getDeclarationsString(colorDefs, colorTheme, CssRuleStyle.SINGLE_LINE)) + "}");
        addLine("table { width: 100%; border-collapse: collapse; table-layout: fixed; }");
        // Each cell gets a 4px border (twice BOOK_BUTTON_SPACING) in the popup background colour,
        // which shows as the gap between buttons.
        addLine("table, th, td { border: " + Integer.toString(BOOK_BUTTON_SPACING * 2) + "px solid " + bkColor + "; }");

        addLine("tr.book-row { height: " + Integer.toString(buttonHeight) + "px; }");
        addLine("td.book-item { " + buttonWidthStr + "vertical-align: middle; white-space: nowrap; text-overflow: ellipsis; " + spToPx(bookButtonStyle.getDeclarationsString(colorDefs, colorTheme, CssRuleStyle.SINGLE_LINE)) + "}");
        addLine("td.book-item a { display: block; width: 100%; text-decoration: none; color: inherit; background-color: inherit; }");
        addLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");

    }

    private Style getBookButtonStyle(BookCollection bc) {
        // The list and grid layouts read separate styles, so changing one does not affect the
        // other.
        String styleName = (mIsBookList ? "ui.button.book-list" : "ui.button.book-grid");
        return getConfig().getMergedStyle(styleName, bc, null);
    }

    /**
     * Walks the books in collection order and writes them into tables of fixed-width rows. A group
     * title closes the open row and table and starts a new one. The height total follows the
     * emitted rows and titles.
     */
    private void addBooks(BookCollection bc) {
        String currentBookGroup = "";
        int bookIndex = 0;
        boolean inTable = false;
        boolean inRow = false;
        // These 20 units of outer margin are subtracted from the maximum width before buttons are
        // fitted.
        int outerMargins = 20;
        String colorTheme = getConfig().getCurrentColorTheme();
        boolean isRtl = bc.isTextDirectionRTL(); // TODO: get specific book's appropriate RTL setting and not just from BC

        Style bookButtonStyle = getBookButtonStyle(bc);

        int buttonWidthPlusSpacing;
        int buttonHeight;
        int numButtonsPerRow;
        if (mIsBookList) {
            // one book per row
            buttonWidthPlusSpacing = mMaxWidth - outerMargins;
            buttonHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
            numButtonsPerRow = 1;
        } else {
            // more than one book per row
            int buttonWidth = getButtonDimensionInPixels(bookButtonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH);
            buttonHeight = getButtonDimensionInPixels(bookButtonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);
            buttonWidthPlusSpacing = buttonWidth + BOOK_BUTTON_SPACING * 2; // NOTE: not all of padding taken into account; could be more precise
            // Integer division already truncates here, so the floor has no further effect. For a
            // max width of 360 and a 50-wide button: (360 - 20) / (50 + 4) = 340 / 54 = 6 buttons
            // per row.
            numButtonsPerRow = (int) Math.floor((mMaxWidth - outerMargins) / buttonWidthPlusSpacing);
        }

        Style bookGroupStyle = getConfig().getMergedStyle("ui.text.book-group-title", bc, null);
        // The title height falls back to DEFAULT_BOOK_BUTTON_HEIGHT when the group style gives no
        // positive height.
        int groupHeight = getButtonDimensionInPixels(bookGroupStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT);

        // For the grid example above, the used width is 20 + 54 × 6 = 344. Height starts from a
        // fixed allowance of 48 before any rows or titles are added.
        mUsedWidth = outerMargins + buttonWidthPlusSpacing * numButtonsPerRow;
        mUsedHeight = 48;
        int numButtonsOnCurrentRow = 0;
        String rowButtons = "";
        for (Book book : bc.getBooks()) {
            if (isBookShown(book)) {
                // When group titles are enabled, a new group starts when a book's group differs
                // from the current one, or when an ungrouped book follows grouped books.
                if (mShowBookGroups &&
                        ((book.hasGroup() && !currentBookGroup.equals(book.getGroup())) ||
                                (!book.hasGroup() && StringUtils.isNotBlank(currentBookGroup)))) {
                    // new group
                    if (inTable) {
                        if (inRow) {
                            // A partial row is padded with empty cells so every row has
                            // numButtonsPerRow cells and the columns stay aligned.
                            while (numButtonsOnCurrentRow < numButtonsPerRow) {
                                rowButtons = addEmptyButtonToRow(rowButtons, isRtl);
                                numButtonsOnCurrentRow++;
                            }
                            addLine(rowButtons);
                            addLine("</tr>");
                            inRow = false;
                        }
                        addLine("</table>");
                        inTable = false;
                    }
                    currentBookGroup = book.getGroup();
                    String groupDisplayName = getGroupDisplayName(book);
                    // The group title sits outside the tables, so its height is added separately
                    // from row heights.
                    addLine(div("book-group", groupDisplayName));
                    mUsedHeight += groupHeight;
                }
                if (!inTable) {
                    // start a table
                    addLine("<table>");
                    inTable = true;
                    inRow = false;
                }
                if (!inRow) {
                    // start a row
                    addLine("<tr class='book-row'>");
                    // Each row adds the button height plus the 4px spacing between cells.
                    mUsedHeight += buttonHeight + BOOK_BUTTON_SPACING * 2;
                    inRow = true;
                    rowButtons = "";
                    numButtonsOnCurrentRow = 0;
                }
                String bookName;
                if (mIsBookList) {
                    bookName = book.getName();
                    if (StringUtils.isBlank(bookName)) {
                        bookName = book.getBookId();
                    }
                } else {
                    bookName = book.getAbbrevName();
                    if (StringUtils.isBlank(bookName)) {
                        bookName = book.getBookId();
                    }
                }
                String extraBookStyles = "";
                // Text direction inside a cell comes from the book's own styles, while the order
                // of cells in a row uses the collection direction.
                boolean isBookRtl = bc.getStylesInfo(book).isTextDirectionRTL();

                String directionStr = isBookRtl ? "rtl" : "ltr";
                extraBookStyles += "direction: " + directionStr + "; ";
                // Only in grid mode, the book's subgroup name is looked up as a colour name in the
                // book colour definitions and used as the cell background.
                if (!mIsBookList && StringUtils.isNotBlank(book.getSubGroup())) {
                    String backColorStr = getConfig().getBookColorDefs().getColorStringFromName(
                            book.getSubGroup(), colorTheme);
                    extraBookStyles += "background-color: " + backColorStr + "; ";
                }
                String styleStr = StringUtils.isNotBlank(extraBookStyles) ? " style='" + extraBookStyles + "'" : "";
                // The index in "B-<n>" is the book's position among all books in the collection,
                // hidden ones included, because bookIndex also advances for books that are
                // skipped.
                String link = "<a href=\"B-" + Integer.toString(bookIndex) + "\">" + bookName + "</a>";
                String bookButton = "<td class='book-item'" + styleStr + ">" + link + "</td>";
                rowButtons = addButtonToRow(rowButtons, bookButton, isRtl);
                numButtonsOnCurrentRow++;
                if (numButtonsOnCurrentRow == numButtonsPerRow) {
                    // end row
                    addLine(rowButtons);
                    addLine("</tr>");
                    inRow = false;
                }
            }
            bookIndex++;
        }
        // Closes the final row, padded the same way as before, and closes the final table if any
        // book was shown.
        if (inTable) {
            if (inRow) {
                while (numButtonsOnCurrentRow < numButtonsPerRow) {
                    rowButtons = addEmptyButtonToRow(rowButtons, isRtl);
                    numButtonsOnCurrentRow++;
                }
                addLine(rowButtons);
                addLine("</tr>");
            }
            addLine("</table>");
        }
    }

    private String addEmptyButtonToRow(String rowButtons, boolean isRtl) {
        String bookButton = "<td></td>";
        return addButtonToRow(rowButtons, bookButton, isRtl);
    }

    /**
     * For RTL, each new cell is prepended, so the first book ends up rightmost in the rendered
     * row.
     */
    private String addButtonToRow(String rowButtons, String bookButton, boolean isRtl) {
        String result;
        if (isRtl) {
            result = bookButton + rowButtons;
        } else {
            result = rowButtons + bookButton;
        }
        return result;
    }

    /**
     * Takes the number from the leading digits of the style value; a result of 0 or less falls
     * back to the given default.
     */
    private int getButtonDimensionInPixels(Style style, String property, int defaultValue) {
        String propValue = style.getPropertyValue(property);
        int dp = StringUtils.getFirstDigitsAsInt(propValue);
        dp = dp > 0 ? dp : defaultValue;
        return dp;
    }

    private String getGroupDisplayName(Book book) {
        // A blank string id gives an empty title div instead of a lookup.
        String id = book.getBookGroupStringId(book.getGroup());
        return StringUtils.isNotBlank(id) ? getString(id) : "";
    }

    private boolean isBookShown(Book book) {
        boolean isShown = true;
        // Glossary books are shown only with the book-show-glossary feature; all other books are
        // always shown.
        if (book.isGlossary()) {
            isShown = mShowGlossary;
        }
        return isShown;
    }

    private Config getConfig() {
        return mLibrary.getConfig();
    }

    /**
     * Both getters return 0 until getHtmlForBookSelector has run, and afterwards reflect its most
     * recent call.
     */
    public int getUsedWidthDp() {
        return mUsedWidth;
    }

    public int getUsedHeightDp() {
        return mUsedHeight;
    }
}
