/*
 * Builds the default style sheet for a dictionary app from fixed tables, choosing rows by source
 * type and naming per-language styles after each writing system's code. Each table row holds a
 * source flag, a category, a property or selector, a description and CSS-like declarations.
 * isStyleIncluded gates every table except the XHTML modifications, so "LX" rows apply to all
 * source types, "L-" rows to every type except FLEX_XHTML, and "-X" rows only to FLEX_XHTML. A
 * blank property marks a section heading. Styles that already exist keep their declarations, so
 * the add methods can be rerun; at most the description is refreshed.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.CommonDefaultStyles;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class DefaultStyles extends CommonDefaultStyles {

	/**
	 * Shared styles added once per app. A row with an empty property becomes a section heading
	 * named by its description, and the rows after it follow that heading.
	 */
	private static final String[][] DEFAULT_STYLES = {
		{ "LX", "ui", "ui.background", "Main Background Color", "background-color:BackgroundColor;" },
		{ "LX", "ui", "ui.bar.action", "App Toolbar", "color:ActionBarIconColor; background-color:ActionBarColor;" },
		{ "LX", "ui", "ui.bar.action.title", "App Toolbar Title", "font-size:18sp; font-weight:bold; color:ActionBarIconColor;" },
		{ "LX", "ui", "ui.dialog", "Dialog Box", "background-color: DialogBackgroundColor;" },
		{ "LX", "ui", "ui.dialog.button", "Dialog Box Button", "color: DialogButtonColor;" },
		{ "LX", "ui", "ui.menu", "Menu", "font-family:font1;" },
		{ "LX", "ui", "ui.tabs", "Tabs", "font-family:font1; color:TabTextColor; background-color:TabBackgroundColor;" },
		{ "LX", "ui", "ui.search-title", "Search Title", "font-family:font1; font-size:16sp; font-weight:bold; background-color:TitleBackgroundColor;" },
		{ "LX", "ui", "ui.share.button", "Share Button", "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;" },
		{ "LX", "ui", "", "Drawer", "" },
		{ "LX", "ui", "ui.drawer", "Drawer", "background-color: DrawerBackgroundColor;" },
		{ "LX", "ui", "ui.drawer.item.text", "Drawer Item Text", "color: DrawerItemTextColor;" },
		{ "LX", "ui", "ui.drawer.item.icon", "Drawer Item Icon", "color: DrawerItemIconColor;" },
		{ "LX", "text", "body", "Body",
			"font-family:font1; direction:ltr; font-size:20px; font-weight:normal; color:TextColor; " +
			"background-color:BackgroundColor; margin-top:15px; margin-left:4%; margin-right:4%; margin-bottom:60px;" },
		{ "LX", "text", "body.about", "About Box",
			"margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;" },
		{ "L-", "text", "", "Paragraph Styles", "" },
		{ "LX", "text", "div.entry-block-multiple", "Entry Block Multiple", "border-bottom:thin solid #BBB; padding-bottom:15px; margin-bottom:15px;" },
		{ "LX", "text", "div.entry-block-single", "Entry Block Single", "" },
		{ "L-", "text", "div.entry-name-line-main", "Entry Name Line", "padding-bottom:3px;" },
		{ "L-", "text", "div.entry-name-line-alt", "Entry Name Line", "padding-bottom:3px; padding-left:10px;" },
		{ "L-", "text", "div.sense-block-multiple", "Sense Block Multiple", "padding-top:5px;" },
		{ "L-", "text", "div.gloss-block", "Gloss Block", "padding-top:10px; padding-left:5px;" },
		{ "L-", "text", "div.gloss-block-indent", "Gloss Block Indent", "padding-left:10px;" },
		{ "L-", "text", "div.gloss-block-indent-more", "Gloss Block Indent More", "padding-left:23px;" },
		{ "L-", "text", "div.fields-block", "Fields Block", "padding-left:15px; }" },
		{ "L-", "text", "div.fields-block-indent", "Fields Block Indent", "padding-left:28px;" },
		{ "L-", "text", "div.example-block", "Example Block", "padding-top:10px;" },
		{ "L-", "text", "div.example-translation-block", "Example Trans Block", "padding-left:5px;" },
		{ "L-", "text", "div.image-block", "Image Block", "padding-top:10px; padding-left:10px;" },
		{ "L-", "text", "div.relation-block", "Relation Block", "padding-top:10px;" },
		{ "L-", "text", "div.relation-line", "Relation Line", "padding-left:1em; text-indent:-1em;" },
		{ "L-", "text", "div.note-block", "Note Block", "padding-top:10px;" },
		{ "L-", "text", "div.note-line", "Note Line", "padding-left:1em; text-indent:-1em;" },
		{ "L-", "text", "div.field-block", "Custom Field Block", "padding-top:10px;" },
		{ "L-", "text", "div.field-line", "Custom Field Line", "padding-left:1em; text-indent:-1em;" },
		{ "L-", "text", "div.subentry-block", "Subentry Block", "padding-top:20px;" },
		{ "L-", "text", "div.pronunciation-block", "Pronunciation Block", "padding-top:4px; padding-bottom:8px;" },
		{ "L-", "text", "div.top-padding", "Top Padding", "padding-top:10px;" },
		{ "L-", "text", "div.bottom-padding", "Bottom Padding", "padding-bottom:6px;" },
		{ "L-", "text", "", "Character Styles", "" },
		{ "L-", "text", "span.highlight", "Highlighting", "background-color:#9EF6F9;" },
		{ "L-", "text", "span.part-of-speech", "Part of Speech", "font-style:italic; color:TextColor5;" },
		{ "L-", "text", "span.sense-number", "Sense Number", "font-weight:bold;" },
		{ "L-", "text", "span.bullet", "Bullet", "font-weight:bold;" },
		{ "L-", "text", "span.label", "Label", "font-style:italic;" },
		{ "L-", "text", "span.trait", "Trait", "" },
		{ "L-", "text", "span.prononciation", "Pronunciation", "color:TextColor1;" },
		{ "L-", "text", "span.entry-homonym-index", "Homonymn Index", "font-size:70%; font-weight:bold;" },
		{ "L-", "text", "span.scientific-name", "Scientific Name", "font-style:italic; text-decoration:underline;" },
		{ "L-", "text", "span.underline", "Underline", "text-decoration:underline;" },
		{ "L-", "text", "span.bold", "Bold", "font-weight:bold;" },
		{ "L-", "text", "span.italic", "Italic", "font-style:italic;" },
		{ "L-", "text", "span.bold-underline", "Bold Underline", "font-weight:bold; text-decoration:underline;" },
		{ "L-", "text", "span.italic-underline", "Italic Underline", "font-style:italic; text-decoration:underline;" },
		{ "LX", "text", "img.audio", "Audio Icon", "height:1.4em; width:1.4em; vertical-align:middle; padding-left:3px;" },
		{ "LX", "text", "a.web-link", "Web Link", "text-decoration:underline;" },
		{ "LX", "text", "a.email-link", "Email Link", "text-decoration:underline;" },
		{ "LX", "text", "a.tel-link", "Telephone Number Link", "text-decoration:underline;" },
	};

	/**
	 * Each property ends in "-" and is completed with the writing system's code, e.g.
	 * "ui.viewer-title-" plus code "en" gives "ui.viewer-title-en". This full set goes to the
	 * first vernacular or any writing system whose index is displayed.
	 */
	private static final String[][] DEFAULT_UI_STYLES_MAIN = {
		{ "LX", "ui", "ui.viewer-title-", "Viewer Title", "font-size:16sp; font-weight:bold; background-color:TitleBackgroundColor;" },
		{ "LX", "ui", "ui.alphabet-button-", "Alphabet Button", "font-size:15sp; font-weight:bold;" },
		{ "LX", "ui", "ui.list-item-title-", "List Item Title", "font-size:18sp; font-weight:bold;" },
		{ "LX", "ui", "ui.list-item-subtitle-", "List Item Subtitle", "font-size:16sp;" },
	};

	/**
	 * Reduced UI set for writing systems that get neither the first-vernacular nor the
	 * displayed-index treatment: only the list subtitle.
	 */
	private static final String[][] DEFAULT_UI_STYLES_SUMMARY_GLOSS = {
		{ "LX", "ui", "ui.list-item-subtitle-", "List Item Subtitle", "font-size:16sp;" },
	};

	/**
	 * Text styles for the first vernacular writing system. The entry name is larger here (130%)
	 * than in the alternate set (100%), and only this set has a custom field row.
	 */
	private static final String[][] DEFAULT_TEXT_STYLES_MAIN = {
		{ "L-", "text", "span.entry-name-", "Entry Name", "font-size:130%; font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.entry-name- a:link", "Entry Name Link", "font-size:100%; font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.subentry-name-", "Sub Entry Name", "font-size:110%; font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.example-text-", "Example Text", "font-size:95%; font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.relation-text-", "Relation Text", "font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.variant-", "Variant", "font-weight:bold; color:TextColor; }" },
		{ "L-", "text", "span.field-", "Custom Field", "font-weight:bold; font-size:95%; color:TextColor;" },
	};

	/**
	 * Text styles for vernacular writing systems other than the first.
	 */
	private static final String[][] DEFAULT_TEXT_STYLES_ALT = {
			{ "L-", "text", "span.entry-name-", "Entry Name", "font-size:100%; font-weight:bold; color:TextColor; }" },
			{ "L-", "text", "span.entry-name- a:link", "Entry Name Link", "font-size:100%; font-weight:bold; color:TextColor; }" },
			{ "L-", "text", "span.subentry-name-", "Sub Entry Name", "font-size:100%; font-weight:bold; color:TextColor; }" },
			{ "L-", "text", "span.example-text-", "Example Text", "font-size:95%; font-weight:bold; color:TextColor; }" },
			{ "L-", "text", "span.relation-text-", "Relation Text", "font-weight:bold; color:TextColor; }" },
			{ "L-", "text", "span.variant-", "Variant", "font-weight:bold; color:TextColor; }" },
	};

	/**
	 * Gloss text styles. "TextColor" in these declarations is renumbered per gloss writing system,
	 * so each gloss language gets its own colour name.
	 */
	private static final String[][] DEFAULT_TEXT_STYLES_GLOSS = {
		{ "L-", "text", "span.gloss-", "Gloss", "color:TextColor;" },
		{ "L-", "text", "span.example-translation-", "Example Translation", "font-size:95%; color:TextColor;" },
		{ "L-", "text", "span.note-", "Note", "font-size:90%; color:TextColor;" },
		{ "L-", "text", "span.field-", "Custom Field", "font-size:95%; color:TextColor;" },
	};

	// FLex to XHTML
	private static final String[][] DEFAULT_STYLE_MODIFICATIONS_XHTML = {
		{ "-X", "text", ".mainheadword", "Main Headword", "display: block; font-size: 120%;" },
		{ "-X", "text", ".minorentrycomplex> .headword> span", "Minor Headword", "display: block; font-size: 120%;" },
		{ "-X", "text", ".minorentryvariant> .headword> span", "Minor Headword", "display: block; font-size: 120%;" },
		{ "-X", "text", ".examplescontent", "Examples Content", "display: block; padding-top: 0.5em;" },
		{ "-X", "text", ".lexsensereference", "Lexical Reference", "display: block; padding-top: 0.5em;" },
		{ "-X", "text", ".pronunciations", "Pronunciations", "display: block; padding-top: 0.5em;" },
		{ "-X", "text", ".senses", "Senses", "display: block;" },
		{ "-X", "text", ".sensecontent", "Sense Content", "display: block; padding-top: 0.5em;" },
		{ "-X", "text", ".entry> .senses > .sensecontent + .sensecontent", "Between Sense Contents", "text-indent:-2em; "
				+ " margin-left:4em; display: block; padding-top: 0.5em;" },
		{ "-X", "text", ".entry> .senses > .sensecontent > .sense> .lexsensereferences> span+ span:before",
				"Before Next Lexical Reference", "content: ''" },
		{ "-X", "text", ".entry> .senses > .sensecontent > .sense> .lexsensereferences:after", "After Lexical References",
				"content: ''" },
	};

	/**
	 * Adds every DEFAULT_STYLES row included for the source type, then runs the inherited
	 * settings-style step. Rows whose style or heading already exists are skipped, so calling this
	 * again adds only newly included rows.
	 */
	public static void addDefaultStyles(AppConfig appConfig, SourceType sourceType) {
		Styles styles = appConfig.getStyles();
		for (int r = 0; r < DEFAULT_STYLES.length; r++) {
			if (isStyleIncluded(sourceType, DEFAULT_STYLES[r][0]))
				addDefaultStyle(styles, r);
		}
		addDefaultSettingsStyles(appConfig);
	}

	/**
	 * A blank property means a heading row. Its heading is looked up by category and description,
	 * so the same heading text may exist once in each category.
	 */
	private static void addDefaultStyle(Styles styles, int row) {
		if (StringUtils.isBlank(DEFAULT_STYLES[row][2])) {
			String heading = DEFAULT_STYLES[row][3];
			String category = DEFAULT_STYLES[row][1];
			if (!styles.hasStyleSectionHeading(category, heading)) {
				// The heading is added with only its description, and the category is set
				// afterwards.
				Style style = styles.addStyleSectionHeading(heading);
				style.setCategory(category);
			}
		} else if (styles.getStyle(DEFAULT_STYLES[row][2]) == null) {
			// Reached only when no style with this property exists. A style that exists already
			// keeps its declarations and default flag untouched.
			Style style = styles.addStyle(DEFAULT_STYLES[row][2], DEFAULT_STYLES[row][3],
					DEFAULT_STYLES[row][4], DEFAULT_STYLES[row][1]);
			style.setIsDefault(true);
		}
	}

	/**
	 * Unlike addDefaultStyle, this has no existence check and no source-flag filter. Every row is
	 * added as given and marked non-default.
	 */
	public static void addSingleEntryStyleModificationsForXhtml(Styles styles) {
		for (String[] styleDef : DEFAULT_STYLE_MODIFICATIONS_XHTML) {
			Style style = styles.addStyle(styleDef[2], styleDef[3], styleDef[4], styleDef[1]);
			style.setIsDefault(false);
		}
	}

	/**
	 * Walks the writing systems in order and builds a ui section and a text section for each one
	 * that is enabled and not audio. colorIndex counts only gloss writing systems, so the first
	 * gloss gets TextColor1 and the second TextColor2, whatever non-gloss systems come between
	 * them.
	 */
	public static void addDefaultStylesForWritingSystems(Lexicon lexicon) {
		Styles styles = lexicon.getAppConfig().getStyles();
		WritingSystems writingSystems = lexicon.getWritingSystems();
		SourceType sourceType = lexicon.getSourceType();
		int colorIndex = 1;

		for (WritingSystem ws: writingSystems) {
			if (ws.isEnabled() && !ws.isAudio()) {
				if (!styles.hasStyleSectionHeading("ui", ws.getFirstNameAndCode())) {
					// A missing heading is inserted just before the first existing ui style whose
					// name ends in "-" plus the code, so it sits above that language's styles.
					// With no such style, the heading goes at the end.
					Style firstStyle = styles.getFirstStyleEndingWith("ui", "-" + ws.getCode());
					if (firstStyle == null)
						styles.addStyleSectionHeading("ui", ws.getFirstNameAndCode());
					else {
						int insertAt = styles.indexOf(firstStyle);
						styles.addStyleSectionHeading(insertAt, "ui", ws.getFirstNameAndCode());
					}
				}
				Index index = lexicon.getIndexes().getIndex(ws);
				// The index lookup may return null. In that case only the first vernacular gets
				// the full UI set.
				if (ws.isFirstVernacular() || (index != null && index.isDisplayed()))
					for (String[] styleDefs : DEFAULT_UI_STYLES_MAIN)
						addUIStyle(sourceType, styles, ws, styleDefs);
				else
					for (String[] styleDefs : DEFAULT_UI_STYLES_SUMMARY_GLOSS)
						addUIStyle(sourceType, styles, ws, styleDefs);
				if (!styles.hasStyleSectionHeading("text", ws.getFirstNameAndCode())) {
					// Same placement rule as for the ui heading, applied to the text category.
					Style firstStyle = styles.getFirstStyleEndingWith("text", "-" + ws.getCode());
					if (firstStyle == null)
						styles.addStyleSectionHeading("text", ws.getFirstNameAndCode());
					else {
						int insertAt = styles.indexOf(firstStyle);
						styles.addStyleSectionHeading(insertAt, "text", ws.getFirstNameAndCode());
					}
				}
				if (ws.isVernacular()) {
					// A writing system can be both vernacular and gloss. It then receives both
					// text sets under the same heading.
					String[][] styleDefs = ws.isFirstVernacular() ? DEFAULT_TEXT_STYLES_MAIN : DEFAULT_TEXT_STYLES_ALT;
					addStylesForVernacularLanguage(ws, styles, styleDefs, sourceType);
				}

				if (ws.isGloss()) {
					addStylesForGlossLanguage(ws, styles, colorIndex, sourceType);
					colorIndex++;
				}
			}
		}
	}

	/**
	 * Removes per-language styles by building each name from a table prefix plus the code. It then
	 * deletes this language's section headings in both categories.
	 */
	public static void removeStylesForWritingSystem(Lexicon lexicon, WritingSystem ws) {
		Styles styles = lexicon.getAppConfig().getStyles();

		// Only these three tables are used for name building here; the vernacular text tables are
		// not included in this list.
		String[][][] styleDefLists = {DEFAULT_UI_STYLES_MAIN, DEFAULT_UI_STYLES_SUMMARY_GLOSS, DEFAULT_TEXT_STYLES_GLOSS };
		for (String[][] styleDefs: styleDefLists) {
			for (String[] styleDef : styleDefs)
				styles.removeStyle(styleDef[2] + ws.getCode());
		}
		String heading = ws.getFirstNameAndCode();
		// A heading matches if its description equals the current first name and code, or ends
		// with the bracketed code, e.g. "[en]" for code "en".
		String codeSuffix = "[" + ws.getCode() + "]";
		// The loop runs over a copy, so removing from styles during the iteration does not disturb
		// it.
		for (Style style : new ArrayList<Style>(styles)) {
			boolean isHeading = (style.isStylesSectionHeading() && style.hasDescription() &&
					(style.getDescription().equals(heading) || style.getDescription().endsWith(codeSuffix)));
			if (isHeading)
				styles.removeStyle(style);
		}
	}

	/**
	 * Adds one code-suffixed UI style with the writing system's font family put before the row's
	 * declarations, e.g. "font-family:F; font-size:15sp; ..." for font family F. If the style
	 * exists already, only the description is updated to the current first name.
	 */
	private static void addUIStyle(SourceType sourceType, Styles styles, WritingSystem ws, String[] styleDef) {
		if (isStyleIncluded(sourceType, styleDef[0])) {
			String category = styleDef[1];
			String property = styleDef[2] + ws.getCode();
			String description = styleDef[3] + " (" + ws.getNames().getFirstText() + ")";
			String declarations = "font-family:" + ws.getFontFamily() + "; " + styleDef[4];
			Style style = styles.getStyle(property);
			if (style == null) {
				// Looked up before the add so the result cannot be the new style itself. It is the
				// anchor that keeps this language's ui styles together.
				Style lastStyle = styles.getLastStyleEndingWith(category, "-" + ws.getCode());
				style = styles.addStyle(property, description, declarations, category);
				if (lastStyle != null) {
					// Move to new position if need before end
					styles.remove(style);
					// The new style is reinserted right after the last style with the same code
					// suffix. indexOf is read after the removal, so the position reflects the list
					// without the new style.
					styles.add(styles.indexOf(lastStyle) + 1, style);
				}
				style.setIsDefault(true);
			} else
				style.setDescription(description);
		}
	}

	/**
	 * Like addUIStyle but without repositioning. The new style lands wherever addStyle puts it.
	 */
	private static void addStylesForGlossLanguage(WritingSystem ws, Styles styles, int colorIndex, SourceType sourceType) {
		for (String[] defaultStylesGloss : DEFAULT_TEXT_STYLES_GLOSS) {
			if (isStyleIncluded(sourceType, defaultStylesGloss[0])) {
				String category = defaultStylesGloss[1];
				String property = defaultStylesGloss[2] + ws.getCode();
				String description = defaultStylesGloss[3] + " (" + ws.getNames().getFirstText() + ")";
				String declarations = "font-family:" + ws.getFontFamily() + "; " + defaultStylesGloss[4];
				// Every "TextColor" in the declarations is renumbered. With colorIndex 2,
				// "color:TextColor;" becomes "color:TextColor2;".
				declarations = declarations.replace("TextColor", "TextColor" + colorIndex);
				Style style = styles.getStyle(property);
				if (style == null) {
					style = styles.addStyle(property, description, declarations, category);
					style.setIsDefault(true);
				} else
					style.setDescription(description);
			}
		}
	}

	/**
	 * Builds vernacular text styles from the given table, either the main set or the alternate
	 * set. Existing styles only get their description refreshed.
	 */
	private static void addStylesForVernacularLanguage(WritingSystem ws, Styles styles, String[][] styleDefs, SourceType sourceType) {
		for (String[] styleDef : styleDefs) {
			if (isStyleIncluded(sourceType, styleDef[0])) {
				String category = styleDef[1];
				String property = styleDef[2];
				// For the link selector the code goes before the " a:link" part. With code "en",
				// "span.entry-name- a:link" becomes "span.entry-name-en a:link"; other selectors
				// just get the code appended.
				if (property.endsWith("a:link"))
					property = property.replace(" a:link", ws.getCode() + " a:link");
				else
					property = property + ws.getCode();
				String description = styleDef[3] + " (" + ws.getNames().getFirstText() + ")";
				String declarations = "font-family:" + ws.getFontFamily() + "; " + styleDef[4];
				Style style = styles.getStyle(property);
				if (style == null) {
					style = styles.addStyle(property, description, declarations, category);
					style.setIsDefault(true);
				} else
					style.setDescription(description);
			}
		}
	}

	/**
	 * Removes DEFAULT_STYLES entries that the given source type excludes. Per-language styles and
	 * the XHTML modification rows are not touched here.
	 */
	public static void removeUnusedStyles(Styles styles, SourceType sourceType) {
		for (String[] defaultStyle : DEFAULT_STYLES) {
			if (!isStyleIncluded(sourceType, defaultStyle[0])) {
				String styleName = defaultStyle[2];
				Style style;
				// Heading rows have no property, so they are found through their description among
				// the section headings instead.
				if (StringUtils.isNotBlank(styleName))
					style = styles.getStyle(styleName);
				else {
					String description = defaultStyle[3];
					style = styles.getStyleSectionHeadingFromDescription(description);
				}
				if (style != null)
					styles.remove(style);
			}
		}
	}

	/**
	 * A null sourceType throws NullPointerException at the switch. Every type other than
	 * FLEX_XHTML is tested against the "L" flag.
	 */
	private static boolean isStyleIncluded(SourceType sourceType, String sources) {
		boolean result;
		switch(sourceType) {
			case FLEX_XHTML:
				result = sources.contains("X");
				break;

			default:
				result = sources.contains("L");
				break;
		}
		return result;
	}

	/**
	 * Removal runs before the add. Styles the new type excludes are cleared, and addDefaultStyles
	 * then fills in only the rows that are now included and still missing.
	 */
	public static void updateStylesOnSourceTypeChanged(AppConfig appConfig, SourceType sourceType) {
		removeUnusedStyles(appConfig.getStyles(), sourceType);
		addDefaultStyles(appConfig, sourceType);
	}
}
