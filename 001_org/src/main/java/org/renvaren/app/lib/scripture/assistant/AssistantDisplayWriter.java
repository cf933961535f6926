/*
 * Builds complete HTML pages for an assistant panel: a task-chooser page, a chat page and a
 * single-task response page. Each public page method uses the inherited writer buffer in a fixed
 * order: startHtml, writeHead (meta tags and CSS), startBody with a page-specific body class, the
 * content divs, one inline script block, then endBody, endHtml and getHtml. The generated
 * JavaScript sends every click or query to openAssistantLink as an identifier such as "AT-3",
 * "ASSISTANT-CHAT", "ASSISTANT-ASK-..." or "ASSISTANT-STOP". The pages also define
 * addTextToResponse, showFooter and hideCursor, which the generated handlers never call
 * themselves; they grow the response around a cursor div and end the busy state. Localized strings
 * are chosen by a language code that defaults to "en" and is changed with setLangCode before
 * rendering.
 */
package org.renvaren.app.lib.scripture.assistant;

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

public class AssistantDisplayWriter extends BaseWriter {
	private final AppLibrary mLibrary;
	private final Assistant mAssistant;
	/**
	 * Language code passed to every getStringForLanguageOrDefaultOrFirst call; it stays "en" until
	 * setLangCode is called.
	 */
	private String mLangCode = "en";
	
	public AssistantDisplayWriter(AppLibrary library, Assistant assistant) {
		mLibrary = library;
		mAssistant = assistant;
	}

	private Assistant getAssistant() {
		return mAssistant;
	}

	/**
	 * A reference with chapter number 0 renders only the introduction message, with no tasks and
	 * no script. Any other chapter lists the tasks whose isDisplayed accepts this reference and
	 * the context derived from it.
	 */
	public String getHtmlForAssistantTasksPage(Reference ref) {
		String langCode = getLanguageCode();
		AssistantTaskContext context = getContextFromReference(ref);

		startHtml();

		writeHead();
		startBody("assistant-tasks");
		if (ref.getChapterNumber() == 0) {
			String message = getString("Assistant_Introduction_Chapter_Message");
			addLine(div("assistant-message", message));
		}
		else {
			// reference
			String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
			addLine(div("assistant-reference", refStr));
			
			// heading
			String heading = getAssistant().getHeading().getStringForLanguageOrDefaultOrFirst(langCode);
			addLine(div("assistant-heading", heading));
			
			// options
			int index = 0;
			// index counts every task, hidden ones too, so the id "AT-n" always matches the task's
			// position in getTasks(). colorIndex advances only for displayed tasks. For example,
			// if task 0 is hidden and tasks 1 and 2 are shown, they get ids AT-1 and AT-2 with
			// colors 1 and 2.
			int colorIndex = 1;
			for (AssistantTask task : getAssistant().getTasks()) {
				if (task.isDisplayed(ref, context)) {
					String taskTitle = task.getTitle().getStringForLanguageOrDefaultOrFirst(langCode);
					addLine(div("assistant-task assistant-task-color-" + colorIndex, "AT-" + index, taskTitle));
					// After color 4, 4 % 4 + 1 gives 1, so the fifth visible task reuses color 1.
					colorIndex = (colorIndex % 4) + 1;  // cycle through 1..4
				}
				index++;
			}
			// The chat entry always comes after the task list, with a fixed color 1 and the id
			// "ASSISTANT-CHAT" instead of an AT- index.
			if (isChatTaskIncluded()) {
				String taskTitle = getAssistant().getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(langCode);
				addLine(div("assistant-task assistant-task-color-1 assistant-chat-task", "ASSISTANT-CHAT", taskTitle));
			}
			
			// The script sits after the task divs, so the chooser code that attaches click
			// listeners runs after those divs already exist.
			addLine("<script>");
			writeJavaScriptForLinkHandling();
			writeJavaScriptForTaskChooser();
			addLine("</script>");
		}
		endBody();
		endHtml();

		return getHtml();
	}

	private boolean isChatTaskIncluded() {
		Assistant assistant = getAssistant();
		return assistant != null && assistant.isChatTaskEnabled();
	}

	/**
	 * Convenience overloads that always render the standalone form; the first one also has no
	 * reference line.
	 */
	public String getHtmlForAssistantChatPage(String question, String response) {
		return getHtmlForAssistantChatPage(null, question, response, true);
	}

