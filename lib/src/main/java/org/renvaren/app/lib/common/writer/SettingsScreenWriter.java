/*
 * Builds two HTML pages from the app definition's user preference settings. The settings screen
 * lists every setting under category headings, and the list selector shows one list setting's
 * entries as radio buttons. Both pages share the same head and CSS writing and end with an inline
 * script that reports taps by setting window.location.href to 'I-<n>' or 'L-<n>', where n is the
 * item's position. The screen's script also defines changeCheckbox and changeSummary, which are
 * keyed by the same n, to update a row in place. Any setting without a value is given its default
 * while the page is written, so writing changes the settings themselves.
 */
package org.renvaren.app.lib.common.writer;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettingType;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class SettingsScreenWriter extends BaseWriter {
	private final AppDefinition mApp;
	
	public SettingsScreenWriter(AppDefinition app) {
		mApp = app;
	}

	/**
	 * For the builder's previews, which say whether the app has a keyboard; the settings come from
	 * the app definition either way.
	 */
	public SettingsScreenWriter(AppDefinition app, boolean hasKeyboard) {
		this(app);
	}
	
	/**
	 * A single counter n numbers each row I-n, its checkbox image C-n and its summary S-n, so the
	 * script can address every part of one setting.
	 */
	public String writeSettingsScreen() {
		// Holds the last heading emitted. A heading appears only when a non-blank category differs
		// from the previous one, so the category sequence A, A, B, A produces the headings A, B,
		// A.
		String category = "";
		boolean isRtl = isRTL();
		
		startHtml();

		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
		endHead();
		
		startBody("settings");
		
		int index = 0;
		// This is true for the very first row and after each heading, so the first row of a group
		// gets no separator class. An uncategorized row after a categorized one does not reset it.
		boolean isNewCategory = true;
		UserPreferenceSettings prefSettings = mApp.getUserPreferenceSettings();
		
		for (UserPreferenceSetting prefSetting : prefSettings) {
			// The default is assigned before the value is read below, so getBooleanValue, getEntry
			// and getValue have a value to work with.
			if (!prefSetting.hasValue())
				prefSetting.setValue(prefSetting.getDefaultValue());

			String itemCategory = (prefSetting.hasCategory()) ? prefSetting.getCategory() : "";
			if (StringUtils.isNotBlank(itemCategory) && !itemCategory.equals(category)) {
				String categoryDisplay = getString(itemCategory);
				addLine(div("settings-category", categoryDisplay));
				category = itemCategory;
				isNewCategory = true;
			}
			
			boolean isCheckbox = (prefSetting.getType() == UserPreferenceSettingType.CHECKBOX);
			
			// For example, the second checkbox row in a category gets "settings-item
			// settings-separator checkbox".
			String styleName = (isNewCategory) ? "settings-item" : "settings-item settings-separator";
			if (isCheckbox)
				styleName += " checkbox";
			
			addLine(startDiv(styleName, "I-" + index));

			if (isCheckbox) {
				addLine(startDiv(isRtl ? "settings-checkbox-left" : "settings-checkbox-right"));
				
				String imgFilename = getCheckboxImageFilename(prefSetting.getBooleanValue());
				String img = "<img id=\"C-"+index+"\" src=\"" + imgFilename + "\" />";
				addLine("<span>" + img + "</span>");
				
				addLine(endDiv());
			}

			String title = getString(prefSetting.getTitle());
			addLine(div("settings-title", title));

			String summary = "";
			boolean hasSummary = false;
			// A checkbox shows a summary only if it has one, a list always shows its localized
			// selected entry, and a time shows its raw value. For a blank time, the div is still
			// written empty so that changeSummary can find S-n. Other types get no summary.
			switch(prefSetting.getType()) {
			case CHECKBOX:
				if (prefSetting.hasSummary()) {
					summary = getString(prefSetting.getSummary());
					hasSummary = true;
				}
				break;
			case LIST:
				summary = getString(prefSetting.getEntry());
				hasSummary = true;
				break;
			case TIME:
				if (StringUtils.isNotBlank(prefSetting.getValue())) {
					summary = prefSetting.getValue();
				}
				hasSummary = true;
				break;
			default:
				break;
			}
			
			if (hasSummary) {
				addLine(div("settings-summary", "S-" + index, summary));
			}
			
			addLine(endDiv());
			isNewCategory = false;
			index++;
		}

		addLine("<script>");
		writeJavaScriptAtEndOfSettingsScreen();
		addLine("</script>");
		
		endBody();
		
		endHtml();
		
		String result = getHtml();
		
		return result;
	}
	
	/**
	 * The title and entry names are localized for display, but the selection is matched on the raw
	 * entry key.
	 */
	public String writeListSelector(UserPreferenceSetting listSetting) {
		boolean isRtl = isRTL();
		
		startHtml();

		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
		endHead();
		
		startBody("settings-list");
		
		String title = getString(listSetting.getTitle());
		addLine(div("settings-list-title", title));
		
		// The default is assigned before getEntry so that the current choice can be marked.
		if (!listSetting.hasValue())
			listSetting.setValue(listSetting.getDefaultValue());
		
		String selectedEntry = listSetting.getEntry();
		int index = 0;
		for (String entry : listSetting.getEntries()) {
			String entryName = getString(entry);
			
			addLine(startDiv("settings-list-entry", "L-" + index));
			addLine(startDiv(isRtl ? "settings-radio-right" : "settings-radio-left"));

			boolean isSelected = entry.equals(selectedEntry);
			String imgFilename = getRadioButtonImageFilename(isSelected);
			String img = "<img id=\"R-"+index+"\" src=\"" + imgFilename + "\" />";
			addLine("<span>" + img + "</span>");

			addLine(endDiv());
			
			addLine(div("settings-list-entry-name", entryName));
			
			addLine(endDiv());
			index++;
		}

		addLine("<script>");
		writeJavaScriptAtEndOfListSelector();
		addLine("</script>");
		
		endBody();
		
		endHtml();
		
		String result = getHtml();
		
		return result;
	}

	/**
	 * Returns false when no interface language is set.
	 */
	private boolean isRTL() {
		boolean result = false;
		WritingSystem lang = mApp.getAppConfig().getCurrentInterfaceLanguage();
		
		if (lang != null)
			result = lang.getTextDirection().isRTL();
			
		return result;
	}
	
	private String getCheckboxImageFilename(boolean checked) {
		String result;
		
		if (mApp.getAppConfig().isDarkColorTheme()) {
			result = (checked) ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
		}
		else {
			result = (checked) ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
		}
		
		return result;
	}
	
	/**
	 * Picks white radio icons for a dark color theme and black ones otherwise.
	 */
	private String getRadioButtonImageFilename(boolean checked) {
		String result;
		
		if (mApp.getAppConfig().isDarkColorTheme()) {
			result = (checked) ? "ic_radio_button_checked_24_white.png" : "ic_radio_button_unchecked_24_white.png";
		}
		else {
			result = (checked) ? "ic_radio_button_checked_24_black.png" : "ic_radio_button_unchecked_24_black.png";
		}
		
		return result;
	}
	
	/**
	 * Adjusts body.settings and body.settings-list for the interface language's font family,
	 * text-align and relative size. It then emits each style whose name contains "settings" as a
	 * single-line rule resolved against the current color theme.
	 */
	private void writeCssElements() {
		AppConfig config = mApp.getAppConfig();
		boolean isRtl = isRTL();
		
		writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
		
		Styles copyStyles = new Styles(config.getStyles());
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		CssRuleStyle cssStyle = CssRuleStyle.SINGLE_LINE;
		WritingSystem lang = config.getCurrentInterfaceLanguage();
		
		if (lang != null) {
			String textAlign = (isRtl) ? "right" : "left";
			int relativeSize = lang.getFontRelativeSize();
			Style bodyStyle = copyStyles.getStyle("body.settings");
			
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-family", lang.getFontFamily());
				bodyStyle.addOrModifyDeclaration("text-align", textAlign);
				adjustFontSize(bodyStyle, relativeSize);
			}
			
			bodyStyle = copyStyles.getStyle("body.settings-list");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-family", lang.getFontFamily());
				bodyStyle.addOrModifyDeclaration("text-align", textAlign);
				adjustFontSize(bodyStyle, relativeSize);
			}
		}

		for (Style style : copyStyles) {
			if (!style.isStylesSectionHeading() && !style.isUserInterfaceStyle()) {
				if (style.getName().contains("settings")) {
					String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle,
							getStringBuilder());
					addLine(cssRule);
				}
			}
		}
	}
	
	private void writeJavaScriptAtEndOfSettingsScreen() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		// Every id prefix on this page is two characters long, so a tap that stops at "I-3", "C-3"
		// or "S-3" always yields "3".
		addLine("    index = target.id.substring(2);");
		addLine("    window.location.href = 'I-' + index;");
		addLine("}");
		addLine("");
		addLine("function changeCheckbox(index, value) {");
		// Swaps to the icon filenames chosen in Java when the page was written.
		addLine("    var el = document.getElementById('C-' + index)");
		addLine("    if (value) {");
		addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("function changeSummary(index, value) {");
		addLine("    var el = document.getElementById('S-' + index)");
		addLine("    el.innerHTML = value;");
		addLine("}");
		addLine("");

		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// This uses indexOf rather than equality because rows carry combined classes such as
		// "settings-item settings-separator checkbox".
		addLine("    if (els[i].className.indexOf('settings-item') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
		addLine("");
	}
	
	private void writeJavaScriptAtEndOfListSelector() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		// Yields the n of "L-n" or "R-n". Because the result is a string, the loose == below still
		// matches the number i, so "2" == 2 is true.
		addLine("    index = target.id.substring(2);");
		// Each img on this page is a radio image written in entry order, so position i lines up
		// with R-i.
		addLine("    els = document.getElementsByTagName('img');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        isChecked = (i == index);");
		addLine("        changeRadioButton(i, isChecked);");
		addLine("    }");
		// Navigation waits 100 ms after the radio images are swapped, which gives the browser a
		// chance to draw the new selection first.
		addLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
		addLine("}");
		addLine("");
		addLine("function onItemSelected(index) {");
		addLine("    window.location.href = 'L-' + index;");
		addLine("}");
		addLine("");
		addLine("function changeRadioButton(index, value) {");
		addLine("    var el = document.getElementById('R-' + index)");
		addLine("    if (value) {");
		addLine("        el.src = '" + getRadioButtonImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getRadioButtonImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// This substring test also matches the inner "settings-list-entry-name" divs, so those
		// divs get the listener as well.
		addLine("    if (els[i].className.indexOf('settings-list-entry') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
		addLine("");
	}
}
