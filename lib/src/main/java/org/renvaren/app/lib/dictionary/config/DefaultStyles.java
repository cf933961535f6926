/*
 * Builds and maintains the default style list held in an app configuration. Rows of fixed string
 * tables are filtered by source type through isStyleIncluded and turned into styles or section
 * headings in the shared Styles list. For each enabled, non-audio writing system, property names
 * ending in a dash get the writing system code appended, giving per-language UI and text styles
 * grouped under a heading per category. Other entry points add XHTML single-entry tweaks, drop
 * rows that no longer apply after a source type change, and remove a writing system's styles and
 * headings. updateStylesOnSourceTypeChanged runs the removal pass before the add pass.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.CommonDefaultStyles;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Static helpers only; all state lives in the Styles list reached through the AppConfig or Lexicon
 * passed in, so each call reads and mutates that shared list in place.
 */
public class DefaultStyles extends CommonDefaultStyles {
    // Type ("L" for LIFT, "X" for XHTML), Category, StyleName (or blank if Heading), Heading, Attributes
    // Note: Order lists styles in UI.
    private static final String[][] DEFAULT_STYLES = {
            {"LX", "ui", "ui.background", "Main Background Color", "background-color:BackgroundColor;"},
            {"LX", "ui", "ui.bar.action", "Action Bar", "background-color:ActionBarColor;"},
            {"LX", "ui", "ui.bar.action.title", "Action Bar Title", "font-size:18sp; font-weight:bold; color:white;"},
            {"LX", "ui", "ui.bar.status", "Status Bar", "background-color: StatusBarColor;"},
            {"LX", "ui", "ui.dialog", "Dialog Box", "background-color: DialogBackgroundColor;"},
            {"LX", "ui", "ui.dialog.button", "Dialog Box Button", "color: DialogButtonColor;"},
            {"LX", "ui", "ui.menu", "Menu", "font-family:font1;"},
            {"LX", "ui", "ui.tabs", "Tabs", "font-family:font1; color:TabTextColor; background-color:TabBackgroundColor;"},
            {"LX", "ui", "ui.search-title", "Search Title", "font-family:font1; font-size:16sp; font-weight:bold; background-color:TitleBackgroundColor;"},
            {"LX", "ui", "ui.share.button", "Share Button", "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;"},
            {"LX", "ui", "", "Drawer", ""},
            {"LX", "ui", "ui.drawer", "Drawer", "background-color: DrawerBackgroundColor;"},
            {"LX", "ui", "ui.drawer.item.text", "Drawer Item Text", "color: DrawerItemTextColor;"},
            {"LX", "ui", "ui.drawer.item.icon", "Drawer Item Icon", "color: DrawerItemIconColor;"},
            {"LX", "text", "body", "Body", "font-family:font1; direction:ltr; font-size:20px; font-weight:normal; color:TextColor; background-color:BackgroundColor; margin-top:15px; margin-left:4%; margin-right:4%;"},
            {"LX", "text", "body.about", "About Box", "margin-left:4%; margin-right:4%; color:TextColor; background-color:BackgroundColor;"},
            {"L-", "text", "", "Paragraph Styles", ""},
            {"LX", "text", "div.entry-block-multiple", "Entry Block Multiple", "border-bottom:thin solid #BBB; padding-bottom:15px; margin-bottom:15px;"},
            {"LX", "text", "div.entry-block-single", "Entry Block Single", ""},
            {"L-", "text", "div.entry-name-line-main", "Entry Name Line", "padding-bottom:3px;"},
            {"L-", "text", "div.entry-name-line-alt", "Entry Name Line", "padding-bottom:3px; padding-left:10px;"},
            {"L-", "text", "div.sense-block-multiple", "Sense Block Multiple", "padding-top:5px;"},
            {"L-", "text", "div.gloss-block", "Gloss Block", "padding-top:10px; padding-left:5px;"},
            {"L-", "text", "div.gloss-block-indent", "Gloss Block Indent", "padding-left:10px;"},
            {"L-", "text", "div.gloss-block-indent-more", "Gloss Block Indent More", "padding-left:23px;"},
            {"L-", "text", "div.fields-block", "Fields Block", "padding-left:15px; }"},
            {"L-", "text", "div.fields-block-indent", "Fields Block Indent", "padding-left:28px;"},
            {"L-", "text", "div.example-block", "Example Block", "padding-top:10px;"},
            {"L-", "text", "div.example-translation-block", "Example Trans Block", "padding-left:5px;"},
            {"L-", "text", "div.image-block", "Image Block", "padding-top:10px; padding-left:10px;"},
            {"L-", "text", "div.relation-block", "Relation Block", "padding-top:10px;"},
            {"L-", "text", "div.relation-line", "Relation Line", "padding-left:1em; text-indent:-1em;"},
            {"L-", "text", "div.note-block", "Note Block", "padding-top:10px;"},
            {"L-", "text", "div.note-line", "Note Line", "padding-left:1em; text-indent:-1em;"},
            {"L-", "text", "div.field-block", "Custom Field Block", "padding-top:10px;"},
            {"L-", "text", "div.field-line", "Custom Field Line", "padding-left:1em; text-indent:-1em;"},
            {"L-", "text", "div.subentry-block", "Subentry Block", "padding-top:20px;"},
            {"L-", "text", "div.pronunciation-block", "Pronunciation Block", "padding-top:4px; padding-bottom:8px;"},
            {"L-", "text", "div.top-padding", "Top Padding", "padding-top:10px;"},
            {"L-", "text", "div.bottom-padding", "Bottom Padding", "padding-bottom:6px;"},
            {"L-", "text", "", "Character Styles", ""},
            {"L-", "text", "span.highlight", "Highlighting", "background-color:#9EF6F9;"},
            {"L-", "text", "span.part-of-speech", "Part of Speech", "font-style:italic; color:TextColor5;"},
            {"L-", "text", "span.sense-number", "Sense Number", "font-weight:bold;"},
            {"L-", "text", "span.bullet", "Bullet", "font-weight:bold;"},
            {"L-", "text", "span.label", "Label", "font-style:italic;"},
            {"L-", "text", "span.prononciation", "Pronunciation", "color:TextColor1;"},
            {"L-", "text", "span.entry-homonym-index", "Homonymn Index", "font-size:70%; font-weight:bold;"},
            {"L-", "text", "span.scientific-name", "Scientific Name", "font-style:italic; text-decoration:underline;"},
            {"L-", "text", "span.underline", "Underline", "text-decoration:underline;"},
            {"L-", "text", "span.bold", "Bold", "font-weight:bold;"},
            {"L-", "text", "span.italic", "Italic", "font-style:italic;"},
            {"L-", "text", "span.bold-underline", "Bold Underline", "font-weight:bold; text-decoration:underline;"},
            {"L-", "text", "span.italic-underline", "Italic Underline", "font-style:italic; text-decoration:underline;"},
            {"LX", "text", "img.audio", "Audio Icon", "height:1.4em; width:1.4em; vertical-align:middle; padding-left:3px;"},
            {"LX", "text", "a.web-link", "Web Link", "text-decoration:underline;"},
            {"LX", "text", "a.email-link", "Email Link", "text-decoration:underline;"},
            {"LX", "text", "a.tel-link", "Telephone Number Link", "text-decoration:underline;"},
    };
    /**
     * UI styles for a writing system that has its own visible list: the first vernacular, or one
     * whose index is displayed. Each property ends with a dash so that appending a code such as
     * "abc" gives a name like "ui.viewer-title-abc".
     */
    private static final String[][] DEFAULT_UI_STYLES_MAIN = {
            {"LX", "ui", "ui.viewer-title-", "Viewer Title", "font-size:16sp; font-weight:bold; background-color:TitleBackgroundColor;"},
            {"LX", "ui", "ui.alphabet-button-", "Alphabet Button", "font-size:15sp; font-weight:bold;"},
            {"LX", "ui", "ui.list-item-title-", "List Item Title", "font-size:18sp; font-weight:bold;"},
            {"LX", "ui", "ui.list-item-subtitle-", "List Item Subtitle", "font-size:16sp;"},
    };
    /**
     * Reduced UI set for any other enabled writing system: only the list subtitle, which shares
     * its name prefix with the last row of the main UI set.
     */
    private static final String[][] DEFAULT_UI_STYLES_SUMMARY_GLOSS = {
            {"LX", "ui", "ui.list-item-subtitle-", "List Item Subtitle", "font-size:16sp;"},
    };
    /**
     * Text styles for the first vernacular writing system; the "a:link" row gets the code inserted
     * before " a:link" rather than appended to the end.
     */
    private static final String[][] DEFAULT_TEXT_STYLES_MAIN = {
            {"L-", "text", "span.entry-name-", "Entry Name", "font-size:130%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.entry-name- a:link", "Entry Name Link", "font-size:100%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.subentry-name-", "Sub Entry Name", "font-size:110%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.example-text-", "Example Text", "font-size:95%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.relation-text-", "Relation Text", "font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.variant-", "Variant", "font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.field-", "Custom Field", "font-weight:bold; font-size:95%; color:TextColor;"},
    };
    /**
     * Text styles for every other vernacular writing system: the same names as the main set but
     * with the name sizes reduced to 100%, and with no custom field row.
     */
    private static final String[][] DEFAULT_TEXT_STYLES_ALT = {
            {"L-", "text", "span.entry-name-", "Entry Name", "font-size:100%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.entry-name- a:link", "Entry Name Link", "font-size:100%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.subentry-name-", "Sub Entry Name", "font-size:100%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.example-text-", "Example Text", "font-size:95%; font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.relation-text-", "Relation Text", "font-weight:bold; color:TextColor; }"},
            {"L-", "text", "span.variant-", "Variant", "font-weight:bold; color:TextColor; }"},
    };
    /**
     * Text styles for gloss writing systems; "TextColor" in each declaration is rewritten to a
     * numbered color so that each gloss language gets its own color.
     */
    private static final String[][] DEFAULT_TEXT_STYLES_GLOSS = {
            {"L-", "text", "span.gloss-", "Gloss", "color:TextColor;"},
            {"L-", "text", "span.example-translation-", "Example Translation", "font-size:95%; color:TextColor;"},
            {"L-", "text", "span.note-", "Note", "font-size:90%; color:TextColor;"},
            {"L-", "text", "span.field-", "Custom Field", "font-size:95%; color:TextColor;"},
    };
    /**
     * Rows marked "-X" pass isStyleIncluded only for FLEX_XHTML, but
     * addSingleEntryStyleModificationsForXhtml never checks that column, so all rows here are
     * added whenever that method runs.
     */
    private static final String[][] DEFAULT_STYLE_MODIFICATIONS_XHTML = {
            // Main display
            {"-X", "text", ".mainheadword", "Main Headword", "display: block; font-size: 120%;"},
            {"-X", "text", ".minorentrycomplex> .headword> span", "Minor Headword", "display: block; font-size: 120%;"},
            {"-X", "text", ".minorentryvariant> .headword> span", "Minor Headword", "display: block; font-size: 120%;"},
            {"-X", "text", ".examplescontent", "Examples Content", "display: block; padding-top: 0.5em;"},
            {"-X", "text", ".lexsensereference", "Lexical Reference", "display: block; padding-top: 0.5em;"},
            {"-X", "text", ".pronunciations", "Pronunciations", "display: block; padding-top: 0.5em;"},
            // Multiple senses
            {"-X", "text", ".senses", "Senses", "display: block;"},
            {"-X", "text", ".sensecontent", "Sense Content", "display: block; padding-top: 0.5em;"},
            {"-X", "text", ".entry> .senses > .sensecontent + .sensecontent", "Between Sense Contents",
                    "text-indent:-2em;  margin-left:4em; display: block; padding-top: 0.5em;"},
            // References
            {"-X", "text", ".entry> .senses > .sensecontent > .sense> .lexsensereferences> span+ span:before",
                    "Before Next Lexical Reference", "content: ''"},
            {"-X", "text", ".entry> .senses > .sensecontent > .sense> .lexsensereferences:after",
                    "After Lexical References", "content: ''"},
    };

