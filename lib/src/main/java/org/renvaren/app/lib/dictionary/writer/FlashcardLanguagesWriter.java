package org.renvaren.app.lib.dictionary.writer;

import java.util.List;

import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/** Renders an HTML page for choosing languages, either several (checkboxes)
    or a single one (radio buttons).

    OK is disabled until at least one language is checked. The chosen codes are
    passed back either by navigating to an action URL or, when embedded, by
    posting a message to the parent window.

    The page is rendered in the current interface language. */
public class FlashcardLanguagesWriter extends BaseWriter {
    // Actions navigated to when not embedded.
    public static final String ACTION_OK = "flashcard-languages-ok";
    public static final String ACTION_CANCEL = "flashcard-languages-cancel";

    // The comma-separated codes of the selected languages carried by the OK action.
    public static final String PARAM_CODES = "codes";

    // HTML style of various elements, to get CSS applied in the list
    private static final String BODY_STYLE = "body.settings-list";
    private static final String TITLE_STYLE = "div.settings-list-title";
    private static final String ENTRY_STYLE = "div.settings-list-entry-name";

    // Messages posted to the parent window when the chooser is embedded
    // (see setEmbedded).
    public static final String MESSAGE_OK     = "languages-ok:";     // + comma-separated codes
    public static final String MESSAGE_CANCEL = "languages-cancel";
    /**
     * The height of the .dialog element follows as a plain number, for example
     * "languages-height:412".
     */
    public static final String MESSAGE_HEIGHT = "languages-height:"; // + dialog height, px

    private final Lexicon mLexicon;
    private boolean mEmbedded = false;

    public FlashcardLanguagesWriter(Lexicon lexicon) {
        super(ExportType.APP);
        mLexicon = lexicon;
    }

    /** Render for use inside a parent page: OK/cancel post messages to the
        parent window instead of navigating this page, and the dialog reports
        its height to the parent. */
    public void setEmbedded(boolean embedded) {
        mEmbedded = embedded;
    }

    /** Build the full page as HTML, allowing several languages to be checked.

        @param languages    the selectable languages, in order
        @param selected     writing system codes to start ticked
        @return the page */
    public String getHtmlForLanguageChooser(List<WritingSystem> languages, List<String> selected) {
        return getHtmlForLanguageChooser(languages, selected, false);
    }

    /** Build the page.

        @param languages    the selectable languages, in order
        @param selected     writing system codes to start ticked
        @param singleChoice true for radio buttons, false for checkboxes
        @return the page */
    public String getHtmlForLanguageChooser(List<WritingSystem> languages, List<String> selected, boolean singleChoice) {
        WritingSystem interfaceLang = getConfig().getCurrentInterfaceLanguage();
        String interfaceCode = (interfaceLang != null) ? interfaceLang.getCode() : "";
        // When no interface language is set, the code is empty and the page is laid out left to
        // right.
        boolean rtlUi = (interfaceLang != null && interfaceLang.getTextDirection().isRTL());

        startHtml();
        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeFontsToCss(getConfig().getFonts(), getFontDir(), getHtmlStringBuilder());
        writeCss(interfaceLang);
        endStyle();
        endHead();
        // The "single" class on the body gives the selection boxes round corners, so they look
        // like radio buttons.
        addLine("<body dir=\"" + (rtlUi ? "rtl" : "ltr") + "\"" + (singleChoice ? " class=\"single\"" : "") + ">");
        addLine("<div class=\"dialog\">");
        if (singleChoice) {
            addLine("<h1 class=\"title\">" + escape(getString("Games_Language")) + "</h1>");
            addLine("<p class=\"intro\">" + escape(getString("Games_Language_Intro")) + "</p>");
        } else {
            addLine("<h1 class=\"title\">" + escape(getString("Flashcards_Languages")) + "</h1>");
            addLine("<p class=\"intro\">" + escape(getString("Flashcards_Languages_Intro")) + "</p>");
        }

        addLine("<div class=\"languages\" role=\"" + (singleChoice ? "radiogroup" : "group") + "\">");
        for (WritingSystem ws : languages) {
            // A language is ticked at the start only if its code exactly matches one of the
            // selected codes.
            writeLanguage(ws, interfaceCode, selected.contains(ws.getCode()), singleChoice);
        }
        addLine("</div>");

        addLine("<div class=\"actions\">");
        addLine("<button type=\"button\" class=\"action\" onclick=\"cancel()\">" + escape(getString("Button_Cancel")) + "</button>");
        addLine("<button type=\"button\" id=\"ok\" class=\"action primary\" onclick=\"ok()\">" + escape(getString("Button_OK")) + "</button>");
        addLine("</div>");
        addLine("</div>");
        writeJavaScript();
        endBody();
        endHtml();
        return getHtml();
    }

