/*
 * Builds the assistant's HTML pages (the task chooser, the chat page and a task's response page)
 * as strings, each with embedded CSS and JavaScript. Each public page method runs the same
 * sequence on the inherited BaseWriter buffer: startHtml, writeHead, startBody, page content, a
 * script block, endBody, endHtml, then getHtml. Clicks in the page go through openAssistantLink,
 * which passes an id or URL such as "AT-2", "ASSISTANT-ASK-..." or "ASSISTANT-STOP" to a
 * window.java bridge, or navigates to it when there is no bridge. The host can then drive the page
 * through functions such as setResponseHtml, addTextToResponse, showFooter and addChatQuestion.
 * The language code field is the only mutable state and is used for every localized lookup.
 */
package org.renvaren.app.lib.scripture.assistant;

import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Renders assistant pages from the library's configuration and the given assistant definition; the
 * language defaults to "en" until setLangCode changes it.
 */
public class AssistantDisplayWriter extends BaseWriter {

	private final AppLibrary mLibrary;
	private final Assistant mAssistant;
	/**
	 * Language passed to every getStringForLanguageOrDefaultOrFirst lookup for headings, titles,
	 * hints and footers.
	 */
	private String mLangCode;

	public AssistantDisplayWriter(AppLibrary library, Assistant assistant) {
		super();
		mLangCode = "en";
		mLibrary = library;
		mAssistant = assistant;
	}

	private Assistant getAssistant() {
		return mAssistant;
	}

