package org.renvaren.app.builder.common.writer.phone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettingType;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.SettingsScreenWriter;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Renders a single-choice list selector as an HTML dialog for the Phone Preview.
 *
 * <p>The dialog reuses the list markup and CSS that the settings screen writer produces for
 * settings lists. The radio button images are embedded as data URIs. Choosing an entry marks it,
 * closes the dialog and passes the choice to appOnListDialogChoice, if that function exists.</p>
 */
public class PhoneListDialogHtml {

    /** Overlay starts this far below the top of the screen. */
    private static final int TOP_OFFSET = 24;
    private static final int WIDTH_PERCENT = 90;
    private static final int HEIGHT_PERCENT = 60;
    /** Height for lists with more than MANY_ENTRIES entries. */
    private static final int HEIGHT_PERCENT_MANY = 75;
    private static final int MANY_ENTRIES = 5;
    /** Inset on each side of the dialog. */
    private static final int DIALOG_INSET = 16;
    /** Margin around the scrollable view. */
    private static final int PAGE_MARGIN = 6;
    /** Margin around the list content inside the scrollable view. */
    private static final int WEBVIEW_BODY_MARGIN = 8;
    /** "Close" button vertical padding. */
    private static final int BUTTON_PADDING_V = 12;
    private static final int BUTTON_PADDING_H = 6;
    private static final int Z_INDEX = 5000;
    /**
     * Delay between marking the choice and closing, so the user sees the new selection before
     * the dialog goes away.
     */
    private static final int CLOSE_DELAY_MS = 100;

    private static final Pattern RADIO_IMAGE_PATTERN = Pattern.compile(
            "src=\"[^\"]*ic_radio_button_(checked|unchecked)_24_(black|white)\\.png\"");

    private final AppDefinition mApp;
    private final AppConfig mConfig;
    private final String mCheckedImage;
    private final String mUncheckedImage;
    private final int mScreenContentHeight;

    public PhoneListDialogHtml(AppDefinition app, String imagesHtmlDir, int screenContentHeight) {
        mApp = app;
        mConfig = app.getAppConfig();
        String color = (mConfig.isDarkColorTheme()) ? "white" : "black";
        // An empty URI is stored if the image file is missing, leaving the radio images with an
        // empty source.
        mCheckedImage = PhoneBottomNavigationHtml.getImageDataUri(
                FileUtils.fileSep(imagesHtmlDir, "ic_radio_button_checked_24_" + color + ".png"));
        mUncheckedImage = PhoneBottomNavigationHtml.getImageDataUri(
                FileUtils.fileSep(imagesHtmlDir, "ic_radio_button_unchecked_24_" + color + ".png"));
        mScreenContentHeight = screenContentHeight;
    }

    /**
     * The scrim/dialog styles plus the list styles taken from a generated list-selector page,
     * so this follows the app's own list styling.
     */
    public String getCss() {
        String background = mConfig.getStylePropertyColorValue("body.settings-list", "background-color");
        if (StringUtils.isBlank(background)) {
            background = "#FFFFFF";
        }
        // The "Close" button uses the dialog button style with the interface font.
        Style buttonStyle = mConfig.getCopyOfStyleWithInterfaceFont("ui.dialog.button");
        String buttonFontCss = PhonePreviewHtml.getFontCss(mConfig, buttonStyle);
        if (!buttonFontCss.contains("font-family")) {
            buttonFontCss = ("font-family: sans-serif; " + buttonFontCss).trim();
        }
        // The dialog is a border-box flex column: the list view scrolls in the space left above
        // the fixed "Close" button.
        StringBuilder sb = new StringBuilder();
        sb.append(".app-list-dialog-scrim { display: none; position: fixed; left: 0; right: 0; "
                + "bottom: 0; top: ").append(TOP_OFFSET).append("px; z-index: ").append(Z_INDEX).append("; "
                + "background: rgba(0,0,0,0.6); align-items: center; justify-content: center; }\n");
        sb.append(".app-list-dialog-scrim.open { display: flex; }\n");
        sb.append(".app-list-dialog { box-sizing: border-box; width: calc(").append(WIDTH_PERCENT)
                .append("% - ").append(2 * DIALOG_INSET).append("px); display: flex; flex-direction: column; "
                + "background: ").append(background).append("; border-radius: 2px; "
                + "box-shadow: 0 8px 24px rgba(0,0,0,0.4); text-align: start; }\n");
        sb.append(".app-list-dialog-view { flex: 1 1 auto; min-height: 0; overflow-y: auto; "
                + "margin: ").append(PAGE_MARGIN).append("px; }\n");
        sb.append(".app-list-dialog-page { margin: ").append(WEBVIEW_BODY_MARGIN).append("px; }\n");
        // Make the whole row the click target.
        sb.append(".app-list-dialog .settings-list-entry { cursor: pointer; }\n");
        sb.append(".app-list-dialog-close { flex: 0 0 auto; text-align: center; cursor: pointer; "
                + "padding: ").append(BUTTON_PADDING_V).append("px ").append(BUTTON_PADDING_H).append("px; ")
                .append(buttonFontCss).append(" color: ")
                .append(PhonePreviewHtml.getColor(mConfig, "body", "color", "#000000")).append("; }\n");
        sb.append(".app-list-dialog-close:active { background: rgba(0,0,0,0.1); }\n");
        sb.append(getListCss());
        return sb.toString();
    }

