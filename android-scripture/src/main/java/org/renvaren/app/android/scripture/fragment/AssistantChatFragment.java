/*
 * Runs a chat with an AI assistant inside the web viewer. The page sends each question back as an
 * "ASSISTANT-ASK-" link. The fragment decodes it, shows it on the page, builds the prompt and
 * system role from the library's assistant, and sends the history the AI manager keeps under one
 * conversation id. Each streamed reply is added to that history and posted to the handler, where
 * the manager turns it into JavaScript for the viewer. Scrolling hides or shows the bottom
 * navigation toolbar, and the bottom window inset follows whether that toolbar is showing.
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

/**
 * Displays the Assistant Chat Fragment
 */

public class AssistantChatFragment extends BaseViewerFragment {
    /**
     * Passed as the history limit when a reply finishes.
     */
    private static final int MAX_CHAT_MESSAGES = 20;
    /**
     * Every history call uses this key, so the page holds a single conversation in the manager.
     */
    private static final String CHAT_CONVERSATION_ID = "assistant-chat";
    /**
     * Distances are in dp and converted to pixels where used. Hiding the toolbar needs less
     * scrolling than showing it.
     */
    private static final int BOTTOM_NAV_SCROLL_JITTER_DIP = 4;
    private static final int BOTTOM_NAV_HIDE_THRESHOLD_DIP = 12;
    private static final int BOTTOM_NAV_SHOW_THRESHOLD_DIP = 32;

    private int mScrollY = 0;
    private int mBottomNavScrollAccumulator = 0;

    public static AssistantChatFragment newInstance() {
        return new AssistantChatFragment();
    }

    public int getPageMode() {
        return 10;
    }

    protected void displayContent() {
        addBottomNavigationToolbar(NavigationMenuItemType.CHAT, null);
        displayChatInViewer();
    }

    public void refreshContent() {
        displayChatInViewer();
        updateBottomNavigationToolbarColors();
    }

    /**
     * A move within the jitter threshold is dropped, not summed, because mScrollY has already
     * advanced. Other moves add up while they keep one direction, and a reversal restarts the
     * total. At one pixel per dp, scrolls of 6 and 7 px down give 13, which passes 12 and hides a
     * visible toolbar. A later 10 px scroll up restarts the total at -10, and the toolbar returns
     * only once it reaches -32. Reaching the top always shows it.
     */
    protected void onViewerScrolled() {
        if (!hasBottomNavigationToolbar())
            return;

        WebViewer viewer = getViewer();
        if (viewer == null)
            return;

        int prevScrollY = mScrollY;
        mScrollY = viewer.getScrollYPosition();

        if (mScrollY <= 0) {
            mBottomNavScrollAccumulator = 0;
            showBottomNavigationToolbar();
            return;
        }

        int deltaY = mScrollY - prevScrollY;
        int jitterThreshold = dpToPixels(BOTTOM_NAV_SCROLL_JITTER_DIP);
        if (Math.abs(deltaY) <= jitterThreshold)
            return;

        if ((mBottomNavScrollAccumulator > 0 && deltaY < 0)
                || (mBottomNavScrollAccumulator < 0 && deltaY > 0))
            mBottomNavScrollAccumulator = deltaY;
        else
            mBottomNavScrollAccumulator += deltaY;

        int hideThreshold = dpToPixels(BOTTOM_NAV_HIDE_THRESHOLD_DIP);
        int showThreshold = dpToPixels(BOTTOM_NAV_SHOW_THRESHOLD_DIP);

        if (mBottomNavScrollAccumulator >= hideThreshold && isBottomNavigationViewVisible()) {
            hideBottomNavigationToolbar();
            mBottomNavScrollAccumulator = 0;
        } else if (mBottomNavScrollAccumulator <= -showThreshold && !isBottomNavigationViewVisible()) {
            showBottomNavigationToolbar();
            mBottomNavScrollAccumulator = 0;
        }
    }

