/*
 * Builds the bottom bar for onboarding screens in the Phone preview: a row of dots with one per
 * screen and the current one marked, then a skip button and a call-to-action button. addTo builds
 * the HTML with getHtml and the CSS with getCss, then hands both to the preview's setBottomBar.
 * Button labels come from the app's translations with English fallbacks and are cased by the
 * ui.onboarding.button text-transform. Button colors come from that style in the current color
 * theme, with fixed fallbacks. Clicks are reported through window.appBuilderViewer.onAppLink when
 * that object exists.
 */
package org.renvaren.app.builder.common.writer.phone;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Bottom bar content for onboarding pages on the Phone form-factor: the page dots and the
 * skip and next buttons, with their styling.
 */
public class PhoneOnboardingBarHtml {

    /** onAppLink values used by the onboarding Next/Done buttons. */
    public static final String LINK_NEXT = "ONBOARDING-NEXT";
    public static final String LINK_DONE = "ONBOARDING-DONE";

    private static final String NEXT_BACKGROUND = "#616161";
    private static final String NEXT_TEXT_COLOR = "#FFFFFF";

    /**
     * Only static methods are used, so instances are not created.
     */
    private PhoneOnboardingBarHtml() {
    }

    /**
     * Preview variant with fromApp false, so Skip (and Start on the last screen) sends
     * APP-BUILDER-NO-PREVIEW instead of ONBOARDING-DONE.
     */
    public static void addTo(PhonePreviewHtml phone, AppConfig appConfig, int currentScreen,
            int screenCount, String barBackgroundColor, String controlColor) {
        addTo(phone, appConfig, currentScreen, screenCount, barBackgroundColor, controlColor, false);
    }

    public static void addTo(PhonePreviewHtml phone, AppConfig appConfig, int currentScreen,
            int screenCount, String barBackgroundColor, String controlColor, boolean fromApp) {
        phone.setBottomBar(getHtml(appConfig, currentScreen, screenCount, fromApp),
                getCss(appConfig, barBackgroundColor, controlColor));
    }

    private static String getHtml(AppConfig appConfig, int currentScreen, int screenCount,
            boolean fromApp) {
        // True on the last index or beyond; e.g. screenCount 3 gives true for screen 2 and false
        // for 0 and 1, and screenCount 0 makes screen 0 count as last.
        boolean lastScreen = (currentScreen >= screenCount - 1);
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"onboarding-bar\">");

        sb.append("<div class=\"onboarding-bar-dots\">");
        // One dot per screen; a currentScreen outside 0 to screenCount-1 leaves every dot
        // unselected.
        for (int i = 0; i < screenCount; i++) {
            String classes = "onboarding-bar-dot" + (i == currentScreen ? " selected" : "");
            sb.append("<span class=\"").append(classes).append("\"></span>");
        }
        sb.append("</div>");

        String skipText = getButtonText(appConfig, "Onboarding_Button_Skip", "SKIP");
        // The translation id and the fallback label switch together, so the last screen shows
        // Start and the others show Next.
        String ctaId = lastScreen ? "Onboarding_Button_Start" : "Onboarding_Button_Next";
        String ctaText = getButtonText(appConfig, ctaId,
                lastScreen ? "START" : "NEXT");

        String skipScript = fromApp ? getLinkScript(LINK_DONE)
                : "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('"
                        + "APP-BUILDER-NO-PREVIEW" + "'); }";
        // On the last screen the call-to-action runs the same script as Skip; on the others it
        // asks for the next screen.
        String nextScript = lastScreen ? skipScript : getLinkScript(LINK_NEXT);

        sb.append("<div class=\"onboarding-bar-buttons\">");
        // Hidden with visibility rather than removed, so the skip span still takes its space and
        // space-between keeps the next button on the right.
        sb.append("<span class=\"onboarding-bar-skip\"")
                .append(lastScreen ? " style=\"visibility: hidden;\"" : "")
                .append(" onclick=\"").append(skipScript).append("\">")
                .append(encodeForHtml(skipText)).append("</span>");
        sb.append("<span class=\"onboarding-bar-next\"")
                .append(" onclick=\"").append(nextScript).append("\">")
                .append(encodeForHtml(ctaText)).append("</span>");
        sb.append("</div>");

