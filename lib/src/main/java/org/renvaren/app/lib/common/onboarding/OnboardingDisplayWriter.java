/*
 * Builds the HTML page for one onboarding screen, either as a browser preview (ExportType.HTML) or
 * with single-line CSS for the other export types. getHtmlForOnboardingScreen runs the sequence: a
 * head with generated CSS, then the container with top text, image block and bottom text, and in
 * preview only the page dots and a resize script. Text, image and background color are resolved
 * from the current language and color theme in the app's AppConfig. Output is appended through the
 * inherited start/add/end calls, so their pairs must stay in this order for the markup to nest.
 */
package org.renvaren.app.lib.common.onboarding;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.CommonStyleName;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;

public class OnboardingDisplayWriter extends BaseWriter {
	public OnboardingDisplayWriter(AppDefinition app, ExportType exportType) {
		super(app, exportType);
	}

	public String getHtmlForOnboardingScreen(int screenIndex) {
		// screenIndex must be a valid index into the app's screen list; the list size sets how
		// many dots are drawn.
		OnboardingScreen screen = getAppDefinition().getOnboardingScreens().get(screenIndex);
		int totalPages = getAppDefinition().getOnboardingScreens().size();

		startHtml();
		writeHead(screen);

		startBody("onboarding");

		// Container (drives scaling/positioning)
		addLine("<div id=\"onboarding-container\">");

		// Content that will be centered in the remaining space
		addLine("<div class=\"onboarding-content\">");

		writeTopText(screen);
		writeImage(screen); // background-image div goes in the middle of the remaining space
		writeBottomText(screen);

		addLine("</div>"); // .onboarding-content

		// Dots and the resize script belong to the preview only. There the container starts
		// hidden, and the script at the end makes it visible after sizing it.
		if (getExportType() == ExportType.HTML) {
			writeDots(screenIndex, totalPages);
		}

		addLine("</div>"); // #onboarding-container

		// The script must follow the container div, because it calls getElementById as soon as it
		// runs.
		addBottomScript();
		endBody();
		endHtml();

		return getHtml();
	}

	private void writeHead(OnboardingScreen screen) {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<title>Onboarding</title>");
		addLine("<style type=\"text/css\">");

		writeCss(screen);

		addLine("</style>");
		endHead();
	}

	private void writeCss(OnboardingScreen screen) {
		AppConfig config = getAppDefinition().getAppConfig();
		ColorDefs colorDefs = config.getColorDefs();
		String theme = config.getCurrentColorTheme();

		// Preview CSS is written multi-line so it is readable; other exports get each rule on a
		// single line.
		CssRuleStyle cssStyle = (getExportType() == ExportType.HTML) ? CssRuleStyle.MULTI_LINE
				: CssRuleStyle.SINGLE_LINE;

		// Font faces are written before the rules, since the body rule refers to font1.
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

		Styles s = new Styles();

		s.addStyle("html", "height: 100%;");

		s.addStyle("body.onboarding",
				"margin:0; padding:0; height:100%; overflow:hidden; font-family:font1; font-size:22px;");

		// Container: centered, box-sized, flex parent for the middle content
		s.addStyle("#onboarding-container",
				"margin:0 auto; padding:20px; padding-top:40px; height:100%; box-sizing:border-box; position:relative; "
						+ "display: flex; display: -webkit-flex; flex-direction: column;");

		// Middle content: centered in remaining space
		s.addStyle(".onboarding-content",
				"display:-webkit-flex; display:flex; -webkit-flex-direction:column; flex-direction:column; "
						+ "-webkit-align-items:center; align-items:center; "
						+ "-webkit-flex: 1; flex: 1; -webkit-justify-content: center; justify-content: center;");

		// Image block, centered in .onboarding-content
		s.addStyle(".onboarding-image-block",
				"flex:1; max-height: " + screen.getImageMaxHeight() + "vh; width:100%; background-size: contain; background-repeat: no-repeat; background-position: center;");

		// Dots (written for HTML only)
		s.addStyle(".onboarding-dots", "text-align:center; margin-top:10px;");
		s.addStyle(".onboarding-dot",
				"width:6px; height:6px; border-radius:50%; border:2px solid #999; display:inline-block; margin:0 1px;");
		s.addStyle(".onboarding-dot.active", "background:#202020; border-color:#202020;");

		Style containerStyle = s.getStyle("#onboarding-container");
		String backgroundColor = getBackgroundColor(screen);
		// The background comes from the screen's own formatting type and the current theme, so it
		// is set on the container after the base rule exists.
		containerStyle.addOrModifyDeclaration("background-color", backgroundColor);

		if (mExportType == ExportType.HTML) {
			// The container stays hidden until resizeOnboarding sizes it. The body font then
			// follows --container-font-base, which the script sets to 2.5% of the container
			// height; for example, 800px tall gives 20px.
			containerStyle.addOrModifyDeclaration("visibility", "hidden");
			containerStyle.addOrModifyDeclaration("border-width", "1px");
			containerStyle.addOrModifyDeclaration("border-color", "grey");
			containerStyle.addOrModifyDeclaration("border-style", "solid");
			containerStyle.addOrModifyDeclaration("border-radius", "10px");

			Style bodyStyle = s.getStyle("body.onboarding");
			bodyStyle.addOrModifyDeclaration("font-size", "var(--container-font-base)");
		}
		// App styles are written before the local rules, so a local rule with an equal selector
		// comes later and wins in the cascade.
		String colorTheme = config.getCurrentColorTheme();
		for (Style style : config.getStyles()) {
			// Copies in only app styles whose name contains "onboarding" and that are not
			// user-interface styles.
			if (isStyleNeeded(style)) {
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
				addLine(cssRule);
			}
		}
		for (Style style : s) {
			addLine(style.getCssRule(colorDefs, theme, cssStyle, getStringBuilder()));
		}
	}

