/*
 * Renders annotations (highlights, notes and bookmarks) as HTML pages and as plain strings for
 * sharing, and also pulls verse text out of a chapter and filters and sorts annotation lists. The
 * HTML methods append to the buffer inherited from TextWriter through addLine and the start/end
 * helpers, then return it with getHtml. The layout direction is read once at construction and
 * mirrors every float and alignment class. The dark-theme flag picks white or black icons. On the
 * list page, each annotation block gets a positional id that its menu links and the embedded
 * JavaScript reuse.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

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
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.writer.TextWriter;

public class AnnotationsDisplayWriter extends TextWriter {

    public static final boolean DO_NOT_SHOW_DATE = false;

    private final AppLibrary mLibrary;
    private final Locale mLocale;
    /**
     * Only the value 1 counts as right-to-left in isLayoutRtl; 0, a missing value or any other
     * number gives the left-to-right layout.
     */
    private final int mLayoutDirection;

    public AnnotationsDisplayWriter(AppLibrary library) {
        mLibrary = library;
        // Captured once here, so formatDate keeps using this locale even if the default changes
        // later.
        mLocale = Locale.getDefault();
        // 0 = left-to-right, 1 = right-to-left
        mLayoutDirection = library.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
    }

    /**
     * Builds the full list page: a head with base, annotation and dropdown CSS, then one block per
     * annotation or the two "none" messages, then the script. The annotations are shown in the
     * order given, so callers filter and sort them first, for example with
     * filterAndSortAnnotations.
     */
    public String getHtmlForAnnotations(Annotations annotations, AnnotationType type) {
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeBaseCssElements();
        writeAnnotationCssElements();
        writeCssForDropdownMenu();
        endStyle();
        endHead();
        startBody("annotations");

        if (!annotations.isEmpty()) {
            // The id is the annotation's position in iteration order, so the block and links for
            // the third annotation all use "2" (for example "D-2"). A handler must map ids back
            // through the same list in the same order.
            int index = 0;
            for (Annotation annotation : annotations) {
                addAnnotation(annotation, Integer.toString(index));
                index++;
            }
        } else {
            // show some info about there being no annotations of the current type
            addLine(div("annotation-message-none", getMessageForNoAnnotations(type)));
            addLine(div("annotation-message-none-info", getMessageForAddingAnnotation(type)));
        }
        // The script goes after all blocks because it looks up the div elements as soon as it
        // runs, and only elements parsed before it exist at that point.
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");

        endBody();
        endHtml();

        return getHtml();
    }

    /**
     * Writes only the annotation CSS rules, with no html, head or style wrapper around them.
     */
    public String geAnnotationCss() {
        writeAnnotationCssElements();
        return getHtml();
    }

    /**
     * Any type not listed in the switch yields an empty message. getMessageForAddingAnnotation
     * below follows the same pattern.
     */
    private String getMessageForNoAnnotations(AnnotationType type) {
        String result = "";
        switch (type) {
            case HIGHLIGHT:
                result = getString("Annotation_Highlights_None");
                break;
            case NOTE:
                result = getString("Annotation_Notes_None");
                break;
            case BOOKMARK:
                result = getString("Annotation_Bookmarks_None");
                break;
        }
        return result;
    }

    private String getMessageForAddingAnnotation(AnnotationType type) {
        String result = "";
        switch (type) {
            case HIGHLIGHT:
                result = getString("Annotation_Highlights_None_Info");
                break;
            case NOTE:
                result = getString("Annotation_Notes_None_Info");
                break;
            case BOOKMARK:
                result = getString("Annotation_Bookmarks_None_Info");
                break;
        }
        return result;
    }

    /**
     * An empty string is placed before each annotation's parts. Two annotations with a reference
     * and text give ["", ref1, text1, "", ref2, text2], which shows a blank line before each
     * annotation when joined with newlines.
     */
    public List<String> getStringsForSharingAnnotations(Annotations annotations, boolean includeDates) {
        List<String> result = new ArrayList<>();
        for (Annotation annotation : annotations) {
            result.add("");
            addStringForSharingAnnotation(result, annotation, includeDates);
        }
        return result;
    }

    /**
     * Unlike the list version, there is no leading empty string. A reference and a text give
     * "ref\ntext".
     */
    public String getStringForSharingAnnotation(Annotation annotation, boolean includeDate) {
        List<String> strs = new ArrayList<>();
        addStringForSharingAnnotation(strs, annotation, includeDate);
        return StringUtils.joinStrings(strs, "\n");
    }

    /** Adds the reference, title, text and (optionally) the date of an annotation to the list,
     * each present part as a separate string.
     * @param result The list of strings.
     * @param annotation The annotation to add.
     * @param includeDate Whether or not to include the date in the strings.
     */
    private void addStringForSharingAnnotation(List<String> result, Annotation annotation, boolean includeDate) {
        if (annotation.hasReference()) {
            String refTitle = formatReference(annotation.getReference());
            result.add(refTitle);
        }
        if (annotation.hasTitle()) {
            result.add(annotation.getTitle());
        }
        if (annotation.hasText()) {
            result.add(annotation.getText());
        }
        if (includeDate && annotation.hasDateModified()) {
            result.add(formatDate(annotation.getDateModified()));
        }
    }

    /**
     * Builds a single-note page with a fixed edit link, the formatted reference and the text.
     * Unlike addAnnotation, it shows no title or date and adds no collection- or book-specific
     * classes.
     */
    public String getHtmlForNote(Annotation annotation) {
        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        addLine("<style type=\"text/css\">");
        writeBaseCssElements();
        writeAnnotationCssElements();
        addLine("</style>");
        endHead();
        startBody("annotation-note");
        // add the edit button that will be floated right or left based on layout direction
        addLine(startDiv("annotation-edit-button " + getEditButtonFloatPosition()));
        String img = "<img src=\"" + getEditIconFilename() + "\" />";
        // The href is always "A-0" whatever the note, so the page offers only this one action.
        addLine("<a href=\"A-0\">" + img + "</a>");
        addLine(endDiv());

        if (annotation.hasReference()) {
            addLine(startDiv("annotation-item-reference"));
            String refTitle = formatReference(annotation.getReference());
            addLine(refTitle);
            addLine(endDiv());
        }
        // Only the text goes through prepareTextForHtml; the reference string above is written as
        // returned.
        if (annotation.hasText()) {
            addLine(startDiv("annotation-item-text"));
            addLine(prepareTextForHtml(annotation.getText()));
            addLine(endDiv());
        }

        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Emits one block: a type icon or color swatch, a dropdown menu, a content block with
     * reference, title and text, and an optional date. The block's id is what the onClickItem
     * script walks up to when one of the item divs is clicked.
     */
    private void addAnnotation(Annotation annotation, String id) {
        addLine("<div id=\"" + id + "\" class=\"annotation-item-block\">");

        // the icons will be aligned either left or right based on the layout direction
        String iconFloatStyle = getIconFloatPosition();
        switch (annotation.getType()) {
            case HIGHLIGHT:
                // The highlight color is appended directly to "hlp", so a color value X becomes
                // the class "hlpX", which must match a style defined elsewhere.
                addLine(startDiv("annotation-item-color " + "hlp" + annotation.getColor() + " " + iconFloatStyle));
                addLine(endDiv());
                break;
            case NOTE:
                addLine(startDiv("annotation-item-icon " + iconFloatStyle));
                String noteImage = "<img src=\"" + getNoteIconFilename() + "\" />";
                addLine("<span>" + noteImage + "</span>");
                addLine(endDiv());
                break;
            case BOOKMARK:
                addLine(startDiv("annotation-item-icon " + iconFloatStyle));
                // The bookmark icon uses a fixed file name without addBaseUrl, so it stays the
                // same under either color theme.
                String bookmarkImage = "<img src=\"ic_bookmark_24_red.png\" />";
                addLine("<span>" + bookmarkImage + "</span>");
                addLine(endDiv());
                break;
        }

        // render the dropdown menu
        // the menus will float either left or right based on the layout direction
        addLine(startDiv("annotation-item-menu " + getMenuFloatPosition()));
        String img = "<img class=\"dropbtn-image\" src=\"" + getMenuIconFilename() + "\" />";
        // The click passes the same id, and onShowDropdownMenu uses it to find the div with id
        // "menu-" + id below.
        addLine("<span onclick=\"onShowDropdownMenu('" + id + "')\" class=\"dropbtn\">" + img + "</span>");

        addLine("<div id=\"menu-" + id + "\" class=\"dropdown-content\">");
        addLine("  <a href=\"I-" + id + "\">" + getString("Annotation_Menu_View") + "</a>");
        if (annotation.getType() == AnnotationType.NOTE) {
            addLine("  <a href=\"E-" + id + "\">" + getString("Annotation_Menu_Edit") + "</a>");
        }
        if (mLibrary.getConfig().hasFeature("annotation-share")) {
            addLine("  <a href=\"S-" + id + "\">" + getString("Annotation_Menu_Share") + "</a>");
        }
        addLine("  <a href=\"D-" + id + "\">" + getString("Annotation_Menu_Delete") + "</a>");
        addLine(endDiv());
        addLine(endDiv());

        // put the reference, title and text in the content block
        addLine(startDiv("annotation-item-content-block"));
        // If the collection id is not found, bc stays null and bcId stays empty, but bookId is
        // still taken from the reference, and the null bc is passed to getReferenceDisplayString
        // as is.
        BookCollection bc = null;
        String bcId = "";
        String bookId = "";
        if (annotation.hasReference()) {
            bc = mLibrary.getBookCollectionFromId(annotation.getReference().getBookCollectionId());
            if (bc != null) {
                bcId = bc.getId();
            }
            bookId = annotation.getReference().getBookId();
        }
        if (annotation.hasReference()) {
            // Reference, title and text divs get names built from the same collection and book ids
            // that writeAnnotationCssElements passes to addSpecificStyleDefinition for these three
            // class names.
            String className = getClassName("annotation-item-reference", bcId, bookId);
            addLine(startDiv(className));
            String refTitle = mLibrary.getReferenceDisplayString(bc, annotation.getReference());
            addLine(refTitle);
            addLine(endDiv());
        }
        if (annotation.hasTitle()) {
            String className = getClassName("annotation-item-title", bcId, bookId);
            addLine(startDiv(className));
            addLine(prepareTextForHtml(annotation.getTitle()));
            addLine(endDiv());
        }
        if (annotation.hasText()) {
            String className = getClassName("annotation-item-text", bcId, bookId);
            addLine(startDiv(className));
            addLine(prepareTextForHtml(annotation.getText()));
            addLine(endDiv());
        }
        addLine(endDiv());

        if (annotation.hasDateModified()) {
            // The date aligns right in left-to-right layout and left in right-to-left layout, on
            // the same side as the menu.
            addLine(startDiv("annotation-item-date " + getDatePosition()));
            addLine(formatDate(annotation.getDateModified()));
            addLine(endDiv());
        }

        addLine(endDiv());
    }

    /**
     * Tildes become the writer's non-breaking-space string, and both "\n" and "\r\n" become line
     * breaks. For example, "a~b\r\nc" gives "a", mNbsp, "b<br/>c".
     */
    private String prepareTextForHtml(String input) {
        String result = input;

        if (result.contains("~")) {
            result = result.replaceAll("~", mNbsp);
        }

        // convert new lines to <br/> tags
        result = result.replaceAll("\\r?\\n", "<br/>");

        return result;
    }

    /**
     * These four helpers mirror the layout: in left-to-right layout the icon floats left while the
     * menu, edit button and date go right, and right-to-left swaps each side.
     */
    private String getIconFloatPosition() {
        return isLayoutRtl() ? "annotation-float-right" : "annotation-float-left";
    }

    private String getMenuFloatPosition() {
        return isLayoutRtl() ? "annotation-float-left" : "annotation-float-right";
    }

    private String getEditButtonFloatPosition() {
        return isLayoutRtl() ? "annotation-float-left" : "annotation-float-right";
    }

    private String getDatePosition() {
        return isLayoutRtl() ? "annotation-align-left" : "annotation-align-right";
    }

    private boolean isLayoutRtl() {
        return mLayoutDirection == 1;
    }

    /**
     * Dark themes get the white icon so it stays visible; the name is then prefixed with the base
     * URL. The next two helpers do the same.
     */
    private String getEditIconFilename() {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_edit_24_white.png" : "ic_edit_24_black.png";
        return addBaseUrl(filename);
    }

    private String getMenuIconFilename() {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_dots_vertical_24_white.png" : "ic_dots_vertical_24_black.png";
        return addBaseUrl(filename);
    }

    private String getNoteIconFilename() {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png";
        return addBaseUrl(filename);
    }

    private String formatDate(Date date) {
        // A new formatter is created on each call. The pattern gives a two-digit day, the
        // abbreviated month name in mLocale and a four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", mLocale);
        return formatter.format(date);
    }

    private String formatReference(Reference ref) {
        BookCollection bc = mLibrary.getBookCollectionFromId(ref.getBookCollectionId());
        return mLibrary.getReferenceDisplayString(bc, ref);
    }

    private void writeBaseCssElements() {
        Config config = mLibrary.getConfig();
        // Fonts are written first, then one CSS rule per style. Section-heading entries and
        // user-interface styles are skipped.
        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        // multi-line CSS rules for HTML export, single-line otherwise
        CssRuleStyle cssStyle = mExportType == ExportType.HTML ?
                CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;
        for (Style style : config.getStyles()) {
            if (!style.isStylesSectionHeading()) {
                // user interface styles are not written
                if (!style.isUserInterfaceStyle()) {
                    String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                    addLine(cssRule);
                }
            }
        }
    }

    /**
     * For each book collection, writes reference, title and text rules from the collection's
     * styles with no book, then the same three rules for each of its books that does not use
     * default styles. The static annotation rules come last.
     */
    private void writeAnnotationCssElements() {
        Config config = mLibrary.getConfig();
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        for (BookCollection bc : mLibrary.getBookCollections()) {
            StylesInfo bcStylesInfo = bc.getStylesInfo();
            addSpecificStyleDefinition("div.annotation-item-reference", colorDefs, colorTheme, bc, null, bcStylesInfo);
            addSpecificStyleDefinition("div.annotation-item-title", colorDefs, colorTheme, bc, null, bcStylesInfo);
            addSpecificStyleDefinition("div.annotation-item-text", colorDefs, colorTheme, bc, null, bcStylesInfo);
            for (Book book : bc.getBooks()) {
                StylesInfo bookStylesInfo = book.getStylesInfo();
                if (!bookStylesInfo.isUseDefaults()) {
                    addSpecificStyleDefinition("div.annotation-item-reference", colorDefs, colorTheme, bc, book, bookStylesInfo);
                    addSpecificStyleDefinition("div.annotation-item-title", colorDefs, colorTheme, bc, book, bookStylesInfo);
                    addSpecificStyleDefinition("div.annotation-item-text", colorDefs, colorTheme, bc, book, bookStylesInfo);
                }
            }
        }
        writeCssForAnnotations();
    }

    /**
     * Replaces each selected item's text in place. The item's id is parsed as a verse range, and
     * that range is pulled from the chapter.
     */
    public void addTextToSelectedItems(Chapter chapter, SelectedTextItems items) {
        for (SelectedTextItem item : items) {
            VerseRange verseRange = new VerseRange(item.getId());
            String text = getTextFromChapter(chapter, verseRange);
            item.setText(text);
        }
    }

    /** Returns the text associated with the range chosen.
     *
     * @param chapter The current chapter.
     * @param verseRange The selected verse range.
     * @return A string that holds the selected content.
     */
    private String getTextFromChapter(Chapter chapter, VerseRange verseRange) {
        Markers markers = mLibrary.getConfig().getMarkers();

        StringBuilder sb = new StringBuilder();

        // Each verse marker starts a new current range; the content of the elements whose
        // current range lies inside the selected range is joined with spaces, skipping
        // section headings and major titles.
        VerseRange currentRange = null;
        // Elements before the first "v" marker are never collected, because currentRange is still
        // null for them.
        for (Element el : chapter.getElements()) {
            if (el.getMarker().equals("v")) {
                currentRange = new VerseRange(el.getIndex());
            }
            if (currentRange != null) {
                if (currentRange.isInsideOfRange(verseRange)) {
                    EnumSet<SfmMarkerType> types = markers.getMarkerTypes(el.getMarker());
                    if (el.hasContent() && !types.contains(SfmMarkerType.SECTION_HEADING) && !types.contains(SfmMarkerType.MAJOR_TITLE)) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        // Inline markup is stripped so the joined string is plain text.
                        String content = removeAllInlineMarkup(el.getContent());
                        sb.append(content);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns a new list holding only annotations of the given type, sorted; the passed-in list is
     * neither filtered nor reordered.
     */
    public Annotations filterAndSortAnnotations(Annotations annotations, AnnotationType type, AnnotationSortOrder sortOrder) {
        // filter the annotations to this type (only)
        Annotations filteredAnnotations = filterAnnotations(annotations, type);
        // sort the list according to the given sort order
        sortAnnotations(filteredAnnotations, sortOrder);

        return filteredAnnotations;
    }

    private Annotations filterAnnotations(Annotations annotations, AnnotationType type) {
        Annotations result = new Annotations();
        for (Annotation annotation : annotations) {
            if (annotation.getType() == type) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * Sorts the given list in place, using AnnotationCompare built from the library and the chosen
     * order.
     */
    public void sortAnnotations(Annotations annotations, AnnotationSortOrder sortOrder) {
        AnnotationCompare comparator = new AnnotationCompare(mLibrary, sortOrder);
        Collections.sort(annotations, comparator);
    }

    /**
     * Writes the page script: item clicks go to the View link, the menu toggles on its button, any
     * other click closes open menus, and hideAnnotation hides a block without a reload.
     */
    private void writeJavaScriptAtEnd() {
        // callback to respond when the user clicks on the text
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        // Climbs from the clicked element to the nearest ancestor with an id, which is the
        // annotation-item-block whose id is the list position.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = 'I-' + target.id;");
        addLine("}");
        addLine("");

        // attach onClickItem to the text, title and reference divs
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if ((els[i].className.indexOf('annotation-item-text') >= 0) || (els[i].className.indexOf('annotation-item-title') >= 0) || (els[i].className.indexOf('annotation-item-reference') >= 0)) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");

        // this watches for clicks of the dropdown menu image
        addLine("function onShowDropdownMenu(id) {");
        addLine("    var el = document.getElementById(\"menu-\" + id);");
        // The state is read before closeDropdownMenus runs, so clicking the button of an open menu
        // closes it instead of reopening it.
        addLine("    var isShowing = el.className.indexOf('show') >= 0");
        addLine("");
        addLine("    closeDropdownMenus();");
        addLine("");
        addLine("    if (!isShowing) {");
        addLine("        el.className = 'dropdown-content show';");
        addLine("    };");
        addLine("}");
        addLine("");
        addLine("window.onclick = function(event) {");
        // Clicks on the menu button or its image are ignored here; otherwise this page-wide
        // handler would close the menu right after the button's own handler opened it.
        addLine("    if (!event.target.matches('.dropbtn') && !event.target.matches('.dropbtn-image')) {");
        addLine("        closeDropdownMenus();");
        addLine("   }");
        addLine("}");
        addLine("");
        addLine("function closeDropdownMenus() {");
        addLine("    var dropdowns = document.getElementsByClassName(\"dropdown-content\");");
        addLine("");
        addLine("    for (var i = 0; i < dropdowns.length; i++) {");
        addLine("        var openDropdown = dropdowns[i];");
        // An open menu's class is "dropdown-content show", so "show" is found past index 0 and the
        // class is reset.
        addLine("        if (openDropdown.className.indexOf('show') > 0) {");
        addLine("            openDropdown.className = 'dropdown-content';");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");
        // hides the annotation block with the given id
        addLine("function hideAnnotation(id) {");
        // Appends the "hidden" class, which the dropdown CSS defines as display none, so the block
        // disappears but stays in the document.
        addLine("    document.getElementById(id).className = document.getElementById(id).className + ' hidden';");
        addLine("}");
    }

    /**
     * Also defines the show and hidden classes that the page script toggles, so pages that use the
     * script need this CSS too.
     */
    private void writeCssForDropdownMenu() {
        addLine(".dropbtn { color: gray; border: none; cursor: pointer; }");
        addLine(".dropbtn:hover, .dropbtn:focus { }");
        // the dropdown div will be floated right or left based on layout direction
        String menuPos = isLayoutRtl() ? "left" : "right";
        addLine(".dropdown { float: " + menuPos + "; position: relative; display: inline-block; }");
        String fontFamily = getCurrentInterfaceLanguageFontFamily();
        // the dropdown content will be aligned right or left based on layout direction
        String contentPos = isLayoutRtl() ? "left" : "right";
        // The menu content is positioned 12px from the right in left-to-right layout and from the
        // left in right-to-left layout, in the interface language's font.
        addLine(".dropdown-content { display: none; position: absolute; " + contentPos + ": 12px; font-family: " + fontFamily + "; background-color: #f9f9f9; min-width: 160px; box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2); z-index: 1; }");
        addLine(".dropdown-content a { color: black; padding: 12px 16px; text-decoration: none; display: block; }");
        addLine(".dropdown-content a:hover { background-color: #f1f1f1; }");
        addLine(".show { display: block; }");
        addLine(".hidden { display: none; }");
    }

    /** Gets the font family of the current interface language.
     * @return The CSS font family, or "system" if there is no current interface language.
     */
    private String getCurrentInterfaceLanguageFontFamily() {
        WritingSystem lang = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
        // With no current interface language the font family falls back to the literal "system".
        return lang != null ? lang.getFontFamily() : "system";
    }

    private void writeCssForAnnotations() {
        for (String cssLine : ANNOTIATION_CSS) {
            addLine(cssLine);
        }
    }

    /**
     * Fixed rules for the float, alignment and content-block classes used by addAnnotation and
     * getHtmlForNote, appended last by writeAnnotationCssElements.
     */
    public static final String[] ANNOTIATION_CSS = new String[] {
            ".annotation-float-left { float: left; overflow:hidden; }",
            ".annotation-float-right { float: right; overflow:hidden; }",
            ".annotation-align-left { text-align: left; }",
            ".annotation-align-right { text-align: right; }",
            ".annotation-item-content-block { overflow:hidden; margin-left: 4px; margin-right: 4px; }"
    };
}
