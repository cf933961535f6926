/*
 * Sends a chat to Anthropic as a streaming messages request and turns the server-sent event stream
 * into text chunks for a ResponseListener. sendMessages moves the system message out of the list
 * into its own request field, clears the shared response state and starts the inherited
 * asynchronous call. processAsynchronousResponse then reads the body line by line and remembers
 * the latest event name, so each data line is parsed only under content_block_delta.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessage;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;

public class AnthropicManager extends AIManager {
    private static final String ANTHROPIC_VERSION = "2023-06-01";

    public AnthropicManager(AIProvider aiProvider) {
        super(aiProvider);
    }

    private AnthropicService getService() {
        return AnthropicApiClient.getAnthropicService(getProvider());
    }

    private String getVersion() {
        return ANTHROPIC_VERSION;
    }

    @Override
    public void sendMessages(Messages chatMessages, ResponseListener listener, float temperature) {
        AIMessages aiMessages = new AIMessages(chatMessages);
        // When the list has no system message, an empty string rather than null is sent as the
        // system text.
        String system = "";
        AIMessage systemMessageData = aiMessages.getSystemMessage();
        if (systemMessageData != null) {
            system = systemMessageData.getContent();
            // Removed so the system prompt is not also sent as a conversation turn.
            aiMessages.remove(systemMessageData);
        }

        AnthropicMessagesRequest messagesRequest = new AnthropicMessagesRequest(getTextModel(), system, aiMessages, temperature, true);

        Call<ResponseBody> call;
        getResponseState().clear();

        AnthropicService service = getService();
        call = service.getMessageStreaming(getProvider().getApiKey(), getVersion(), messagesRequest);
        callApiAsynchronous(call, listener);
    }

    @Override
    protected void processAsynchronousResponse(InputStream stream, ResponseListener listener) {
        try (InputStreamReader inputStream = new InputStreamReader(stream, StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(inputStream)) {

            Gson gson = new Gson();
            String line = "";
            String event = "";
            // Lines arrive as pairs such as "event: content_block_delta" then "data: {...}". Blank
            // separator lines are skipped, and the event name persists until the next event line.
            while ((line = in.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    if (line.startsWith("event:")) {
                        event = line.replaceFirst("event: ", "").trim();
                        if (event.equals("message_stop")) {
                            // The listener receives the literal "[DONE]" through the success
                            // callback, so it must tell this marker apart from real text. Reading
                            // carries on after it until the stream ends.
                            listener.onResponseSuccess("[DONE]");
                        }
                    } else if (line.startsWith("data:")) {
                        String data = line.replaceFirst("data: ", "").trim();
                        if (StringUtils.isNotBlank(data) && event.equals("content_block_delta")) {
                            boolean success = handleMessagesResponse(gson, data, listener);
                            if (!success) {
                                // A delta that parses to null has already been reported as an
                                // error, so reading stops.
                                break;
                            }
                        }
                    }
                }
                // Checking after each line lets a cancelling thread stop the read;
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    break;
                }
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResponseError("Error reading assistant stream");
        }
    }

    /**
     * Returns false only when the data parses to null, as Gson does for a literal JSON null.
     * Malformed JSON is silently skipped and reading goes on.
     */
    private boolean handleMessagesResponse(Gson gson, String data, ResponseListener listener) {
        boolean success = true;
        try {
            AnthropicContentDelta contentDelta = gson.fromJson(data, AnthropicContentDelta.class);
            if (contentDelta != null) {
                String content = contentDelta.getDeltaText();
                if (content != null && !content.isEmpty()) {
                    listener.onResponseSuccess(content);
                }
            } else {
                listener.onResponseError("Error reading assistant stream");
                success = false;
            }
        } catch (JsonSyntaxException e) {
            // Ignore data that cannot be parsed
        }

        return success;
    }
}
