/*
 * The font chooser rows and resource buttons are collected as finished HTML strings. getHtml then
 * places them between the sliders and the color theme row, and getCss gives the matching styles.
 * Callers must set the dialog button texts before adding choosers, because each chooser's HTML is
 * built when it is added. All settings come from Config at construction, except on the contents
 * popup, whose starting font size is passed in.
 */
package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;

/**
 * Generates the HTML and CSS for the text appearance popup shown from the app bar in the phone
 * frame: text size and line height sliders, font choosers, resource buttons and color theme
 * buttons, as the app shows them. Choices are reported with appSelect() links (see
 * PhoneSelectorHtml.getPopupScript): TEXT-SIZE-n, LINE-HEIGHT-n, COLOR-THEME-name,
 * TEXT-FONT-index-collectionId and TEXT-RESOURCES-collectionId, or CONTENTS-TEXT-SIZE-n and
 * CONTENTS-COLOR-THEME-name on a contents screen.
 */
public class PhoneTextAppearanceHtml {
	/**
	 * Also the prefix of each font dialog id, so the first chooser's dialog is
	 * "app-text-appearance-font-0".
	 */
	public static final String POPUP_ID = "app-text-appearance";

	private final Config mConfig;
	private final boolean mRtl;
	/**
	 * The contents popup sends CONTENTS- links, is always enabled, always has the text size slider
	 * and never has the line height slider.
	 */
	private final boolean mContents;
	private final boolean mEnabled;
	private final boolean mFontSizeSlider;
	private final boolean mLineHeightSlider;
	private final int mFontSize;
	private final List<String> mFontChoosers = new ArrayList<>();
	private final List<String> mResourceButtons = new ArrayList<>();
	/**
	 * These defaults are used by any chooser added before setDialogButtonTexts, since the texts
	 * are written into its HTML at once.
	 */
	private String mOkText = "OK";
	private String mCancelText = "Cancel";

	public PhoneTextAppearanceHtml(Config config, boolean rtl) {
		this(config, rtl, false, config.getFontSize());
	}

	private PhoneTextAppearanceHtml(Config config, boolean rtl, boolean contents, int fontSize) {
		mConfig = config;
		mRtl = rtl;
		mContents = contents;
		mFontSize = fontSize;
		mEnabled = contents || config.isTextSizePopupEnabled();
		mFontSizeSlider = contents || config.hasFeature("text-font-size-slider");
		mLineHeightSlider = !contents && config.hasFeature("text-line-height-slider");
	}

	/**
	 * The popup for a contents screen: a text size slider for the contents text, starting at
	 * fontSize, and the color theme buttons.
	 */
	public static PhoneTextAppearanceHtml forContents(Config config, boolean rtl, int fontSize) {
		return new PhoneTextAppearanceHtml(config, rtl, true, fontSize);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setDialogButtonTexts(String okText, String cancelText) {
		mOkText = okText;
		mCancelText = cancelText;
	}

	/**
	 * Adds a row showing the selected font; clicking it opens a dialog listing the font names.
	 * OK reports the chosen font as TEXT-FONT-index-id, index being its place in families.
	 */
	public void addFontChooser(String id, List<String> families, List<String> names, String selected,
			String selectedName, String textColor) {
		// n counts the choosers added so far, which keeps each dialog id and radio group name
		// unique.
		int n = mFontChoosers.size();
		String dialogId = POPUP_ID + "-font-" + n;
		String color = getColorCss(textColor);
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<div class=\"app-text-appearance-row app-text-appearance-font\" style=\"" + color +
				getFontFamilyCss(selected) + "\" onclick=\"appOpenFontDialog('" + dialogId + "')\">" +
				encodeForHtml(selectedName) + "</div>");
		addLine(sb, "<div class=\"app-font-dialog\" id=\"" + dialogId + "\">");
		addLine(sb, "<div class=\"app-font-dialog-box\">");
		// Each radio's value is "index-id": for id "C01", the third family gives "2-C01", which OK
		// reports as TEXT-FONT-2-C01. When names is shorter than families, the family is shown
		// instead. Only the family equal to selected is pre-checked; if none matches, nothing is
		// checked.
		for (int i = 0; i < families.size(); i++) {
			String family = families.get(i);
			String name = (i < names.size()) ? names.get(i) : family;
			addLine(sb, "<label style=\"" + getFontFamilyCss(family) + "\"><input type=\"radio\" name=\"" +
					dialogId + "\" value=\"" + i + "-" + encodeForHtml(id) + "\"" +
					(family.equals(selected) ? " checked" : "") + "> " + encodeForHtml(name) + "</label>");
		}
		// Both spans close the dialog; only the second (OK), with a radio checked, reports a
		// choice.
		addLine(sb, "<div class=\"app-font-dialog-buttons\">");
		addLine(sb, "<span onclick=\"appCloseFontDialog('" + dialogId + "', false)\">" +
				encodeForHtml(mCancelText) + "</span>");
		addLine(sb, "<span onclick=\"appCloseFontDialog('" + dialogId + "', true)\">" +
				encodeForHtml(mOkText) + "</span>");
		addLine(sb, "</div>");
		addLine(sb, "</div>");
		addLine(sb, "</div>");
		mFontChoosers.add(sb.toString());
	}