    private void writeLanguage(WritingSystem ws, String interfaceCode, boolean checked, boolean singleChoice) {
        String code = escapeAttribute(ws.getCode());
        String name = ws.getNameToDisplay(interfaceCode);
        if (StringUtils.isBlank(name)) {
            // If the language has no display name in the interface language, its code is shown
            // instead, so every row has a visible label.
            name = ws.getCode();
        }
        String dir = ws.getTextDirection().isRTL() ? "rtl" : "ltr";

        // Show the language name in the language's own font, if one is configured.
        String font = getFontFamily(ws);
        String fontStyle = StringUtils.isNotBlank(font)
                ? " style=\"font-family: " + escapeAttribute(font) + ", sans-serif;\""
                : "";

        addLine("<label class=\"language\">");
        // This string closes the type value and opens a name attribute. All radio inputs then
        // share the name "language", so only one can be checked at a time.
        String type = singleChoice ? "radio\" name=\"language" : "checkbox";
        addLine("<input type=\"" + type + "\" value=\"" + code + "\"" + (checked ? " checked" : "") + " onchange=\"update()\">");
        // The box is only decoration and is hidden from screen readers. The real input is
        // invisible but still handles checking and focus.
        addLine("<span class=\"box\" aria-hidden=\"true\"><svg viewBox=\"0 0 24 24\"><path d=\"M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z\"/></svg></span>");
        addLine("<span class=\"name\" dir=\"" + dir + "\"" + fontStyle + ">" + escape(name) + "</span>");
        addLine("</label>");
    }

    /** The font family from the language's list-item-subtitle style, quoted if
        it contains a space, or "" if none is set or it is "system". */
    private String getFontFamily(WritingSystem ws) {
        Style style = getConfig().getStyles().getStyle("ui.list-item-subtitle-" + ws.getCode());
        String family = (style != null) ? style.getPropertyValue("font-family") : "";
        if (StringUtils.isBlank(family) || family.equalsIgnoreCase("system")) {
            return "";
        }
        // A family name with a space is put in single quotes so that CSS reads it as one name. For
        // example, Noto Sans becomes 'Noto Sans'. The result is also placed inside a double-quoted
        // style attribute, which is why single quotes are used.
        return family.contains(" ") ? ("'" + family + "'") : family;
    }

    private void writeJavaScript() {
        addLine("<script type=\"text/javascript\">");
        addLine("function getCodes() {");
        addLine("  var codes = [];");
        addLine("  var boxes = document.querySelectorAll('.language input');");
        addLine("  for (var i = 0; i < boxes.length; i++) {");
        addLine("    if (boxes[i].checked) { codes.push(boxes[i].value); }");
        addLine("  }");
        addLine("  return codes;");
        addLine("}");
        addLine("function update() {");
        // OK is disabled whenever nothing is checked. The script calls update() once at load, so a
        // page that starts with no ticks also starts with OK disabled.
        addLine("  document.getElementById('ok').disabled = (getCodes().length === 0);");
        addLine("}");
        addLine("function ok() {");
        addLine("  var codes = getCodes();");
        // This check repeats the disabled state, so an OK that fires with no selection does
        // nothing.
        addLine("  if (codes.length > 0) {");
        if (mEmbedded) {
            // Posting to any origin ("*") lets the parent receive the message whatever page embeds
            // this one.
            addLine("    parent.postMessage('" + MESSAGE_OK + "' + codes.join(','), '*');");
        } else {
            addLine("    window.location.href = '" + ACTION_OK + "?" + PARAM_CODES + "=' + encodeURIComponent(codes.join(','));");
        }
        addLine("  }");
        addLine("}");
        if (mEmbedded) {
            addLine("function cancel() { parent.postMessage('" + MESSAGE_CANCEL + "', '*'); }");
        } else {
            addLine("function cancel() { window.location.href = '" + ACTION_CANCEL + "'; }");
        }
        // update() runs at load so the OK button's state matches the boxes that start ticked.
        addLine("update();");
        if (mEmbedded) {
            // The height is sent after the script has run, so the parent can size its frame to the
            // dialog. The embedded CSS drops min-height, so the value is the dialog's natural
            // height rather than the frame height.
            addLine("parent.postMessage('" + MESSAGE_HEIGHT + "' + document.querySelector('.dialog').offsetHeight, '*');");
        }
        addLine("</script>");
    }

