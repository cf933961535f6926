package org.renvaren.app.lib.common.ai;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Turns streamed model text into JavaScript calls for the viewer. Formatting state lives in
 * ResponseState and carries across calls, so chunks must be fed in arrival order.
 */
public abstract class BaseAIManager {

	private AIProvider mProvider;
	/**
	 * Sentinel response that ends the stream; it is not rendered as text.
	 */
	public static final String DONE = "[DONE]";
	private List<Thread> mThreads;
	private final ResponseState mResponseState;
	
	public BaseAIManager(AIProvider provider) {
		mProvider = provider;
		mResponseState = new ResponseState();
	}

	// Chat conversations by id, and the streamed reply still being collected for each
	private final Map<String, Messages> mChatHistories = new HashMap<>();
	private final Map<String, StringBuilder> mPendingResponses = new HashMap<>();

	/**
	 * Starts the conversation with the given messages (e.g. a task prompt a chat follows on from).
	 */
	public synchronized void setChatHistory(String conversationId, Messages messages) {
		Messages history = new Messages();
		history.addAll(messages);
		mChatHistories.put(conversationId, history);
		mPendingResponses.remove(conversationId);
	}

	/**
	 * Adds the user's prompt to the conversation, after the system role when the conversation is
	 * new and a role is given, and returns a copy of the whole conversation to send.
	 */
	public synchronized Messages addUserMessageToHistory(String conversationId, String prompt, String systemRole) {
		Messages history = mChatHistories.get(conversationId);
		if (history == null) {
			history = new Messages();
			mChatHistories.put(conversationId, history);
		}
		if (history.isEmpty() && StringUtils.isNotBlank(systemRole)) {
			history.add("system", systemRole);
		}
		history.add("user", prompt);
		Messages messages = new Messages();
		messages.addAll(history);
		return messages;
	}

	public synchronized void appendAssistantResponse(String conversationId, String text) {
		StringBuilder pending = mPendingResponses.get(conversationId);
		if (pending == null) {
			pending = new StringBuilder();
			mPendingResponses.put(conversationId, pending);
		}
		pending.append(text);
	}

	/**
	 * Adds the collected reply to the conversation, then drops the oldest messages after a
	 * leading system message until at most maxMessages remain.
	 */
	public synchronized void finalizeAssistantResponse(String conversationId, int maxMessages) {
		StringBuilder pending = mPendingResponses.remove(conversationId);
		Messages history = mChatHistories.get(conversationId);
		if (history == null) {
			history = new Messages();
			mChatHistories.put(conversationId, history);
		}
		if (pending != null && pending.length() > 0) {
			history.add("assistant", pending.toString());
		}
		int first = (!history.isEmpty() && "system".equals(history.get(0).getRole())) ? 1 : 0;
		while (history.size() > maxMessages && history.size() > first) {
			history.remove(first);
		}
	}

	public synchronized void resetPendingAssistantResponse(String conversationId) {
		mPendingResponses.remove(conversationId);
	}

	public synchronized void clearChatHistory(String conversationId) {
		mChatHistories.remove(conversationId);
		mPendingResponses.remove(conversationId);
	}
	
	public ResponseState getResponseState() {
		return mResponseState;
	}

	public AIProvider getProvider() {
		return mProvider;
	}

	public void setProvider(AIProvider provider) {
		mProvider = provider;
	}

	protected String getTextModel() {
		return mProvider.getModel();
	}

	/**
	 * Chat managers send the prompt messages here; a manager for another kind of service
	 * reports that it does not chat.
	 */
	public void sendMessages(Messages messages, ResponseListener listener, float temperature) {
		listener.onFailure("Chat is not supported by " + mProvider.getName());
	}

	/**
	 * The assistant id is the provider's own (AIProvider.getAssistantId), which the managers read.
	 */
	public void sendMessages(Messages messages, ResponseListener listener, float temperature, String assistantId) {
		sendMessages(messages, listener, temperature);
	}
	
	/**
	 * Reads a streamed response body; managers that stream override it.
	 */
	protected void processAsynchronousResponse(InputStream istream, ResponseListener listener) {
	}

	protected List<Thread> getThreads() {
		if (mThreads == null) {
			mThreads = new ArrayList<Thread>();
		}
		return mThreads;
	}

	/**
	 * Interrupts every tracked thread, then forgets them all, including any that ignore the
	 * interrupt.
	 */
	public void stopThreads() {
		for (Thread thread : getThreads()) {
			thread.interrupt();
		}
		getThreads().clear();		
	}

	/**
	 * The HTML a whole response is shown as, built by the same rules as a streamed response.
	 */
	public static String formatMarkdownAsHtml(String response) {
		BaseAIManager formatter = new BaseAIManager(null) {};
		if (response != null) {
			formatter.getJavaScriptToRunInViewer(response);
		}
		return formatter.getResponseState().getHtml();
	}