	public String getHtmlForAssistantChatPage(Reference ref, String question, String response) {
		return getHtmlForAssistantChatPage(ref, question, response, true);
	}

	/**
	 * The introduction-only message appears only for a non-standalone page on chapter 0. A
	 * standalone page renders the full chat even when the reference is on chapter 0.
	 */
	public String getHtmlForAssistantChatPage(Reference ref, String question, String response, boolean isStandalone) {
		String langCode = getLanguageCode();

		startHtml();

		writeHead();
		startBody("assistant-chat");
		if (!isStandalone && ref != null && ref.getChapterNumber() == 0) {
			String message = getString("Assistant_Introduction_Chapter_Message");
			addLine(div("assistant-message", message));
		}
		else {
			if (ref != null) {
				String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
				addLine(div("assistant-reference", refStr));
			}
			
			String heading = getChatHeading(langCode, isStandalone);
			addLine(div("assistant-heading", heading));
			
			// conversation log
			addLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
			// The question is HTML-encoded and shown as plain text. The response goes through
			// formatResponse, so its bold and italic markers become tags.
			if (StringUtils.isNotBlank(question)) {
				addLine(div("assistant-chat-question", encodeForHtml(question)));
			}
			String responseToDisplay = formatResponse(response);
			// The cursor is added only when there is a question or response to display, so a fresh
			// empty page shows an empty "response" div. That id matches the default
			// currentResponseId used by addTextToResponse.
			if (StringUtils.isNotBlank(question) || StringUtils.isNotBlank(response)) {
				responseToDisplay += getCursor();
			}
			addLine(div("assistant-response", "response", responseToDisplay));
			addLine("</div>");

			// The placeholder is placed inside a double-quoted attribute, so encodeForHtml's quote
			// escaping keeps it from ending the attribute early.
			String placeholder = encodeForHtml(getString("Assistant_Chat_Placeholder"));
			addLine("<div class=\"assistant-chat-controls\" id=\"assistant-chat-controls\">");
			addLine("<div class=\"assistant-input-bar\" id=\"assistant-input-bar\">");
				addLine("<div class=\"assistant-input-wrapper\" id=\"assistant-input-wrapper\">");
					addLine("<input class=\"assistant-input\" id=\"assistant-query\" type=\"text\" placeholder=\"" + placeholder + "\"/>");
					// The button holds both a send icon and a stop icon. The "busy" class rules in
					// writeCssElements decide which one is visible, and setAssistantSendState
					// toggles that class.
					addLine("<div class=\"assistant-send-button\" id=\"assistant-send\" role=\"button\" aria-label=\"Send\" title=\"Send\">");
					addLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-send\" aria-hidden=\"true\" focusable=\"false\">");
					addLine("    <path d=\"M2 21l21-9L2 3v7l15 2-15 2z\"/>");
					addLine("  </svg>");
					addLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-stop\" aria-hidden=\"true\" focusable=\"false\">");
					addLine("    <rect x=\"6\" y=\"6\" width=\"12\" height=\"12\" rx=\"2\"/>");
					addLine("  </svg>");
					addLine("</div>");
				addLine("</div>");
			addLine("</div>");

			// footer
			String footer = getAssistant().getFooter().getStringForLanguageOrDefaultOrFirst(langCode);
			String styleName = "assistant-footer";
			// The footer starts hidden until a response exists. showFooter later replaces the
			// whole class with "assistant-footer visible".
			if (StringUtils.isBlank(response)) {
				styleName += " hidden";
			}
			addLine(div(styleName, "footer", footer));
			// This closes the assistant-chat-controls div opened above, so the footer sits inside
			// the fixed bottom bar together with the input.
			addLine("</div>");