	/**
	 * Adds a button that opens the resources screen of the book collection with this id.
	 */
	public void addResourceButton(String id, String text, String textColor, String fontFamily) {
		// The id and text are HTML-escaped; the color and font pass through the same helpers the
		// font chooser uses.
		mResourceButtons.add("<div class=\"app-text-appearance-row app-text-appearance-button\" style=\"" +
				getColorCss(textColor) + getFontFamilyCss(fontFamily) + "\" onclick=\"appSelect('TEXT-RESOURCES-" +
				encodeForHtml(id) + "')\">" + encodeForHtml(text) + "</div>");
	}

	public String getCss() {
		StringBuilder sb = new StringBuilder();
		// The popup text color is the current theme's PopupTextColor, else its TextColor, else
		// black.
		addLine(sb, "#" + POPUP_ID + " { width: 90%; font-family: sans-serif; color: " +
				getColor("PopupTextColor", getColor("TextColor", "#000000")) + "; }");
		addLine(sb, ".app-text-appearance-row { display: flex; align-items: center; padding: 8px 0; }");
		addLine(sb, ".app-text-appearance-row input[type=range] { flex: 1; margin: 0 8px; }");
		addLine(sb, ".app-text-appearance-font, .app-text-appearance-button { cursor: pointer; " +
				"border-bottom: 1px solid rgba(0,0,0,.2); }");
		addLine(sb, ".app-text-appearance-themes { display: flex; padding-top: 12px; }");
		addLine(sb, ".app-text-appearance-theme { flex: 1; margin: 4px; padding: 8px 4px; text-align: center; " +
				"cursor: pointer; border: 1px solid rgba(0,0,0,.3); }");
		// The font dialog is a hidden full-window overlay with z-index 3000; adding the class
		// "open" shows it with the box centered.
		addLine(sb, ".app-font-dialog { display: none; position: fixed; left: 0; top: 0; right: 0; bottom: 0; " +
				"z-index: 3000; background: rgba(0,0,0,.4); }");
		addLine(sb, ".app-font-dialog.open { display: flex; align-items: center; justify-content: center; }");
		addLine(sb, ".app-font-dialog-box { background: " + getColor("PopupBackgroundColor", "#FFFFFF") +
				"; padding: 16px; min-width: 60%; max-height: 80%; overflow-y: auto; }");
		addLine(sb, ".app-font-dialog-box label { display: block; padding: 6px 0; }");
		addLine(sb, ".app-font-dialog-buttons { text-align: right; padding-top: 8px; }");
		addLine(sb, ".app-font-dialog-buttons span { cursor: pointer; margin-left: 16px; text-transform: uppercase; }");
		return sb.toString();
	}

