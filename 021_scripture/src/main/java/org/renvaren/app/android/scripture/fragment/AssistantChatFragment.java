/*
 * Runs a chat with an AI assistant inside an HTML page in the web viewer, where the user's actions
 * arrive as link presses. Showing the page clears the stored conversation. An "ASSISTANT-ASK-"
 * link stops any running request, builds a prompt, adds it to the shared AI manager's history
 * under one conversation id, shows the question through JavaScript, and sends the messages.
 * Streamed chunks go into that history and are also posted to the handler, which turns each one
 * into JavaScript for the viewer. The "[DONE]" marker finalizes the reply, and an error discards
 * the partial reply.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;

public class AssistantChatFragment extends BaseViewerFragment {

	/**
	 * Limit passed to finalizeAssistantResponse each time a reply completes.
	 */
	private static final int MAX_CHAT_MESSAGES = 20;
	/**
	 * Key for the single conversation this fragment keeps in the shared AI manager; clear, add,
	 * append, finalize and reset all use it.
	 */
	private static final String CHAT_CONVERSATION_ID = "assistant-chat";

	public static AssistantChatFragment newInstance() {
		return new AssistantChatFragment();
	}

	@Override
	public int getPageMode() {
		return 10;
	}

	@Override
	protected void displayContent() {
		addBottomNavigationToolbar(NavigationMenuItemType.CHAT, null);
		displayChatInViewer();
	}

	/**
	 * The stored history is cleared first, so each display starts a new conversation. JavaScript
	 * is enabled before loading because later steps call page functions such as addChatQuestion
	 * and hideCursor.
	 */
	private void displayChatInViewer() {
		BaseAIManager manager = getAIManager();
		if (manager != null) {
			manager.clearChatHistory(CHAT_CONVERSATION_ID);
		}
		AssistantDisplayWriter assistantWriter = getReaderDataManager().getAssistantDisplayWriter();
		assistantWriter.setLangCode(getCurrentInterfaceLangCode());
		String html = assistantWriter.getHtmlForAssistantChatPage("", "");
		WebViewer viewer = getViewer();
		viewer.enableJavaScript();
		viewer.loadHtml(html);
	}

	private String getCurrentInterfaceLangCode() {
		return getLibrary().getConfig().getCurrentInterfaceLanguage().getCode();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Contexts that are not activities leave the listener unset; an activity without the
		// interface fails here with a message naming it.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mBottomNavigationListener = (CommonBaseFragment.OnBottomNavigationMenuListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
			}
		}
	}

	@Override
	protected void handleLinkPressed(String path) {
		String linkText = StringUtils.removePathFromUrl(path);
		// "ASSISTANT-ASK-" is 14 characters, so substring(14) leaves only the encoded question.
		// For example, "ASSISTANT-ASK-Who%20wrote%20it" decodes to "Who wrote it". Blank questions
		// are ignored.
		if (linkText.startsWith("ASSISTANT-ASK-")) {
			String encodedQuery = linkText.substring(14);
			String query = decodeUrlPath(encodedQuery);
			if (StringUtils.isNotBlank(query))
				onAssistantQuerySubmitted(query);

		} else if (linkText.startsWith("ASSISTANT-STOP")) {
			stopAIManager();
		}
	}

	private void onAssistantQuerySubmitted(String query) {
		// Any request still running is stopped before a new one starts.
		stopAIManager();

		Assistant assistant = getLibrary().getAssistant();
		String lang = getCurrentInterfaceLangCode();
		// Without an assistant, the raw question itself becomes the prompt.
		String prompt = (assistant != null) ? assistant.getPromptForUserQuery(query, lang) : query;

		final BaseAIManager manager = getAIManager();
		if (manager == null) {
			return;
		}

		AIProvider provider = (assistant != null) ? assistant.getFirstEnabledProvider() : null;
		// Role instructions are sent as the system role only when the provider has no assistant
		// id; otherwise an empty role is passed.
		String systemRole = (assistant != null && provider != null && !provider.hasAssistantId()) ? assistant.getRoleInstructions() : "";
		Messages promptMessages = manager.addUserMessageToHistory(CHAT_CONVERSATION_ID, prompt, systemRole);

		ResponseListener responseListener = new ResponseListener() {
			@Override
			public void onResponseSuccess(String textContent) {
				// Both the "[DONE]" marker and ordinary chunks are forwarded to the viewer after
				// the history is updated, so the manager decides what JavaScript the marker
				// produces.
				if ("[DONE]".equals(textContent)) {
					manager.finalizeAssistantResponse(CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
				} else {
					manager.appendAssistantResponse(CHAT_CONVERSATION_ID, textContent);
				}
				writeResponseToUiThread(textContent);
			}

			@Override
			public void onResponseError(String errorMessage) {
				// The partly collected reply is discarded and the cursor hidden. Errors get an
				// "Error: " prefix, while failures show the message unchanged.
				manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
				writeResponseToUiThread("Error: " + errorMessage);
				runJavaScriptOnMainThread("hideCursor();");
				Log.i("AB-Assistant", "Response Error: " + errorMessage);
			}

			@Override
			public void onFailure(String errorMessage) {
				manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
				writeResponseToUiThread(errorMessage);
				runJavaScriptOnMainThread("hideCursor();");
				Log.i("AB-Assistant", "Response Failure: " + errorMessage);
			}
		};

		// The question is added to history and shown whenever a manager exists, but it is sent
		// only when both an assistant and an enabled provider exist.
		WebViewer viewer = getViewer();
		if (viewer != null) {
			// encodeForJavaScript escapes the question because it is embedded in a double-quoted
			// JavaScript string literal.
			String js = "addChatQuestion(\"" + encodeForJavaScript(query) + "\");";
			viewer.runJavaScript(js);
		}

		if (assistant != null && provider != null) {
			manager.sendMessages(promptMessages, responseListener,
				AssistantTask.getDefaultTemperature(), provider.getAssistantId());
		}
	}

	private BaseAIManager getAIManager() {
		ReaderApplication application = getReaderApplication();
		return (application != null) ? (BaseAIManager) application.getAIManager() : null;
	}

	/**
	 * Posts to the fragment's handler, so the viewer is updated there rather than on the thread
	 * that delivered the callback.
	 */
	private void writeResponseToUiThread(final String response) {
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (this) {
					writeChunkReceivedToViewer(response);
				}
			}
		});
	}

	private void writeChunkReceivedToViewer(String response) {
		// Newlines are replaced with 'X' so each chunk stays on one log line.
		Log.d("AB-Assistant", response.replace('\n', 'X'));
		BaseAIManager manager = getAIManager();
		if (manager != null) {
			String javaScript = manager.getJavaScriptToRunInViewer(response);
			// The manager may return blank JavaScript for a chunk, in which case nothing runs.
			if (StringUtils.isNotBlank(javaScript)) {
				WebViewer viewer = getViewer();
				if (viewer != null) {
					viewer.runJavaScript(javaScript);
				}
			}
		}
	}

	private void stopAIManager() {
		BaseAIManager manager = getAIManager();
		if (manager != null) {
			manager.stopThreads();
		}
	}

	@Override
	protected int getBottomInset(View view, WindowInsetsCompat insets) {
		Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		// When the bottom toolbar is present, it takes up the system bar space, so no extra bottom
		// inset is applied.
		return hasBottomNavigationToolbar() ? 0 : systemBarInsets.bottom;
	}

}