	private boolean isStyleNeeded(Style style) {
		boolean result = false;
		String styleName = style.getName();
		if (StringUtils.isNotBlank(styleName)) {
			// Skip user interface styles
			if (!CommonStyleName.isUserInterfaceStyle(styleName)) {
				if (styleName.contains("onboarding")) {
					result = true;
				}
			}
		}
		return result;
	}

	public String getBackgroundColor(OnboardingScreen screen) {
		String theme = getAppDefinition().getAppConfig().getCurrentColorTheme();
		OnboardingFormattingType bgType = screen.getBackgroundType();
		ColorDef color;
		// Any type other than CUSTOM, NONE included, uses the app-level OnboardingBackgroundColor
		// definition.
		switch (bgType) {
		case CUSTOM: {
			// The custom color starts from the default definition's themes and overrides each
			// theme that has a value set on the screen.
			color = screen.getCustomBackgroundColor(getDefaultBackgroundColor());
			break;
		}
		case DEFAULT:
		default:
			color = getDefaultBackgroundColor();
			break;
		}
		return color.getColorString(theme);
	}

	/**
	 * The color of the controls drawn over the screen's background (skip button, page dots):
	 * white on a dark background, black otherwise.
	 */
	public String getControlColor(OnboardingScreen screen) {
		// Decides from the color string resolved for the current theme.
		return ColorUtils.isDarkColor(getBackgroundColor(screen)) ? "#FFFFFF" : "#000000";
	}

	private ColorDef getDefaultBackgroundColor() {
		return getAppDefinition().getAppConfig().getColorDefs().getFromName("OnboardingBackgroundColor");
	}

	// Image shown as the background of a div, sized by CSS
	private void writeImage(OnboardingScreen screen) {
		if (screen.hasImage()) {
			// Prefers the image for the current language, then the one for the default language.
			// With neither, the filename stays null and the path helper's result decides whether a
			// div is written.
			String lang = getAppDefinition().getAppConfig().getTranslationMappings().getLanguage();
			String imageFilename = null;
			if (screen.getImage(lang) != null) {
				imageFilename = screen.getImage(lang).getFilename();
			} else if (screen.getImage() != null) {
				imageFilename = screen.getImage().getFilename();
			}
			// Drops any directory part of the stored name and prepends the illustration directory
			// before the blank check.
			imageFilename = getIllustrationFullPathAndFilename(StringUtils.filenameWithoutPath(imageFilename));
			if (StringUtils.isNotBlank(imageFilename)) {
				imageFilename = addBaseUrl(imageFilename);
				addLine("<div class=\"onboarding-image-block\" style=\"background-image: url('" + imageFilename + "');\"></div>");
			}
		}
	}