			addLine("<script>");
			writeJavaScriptForLinkHandling();
			// The button-handling script assigns window.onload, while the chat script uses
			// addEventListener('load'), so both load handlers run.
			writeJavaScriptForButtonHandling();
			writeJavaScriptForResponsePage();
			writeJavaScriptForChatPage();
			addLine("</script>");
		}
		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Returns an empty string when there is no assistant. Otherwise a standalone page uses the
	 * standalone heading and an embedded page uses the chat task title.
	 */
	private String getChatHeading(String langCode, boolean isStandalone) {
		String result = "";
		Assistant assistant = getAssistant();
		if (assistant != null) {
			result = isStandalone ? 
					assistant.getChatStandaloneHeading().getStringForLanguageOrDefaultOrFirst(langCode) :
					assistant.getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(langCode);
		}
		return result;
	}
	
	/**
	 * For example, a reference with one verse gives VERSE, a range or list such as verses 3-5
	 * gives VERSES, and a chapter-only reference gives CHAPTER.
	 */
	private AssistantTaskContext getContextFromReference(Reference ref) {
		AssistantTaskContext context;
		if (ref.hasVerse()) {
			if (ref.hasVerseRange() || ref.hasVerseList()) {
				context = AssistantTaskContext.VERSES;
			}
			else {
				context = AssistantTaskContext.VERSE;
			}
		}
		else {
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
	
	public void setLangCode(String lang) {
		mLangCode = lang;
	}
	
	/**
	 * Unlike the other pages, this one takes the enabled task list from the library's assistant,
	 * not the mAssistant field, and picks the task's color from its position in that list.
	 */
	public String getHtmlForAssistantResponsePage(AssistantTask task, Reference ref, String response) {
		String langCode = getLanguageCode();
		
		startHtml();

		writeHead();
		startBody("assistant-response");
		// reference
		String refStr = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), ref);
		addLine(div("assistant-reference", refStr));
		
		// get the enabled tasks
		AssistantTasks tasks = mLibrary.getAssistant().getEnabledTasks();
		
		// add task based on the index of the matching task
		int taskIndex = tasks.indexOf(task);
		// For example, a task at index 5 gets 5 % 4 + 1 = 2, so it uses assistant-task-color-2.
		int colorIndex = (taskIndex % 4) + 1;  // cycle through 1..4
		
		String taskTitle = task.getTitle().getStringForLanguageOrDefaultOrFirst(langCode);
		addLine(div("assistant-task assistant-task-color-" + colorIndex, taskTitle));

		// response
		String responseToDisplay = formatResponse(response) + getCursor();
		addLine(div("assistant-response", "response", responseToDisplay));

		// buttons
		addLine(startDiv("assistant-buttons hidden", "buttons"));
		addLine(div("assistant-button", "ASSISTANT-button-back", "< Back"));
		addLine(endDiv());
		
		// footer
		String footer = getAssistant().getFooter().getStringForLanguageOrDefaultOrFirst(langCode);
		String styleName = "assistant-footer";
		if (StringUtils.isBlank(response)) {
			styleName += " hidden";
		}
		addLine(div(styleName, "footer", footer));

		addLine("<script>");
		writeJavaScriptForLinkHandling();
		writeJavaScriptForButtonHandling();
		writeJavaScriptForResponsePage();
		addLine("</script>");
		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * The text is encoded first, so the tags added afterwards are the only markup. The
	 * double-asterisk pattern runs before the single-asterisk one so bold markers are not consumed
	 * as italics. For example, "**a** *b*\nc" becomes "<b>a</b> <i>b</i><br/>c". A null response
	 * becomes an empty string.
	 */
	private static String formatResponse(String response) {
		String result = encodeForHtml(response).replaceAll("\\*\\*(.*?)\\*\\*", "<b>$1</b>");
		result = result.replaceAll("\\*(.*?)\\*", "<i>$1</i>");
		result = result.replace("\n", "<br/>");
		return result;
	}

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
	 * Writes font faces, the configured user styles, the fixed assistant styles and the cursor's
	 * blink animation, in that order.
	 */
	private void writeCssElements() {
		Config config = mLibrary.getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

		// modify the body styles to match the font size
		int fontSize = config.getContentsFontSize();
		// A positive contents font size is written into the three assistant body styles before the
		// style loop below, so their rules carry it; for example, 18 gives "18px". A size of zero
		// or less leaves them unchanged.
		if (fontSize > 0) {
			Style bodyStyle = config.getStyles().getStyle("body.assistant-tasks");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize()+"px");
			}
			bodyStyle = config.getStyles().getStyle("body.assistant-response");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize()+"px");
			}
			bodyStyle = config.getStyles().getStyle("body.assistant-chat");
			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize()+"px");
			}
		}

		// write all the user setup styles
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		// HTML export gets multi-line CSS rules; every other export type gets single-line rules.
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);

		for (Style style : config.getStyles()) {
			// User-interface styles and styles with blank names are skipped; every other
			// configured style is written.
			if (!StyleName.isUserInterfaceStyle(style.getName())) {
				if (StringUtils.isNotBlank(style.getName())) {
					String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
					addLine(cssRule);
				}
			}
		}
		
		// These styles are rebuilt on each call and go through the same getCssRule call, with the
		// same color definitions and theme, as the user styles.
		Styles assistantStyles = new Styles();
		// write all the assistant styles
		assistantStyles.addStyle(".visible", "display: block;");
		assistantStyles.addStyle(".hidden", "display: none;");
		assistantStyles.addStyle("div.assistant-chat-controls", "position:fixed; left:0; right:0; bottom:0; display:flex; flex-direction:column; background-color:AssistantBackgroundColor; box-shadow:0 -2px 6px rgba(0,0,0,0.08);");
		assistantStyles.addStyle("div.assistant-input-bar", "padding:12px 4%; display:flex; align-items:center;");
		assistantStyles.addStyle("div.assistant-input-wrapper", "flex:1; position:relative; display:flex; align-items:center;");
		assistantStyles.addStyle("input.assistant-input", "width:100%; font-size:100%; padding:10px 44px 10px 12px; border-radius:16px; border:1px solid #cccccc; box-sizing:border-box;");
		assistantStyles.addStyle("input.assistant-input:focus", "outline:none; border-color:#999999; box-shadow:none;");
		assistantStyles.addStyle("div.assistant-send-button", "position:absolute; right:8px; top:50%; transform:translateY(-50%); width:32px; height:32px; border-radius:16px; display:flex; align-items:center; justify-content:center; cursor:pointer; user-select:none; color:AssistantButtonTextColor; background-color:AssistantButtonColor; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);");
		assistantStyles.addStyle(".assistant-send-button .assistant-send-icon", "width: 18px; height: 18px; fill: currentColor;");
		// The stop icon is hidden by default; the two busy rules below swap it with the send icon
		// while a request runs.
		assistantStyles.addStyle(".assistant-send-button .assistant-send-icon-stop", "display: none;");
		assistantStyles.addStyle(".assistant-send-button.busy .assistant-send-icon-send", "display: none;");
		assistantStyles.addStyle(".assistant-send-button.busy .assistant-send-icon-stop", "display: inline;");
		assistantStyles.addStyle(".assistant-cursor", "display:inline-block; width:0.7em; height:0.7em; font-weight:bold; background-color:#444444; margin-left:0.2em; margin-right:0.2em; animation:blink 1.5s infinite;");

		for (Style style : assistantStyles) {
			String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
			addLine(cssRule);
		}

		// Defines the blink animation that the .assistant-cursor rule uses.
		addLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }");
	}

	/**
	 * A click can land on a child node, so the handler walks up to the nearest ancestor with an
	 * id. AT- ids are rebuilt from their index and other ids are passed on unchanged. Any div
	 * whose class contains "assistant-task" gets the listener, including the chat entry.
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
	 * currentResponseId starts as 'response' and is moved by addChatQuestion, so later text goes
	 * into the newest response div. addTextToResponse removes the cursor markup by string match,
	 * then reinserts the new text followed by the cursor. With fromEnd > 0, the text and cursor go
	 * that many characters before the end. For example, content "abcXYZ", fromEnd 3 and text "1"
	 * give "abc1" + cursor + "XYZ".
	 */
	private void writeJavaScriptForResponsePage() {
		// add a function to append text to the chat
		addLine("var currentResponseId = 'response';");
		addLine("function addTextToResponse(text, fromEnd) {");
		addLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
		addLine("    var divElement = document.getElementById(responseId);");
		addLine("    if (divElement) {");
		// The cursor markup contains only double quotes, so it can sit inside this single-quoted
		// JavaScript literal.
		addLine("        var cursor = '" + getCursor() + "'");
		addLine("        var content = divElement.innerHTML;");
		addLine("        content = content.replace(cursor, '');");
		addLine("        if (fromEnd > 0) {");
		addLine("            var contentStart   = content.substring(0, content.length - fromEnd);");
		addLine("            var contentEnd     = content.substring(content.length - fromEnd);");
		addLine("            divElement.innerHTML = contentStart + text + cursor + contentEnd;");
		addLine("        }");
		addLine("        else {");
		addLine("            divElement.innerHTML = content + text + cursor;");
		addLine("        }");
		addLine("    }");
		addLine("}");
		addLine("");
		// showFooter reveals the buttons and the footer, then calls hideCursor, which also returns
		// the send button to its idle state.
		addLine("function showFooter() {");
		addLine("    var divElement = document.getElementById('buttons');");
		addLine("    if (divElement) {");
		addLine("        divElement.className = 'assistant-buttons visible';");
		addLine("    }");
		addLine("    var divElement = document.getElementById('footer');");
		addLine("    if (divElement) {");
		addLine("        divElement.className = 'assistant-footer visible';");
		addLine("    }");
		addLine("    hideCursor();");
		addLine("}");
		addLine("function hideCursor() {");
		addLine("    var divElement = document.getElementById('cursor');");
		addLine("    if (divElement) {");
		addLine("        divElement.className = 'hidden';");
		addLine("    }");
		addLine("    setAssistantSendState(false);");
		addLine("}");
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
	 * addChatQuestion removes the old cursor element and adds the question through textContent, so
	 * the question is never parsed as HTML. It then appends a new response div with a timestamp id
	 * and a cursor. It makes that div the target of later addTextToResponse calls, hides the
	 * footer, clears the input and marks the send button busy.
	 */
	private void writeJavaScriptForChatPage() {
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
		addLine("    responseDiv.innerHTML = '" + getCursor() + "';");
		addLine("");
		addLine("    log.appendChild(questionDiv);");
		addLine("    log.appendChild(responseDiv);");
		addLine("");
		addLine("    currentResponseId = responseId;");
		addLine("");
		addLine("    var footer = document.getElementById('footer');");
		addLine("    if (footer) {");
		addLine("        footer.className = 'assistant-footer hidden';");
		addLine("    }");
		addLine("");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (input) { input.value = ''; }");
		addLine("    setAssistantSendState(true);");
		addLine("");
		addLine("    window.scrollTo(0, document.body.scrollHeight);");
		addLine("}");
		addLine("");
		// While busy, the button asks the host to stop instead of sending. Otherwise the trimmed
		// text is sent, and empty text is ignored. encodeURIComponent keeps the text intact inside
		// the link, so "hi there" becomes "ASSISTANT-ASK-hi%20there".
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
		// Enter is recognized through e.key or through the older keyCode and which value 13.
		addLine("function isAssistantEnterKey(e) {");
		addLine("    return e && (e.key === 'Enter' || e.keyCode === 13 || e.which === 13);");
		addLine("}");
		addLine("");
		addLine("window.addEventListener('load', function () {");
		addLine("    var sendButton = document.getElementById('assistant-send');");
		addLine("    if (sendButton) {");
		addLine("        sendButton.addEventListener('click', sendAssistantQuery, false);");
		addLine("    }");
		addLine("    var input = document.getElementById('assistant-query');");
		addLine("    if (input) {");
		// On Enter, the default action and propagation are stopped before the query is sent, so
		// the key press has no other effect.
		addLine("        input.addEventListener('keydown', function (e) {");
		addLine("            if (isAssistantEnterKey(e)) {");
		addLine("                e.preventDefault();");
		addLine("                e.stopPropagation();");
		addLine("                sendAssistantQuery(e);");
		addLine("            }");
		addLine("        });");
		addLine("    }");
		addLine("});");
	}

	/**
	 * The id "cursor" is what hideCursor and addChatQuestion look up, and this exact string is
	 * what addTextToResponse removes from innerHTML.
	 */
	private String getCursor() {
		return "<div class=\"assistant-cursor\" id=\"cursor\"></div>";
	}

	/**
	 * Null becomes an empty string. The ampersand is replaced first so the entities produced by
	 * the later replacements are not escaped twice. For example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	/**
	 * Attaches onClickButton to every element with class assistant-button once the page loads, and
	 * resolves clicks on child nodes to the nearest ancestor with an id.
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

	private void writeJavaScriptForLinkHandling() {
		// Use java.onClick when it is available; otherwise fall back to a link navigation.
		addLine("function preventAssistantClick(e) {");
		addLine("    if (!e) { return; }");
		addLine("    e.preventDefault();");
		addLine("    e.stopPropagation();");
		addLine("}");
		addLine("");
		addLine("function openAssistantLink(url) {");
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
