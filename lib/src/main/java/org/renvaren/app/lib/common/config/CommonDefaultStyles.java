/*
 * Supplies the built-in styling for the settings screens, message boxes and user account screens.
 * It keeps this as a static table of rows, each pairing a style name with a description and a
 * CSS-style declaration string. addDefaultSettingsStyles walks the table in row order and merges
 * it into the config's style collection: styles that already exist get new declarations, the rest
 * are added, and blank-name rows become section headings. restoreToDefaults reads the same table
 * to reset the declarations of one named style.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CommonDefaultStyles {

	/**
	 * Each row is {name, description, declarations}. A blank name marks a heading row: its
	 * description becomes the heading text and its empty declarations are never read. Colors are
	 * written as names such as TitlesColor rather than literal values, and each non-blank name
	 * occurs only once in the table.
	 */
	private static final String[][] DEFAULT_COMMON_STYLES = {
			{ "", "Settings", ""},
			{ "body.settings", "Settings Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 0; margin-right: 0; background-color: BackgroundColor; font-size: 16px;"},
			{ "body.settings-list", "Settings List Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 3px; margin-right: 3px; background-color: DialogBackgroundColor; font-size: 16px;"},
			
			{ "div.settings-category", "Settings Category", "color: TitlesColor; font-weight:bold; margin-top:12px; margin-left: 6px; margin-right: 6px;" },
			{ "div.settings-item", "Settings Item", "padding: 16px;"},
			{ "div.settings-separator", "Settings Separator", "border-top: 1px solid SettingsSeparatorColor;"},
			{ "div.settings-title", "Settings Item Title", "color: SettingsTitleColor;" },
			{ "div.settings-summary", "Settings Item Summary", "color: SettingsSummaryColor; font-size: 90%; margin-top: 2px;" },

			{ "div.settings-checkbox-right", "Settings Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			{ "div.settings-checkbox-left", "Settings Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			
			{ "div.settings-list-title", "Settings List Title", "color: TitlesColor; font-size: 20px; font-weight:bold; margin-top:12px; margin-bottom: 16px;" },
			{ "div.settings-list-entry", "Settings List Entry", "margin-top: 16px; margin-bottom: 16px;"},
			{ "div.settings-list-entry-name", "Settings List Entry Name", "color: SettingsTitleColor; overflow:hidden; font-size: 18px; margin-top: 6px;" },
			{ "div.settings-radio-left", "Settings Radio Button", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			{ "div.settings-radio-right", "Settings Radio Button", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			
			{ "", "Message Box", ""},
			{ "body.message", "Message Box Body", "margin: 0; background-color: DialogBackgroundColor; font-size: 16px;" },
			{ "div.message-title", "Message Box Title",
				"padding-left:20px; padding-right:20px; padding-bottom:8px; color: TitlesColor; font-weight:bold; font-size: 125%;" },
			{ "div.message-text", "Message Box Text", "padding-left:20px; padding-right:20px; color: TextColor; font-size: 100%;" },
			{ "div.message-checkbox", "Message Box Checkbox Block", "padding-left:20px; padding-right:20px; padding-top:24px; padding-bottom:12px;" },
			{ "div.message-checkbox-caption", "Message Box Checkbox Caption", "color: TextColor; font-size: 100%; overflow: hidden;" },
			{ "div.message-checkbox-left", "Message Box Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 1px; margin-right: 3px; margin-top: 0px;" },
			{ "div.message-checkbox-right", "Message Box Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 1px; margin-top: 0px;" },
			{ "div.message-footer", "Message Box Footer", "position: absolute; bottom: 0; margin: 0; min-height: 52px; width: 100%;" },
			{ "button.message-button", "Message Box Button",
					"color: TitlesColor; background-color: transparent; font-weight: bold; " +
					"letter-spacing: .08929em; text-transform: uppercase; height: 36px; min-width: 64px; " +
					"vertical-align: middle; border: none; outline: none; padding: 0 16px;" },

			{ "", "User Accounts", ""},
			{ "ui.user-account.background", "User Accounts Background", "background-color: BackgroundColor; " },
			{ "ui.user-account.title", "User Accounts Title", "color: TitlesColor; " },
			{ "ui.user-account.text", "User Accounts Text", "color: TextColor; " },
			{ "ui.user-account.hint", "User Accounts Hint", "color: HintColor; " },
			{ "ui.user-account.button.major", "User Accounts Major Button",
					"color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;" },
			{ "ui.user-account.button.minor", "User Accounts Minor Button", "color: TextColor;" },
	};
	
	/**
	 * Makes one pass over the table. A style already in the config keeps its description but has
	 * its declarations replaced by the table's, so any edits to those declarations are
	 * overwritten. Headings and styles alike end with category "text" and the single level
	 * APP_LEVEL.
	 */
	protected static void addDefaultSettingsStyles(AppConfig config) {
		for (String[] settingStyle : DEFAULT_COMMON_STYLES) {
			// A fresh set is built for each row, so each style is handed its own set object rather
			// than one shared instance.
			EnumSet<StyleLevel> styleLevels = EnumSet.noneOf(StyleLevel.class);
			styleLevels.add(StyleLevel.APP_LEVEL);
			String styleCategory = "text";
			String styleName = settingStyle[0];
			String description = settingStyle[1];
			String declarations = settingStyle[2];
			Style style;
			// Names that are empty or only whitespace, such as the first row { "", "Settings", ""
			// }, take the heading branch.
			if (StringUtils.isNotBlank(styleName)) {
				style = config.getStyles().getStyle(styleName);
				if (style != null) {
					style.setDeclarations(declarations);
				}
				else {
					style = config.getStyles().addStyle(styleName, description, declarations, styleCategory);
				}
				// This is set on both the update path and the add path, so each named table entry
				// is flagged as a default.
				style.setIsDefault(true);
			}
			else {
				// An empty style name marks a section heading
				style = config.getStyles().addStyleSectionHeading(description);
			}
			// This runs after either branch, so heading entries also get category "text" and the
			// APP_LEVEL set.
			style.setCategory(styleCategory);
			style.setApplicableLevels(styleLevels);
		}
	}


	/**
	 * Puts back the default declarations of a common style; other styles are left as they are.
	 */
	public static void restoreToDefaults(AppConfig config, Style style) {
		// Scans linearly for the row whose name equals the given style's name. The change is made
		// on the style found in config under that name. Only its declarations and default flag are
		// reset; description, category and levels stay as they are. A name that is not in the
		// table leaves everything unchanged.
		for (String[] row : DEFAULT_COMMON_STYLES) {
			if (StringUtils.isNotBlank(row[0]) && style.getName().equals(row[0])) {
				Style configStyle = config.getStyles().getStyle(row[0]);
				if (configStyle != null) {
					configStyle.setDeclarations(row[2]);
					configStyle.setIsDefault(true);
				}
				// Stops at the first matching row even when the config holds no style of that
				// name. Names are unique in the table, so no later row could match.
				break;
			}
		}
	}
}