    /**
     * Returns the dialog's markup -- a scrim wrapping a dialog whose scrollable inner view holds
     * the "settings-list" body and a fixed bottom "Close" button. Tapping the scrim or the
     * "Close" button closes the dialog.
     */
    public String getHtml(String id, String title, String[] entries, String[] values, String value) {
        UserPreferenceSetting setting = new UserPreferenceSetting();
        setting.setType(UserPreferenceSettingType.LIST);
        setting.setTitle(title);
        setting.setEntries(entries);
        setting.setValues(values);
        setting.setDefaultValue(value);
        setting.setValue(value);
        String page = getBodyContent(writeListSelector(setting));
        // Turn the entry and radio ids into data attributes so they don't clash with other ids
        // on the page.
        page = page.replace("id=\"L-", "data-index=\"").replace("id=\"R-", "data-radio=\"");
        // Radio image paths are swapped for data URIs so the dialog does not depend on image files
        // next to the preview page.
        page = replaceRadioImages(page);
        // 60% of the screen content height, 75% for longer lists, less the insets.
        int heightPercent = (entries.length > MANY_ENTRIES) ? HEIGHT_PERCENT_MANY : HEIGHT_PERCENT;
        // With a content height of 600 and more than five entries: 600 * 75 / 100 = 450, less 2 *
        // 16 insets, gives 418 pixels.
        int height = (int)(mScreenContentHeight * heightPercent / 100.0) - 2 * DIALOG_INSET;
        
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"app-list-dialog-scrim\" id=\"").append(id).append("\" ")
                .append("onclick=\"appCloseListDialog('").append(id).append("', event)\">")
                .append("<div class=\"app-list-dialog\" style=\"height: ").append(height).append("px;\" ")
                .append("onclick=\"event.stopPropagation()\">")
                .append("<div class=\"app-list-dialog-view\"><div class=\"app-list-dialog-page settings-list\">")
                .append(page).append("</div></div>")
                .append("<div class=\"app-list-dialog-close\" ")
                .append("onclick=\"appCloseListDialog('").append(id).append("', event)\">")
                .append(StringUtils.encodeForXml(getAppString("Button_Close"))).append("</div>")
                .append("</div></div>\n");
        return sb.toString();
    }

    /**
     * Opens and closes the dialog in JS, and on a choice marks the chosen entry (swapping the
     * radio images), then after a short pause closes the dialog and calls appOnListDialogChoice.
     */
    public String getScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("<script type=\"text/javascript\">\n");
        sb.append("function appOpenListDialog(id) {\n");
        sb.append("  var dialog = document.getElementById(id);\n");
        sb.append("  if (dialog) { dialog.classList.add('open'); }\n");
        sb.append("}\n");
        sb.append("function appCloseListDialog(id, e) {\n");
        // The event is stopped so the click does not reach other handlers on the page after
        // closing.
        sb.append("  if (e) { e.stopPropagation(); }\n");
        sb.append("  var dialog = document.getElementById(id);\n");
        sb.append("  if (dialog) { dialog.classList.remove('open'); }\n");
        sb.append("}\n");
        sb.append("function appMarkListDialogChoice(id, index) {\n");
        // Only radio images inside this dialog are changed, so other dialogs on the page keep
        // their marks.
        sb.append("  var radios = document.querySelectorAll('#' + id + ' img[data-radio]');\n");
        sb.append("  for (var i = 0; i < radios.length; i++) {\n");
        sb.append("    radios[i].src = (radios[i].getAttribute('data-radio') === String(index)) ?\n");
        sb.append("      '").append(mCheckedImage).append("' : '").append(mUncheckedImage).append("';\n");
        sb.append("  }\n");
        sb.append("}\n");
        // Selecting a list item marks it, closes the list, and reports the choice.
        sb.append("document.addEventListener('click', function(e) {\n");
        // Listens in the capture phase and stops the event, so a tap on an entry is handled before
        // the scrim's own click handler would close the dialog without reporting the choice.
        sb.append("  var entry = (e.target && e.target.closest) ? e.target.closest('.app-list-dialog .settings-list-entry') : null;\n");
        sb.append("  if (entry) {\n");
        sb.append("    e.stopPropagation();\n");
        sb.append("    var id = entry.closest('.app-list-dialog-scrim').id;\n");
        // data-index holds the entry's position from the list writer, and that index is what
        // appOnListDialogChoice receives.
        sb.append("    var index = parseInt(entry.getAttribute('data-index'), 10);\n");
        sb.append("    appMarkListDialogChoice(id, index);\n");
        sb.append("    setTimeout(function() {\n");
        sb.append("      appCloseListDialog(id);\n");
        sb.append("      if (typeof appOnListDialogChoice === 'function') { appOnListDialogChoice(id, index); }\n");
        sb.append("    }, ").append(CLOSE_DELAY_MS).append(");\n");
        sb.append("  }\n");
        sb.append("}, true);\n");
        sb.append("</script>\n");
        return sb.toString();
    }

    /**
     * The "settings" styles copied from a generated list-selector page and re-scoped from
     * "body.settings-list" to the dialog.
     */
    private String getListCss() {
        // A dummy one-entry setting is enough to make the writer emit its full style block.
        UserPreferenceSetting setting = new UserPreferenceSetting();
        setting.setType(UserPreferenceSettingType.LIST);
        setting.setTitle("-");
        setting.setEntries(new String[] {"-"});
        setting.setValues(new String[] {"-"});
        setting.setValue("-");
        String html = writeListSelector(setting);
        StringBuilder sb = new StringBuilder();
        int start = html.indexOf("<style");
        int end = html.indexOf("</style>");
        // If the page has no style block the list gets no extra CSS.
        if (start >= 0 && end > start) {
            String css = html.substring(html.indexOf('>', start) + 1, end);
            for (String line : css.split("\n")) {
                String rule = line.trim();
                // Only single-line rules that mention "settings" are kept; at-rules are dropped
                // since a line-by-line copy cannot keep their nested blocks.
                if (rule.contains("settings") && rule.contains("{") && !rule.startsWith("@")) {
                    if (rule.startsWith("body.settings-list")) {
                        // Keep the pseudo-classes/descendants, "body.settings-list" -> ".app-list-dialog-page".
                        sb.append(".app-list-dialog-page").append(rule.substring("body.settings-list".length()));
                    } else if (!rule.startsWith("body")) {
                        sb.append(".app-list-dialog ").append(rule);
                    }
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /** Generates an HTML list-selector page using the app's translation mappings. */
    private String writeListSelector(UserPreferenceSetting setting) {
        // StringManager is a shared singleton; the builder's mappings are saved and restored in
        // finally so the app's language applies only while this page is written, even if writing
        // fails.
        TranslationMappings builderMappings = StringManager.INSTANCE.getMappings();
        try {
            StringManager.INSTANCE.setMappings(mConfig.getTranslationMappings());
            SettingsScreenWriter writer = new SettingsScreenWriter(mApp, mConfig.hasKeyboard());
            return writer.writeListSelector(setting);
        } finally {
            StringManager.INSTANCE.setMappings(builderMappings);
        }
    }

    /** Gets an app translated string, with the builder's mappings restored afterwards. */
    private String getAppString(String id) {
        TranslationMappings builderMappings = StringManager.INSTANCE.getMappings();
        try {
            StringManager.INSTANCE.setMappings(mConfig.getTranslationMappings());
            return StringManager.INSTANCE.getString(id);
        } finally {
            StringManager.INSTANCE.setMappings(builderMappings);
        }
    }

    /** Returns the body content of a page, up to the first script or the closing body tag. */
    private static String getBodyContent(String html) {
        String result = "";
        int bodyStart = html.indexOf("<body");
        if (bodyStart >= 0) {
            int contentStart = html.indexOf('>', bodyStart) + 1;
            // Content stops at the first script, so the list page's own scripts are not copied
            // into the preview.
            int contentEnd = html.indexOf("<script", contentStart);
            if (contentEnd < 0) {
                contentEnd = html.indexOf("</body>", contentStart);
            }
            // Returns an empty string when there is no body tag or no content.
            if (contentEnd > contentStart) {
                result = html.substring(contentStart, contentEnd);
            }
        }
        return result;
    }

    private String replaceRadioImages(String html) {
        Matcher m = RADIO_IMAGE_PATTERN.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String uri = m.group(1).equals("checked") ? mCheckedImage : mUncheckedImage;
            // quoteReplacement is needed because a data URI may contain "$" or "\" that
            // appendReplacement would otherwise treat as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement("src=\"" + uri + "\""));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