    // Public and Specific Methods
    // ------------------------------------------------------------------------------------------------

    /**
     * Add default styles to the app configuration. This also calls the
     * addDefaultSettingsStyles method which adds default user settings to the
     * configuration.
     *
     * @param appConfig The app configuration.
     */
    public static void addDefaultStyles(AppConfig appConfig, SourceType sourceType) {
        // The styles list is shared with the configuration, so additions below are visible to it
        // directly without being written back.
        Styles styles = appConfig.getStyles();
        // The row index, not the row itself, is passed on, so addDefaultStyle reads every column
        // straight from DEFAULT_STYLES.
        for (int r = 0; r < DEFAULT_STYLES.length; r++) {
            if (isStyleIncluded(sourceType, DEFAULT_STYLES[r][0])) {
                addDefaultStyle(styles, r);
            }
        }

        // Settings styles are added after all table rows, so they follow the base styles in the
        // list.
        addDefaultSettingsStyles(appConfig);
    }

    /**
     * Add default style, or style section heading if it doesn't already exist.
     *
     * @param styles The styles from the app configuration.
     * @param row    The default style row index.
     */
    private static void addDefaultStyle(Styles styles, int row) {
        Style style;
        // A blank style name marks a heading row. With category "ui" and heading "Drawer", a
        // heading is added only if that category has no heading with that text yet, so rerunning
        // this method does not duplicate headings.
        if (StringUtils.isBlank(DEFAULT_STYLES[row][2])) {
            String heading = DEFAULT_STYLES[row][3];
            String category = DEFAULT_STYLES[row][1];
            if (!styles.hasStyleSectionHeading(category, heading)) {
                style = styles.addStyleSectionHeading(heading);
                // The category is set after the heading is created because the one-argument
                // addStyleSectionHeading takes only the heading text.
                style.setCategory(category);
            }
        } else {
            // Style rows are passed to addStyle with no existence check here; the arguments are
            // name, description, declarations and category, taken from columns 2, 3, 4 and 1.
            style = styles.addStyle(DEFAULT_STYLES[row][2], DEFAULT_STYLES[row][3], DEFAULT_STYLES[row][4], DEFAULT_STYLES[row][1]);
            // The default flag separates table styles from the XHTML modifications, which are
            // flagged as not default.
            style.setIsDefault(true);
        }
    }