	public String getHtml() {
		// The prefix goes only on the text size and color theme links; line height and font links
		// never carry it.
		String prefix = mContents ? "CONTENTS-" : "";
		StringBuilder sb = new StringBuilder();
		// The popup is pinned to the right of the app bar, or to the left for right-to-left apps.
		addLine(sb, "<div class=\"app-selector-popup\" id=\"" + POPUP_ID + "\" data-align=\"" +
				(mRtl ? "start" : "end") + "\"" + (mRtl ? " dir=\"rtl\"" : "") + ">");
		if (mFontSizeSlider) {
			// Moving the slider sets the body font size in pixels as it moves; the TEXT-SIZE link
			// is sent when the value is committed.
			addSlider(sb, "A", mConfig.getMinFontSize(), mConfig.getMaxFontSize(), mFontSize,
					prefix + "TEXT-SIZE-", "document.body.style.fontSize = this.value + 'px'", "this.value");
		}
		if (mLineHeightSlider) {
			// Line height is kept as a percentage: 150 sets a CSS line height of 1.5 and shows
			// "1.50".
			addSlider(sb, "&#8597;", mConfig.getMinLineHeight(), mConfig.getMaxLineHeight(),
					mConfig.getLineHeight(), "LINE-HEIGHT-", "document.body.style.lineHeight = this.value / 100",
					"(this.value / 100).toFixed(2)");
		}
		// Chooser strings already end in newlines, so they are appended as they are.
		for (String fontChooser : mFontChoosers)
			sb.append(fontChooser);
		for (String button : mResourceButtons)
			addLine(sb, button);
		List<ColorTheme> colorThemes = mConfig.getAvailableColorThemes();
		// The theme row appears only when there are at least two themes; each button is drawn in
		// its own theme's background and text colors.
		if (colorThemes.size() > 1) {
			addLine(sb, "<div class=\"app-text-appearance-themes\">");
			for (ColorTheme colorTheme : colorThemes) {
				String name = colorTheme.getName();
				// Marks the button of the config's current theme with the class "current".
				String current = name.equals(mConfig.getCurrentColorTheme()) ? " current" : "";
				addLine(sb, "<div class=\"app-text-appearance-theme" + current + "\" style=\"background: " +
						getThemeColor("BackgroundColor", name, "#FFFFFF") + "; color: " +
						getThemeColor("TextColor", name, "#000000") + ";\" onclick=\"appSelect('" + prefix +
						"COLOR-THEME-" + encodeForHtml(name) + "')\">" + encodeForHtml(name) + "</div>");
			}
			addLine(sb, "</div>");
		}
		addLine(sb, "</div>");
		addLine(sb, "<script type=\"text/javascript\">");
		// These functions serve the onclick handlers written by addFontChooser.
		addLine(sb, "function appOpenFontDialog(id) { document.getElementById(id).classList.add('open'); }");
		addLine(sb, "function appCloseFontDialog(id, ok) {");
		addLine(sb, "  var dialog = document.getElementById(id);");
		addLine(sb, "  dialog.classList.remove('open');");
		addLine(sb, "  var checked = dialog.querySelector('input:checked');");
		// Nothing is reported on Cancel or when no radio is checked.
		addLine(sb, "  if (ok && checked) { appSelect('TEXT-FONT-' + checked.value); }");
		addLine(sb, "}");
		addLine(sb, "</script>");
		return sb.toString();
	}

	private void addSlider(StringBuilder sb, String icon, int min, int max, int value, String link,
			String applyScript, String valueText) {
		// For line height links the label is value divided by 100 with two decimals, in the US
		// locale so the separator is a dot: 125 gives "1.25". Any other link shows the integer.
		String shown = link.contains("LINE-HEIGHT") ? String.format(java.util.Locale.US, "%.2f", value / 100.0)
				: Integer.toString(value);
		// The value span directly follows the input with no whitespace between them, so
		// nextSibling is that span. The change event sends link plus value, such as
		// "TEXT-SIZE-20", only when window.appBuilderViewer exists.
		addLine(sb, "<div class=\"app-text-appearance-row\"><span>" + icon + "</span>" +
				"<input type=\"range\" min=\"" + min + "\" max=\"" + max + "\" value=\"" + value + "\" " +
				"oninput=\"" + applyScript + "; this.nextSibling.textContent = " + valueText + ";\" " +
				"onchange=\"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + link +
				"' + this.value); }\"><span>" + shown + "</span></div>");
	}

	private String getColorCss(String color) {
		if (StringUtils.isBlank(color))
			return "";
		// Color variables are resolved against the current theme; a blank color, or a blank
		// result, adds no CSS.
		String value = mConfig.replaceColorVarsByHexCode(color, mConfig.getCurrentColorTheme());
		return StringUtils.isNotBlank(value) ? "color: " + value + "; " : "";
	}

	private static String getFontFamilyCss(String family) {
		// Single and double quotes are removed because they would end the CSS string or the style
		// attribute; sans-serif is the fallback font.
		return StringUtils.isNotBlank(family) ? "font-family: '" + family.replace("'", "").replace("\"", "") +
				"', sans-serif; " : "";
	}

	private String getColor(String colorName, String defaultColor) {
		return getThemeColor(colorName, mConfig.getCurrentColorTheme(), defaultColor);
	}

	private String getThemeColor(String colorName, String theme, String defaultColor) {
		// The lookup counts as failed when it gives a blank or the name itself back, so an
		// unresolved "PopupTextColor" yields the default.
		String color = mConfig.replaceColorVarsByHexCode(colorName, theme);
		return (StringUtils.isNotBlank(color) && !color.equals(colorName) ? color : defaultColor);
	}

	private static String encodeForHtml(String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped twice;
		// null gives "".
		return StringUtils.nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
