package org.renvaren.app.lib.scripture.writer;

import java.util.List;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;

public class DisplayWriter extends TextWriter
{
    private AppLibrary mLibrary;
    private Config mConfig;
    private boolean mShowRedLetters;              // set to true to show red letters (words of Jesus)
    private String mBackgroundColor = null;

    /**
     * Write the Css for the app to display or for export.
     * @param sbCss - StringBuilder to receive the generated Css
     * @param bc - currently selected Book Collection.
     *             Causes collection styles to be applied; otherwise only the styles in Config are generated.
     * @param book - Currently selected Book.
     *             Causes book styles to be applied; otherwise only the styles in Config are generated.
     * @param useBaseStyle - If true, uses base style and applies Book and BookCollection styles, and writes fonts.
     *                       Otherwise only uses Book and BookCollection styles (if any) and the body style.
     * @param resolveColors - If true, colors are resolved into the CSS rules (multi-line rules for HTML export,
     *                        single-line rules otherwise). If false, CSS variables are used and the themes are written.
     */
    private void writeCssElements(StringBuilder sbCss, BookCollection bc, Book book, boolean useBaseStyle,
                                  boolean resolveColors)
    {
        // Holds the body's original background-color so the override below can be put back on the
        // config style once the sheet is written.
        String savedBackgroundColor = null;
        if (useBaseStyle) {
            // Write fonts for Export
            writeFontsToCss(mConfig.getFonts(), getFontDir(), sbCss);
        }

        StylesInfo bcStylesInfo = (bc != null) ? bc.getStylesInfo() : null;
        // Book styles count only when the book does not use defaults; they then take precedence
        // over the collection's for direction and font.
        StylesInfo bookStylesInfo = (book != null && !book.getStylesInfo().isUseDefaults()) ? book.getStylesInfo() : null;
        StylesInfo stylesInfo = (bookStylesInfo != null) ? bookStylesInfo : bcStylesInfo;

        // Swap body styles if layout (and stylesInfo direction) differs from the direction in the styles
        Styles styles = mConfig.getStyles();
        {
            Style bodyStyle = styles.getStyle("body");
            if (bodyStyle != null && stylesInfo != null) {
                String dir =  bodyStyle.getPropertyValue("direction");
                TextDirection stylesDir = TextDirection.fromString(dir);
                if (stylesDir != stylesInfo.getTextDirection()) {
                    // Swap Left and Right styles
                    styles = new Styles(mConfig.getStyles()); // make a copy to avoid changing main styles
                    styles.swapLeftAndRightStyles();
                }
            }
        }

        // Override text direction from bc or book
        Style bodyStyle = styles.getStyle("body");
        // Unless the swap above made a copy, these changes go onto the body style held by Config
        // and stay there for later calls.
        if (bodyStyle != null) {
            if (stylesInfo != null) {
                bodyStyle.addOrModifyDeclaration("direction", stylesInfo.getTextDirection().getText());
                // set the selected font
                String fontChosen = bc.getSelectedTextFontFamily(book);
                if (StringUtils.isNotBlank(fontChosen))
                    bodyStyle.addOrModifyDeclaration("font-family", fontChosen);
            }

            // Null means the configured background is kept.
            if (mBackgroundColor != null) {
                savedBackgroundColor = bodyStyle.getPropertyValue("background-color");
                bodyStyle.addOrModifyDeclaration("background-color", mBackgroundColor);
            }
            if (isEpub()) {
                // Remove font-size
                bodyStyle.removeDeclaration("font-size");
            }
            else if (bc != null) {
                // Get text size and line-spacing
                int currentFontSize = getCurrentFontSizeForBook(bc, book);
                bodyStyle.addOrModifyDeclaration("font-size", currentFontSize + "px");
                int lineHeight = getCurrentLineHeightForBook(bc, book);
                // line-height is written only when it differs from the book's default, so default
                // spacing keeps whatever the base rule says.
                if (lineHeight != getDefaultLineHeightForBook(bc, book)) {
                    bodyStyle.addOrModifyDeclaration("line-height", lineHeight + "%");
                }
            }
        }

        // Null color definitions go with CSS_VARS, where colors come from the theme variables
        // written at the end.
        ColorDefs colorDefs = (resolveColors) ? mConfig.getColorDefs() : null;
        String colorTheme = mConfig.getCurrentColorTheme();
        CssRuleStyle cssStyle = (resolveColors)
                ? ((mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE)
                : CssRuleStyle.CSS_VARS;

        Styles stylesToUse = new Styles();

        // Use the config styles as the base, merged with the bc styles and the book styles.
        // Style order in the base styles determines the order they will be written.

        Styles bcStyles = (bcStylesInfo != null) ? bcStylesInfo.getStyles() : null;
        Styles bookStyles = (bookStylesInfo != null) ? bookStylesInfo.getStyles() : null;
        // Only names in the base styles are written, in base order; a style defined only by the
        // collection or book is never output.
        for (Style style : styles)
        {
            String styleName = style.getName();
            if (style.isUserInterfaceStyle()) {
                // Skip UI styles
            }
            // don't add styles without a name
            else if (StringUtils.isNotBlank(styleName)) {
                Style bcStyle = (bcStyles != null) ? bcStyles.getStyle(styleName) : null;
                Style bookStyle = (bookStyles != null) ? bookStyles.getStyle(styleName) : null;
                if (bookStyle == null && bcStyle == null) {
                    // without the base style, only the body style is added
                    if (useBaseStyle || styleName.equals("body")) {
                        stylesToUse.add(style);
                    }
                }
                else {
                    if (useBaseStyle) {
                        Style mergedStyle = Styles.mergeStyles(style, bcStyle, bookStyle);
                        stylesToUse.add(mergedStyle);
                    }
                    else {
                        // Without the base, only the collection and book declarations are merged,
                        // so the rule carries just the overrides.
                        Style mergedStyle = Styles.mergeStyles(bcStyle, bookStyle);
                        stylesToUse.add(mergedStyle);
                    }
                }
            }
        }

        // Only the app uses "div.selected"
        if (mExportType != ExportType.APP) {
            stylesToUse.removeStyle("div.selected");
        }

        // Words of Jesus style only if red letters are shown (always kept for PWA)
        if (!mShowRedLetters && !isPwa()) {
            stylesToUse.removeStyle("span.wj");
        }

        // Highlighting style is only needed for audio phrase highlighting
        if (!hasFeature("audio-highlight-phrase")) {
            stylesToUse.removeStyle("highlighting");
        }

        // Make video use the full width of the screen for some apps
        if (hasFeature("video-full-screen-width"))
        {
            // Get the margins from body
            String bookID = getBodyStyle(book);
            // The body rule is named by the id that getBodyStyle gives for the book, as in
            // "body.<id>".
            String bodyStyleName = "body." + bookID;
            Style style = stylesToUse.getStyle(bodyStyleName);
            if (style != null) {
                String marginLeft = style.getPropertyValue("margin-left");
                String marginRight = style.getPropertyValue("margin-right");

                // Transfer them to video-block so they cancel them out
                Style videoStyle = stylesToUse.getStyle("div.video-block");
                if (videoStyle != null) {
                    // Each margin is negated as text, so "16px" on the body gives "-16px" on the
                    // video block.
                    if (StringUtils.isNotBlank(marginLeft))
                        videoStyle.addOrModifyDeclaration("margin-left", "-" + marginLeft);
                    if (StringUtils.isNotBlank(marginRight))
                        videoStyle.addOrModifyDeclaration("margin-right", "-" + marginRight);
                }
            }
        }

        // Modify the body class style to give room for "chapter left/right" buttons at the bottom
        if (hasFeature("show-chapter-next-previous-buttons") && mConfig.getLayoutMode() == LayoutMode.SINGLE_PANE && Book.isBibleBook(book) && !Book.isQuizBook(book))
        {
            String bodyStyleName = "body." + getBodyStyle(book);
            Style style = stylesToUse.getStyle(bodyStyleName);
            if (style != null) {
                // Works on a copy so the style object in stylesToUse is not changed in place.
                Style styleWithExtraMargin = new Style(style);
                // Only the leading digits are read and the result is in px, so "20px" gives 20 and
                // then "80px".
                int marginBottom = StringUtils.getFirstDigitsAsInt(styleWithExtraMargin.getPropertyValue("margin-bottom"));
                styleWithExtraMargin.addOrModifyDeclaration("margin-bottom", (marginBottom + 60) + "px");
                // Replace original style with the modified one when rendered below
                stylesToUse.removeStyle(bodyStyleName);
                stylesToUse.add(styleWithExtraMargin);
            }
        }

        //----------------------
        // Set language and font features for each style
        //----------------------
        for (Style style : styles)
        {
            String fontFamily = style.getPropertyValue("font-family");
            if (StringUtils.isNotBlank(fontFamily)) {
                // Only the first variant of the family supplies language and features.
                Font font = mConfig.getFonts().getFirstFontVariantForFamily(fontFamily);
                if (font != null) {
                    if (font.hasLanguage())
                        style.addOrModifyDeclaration("font-language-override", font.getLanguage());
                    if (font.hasGraphiteFeatures())
                        style.addOrModifyDeclaration("font-feature-settings", font.getFeaturesInCssFormat());
                }
            }
        }

        //----------------------
        // Now generate the style sheet
        //----------------------
        for (Style style : stylesToUse) {
            String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());

            if (isEpub()) {
                // EPUB rules drop any "direction: <word>;" declaration, e.g. "direction: rtl;" is
                // removed.
                cssRule = cssRule.replaceAll("direction:\\s*\\w*;", "");
            }

            // don't write empty styles
            if (StringUtils.isNotBlank(cssRule))
                addLine(sbCss, cssRule);
        }

        //----------------------
        // Generate other CSS
        //----------------------
        if (useBaseStyle) {
            addLine(sbCss, "img { max-width: 100%; }");
            // All .txs should display inline
            addLine(sbCss, ".txs { display: inline; }");

            switch (mExportType) {
                case APP:
                    addLine(sbCss, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
                    break;
                case EPUB:
                    addLine(sbCss, ".-epub-media-overlay-active { background-color: #FFFF99; }");
                    break;
                case HTML:
                    addStylesForHtmlExport(sbCss, bc);
                    break;
                default:
                    break;
            }

            // class for icons that launch external apps
            addLine(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");

            // Positioning for floating layout definitions
            addLine(".float-left { float: left; overflow:hidden; }");
            addLine(".float-right { float: right; overflow:hidden; }");

            // Positioning for plan icons
            addLine(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
            addLine(".icon-left { position: absolute; left:6px; }");
            addLine(".icon-right { position: absolute; right:6px; }");

            // Generate Styles for VIDEO
            addVideoStylesToCss(sbCss);

            // Don't underline footnote links
            addLine(sbCss, "span.footnote > a:link { text-decoration: none; }");

            // Chord styles
            addLine(sbCss, "ruby.chord { ruby-align: start; line-height: 2.2; }");
            addLine(sbCss, "div.chord-line.top-spacing { padding-top: 24px; }");

            addCollapsibleStylesToCss(sbCss);

            // Write Styles for each resource
            addResourceCollectionStylesToCss(sbCss, styles);

            // write out styles for VERSE BY VERSE - column styles for each other Bible
            addVerseByVerseStylesToCss(sbCss, bc, book, colorDefs, colorTheme, cssStyle);
        }

        //--
        //-- Now generate the style sheet variables
        //--
        if (!resolveColors && useBaseStyle) {
            // Theme variables are needed only when rules refer to CSS variables instead of
            // resolved colors.
            writeThemesToCss(mConfig, sbCss);
        }

        // Restore saved css styles
        if (savedBackgroundColor != null && bodyStyle != null) {
            bodyStyle.addOrModifyDeclaration("background-color", savedBackgroundColor);
        }
    }

    /**
     * Rules for the expandable sections of resource collections; the button's ":after" content
     * switches when the element also has the "active" class.
     */
    private void addCollapsibleStylesToCss(StringBuilder sbCss)
    {
        // Collapsible Element Styles for Resource Collections
        addLine(sbCss, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
        addLine(sbCss, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
        addLine(sbCss, ".active:after { content: '\\2212'; }");
        // max-height 0 with hidden overflow keeps the element closed; the transition animates
        // max-height when it changes.
        addLine(sbCss, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
    }

    /**
     * Writes title, button and content rules for each resource collection, using the library's
     * config colors and current theme.
     */
    private void addResourceCollectionStylesToCss(StringBuilder sbCss, Styles styles)
    {
        ColorDefs colorDefs = mLibrary.getConfig().getColorDefs();
        String colorTheme = mLibrary.getConfig().getCurrentColorTheme();

        for (ResourceCollection resourceCollection : mLibrary.getResourceCollections()) {
            String id = resourceCollection.getId();
            Styles rcStyles = resourceCollection.getStyles();

            String fontFamily = "";
            // getOrAddStyle creates an empty ".title" style in the collection when none exists.
            Style titleStyle = rcStyles.getOrAddStyle(".title");
            if (titleStyle != null) {
                fontFamily = titleStyle.getPropertyValue("font-family");
            }

            // --- RESOURCE-id-TITLE ---
            {
                // With no title font, the body font of the styles passed in is used instead.
                if (StringUtils.isBlank(fontFamily)) {
                    Style bodyStyle = styles.getStyle("body");
                    if (bodyStyle != null) {
                        fontFamily = bodyStyle.getPropertyValue("font-family");
                    }
                }
                // Title and button rules are written only when some font family is found.
                if (StringUtils.isNotBlank(fontFamily)) {
                    String titleDecl = "font-family: " + fontFamily;
                    addLine(sbCss, ".resource-" + id + "-title { " + titleDecl + " }");

                    // --- RESOURCE-id-COLLAPSIBLE-BUTTON ---
                    addLine(sbCss, ".resource-" + id + "-collapsible-button { " + titleDecl + " }");
                }
            }

            // --- RESOURCE-id-CONTENT ---
            // the entire content rule on a single line
            Style contentStyle = rcStyles.getOrAddStyle(".content");
            {
                // The content rule is always written, even when it has no declarations.
                String contentDecl = contentStyle.getDeclarationsString(colorDefs, colorTheme, CssRuleStyle.SINGLE_LINE);
                addLine(sbCss, ".resource-" + id + "-content { " + contentDecl + " }");
            }
        }
    }

    /**
     * Responsive video boxes: the container has zero height and its padding-bottom sets the height
     * as a percentage of the width.
     */
    private void addVideoStylesToCss(StringBuilder sbCss)
    {
        addLine(sbCss, "");
        addLine(sbCss, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
        // 56.25% is 9/16, giving a 16:9 box; a 320px-wide container is 180px high.
        addLine(sbCss, ".video-16-9 { padding-bottom:56.25%; }");
        addLine(sbCss, ".video-youtube { padding-top:0px; }");
        addLine(sbCss, ".video-vimeo { padding-top:0px; }");
        // The extra 16px height and the 100% - 16px background width leave an 8px margin on each
        // side, matching the 8px 8px background position.
        addLine(sbCss, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
        addLine(sbCss, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
        addLine(sbCss, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
        addLine(sbCss, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
        addLine(sbCss, "");

        // On screens at least 500px wide the video block is capped at 480px and centred.
        addLine(sbCss, "@media (min-width: 500px) {");
        addLine(sbCss, "    div.video-block {");
        addLine(sbCss, "        max-width: 480px;");
        addLine(sbCss, "        margin-left: auto;");
        addLine(sbCss, "        margin-right: auto;");
        addLine(sbCss, "    }");
        addLine(sbCss, "}");
    }

    /**
     * In verse-by-verse layout each collection after the first gets a column style with its own
     * font, relative size and direction.
     */
    private void addVerseByVerseStylesToCss(StringBuilder sbCss, BookCollection bc, Book book,
                                            ColorDefs colorDefs, String colorTheme, CssRuleStyle cssStyle)
    {
        if (mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE && bc != null) {
            List<BookCollection> bcs = mLibrary.getCurrentBookCollections();
            // Index i names the class, so the second collection is "div.verse-by-verse-1".
            for (int i=1; i<bcs.size(); i++) // skip the first collection
            {
                BookCollection bkc = bcs.get(i);
                String styleName = "div.verse-by-verse-" + i;
                // getOrAddStyle adds the style to the Config styles when absent, and the
                // declarations set below stay on it.
                Style style = mConfig.getStyles().getOrAddStyle(styleName);
                String bookId = (book != null) ? book.getBookId() : null;
                // bookId is null when no book is selected.
                Book bookInBc = bkc.getBook(bookId);
                String fontFamily = bkc.getSelectedTextFontFamily(bookInBc);
                if (StringUtils.isBlank(fontFamily) && mConfig.hasFonts())
                    fontFamily = mConfig.getFonts().getFirst().getFamily(); // make sure we have at least one font
                if (StringUtils.isNotBlank(fontFamily))
                    style.addOrModifyDeclaration("font-family", fontFamily);
                int bcCurrentBcTextSize = bc.getStylesInfo().getDefaultTextSize();
                int bcTextSizeForThisBc = bkc.getStylesInfo().getDefaultTextSize();
                // Size relative to the current collection, truncated: 18 against 20 gives 90%, 15
                // against 22 gives 68%.
                int relativePercent = (int)(bcTextSizeForThisBc * 100.0 / bcCurrentBcTextSize);
                style.addOrModifyDeclaration("font-size", relativePercent + "%");
                TextDirection dir = bkc.getStylesInfo().getTextDirection();
                style.addOrModifyDeclaration("direction", dir.getText());

                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(sbCss, cssRule);
            }
        }
    }

}