    /**
     * Adds styles to modify the display for a single entry formatted for
     * XHTML format.
     *
     * @param styles The styles from the app configuration.
     */
    public static void addSingleEntryStyleModificationsForXhtml(Styles styles) {
        // Each row is added in table order, and the source type column is not consulted.
        for (String[] strings : DEFAULT_STYLE_MODIFICATIONS_XHTML) {
            Style style = styles.addStyle(strings[2], strings[3], strings[4], strings[1]);
            style.setIsDefault(false);
        }
    }

    /**
     * Add default style or style section heading for writing systems if the
     * style or style section heading does not already exist.
     *
     * @param lexicon Lexicon.
     */
    public static void addDefaultStylesForWritingSystems(Lexicon lexicon) {
        Styles styles = lexicon.getAppConfig().getStyles();
        WritingSystems writingSystems = lexicon.getWritingSystems();
        SourceType sourceType = lexicon.getSourceType();
        // Numbering starts at 1 and advances only for gloss writing systems, so the first gloss
        // language gets TextColor1 and the second TextColor2, however many vernacular ones come
        // between them.
        int colorIndex = 1;
        for (WritingSystem ws : writingSystems) {
            // Disabled and audio writing systems get no heading, no styles and no color number.
            if (ws.isEnabled() && !ws.isAudio()) {
                if (!styles.hasStyleSectionHeading("ui", ws.getFirstNameAndCode())) {
                    // If styles for this code already exist in the category, for example
                    // "ui.viewer-title-abc" for code "abc", the heading is inserted at that
                    // style's index so that it sits directly above the group; otherwise the
                    // heading is added without a position.
                    Style firstStyle = styles.getFirstStyleEndingWith("ui", "-" + ws.getCode());
                    if (firstStyle == null) {
                        styles.addStyleSectionHeading("ui", ws.getFirstNameAndCode());
                    } else {
                        int insertAt = styles.indexOf(firstStyle);
                        styles.addStyleSectionHeading(insertAt, "ui", ws.getFirstNameAndCode());
                    }
                }
                // getIndex may return null for a writing system with no index, so the null check
                // below guards the isDisplayed call.
                Index index = lexicon.getIndexes().getIndex(ws);
                // The first vernacular always gets the full UI set, even with no index or a hidden
                // one; any other writing system gets it only when its index exists and is
                // displayed, and otherwise gets only the subtitle style.
                if (ws.isFirstVernacular() || (index != null && index.isDisplayed())) {
                    // Main UI styles
                    for (String[] styleDefs : DEFAULT_UI_STYLES_MAIN) {
                        addUIStyle(sourceType, styles, ws, styleDefs);
                    }
                } else {
                    // Summary gloss UI styles
                    for (String[] styleDefs : DEFAULT_UI_STYLES_SUMMARY_GLOSS) {
                        addUIStyle(sourceType, styles, ws, styleDefs);
                    }
                }

                // Text headings use the same rule as the UI headings, so each writing system can
                // have one heading in each of the two categories.
                if (!styles.hasStyleSectionHeading("text", ws.getFirstNameAndCode())) {
                    Style firstStyle = styles.getFirstStyleEndingWith("text", "-" + ws.getCode());
                    if (firstStyle == null) {
                        styles.addStyleSectionHeading("text", ws.getFirstNameAndCode());
                    } else {
                        int insertAt = styles.indexOf(firstStyle);
                        styles.addStyleSectionHeading(insertAt, "text", ws.getFirstNameAndCode());
                    }
                }
                // The vernacular and gloss checks are independent, so a writing system that is
                // both gets both vernacular and gloss text styles.
                if (ws.isVernacular()) {
                    String[][] styleDefs;
                    if (ws.isFirstVernacular()) {
                        // Main Vernacular styles
                        styleDefs = DEFAULT_TEXT_STYLES_MAIN;
                    } else {
                        // Alternative Vernacular styles
                        styleDefs = DEFAULT_TEXT_STYLES_ALT;
                    }
                    addStylesForVernacularLanguage(ws, styles, styleDefs, sourceType);
                }
                if (ws.isGloss()) {
                    addStylesForGlossLanguage(ws, styles, colorIndex, sourceType);
                    // Incremented only after a gloss writing system has been handled, keeping the
                    // numbering dense across gloss languages.
                    colorIndex++;
                }
            }
        }
    }
    // Private Methods
    // ------------------------------------------------------------------------------------------------

