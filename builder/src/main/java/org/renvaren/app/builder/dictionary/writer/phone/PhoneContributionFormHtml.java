package org.renvaren.app.builder.dictionary.writer.phone;

import java.util.Collections;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.ContributionDisplayWriter;

/**
 * Builds the phone preview HTML for the "Propose a New Word" and "Comment on Entry" forms.
 * The contribution-form HTML body is produced by ContributionDisplayWriter and, if a
 * content width is given, framed inside the phone frame via PhonePreviewHtml.insertIntoHtml.
 */
public class PhoneContributionFormHtml {

	/** SVG icon for the Propose a New Word screen. */
	public static final String ICON_PROPOSE_WORD = "<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\"><path d=\"M440,560L520,560L520,440L640,440L640,360L520,360L520,240L440,240L440,360L320,360L320,440L440,440L440,560ZM80,880L80,160Q80,127 103.5,103.5Q127,80 160,80L800,80Q833,80 856.5,103.5Q880,127 880,160L880,640Q880,673 856.5,696.5Q833,720 800,720L240,720L80,880ZM206,640L800,640L800,160L160,160L160,685L206,640Z\"/></svg>";

	/** SVG icon for the Comment on Entry screen. */
	public static final String ICON_COMMENT = "<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\"><path d=\"M240,560L720,560L720,480L240,480L240,560ZM240,440L720,440L720,360L240,360L240,440ZM240,320L720,320L720,240L240,240L240,320ZM880,880L720,720L160,720Q127,720 103.5,696.5Q80,673 80,640L80,160Q80,127 103.5,103.5Q127,80 160,80L800,80Q833,80 856.5,103.5Q880,127 880,160L880,880Z\"/></svg>";

	/**
	 * Static helpers only; no instances.
	 */
	private PhoneContributionFormHtml() {}

	/**
	 * Check whether the lexicon is configured to allow proposing new words.
	 * @param lexicon the lexicon
	 * @return true if "Propose a New Word" should be shown
	 */
	public static boolean canProposeWords(Lexicon lexicon) {
		return lexicon.getConfig().hasFeature("propose-word");
	}

	/**
	 * Check whether the lexicon is configured to allow commenting on entries.
	 * @param lexicon the lexicon
	 * @return true if "Comment on Entry" should be shown
	 */
	public static boolean canCommentOnEntry(Lexicon lexicon) {
		return lexicon.getConfig().hasFeature("comment-entry");
	}

	/**
	 * Get the title for the contribution-form screen (translated if possible).
	 * @param lexicon the lexicon
	 * @param isComment true for the Comment on Entry screen, false for Propose a New Word
	 * @return the title
	 */
	public static String getTitle(Lexicon lexicon, boolean isComment) {
		String id = isComment ? "Menu_Comment_Entry" : "Menu_Propose_Word";
		String result = lexicon.getConfig().getTranslationMappings().getTranslatedString(id);
		// A blank translation falls back to the built-in English title, so the menu never shows an
		// empty label.
		if (StringUtils.isBlank(result)) {
			result = isComment ? "Comment on Entry" : "Propose a New Word";
		}
		return result;
	}

	/**
	 * Build the phone preview HTML for the contribution form.
	 *
	 * @param lexicon the lexicon
	 * @param entry the entry being commented on, or null for Propose a New Word
	 * @param backLink the "back" target for the Cancel button (relative URL of the screen to return to)
	 * @param contentMaxWidth the max width of the content area in standard px (0 for no frame)
	 * @param screenHeight the screen height
	 * @return the HTML page
	 */
	public static String getHtml(Lexicon lexicon, Entry entry, String backLink, int contentMaxWidth, int screenHeight) {
		Config config = lexicon.getConfig();
		// A non-null entry selects the comment form; null selects the propose-word form.
		boolean isComment = (entry != null);
		boolean includeText = config.hasFeature("contribute-text");
		boolean includeAudio = config.hasFeature("contribute-audio");
		boolean includePhoto = config.hasFeature("contribute-photo");
		WritingSystem ws = lexicon.getMainWritingSystem();
		// With no main writing system, the language name passed to the form is empty instead of
		// failing.
		String vernacularLanguage = (ws != null) ? ws.getNames().getFirstText() : "";

		ContributionDisplayWriter writer = new ContributionDisplayWriter(lexicon);
		String html = writer.getHtmlForContributionForm(isComment, entry, "", "", true, includeText, includeAudio,
			includePhoto, false, false, false, "", Collections.emptyList(), "",
			Collections.emptyList(), vernacularLanguage);

		// The script is inserted before framing, so it sits in the form's own body and not in the
		// phone frame's outer page.
		html = insertPreviewScript(html, backLink);

		// A width of zero or less skips the frame and returns the bare form page.
		if (contentMaxWidth > 0) {
			String screenTitle = getScreenTitle(lexicon, isComment);
			String background = config.getViewerBackgroundColor();
			PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
			html = phone.insertIntoHtml(html, screenTitle, backLink, contentMaxWidth, screenHeight,
				StringUtils.isNotBlank(background) ? background : "#FFFFFF", "");
		}

		return html;
	}

	/**
	 * The app-bar title for the screen (uses the form-specific title translations).
	 */
	private static String getScreenTitle(Lexicon lexicon, boolean isComment) {
		// The screen title falls back first to the menu title, then to the English default, via
		// getTitle.
		String id = isComment ? "Comment_Entry_Title" : "Propose_Word_Title";
		String result = lexicon.getConfig().getTranslationMappings().getTranslatedString(id);
		if (StringUtils.isBlank(result)) {
			result = getTitle(lexicon, isComment);
		}
		return result;
	}

	/**
	 * Insert script that wires the Cancel button (returns to the back link) and the Submit
	 * button and other actions (which show the no-preview link in the viewer).
	 */
	private static String insertPreviewScript(String html, String backLink) {
		// The back link is placed inside a single-quoted JavaScript string without escaping, so it
		// must not contain a quote.
		String cancel = StringUtils.isNotBlank(backLink)
			? "window.appBuilderViewer.onAppLink('" + backLink + "');"
			: "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); };";
		String script =
			"<script type=\"text/javascript\">\n" +
			"function contributionAction(action) {\n" +
			"  if (!window.appBuilderViewer) { return; }\n" +
			"  if (action === 'contribution-cancel') { " + cancel + " }\n" +
			"  else { if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); }; }\n" +
			"}\n" +
			"(function() {\n" +
			"  var form = document.getElementById('contribution-form');\n" +
			"  if (form) { form.addEventListener('submit', function(e) { e.preventDefault(); if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); }; }); }\n" +
			"})();\n" +
			"</script>\n";
		String result = html;
		// The last "</body>" is used so an earlier occurrence inside content is not matched; with
		// no body end tag, the HTML is returned without the script.
		int bodyEnd = result.lastIndexOf("</body>");
		if (bodyEnd >= 0) {
			result = result.substring(0, bodyEnd) + script + result.substring(bodyEnd);
		}
		return result;
	}
}