	private void writeTopText(OnboardingScreen screen) {
		if (screen.hasTopTitle() || screen.hasTopSubtitle()) {
			String lang = getAppDefinition().getAppConfig().getTranslationMappings().getLanguage();
			addLine("<div class=\"onboarding-top-text\">");

			if (screen.hasTopTitle()) {
				String title = getText(screen.getTopTitle(), lang);
				// format turns each "~" into a non-breaking space before the text is written.
				addLine("<div class=\"onboarding-top-text-title\">" + format(title) + "</div>");
			}

			if (screen.hasTopSubtitle()) {
				String subtitle = getText(screen.getTopSubtitle(), lang);
				addLine("<div class=\"onboarding-top-text-subtitle\">" + format(subtitle) + "</div>");
			}
			addLine("</div>");
		}
	}

	private void writeBottomText(OnboardingScreen screen) {
		if (screen.hasBottomTitle() || screen.hasBottomSubtitle()) {
			String lang = getAppDefinition().getAppConfig().getTranslationMappings().getLanguage();
			addLine("<div class=\"onboarding-bottom-text\">");

			if (screen.hasBottomTitle()) {
				String title = getText(screen.getBottomTitle(), lang);
				addLine("<div class=\"onboarding-bottom-text-title\">" + format(title) + "</div>");
			}

			if (screen.hasBottomSubtitle()) {
				String subtitle = getText(screen.getBottomSubtitle(), lang);
				addLine("<div class=\"onboarding-bottom-text-subtitle\">" + format(subtitle) + "</div>");
			}
			addLine("</div>");
		}
	}

	private void writeDots(int pageIndex, int totalPages) {
		addLine("<div class=\"onboarding-dots\">");
		for (int i = 0; i < totalPages; i++) {
			// Exactly one dot gets the active class; for example, pageIndex 1 of 3 gives plain,
			// active, plain.
			boolean active = (i == pageIndex);
			String cls = active ? "onboarding-dot active" : "onboarding-dot";
			addLine("<div class=\"" + cls + "\"></div>");
		}
		addLine("</div>");
	}

	/**
	 * Tries the requested language, then the default entry, then the first text. If all of these
	 * fail it returns an empty string, so callers never concatenate null.
	 */
	private String getText(Translations translations, String lang) {
		String text = translations.getString(lang);
		if (StringUtils.isBlank(text)) {
			text = translations.getString(Translations.DEFAULT);
		}
		if (StringUtils.isBlank(text)) {
			text = translations.getFirstText();
		}
		return text != null ? text : "";
	}

	// "~" stands for a non-breaking space
	private String format(String s) {
		if (s == null) {
			return "";
		}
		// For example, "Hello~World" keeps both words on one line.
		return s.replace("~", mNbsp);
	}

	private void addBottomScript() {
		if (mExportType == ExportType.HTML) {
			addLine("<script>");

			addLine("function resizeOnboarding() {");
			addLine("    var container = document.getElementById('onboarding-container');");
			addLine("");
			addLine("    var vh = window.innerHeight;");
			addLine("    var height = vh;                 // or vh - padding if desired");
			// Fixes a 9:18 (1:2) portrait shape; a 900px tall window gives a 450px wide container.
			addLine("    var width = Math.floor(height * 9 / 18);");
			addLine("");
			addLine("    container.style.height = height + 'px';");
			addLine("    container.style.width  = width + 'px';");
			addLine("var height = container.clientHeight;");
			addLine("document.documentElement.style.setProperty(");
			addLine("    '--container-font-base',");
			// Reads the height back after setting it and derives the base font from it; for
			// example, 900px gives 22.5px.
			addLine("    (height * 0.025) + 'px'");
			addLine(");");
			addLine("");
			addLine("    container.style.visibility = 'visible';");
			addLine("}");
			addLine("");
			// Sizes the container once on load and again on every window resize.
			addLine("resizeOnboarding();");
			addLine("window.addEventListener('resize', resizeOnboarding);");
			addLine("</script>");
		}
	}
}