    /**
     * Adds gloss / analysis language styles.
     *
     * @param ws         Writing system.
     * @param styles     Styles from app config.
     * @param colorIndex Color index.
     * @param sourceType Source type
     */
    private static void addStylesForGlossLanguage(WritingSystem ws, Styles styles, int colorIndex, SourceType sourceType) {
        // Rows are filtered by source type one at a time, so a gloss language can receive only
        // part of the table.
        for (String[] defaultStylesGloss : DEFAULT_TEXT_STYLES_GLOSS) {
            if (isStyleIncluded(sourceType, defaultStylesGloss[0])) {
                String category = defaultStylesGloss[1];
                // For code "abc" this gives names such as "span.gloss-abc" and "span.note-abc".
                String property = defaultStylesGloss[2] + ws.getCode();
                String description = defaultStylesGloss[3] + " (" + ws.getNames().getFirstText() + ")";
                // The writing system's font family is put in front of the table declarations, so
                // every generated style carries that language's font.
                String declarations = "font-family:" + ws.getFontFamily() + "; " + defaultStylesGloss[4];
                // With colorIndex 2, "font-size:95%; color:TextColor;" becomes "font-size:95%;
                // color:TextColor2;". Every occurrence is replaced, including any inside longer
                // names that contain "TextColor".
                declarations = declarations.replace("TextColor", "TextColor" + colorIndex);
                Style style = styles.getStyle(property);
                // A new style gets the computed declarations and the default flag; an existing one
                // keeps its declarations and flag, and only its description is refreshed from the
                // writing system's current first name.
                if (style == null) {
                    style = styles.addStyle(property, description, declarations, category);
                    style.setIsDefault(true);
                } else {
                    style.setDescription(description);
                }
            }
        }
    }