        sb.append("</div>\n");
        return sb.toString();
    }

    /**
     * The guard makes the click do nothing when no viewer object is present, instead of raising a
     * script error.
     */
    private static String getLinkScript(String link) {
        return "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + link
                + "'); }";
    }

    private static String getCss(AppConfig appConfig, String barBackgroundColor, String controlColor) {
        int radius = 14;
        Style ctaStyle = appConfig.getCopyOfStyleWithInterfaceFont("ui.onboarding.button");
        String ctaBackground = getStyleColor(appConfig, ctaStyle, "background-color",
                NEXT_BACKGROUND);
        String ctaTextColor = getStyleColor(appConfig, ctaStyle, "color",
                NEXT_TEXT_COLOR);
        String ctaTransform = StringUtils.nullToEmpty(
                ctaStyle.getPropertyValue("text-transform"));
        // Appended after the fixed font defaults in the same rule, so any font properties from the
        // style override them.
        String ctaFontCss = PhonePreviewHtml.getFontCss(appConfig, ctaStyle);
        StringBuilder sb = new StringBuilder();
        // Only the bottom two corners are rounded, using the same radius for both.
        sb.append(".onboarding-bar { flex: 0 0 auto; padding: 16")
                .append("px; overflow: hidden; background: ").append(barBackgroundColor)
                .append("; border-radius: 0 0 ").append(radius).append("px ").append(radius)
                .append("px; }\n");
        sb.append(".onboarding-bar-dots { display: flex; justify-content: center; align-items: "
                + "center; height: 48").append("px; }\n");
        sb.append(".onboarding-bar-dot { width: 10px; height: 10px; margin: 0 5px; box-sizing: "
                + "border-box; border-radius: 50%; border: 1px solid ").append(controlColor)
                .append("; }\n");
        sb.append(".onboarding-bar-dot.selected { background: ").append(controlColor)
                .append("; }\n");
        sb.append(".onboarding-bar-buttons { display: flex; justify-content: space-between; "
                + "align-items: center; }\n");
        sb.append(".onboarding-bar-skip, .onboarding-bar-next { display: inline-flex; "
                + "align-items: center; justify-content: center; min-width: 88px; min-height: "
                + "48").append("px; box-sizing: border-box; font-family: Roboto, "
                + "'Segoe UI', sans-serif; font-size: 14px; font-weight: 500; letter-spacing: "
                + "0.5px; ").append(ctaFontCss).append(" ")
                .append(ctaTransform.isEmpty() ? "" : "text-transform: " + ctaTransform + "; ")
                .append("cursor: pointer; -webkit-user-select: none; user-select: none; }\n");
        sb.append(".onboarding-bar-skip { padding: 0 8px; color: ").append(controlColor)
                .append("; }\n");
        // The very large radius turns the button into a pill whatever its height.
        sb.append(".onboarding-bar-next { padding: 8px 18px; border-radius: 999px; background: ")
                .append(ctaBackground).append("; color: ").append(ctaTextColor).append("; }\n");
        return sb.toString();
    }

    private static String getStyleColor(AppConfig appConfig, Style style, String property,
            String defaultColor) {
        // Resolved against the current color theme; a blank result falls back to the given
        // default.
        String color = appConfig.getStylePropertyColorValue(style, property,
                appConfig.getCurrentColorTheme());
        return StringUtils.isNotBlank(color) ? color : defaultColor;
    }

    private static String getButtonText(AppConfig appConfig, String translationId,
            String defaultText) {
        String result = getAppString(appConfig, translationId, defaultText);
        String transform = appConfig.getStylePropertyValue("ui.onboarding.button",
                "text-transform");
        // The casing is applied to the label text itself, so the dots bar gets the cased string
        // even where CSS text-transform is not used.
        if ("uppercase".equalsIgnoreCase(transform)) {
            result = result.toUpperCase();
        } else if ("lowercase".equalsIgnoreCase(transform)) {
            result = result.toLowerCase();
        }
        return result;
    }

    private static String getAppString(AppConfig appConfig, String translationId,
            String defaultText) {
        String result = "";
        TranslationMappings mappings = (appConfig != null)
                ? appConfig.getTranslationMappings() : null;
        if (mappings != null) {
            Translations translations = mappings.getTranslations(translationId);
            if (translations != null) {
                // Picks the string for the mapping's language, else the default, else the first
                // available.
                result = translations.getStringForLanguageOrDefaultOrFirst(mappings.getLanguage());
            }
        }
        // A missing mapping, missing translation or blank string all end with the caller's English
        // fallback.
        return StringUtils.isNotBlank(result) ? result : defaultText;
    }

    private static String encodeForHtml(String text) {
        // Null gives an empty string; & is replaced first so the &lt; and &gt; produced next are
        // not escaped a second time.
        return (text != null) ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                : "";
    }
}
