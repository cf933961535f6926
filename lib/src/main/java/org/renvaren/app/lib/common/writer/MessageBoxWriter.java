/*
 * Builds a complete HTML page for a message box and returns it as one string. The page has a head
 * with meta tags and CSS, then a body holding a header, the title, the message lines, an optional
 * progress image and checkboxes, a footer of buttons, and an inline script. Everything is appended
 * through BaseWriter's addLine in document order and read back with getHtml at the end, so the
 * sequence of calls is the page's structure. The script reports clicks by setting
 * window.location.href to strings such as 'button-<id>' or 'checkbox-checked-<n>'. The interface
 * language's text direction mirrors checkbox placement, button order and button float.
 */
package org.renvaren.app.lib.common.writer;

import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MessageBoxWriter extends BaseWriter {
	/**
	 * Holds the configuration source for theme, language, fonts and styles; it is read on each
	 * call rather than cached.
	 */
	private final AppDefinition mApp;
	
	public MessageBoxWriter(AppDefinition app) {
		mApp = app;
	}
	
	/**
	 * Produces a box with only an OK button, no checkboxes and no progress bar.
	 */
	public String writeMessageAsHtml(String title, String message) {
		EnumSet<ButtonType> buttons = EnumSet.of(ButtonType.OK);
		return writeMessageAsHtml(title, message, null, buttons, ProgressBarType.NONE);
	}
	
	/**
	 * A null checkboxes list or buttons set skips that section, a blank title skips the title div,
	 * and ProgressBarType.NONE omits both the progress image and the indeterminate-progress
	 * script.
	 */
	public String writeMessageAsHtml(String title, String message, List<String> checkboxes,
			EnumSet<ButtonType> buttons, ProgressBarType progressType) {
		// writeCssElements calls isRTL again on its own, so both read the same interface language
		// only if the config does not change in between.
		boolean isRtl = isRTL();
		
		startHtml();

		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
		endHead();
		
		startBody("message");
		
		// The id "message-body" is what the script's measureHeight looks up.
		addLine(startDiv("message-body", "message-body"));

		// This empty header gets its 20px height from the fixed rule added in writeCssElements.
		addLine(div("message-header", ""));

		if (StringUtils.isNotBlank(title)) {
			addLine(div("message-title", title));
		}
		
		if (StringUtils.isNotBlank(message)) {
			// Each line becomes its own div; a blank line gets &nbsp; because an empty div would
			// collapse to zero height and the gap would vanish.
			List<String> messageLines = StringUtils.splitByNewLine(message);
			for (String messageLine : messageLines) {			
				if (StringUtils.isBlank(messageLine)) {
					messageLine = "&nbsp;";
				}
				addLine(div("message-text", messageLine));
			}
		}
		
		if (progressType != ProgressBarType.NONE) {
			addLine(startDiv("message-progress"));
			// The image starts at frame progress_000.png, and the script swaps its src to
			// progress_NNN.png or progress_iNNN.png by the id "progress".
			addLine("<img id=\"progress\" width=\"100%\" height=\"4\" src=\"progress_000.png\"/>");
			addLine(endDiv()); // progress
		}
		
		if (checkboxes != null) {
			int index = 0;
			for (String checkbox : checkboxes) {
				// The third checkbox, for example, gets div id "checkbox-2" and image id
				// "checkbox-image-2", and the script pulls the digits back out of either id.
				addLine(startDiv("message-checkbox", "checkbox-" + index));
				addLine(startDiv(isRtl ? "message-checkbox-right" : "message-checkbox-left"));

				String imgFilename = getCheckboxImageFilename(false);
				// Every checkbox starts unchecked, and the class "unchecked" is the state that the
				// script's isCheckboxChecked reads.
				String img = "<img id=\"checkbox-image-"+index+"\" class=\"unchecked\" src=\"" +
								imgFilename + "\" />";
				addLine("<span>" + img + "</span>");
				addLine(endDiv());
				addLine(div("message-checkbox-caption", checkbox));
				addLine(endDiv());
				index++;
			}
		}
		
		addLine(endDiv()); // message-body

		// The footer is a sibling of message-body, which is why measureHeight adds the two
		// heights.
		addLine(startDiv("message-footer", "message-footer"));
		addLine(startDiv("message-buttons"));

		// Buttons are emitted in a fixed order that does not depend on the EnumSet's iteration
		// order, and a type named in neither chain is not rendered. For {OK, CANCEL}, LTR yields
		// CANCEL then OK, and RTL yields OK then CANCEL.
		if (buttons != null) {
			if (isRtl) {
				if (buttons.contains(ButtonType.CLOSE))
					addButton(ButtonType.CLOSE);
				if (buttons.contains(ButtonType.YES))
					addButton(ButtonType.YES);
				if (buttons.contains(ButtonType.NO_THANKS))
					addButton(ButtonType.NO_THANKS);
				if (buttons.contains(ButtonType.NO))
					addButton(ButtonType.NO);
				if (buttons.contains(ButtonType.OK))
					addButton(ButtonType.OK);
				if (buttons.contains(ButtonType.DELETE))
					addButton(ButtonType.DELETE);
				if (buttons.contains(ButtonType.SIGN_OUT))
					addButton(ButtonType.SIGN_OUT);
				if (buttons.contains(ButtonType.CANCEL))
					addButton(ButtonType.CANCEL);
			}
			else {
				if (buttons.contains(ButtonType.CANCEL))
					addButton(ButtonType.CANCEL);
				if (buttons.contains(ButtonType.OK))
					addButton(ButtonType.OK);
				if (buttons.contains(ButtonType.NO))
					addButton(ButtonType.NO);
				if (buttons.contains(ButtonType.NO_THANKS))
					addButton(ButtonType.NO_THANKS);
				if (buttons.contains(ButtonType.YES))
					addButton(ButtonType.YES);
				if (buttons.contains(ButtonType.CLOSE))
					addButton(ButtonType.CLOSE);
				if (buttons.contains(ButtonType.DELETE))
					addButton(ButtonType.DELETE);
				if (buttons.contains(ButtonType.SIGN_OUT))
					addButton(ButtonType.SIGN_OUT);
			}
		}

		addLine(endDiv()); // message-buttons
		addLine(endDiv()); // message-footer

		addLine("<script>");
		writeJavaScriptAtEndOfHtml(progressType);
		addLine("</script>");
		
		endBody();
		
		endHtml();
		
		String result = getHtml();
		
		return result;
	}
	
	/**
	 * The button's id is buttonType.getText(), which onClickButton reports as 'button-' + id.
	 */
	private void addButton(ButtonType buttonType) {
		String caption = getButtonCaption(buttonType);
		addLine("  <button type=\"button\" class=\"message-button\" id=\"" + buttonType.getText() +
				"\">" + caption + "</button>");
	}
	
	/**
	 * Maps each button type to a localized string key, falling back to an empty caption for any
	 * other type.
	 */
	private String getButtonCaption(ButtonType buttonType) {
		String result;
		
		switch (buttonType) {
			case OK:
				result = getString("Button_OK"); break;
			case CANCEL:
				result = getString("Button_Cancel"); break;
			case YES:
				result = getString("Button_Yes"); break;
			case NO:
				result = getString("Button_No"); break;
			case NO_THANKS:
				result = getString("Button_No_Thanks"); break;
			case CLOSE:
				result = getString("Button_Close"); break;
			case DELETE:
				result = getString("Button_Delete"); break;
			case SIGN_OUT:
				result = getString("Account_Sign_Out_Button"); break;
			default:
				result = ""; break;
		}
		
		return result;
	}
	
	/**
	 * Picks white icons for a dark color theme and black ones otherwise.
	 */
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
	 * Writes the font rules first and then builds a Styles from the config's styles. body.message
	 * and button.message-button are adjusted on it for the interface language's font family and
	 * relative size, and the body also gets its text-align. Fixed layout rules follow, then each
	 * style whose name contains "message" is emitted as a single-line rule resolved against the
	 * current color theme.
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
		
		// With no interface language, the styles are emitted unchanged.
		if (lang != null) {
			String textAlign = (isRtl) ? "right" : "left";
			int relativeSize = lang.getFontRelativeSize();
			
			Style bodyStyle = copyStyles.getStyle("body.message");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-family", lang.getFontFamily());
				bodyStyle.addOrModifyDeclaration("text-align", textAlign);
				adjustFontSize(bodyStyle, relativeSize);
			}
			
			Style btnStyle = copyStyles.getStyle("button.message-button");
			if (btnStyle != null) {
				btnStyle.addOrModifyDeclaration("font-family", lang.getFontFamily());
				adjustFontSize(btnStyle, relativeSize);
			}
		}

		addLine("html, body { height: 100%; }");
		addLine("div.message-header { height: 20px; }");

		// Floating left in RTL mirrors the right float of LTR, so the buttons sit at the end of
		// the reading direction either way.
		if (isRtl)
			addLine("div.message-buttons { float: left; }");
		else
			addLine("div.message-buttons { float: right; }");
		
		addLine("div.message-progress { padding-left: 20px; padding-right: 20px; padding-top: 20px; padding-bottom: 20px;}");
		
		for (Style style : copyStyles) {
			if (!style.isStylesSectionHeading() && !style.isUserInterfaceStyle()) {
				// This is a substring test, so names such as "body.message" and "div.message-text"
				// both qualify.
				if (style.getName().contains("message")) {
					String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
					addLine(cssRule);
				}
			}
		}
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
	
	private void writeJavaScriptAtEndOfHtml(ProgressBarType progressType) {
		addLine("function onClickButton(e) {");
		addLine("    var target = e.target;");
		// Walks up to the nearest ancestor with a non-empty id, so a click on the caption inside a
		// button still resolves to that button.
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    window.location.href = 'button-' + target.id;");
		addLine("}");
		addLine("");
		addLine("function onClickCheckbox(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		// Takes the first run of digits, so a click that stops at "checkbox-image-2" or at
		// "checkbox-2" both yield "2".
		addLine("    var chkIndex = target.id.match(/\\d+/)[0];");
		addLine("");
		addLine("    var checked = isCheckboxChecked(chkIndex);");
		addLine("    changeCheckbox(chkIndex, !checked);");
		addLine("");
		// checked holds the state before the toggle, so a box that was unchecked reports
		// 'checkbox-checked-<n>'.
		addLine("    if (!checked) {");
		addLine("        window.location.href = 'checkbox-checked-' + chkIndex;");
		addLine("    }");
		addLine("    else {");
		addLine("        window.location.href = 'checkbox-unchecked-' + chkIndex;");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("function measureHeight() {");
		addLine("    var elBody   = document.getElementById('message-body');");
		addLine("    var elFooter = document.getElementById('message-footer');");
		addLine("    var height   = elBody.offsetHeight + elFooter.offsetHeight;");
		addLine("    window.location.href = 'measure-height-' + height;");
		addLine("}");
		addLine("");
		addLine("function updateProgress(percent) {");
		addLine("    var el = document.getElementById('progress');");
		addLine("    el.src = 'progress_' + padWithZeros(percent, 3) + '.png';");
		addLine("}");
		addLine("");

		// The indeterminate helpers refer to indProgress, maxIndProgress and timerId, which are
		// declared only in the matching block at the end of the script.
		if (progressType == ProgressBarType.INDETERMINATE) {
			addLine("function updateIndeterminateProgress() {");
			addLine("    var el = document.getElementById('progress');");
			addLine("    el.src = 'progress_i' + padWithZeros(indProgress, 3) + '.png';");
			// Frames advance by 5 and wrap after 165. That cycles i000, i005 … i165, which is 34
			// frames, and one frame is drawn every 100 ms.
			addLine("    indProgress += 5;");
			addLine("    if (indProgress > maxIndProgress) {");
			addLine("        indProgress = 0;");
			addLine("    }");
			addLine("}");
			addLine("");
			addLine("function stopIndeterminateProgress() {");
			addLine("    clearInterval(timerId);");
			addLine("}");
			addLine("");
		}

		// The length argument is not read; padding is fixed at three digits, so 7 becomes "007",
		// 42 becomes "042" and 100 stays "100".
		addLine("function padWithZeros(value, length) {");
		addLine("    var result = '';");
		addLine("    if (value < 10) {");
		addLine("        result = '00' + value;");
		addLine("    }");
		addLine("    else if (value < 100) {");
		addLine("        result = '0' + value;");
		addLine("    }");
		addLine("    else {");
		addLine("        result = '' + value;");
		addLine("    }");
		addLine("    return result;");
		addLine("}");
		addLine("");
		addLine("function isCheckboxChecked(index) {");
		addLine("    var el = document.getElementById('checkbox-image-' + index);");
		// A box counts as checked when its class lacks "unchecked", which holds for the class
		// "checked".
		addLine("    return (el.className.indexOf('unchecked') < 0);");
		addLine("}");
		addLine("");
		addLine("function changeCheckbox(index, value) {");
		addLine("    var el = document.getElementById('checkbox-image-' + index);");
		addLine("    if (value) {");
		addLine("        el.className = 'checked';");
		// The filenames are resolved in Java when the page is written, so they follow the theme in
		// effect at that moment.
		addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.className = 'unchecked';");
		addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		
		addLine("els = document.getElementsByTagName('button');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// The class must match exactly, so this binds only buttons created by addButton.
		addLine("    if (els[i].className === 'message-button') {");
		addLine("        els[i].addEventListener('click', onClickButton, false);");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// Only the outer checkbox div carries exactly this class, so each checkbox row gets one
		// listener.
		addLine("    if (els[i].className === 'message-checkbox') {");
		addLine("        els[i].addEventListener('click', onClickCheckbox, false);");
		addLine("    }");
		addLine("}");
		addLine("");

		if (progressType == ProgressBarType.INDETERMINATE) {
			addLine("var indProgress = 0;");
			addLine("var maxIndProgress = 165;");
			addLine("var timerId;");
			addLine("");
			// The timer starts once the page has loaded, and stopIndeterminateProgress clears it
			// through timerId.
			addLine("window.addEventListener('load', function() {");
			addLine("    timerId = setInterval(updateIndeterminateProgress, 100);");
			addLine("})");
		}
	}

}