    /**
     * Adds styles for a vernacular language.
     *
     * @param ws         Writing system.
     * @param styles     Styles from app config.
     * @param styleDefs  Default style definitions.
     * @param sourceType Source type
     */
    private static void addStylesForVernacularLanguage(WritingSystem ws, Styles styles, String[][] styleDefs, SourceType sourceType) {
        for (String[] styleDef : styleDefs) {
            if (isStyleIncluded(sourceType, styleDef[0])) {
                String category = styleDef[1];
                String property = styleDef[2];
                // Appending the code to "span.entry-name- a:link" would give "span.entry-name-
                // a:linkabc"; replacing " a:link" instead gives "span.entry-name-abc a:link" for
                // code "abc".
                if (property.endsWith("a:link")) {
                    property = property.replace(" a:link", ws.getCode() + " a:link");
                } else {
                    property += ws.getCode();
                }
                String description = styleDef[3] + " (" + ws.getNames().getFirstText() + ")";
                // No color renumbering is done here, so every vernacular writing system uses the
                // plain TextColor from its table.
                String declarations = "font-family:" + ws.getFontFamily() + "; " + styleDef[4];

                // As with gloss styles, an existing style is left as it is apart from its
                // description.
                Style style = styles.getStyle(property);
                if (style == null) {
                    style = styles.addStyle(property, description, declarations, category);
                    style.setIsDefault(true);
                } else {
                    style.setDescription(description);
                }
            }
        }
    }

