/*
 * Builds the keyboard app's HTML pages as strings: an about box, the home page, the keyboard setup
 * page and the keyboard chooser. Each public getHtmlFor method emits lines through BaseWriter in
 * the same order: the html start, then a head with UTF-8 and zoom meta tags, inline CSS from the
 * app's styles and a button script, then a body tagged with the page name, and finally getHtml.
 * Text comes from string ids, with %app-name% substituted. Buttons and chooser items react to a
 * click by setting window.location.href to a bare id such as 'enable-keyboard' or 'I-2'.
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

import static org.renvaren.app.lib.keyboard.config.KeyboardStringId.*;

public class DisplayWriter extends BaseWriter
{
    /**
     * Source of the keyboards list, styles, color theme, feature values and app name used by every
     * page.
     */
    private final KeyboardAppDefinition mApp;
    private String mStylesheetFilename;

    public DisplayWriter(KeyboardAppDefinition app, ExportType exportType)
    {
        super(exportType);
        mApp = app;
    }

    public String getStylesheetFilename()
    {
        return mStylesheetFilename;
    }

    public void setStylesheetFilename(String value)
    {
        mStylesheetFilename = value;
    }

    public String getHtmlForAboutBox(String text)
    {
        String html;
        // Link handling comes before image replacement, so image names are rewritten in the text
        // produced by the link step.
        text = processMarkdownLinks(text, "about-");
        text = processImagesInText(text);

        // Splits on a newline preceded by any number of carriage returns, so LF and CRLF text both
        // work. For example, "a\r\n\r\nb" gives "a", "" and "b"; trailing empty lines are dropped
        // by String.split.
        String[] lines = text.split("[\r]*\n");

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
        for (String line : lines)
        {
            // A blank line becomes a half-height spacer; the non-breaking space gives the div
            // content so that it keeps a height.
            if (StringUtils.isBlank(line))
            {
                addLine("<div style='line-height:50%'>" + mNbsp + "</div>");
            }
            else
            {
                addLine(div("", line));
            }
        }
        endBody();

        endHtml();

        html = getHtml();

        return html;
    }

    public String getHtmlForHomePage()
    {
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

        // Optional home screen image
        String imgFilename = mApp.getAppConfig().getFeatures().getValue("home-screen-image");
        if (StringUtils.isNotBlank(imgFilename))
        {
            addLine("<div class=\"home-image-block\"><img class=\"home-image\" src=\"illustrations/" + imgFilename + "\" /></div>");
        }

        addLine(div("home-title", getDisplayString(KEYBOARD_HOME_TITLE)));

        addLine(div("home-introduction", getDisplayString(KEYBOARD_HOME_INTRODUCTION)));

        // Captions use getString, not getDisplayString, so %app-name% is not replaced in button
        // text.
        String btnCaption = getString(KEYBOARD_HOME_SET_UP_KEYBOARD_BUTTON);
        addLine("<div class=\"button-block-center\">");
        addLine("  <button id=\"setup-keyboard-button\" onclick=\"onButtonPressed('setup-keyboard')\">" + btnCaption + "</button>");
        addLine("</div>");

        addLine(div("home-conclusion", getDisplayString(KEYBOARD_HOME_CONCLUSION)));

        endBody();

        endHtml();

        return getHtml();
    }

    /**
     * Each flag decides whether a checkmark is drawn next to the matching step title.
     */
    public String getHtmlForKeyboardSetupPage(boolean isKeyboardChosen, boolean isKeyboardEnabled, boolean isKeyboardCurrent)
    {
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

        addLine(div("setup-introduction", getDisplayString(KEYBOARD_SETUP_INTRODUCTION)));

        // Step numbers depend on the keyboard count. With more than one keyboard, choose is step
        // 1, enable is step 2 and change is step 3. With exactly one keyboard the choose step is
        // skipped, enable becomes step 1 and change step 2, and their titles come from the step 1
        // and step 2 ids.
        int stepIndex = 1;
        int numKeyboards = mApp.getConfig().getKeyboards().size();
        if (numKeyboards > 1)
        {
            addStepTitle(stepIndex, isKeyboardChosen);
            addLine(div("setup-step-info", getDisplayString(KEYBOARD_SETUP_CHOOSE_INFO)));
            String btnCaption = getString(KEYBOARD_SETUP_CHOOSE_KEYBOARDS_BUTTON);
            addLine("<div class=\"button-block-center\">");
            addLine("  <button id=\"choose-keyboards-button\" onclick=\"onButtonPressed('choose-keyboards')\">" + btnCaption + "</button>");
            addLine("</div>");
            stepIndex++;
        }

        addStepTitle(stepIndex, isKeyboardEnabled);
        // Passing true puts the app name in bold in the enable instructions.
        addLine(div("setup-step-info", getDisplayString(KEYBOARD_SETUP_ENABLE_INFO, true)));
        String btnCaption = getString(KEYBOARD_SETUP_ENABLE_KEYBOARD_BUTTON);
        addLine("<div class=\"button-block-center\">");
        addLine("  <button id=\"enable-keyboard-button\" onclick=\"onButtonPressed('enable-keyboard')\">" + btnCaption + "</button>");
        addLine("</div>");
        addLine(div("setup-step-note", getDisplayString(KEYBOARD_SETUP_ENABLE_NOTE)));
        stepIndex++;

        addStepTitle(stepIndex, isKeyboardCurrent);
        addLine(div("setup-step-info", getDisplayString(KEYBOARD_SETUP_CHANGE_INFO, true)));
        btnCaption = getString(KEYBOARD_SETUP_CHANGE_KEYBOARD_BUTTON);
        addLine("<div class=\"button-block-center\">");
        addLine("  <button id=\"change-keyboard-button\" onclick=\"onButtonPressed('change-keyboard')\">" + btnCaption + "</button>");
        addLine("</div>");


        addLine(div("setup-conclusion", getDisplayString(KEYBOARD_SETUP_CONCLUSION)));

        endBody();
        endHtml();

        return getHtml();
    }

    private void addStepTitle(int stepIndex, boolean done)
    {
        // The title block is a div whose class adds extra padding for every step after the first.
        addLine(startDiv(getStepTitleStyle(stepIndex)));
        // An empty filename means the step is not done, so no checkmark div is written at all.
        String imgFilename = getStepCompletedImageFilename(done);
        if (StringUtils.isNotBlank(imgFilename))
        {
            // Fixed to false, so the checkmark is always placed with the right-hand class.
            boolean isRtl = false;
            addLine(startDiv(isRtl ? "chooser-checkbox-left" : "chooser-checkbox-right"));
            // The id "S-" plus the step number lets page script find a step's checkmark.
            String img = "<img id=\"S-" + stepIndex + "\" src=\"" + imgFilename + "\" />";
            addLine("<span>" + img + "</span>");
            addLine(endDiv());
        }
        addLine(div("title", getStepTitle(stepIndex)));
        addLine(endDiv());
    }

    private String getStepTitleStyle(int stepIndex)
    {
        String style = "setup-step-title";
        if (stepIndex > 1)
        {
            style += " setup-step-title-padding";
        }
        return style;
    }

    public String getHtmlForKeyboardChooserPage()
    {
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

        addLine(div("chooser-introduction", getDisplayString(KEYBOARD_CHOOSER_INTRODUCTION)));

        Keyboards keyboards = mApp.getConfig().getKeyboards();
        int index = 0;
        boolean isRtl = false;
        for (Keyboard keyboard : keyboards)
        {
            // The "I-" id is what onClickItem reads: it strips the two-character prefix and
            // navigates to 'I-' plus the index.
            addLine(startDiv("chooser-item", "I-" + index));

            addLine(startDiv(isRtl ? "chooser-checkbox-left" : "chooser-checkbox-right"));
            // The box shows the keyboard's current enabled state, with a white or black icon
            // depending on the theme.
            String imgFilename = getCheckboxImageFilename(keyboard.isEnabled());
            // The "C-" id lets changeCheckbox swap this image later without rebuilding the page.
            String img = "<img id=\"C-" + index + "\" src=\"" + imgFilename + "\" />";
            addLine("<span>" + img + "</span>");
            addLine(endDiv());

            String name = keyboard.getKeyboardName();
            addLine(div("chooser-keyboard", name));

            addLine(endDiv());
            index++;
        }

        addLine("<script>");
        // Written at the end of the body, so all chooser-item divs already exist when the listener
        // loop runs.
        writeJavaScriptAtEndOfKeyboardChooserScreen();
        addLine("</script>");

        endBody();

        endHtml();

        return getHtml();
    }

    private String getStepTitle(int stepIndex)
    {
        // Rebuilds the key pattern of KEYBOARD_SETUP_STEP_n; for example, step 2 looks up
        // "Keyboard_Setup_Step_2".
        String id = "Keyboard_Setup_Step_" + stepIndex;
        return getString(id);
    }

    private String getDisplayString(String id)
    {
        return getDisplayString(id, false);
    }

    private String getDisplayString(String id, boolean bold)
    {
        return processVariables(getString(id), bold);
    }

    /**
     * Replaces every %app-name%, wrapped in b tags when bold is true. For example, with the app
     * name "Foo", "Use %app-name% now" becomes "Use <b>Foo</b> now".
     */
    private String processVariables(String input, boolean bold)
    {
        String result;

        if (bold)
        {
            result = input.replace("%app-name%", "<b>" + mApp.getAppName() + "</b>");
        }
        else
        {
            result = input.replace("%app-name%", mApp.getAppName());
        }

        return result;
    }

    private void writeCss()
    {
        AppConfig config = mApp.getAppConfig();

        StringBuilder sb = new StringBuilder();
        for (Style style : config.getStyles())
        {
            // Each style gives one single-line CSS rule resolved against the color definitions and
            // the current theme; the same StringBuilder is passed for every style.
            String cssRule = style.getCssRule(config.getColorDefs(), config.getCurrentColorTheme(), CssRuleStyle.SINGLE_LINE, sb);
            addLine(cssRule);
        }
    }

    private void addJavaScriptForButtonPress()
    {
        addLine("<script>");
        addLine("function onButtonPressed(id) {");
        // Navigates to the bare id, for example 'setup-keyboard'.
        addLine("    window.location.href = id;");
        addLine("}");
        addLine("</script>");
    }

    private void writeJavaScriptAtEndOfKeyboardChooserScreen()
    {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        // Walks up from the clicked node to the first ancestor with a non-empty id. A click on the
        // checkbox image stops at its own "C-3" id, and a click on the name stops at "I-3"; both
        // prefixes are two characters, so the index is "3" either way.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(2);");
        addLine("    window.location.href = 'I-' + index;");
        addLine("}");

        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('C-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
        addLine("    }");
        addLine("}");

        addLine("");
        // Uses a substring match on the class name, so any div whose class contains 'chooser-item'
        // gets the click listener.
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if (els[i].className.indexOf('chooser-item') >= 0) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    private String getCheckboxImageFilename(boolean checked)
    {
        String result;

        // The dark theme uses white icons and the light theme black, so the icons contrast with
        // the background.
        if (mApp.getAppConfig().isDarkColorTheme())
        {
            result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        }
        else
        {
            result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }

        return result;
    }

    private String getStepCompletedImageFilename(boolean done)
    {
        String result;

        if (mApp.getAppConfig().isDarkColorTheme())
        {
            // Returns an empty string, not null, when the step is not done; addStepTitle tests for
            // blank.
            result = done ? "ic_done_24_white.png" : "";
        }
        else
        {
            result = done ? "ic_done_24_black.png" : "";
        }

        return result;
    }

    private String processImagesInText(String text)
    {
        String result;

        // Process a set of image files in the text.
        Pattern pattern = Pattern.compile("(\\w[\\w/-]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG)");

        StringBuffer sb = new StringBuffer(text.length());
        Matcher m = pattern.matcher(text);
        while (m.find())
        {
            String link = m.group(0);
            // Any path in the match is removed, and the bare name is placed under the
            // illustrations folder.
            String filenameToUse = getIllustrationFilename(StringUtils.filenameWithoutPath(link));
            String replace = StringUtils.isNotBlank(filenameToUse) ? filenameToUse : "";
            // quoteReplacement stops a '$' or '\' in the path from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        // Copies the text after the last match, which appendReplacement does not emit.
        m.appendTail(sb);
        result = sb.toString();

        return result;
    }

    private String getIllustrationFilename(String imageFilename)
    {
        return getIllustrationsFolderName() + "/" + imageFilename;
    }
}