	/**
	 * Splits the chunk at newlines and then before each asterisk run, so bold and italic toggles
	 * fall into separate pieces.
	 */
	public String getJavaScriptToRunInViewer(String response) {
		final String javascriptResult;
        if (response.equals(DONE)) {
        	javascriptResult = "showFooter();";
        } else {
			// addTextToResponse(string-to-add, string-length-of-html-ending-tags); where html-ending-tags may be e.g. </div>, </li></ul>, </b>, </i>
        	final List<String> lines = new ArrayList<>();
			final List<String> chunks = getSubstringsEndingWithNewline(response);
			for (String chunk : chunks) {
  	        	final List<String> subChunks = getSubstringsStartingWithAsterisks(chunk);
				lines.addAll(subChunks);
			}
			final StringBuilder sb = new StringBuilder();
			for (String line : lines) {
				String js = getJavaScriptForLine(line);
				if (StringUtils.isNotBlank(js)) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(js);
				}
			}
	    	javascriptResult = sb.toString();
        }
        return javascriptResult;
	}
	
	/**
	 * errorCorrection is how many characters of closing tags the new text must be inserted before.
	 * For example, continuing a bold paragraph gives 6 for "</div>" plus 4 for "</b>", which is
	 * 10.
	 */
	private String getJavaScriptForLine(String response) {
		int errorCorrection = 0;
    	String responseToUse = response;
    	final ResponseState responseState = getResponseState();
		String javascriptResult = "";
		int extraNewlinesAtStart = 0;
		// The first newline only closes the open paragraph or list. Each further one becomes an
		// empty paragraph.
		while (responseToUse.startsWith("\n")) {
			if (responseState.isInDiv()) {
				// track the end of a paragraph
				responseState.setInDiv(false);
			} else if (responseState.isInBullets()) {
				// track the end of a list
				responseState.setInBullets(false);
			} else {
				extraNewlinesAtStart++;
			}
			responseToUse = responseToUse.substring(1);
		}
		if (!responseToUse.isEmpty()) {
			if (responseState.isInDiv()) {
				// if we're continuing a paragraph, error correction from text ending at the end of the div tag
				errorCorrection = 6;		// e.g. "</div>"
				responseToUse = escapeHtmlText(responseToUse);
		    	if (responseToUse.contains("\n")) {
		        	final StringBuilder sb = new StringBuilder();
		        	for (int i = 0; i < responseToUse.length(); i++) {
		        		char c = responseToUse.charAt(i);
		        		switch (c) {
		        			case '\n':
		        				// A single newline inside a paragraph just ends it. A second one
		        				// opens a new paragraph element.
		        				if (responseState.isInDiv()) {
		        					// remove the newline because the paragraph isn't done yet
		        					responseState.setInDiv(false);
		        				} else {
		        					// replace the newline with the new paragraph
		        		        	sb.append("</div><div class='assistant-response-p'>");
		        				}
		        				break;
		        			default:
		        				sb.append(c);
		        		}
		        	}
		        	responseToUse = sb.toString();
		    	}
			} else if (responseState.isInBullets()) {
				// if we're continuing a bulleted list, error correction from text ending at the end of the ul tag
				errorCorrection = 10;		// e.g. "</li></ul>"
				responseToUse = escapeHtmlText(responseToUse);
		    	if (responseToUse.contains("\n")) {
		        	final StringBuilder sb = new StringBuilder();
		        	for (int i = 0; i < responseToUse.length(); i++) {
		        		char c = responseToUse.charAt(i);
		        		switch (c) {
		        			case '\n':
		        				if (responseState.isInBullets()) {
			        				responseState.setInBullets(false);
			        			}
		        				break;
		        			default:
		        				sb.append(c);
		        		}
		        	}
		        	responseToUse = sb.toString();
		    	}
			} else if (responseToUse.startsWith("#")) {
				final int hCount = getHeadingLevel(responseToUse);
				String remainingString = responseToUse.substring(hCount);
				remainingString = escapeHtmlText(trimEndNewlines(remainingString));
				responseToUse = "<div class='assistant-response-h" + hCount + "'>" + remainingString + "</div>";
				responseState.setInDiv(!response.endsWith("\n"));
			} else if (responseToUse.startsWith(">")) {
				final String remainingString = escapeHtmlText(responseToUse.substring(">".length()));
				responseToUse = "<div class='assistant-response-bq'>" + remainingString + "</div>";
				responseState.setInDiv(true);
			} else if (responseToUse.startsWith("===")) {
				// we're going to ignore this since we're already formatting the response
				responseToUse = "";
			} 
			else if (responseToUse.startsWith("-")
					|| responseToUse.startsWith(" -")
					|| responseToUse.startsWith("+")
					|| responseToUse.startsWith(" +")
					|| (!responseToUse.startsWith("**") && (responseToUse.startsWith("*") ||	responseToUse.startsWith(" *")))) {
				final String remainingString = 
						escapeHtmlText(responseToUse.substring(
								responseToUse.startsWith(" ") ? 2 : 1));
				responseToUse = "<ul><li>" + remainingString + "</li></ul>";
				responseState.setInBullets(!response.endsWith("\n"));
			} else {
				responseToUse = "<div class='assistant-response-p'>" + escapeHtmlText(responseToUse) + "</div>";
				responseState.setInDiv(!response.endsWith("\n"));
			}
		}
		// Any "**" in the piece flips bold state. Opening wraps the rest in <b>...</b>, while
		// closing just drops the marker.
		if (responseToUse.contains("**")) {
			responseState.setBold(!responseState.isBold());
			if (responseState.isBold()) {
				responseToUse = insertBeforeClosingTags(responseToUse.replace("**", "<b>"), "</b>");
			} else {
				responseToUse = responseToUse.replace("**", "");
			}
		} else if (responseState.isBold()) {
			// Bold is still open, so the insert point must also skip the trailing "</b>".
			errorCorrection += 4;
		}
		// This runs after "**" is removed, so only single asterisks toggle italic here.
		if (responseToUse.contains("*")) {
			responseState.setItalic(!responseState.isItalic());
			if (responseState.isItalic()) {
				responseToUse = responseToUse.replace("*", "<i>") + "</i>";
			} else {
				responseToUse = responseToUse.replace("*", "");
			}
		} else if (responseState.isItalic()) {
			errorCorrection += 4;
		}
		for (int i = 0; i < extraNewlinesAtStart; i++) {
			responseToUse = "<div class='assistant-response-p'></div>" + responseToUse;
		}
		// This removes every remaining '#', including ones that are part of the text.
		responseToUse = responseToUse.replace("#", "");		// in case we didn't get the '#' before the space
		if (!responseToUse.isEmpty()) {
			javascriptResult = "addTextToResponse(\"" + encodeForHtml(responseToUse) + "\", " + errorCorrection + ");";
			getResponseState().insertIntoHtml(responseToUse, errorCorrection);
		}
		return javascriptResult;
	}

   private static String insertBeforeClosingTags(String html, String tag) {
	    final int end = html.endsWith("</li></ul>") ? html.length() - 10
	            : html.endsWith("</div>") ? html.length() - 6 : html.length();
	    return html.substring(0, end) + tag + html.substring(end);
	}

   private static String escapeHtmlText(String value) {
	    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

   private String trimEndNewlines(String value) {
	    return value != null ? value.replaceAll("[\\n\\r]+$", "") : "";
	}
	
	private int getHeadingLevel(String text) {
		int i = 0;
		while (i < text.length() && text.charAt(i) == '#') {
			i++;
		}
	    return i;
	}

	/**
	 * An empty input yields no pieces. Text after the last newline becomes a final piece without
	 * one.
	 */
	private static List<String> getSubstringsEndingWithNewline(String input) {
        List<String> result = new ArrayList<>();
        String regex = "(.*?\\n|[^\\n]+$)";  // Match until and including newline, or till the end of the string if no trailing newline
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result;
    }

    /**
     * Splits only before the first '*' of a run, so "**" stays together. "ab**c" gives "ab" and
     * "**c".
     */
    public List<String> getSubstringsStartingWithAsterisks(String input) {
        List<String> result = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        char lastCh = '\0';
        for (char ch: input.toCharArray()) {
        	if (ch == '*' && lastCh != '*' && sb.length() > 0) {
        		result.add(sb.toString());
        		sb.setLength(0);
        	}
        	sb.append(ch);
        	lastCh = ch;
        }
        if (sb.length() > 0) {
        	result.add(sb.toString());
        }

        return result;
    }

    /**
     * Escapes for a double-quoted JavaScript string. Backslashes go first so the escapes added
     * after them are not doubled.
     */
    private static String encodeForHtml(String responseToUse)
	{
    	  responseToUse = responseToUse.replace("\\", "\\\\");
    	  responseToUse = responseToUse.replace("\"", "\\\"");
    	  responseToUse = responseToUse.replace("\n", "\\n");
    	  responseToUse = responseToUse.replace("\r", "\\r");
		  responseToUse = responseToUse.replace("'", "\\'");

		  // A non-breaking space keeps this punctuation from wrapping onto a line of its own.
		  responseToUse = responseToUse.replace(" ?", "&nbsp;?");
		  responseToUse = responseToUse.replace(" !", "&nbsp;!");
		  responseToUse = responseToUse.replace(" :", "&nbsp;:");
		  return responseToUse;
	}

	/**
	 * Returns "" for a blank body or when there is no "error" object.
	 */
	protected static String getErrorMessageFromResponseBody(String responseBody) {
		String error = "";
		if (StringUtils.isNotBlank(responseBody)) {
			JsonParser parser = new JsonParser();
			JsonObject responseJson = parser.parse(responseBody);
			JsonObject errorJson = responseJson.getValueAsObject("error");
			if (errorJson != null) {
				error = errorJson.getValueAsString("message");
			}
		}
		return error;
	}
}
