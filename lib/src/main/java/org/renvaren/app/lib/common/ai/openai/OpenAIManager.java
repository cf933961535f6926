/*
 * Sends prompt messages to an OpenAI-style provider through the Chat Completions, Responses or
 * Assistants API, chosen by the provider's API type, and requests text-to-speech audio that is
 * saved to a file. Each message path wraps Messages in AIMessages, builds its request and clears
 * the inherited response state. It then either enqueues a Retrofit call whose callback reports one
 * result to the ResponseListener, or hands a streaming call to the inherited callApiAsynchronous.
 * processAsynchronousResponse switches on the API type again to parse streamed server-sent event
 * lines, forwarding each text fragment and a "[DONE]" marker to the listener. Chat requests carry
 * the optional user value and, for OAuth client-credentials providers, wait for a token first.
 */
package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessage;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AuthenticationMethod;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIMessageDelta;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIRunThreadRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatTextDelta;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatTypeResponse;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesRequest;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesResponse;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesTextDelta;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenAIManager extends AIManager {

    /**
     * Copied into the user field of each chat request built by createChatRequest; it is null until
     * setUser is called, and generateRandomUserName does not store its result here.
     */
    private String mUser;

    public OpenAIManager(AIProvider aiProvider) {
        super(aiProvider);
    }

    /**
     * Always asks for a streamed reply; the Assistants path takes no streaming flag or temperature
     * because its request is built only from the assistant id and the messages.
     */
    @Override
    public void sendMessages(Messages promptMessages, ResponseListener listener, float temperature) {
        // The default label sits before ASSISTANTS_API, but label order does not matter in a
        // switch: any API type other than RESPONSES_API and ASSISTANTS_API, CHAT_COMPLETIONS_API
        // included, goes to the Chat Completions path.
        switch (getProvider().getApiType()) {
            case RESPONSES_API:
                sendMessagesToResponsesApi(promptMessages, temperature, listener, true);
                break;
            default:
                sendMessagesToChat(promptMessages, temperature, listener, true);
                break;
            case ASSISTANTS_API:
                sendMessagesToAssistant(getProvider().getAssistantId(), promptMessages, listener);
                break;
        }
    }

    /**
     * Prepends a fixed helpful-assistant system prompt to one user message, so exactly two
     * messages are sent.
     */
    public void sendMessageToChat(String messageString, float temperature,
                                  ResponseListener listener, boolean useStreaming)
    {
        Messages messages = new Messages();
        messages.add("system", "You are a helpful assistant.");
        messages.add("user", messageString);

        sendMessagesToChat(messages, temperature, listener, useStreaming);
    }

    /**
     * Converts the caller's Messages once and picks the transport: with streaming the listener
     * gets fragments, without it one full generated text.
     */
    public void sendMessagesToChat(Messages messages, float temperature,
                                   ResponseListener listener, boolean useStreaming) {
        AIMessages aiMessages = new AIMessages(messages);
        if (useStreaming) {
            sendMessagesToChatWithStreaming(aiMessages, temperature, listener);
        } else {
            sendMessagesToChatWithoutStreaming(aiMessages, temperature, listener);
        }
    }

    /**
     * Same transport choice as sendMessagesToChat, applied to the request that
     * createResponsesRequest builds for the Responses API.
     */
    public void sendMessagesToResponsesApi(Messages messages, float temperature,
                                   ResponseListener listener, boolean useStreaming) {
        AIMessages aiMessages = new AIMessages(messages);
        if (useStreaming) {
            sendMessagesToResponsesApiWithStreaming(aiMessages, temperature, listener);
        } else {
            sendMessagesToResponsesApiWithoutStreaming(aiMessages, temperature, listener);
        }
    }

    /*----------------------------------------------------------------------------------------------
     | Responses API Methods
     ----------------------------------------------------------------------------------------------*/
    private void sendMessagesToResponsesApiWithoutStreaming(AIMessages messages,
                                                    float temperature, ResponseListener listener)
    {
        // The whole reply arrives as one OpenAIResponsesResponse, and its getGeneratedText is
        // passed to onResponseSuccess once.
        final OpenAIResponsesRequest request = createResponsesRequest(messages, temperature, false);
        // Resets the inherited response state so this request starts from empty state rather than
        // whatever a previous reply left behind.
        getResponseState().clear();
        Call<OpenAIResponsesResponse> call = getService().getResponse(getAuthHeaders(), request);
        call.enqueue(new Callback<OpenAIResponsesResponse>() {
            @Override
            public void onResponse(Call<OpenAIResponsesResponse> call,
                                   Response<OpenAIResponsesResponse> response) {
                // A successful status with a null body is treated as an error and reported with
                // the HTTP status message, not with any body content.
                if (response.isSuccessful() && response.body() != null) {
                    listener.onResponseSuccess(response.body().getGeneratedText());
                } else {
                    listener.onResponseError(response.message());
                }
            }

            @Override
            public void onFailure(Call<OpenAIResponsesResponse> call, Throwable t) {
                // Transport failures such as a lost connection reach onFailure, which is separate
                // from the onResponseError used for HTTP errors.
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Because processAsynchronousResponse dispatches on the provider's API type rather than on
     * which method started the call, using this public path with a provider of another type parses
     * the stream with that type's parser.
     */
    private void sendMessagesToResponsesApiWithStreaming(AIMessages messages, float temperature,
                                                    ResponseListener listener) {
        final OpenAIResponsesRequest request = createResponsesRequest(messages, temperature, true);
        getResponseState().clear();
        Call<ResponseBody> call = getService().getResponseStream(getAuthHeaders(), request);
        callApiAsynchronous(call, listener);
    }

    /**
     * Moves the system message out of the message list and into the request's instructions.
     * Example: for [system "Be brief", user "Hi"], the request input holds only user "Hi" and
     * instructions is "Be brief". With no system message, the list is sent as is and instructions
     * is never set. The removal changes the AIMessages that was passed in.
     */
    protected OpenAIResponsesRequest createResponsesRequest(AIMessages messages, float temperature,
                                                            boolean stream) {
        AIMessage systemMessage = messages.getSystemMessage();
        if (systemMessage != null) {
            messages.remove(systemMessage);
        }
        OpenAIResponsesRequest request =
                new OpenAIResponsesRequest(getProvider(), getTextModel(), messages,
                                            temperature, stream);
        if (systemMessage != null) {
            request.setInstructions(systemMessage.getContent());
        }
        return request;
    }

    /*----------------------------------------------------------------------------------------------
     | Assistant Methods
     ----------------------------------------------------------------------------------------------*/
    public void sendMessageToAssistant(String assistantId, String messageString,
                                       ResponseListener listener)
    {
        // Builds a list with only the user message, unlike sendMessageToChat, which also adds a
        // system prompt.
        Messages messages = new Messages();
        messages.add("user", messageString);

        // Passing an AIMessages argument selects the private overload below, which builds the run
        // request and streams the reply.
        sendMessagesToAssistant(assistantId, new AIMessages(messages), listener);
    }

    /**
     * Public overload taking Messages; sendMessages calls this form, and it delegates after
     * wrapping the messages in AIMessages.
     */
    public void sendMessagesToAssistant(String assistantId, Messages messages,
                                                ResponseListener listener) {
        AIMessages aiMessages = new AIMessages(messages);
        sendMessagesToAssistant(assistantId, aiMessages, listener);
    }

    /*----------------------------------------------------------------------------------------------
     | Chat Completion Methods
     ----------------------------------------------------------------------------------------------*/
    private void sendMessagesToChatWithoutStreaming(AIMessages messages,
                                                    float temperature, ResponseListener listener) {
        final AIChatRequest request = createChatRequest(messages, temperature, false);
        getResponseState().clear();
        final ResponseListener chatListener = listener;
        // For OAuth client-credentials providers, a token is requested first. The chat call and
        // its headers are built only inside the success callback, after the token request has
        // finished; the string passed to that callback is not used.
        if (getProvider().getAuthenticationMethod() == AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS) {
            requestAuthToken(new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    sendChatCompletionRequest(request, chatListener);
                }

                @Override
                public void onResponseError(String error) {
                    // Token errors and failures go unchanged to the caller's listener, and no chat
                    // request is sent.
                    chatListener.onResponseError(error);
                }

                @Override
                public void onFailure(String cause) {
                    chatListener.onFailure(cause);
                }
            });
        } else {
            // Other authentication methods send at once, using the headers the provider already
            // holds.
            sendChatCompletionRequest(request, listener);
        }
    }

    /**
     * Retrofit calls exactly one of onResponse or onFailure per enqueued call, so the listener
     * receives exactly one of onResponseSuccess, onResponseError or onFailure per request.
     */
    private void sendChatCompletionRequest(AIChatRequest request, ResponseListener listener) {
        Call<OpenAIChatResponse> call = getChatCompletion(request);
        call.enqueue(new Callback<OpenAIChatResponse>() {
            @Override
            public void onResponse(Call<OpenAIChatResponse> call,
                                   Response<OpenAIChatResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String generatedText = response.body().getGeneratedText();
                    listener.onResponseSuccess(generatedText);
                } else {
                    listener.onResponseError(response.message());
                }
            }

            @Override
            public void onFailure(Call<OpenAIChatResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Mirrors sendMessagesToChatWithoutStreaming, including the token step, but ends in
     * sendChatCompletionStreamRequest, so fragments arrive through the stream parser.
     */
    private void sendMessagesToChatWithStreaming(AIMessages messages, float temperature,
                                      ResponseListener listener) {
        final AIChatRequest request = createChatRequest(messages, temperature, true);
        getResponseState().clear();
        final ResponseListener chatListener = listener;
        if (getProvider().getAuthenticationMethod() == AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS) {
            requestAuthToken(new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    sendChatCompletionStreamRequest(request, chatListener);
                }

                @Override
                public void onResponseError(String error) {
                    chatListener.onResponseError(error);
                }

                @Override
                public void onFailure(String cause) {
                    chatListener.onFailure(cause);
                }
            });
        } else {
            sendChatCompletionStreamRequest(request, listener);
        }
    }

    /**
     * Only creates the streaming call; reading the body is left to callApiAsynchronous.
     */
    private void sendChatCompletionStreamRequest(AIChatRequest request, ResponseListener listener) {
        Call<ResponseBody> call = getChatCompletionStream(request);
        callApiAsynchronous(call, listener);
    }

    /**
     * Being protected, this can be overridden, but getChatCompletion and getChatCompletionStream
     * cast its result to OpenAIChatRequest. An override must therefore still return that type, or
     * a ClassCastException follows.
     */
    protected AIChatRequest createChatRequest(AIMessages messages,
                                              float temperature, boolean stream) {
        OpenAIChatRequest request = new OpenAIChatRequest(getProvider(), getTextModel(),
                                            messages, temperature, stream);
        // Copies mUser, which is null if setUser was never called.
        request.setUser(getUser());
        return request;
    }

    protected Call<OpenAIChatResponse> getChatCompletion(AIChatRequest request) {
        OpenAIService openAIService = getService();
        return openAIService.getChatCompletion(getAuthHeaders(),
            (OpenAIChatRequest)request);
    }

    protected Call<ResponseBody> getChatCompletionStream(AIChatRequest request) {
        OpenAIService openAIService = getService();
        return openAIService.getChatCompletionStream(getAuthHeaders(),
            (OpenAIChatRequest)request);
    }

    /**
     * Asks OpenAIApiClient for a service on every call, so the service uses the provider's
     * settings as they are at that moment.
     */
    public OpenAIService getService() {
        return OpenAIApiClient.getOpenAIService(getProvider());
    }

    /*----------------------------------------------------------------------------------------------
     | Auth Helper Methods
     ----------------------------------------------------------------------------------------------*/
    protected Map<String, String> getAuthHeaders() {
        // Header hook used by the chat and Responses paths. sendMessagesToAssistant and
        // createSpeech read getProvider().getAuthHeaders() directly, so overriding this method
        // does not change their headers.
        return getProvider().getAuthHeaders();
    }

    /*----------------------------------------------------------------------------------------------
     | Async Response handling
     ----------------------------------------------------------------------------------------------*/
    @Override
    protected void processAsynchronousResponse(InputStream inputStream, ResponseListener listener) {
        // Chooses the parser by the provider's current API type. A type that matches none of the
        // three cases leaves the stream unread.
        switch (getProvider().getApiType()) {
            case ASSISTANTS_API:
                processAssistantStreamResponse(inputStream, listener);
                break;
            case RESPONSES_API:
                processResponseApiStreamResponse(inputStream, listener);
                break;
            case CHAT_COMPLETIONS_API:
                processChatStreamResponse(inputStream, listener);
                break;
        }
    }

    /**
     * Reads the chat stream line by line as server-sent events. "[DONE]" is passed on as a success
     * value, so listeners must treat that exact string as the end marker and not as text. Example:
     * the line data: {"choices":[...]} becomes {"choices":[...]} and goes to
     * handleChatResponseWithChoices.
     */
    private void processChatStreamResponse(InputStream inputStream, ResponseListener listener)
    {
        try {
            // UTF-8 is set explicitly so decoding does not depend on the platform's default
            // charset.
            InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            Gson gson = new Gson();
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    // replaceFirst takes a regular expression, but "data: " has no special
                    // characters, so it removes the first literal occurrence, which is the prefix
                    // on a data line; a line without it is kept whole.
                    String dataContent = line.replaceFirst("data: ", "").trim();
                    if (StringUtils.isNotBlank(dataContent)) {
                        if (dataContent.equalsIgnoreCase("[DONE]")) {
                            listener.onResponseSuccess("[DONE]");
                        } else {
                            boolean success = true;
                            // Only payloads that begin exactly with {"type": go to the typed-event
                            // parser. Anything else, including the same JSON with a space or with
                            // its keys in another order, is parsed as a choices-style chunk.
                            if (dataContent.startsWith("{\"type\":")) {
                                success = handleChatResponseWithType(gson,
                                    dataContent, listener);
                            } else {
                                success = handleChatResponseWithChoices(gson,
                                    dataContent, listener);
                            }
                            // A false result ends the loop early; the streams are still closed
                            // after the loop.
                            if (!success) {
                                break;
                            }
                        }
                    }
                }
                // Thread.interrupted also clears the interrupt flag, so once this breaks the
                // thread no longer reads as interrupted to later code.
                if (Thread.interrupted()) {
                    break; // Break the loop if the thread is interrupted
                }
            }
            // The streams are closed only on normal exit; an IOException skips these lines and is
            // reported to the listener.
            reader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResponseError(e.getMessage());
        }
    }

    /**
     * Returns true whenever the chunk parses with a non-null type; unknown types are skipped but
     * still count as success. A parse error or a missing type returns false, which stops the
     * stream loop without notifying the listener.
     */
    private boolean handleChatResponseWithType(Gson gson, String messageDataString,
                                ResponseListener listener) {
        boolean success = false;
        try {
            OpenAIChatTypeResponse chatResponse = gson.fromJson(messageDataString,
                OpenAIChatTypeResponse.class);
            if (chatResponse != null && chatResponse.getType() != null) {
                String type = chatResponse.getType();
                switch (type) {
                    case "text-delta":
                        listener.onResponseSuccess(chatResponse.getDelta());
                        break;
                    case "tool-input-delta":
                        // The input delta is itself a JSON string, so it is parsed a second time
                        // into OpenAIChatTextDelta, and only its summary is forwarded.
                        String deltaObj = chatResponse.getInputTextDelta();
                        if (deltaObj != null) {
                            OpenAIChatTextDelta textDelta = gson.fromJson(deltaObj,
                                OpenAIChatTextDelta.class);
                            if (textDelta != null) {
                                listener.onResponseSuccess(textDelta.getSummary());
                            }
                        }
                        break;
                }
                success = true;
            }
        } catch (JsonSyntaxException e) {
            System.err.println("JSON syntax error: " + e.getMessage());
        } catch (JsonParseException e) {
            // Catches Gson parse errors other than JsonSyntaxException. That class is a subclass,
            // so its catch has to come first for this code to compile.
            System.err.println("General JSON parse error: " + e.getMessage());
        }
        return success;
    }

    /**
     * Starts from true, unlike the typed handler, so a JSON parse error is only logged and the
     * loop goes on to the next line. A chunk that parses but has no choices is reported through
     * onResponseError and stops the loop.
     */
    private boolean handleChatResponseWithChoices(Gson gson, String messageDataString,
                                    ResponseListener listener) {
        boolean success = true;
        try {
            OpenAIChatResponse chatResponse = gson.fromJson(messageDataString,
                    OpenAIChatResponse.class);
            if (chatResponse != null && chatResponse.getChoices() != null) {
                String text = chatResponse.getGeneratedDeltaText();
                // Null or empty deltas are skipped, so the listener never receives an empty
                // fragment.
                if (text != null && !text.isEmpty()) {
                    listener.onResponseSuccess(text);
                }
            } else {
                listener.onResponseError("Error reading chat completion stream");
                success = false;
            }
        } catch (JsonSyntaxException e) {
            System.err.println("JSON syntax error: " + e.getMessage());
        } catch (JsonParseException e) {
            System.err.println("General JSON parse error: " + e.getMessage());
        }
        return success;
    }

    /**
     * Same line loop as processChatStreamResponse. A line without the data prefix, such as an
     * event: line, is kept whole and goes to handleResponseApiEvent, where a parse failure is only
     * logged.
     */
    private void processResponseApiStreamResponse(InputStream inputStream, ResponseListener listener) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            Gson gson = new Gson();
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    String dataContent = line.replaceFirst("data: ", "").trim();
                    if (StringUtils.isNotBlank(dataContent)) {
                        if (dataContent.equalsIgnoreCase("[DONE]")) {
                            listener.onResponseSuccess("[DONE]");
                        } else {
                            boolean success = handleResponseApiEvent(gson, dataContent, listener);
                            if (!success) {
                                break;
                            }
                        }
                    }
                }
                if (Thread.interrupted()) {
                    break; // Break the loop if the thread is interrupted
                }
            }
            reader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResponseError(e.getMessage());
        }
    }

    private boolean handleResponseApiEvent(Gson gson, String eventDataString,
                                   ResponseListener listener) {
        try {
            OpenAIResponsesTextDelta responseEvent =
                    gson.fromJson(eventDataString, OpenAIResponsesTextDelta.class);
            // Only events of type response.output_text.delta with a non-empty delta are forwarded;
            // every other event type is dropped.
            if (responseEvent != null && "response.output_text.delta".equals(responseEvent.getType())) {
                String text = responseEvent.getDelta();
                if (text != null && !text.isEmpty()) {
                    listener.onResponseSuccess(text);
                }
            }
        } catch (JsonSyntaxException e) {
            System.err.println("JSON syntax error: " + e.getMessage());
        } catch (JsonParseException e) {
            System.err.println("General JSON parse error: " + e.getMessage());
        }
        // Always continue reading; ignore irrelevant events
        return true;
    }


    /**
     * Builds the run request from the assistant id and the messages and streams the reply through
     * callApiAsynchronous; unlike the chat path, there is no OAuth token step.
     */
    private void sendMessagesToAssistant(String assistantId, AIMessages messages,
                                                 ResponseListener listener) {

        final OpenAIRunThreadRequest request = new OpenAIRunThreadRequest (assistantId, messages);
        getResponseState().clear();
        OpenAIService openAIService = getService();
        Call<ResponseBody> call = openAIService.createAndRunThread(getProvider().getAuthHeaders(),
                                                                            request);
        callApiAsynchronous(call, listener);
    }

    private void processAssistantStreamResponse(InputStream inputStream, ResponseListener listener) {
        // The reader below uses the platform default charset, unlike the UTF-8 readers in the
        // other two parsers.
        try {
            // Read the streaming content
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            Gson gson = new Gson();
            // Holds the most recent event: value so the data: line after it can be matched to it.
            // Because it starts empty, data that comes before any event line is ignored, except
            // "[DONE]".
            String eventKey = "";
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    // Only event: and data: lines are used; any other non-blank line is skipped.
                    if (line.startsWith("event:")) {
                        eventKey = line.replaceFirst("event: ", "").trim();
                    } else if (line.startsWith("data:")) {
                        String dataContent = line.replaceFirst("data: ", "").trim();
                        if (StringUtils.isNotBlank(dataContent)) {
                            if (dataContent.equalsIgnoreCase("[DONE]")) {
                                listener.onResponseSuccess("[DONE]");
                            } else if (eventKey.equals("thread.message.delta")) {
                                boolean success = handleAssistantResponse(gson, dataContent, listener);
                                if (!success) {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (Thread.interrupted()) {
                    break; // Break the loop if the thread is interrupted
                }
            }
            reader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResponseError(e.getMessage());
        }
    }

    /**
     * Reports an error and stops the loop only when the payload parses to null, while a syntax
     * error is silently skipped. Other JsonParseException types are caught neither here nor by the
     * caller's IOException handler, so they propagate out of processAssistantStreamResponse.
     */
    private boolean handleAssistantResponse(Gson gson, String messageDataString,
                                            ResponseListener listener) {
        boolean success = true;
        try {
            OpenAIMessageDelta openAIMessageDelta =
                gson.fromJson(messageDataString, OpenAIMessageDelta.class);
            if (openAIMessageDelta != null) {
                String text = openAIMessageDelta.getDeltaText();
                if (text != null && !text.isEmpty()) {
                    listener.onResponseSuccess(text);
                }
            } else {
                listener.onResponseError("Error reading assistant stream");
                success = false;
            }
        } catch (JsonSyntaxException e) {
        }
        return success;
    }

    /*----------------------------------------------------------------------------------------------
     | Speech Methods
     ----------------------------------------------------------------------------------------------*/
    /**
     * Gets MP3 output of specified text in the specified voice
     * @param input  The text to be converted to speech
     * @param voice  The voice to use
     */
    public void createSpeech(String input, String voice, ResponseListener listener) {
        // The model name is fixed to tts-1. On success the audio is written to disk before the
        // listener is told, and success carries an empty string; the audio exists only in the
        // file.
        OpenAISpeechRequest request = new OpenAISpeechRequest("tts-1", input, voice);

        OpenAIService openAIService = getService();
        Call<ResponseBody> call = openAIService.getSpeech(getProvider().getAuthHeaders(), request);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        saveMp3ToFile(response.body());
                    } catch (RuntimeException e) {
                        // A failed write is reported as an error instead of success.
                        listener.onResponseError(e.getMessage());
                        return;
                    }
                    listener.onResponseSuccess("");
                } else {
                    listener.onResponseError(response.message());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Copies the body to myAudio.mp3, a relative path resolved against the process's working
     * directory. FileOutputStream truncates an existing file, so each call replaces the previous
     * audio.
     */
    private void saveMp3ToFile(ResponseBody body) {

        try {
            File mp3FileSave = new File("myAudio.mp3");
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4096-byte chunks, so the whole audio is never held in memory; read
                // returns -1 at the end of the body.
                byte[] fileReader = new byte[4096];

                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(mp3FileSave);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    // Writes only the bytes actually read, because the last chunk can be shorter
                    // than the buffer.
                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                }

                outputStream.flush();
            } catch (IOException e) {
                // Copy errors are wrapped in RuntimeException, which createSpeech catches and
                // reports through onResponseError; the finally block still runs first.
                throw new RuntimeException(e);
            } finally {
                // The null checks cover a failure before a stream was opened. For example, if the
                // FileOutputStream constructor throws, inputStream is set and outputStream is
                // still null.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Catches the IOException that close() in the finally block can throw and wraps it the
            // same way.
            throw new RuntimeException(e);
        }
    }

    public String getUser() {
        return mUser;
    }

    /**
     * In this class only chat requests use this value; Responses, Assistants and speech requests
     * ignore it.
     */
    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Returns a new 10-character name on each call without storing it; it must be passed to
     * setUser to take effect.
     */
    public String generateRandomUserName() {
        return generateRandomString(10);
    }

    /**
     * Draws each character uniformly from 36 symbols, lowercase letters followed by digits, giving
     * 36^10 possible strings.
     */
    private static String generateRandomString(int length) {
        String characters = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder randomString = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            // nextInt(36) returns 0 to 35. Example: 0 picks 'a', 26 picks '0' and 35 picks '9'.
            int index = random.nextInt(characters.length());
            randomString.append(characters.charAt(index));
        }

        return randomString.toString();
    }
}
