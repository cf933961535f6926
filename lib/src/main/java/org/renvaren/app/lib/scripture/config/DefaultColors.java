/*
 * Builds the reader's default colour definitions from a table that holds one row per colour name
 * and one value for each of six themes. Rows are copied into a ColorDefs for every theme the
 * config has. The public addDefaultColors(Config) first registers the Sage, Rose and Charcoal
 * themes alongside the inherited defaults, so the copy loop sees them, and then fills the
 * definitions. When the config's colour scheme is found, selected entries are then overwritten
 * with shades of the scheme's primary colour, mostly for the Normal theme. getDefaultBookColor
 * separately picks one of ten per-book colours from the theme and scheme, cycling by index.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorScheme;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Everything here is static, and the shared helpers it calls unqualified (the three-argument
 * getColor, updateColorMapping, addDefaultColorThemes, getColorSchemes, isDarkColorTheme,
 * getColorSchemePrimaryColor) come from the parent class.
 */
public class DefaultColors extends CommonDefaultColors {
    /**
     * Column 0 holds program flags checked for S and R, column 1 the colour name, and columns 2 to
     * 7 the values for Normal, Sepia, Dark, Sage, Rose and Charcoal, in the order getColumn maps
     * them. Every row needs all eight cells, since a Charcoal theme reads index 7. Some cells hold
     * another entry's name, such as PrimaryColor or ControlColor, or a word like blue, instead of
     * a hex value; they are copied as written. Adding a theme column means extending every row and
     * getColumn together.
     */
    private static final String[][] COLORS_DEFAULT = {
            {"SR", "PrimaryColor", "#3F51B5", "#4E342E", "#181818", "#4F7F5A", "#A45A6A", "#555555"},
            {"SR", "PrimaryDarkColor", "#303F9F", "#3E2723", "#121212", "#3D6647", "#7F3D4B", "#454545"},
            {"SR", "AccentColor", "#000000", "#3E2723", "#121212", "#2F5D3C", "#7F3D4B", "#454545"},
            {"SR", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "ActionBarColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "PrimaryColor"},
            {"SR", "ActionBarIconColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "TextColor", "#2A2A2A", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "TitlesColor", "#2A2A2A", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "VerseNumberColor", "blue", "#8d6e63", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ChordTextColor", "#0000FF", "#0000FF", "#64B5F6", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "TextHighlightColor", "#ffff99", "#ffff99", "#404040", "#E7F2B8", "#FFE5B4", "#606060"},
            {"SR", "LinkColor", "#2A2A2A", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "HintColor", "#303030", "#513a24", "#a0a0a0", "#5E7165", "#785866", "#C8C8C8"},
            {"SR", "BackgroundColor", "#F2F2F2", "#F4E8D0", "#000000", "#FAFDF8", "#FFF5F7", "#3A3A3A"},
            {"SR", "DialogBackgroundColor", "#f0f0f0", "#e9d8ba", "#303030", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "FootnoteBackgroundColor", "#e0e0e0", "#e9d8ba", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
            {"SR", "PopupBackgroundColor", "#e6e6e6", "#e9d8ba", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "FooterBackgroundColor", "#e0e0e0", "#DCCBAD", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "FooterPane2BackgroundColor", "#d0d0d0", "#D9C6A5", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "AnnotationItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#D7E8CF", "#F1D4DC", "#505050"},
            {"S-", "HistoryItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#D7E8CF", "#F1D4DC", "#505050"},
            {"SR", "DividerColor", "#d0d0d0", "#d1c3a8", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
            {"S-", "ImageTabsBackgroundColor", "#ffffff", "#e9d8ba", "#303030", "#E4F0DF", "#F7E0E6", "#424242"},
            {"SR", "BlockBackgroundColor1", "#d0d0d0", "#d1c3a8", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
            {"SR", "BlockBackgroundColor2", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
            {"SR", "BlockBackgroundColor3", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
            {"SR", "BlockBackgroundColor4", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
            {"SR", "BookTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
            {"SR", "BookTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"SR", "BookTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"SR", "BookTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"SR", "SliderBarColor", "#D3D3D3", "#d1c3a8", "#FFFFFF", "#CFE3C8", "#EED0D8", "#666666"},
            {"SR", "SliderProgressColor", "PrimaryColor", "#8d6e63", "#e0e0e0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SR", "DialogButtonColor", "PrimaryColor", "PrimaryColor", "#e0e0e0", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SR", "ShareButtonColor", "PrimaryColor", "PrimaryColor", "PrimaryColor", "#4F7F5A", "#A45A6A", "#555555"},
            {"SR", "ShareButtonTextColor", "ControlColor", "ControlColor", "ControlColor", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"S-", "Pane1BackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"S-", "Pane2BackgroundColor", "#e0e0e0", "#E6D3B2", "#101010", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "Pane1NameTextColor", "#909090", "#AA796E", "#707070", "#52685A", "#6D4450", "#EEEEEE"},
            {"S-", "Pane2NameTextColor", "#909090", "#AA796E", "#707070", "#52685A", "#6D4450", "#EEEEEE"},
            {"S-", "PaneSeparatorColor", "#d0d0d0", "#AA796E", "#505050", "#C8DCC1", "#E3BEC8", "#666666"},
            {"S-", "PaneSeparatorHandleColor", "#c0c0c0", "#AA796E", "#909090", "#c0c0c0", "#c0c0c0", "#909090"},
            {"S-", "PaneSeparatorHandleGripColor", "#f0f0f0", "#D9C4BF", "#040404", "#f0f0f0", "#f0f0f0", "#040404"},
            {"S-", "PaneNameBorderColor", "#d3d3d3", "#AA796E", "#707070", "#C8DCC1", "#E3BEC8", "#666666"},
            {"S-", "LayoutBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"S-", "LayoutTitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "LayoutSubtitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "LayoutSubtitleBackgroundColor", "#e5e5e5", "#dccbad", "#252525", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "LayoutItemNameColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "LayoutItemDescriptionColor", "#000000", "#5a4129", "#e0e0e0", "#52685A", "#6D4450", "#EEEEEE"},
            {"S-", "LayoutItemBlockShadowColor", "#e0e0e0", "#dccbad", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
            {"S-", "LayoutItemSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#4A4A4A"},
            {"S-", "LayoutTabsIndicatorColor", "PrimaryColor", "PrimaryColor", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"S-", "LayoutButtonColor", "#e0e0e0", "#d0c0a4", "#404040", "#DDEBD7", "#F5DDE4", "#454545"},
            {"S-", "LayoutButtonTextColor", "#000000", "#513a24", "#e0e0e0", "#000000", "#000000", "#e0e0e0"},
            {"S-", "LayoutSearchTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "LayoutSearchHintColor", "#707070", "#513a24", "#a0a0a0", "#5E7165", "#785866", "#C8C8C8"},
            {"S-", "LayoutSearchLineColor", "PrimaryColor", "#513a24", "#e0e0e0", "PrimaryColor", "PrimaryColor", "#e0e0e0"},
            {"S-", "LayoutPopupMenuColor", "#ffffff", "#e9d8ba", "#303030", "#ffffff", "#ffffff", "#3A3A3A"},
            {"S-", "LayoutPopupMenuTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ChapterButtonColor", "#dddded", "#D7CCC8", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
            {"SR", "ChapterButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ChapterButtonIntroColor", "#e5e5d8", "#EFEBE9", "#383838", "#EDF6EA", "#FBEAF0", "#505050"},
            {"SR", "BookListDefaultColor", "#e8e8e8", "#ded4c1", "#101010", "#EDF6EA", "#FBEAF0", "#505050"},
            {"SR", "BookButtonDefaultColor", "#dddded", "#D7CCC8", "#202020", "#DDEBD7", "#F5DDE4", "#454545"},
            {"SR", "BookButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ButtonSelectedColor", "#cccccc", "#BCAAA4", "#101010", "#DDEBD7", "#F5DDE4", "#454545"},
            {"SR", "DrawerBackgroundColor", "#FFFFFF", "#e9d8ba", "#101010", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "DrawerItemTextColor", "#212121", "#212121", "#D0D0D0", "#52685A", "#6D4450", "#EEEEEE"},
            {"SR", "DrawerItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"S-", "BottomNavigationBackgroundColor", "#FFFFFF", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "BottomNavigationItemIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"S-", "BottomNavigationSelectedItemIconColor", "#151515", "#151515", "#E0E0E0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"S-", "BottomNavigationItemTextColor", "#212121", "#212121", "#D0D0D0", "#24382A", "#4A2430", "#D0D0D0"},
            {"S-", "BottomNavigationSelectedItemTextColor", "#151515", "#151515", "#E0E0E0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"SR", "SearchTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "SearchButtonColor", "#505050", "#505050", "#505050", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SR", "SearchButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "SearchProgressButtonColor", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#a0a0a0", "#D0D0D0"},
            {"SR", "SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF"},
            {"SR", "SearchResultSelectedBackgroundColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
            {"SR", "SettingsTitleColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "SettingsSummaryColor", "#606060", "#606060", "#b0b0b0", "#5E7165", "#785866", "#C8C8C8"},
            {"SR", "SettingsSeparatorColor", "#e0e0e0", "#c9c2c0", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
            {"S-", "HighlighterPenYellow", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC", "#FFFFCC"},
            {"S-", "HighlighterPenGreen", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA", "#D6FFEA"},
            {"S-", "HighlighterPenBlue", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9", "#B8FBF9"},
            {"S-", "HighlighterPenOrange", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC", "#FFE6BC"},
            {"S-", "HighlighterPenPink", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF", "#FFD6FF"},
            {"S-", "HighlighterPenTextColor", "#000000", "#5a4129", "#000000", "#000000", "#000000", "#000000"},
            {"SR", "AudioBarColor", "#ffffff", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
            {"SR", "AudioBarIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"SR", "AudioBarPlayIconColor", "#757575", "#757575", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"SR", "ToolbarShadowColor", "#d0d0d0", "#D0B294", "#404040", "#C8DCC1", "#E3BEC8", "#666666"},
            {"SR", "FeedBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"SR", "FeedItemBackgroundColor", "#ffffff", "#f4ebdc", "#303030", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "FeedItemBlockShadowColor", "#e0e0e0", "#8b816f", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
            {"SR", "FeedItemTouchColor", "#eeeeee", "#d1c2a7", "#404040", "#D7E8CF", "#F1D4DC", "#505050"},
            {"SR", "FeedButtonColor", "#e0e0e0", "#d0c0a4", "#404040", "#D7E8CF", "#F1D4DC", "#505050"},
            {"SR", "FeedButtonTextColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "QuizAnswerBackgroundColor", "#dddded", "#D7CCC8", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
            {"SR", "QuizAnswerHighlightBackgroundColor", "#d4d4ee", "#D3C6C1", "#202020", "#C8DCC1", "#E3BEC8", "#5A5A5A"},
            {"SR", "QuizAnswerTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "QuizRightAnswerBackgroundColor", "#008000", "#008000", "#008000", "#008000", "#008000", "#008000"},
            {"SR", "QuizRightAnswerTextColor", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff"},
            {"SR", "QuizWrongAnswerBackgroundColor", "#c11b17", "#c11b17", "#c11b17", "#c11b17", "#c11b17", "#c11b17"},
            {"SR", "QuizWrongAnswerTextColor", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff"},
            {"SR", "VideoBackgroundColor", "#e0e0e0", "#e0e0e0", "#303030", "#EDF6EA", "#FBEAF0", "#454545"},
            {"S-", "TextSelectionBarColor", "#ffffff", "#ECDDC4", "#242424", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "TextSelectionBarIconColor", "#616161", "#616161", "#C0C0C0", "#5C6F60", "#7D6570", "#D0D0D0"},
            {"SR", "ContentsBackgroundColor", "#f4f4f4", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"SR", "ContentsItemBlockRefColor", "#ffffff", "#f2e9d8", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "ContentsItemBlockScreenColor", "#fdfdfd", "#f2e9d8", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "ContentsItemBlockShadowColor", "#e0e0e0", "#e0e0e0", "#101010", "#e0e0e0", "#e0e0e0", "#101010"},
            {"SR", "ContentsItemTouchColor", "#eeeeee", "#d1c2a7", "#151515", "#D7E8CF", "#F1D4DC", "#505050"},
            {"SR", "ContentsTitleColor", "#000000", "#513a24", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ContentsSubtitleColor", "#000000", "#5a4129", "#e0e0e0", "#52685A", "#6D4450", "#EEEEEE"},
            {"SR", "ContentsReferenceColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ContentsHeadingTitleColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "ContentsHeadingSubtitleColor", "#000000", "#5a4129", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "DownloadItemBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "DownloadSelectedBackgroundColor", "#e0e0e0", "#DCCBAD", "#404040", "#D7E8CF", "#F1D4DC", "#606060"},
            {"SR", "DownloadProgressBarColor", "#3F51B5", "#4E342E", "#fefefe", "#4F7F5A", "#A45A6A", "#D0D0D0"},
            {"SR", "DownloadProgressBackgroundColor", "#f3f3f3", "#f3f3f3", "#303030", "#CFE3C8", "#EED0D8", "#5A5A5A"},
            {"SR", "OnboardingBackgroundColor", "#ffffff", "#ECDDC4", "#202020", "#FAFDF8", "#FFFAFB", "#454545"},
            {"SR", "OnboardingTitleColor", "#000000", "#5a4129", "#ffffff", "#24382A", "#4A2430", "#EEEEEE"},
            {"SR", "OnboardingSubtitleColor", "#505050", "#5a4129", "#fefefe", "#52685A", "#6D4450", "#EEEEEE"},
            {"S-", "PlanBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"S-", "PlanButtonColor", "#dddddd", "#dcc09c", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
            {"S-", "PlanButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "PlanTabsBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "PlanTabsIndicatorColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"S-", "PlanTabsIconColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"S-", "PlanTabsTextColor", "PrimaryColor", "#513a24", "#e0e0e0", "#2F5D3C", "#7F3D4B", "#D0D0D0"},
            {"S-", "PlanDayUnselectedBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "PlanDayEmptyBackgroundColor", "#c0c0c0", "#b48b6a", "#101010", "#c0c0c0", "#c0c0c0", "#101010"},
            {"S-", "PlanItemTouchColor", "#e5e5e5", "#e5e5e5", "#151515", "#e5e5e5", "#e5e5e5", "#151515"},
            {"S-", "PlanProgressBackgroundColor", "#e0e0e0", "#e3cda7", "#252525", "#D7E8CF", "#F1D4DC", "#505050"},
            {"S-", "PlanDateTimeBackgroundColor", "#e0e0e0", "#e3cda7", "#1a1a1a", "#E4F0DF", "#F7E0E6", "#424242"},
            {"S-", "ResourceConfigBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"S-", "ResourceBackgroundColor", "#e6e6e6", "#DECDB0", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
            {"S-", "ResourceButtonBackgroundColor", "#e6e6e6", "#F0E4C8", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
            {"S-", "ResourceButtonTextColor", "#2A2A2A", "#5a4129", "#ffffff", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "ResourceButtonHoverColor", "#dadada", "#E9DAB8", "#202020", "#EDF6EA", "#FBEAF0", "#454545"},
            {"S-", "VerseByVerseColor1", "#000080", "#000080", "#e0ffff", "#000080", "#000080", "#e0ffff"},
            {"S-", "VerseByVerseColor2", "#8b008b", "#8b008b", "#ffb6c1", "#8b008b", "#8b008b", "#ffb6c1"},
            {"S-", "AssistantBackgroundColor", "#f0f0f0", "#e9d8ba", "#000000", "#F3FAF1", "#FFF5F7", "#3A3A3A"},
            {"S-", "AssistantButtonColor", "#dddddd", "#dcc09c", "#303030", "#DDEBD7", "#F5DDE4", "#454545"},
            {"S-", "AssistantButtonTextColor", "#000000", "#000000", "#e0e0e0", "#24382A", "#4A2430", "#EEEEEE"},
            {"S-", "AssistantChatQuestionColor", "#eeeeee", "#F4E8D0", "#303030", "#E4F0DF", "#F7E0E6", "#505050"},
            {"S-", "AssistantHintTextColor", "#707070", "#8A6A4E", "#B8B8B8", "#7B8F82", "#9A7886", "#D8D8D8"},
            {"S-", "AssistantTaskColor1", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor2", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor3", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskColor4", "#000000", "#000000", "#000000", "#000000", "#000000", "#000000"},
            {"S-", "AssistantTaskBackgroundColor1", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA", "#D7E8FA"},
            {"S-", "AssistantTaskBackgroundColor2", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1", "#E3F4E1"},
            {"S-", "AssistantTaskBackgroundColor3", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1", "#FADDE1"},
            {"S-", "AssistantTaskBackgroundColor4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4", "#FFF9C4"},
            {"SR", "CustomColor1", "#FF0000", "#FF0000", "#FF0000", "#FF0000", "#FF0000", "#FF0000"},
            {"SR", "CustomColor2", "#00FF00", "#00FF00", "#00FF00", "#00FF00", "#00FF00", "#00FF00"},
            {"SR", "CustomColor3", "#0000FF", "#0000FF", "#0000FF", "#0000FF", "#0000FF", "#0000FF"},
            {"SR", "CustomColor4", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF", "#00FFFF"},
            {"SR", "CustomColor5", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00"}};

    /**
     * Rows are addressed by position through index % 10. Column 1 is a shade number passed to
     * MaterialDesignColors for light themes, and column 2 is a ready hex value returned for dark
     * themes other than Charcoal.
     */
    private static final String[][] BOOK_COLORS = {
            {"0", "150", "#151515"},
            {"1", "80", "#303030"},
            {"2", "125", "#252525"},
            {"3", "175", "#181818"},
            {"4", "100", "#292929"},
            {"5", "75", "#101010"},
            {"6", "120", "#303030"},
            {"7", "90", "#212121"},
            {"8", "140", "#151515"},
            {"9", "100", "#282828"}
    };

    /**
     * The copy loop writes values only for the themes that config.getColorThemes() returns when it
     * runs, so the theme registration must come first or Sage, Rose and Charcoal would get no
     * values.
     */
    public static void addDefaultColors(Config config) {
        addDefaultReaderColorThemes(config);
        addDefaultColors(config, config.getColorDefs());
    }

    /**
     * Fills colorDefs from the table, then overwrites selected entries with scheme-derived shades.
     * The overrides run after the table copy, so for the themes they name they replace the table
     * values.
     */
    public static void addDefaultColors(Config config, ColorDefs colorDefs) {
        addDefaultColors(config, colorDefs, COLORS_DEFAULT);

        // The scheme is looked up by the config's scheme name; a null result leaves only the table
        // values and skips every override below.
        ColorScheme scheme = getColorSchemes().getFromName(config.getColorScheme());
        if (scheme != null) {

            String schemeName = scheme.getName();
            String prColor = scheme.getPrimaryColor();
            String primaryColor = MaterialDesignColors.getColor(prColor, scheme.getPrimaryColorNumber());
            int prNum = StringUtils.getIntFromString(scheme.getPrimaryColorNumber());
            // The status shade is the primary shade number plus 200, or plus 100 once the number
            // is 1000 or more; a primary number of 500 gives 700, and 1000 gives 1100.
            int darkInc = (prNum < 1000) ? 200 : 100;

            // Only the scheme names White and Amber count as light primaries; that flag later
            // swaps several tab, button and progress colours to the ControlColor entry name.
            boolean isPrimaryColorLight = schemeName.equals("White") ||
                    schemeName.equals("Amber");
            // Each shade below is looked up from the scheme's base colour with a shade number and
            // a grey hex value as the third argument; primaryColorDark uses the scheme's own dark
            // shade number, the rest fixed numbers from 700 down to 50.
            String primaryColorDark = getColor(prColor, scheme.getDarkColorNumber(), "#000000");
            String primaryColorMid = getColor(prColor, "700", "#000000");
            // Uses the computed status number, e.g. 700 for a primary of 500, rather than the
            // scheme's dark number used two lines above.
            String primaryColorStatus = getColor(prColor, Integer.toString(prNum + darkInc), "#000000");
            String primaryColor300 = getColor(prColor, "300", "#c0c0c0");
            String primaryColorMidLight = getColor(prColor, "200", "#d0d0d0");
            String primaryColorLight = getColor(prColor, "100", "#e0e0e0");
            String primaryColorLightest = getColor(prColor, "75", "#f0f0f0");
            String primaryColorPalest = getColor(prColor, "50", "#f5f5f5");

            // PrimaryDarkColor gets the status shade, not primaryColorDark, which instead feeds
            // the title and link colours. LinkColor and VerseNumberColor are the only entries here
            // also given a Dark value.
            updateColorMapping(colorDefs, "PrimaryColor", "Normal", primaryColor);
            updateColorMapping(colorDefs, "PrimaryDarkColor", "Normal", primaryColorStatus);
            updateColorMapping(colorDefs, "AccentColor", "Normal", scheme.getAccentColor());
            updateColorMapping(colorDefs, "ControlColor", "Normal", scheme.getControlColor());
            updateColorMapping(colorDefs, "TitlesColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "ContentsTitleColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "LinkColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "LinkColor", "Dark", primaryColorLight);
            updateColorMapping(colorDefs, "LayoutTitleColor", "Normal", primaryColorDark);

            // Skipped unless config.getColorDefs() already has VerseNumberColor; its table row is
            // flagged S- only, so the table adds it only when isSab() is true.
            if (config.getColorDefs().hasColorDef("VerseNumberColor")) {
                updateColorMapping(colorDefs, "VerseNumberColor", "Normal", primaryColorMid);
                updateColorMapping(colorDefs, "VerseNumberColor", "Dark", primaryColorLight);
            }

            // Black, White and Amber replace the three lightest shades with greys 400, 350 and
            // 320. This comes after the LinkColor and VerseNumberColor Dark mappings, so those
            // keep the scheme's own 100 shade, while every later use of these three variables gets
            // the grey. primaryColor300 and primaryColorPalest are not replaced.
            if (schemeName.equals("Black") || isPrimaryColorLight) {
                primaryColorMidLight = getColor("Grey", "400", "#d0d0d0");
                primaryColorLight = getColor("Grey", "350", "#e0e0e0");
                primaryColorLightest = getColor("Grey", "320", "#f0f0f0");
            }

            // For light primaries the selected bottom-navigation items point at the ControlColor
            // entry by name rather than at PrimaryColor, the same name-reference form the table
            // itself uses.
            String bottomSelectedColor = isPrimaryColorLight ? "ControlColor" : "PrimaryColor";
            updateColorMapping(colorDefs, "BottomNavigationSelectedItemIconColor", "Normal", bottomSelectedColor);
            updateColorMapping(colorDefs, "BottomNavigationSelectedItemTextColor", "Normal", bottomSelectedColor);

            // The same name choice applies to dialog buttons and to the book, layout and plan tab
            // colours; these are stored as entry names, not hex values.
            String iconOrTextColor = isPrimaryColorLight ? "ControlColor" : "PrimaryColor";
            updateColorMapping(colorDefs, "DialogButtonColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsIconColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsTextColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "BookTabsIndicatorColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "LayoutTabsIndicatorColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsIconColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsTextColor", "Normal", iconOrTextColor);
            updateColorMapping(colorDefs, "PlanTabsIndicatorColor", "Normal", iconOrTextColor);

            // Progress uses the ControlColor name for light primaries and otherwise the literal
            // 300 shade hex, which keeps the scheme tint even for Black.
            String progressColor = isPrimaryColorLight ? "ControlColor" : primaryColor300;
            updateColorMapping(colorDefs, "SliderProgressColor", "Normal", progressColor);
            // From here on primaryColorLight, primaryColorLightest and primaryColorMidLight may be
            // the greys chosen above.
            updateColorMapping(colorDefs, "ChapterButtonColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "BookButtonDefaultColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "ChapterButtonIntroColor", "Normal", primaryColorLightest);
            // The 50 shade is never swapped for grey, so resource backgrounds keep the scheme tint
            // even for Black, White and Amber.
            updateColorMapping(colorDefs, "ResourceBackgroundColor", "Normal", primaryColorPalest);
            updateColorMapping(colorDefs, "ResourceButtonBackgroundColor", "Normal", primaryColorPalest);
            updateColorMapping(colorDefs, "ResourceButtonTextColor", "Normal", primaryColorDark);
            updateColorMapping(colorDefs, "ResourceButtonHoverColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "ButtonSelectedColor", "Normal", primaryColorMidLight);
            // DownloadProgressBarColor takes the primary hex itself, while
            // QuizAnswerHighlightBackgroundColor below takes the 300 shade.
            updateColorMapping(colorDefs, "DownloadProgressBarColor", "Normal", primaryColor);
            updateColorMapping(colorDefs, "LayoutItemSelectedBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "SearchResultSelectedBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "PlanButtonColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "QuizAnswerBackgroundColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "QuizAnswerHighlightBackgroundColor", "Normal", primaryColor300);
            updateColorMapping(colorDefs, "BlockBackgroundColor1", "Normal", primaryColorLightest);
            updateColorMapping(colorDefs, "AssistantButtonColor", "Normal", primaryColorLight);
            updateColorMapping(colorDefs, "AssistantChatQuestionColor", "Normal", primaryColorLightest);
        }
    }

    /**
     * Copies each table row into colorDefs when its flags match the program: S needs isSab(), R
     * needs isRab(), and a row flagged SR is taken if either is true. An existing ColorDef of the
     * same name is reused rather than added again, and every configured theme gets the value from
     * its column.
     */
    private static void addDefaultColors(Config config, ColorDefs colorDefs, String[][] defaultColors) {
        for (String[] colors : defaultColors) {
            String programs = colors[0];
            // contains is a substring test, so a flag string like S- matches S but not R.
            boolean isColorIncluded = (config.isSab() && programs.contains("S")) || (config.isRab() && programs.contains("R"));
            if (isColorIncluded) {
                String colorName = colors[1];
                ColorDef color = colorDefs.getFromName(colorName);
                // A missing name is created through colorDefs.add, and the returned ColorDef
                // receives the theme values below.
                if (color == null) {
                    color = colorDefs.add(colorName);
                }
                // A theme whose name getColumn does not know falls back to the Normal column, so
                // such themes start from the Normal values.
                for (ColorTheme colorTheme : config.getColorThemes()) {
                    color.updateColorMapping(colorTheme.getName(), getColor(colors, colorTheme.getName()));
                }
                // Marked default whether the entry was new or already present.
                color.setIsDefault(true);
            }
        }
    }

    /**
     * Adds the inherited default themes and then Sage, Rose and Charcoal, which match the three
     * extra columns of the table.
     */
    private static void addDefaultReaderColorThemes(Config config) {
        addDefaultColorThemes(config);
        addDefaultColorTheme(config, "Sage");
        addDefaultColorTheme(config, "Rose");
        addDefaultColorTheme(config, "Charcoal");
    }

    /**
     * Picks the cell for a theme from one table row; the TextColor row with Dark gives column 4,
     * #e0e0e0.
     */
    private static String getColor(String[] colors, String colorTheme) {
        return colors[getColumn(colorTheme)];
    }

    /**
     * Null and any unrecognised name give 2, the Normal column. The column numbers here must match
     * the cell order of every COLORS_DEFAULT row.
     */
    private static int getColumn(String colorTheme) {
        int result;
        String theme = colorTheme != null ? colorTheme : "Normal";
        switch (theme) {
            case "Sepia":
                result = 3;
                break;
            case "Dark":
                result = 4;
                break;
            case "Sage":
                result = 5;
                break;
            case "Rose":
                result = 6;
                break;
            case "Charcoal":
                result = 7;
                break;
            case "Normal":
            default:
                result = 2;
                break;
        }
        return result;
    }

    /**
     * Dark themes take a fixed hex: Charcoal from its own list, the others from BOOK_COLORS column
     * 2. Light themes take a shade of a base colour chosen by theme first and by scheme second,
     * with #dddded when no colour results.
     */
    public static String getDefaultBookColor(String colorScheme, String colorTheme, int index) {
        String color = null;
        // index is expected to be zero or more: Java's % keeps the sign, and a negative remainder
        // is not a row index. Index 23 gives idx 3, as do 3 and 13.
        int idx = index % 10;
        if (isDarkColorTheme(colorTheme)) {
            // For idx 3 this yields #181818 in a dark theme other than Charcoal and #606060 in
            // Charcoal; no blank check follows on this branch.
            color = colorTheme.equals("Charcoal") ? getDefaultCharcoalBookColor(idx) : BOOK_COLORS[idx][2];
        } else {
            String primaryColor;
            // Sepia, Sage and Rose fix the base colour whatever the scheme. For any other light
            // theme the scheme decides, with White and Black mapped to Grey and other schemes to
            // the inherited primary colour lookup.
            if (colorTheme.equals("Sepia")) {
                primaryColor = "Brown";
            } else if (colorTheme.equals("Sage")) {
                primaryColor = "Light Green";
            } else if (colorTheme.equals("Rose")) {
                primaryColor = "Pink";
            } else if (colorScheme.equals("White") || colorScheme.equals("Black")) {
                primaryColor = "Grey";
            } else {
                primaryColor = getColorSchemePrimaryColor(colorScheme);
            }

            // With idx 3 and the Sage theme this asks MaterialDesignColors for Light Green at
            // shade 175. A blank primaryColor skips the lookup and leaves color null.
            if (StringUtils.isNotBlank(primaryColor)) {
                String colorValue = BOOK_COLORS[idx][1];
                color = MaterialDesignColors.getColor(primaryColor, StringUtils.getIntFromString(colorValue));
            }
            // Covers both a blank base colour and a lookup that yields nothing, so the light
            // branch always returns a non-blank value.
            if (StringUtils.isBlank(color)) {
                color = "#dddded";
            }
        }
        return color;
    }

    /**
     * Ten grey values for the Charcoal theme, indexed by the same 0 to 9 slot as BOOK_COLORS; the
     * array is built anew on each call.
     */
    private static String getDefaultCharcoalBookColor(int index) {
        String[] colors = {
                "#454545",
                "#5A5A5A",
                "#505050",
                "#606060",
                "#4C4C4C",
                "#555555",
                "#626262",
                "#4A4A4A",
                "#5C5C5C",
                "#525252"
        };
        return colors[index];
    }
}
