/*
 * Builds the application's default style list from a fixed table and resets single styles back to
 * those defaults. Each row holds category, name, description and declarations; a row with a blank
 * name becomes a section heading titled by its description, and every other row becomes a style
 * flagged as default. addDefaultStyles walks the table in order and then calls
 * addDefaultSettingsStyles. restoreToDefaults finds the row for a style name and rewrites the
 * matching style in the configuration. Names missing from the table are passed on to
 * CommonDefaultStyles.restoreToDefaults.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.CommonDefaultStyles;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class holds the default styles for the Scripture application.  The color names used
 * in the styles come from the colors defined in {@link DefaultColors}.
 */
public class DefaultStyles extends CommonDefaultStyles {

    /** Default set of styles used by this application: category, name, description, declarations */
    private static final String[][] DEFAULT_STYLES = {
        {"ui", "ui.background", "Main Background Color",
            "background-color:BackgroundColor;"},
        {"ui", "ui.bar.action", "App Toolbar",
            "color:ActionBarIconColor; background-color:ActionBarColor;"},
        {"ui", "ui.bar.action.title", "App Toolbar Title",
            "font-size:18sp; font-weight:bold; color:white;"},
        {"ui", "ui.bar.audio", "Audio Toolbar",
            "color:AudioBarIconColor; background-color:AudioBarColor;"},
        {"ui", "ui.dialog", "Dialog Box",
            "background-color: DialogBackgroundColor;"},
        {"ui", "ui.dialog.button", "Dialog Box Button",
            "color: DialogButtonColor;"},
        {"ui", "ui.menu", "Menu",
            "font-family:font1;"},
        {"ui", "ui.tabs", "Tabs",
            "font-family:font1;"},
        {"ui", "ui.share.button", "Share Button",
            "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;"},
        {"ui", "ui.pwa", "Progressive Web App",
            "background-color: BackgroundColor;"},
        {"ui", "ui.text-on-image", "Text on Image",
            "font-family:font1; font-size:24px; color:#FFFFFF;"},

        {"ui", "", "Drawer", ""},
        {"ui", "ui.drawer", "Drawer",
            "background-color: DrawerBackgroundColor;"},
        {"ui", "ui.drawer.item.text", "Drawer Item Text",
            "color: DrawerItemTextColor;"},
        {"ui", "ui.drawer.item.icon", "Drawer Item Icon",
            "color: DrawerItemIconColor;"},

        {"ui", "", "Bottom Navigation", ""},
        {"ui", "ui.bottom-navigation.bar", "Bottom Navigation Bar",
            "background-color: BottomNavigationBackgroundColor;"},
        {"ui", "ui.bottom-navigation.item.text", "Bottom Navigation Item Text",
            "color: BottomNavigationItemTextColor;"},
        {"ui", "ui.bottom-navigation.item.text.selected", "Bottom Navigation Selected Item Text",
            "color: BottomNavigationSelectedItemTextColor;"},
        {"ui", "ui.bottom-navigation.item.icon", "Bottom Navigation Item Icon",
            "color: BottomNavigationItemIconColor;"},
        {"ui", "ui.bottom-navigation.item.icon.selected", "Bottom Navigation Selected Item Icon",
            "color: BottomNavigationSelectedItemIconColor;"},

        {"ui", "", "Selectors and Tabs", ""},
        {"ui", "ui.selector.book", "Book Selector",
            "font-family:font1; font-size:18px;"},
        {"ui", "ui.selector.chapter", "Chapter Selector",
            "font-family:font1; font-size:18px;"},
        {"ui", "ui.selector.tabs", "Selector Tabs",
            "color: BookTabsTextColor; background-color: BookTabsBackgroundColor;"},
        {"ui", "ui.button.book-list", "Book List Button",
            "font-family:font1; color: BookButtonTextColor;"},
        {"ui", "ui.button.book-grid", "Book Grid Button",
            "font-family:font1; color: BookButtonTextColor;"},
        {"ui", "ui.text.book-group-title", "Book Group Title",
            "font-family:font1; color: TitlesColor;"},
        {"ui", "ui.button.chapter-number", "Chapter Number Button",
            "font-family:font1; color: ChapterButtonTextColor; background-color: ChapterButtonColor;"},
        {"ui", "ui.button.chapter-intro", "Chapter Introduction Button",
            "font-family:font1; color: ChapterButtonTextColor; background-color: ChapterButtonIntroColor;"},
        {"ui", "ui.button.verse-number", "Verse Number Button",
            "font-family:font1; color: ChapterButtonTextColor; background-color: ChapterButtonColor;"},
        {"ui", "ui.book.tabs", "Book Tabs",
            "background-color: BookTabsBackgroundColor;"},
        {"ui", "ui.book.tabs.text", "Book Tabs Text",
            "color: BookTabsTextColor;"},
        {"ui", "ui.book.tabs.icon", "Book Tabs Icon",
            "color: BookTabsIconColor;"},
        {"ui", "ui.layouts.tabs", "Layout Tabs",
            "color: LayoutTitleColor; background-color: LayoutBackgroundColor;"},
        {"ui", "ui.plans.tabs", "Plan Tabs",
            "background-color: PlanTabsBackgroundColor;"},
        {"ui", "ui.plans.tabs.text", "Plan Tabs Text",
            "color: PlanTabsTextColor;"},
        {"ui", "ui.plans.tabs.icon", "Plan Tabs Icon",
            "color: PlanTabsIconColor;"},
        {"ui", "ui.song.number", "Song Number",
            "font-family:font1;"},
        {"ui", "ui.song.title", "Song Title",
            "font-family:font1;"},
        {"ui", "ui.song.border", "Song Border",
            "border-color: DividerColor;"},
        {"ui", "ui.search.entry-text", "Search Entry Text",
            "font-family:font1; color: SearchTextColor;"},
        {"ui", "ui.search.result-selected", "Selected Search Result",
            "background-color: SearchResultSelectedBackgroundColor;"},
        {"ui", "ui.onboarding.button", "Onboarding Button",
            "color: ShareButtonTextColor; background-color: ShareButtonColor;"},

        {"text", "", "Main Text", ""},
        {"text", "body", "Body",
            "font-family:font1; direction:ltr; font-size:20px; line-height:150%; color:TextColor; background-color:BackgroundColor; margin-left:4%; margin-right:4%;"},
        {"text", "body.about", "About Box",
            "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},
        {"text", "body.footnote", "Footnote Window",
            "color:TextColor; background-color:FootnoteBackgroundColor;"},
        {"text", "body.contents", "Contents Screen",
            "color:TextColor; background-color:ContentsBackgroundColor;"},
        {"text", "body.layout", "Layout Screen",
            "color:LayoutTitleColor; background-color:LayoutBackgroundColor;"},
        {"text", "body.feed", "Feed",
            "color:TextColor; background-color:FeedBackgroundColor;"},
        {"text", "body.plan-chooser", "Plan Chooser",
            "color:TextColor; background-color:PlanBackgroundColor;"},
        {"text", "body.assistant-tasks", "Assistant Tasks",
            "color:TextColor; background-color:AssistantBackgroundColor;"},
        {"text", "body.assistant-response", "Assistant Response",
            "color:TextColor; background-color:AssistantBackgroundColor;"},
        {"text", "body.assistant-chat", "Assistant Chat",
            "color:TextColor; background-color:AssistantBackgroundColor;"},
        {"text", "div.assistant-chat-footer", "Assistant Chat Footer",
            "color:AssistantHintTextColor; font-size:80%;"},
        {"text", "div.layout-item-selected", "Selected Layout Item",
            "background-color:LayoutItemSelectedBackgroundColor;"},
        {"text", "div.layout-language-name", "Layout Language Name",
            "color:LayoutItemDescriptionColor;"},
        {"text", "div.video-block", "Video Block",
            "background-color:VideoBackgroundColor;"},
        {"text", "div.footer", "Footer",
            "font-size:80%; color:TextColor; background-color:FooterBackgroundColor;"},
        {"text", "highlighting", "Audio Highlighting",
            "background-color:TextHighlightColor;"},

        {"text", "", "Chapters and Verses", ""},
        {"text", "div.c-drop", "Chapter Number (drop cap)",
            "font-size:300%; font-weight:bold; float:left; margin-right:8px; color:TitlesColor;"},
        {"text", "span.v", "Verse Number",
            "font-size:70%; vertical-align:super; color:VerseNumberColor;"},
        {"text", "span.chord", "Guitar Chord",
            "color:ChordTextColor; font-weight:bold;"},

        {"text", "", "Titles and Headings", ""},
        {"text", "div.mt1", "Main Title 1",
            "font-size:150%; font-weight:bold; text-align:center; color:TitlesColor;"},
        {"text", "div.mt2", "Main Title 2",
            "font-size:120%; text-align:center; color:TitlesColor;"},
        {"text", "div.ms", "Major Section Heading",
            "font-size:120%; font-weight:bold; text-align:center; color:TitlesColor;"},
        {"text", "div.s", "Section Heading",
            "font-weight:bold; text-align:center; margin-top:12px; color:TitlesColor;"},
        {"text", "div.s1", "Section Heading 1",
            "font-weight:bold; text-align:center; margin-top:12px; color:TitlesColor;"},
        {"text", "div.s2", "Section Heading 2",
            "font-style:italic; text-align:center; color:TitlesColor;"},
        {"text", "div.r", "Parallel Passage Reference",
            "font-style:italic; text-align:center;"},

        {"text", "", "Paragraphs and Poetry", ""},
        {"text", "div.p", "Paragraph",
            "text-indent:3vw; margin-top:0; margin-bottom:0;"},
        {"text", "div.m", "Paragraph (no indent)",
            "margin-top:0; margin-bottom:0;"},
        {"text", "div.pi", "Indented Paragraph",
            "margin-left:5%; text-indent:3vw;"},
        {"text", "div.q1", "Poetry Line 1",
            "margin-left:5%; text-indent:-3vw;"},
        {"text", "div.q2", "Poetry Line 2",
            "margin-left:10%; text-indent:-3vw;"},
        {"text", "div.b", "Blank Line",
            "height:1em;"},

        {"text", "", "Notes and Links", ""},
        {"text", "span.footnote", "Footnote Caller",
            "font-size:70%; vertical-align:super; color:LinkColor;"},
        {"text", "div.footnote-p", "Footnote Text",
            "color:TextColor; background-color:FootnoteBackgroundColor;"},
        {"text", "span.reflink", "Scripture Reference Link",
            "color:LinkColor;"},
        {"text", "span.glossary", "Glossary Word",
            "color:LinkColor;"},
        {"text", "span.wj", "Words of Jesus",
            "color:#CC0000;"},
    };

    /**
     * Adds the default list of styles to the configuration.
     * @param config Application configuration settings
     */
    public static void addDefaultStyles(Config config) {
        // The Styles object is fetched once, and every table row is added to that same object.
        Styles styles = config.getStyles();

        // Rows are handled in table order, so each heading row is added just before the rows
        // listed beneath it in the table. For example, the "Drawer" heading is added ahead of
        // "ui.drawer" and the drawer item styles.
        for (int r = 0; r < DEFAULT_STYLES.length; r++) {
            // Only the row index is passed, and addDefaultStyle reads the columns straight from
            // DEFAULT_STYLES.
            addDefaultStyle(styles, r);
        }

        // Settings styles are added only after every table row has been added.
        addDefaultSettingsStyles(config);
    }

    /**
     * Turns one table row into either a section heading or a style. Row {"ui", "", "Drawer", ""}
     * becomes a heading titled "Drawer" in category "ui". Row {"ui", "ui.drawer", "Drawer",
     * "background-color: DrawerBackgroundColor;"} becomes a style named "ui.drawer" with those
     * declarations.
     */
    private static void addDefaultStyle(Styles styles, int row) {
        // A blank name column marks a heading row. On heading rows the declarations column is
        // never read, so its content has no effect.
        if (StringUtils.isBlank(DEFAULT_STYLES[row][1])) {
            // The description column supplies the heading's title, since heading rows have no name
            // of their own.
            Style style = styles.addStyleSectionHeading(DEFAULT_STYLES[row][2]);
            // The category is set afterwards because addStyleSectionHeading takes only the title.
            style.setCategory(DEFAULT_STYLES[row][0]);
        } else {
            // The arguments follow a different order from the table columns: name (1), description
            // (2), declarations (3) and then category (0).
            Style style = styles.addStyle(DEFAULT_STYLES[row][1], DEFAULT_STYLES[row][2],
                    DEFAULT_STYLES[row][3], DEFAULT_STYLES[row][0]);
            // Only real styles get the default flag; heading rows are never marked as default.
            style.setIsDefault(true);
        }
    }

    /**
     * Restores the given style to its default value.
     * @param config Application configuration settings.
     * @param style The style to be restored to default values.
     */
    public static void restoreToDefaults(AppConfig config, Style style) {
        // A linear scan of the table. The first row whose name matches decides the result, and the
        // common defaults are skipped from then on.
        for (int r = 0; r < DEFAULT_STYLES.length; r++) {
            // Heading rows have a blank name here and are filtered out by the next check.
            String styleName = DEFAULT_STYLES[r][1];
            // The blank check stops a style with an empty name from matching a heading row; such a
            // style falls through to the common defaults instead. style.getName() is called on the
            // first non-blank row, so it must not be null.
            if (!StringUtils.isBlank(styleName) && style.getName().equals(styleName)) {
                // The reset is applied to the style the config holds under this name, not to the
                // passed style object, which is used only for its name.
                Style configStyle = config.getStyles().getStyle(styleName);
                // If the config holds no style with this name, nothing is changed, but the method
                // still returns below.
                if (configStyle != null) {
                    // Only the declarations and the default flag are reset; the description and
                    // category stay as they were. For "ui.tabs" the declarations become
                    // "font-family:font1;" again.
                    configStyle.setDeclarations(DEFAULT_STYLES[r][3]);
                    // Sets the default flag again so the restored style reads as an unmodified
                    // default, matching how addDefaultStyle marks new styles.
                    configStyle.setIsDefault(true);
                }
                // This returns even when the config lookup found nothing. A name present in this
                // table is therefore never passed to CommonDefaultStyles.restoreToDefaults.
                return;
            }
        }

        // Styles not in this table are restored from the common defaults.
        CommonDefaultStyles.restoreToDefaults(config, style);
    }
}