    /**
     * Adds user interface styles.
     *
     * @param sourceType Source type.
     * @param styles     Styles in app config.
     * @param ws         Writing system.
     * @param styleDef   Style definition to add.
     */
    private static void addUIStyle(SourceType sourceType, Styles styles, WritingSystem ws, String[] styleDef) {
        // Called once per table row, so a row excluded for the source type adds nothing and leaves
        // any existing style untouched.
        if (isStyleIncluded(sourceType, styleDef[0])) {
            String category = styleDef[1];
            String property = styleDef[2] + ws.getCode();
            String description = styleDef[3] + " (" + ws.getNames().getFirstText() + ")";
            String declarations = "font-family:" + ws.getFontFamily() + "; " + styleDef[4];

            Style style = styles.getStyle(property);
            if (style == null) {
                // The last style already ending in "-" plus the code is looked up before the new
                // style is added, because the new name ends with the same suffix and could
                // otherwise be found instead.
                Style lastStyle = styles.getLastStyleEndingWith(category, "-" + ws.getCode());
                style = styles.addStyle(property, description, declarations, category);
                if (lastStyle != null) {
                    // When this language already has styles in the category, the new one is moved
                    // to directly after the last of them, keeping each writing system's UI styles
                    // in one block under its heading; otherwise it stays where addStyle placed it.
                    styles.remove(style);
                    int insertAt = styles.indexOf(lastStyle);
                    styles.add(insertAt + 1, style);
                }
                style.setIsDefault(true);
            } else {
                style.setDescription(description);
            }
        }
    }