    /**
     * Clears the stored history under the chat id and resets the scroll state, so refreshContent
     * starts an empty conversation.
     */
    private void displayChatInViewer() {
        mScrollY = 0;
        mBottomNavScrollAccumulator = 0;
        BaseAIManager manager = getAIManager();
        if (manager != null)
            manager.clearChatHistory(CHAT_CONVERSATION_ID);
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

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mBottomNavigationListener = (CommonBaseFragment.OnBottomNavigationMenuListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    /**
     * Other link text is ignored, and a query that decodes to blank is dropped.
     */
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("ASSISTANT-ASK-")) {
            String encodedQuery = linkText.substring("ASSISTANT-ASK-".length());
            String query = decodeUrlPath(encodedQuery);
            if (StringUtils.isNotBlank(query)) {
                onAssistantQuerySubmitted(query);
            }
            return;
        }
        if (linkText.startsWith("ASSISTANT-STOP")) {
            stopAIManager();
            return;
        }
    }

    /**
     * Any running request is stopped first, and a null manager ends the call before anything is
     * shown. The role instructions become the system role only when the provider has no assistant
     * id; otherwise the role is empty. The question appears on the page before sending. Without an
     * assistant or an enabled provider, the pending reply is reset and an error is shown instead.
     */
    private void onAssistantQuerySubmitted(String query) {
        stopAIManager();
        Assistant assistant = getLibrary().getAssistant();
        String lang = getCurrentInterfaceLangCode();
        String prompt = assistant != null ? assistant.getPromptForUserQuery(query, lang) : query;
        BaseAIManager manager = getAIManager();
        if (manager == null)
            return;
        AIProvider provider = assistant != null ? assistant.getFirstEnabledProvider() : null;
        String systemRole = assistant != null && provider != null && !provider.hasAssistantId()
                ? assistant.getRoleInstructions() : "";
        Messages promptMessages = manager.addUserMessageToHistory(CHAT_CONVERSATION_ID, prompt, systemRole);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                // The "[DONE]" marker closes the reply and trims the history to MAX_CHAT_MESSAGES;
                // any other text is appended as a chunk. Both also go to the viewer.
                if ("[DONE]".equals(response))
                    manager.finalizeAssistantResponse(CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
                else
                    manager.appendAssistantResponse(CHAT_CONVERSATION_ID, response);
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String error) {
                // Resetting the pending reply keeps a partial answer out of the history before the
                // page is told to hide its cursor.
                manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
                writeResponseToUiThread("Error: " + error);
                runJavaScriptOnMainThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + error);
            }

            @Override
            public void onFailure(String message) {
                manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
                writeResponseToUiThread(message);
                runJavaScriptOnMainThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }
        };
        WebViewer viewer = getViewer();
        if (viewer != null)
        {
            // The query goes through encodeForJavaScript before it is placed inside the
            // double-quoted argument.
            String js = "addChatQuestion(\"" + encodeForJavaScript(query) + "\");";
            viewer.runJavaScript(js);
        }
        if (assistant != null && provider != null)
            manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature());
        else {
            manager.resetPendingAssistantResponse(CHAT_CONVERSATION_ID);
            writeResponseToUiThread("Error: No assistant provider is currently available.");
            runJavaScriptOnMainThread("hideCursor();");
        }
    }

    private BaseAIManager getAIManager() {
        ReaderApplication application = getReaderApplication();
        return application != null ? application.getAIManager() : null;
    }

    /**
     * Each chunk is posted to the fragment's handler, so viewer updates run on its thread in
     * posting order.
     */
    private void writeResponseToUiThread(String response) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    writeChunkReceivedToViewer(response);
                }
            }
        });
    }

    /**
     * Newlines become X in the debug log so a chunk stays on one log line. A missing manager or
     * viewer, or a blank script, writes nothing.
     */
    private void writeChunkReceivedToViewer(String response) {
        Log.d("AB-Assistant", response.replace('\n', 'X'));
        BaseAIManager manager = getAIManager();
        if (manager != null)
        {
            String javaScript = manager.getJavaScriptToRunInViewer(response);
            if (StringUtils.isNotBlank(javaScript))
            {
                WebViewer viewer = getViewer();
                if (viewer != null)
                    viewer.runJavaScript(javaScript);
            }
        }
    }

    private void stopAIManager() {
        BaseAIManager manager = getAIManager();
        if (manager != null)
            manager.stopThreads();
    }

    /**
     * A visible bottom bar that is not in side-bar form covers the bottom edge, so no inset is
     * added; otherwise the system bars' bottom inset is used.
     */
    protected int getBottomInset(View view, WindowInsetsCompat insets) {
        boolean bottomNavBarShowing = !isBottomNavigationSideBar()
                && isBottomNavigationViewVisible();
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        return bottomNavBarShowing ? 0 : systemBars.bottom;
    }
}
