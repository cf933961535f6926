/*
 * Builds the default color definitions for a config from a fixed table of values per program and
 * per theme. When the config's color scheme is found, it then overwrites many Normal-theme
 * entries, and a few Dark ones, with shades of the scheme's primary Material color. The public
 * addDefaultColors(Config) calls addDefaultColorThemes first, then passes the config's own
 * ColorDefs to the two-argument overload. That overload applies the table through the private
 * three-argument overload before the scheme adjustments, so scheme values replace table values.
 * getDefaultBookColor stands apart from the table and derives a book's color from its index, the
 * theme and the scheme.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorScheme;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DefaultColors extends CommonDefaultColors {
    /**
     * Each row holds program flags, the color name, then the Normal, Sepia and Dark values at
     * columns 2, 3 and 4, matching getColumn. Flags "SR" apply under either program test, while
     * "S-" rows apply only when the S test passes. Values are hex codes, a color name such as
     * "blue", or the name of another row such as PrimaryColor or ControlColor. Rows are applied in
     * order to a ColorDef looked up by name, so a repeated name would overwrite the earlier row's
     * mappings.
     */
    private static final String[][] COLORS_DEFAULT = new String[][]{
            // programs (S/R), name, normal, sepia, dark
            {"SR", "PrimaryColor", "#3F51B5", "#4E342E", "#181818"},
            {"SR", "PrimaryDarkColor", "#303F9F", "#3E2723", "#121212"},
            {"SR", "AccentColor", "#000000", "#3E2723", "#121212"},
            {"SR", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
            {"SR", "ActionBarIconColor", "ControlColor", "ControlColor", "ControlColor"},
            {"SR", "TextColor", "#2A2A2A", "#5a4129", "#e0e0e0"},
            {"SR", "TitlesColor", "#2A2A2A", "#513a24", "#e0e0e0"},
            {"S-", "VerseNumberColor", "blue", "#8d6e63", "#e0e0e0"},
            {"SR", "ChordTextColor", "#0000FF", "#0000FF", "#64B5F6"},
            {"SR", "TextHighlightColor", "#ffff99", "#ffff99", "#404040"},
            {"SR", "LinkColor", "#2A2A2A", "#513a24", "#e0e0e0"},
            {"SR", "HintColor", "#303030", "#513a24", "#a0a0a0"},
            {"SR", "BackgroundColor", "#F2F2F2", "#e9d8ba", "#000000"},
            {"SR", "DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#303030"},
            {"SR", "FootnoteBackgroundColor", "#e0e0e0", "#e9d8ba", "#1a1a1a"},
            {"SR", "PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#202020"},
            {"SR", "FooterBackgroundColor", "#e0e0e0", "#DCCBAD", "#252525"},
            {"S-", "FooterPane2BackgroundColor", "#d0d0d0", "#D9C6A5", "#252525"},
            {"S-", "AnnotationItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020"},
            {"S-", "HistoryItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020"},
            {"SR", "DividerColor", "#d0d0d0", "#d1c3a8", "#404040"},
            {"S-", "ImageTabsBackgroundColor", "#ffffff", "#e9d8ba", "#303030"},
            {"SR", "BlockBackgroundColor1", "#d0d0d0", "#d1c3a8", "#404040"},
            {"SR", "BlockBackgroundColor2", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
            {"SR", "BlockBackgroundColor3", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
            {"SR", "BlockBackgroundColor4", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
            {"SR", "BookTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a"},
            {"SR", "BookTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"SR", "BookTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"SR", "BookTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"SR", "SliderBarColor", "#D3D3D3", "#d1c3a8", "#FFFFFF"},
            {"SR", "SliderProgressColor", "PrimaryColor", "#8d6e63", "#e0e0e0"},
            {"SR", "DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0"},
            {"SR", "ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
            {"SR", "ShareButtonTextColor", "ControlColor", "ControlColor", "ControlColor"},
            {"S-", "Pane1BackgroundColor", "#f0f0f0", "#e9d8ba", "#000000"},
            {"S-", "Pane2BackgroundColor", "#e0e0e0", "#E6D3B2", "#101010"},
            {"S-", "Pane1NameTextColor", "#909090", "#AA796E", "#707070"},
            {"S-", "Pane2NameTextColor", "#909090", "#AA796E", "#707070"},
            {"S-", "PaneSeparatorColor", "#d0d0d0", "#AA796E", "#505050"},
            {"S-", "PaneSeparatorHandleColor", "#c0c0c0", "#AA796E", "#909090"},
            {"S-", "PaneSeparatorHandleGripColor", "#f0f0f0", "#D9C4BF", "#040404"},
            {"S-", "PaneNameBorderColor", "#d3d3d3", "#AA796E", "#707070"},
            {"S-", "LayoutBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000"},
            {"S-", "LayoutTitleColor", "#000000", "#513a24", "#e0e0e0"},
            {"S-", "LayoutSubtitleColor", "#000000", "#513a24", "#e0e0e0"},
            {"S-", "LayoutSubtitleBackgroundColor", "#e5e5e5", "#dccbad", "#252525"},
            {"S-", "LayoutItemNameColor", "#000000", "#513a24", "#e0e0e0"},
            {"S-", "LayoutItemDescriptionColor", "#000000", "#5a4129", "#e0e0e0"},
            {"S-", "LayoutItemBlockShadowColor", "#e0e0e0", "#dccbad", "#101010"},
            {"S-", "LayoutItemSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040"},
            {"S-", "LayoutTabsIndicatorColor", "PrimaryColor", "PrimaryColor", "#e0e0e0"},
            {"S-", "LayoutButtonColor", "#e0e0e0", "#d0c0a4", "#404040"},
            {"S-", "LayoutButtonTextColor", "#000000", "#513a24", "#e0e0e0"},
            {"S-", "LayoutSearchTextColor", "#000000", "#513a24", "#e0e0e0"},
            {"S-", "LayoutSearchHintColor", "#707070", "#513a24", "#a0a0a0"},
            {"S-", "LayoutSearchLineColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"S-", "LayoutPopupMenuColor", "#ffffff", "#e9d8ba", "#303030"},
            {"S-", "LayoutPopupMenuTextColor", "#000000", "#513a24", "#e0e0e0"},
            {"SR", "ChapterButtonColor", "#dddded", "#D7CCC8", "#303030"},
            {"SR", "ChapterButtonTextColor", "#000000", "#000000", "#e0e0e0"},
            {"SR", "ChapterButtonIntroColor", "#e5e5d8", "#EFEBE9", "#383838"},
            {"SR", "BookListDefaultColor", "#e8e8e8", "#ded4c1", "#101010"},
            {"SR", "BookButtonDefaultColor", "#dddded", "#D7CCC8", "#202020"},
            {"SR", "BookButtonTextColor", "#000000", "#000000", "#e0e0e0"},
            {"SR", "ButtonSelectedColor", "#cccccc", "#BCAAA4", "#101010"},
            {"SR", "DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010"},
            {"SR", "DrawerItemTextColor", "#212121", "#212121", "#D0D0D0"},
            {"SR", "DrawerItemIconColor", "#757575", "#757575", "#C0C0C0"},
            {"S-", "BottomNavigationBackgroundColor", "#FFFFFF", "#ECDDC4", "#242424"},
            {"S-", "BottomNavigationItemIconColor", "#757575", "#757575", "#C0C0C0"},
            {"S-", "BottomNavigationSelectedItemIconColor", "#151515", "#151515", "#E0E0E0"},
            {"S-", "BottomNavigationItemTextColor", "#212121", "#212121", "#D0D0D0"},
            {"S-", "BottomNavigationSelectedItemTextColor", "#151515", "#151515", "#E0E0E0"},
            {"SR", "SearchTextColor", "#000000", "#000000", "#e0e0e0"},
            {"SR", "SearchButtonColor", "#505050", "#505050", "#505050"},
            {"SR", "SearchButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "SearchProgressButtonColor", "#a0a0a0", "#a0a0a0", "#a0a0a0"},
            {"SR", "SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "SearchResultSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040"},
            {"SR", "SettingsTitleColor", "#000000", "#000000", "#e0e0e0"},
            {"SR", "SettingsSummaryColor", "#606060", "#606060", "#b0b0b0"},
            {"SR", "SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040"},
            {"S-", "HighlighterPenYellow", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
            {"S-", "HighlighterPenGreen", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
            {"S-", "HighlighterPenBlue", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
            {"S-", "HighlighterPenOrange", "#FFE6BC", "#FFE6BC", "#FFE6BC"},
            {"S-", "HighlighterPenPink", "#FFD6FF", "#FFD6FF", "#FFD6FF"},
            {"S-", "HighlighterPenTextColor", "#000000", "#5a4129", "#000000"},
            {"SR", "AudioBarColor", "#ffffff", "#ECDDC4", "#242424"},
            {"SR", "AudioBarIconColor", "#757575", "#757575", "#C0C0C0"},
            {"SR", "AudioBarPlayIconColor", "#757575", "#757575", "#C0C0C0"},
            {"SR", "ToolbarShadowColor", "#d0d0d0", "#D0B294", "#404040"},
            {"SR", "FeedBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000"},
            {"SR", "FeedItemBackgroundColor", "#ffffff", "#f4ebdc", "#303030"},
            {"SR", "FeedItemBlockShadowColor", "#e0e0e0", "#8b816f", "#101010"},
            {"SR", "FeedItemTouchColor", "#eeeeee", "#d1c2a7", "#404040"},
            {"SR", "FeedButtonColor", "#e0e0e0", "#d0c0a4", "#404040"},
            {"SR", "FeedButtonTextColor", "#000000", "#513a24", "#e0e0e0"},
            {"SR", "QuizAnswerBackgroundColor", "#dddded", "#D7CCC8", "#303030"},
            {"SR", "QuizAnswerHighlightBackgroundColor", "#d4d4ee", "#D3C6C1", "#202020"},
            {"SR", "QuizAnswerTextColor", "#000000", "#000000", "#e0e0e0"},
            {"SR", "QuizRightAnswerBackgroundColor", "#008000", "#008000", "#008000"},
            {"SR", "QuizRightAnswerTextColor", "#ffffff", "#ffffff", "#ffffff"},
            {"SR", "QuizWrongAnswerBackgroundColor", "#c11b17", "#c11b17", "#c11b17"},
            {"SR", "QuizWrongAnswerTextColor", "#ffffff", "#ffffff", "#ffffff"},
            {"SR", "VideoBackgroundColor", "#e0e0e0", "#e0e0e0", "#303030"},
            {"S-", "TextSelectionBarColor", "#ffffff", "#ECDDC4", "#242424"},
            {"S-", "TextSelectionBarIconColor", "#757575", "#757575", "#C0C0C0"},
            {"SR", "ContentsBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000"},
            {"SR", "ContentsItemBlockRefColor", "#ffffff", "#f2e9d8", "#202020"},
            {"SR", "ContentsItemBlockScreenColor", "#fdfdfd", "#f2e9d8", "#202020"},
            {"SR", "ContentsItemBlockShadowColor", "#e0e0e0", "#e0e0e0", "#101010"},
            {"SR", "ContentsItemTouchColor", "#eeeeee", "#d1c2a7", "#151515"},
            {"SR", "ContentsTitleColor", "#000000", "#513a24", "#e0e0e0"},
            {"SR", "ContentsSubtitleColor", "#000000", "#5a4129", "#e0e0e0"},
            {"SR", "ContentsReferenceColor", "#000000", "#5a4129", "#e0e0e0"},
            {"SR", "ContentsHeadingTitleColor", "#000000", "#5a4129", "#e0e0e0"},
            {"SR", "ContentsHeadingSubtitleColor", "#000000", "#5a4129", "#e0e0e0"},
            {"SR", "DownloadItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020"},
            {"SR", "DownloadSelectedBackgroundColor", "#e0e0e0", "#DCCBAD", "#404040"},
            {"SR", "DownloadProgressBarColor", "#3F51B5", "#4E342E", "#fefefe"},
            {"SR", "DownloadProgressBackgroundColor", "#f3f3f3", "#f3f3f3", "#303030"},
            {"SR", "OnboardingBackgroundColor", "#ffffff", "#ECDDC4", "#202020"},
            {"SR", "OnboardingTitleColor", "#000000", "#5a4129", "#ffffff"},
            {"SR", "OnboardingSubtitleColor", "#505050", "#5a4129", "#fefefe"},
            {"S-", "PlanBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000"},
            {"S-", "PlanButtonColor", "#dddddd", "#D7CCC8", "#303030"},
            {"S-", "PlanButtonTextColor", "#000000", "#000000", "#e0e0e0"},
            {"S-", "PlanTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a"},
            {"S-", "PlanTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"S-", "PlanTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"S-", "PlanTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0"},
            {"S-", "PlanDayUnselectedBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a"},
            {"S-", "PlanDayEmptyBackgroundColor", "#c0c0c0", "#b48b6a", "#101010"},
            {"S-", "PlanItemTouchColor", "#e5e5e5", "#e5e5e5", "#151515"},
            {"S-", "PlanProgressBackgroundColor", "#e0e0e0", "#e3cda7", "#252525"},
            {"S-", "PlanDateTimeBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a"},
            {"S-", "ResourceConfigBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000"},
            {"S-", "ResourceBackgroundColor", "#e6e6e6", "#DECDB0", "#202020"},
            {"S-", "ResourceButtonBackgroundColor", "#e6e6e6", "#DECDB0", "#202020"},
            {"S-", "ResourceButtonTextColor", "#ffffff", "#e9d8ba", "#ffffff"},
            {"S-", "ResourceButtonHoverColor", "#e6e6e6", "#DECDB0", "#202020"},
            {"S-", "VerseByVerseColor1", "#000080", "#000080", "#e0ffff"},
            {"S-", "VerseByVerseColor2", "#8b008b", "#8b008b", "#ffb6c1"},
            {"S-", "AssistantBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000"},
            {"S-", "AssistantButtonColor", "#dddddd", "#D7CCC8", "#303030"},
            {"S-", "AssistantButtonTextColor", "#000000", "#000000", "#e0e0e0"},
            {"S-", "AssistantTaskColor1", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor2", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor3", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor4", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskBackgroundColor1", "#D7E8FA", "#D7E8FA", "#D7E8FA"},
            {"S-", "AssistantTaskBackgroundColor2", "#E3F4E1", "#E3F4E1", "#E3F4E1"},
            {"S-", "AssistantTaskBackgroundColor3", "#FADDE1", "#FADDE1", "#FADDE1"},
            {"S-", "AssistantTaskBackgroundColor4", "#FFF9C4", "#FFF9C4", "#FFF9C4"},
            {"SR", "CustomColor1", "#FF0000", "#FF0000", "#FF0000"},
            {"SR", "CustomColor2", "#00FF00", "#00FF00", "#00FF00"},
            {"SR", "CustomColor3", "#0000FF", "#0000FF", "#0000FF"},
            {"SR", "CustomColor4", "#00FFFF", "#00FFFF", "#00FFFF"},
            {"SR", "CustomColor5", "#FFFF00", "#FFFF00", "#FFFF00"},
    };

    /**
     * Ten rows addressed by position, with the book index taken modulo 10. Column 1 is a Material
     * shade number used with a primary color name for non-Dark themes. Column 2 is the literal
     * color returned for the Dark theme. The first column only mirrors the position, so row order
     * must stay 0 to 9.
     */
    private static final String[][] BOOK_COLORS = new String[][]{
            // index, material color number, dark theme color
            {"0", "150", "#151515"},
            {"1", "80", "#303030"},
            {"2", "125", "#252525"},
            {"3", "175", "#181818"},
            {"4", "100", "#292929"},
            {"5", "75", "#101010"},
            {"6", "120", "#303030"},
            {"7", "90", "#212121"},
            {"8", "140", "#151515"},
            {"9", "100", "#282828"}};

    /**
     * Themes are registered first because the table loop maps one value for each theme in
     * config.getColorThemes(). The config's own ColorDefs is then filled in place.
     */
    public static void addDefaultColors(Config config) {
        addDefaultColorThemes(config);

        ColorDefs colorDefs = config.getColorDefs();
        addDefaultColors(config, colorDefs);
    }

    /**
     * Table defaults go in before the scheme block, so scheme-derived values replace them. If the
     * scheme name is not found, the result is the table values alone.
     */
    public static void addDefaultColors(Config config, ColorDefs colorDefs) {
        addDefaultColors(config, colorDefs, COLORS_DEFAULT);

        // Updating some color settings based on the selected color scheme
        ColorScheme colorScheme = getColorSchemes().getFromName(config.getColorScheme());
        if (colorScheme != null) {
            String schemeName = colorScheme.getName();
            String prColor = colorScheme.getPrimaryColor();

            // The primary shade comes from the scheme's own number string. The same string, parsed
            // to an int, sets the status shade below, and the scheme's dark number picks
            // primaryColorDark.
            String primaryColor = MaterialDesignColors.getColor(prColor, colorScheme.getPrimaryColorNumber());
            int prNum = StringUtils.getIntFromString(colorScheme.getPrimaryColorNumber());
            // The status shade is the primary number raised by 200, or by 100 when the number is
            // 1000 or more. For example, primary "500" gives shade "700", while "1000" gives
            // "1100".
            int darkInc = (prNum < 1000) ? 200 : 100;
            // Only the White and Amber schemes count as light primaries. For them, the selected
            // bottom-navigation items, tab and dialog colors and the slider progress map to
            // ControlColor instead of PrimaryColor or the 300 shade.
            boolean isPrimaryColorLight = schemeName.equals("White") || schemeName.equals("Amber");
            String primaryColorDark = getColor(prColor, colorScheme.getDarkColorNumber(), "#000000");
            // Fixed Material shades 800, 700, 300, 200, 100 and 75 of the primary color feed the
            // remaps below. Each getColor call also passes a hex string alongside the shade.
            String primaryColorMidDark = getColor(prColor, "800", "#000000");
            String primaryColorMid = getColor(prColor, "700", "#000000");
            String primaryColorStatus = getColor(prColor, Integer.toString(prNum + darkInc), "#000000");
            String primaryColor300 = getColor(prColor, "300", "#c0c0c0");
            String primaryColorMidLight = getColor(prColor, "200", "#d0d0d0");
            String primaryColorLight = getColor(prColor, "100", "#e0e0e0");
            String primaryColorLightest = getColor(prColor, "75", "#f0f0f0");

            // Update these color settings based on the normal primary color
            updateColorMapping(colorDefs, "PrimaryColor", "Normal", primaryColor);
            // PrimaryDarkColor takes the raised status shade, not primaryColorDark. Accent and
            // control colors come straight from the scheme, not from Material shades.
            updateColorMapping(colorDefs, "PrimaryDarkColor", "Normal", primaryColorStatus);
            updateColorMapping(colorDefs, "AccentColor", "Normal", colorScheme.getAccentColor());
            updateColorMapping(colorDefs, "ControlColor", "Normal", colorScheme.getControlColor());

            // Only the Normal column is overwritten for most entries, so Sepia and Dark keep their
            // table values. LinkColor and VerseNumberColor are the only entries that also get a
            // Dark mapping here.
            updateColorMapping(colorDefs, "TitlesColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "ContentsTitleColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "LinkColor", "Normal", primaryColorDark);
            // This Dark mapping uses the scheme's 100 shade, taken before the Grey substitution
            // further down. It therefore follows the primary color even for the Black, White and
            // Amber schemes.
            updateColorMapping(colorDefs, "LinkColor", "Dark", primaryColorLight);

            updateColorMapping(colorDefs, "LayoutTitleColor", "Normal", primaryColorDark);

            // VerseNumberColor is an S-only row, so it exists only when the table loop added it.
            // The check reads the config's own ColorDefs, which is the target when entered through
            // addDefaultColors(Config).
            if (config.getColorDefs().hasColorDef("VerseNumberColor")) {
                updateColorMapping(colorDefs, "VerseNumberColor", "Normal", primaryColorMid);
                updateColorMapping(colorDefs, "VerseNumberColor", "Dark", primaryColorLight);
            }

            // For Black and the two light schemes, the three lightest tints are replaced by Grey
            // shades 400, 350 and 320. Chapter and book buttons, selected backgrounds and similar
            // Normal fills set after this point therefore use grey. The earlier LinkColor and
            // VerseNumberColor mappings keep the scheme's 100 shade.
            if (schemeName.equals("Black") || isPrimaryColorLight) {
                primaryColorMidLight = getColor("Grey", "400", "#d0d0d0");
                primaryColorLight = getColor("Grey", "350", "#e0e0e0");
                primaryColorLightest = getColor("Grey", "320", "#f0f0f0");
            }

            // These values are names of other entries, not hex codes. The selected
            // bottom-navigation items point at ControlColor for light schemes and at PrimaryColor
            // otherwise.
            String bottomSelectedColor = isPrimaryColorLight ? "ControlColor" : "PrimaryColor";
            updateColorMapping(colorDefs, "BottomNavigationSelectedItemIconColor", "Normal", bottomSelectedColor);
            updateColorMapping(colorDefs, "BottomNavigationSelectedItemTextColor", "Normal", bottomSelectedColor);

            String iconOrTextColor = isPrimaryColorLight ? "ControlColor" : "PrimaryColor";
            updateColorMapping(colorDefs, "DialogButtonColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsIconColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsTextColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsIndicatorColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "LayoutTabsIndicatorColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsIconColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsTextColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsIndicatorColor", "Normal", iconOrTextColor);

            // Progress uses ControlColor for light schemes and otherwise the scheme's 300 shade,
            // which the Grey substitution above does not touch.
            String progressColor = isPrimaryColorLight ? "ControlColor" : primaryColor300;
            updateColorMapping(colorDefs, "SliderProgressColor", "Normal", progressColor);

            // Chapter and book buttons share the light tint, and the intro button takes the
            // lightest one. After the swap above, these are Grey 350 and 320 for Black, White and
            // Amber.
            updateColorMapping(colorDefs, "ChapterButtonColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "BookButtonDefaultColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "ChapterButtonIntroColor", "Normal", primaryColorLightest);

            updateColorMapping(colorDefs, "ResourceBackgroundColor", "Normal", primaryColorLightest);
            // Resource buttons take the fixed 800 shade and the hover color takes the 700 shade,
            // so neither changes with the Grey substitution.
            updateColorMapping(colorDefs, "ResourceButtonBackgroundColor", "Normal", primaryColorMidDark);
            updateColorMapping(colorDefs, "ResourceButtonHoverColor", "Normal", primaryColorMid);

            updateColorMapping(colorDefs, "ButtonSelectedColor", "Normal", primaryColorMidLight);

            // Download
            updateColorMapping(colorDefs, "DownloadProgressBarColor", "Normal", primaryColor);

            // Layout
            updateColorMapping(colorDefs, "LayoutItemSelectedBackgroundColor", "Normal", primaryColorLight);

            updateColorMapping(colorDefs, "SearchResultSelectedBackgroundColor", "Normal", primaryColorLight);

            // Plan
            updateColorMapping(colorDefs, "PlanButtonColor", "Normal", primaryColorLight);

            // Quizzing
            updateColorMapping(colorDefs, "QuizAnswerBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "QuizAnswerHighlightBackgroundColor", "Normal", primaryColor300);

            // The first block background takes the lightest tint, while blocks 2 to 4 keep their
            // table colors for every scheme.
            updateColorMapping(colorDefs, "BlockBackgroundColor1", "Normal", primaryColorLightest);
        }
    }

    /**
     * For each row, the ColorDef is created on first sight or reused by name, so a second call
     * updates mappings instead of adding duplicates. Rows whose flags fail both program tests
     * leave colorDefs untouched.
     */
    private static void addDefaultColors(Config config, ColorDefs colorDefs, String[][] defaultColors) {
        for (String[] colors : defaultColors) {
            String programs = colors[0];
            // && binds tighter than ||, so this reads as (isSab and flags contain S) or (isRab and
            // flags contain R). An "S-" row is therefore never included on the R test alone.
            boolean isColorIncluded = (config.isSab() && programs.contains("S") || config.isRab() && programs.contains("R"));
            if (isColorIncluded) {
                String colorName = colors[1];
                ColorDef color = colorDefs.getFromName(colorName);
                if (color == null) {
                    color = colorDefs.add(colorName);
                }
                // Every theme the config holds gets a value. A theme named anything other than
                // Sepia or Dark takes the Normal column, so an extra theme copies Normal.
                for (ColorTheme colorTheme : config.getColorThemes()) {
                    int column = getColumn(colorTheme.getName());
                    color.updateColorMapping(colorTheme.getName(), colors[column]);
                }
                // Each included row is flagged as a default, whether it was just added or already
                // existed.
                color.setIsDefault(true);
            }
        }
    }

    /**
     * Maps a theme name to its table column: Sepia gives 3, Dark gives 4, and Normal, any other
     * name or null gives 2. The null guard is needed because a switch on a null String throws
     * NullPointerException.
     */
    private static int getColumn(String colorTheme) {
        int result = 2;
        if (colorTheme != null) {
            switch (colorTheme) {
                case "Sepia":
                    result = 3;
                    break;
                case "Dark":
                    result = 4;
                    break;
                case "Normal":
                default:
                    result = 2;
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the color for the book at a given position. For index 12, row 2 applies: the Dark
     * theme gives "#252525", and other themes give shade 125 of the chosen color. Sepia always
     * uses Brown and the White or Black schemes use Grey, whatever else is set. Other schemes use
     * their primary color name. colorTheme must be non-null because equals is called on it, while
     * colorScheme is read only outside the Dark and Sepia themes.
     */
    public static String getDefaultBookColor(String colorScheme, String colorTheme, int index) {
        String color = null;
        // Java's remainder keeps the sign of index, so the row lookup needs an index of 0 or more.
        // A negative index gives a negative row and the array access throws.
        int idx = index % 10;
        if (colorTheme.equals("Dark")) {
            color = BOOK_COLORS[idx][2];
        } else {
            String primaryColor;
            if (colorTheme.equals("Sepia")) {
                primaryColor = "Brown";
            } else if (colorScheme.equals("White") || colorScheme.equals("Black")) {
                primaryColor = "Grey";
            } else {
                primaryColor = getColorSchemePrimaryColor(colorScheme);
            }

            // A blank or null primary color name skips the Material lookup and leaves color null,
            // which the fallback below then replaces.
            if (StringUtils.isNotBlank(primaryColor)) {
                String colorValue = BOOK_COLORS[idx][1];
                color = MaterialDesignColors.getColor(primaryColor, StringUtils.getIntFromString(colorValue));
            }
            // "#dddded" also serves when the Material lookup returns nothing for the name and
            // shade. The Dark branch skips this check, since its table values are never blank.
            if (StringUtils.isBlank(color)) {
                color = "#dddded";
            }
        }
        return color;
    }
}