	/**
	 * An introduction chapter (chapter number 0) gets only a message and no script. Any other
	 * reference gets the reference line, the heading, one div per task whose isDisplayed accepts
	 * this reference and context, an optional chat entry, and the click script.
	 */
	public String getHtmlForAssistantTasksPage(Reference ref) {
		String langCode = getLanguageCode();
		// Worked out before any output, because each task's isDisplayed call takes it.
		AssistantTaskContext context = getContextFromReference(ref);

		startHtml();
		writeHead();
		startBody("assistant-tasks");

		if (ref.getChapterNumber() == 0) {
			// We are an introduction chapter
			String message = getString("Assistant_Introduction_Chapter_Message");
			addLine(div("assistant-message", message));
		} else {
			String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
			addLine(div("assistant-reference", refStr));

			String heading = getAssistant().getHeading().getStringForLanguageOrDefaultOrFirst(langCode);
			addLine(div("assistant-heading", heading));

			// index counts every task, hidden ones included, so the id "AT-n" is the task's
			// position in getTasks(). colorIndex moves on only for tasks that are displayed.
			// Example: if task 1 of tasks 0, 1 and 2 is hidden, the output is AT-0 with color 1
			// and AT-2 with color 2.
			int index = 0;
			int colorIndex = 1;
			for (AssistantTask task : getAssistant().getTasks()) {
				if (task.isDisplayed(ref, context)) {
					String taskTitle = task.getTitle().getStringForLanguageOrDefaultOrFirst(langCode);
					addLine(div("assistant-task assistant-task-color-" + colorIndex, "AT-" + index, taskTitle));
					// Cycles the color through 1, 2, 3, 4 and then back to 1: (4 % 4) + 1 = 1.
					colorIndex = (colorIndex % 4) + 1;
				}
				index++;
			}

			// Its class contains "assistant-task", so the chooser script binds it too, and a click
			// sends its id "ASSISTANT-CHAT".
			if (isChatTaskIncluded()) {
				String taskTitle = getAssistant().getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(langCode);
				addLine(div("assistant-task assistant-task-color-1 assistant-chat-task", "ASSISTANT-CHAT", taskTitle));
			}

			// The script is written after every task div, so the chooser's getElementsByTagName
			// call at script run time finds them all.
			addLine("<script>");
			writeJavaScriptForLinkHandling();
			writeJavaScriptForTaskChooser();
			addLine("</script>");
		}

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Returns false when there is no assistant, so the chat entry is simply left out.
	 */
	private boolean isChatTaskIncluded() {
		Assistant assistant = getAssistant();
		return assistant != null && assistant.isChatTaskEnabled();
	}

	/**
	 * Standalone chat with no reference line.
	 */
	public String getHtmlForAssistantChatPage(String question, String response) {
		return getHtmlForAssistantChatPage(null, question, response, true);
	}

	public String getHtmlForAssistantChatPage(Reference ref, String question, String response) {
		return getHtmlForAssistantChatPage(ref, question, response, true);
	}

	/**
	 * The full chat page is written when isStandalone is true, when ref is null, or when the
	 * chapter is not 0. Only a non-standalone page for an introduction chapter gets the message
	 * instead.
	 */
	public String getHtmlForAssistantChatPage(Reference ref, String question, String response,
												boolean isStandalone) {
		String langCode = getLanguageCode();

		startHtml();
		writeHead();
		startBody("assistant-chat");
		if (isStandalone || ref == null || ref.getChapterNumber() != 0) {
			if (ref != null) {
				String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
				addLine(div("assistant-reference", refStr));
			}

			String heading = getChatHeading(langCode, isStandalone);
			addLine(div("assistant-heading", heading));

			addLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
			// The question is escaped as text. The response is treated as markdown and converted
			// to HTML by formatResponse.
			if (StringUtils.isNotBlank(question)) {
				addLine(div("assistant-chat-question", encodeForHtml(question)));
			}
			String responseToDisplay = formatResponse(response);
			// With both question and response blank, the empty page shows no cursor. As soon as
			// either has text, the cursor shows that a reply is in progress.
			if (StringUtils.isNotBlank(question) || StringUtils.isNotBlank(response)) {
				responseToDisplay = addCursorToResponseHtml(responseToDisplay);
			}
			// The id "response" matches the JavaScript default currentResponseId, so
			// setResponseHtml fills this div until addChatQuestion switches to a new one.
			addLine(div("assistant-response", "response", responseToDisplay));
			addLine("</div>");

			String placeholder = getChatPlaceholder(langCode);
			addLine("<div class=\"assistant-chat-controls\" id=\"assistant-chat-controls\">");
			writeChatInputControls(placeholder);
			// The footer is written only when it is enabled and its localized text is not blank.
			// Its id "footer" lets addChatQuestion hide it.
			if (getAssistant().isChatFooterEnabled()) {
				String footer = getAssistant().getChatFooter().getStringForLanguageOrDefaultOrFirst(langCode);
				if (StringUtils.isNotBlank(footer)) {
					addLine(div("assistant-chat-footer", "footer", footer));
				}
			}
			addLine("</div>");

			addLine("<script>");
			writeJavaScriptForLinkHandling();
			writeJavaScriptForButtonHandling();
			writeJavaScriptForResponsePage();
			writeJavaScriptForChatPage();
			addLine("</script>");
		} else {
			// We are an introduction chapter
			String message = getString("Assistant_Introduction_Chapter_Message");
			addLine(div("assistant-message", message));
		}
		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Standalone pages use the standalone heading, and pages embedded next to a reference use the
	 * chat task title. The result is empty when there is no assistant.
	 */
	private String getChatHeading(String langCode, boolean isStandalone) {
		String result = "";
		Assistant assistant = getAssistant();
		if (assistant != null) {
			result = isStandalone
				? assistant.getChatStandaloneHeading().getStringForLanguageOrDefaultOrFirst(langCode)
				: assistant.getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(langCode);
		}
		return result;
	}

	/**
	 * A verse range or verse list gives VERSES, a single verse gives VERSE, and a reference with
	 * no verse gives CHAPTER.
	 */
	private AssistantTaskContext getContextFromReference(Reference ref) {
		AssistantTaskContext context;
		if (ref.hasVerse()) {
			if (ref.hasVerseRange() || ref.hasVerseList()) {
				context = AssistantTaskContext.VERSES;
			} else {
				context = AssistantTaskContext.VERSE;
			}
		} else {
			context = AssistantTaskContext.CHAPTER;
		}
		return context;
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	private String getLanguageCode() {
		return mLangCode;
	}

	/**
	 * Affects only pages generated after this call. The value is stored as given.
	 */
	public void setLangCode(String lang) {
		mLangCode = lang;
	}

	/**
	 * Response page for one task. The response may be blank at first and filled in later by script
	 * calls from the host; the buttons and footer appear when showFooter runs.
	 */
	public String getHtmlForAssistantResponsePage(AssistantTask task, Reference ref, String response) {
		String langCode = getLanguageCode();

		startHtml();
		writeHead();
		startBody("assistant-response");

		String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
		addLine(div("assistant-reference", refStr));

		// Display the task title
		AssistantTasks tasks = mLibrary.getAssistant().getEnabledTasks();
		// The color comes from the task's position in the enabled task list. Example: index 5
		// gives (5 % 4) + 1 = 2. A task that is not in the list gives indexOf -1, and -1 % 4 is -1
		// in Java, so the class becomes assistant-task-color-0.
		int taskIndex = tasks.indexOf(task);
		int colorIndex = (taskIndex % 4) + 1;
		String taskTitle = task.getTitle().getStringForLanguageOrDefaultOrFirst(langCode);
		addLine(div("assistant-task assistant-task-color-" + colorIndex, taskTitle));

		String responseToDisplay = formatResponse(response);

		// The cursor is always added here, even to a blank response, so the page shows activity
		// while the reply streams in.
		responseToDisplay = addCursorToResponseHtml(responseToDisplay);

		addLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
		addLine(div("assistant-response", "response", responseToDisplay));
		addLine("</div>");

		// The buttons start hidden. showFooter swaps the class to "assistant-buttons visible" when
		// the reply is complete.
		addLine(startDiv("assistant-buttons hidden", "buttons"));
		// onClickButton passes these ids as link targets, for example "ASSISTANT-button-back".
		addLine(div("assistant-button", "ASSISTANT-button-back", "< Back"));
		if (getAssistant().isTaskFollowUpChatEnabled()) {
			String askQuestion = getAssistant().getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(langCode);
			addLine(div("assistant-button", "ASSISTANT-button-ask", askQuestion));
		}
		addLine(endDiv());

		if (getAssistant().isTaskResponseDisclaimerEnabled()) {
			String footer = getAssistant().getFooter().getStringForLanguageOrDefaultOrFirst(langCode);
			if (StringUtils.isNotBlank(footer)) {
				String styleName = "assistant-footer";
				// A blank response means the reply is still coming, so the footer stays hidden
				// until showFooter reveals it. A response given up front shows the footer at once.
				if (StringUtils.isBlank(response)) {
					styleName += " hidden";
				}
				addLine(div(styleName, "footer", footer));
			}
		}

		if (getAssistant().isTaskFollowUpChatEnabled()) {
			String placeholder = getChatPlaceholder(langCode);
			// isTaskFollowUpChatActive reads data-task-follow-up. The controls stay hidden until
			// showTaskChatControls removes the hidden class.
			addLine("<div class=\"assistant-chat-controls hidden\" id=\"assistant-chat-controls\" data-task-follow-up=\"true\">");
			writeChatInputControls(placeholder);
			addLine("</div>");
		}

		addLine("<script>");
		writeJavaScriptForLinkHandling();
		writeJavaScriptForButtonHandling();
		writeJavaScriptForResponsePage();
		// The chat functions, including addChatQuestion and binding of the send controls, are
		// needed only when a follow-up chat can be opened from this page.
		if (getAssistant().isTaskFollowUpChatEnabled()) {
			writeJavaScriptForChatPage();
		}
		addLine("</script>");
		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Writes a text input with a send button holding two icons. The CSS shows the send icon
	 * normally and the stop icon while the button has the "busy" class.
	 */
	private void writeChatInputControls(String placeholder) {
		addLine("<div class=\"assistant-input-bar\" id=\"assistant-input-bar\">");
		addLine("<div class=\"assistant-input-wrapper\" id=\"assistant-input-wrapper\">");
		// placeholder arrives already HTML-encoded from getChatPlaceholder, so it cannot break out
		// of the attribute quotes.
		addLine("<input class=\"assistant-input\" id=\"assistant-query\" type=\"text\" placeholder=\""
			+ placeholder + "\"/>");
		addLine("<div class=\"assistant-send-button\" id=\"assistant-send\" role=\"button\" aria-label=\"Send\" title=\"Send\">");
		addLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-send\" aria-hidden=\"true\" focusable=\"false\">");
		addLine("    <path d=\"M2 21l21-9L2 3v7l15 2-15 2z\"/>");
		addLine("  </svg>");
		addLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-stop\" aria-hidden=\"true\" focusable=\"false\">");
		addLine("    <rect x=\"4\" y=\"4\" width=\"16\" height=\"16\" rx=\"2\"/>");
		addLine("  </svg>");
		addLine("</div>");
		addLine("</div>");
		addLine("</div>");
	}

	/**
	 * Falls back to the localized "Assistant_Chat_Placeholder" string when the assistant's hint is
	 * blank or there is no assistant, then encodes the result for use inside an attribute.
	 */
	private String getChatPlaceholder(String langCode) {
		String placeholder = "";
		Assistant assistant = getAssistant();
		if (assistant != null) {
			placeholder = assistant.getChatHint().getStringForLanguageOrDefaultOrFirst(langCode);
		}
		if (StringUtils.isBlank(placeholder)) {
			placeholder = getString("Assistant_Chat_Placeholder");
		}
		return encodeForHtml(placeholder);
	}

	private static String formatResponse(String response) {
		return BaseAIManager.formatMarkdownAsHtml(response);
	}

	/**
	 * Places the cursor inside the last list item or the last div, so it sits at the end of the
	 * text rather than on a line below the block. Example: "<ul><li>a</li></ul>" becomes
	 * "<ul><li>a<span class=\"assistant-cursor\"...></span></li></ul>". Blank input becomes just
	 * the cursor, and any other ending gets the cursor appended.
	 */
	private String addCursorToResponseHtml(String responseHtml) {
		String result = responseHtml;
		String cursor = getCursor();
		if (StringUtils.isBlank(result)) {
			result = cursor;
		} else if (result.endsWith("</ul>")) {
			int insertPosition = result.lastIndexOf("</li>");
			if (insertPosition >= 0) {
				result = (result.substring(0, insertPosition)
					+ cursor
					+ result.substring(insertPosition));
			} else {
				result += cursor;
			}
		} else if (result.endsWith("</div>")) {
			int insertPosition = result.lastIndexOf("</div>");
			if (insertPosition >= 0) {
				result = (result.substring(0, insertPosition)
					+ cursor
					+ result.substring(insertPosition));
			} else {
				result += cursor;
			}
		} else {
			result += cursor;
		}
		return result;
	}

	/**
	 * The empty line after the head only separates it from the body in the output.
	 */
	private void writeHead() {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<title>Assistant</title>");
		writeStyles();
		endHead();
		addLine("");
	}

	private void writeStyles() {
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
	}

	/**
	 * Writes the fonts, then every named non-interface style from the configuration, then the
	 * assistant's own styles and the blink keyframes. When a font size is set, it is written into
	 * the configuration's own body style objects for the three page types, so those objects keep
	 * the change.
	 */
	private void writeCssElements() {
		Config config = mLibrary.getConfig();

		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

		int fontSize = config.getContentsFontSize();
		if (fontSize > 0) {
			Style bodyStyle = config.getStyles().getStyle("body.assistant-tasks");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize() + "px");
			}
			bodyStyle = config.getStyles().getStyle("body.assistant-response");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize() + "px");
			}
			bodyStyle = config.getStyles().getStyle("body.assistant-chat");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize() + "px");
			}
		}
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		// HTML export writes multi-line rules, and every other export type writes single-line
		// rules.
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);
		for (Style style : config.getStyles()) {
			// Interface styles and styles without a name are left out of the page CSS.
			if (!StyleName.isUserInterfaceStyle(style.getName()) && StringUtils.isNotBlank(style.getName())) {
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, this.getStringBuilder());
				addLine(cssRule);
			}
		}
		// Built-in styles for the chat controls, input, send button and cursor. Color words such
		// as AssistantBackgroundColor and DividerColor go through the same getCssRule call, with
		// the color definitions and current theme.
		Styles assistantStyles = new Styles();
		assistantStyles.addStyle(".visible", "display: block;");
		assistantStyles.addStyle(".hidden", "display: none;");
		assistantStyles.addStyle("div.assistant-chat-controls", "position:fixed; left:0; right:0; bottom:0; display:flex; flex-direction:column; background-color:AssistantBackgroundColor; box-shadow:0 -2px 6px ToolbarShadowColor;");
		assistantStyles.addStyle("div.assistant-chat-controls.hidden", "display:none;");
		assistantStyles.addStyle("body.assistant-response.task-chat-active", "padding-bottom:90px;");
		assistantStyles.addStyle("div.assistant-input-bar", "padding:12px 4%; display:flex; align-items:center;");
		assistantStyles.addStyle("div.assistant-input-wrapper", "flex:1; position:relative; display:flex; align-items:center;");
		assistantStyles.addStyle("input.assistant-input", "width:100%; font-size:90%; padding:10px 44px 10px 12px; border-radius:16px; border:1px solid; border-color:DividerColor; box-sizing:border-box;");
		assistantStyles.addStyle("input.assistant-input:focus", "outline:none; border-color:HintColor; box-shadow:none;");
		// The default chat footer style is added only when the configuration has none, so a
		// configured style is never overridden here.
		if (config.getStyles().getStyle("div.assistant-chat-footer") == null) {
			assistantStyles.addStyle("div.assistant-chat-footer", "font-size:70%; color:AssistantHintTextColor; margin-top:0; padding:4px 5% 10px 5%; background-color:transparent; text-align:center;");
		}
		assistantStyles.addStyle("div.assistant-send-button", "position:absolute; right:8px; top:50%; transform:translateY(-50%); width:32px; height:32px; border-radius:16px; display:flex; align-items:center; justify-content:center; cursor:pointer; user-select:none; color:AssistantButtonTextColor; background-color:AssistantButtonColor; box-shadow:0 0 5px -1px ToolbarShadowColor;");
		assistantStyles.addStyle(".assistant-send-button .assistant-send-icon", "width: 18px; height: 18px; fill: currentColor;");
		assistantStyles.addStyle(".assistant-send-button .assistant-send-icon-stop", "display: none;");
		assistantStyles.addStyle(".assistant-send-button.busy .assistant-send-icon-send", "display: none;");
		assistantStyles.addStyle(".assistant-send-button.busy .assistant-send-icon-stop", "display: inline;");
		assistantStyles.addStyle("hr.assistant-response-hr", "border:none; border-top:1px solid; border-color:DividerColor; margin:0.8em 0;");
		assistantStyles.addStyle(".assistant-cursor", "display:inline-block; width:0.7em; height:0.7em; font-weight:bold; background-color:TextColor; margin-left:0.2em; margin-right:0.2em; animation:blink 1.5s infinite;");
		for (Style assistantStyle : assistantStyles) {
			String cssRule = assistantStyle.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
			addLine(cssRule);
		}
		// Supplies the "blink" animation used by the .assistant-cursor rule.
		addLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }");
	}

	/**
	 * Each click walks up from the clicked element to the nearest ancestor with an id, then opens
	 * that id. The "AT-" branch rebuilds the same id, so both branches send the div's id.
	 */
	private void writeJavaScriptForTaskChooser() {
		addLine("function onClickItem(e) {");
		addLine("    preventAssistantClick(e);");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    var id = target.id;");
		addLine("    if (id.indexOf('AT-') == 0) {");
		addLine("        index = id.substring(3);");
		addLine("        openAssistantLink('AT-' + index);");
		addLine("    }");
		addLine("    else {");
		addLine("        openAssistantLink(id);");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		addLine("    if (els[i].className.indexOf('assistant-task') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
	}

	/**
	 * Functions the host calls while a reply streams in. All of them write to the element named by
	 * currentResponseId, so once addChatQuestion changes that id, later chunks land in the newest
	 * response div.
	 */
	private void writeJavaScriptForResponsePage() {
		addLine("var currentResponseId = 'response';");
		// Replaces the whole response HTML, then puts the cursor back at the end of the content.
		addLine("function setResponseHtml(html) {");
		addLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
		addLine("    var divElement = document.getElementById(responseId);");
		addLine("    if (divElement) {");
		addLine("        divElement.innerHTML = html;");
		addLine("        addCursorToResponse(divElement);");
		addLine("    }");
		addLine("}");
		addLine("");
		// Removes any old cursor first, so only one element has the id "cursor".
		addLine("function addCursorToResponse(container) {");
		addLine("    removeCursor();");
		addLine("    var cursorElement = document.createElement('span');");
		addLine("    cursorElement.className = 'assistant-cursor';");
		addLine("    cursorElement.id = 'cursor';");
		addLine("    getCursorTarget(container).appendChild(cursorElement);");
		addLine("}");
		addLine("");
		// Uses the last child element, or the container itself when there is none. A trailing list
		// is replaced by its last item, which mirrors the server-side addCursorToResponseHtml.
		addLine("function getCursorTarget(container) {");
		addLine("    var target = container.lastElementChild || container;");
		addLine("    if (target.tagName && target.tagName.toLowerCase() == 'ul') {");
		addLine("        var items = target.getElementsByTagName('li');");
		addLine("        if (items.length > 0) {");
		addLine("            target = items[items.length - 1];");
		addLine("        }");
		addLine("    }");
		addLine("    return target;");
		addLine("}");
		addLine("");
		// Removes the cursor before reading innerHTML so the cursor markup is not kept in the
		// appended text. setResponseHtml then adds it again at the new end.
		addLine("function addTextToResponse(text, fromEnd) {");
		addLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
		addLine("    var divElement = document.getElementById(responseId);");
		addLine("    if (divElement) {");
		addLine("        removeCursor();");
		addLine("        var content = divElement.innerHTML;");
		addLine("        setResponseHtml(content + text);");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("function removeCursor() {");
		addLine("    var cursorElement = document.getElementById('cursor');");
		addLine("    if (cursorElement && cursorElement.parentNode) {");
		addLine("        cursorElement.parentNode.removeChild(cursorElement);");
		addLine("    }");
		addLine("}");
		addLine("");
		// Rewrites the class to just the footer class plus ' visible' or ' hidden', dropping any
		// other classes on the element.
		addLine("function setAssistantFooterVisible(footer, visible) {");
		addLine("    if (!footer) { return; }");
		addLine("    var footerClass = footer.className.indexOf('assistant-chat-footer') >= 0 ? 'assistant-chat-footer' : 'assistant-footer';");
		addLine("    footer.className = footerClass + (visible ? ' visible' : ' hidden');");
		addLine("}");
		addLine("");
		// Marks a reply as finished. While the task follow-up chat is open, it only hides the
		// cursor and leaves the buttons and footer hidden.
		addLine("function showFooter() {");
		addLine("    if (isTaskFollowUpChatActive()) {");
		addLine("        hideCursor();");
		addLine("        return;");
		addLine("    }");
		addLine("    var divElement = document.getElementById('buttons');");
		addLine("    if (divElement) {");
		addLine("        divElement.className = 'assistant-buttons visible';");
		addLine("    }");
		addLine("    var divElement = document.getElementById('footer');");
		addLine("    if (divElement) {");
		addLine("        setAssistantFooterVisible(divElement, true);");
		addLine("    }");
		addLine("    hideCursor();");
		addLine("}");
		addLine("function isTaskFollowUpChatActive() {");
		addLine("    var controls = document.getElementById('assistant-chat-controls');");
		// Active means the controls are marked for task follow-up and no longer carry the hidden
		// class.
		addLine("    return controls && controls.getAttribute('data-task-follow-up') == 'true' && controls.className.indexOf('hidden') < 0;");
		addLine("}");
		// Switches the response page into chat mode: it hides the buttons and footer, shows the
		// controls, adds the body class that reserves 90px of bottom padding, and focuses the
		// input.
		addLine("function showTaskChatControls() {");
		addLine("    var buttons = document.getElementById('buttons');");
		addLine("    if (buttons) {");
		addLine("        buttons.className = 'assistant-buttons hidden';");
		addLine("    }");
		addLine("    var footer = document.getElementById('footer');");
		addLine("    if (footer) {");
		addLine("        setAssistantFooterVisible(footer, false);");
		addLine("    }");
		addLine("    var controls = document.getElementById('assistant-chat-controls');");
		addLine("    if (controls) {");
		addLine("        controls.className = 'assistant-chat-controls';");
		addLine("    }");
		// The check stops the class from being appended twice on repeated calls.
		addLine("    if (document.body.className.indexOf('task-chat-active') < 0) {");
		addLine("        document.body.className = document.body.className + ' task-chat-active';");
		addLine("    }");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (input) { input.focus(); }");
		addLine("}");
		// Hides the cursor by class rather than removing it, and puts the send button back into
		// its idle state.
		addLine("function hideCursor() {");
		addLine("    var divElement = document.getElementById('cursor');");
		addLine("    if (divElement) {");
		addLine("        divElement.className = 'hidden';");
		addLine("    }");
		addLine("    setAssistantSendState(false);");
		addLine("}");
		// The busy state turns the send button into a stop button, with labels and icon switched
		// to match.
		addLine("function setAssistantSendState(isBusy) {");
		addLine("    var sendButton = document.getElementById('assistant-send');");
		addLine("    if (!sendButton) { return; }");
		addLine("    if (isBusy) {");
		addLine("        sendButton.classList.add('busy');");
		addLine("        sendButton.setAttribute('aria-label', 'Stop');");
		addLine("        sendButton.setAttribute('title', 'Stop');");
		addLine("    }");
		addLine("    else {");
		addLine("        sendButton.classList.remove('busy');");
		addLine("        sendButton.setAttribute('aria-label', 'Send');");
		addLine("        sendButton.setAttribute('title', 'Send');");
		addLine("    }");
		addLine("}");
	}

	/**
	 * Chat functions. They need the response-page functions written in the same script, such as
	 * setAssistantFooterVisible and setAssistantSendState.
	 */
	private void writeJavaScriptForChatPage() {
		// Adds the question and a new response div, then points currentResponseId at it. The id is
		// made unique with the current time in milliseconds. The question uses textContent, so its
		// text is never parsed as HTML.
		addLine("function addChatQuestion(text) {");
		addLine("    var log = document.getElementById('chat-log');");
		addLine("    if (!log) { return; }");
		addLine("");
		addLine("    var cursorEl = document.getElementById('cursor');");
		addLine("    if (cursorEl && cursorEl.parentNode) {");
		addLine("        cursorEl.parentNode.removeChild(cursorEl);");
		addLine("    }");
		addLine("");
		addLine("    var questionDiv = document.createElement('div');");
		addLine("    questionDiv.className = 'assistant-chat-question';");
		addLine("    questionDiv.textContent = text;");
		addLine("");
		addLine("    var responseDiv = document.createElement('div');");
		addLine("    responseDiv.className = 'assistant-response';");
		addLine("    var responseId = 'response-' + new Date().getTime();");
		addLine("    responseDiv.id = responseId;");
		// The cursor markup contains only double quotes, so it fits inside this single-quoted
		// JavaScript string.
		addLine("    responseDiv.innerHTML = '" + getCursor() + "';");
		addLine("");
		addLine("    log.appendChild(questionDiv);");
		addLine("    log.appendChild(responseDiv);");
		addLine("");
		addLine("    currentResponseId = responseId;");
		addLine("");
		addLine("    var footer = document.getElementById('footer');");
		addLine("    if (footer) {");
		addLine("        setAssistantFooterVisible(footer, false);");
		addLine("    }");
		addLine("");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (input) { input.value = ''; }");
		addLine("    setAssistantSendState(true);");
		addLine("");
		addLine("    window.scrollTo(0, document.body.scrollHeight);");
		addLine("}");
		addLine("");
		// While busy, a click sends "ASSISTANT-STOP". Otherwise it sends the trimmed text
		// URI-encoded after "ASSISTANT-ASK-". Empty text is ignored.
		addLine("function sendAssistantQuery(e) {");
		addLine("    preventAssistantClick(e);");
		addLine("    var sendButton = document.getElementById('assistant-send');");
		addLine("    if (sendButton && sendButton.classList.contains('busy')) {");
		addLine("        openAssistantLink('ASSISTANT-STOP');");
		addLine("        return;");
		addLine("    }");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (!input) { return; }");
		addLine("    var text = input.value.trim();");
		addLine("    if (text.length == 0) { return; }");
		addLine("    openAssistantLink('ASSISTANT-ASK-' + encodeURIComponent(text));");
		addLine("}");
		addLine("");
		addLine("function isAssistantEnterKey(e) {");
		// Checks key, keyCode and which, covering both newer and older event fields.
		addLine("    return e && (e.key === 'Enter' || e.keyCode === 13 || e.which === 13);");
		addLine("}");
		addLine("");
		addLine("function bindAssistantChatControls() {");
		addLine("    var sendButton = document.getElementById('assistant-send');");
		addLine("    if (sendButton) {");
		addLine("        sendButton.addEventListener('click', sendAssistantQuery, false);");
		addLine("    }");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (input) {");
		// Enter is stopped from reaching other handlers, so it sends the query once.
		addLine("        input.addEventListener('keydown', function (e) {");
		addLine("            if (isAssistantEnterKey(e)) {");
		addLine("                e.preventDefault();");
		addLine("                e.stopPropagation();");
		addLine("                sendAssistantQuery(e);");
		addLine("            }");
		addLine("        });");
		addLine("    }");
		addLine("}");
		addLine("");
		// A listener is used here because the button script assigns window.onload. The two coexist
		// instead of one replacing the other.
		addLine("window.addEventListener('load', function () {");
		addLine("    bindAssistantChatControls();");
		addLine("});");
	}

	/**
	 * The id "cursor" is what removeCursor, hideCursor and addChatQuestion look for.
	 */
	private String getCursor() {
		return "<span class=\"assistant-cursor\" id=\"cursor\"></span>";
	}

	/**
	 * Returns "" for null. "&" is replaced first so the entities added afterwards are not encoded
	 * again. Example: a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return "";
		}
		return value
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	/**
	 * Binds every element with class "assistant-button" on load. A click walks up to the nearest
	 * ancestor with an id and opens that id as a link.
	 */
	private void writeJavaScriptForButtonHandling() {
		addLine("function onClickButton(e) {");
		addLine("    preventAssistantClick(e);");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    openAssistantLink(target.id);");
		addLine("}");
		addLine("");
		addLine("window.onload = function () {");
		addLine("    els = document.getElementsByClassName('assistant-button');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        els[i].addEventListener('click', onClickButton, false);");
		addLine("    }");
		addLine("");
		addLine("}");
	}

	/**
	 * Written into every page script, because the other handlers call these two functions.
	 */
	private void writeJavaScriptForLinkHandling() {
		addLine("function preventAssistantClick(e) {");
		addLine("    if (!e) { return; }");
		addLine("    e.preventDefault();");
		addLine("    e.stopPropagation();");
		addLine("}");
		addLine("");
		addLine("function openAssistantLink(url) {");
		// Uses the host bridge object window.java when it has onClick. Otherwise the id or URL is
		// loaded as a navigation.
		addLine("    if (window.java && window.java.onClick) {");
		addLine("        window.java.onClick(url);");
		addLine("    }");
		addLine("    else {");
		addLine("        window.location.href = url;");
		addLine("    }");
		addLine("}");
		addLine("");
	}
}
