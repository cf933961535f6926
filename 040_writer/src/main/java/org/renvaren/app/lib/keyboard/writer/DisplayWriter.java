/*
 * Builds whole HTML pages for a keyboard app as strings: an about box, a home screen, a keyboard
 * setup screen and a keyboard chooser. Each public page method runs the same head sequence:
 * charset and zoom meta tags, CSS rules from the app config's styles, and a script that defines
 * onButtonPressed. It then writes a body and returns getHtml() from the BaseWriter lines added
 * along the way. Buttons and chooser items report a press by navigating window.location.href to a
 * short id such as 'setup-keyboard' or 'I-2'. Text shown on the pages is looked up by string id,
 * with %app-name% replaced by the app's name.
 */
package org.renvaren.app.lib.keyboard.writer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class DisplayWriter extends BaseWriter {
	private final KeyboardAppDefinition mApp;
	private String mStylesheetFilename;

	public DisplayWriter(KeyboardAppDefinition app, ExportType exportType) {
		super(exportType);
		mApp = app;
	}

	public String getStylesheetFilename() { return mStylesheetFilename; }
	public void setStylesheetFilename(String filename) { mStylesheetFilename = filename; }

	/**
	 * Markdown links get the "about-" prefix, and image names are rewritten to illustration paths
	 * before the text is split into lines. Each non-blank line becomes its own div, and each blank
	 * line becomes a half-height spacer.
	 */
	public String getHtmlForAboutBox(String aboutText) {
		String about = processMarkdownLinks(aboutText, "about-");
		about = processImagesInText(about);

		// The optional carriage returns let CRLF and LF text split alike, e.g. "a\r\n\r\nb" gives
		// "a", "" and "b"; split drops trailing empty strings, so trailing blank lines produce no
		// spacers.
		String[] lines = about.split("[\r]*\n");

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCss();
		endStyle();
		addJavaScriptForButtonPress();
		endHead();

		startBody("about");

		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				// The non-breaking space gives the spacer a line box; an empty div would collapse
				// to zero height, and the paragraph gap would vanish.
				addLine("<div style='line-height:50%'>" + mNbsp + "</div>");
			} else {
				addLine(div("", line));
			}
		}

		endBody();
		endHtml();

		return getHtml();
	}

	public String getHtmlForHomePage() {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCss();
		endStyle();
		addJavaScriptForButtonPress();
		endHead();

		startBody("home");

		// These landscape-only rules place the illustration block beside the text at 30% width; in
		// portrait the blocks stack in document order.
		addLine("<style>");
		addLine("@media (orientation: landscape) {");
		addLine("    .home-content {");
		addLine("        display: flex;");
		addLine("        flex-direction: row;");
		addLine("        align-items: center;");
		addLine("    }");
		addLine("");
		addLine("    .home-image-block {");
		addLine("        margin-right: 20px; /* Add spacing between the image and content */");
		addLine("        width: 30%;");
		addLine("    }");
		addLine("    .home-image-block img.home-image {");
		addLine("        height: auto;");
		addLine("        margin-left: 10px;");
		addLine("        margin-right: 10px;");
		addLine("        width: 100%;");
		addLine("    }");
		addLine("}");
		addLine("</style>");

		addLine("<div class=\"home-content\">");
		// The image appears only when the "home-screen-image" feature is set, and it is loaded
		// from the illustrations folder by a relative path.
		String imgFilename = mApp.getAppConfig().getFeatures().getValue("home-screen-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			addLine("<div class=\"home-image-block\"><img class=\"home-image\" " +
					"src=\"illustrations/" + imgFilename + "\" /></div>");
		}

		addLine("<div class=\"home-text\">");
		addLine(div("home-title", getDisplayString("Keyboard_Home_Title")));
		addLine(div("home-introduction", getDisplayString("Keyboard_Home_Introduction")));

		// Button captions come straight from getString, so unlike getDisplayString text they get
		// no %app-name% substitution.
		String btnCaption = this.getString("Keyboard_Home_Set_Up_Keyboard_Button");
		addLine("<div class=\"button-block-center\">");
		addLine("  <button id=\"setup-keyboard-button\" onclick=\"onButtonPressed('setup-keyboard')\">" +
				btnCaption + "</button>");
		addLine("</div>");

		addLine(div("home-conclusion", getDisplayString("Keyboard_Home_Conclusion")));

		addLine("</div>");

		addLine("</div>");

		endBody();
		endHtml();

		return getHtml();
	}

	public String getHtmlForKeyboardSetupPage(boolean isKeyboardChosen, boolean isKeyboardEnabled, boolean isKeyboardCurrent) {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCss();
		endStyle();
		addJavaScriptForButtonPress();
		endHead();

		startBody("setup");

		addLine(div("setup-introduction", getDisplayString("Keyboard_Setup_Introduction")));

		// The step numbers shift with the keyboard count. With one keyboard the choose step is
		// left out, so enable is step 1 and change is step 2. With three keyboards, choose is 1,
		// enable is 2 and change is 3. Each boolean decides whether its step shows the done tick.
		int stepIndex = 1; // step #1
		int numKeyboards = mApp.getConfig().getKeyboards().size();
		if (numKeyboards > 1) {
			addStepTitle(stepIndex, isKeyboardChosen);
			addLine(div("setup-step-info", getDisplayString("Keyboard_Setup_Choose_Info")));

			String btnCaption = this.getString("Keyboard_Setup_Choose_Keyboards_Button");
			addLine("<div class=\"button-block-center\">");
			addLine("  <button id=\"choose-keyboards-button\" onclick=\"onButtonPressed('choose-keyboards')\">" +
					btnCaption + "</button>");
			addLine("</div>");

			stepIndex++; // step #2
		}

		addStepTitle(stepIndex, isKeyboardEnabled);
		// Passing true wraps the app name in bold, so it stands out in the enable and change
		// instructions.
		addLine(div("setup-step-info", getDisplayString("Keyboard_Setup_Enable_Info", true)));

		String btnCaption = this.getString("Keyboard_Setup_Enable_Keyboard_Button");
		addLine("<div class=\"button-block-center\">");
		addLine("  <button id=\"enable-keyboard-button\" onclick=\"onButtonPressed('enable-keyboard')\">" +
				btnCaption + "</button>");
		addLine("</div>");

		addLine(div("setup-step-note", getDisplayString("Keyboard_Setup_Enable_Note")));

		stepIndex++;

		addStepTitle(stepIndex, isKeyboardCurrent);
		addLine(div("setup-step-info", getDisplayString("Keyboard_Setup_Change_Info", true)));

		btnCaption = this.getString("Keyboard_Setup_Change_Keyboard_Button");
		addLine("<div class=\"button-block-center\">");
		addLine("  <button id=\"change-keyboard-button\" onclick=\"onButtonPressed('change-keyboard')\">" +
				btnCaption + "</button>");
		addLine("</div>");

		addLine(div("setup-conclusion", getDisplayString("Keyboard_Setup_Conclusion")));
	
		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * A tick image appears only when done is true, because getStepCompletedImageFilename returns
	 * an empty string otherwise. The image id is "S-" plus the step number, and the title text is
	 * looked up as Keyboard_Setup_Step_n.
	 */
	private void addStepTitle(int stepIndex, boolean done) {
		addLine(startDiv(getStepTitleStyle(stepIndex)));
		String imgFilename = getStepCompletedImageFilename(done);
		if (StringUtils.isNotBlank(imgFilename)) {
			boolean isRtl = false; // TODO: handle RTL
			addLine(startDiv(isRtl ? "chooser-checkbox-left" : "chooser-checkbox-right"));
			String img = "<img id=\"S-" + stepIndex + "\" src=\"" + imgFilename + "\" />";
			addLine("<span>" + img + "</span>");
			addLine(endDiv());
		}
		addLine(div("title", getStepTitle(stepIndex)));
		addLine(endDiv());
	}

	/**
	 * Every step after the first gets an extra padding class; for example, step 2 yields
	 * "setup-step-title setup-step-title-padding".
	 */
	private String getStepTitleStyle(int stepIndex) {
		String style = "setup-step-title";
		if (stepIndex > 1) {
			style += " setup-step-title-padding";
		}
		return style;
	}

	/**
	 * Each keyboard, in config order, gets a div with id "I-n" and a checkbox image with id "C-n",
	 * where n counts from 0. The ids link the clicked item to the navigation target and to
	 * changeCheckbox.
	 */
	public String getHtmlForKeyboardChooserPage() {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCss();
		endStyle();
		addJavaScriptForButtonPress();
		endHead();

		startBody("chooser");

		addLine(div("chooser-introduction", getDisplayString("Keyboard_Chooser_Introduction")));

		Keyboards keyboards = mApp.getConfig().getKeyboards();
		int index = 0;
		boolean isRtl = false; // TODO: handle RTL
		// standard checkbox icons
		for (Keyboard keyboard : keyboards) {
			addLine(startDiv("chooser-item", "I-" + index));
			addLine(startDiv(isRtl ? "chooser-checkbox-left" : "chooser-checkbox-right"));
			String imgFilename = getCheckboxImageFilename(keyboard.isEnabled());
			String img = "<img id=\"C-" + index + "\" src=\"" + imgFilename + "\" />";
			addLine("<span>" + img + "</span>");
			addLine(endDiv());
			String name = keyboard.getKeyboardName();
			addLine(div("chooser-keyboard", name));
			addLine(endDiv());
			index++;
		}

		// add final dynamic javascript
		addLine("<script>");
		// The script is written after the items because it looks up the div elements when it runs;
		// placed before them, it would find none and attach no click handlers.
		writeJavaScriptAtEndOfKeyboardChooserScreen();
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	private String getStepTitle(int stepIndex) {
		String id = "Keyboard_Setup_Step_" + stepIndex;
		return this.getString(id);
	}

	private String getDisplayString(String id) {
		return getDisplayString(id, false);
	}

	private String getDisplayString(String id, boolean bold) {
		return processVariables(this.getString(id), bold);
	}

	/**
	 * String.replace substitutes every occurrence of %app-name%; text without the token comes back
	 * unchanged.
	 */
	private String processVariables(String input, boolean bold) {
		String result;
		if (bold) {
			result = input.replace("%app-name%", "<b>" + mApp.getAppName() + "</b>");
		} else {
			result = input.replace("%app-name%", mApp.getAppName());
		}
		return result;
	}

	/**
	 * Each Style is rendered as a single-line CSS rule against the current color theme's color
	 * definitions, and the same StringBuilder is passed to every call.
	 */
	private void writeCss() {
		AppConfig config = mApp.getAppConfig();

		StringBuilder sb = new StringBuilder();
		for (Style style : config.getStyles()) {
			String cssRule = style.getCssRule(config.getColorDefs(), config.getCurrentColorTheme(),
					CssRuleStyle.SINGLE_LINE, sb);
			this.addLine(cssRule);
		}
	}

	private void addJavaScriptForButtonPress() {
		addLine("<script>");
		addLine("function onButtonPressed(id) {");
        addLine("    window.location.href = id;");
        addLine("}");
		addLine("</script>");
	}

	/**
	 * onClickItem climbs from the clicked node to the first element with a non-empty id, then
	 * drops its two-character prefix. Clicking the checkbox image "C-3" yields "3" and navigates
	 * to 'I-3', the same as clicking the item itself; the span and the inner divs have no id, so
	 * they are skipped. changeCheckbox lets the host swap a checkbox icon without reloading the
	 * page.
	 */
	private void writeJavaScriptAtEndOfKeyboardChooserScreen() {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    index = target.id.substring(2);");
		addLine("    window.location.href = 'I-' + index;");
		addLine("}");
		addLine("");
		addLine("function changeCheckbox(index, value) {");
		addLine("    var el = document.getElementById('C-' + index)");
		addLine("    if (value) {");
		// The icon names are fixed when the page is built, so they match the theme that was
		// current at that time.
		addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// The indexOf test matches any div whose class string contains 'chooser-item', even when
		// other classes are listed with it.
		addLine("    if (els[i].className.indexOf('chooser-item') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
		addLine("");
	}

	/**
	 * Dark themes get white icons and light themes get black ones, keeping the checkbox visible
	 * against the background.
	 */
	private String getCheckboxImageFilename(boolean checked) {
		String result;
		if (mApp.getAppConfig().isDarkColorTheme()) {
			result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
		} else {
			result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
		}
		return result;
	}

	/**
	 * The empty string means "show no tick", and addStepTitle tests for it with isNotBlank.
	 */
	private String getStepCompletedImageFilename(boolean done) {
		String result;
		if (mApp.getAppConfig().isDarkColorTheme()) {
			result = done ? "ic_done_24_white.png" : "";
		} else {
			result = done ? "ic_done_24_black.png" : "";
		}
		return result;
	}

	/**
	 * Each match, such as "other folder/imagefile.png", is replaced by the illustrations folder
	 * plus only the file name, so "pics/cat.png" becomes "<folder>/cat.png".
	 */
	private String processImagesInText(String text) {
		// handle image filenames and url of the form "other folder/imagefile.ext"
		Pattern pattern = Pattern.compile("(\\w[\\w\\s-/]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG)");
		StringBuffer sb = new StringBuffer(text.length());
		Matcher m = pattern.matcher(text);

		while (m.find()) {
			String imgFilename = m.group(0);
			String filenameToUse = getIllustrationFilename(StringUtils.filenameWithoutPath(imgFilename));
			String replace = StringUtils.isNotBlank(filenameToUse) ? filenameToUse : "";
			// quoteReplacement stops a $ or backslash in the path from being read as a group
			// reference by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		// appendTail copies the text after the last match, so text with no image names comes back
		// unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Joins the folder name supplied by BaseWriter and the bare file name with a single slash.
	 */
	private String getIllustrationFilename(String imageFilename) {
		return getIllustrationsFolderName() + "/" + imageFilename;
	}
}