    /**
     * Removes the generated UI and gloss text styles for one writing system by name, then every
     * section heading, in either category, that belongs to it.
     */
    public static void removeStylesForWritingSystem(Lexicon lexicon, WritingSystem ws) {
        Styles styles = lexicon.getAppConfig().getStyles();

        // Only the names from these three tables are built and removed; a name listed in two
        // tables, such as the list subtitle, is passed to removeStyle once for each table.
        String[][][] styleDefLists = {DEFAULT_UI_STYLES_MAIN, DEFAULT_UI_STYLES_SUMMARY_GLOSS, DEFAULT_TEXT_STYLES_GLOSS };
        for (String[][] styleDefs: styleDefLists) {
            for (String[] styleDef : styleDefs)
                styles.removeStyle(styleDef[2] + ws.getCode());
        }
        String heading = ws.getFirstNameAndCode();
        // For code "abc" this is "[abc]"; a heading whose description ends with it is removed even
        // when the rest of the text differs from the current first name and code.
        String codeSuffix = "[" + ws.getCode() + "]";
        // Iterates over a copy because styles are removed from the collection inside the loop.
        for (Style style : new java.util.ArrayList<Style>(styles)) {
            // hasDescription is checked first so that equals and endsWith are never called on a
            // heading without a description.
            boolean isHeading = (style.isStylesSectionHeading() && style.hasDescription() &&
                    (style.getDescription().equals(heading) || style.getDescription().endsWith(codeSuffix)));
            if (isHeading)
                styles.removeStyle(style);
        }
    }

    /**
     * Removes default styles that aren't needed for the given source type.
     *
     * @param styles     Styles in app config.
     * @param sourceType Source type.
     */
    public static void removeUnusedStyles(Styles styles, SourceType sourceType) {
        // Only rows of DEFAULT_STYLES are checked; per-writing-system styles and the XHTML
        // modifications are never removed here.
        for (String[] defaultStyle : DEFAULT_STYLES) {
            if (!isStyleIncluded(sourceType, defaultStyle[0])) {
                String styleName = defaultStyle[2];
                Style style;
                // Named rows are found by style name and heading rows by their description. Under
                // FLEX_XHTML the "L-" row "div.gloss-block" is found by name and the "Paragraph
                // Styles" heading by its text, and both are removed.
                if (StringUtils.isNotBlank(styleName)) {
                    style = styles.getStyle(styleName);
                } else {
                    String description = defaultStyle[3];
                    style = styles.getStyleSectionHeadingFromDescription(description);
                }
                // A row whose style is not in the list, for example because it was never added for
                // the earlier source type, is skipped.
                if (style != null) {
                    styles.remove(style);
                }
            }
        }
    }

    /**
     * Gets whether style is included for given source type.
     *
     * @param sourceType Source type.
     * @param sources    Sources (the value from the DEFAULT_STYLES array that lists
     *                   formats in which the style is included).
     * @return True if the style should be included, false if not.
     */
    private static boolean isStyleIncluded(SourceType sourceType, String sources) {
        // The sources column is searched for a letter, so "LX" matches both source types, "L-"
        // only LIFT and "-X" only FLEX_XHTML.
        boolean result;
        switch (sourceType) {
            case FLEX_XHTML:
                result = sources.contains("X");
                break;
            case LIFT:
            // Any source type other than FLEX_XHTML falls through to the LIFT rule and keeps only
            // rows that contain "L".
            default:
                result = sources.contains("L");
                break;
        }
        return result;
    }

    /**
     * Applies a new source type to an existing configuration. Removal runs first, so headings and
     * styles of the old type are gone before the add pass checks which headings already exist.
     */
    public static void updateStylesOnSourceTypeChanged(AppConfig appConfig, SourceType sourceType) {
        // remove any styles that don't apply
        // add any styles that have not been set
        removeUnusedStyles(appConfig.getStyles(), sourceType);
        // The add pass also reruns addDefaultSettingsStyles, so settings styles are applied again
        // on every source type change.
        addDefaultStyles(appConfig, sourceType);
    }
}