    /** Pick up configured colors where present, falling back on the viewer
        background and default text colors. */
    private void writeCss(WritingSystem interfaceLang) {
        String background = getColor(BODY_STYLE, "background-color", getConfig().getViewerBackgroundColor());
        String foreground = getColor(ENTRY_STYLE, "color", getConfig().getDefaultTextColor());
        // Each color falls back to the one before it. The title falls back to the text color, and
        // the accent also falls back to the text color when the action bar style has no
        // background.
        String titleColor = getColor(TITLE_STYLE, "color", foreground);
        String accent = getColor("ui.bar.action", "background-color", foreground);
        String onAccent = getColor("ui.bar.action", "color", "#FFFFFF");
        // Page text uses the interface language's font unless it uses the system font.
        String interfaceFont = "sans-serif";
        if (interfaceLang != null && !interfaceLang.usesSystemFont()) {
            String family = interfaceLang.getFontFamily();
            // The same quoting is used as for language names, with sans-serif added as a fallback
            // for characters the font lacks.
            interfaceFont = (family.contains(" ") ? ("'" + family + "'") : family) + ", sans-serif";
        }

        addLine("* { box-sizing: border-box; -webkit-tap-highlight-color: transparent; }");
        addLine("html, body { margin: 0; padding: 0; }");
        addLine("body { color: " + foreground + "; background: " + background + "; font-family: "
                + interfaceFont + "; font-size: 16px; }");
        addLine(".dialog { display: flex; flex-direction: column; min-height: 100vh; padding: 18px 16px 6px; }");
        addLine(".title { margin: 0 0 6px; color: " + titleColor + "; font-size: 1.3em; font-weight: bold; }");
        addLine(".intro { margin: 0 0 14px; line-height: 1.4; opacity: .75; }");
        addLine(".languages { display: flex; flex-direction: column; gap: 8px; }");
        addLine(".language { position: relative; display: flex; align-items: center; gap: 14px; min-height: 52px; "
                + "padding: 10px 14px; border: 1px solid rgba(128,128,128,.30); border-radius: 10px; "
                + "cursor: pointer; transition: background-color .15s, border-color .15s; }");
        // The input is hidden at zero size but left in the page, so label clicks and keyboard
        // focus still reach it.
        addLine(".language input { position: absolute; opacity: 0; width: 0; height: 0; }");
		// The unchecked box border is a blend of the background and foreground colors
		String boxColor = ColorUtils.blendColors(background, foreground, 0.6);
		if (StringUtils.isBlank(boxColor))
			boxColor = foreground;
        addLine(".box { flex: 0 0 auto; display: flex; align-items: center; justify-content: center; "
                + "width: 24px; height: 24px; border: 2px solid " + boxColor + "; border-radius: 6px; "
                + "transition: background-color .15s, border-color .15s; }");
        addLine(".box svg { width: 18px; height: 18px; fill: " + onAccent + "; visibility: hidden; }");
        addLine(".name { flex: 1; min-width: 0; font-size: 1.15em; overflow-wrap: anywhere; }");
        // The :has() selector highlights the whole row when its input is checked. Browsers without
        // :has() support still color the box itself.
        addLine(".language:has(input:checked) { border-color: " + accent + "; background: rgba(128,128,128,.10); }");
        addLine(".language input:checked + .box { background: " + accent + "; border-color: " + accent + "; }");
        addLine(".single .box { border-radius: 50%; }");
        addLine(".language input:checked + .box svg { visibility: visible; }");
        addLine(".language input:focus-visible + .box { outline: 2px solid " + accent + "; outline-offset: 2px; }");
        addLine(".actions { display: flex; justify-content: flex-end; gap: 10px; margin-top: auto; padding-top: 28px; }");
        addLine(".action { min-width: 88px; min-height: 42px; padding: 9px 16px; border: 0; "
                + "border-radius: 7px; color: inherit; background: rgba(128,128,128,.14); font: inherit; cursor: pointer; }");
        addLine(".action.primary { color: " + onAccent + "; background: " + accent + "; font-weight: bold; }");
        addLine(".action:disabled { opacity: .4; cursor: default; }");
        if (mEmbedded) {
            // Without this, the 100vh minimum would fill the frame, and the reported height would
            // match the frame instead of the content.
            addLine(".dialog { min-height: 0; }");
        }
    }

    private String getColor(String styleName, String property, String dflt) {
        String value = getConfig().getStylePropertyColorValue(styleName, property);
        return StringUtils.isNotBlank(value) ? value : dflt;
    }

    private Config getConfig() {
        return mLexicon.getConfig();
    }

    private String escape(String value) {
        // Blank values become empty text, so a missing string resource never prints as literal
        // text.
        return StringUtils.encodeForXml(StringUtils.isNotBlank(value) ? value : "");
    }

    // For text placed inside attribute quotes: escapes it and replaces line breaks with spaces.
    private String escapeAttribute(String value) {
        // Line breaks are replaced with spaces after escaping.
        return escape(value).replace("\n", " ").replace("\r", " ");
    }
}
