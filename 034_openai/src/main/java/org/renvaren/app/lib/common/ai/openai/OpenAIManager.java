/*
 * Sends chat, assistant and text-to-speech requests to OpenAI through Retrofit and reports results
 * to a ResponseListener. The public entry points build a Messages list and wrap it in AIMessages.
 * They then pick a one-shot chat call, a streamed chat call or a streamed assistant thread run.
 * Streamed calls go to the base class's callApiAsynchronous with a call-type constant, and the
 * overridden processAsynchronousResponse uses that constant to route the InputStream to a
 * line-by-line server-sent-event parser. Each parsed chunk reaches the listener as it arrives, and
 * the literal "[DONE]" is forwarded as a final marker.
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
import java.util.Random;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIMessageDelta;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIRunThreadRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatTextDelta;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatTypeResponse;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps one piece of its own mutable state, the user string. Auth headers, the service client, the
 * text model and the response state come from the AIProvider given to the base class and from
 * base-class accessors.
 */
public class OpenAIManager extends AIManager {
    /**
     * Optional end-user identifier copied onto every chat request, streamed or not, via setUser.
     * Assistant and speech requests do not carry it, and it stays null until setUser is called.
     */
    private String mUser;

    public OpenAIManager(AIProvider provider) {
        super(provider);
    }

    /**
     * =============== API CALL TYPES ==============
     */
    private static final int OPENAI_CHAT = 1;
    /**
     * Call-type tags passed to callApiAsynchronous and switched on in processAsynchronousResponse.
     * A value matching neither case is silently ignored there, so any new call type needs its own
     * case.
     */
    private static final int OPENAI_ASSISTANT = 2;


    /**
     * =================== CHAT COMPLETIONS ===================
     */

    public void sendMessages(Messages promptMessages, ResponseListener listener, float temperature, String assistantId) {
        // A non-blank assistant id takes the assistant-thread path, where temperature is unused.
        // Otherwise the messages go to chat completions, always streamed; for example an
        // assistantId of "" or "  " selects chat.
        if (StringUtils.isNotBlank(assistantId)) {
            sendMessagesToAssistant(assistantId, promptMessages, listener);
        } else {
            sendMessagesToChat(promptMessages, temperature, listener, true);
        }
    }

    /**
     * Builds a two-message conversation with a fixed system prompt placed before the user text, so
     * callers cannot supply their own system message through this method.
     */
    public void sendMessageToChat(String message, float temperature, ResponseListener listener, boolean stream) {
        Messages messages = new Messages();
        messages.add("system", "You are a helpful assistant.");
        messages.add("user", message);
        sendMessagesToChat(messages, temperature, listener, stream);
    }

    public void sendMessagesToChat(Messages promptMessages, float temperature, ResponseListener listener, boolean stream) {
        // The conversion to AIMessages happens once here, so the streaming and non-streaming paths
        // both receive the same converted list.
        AIMessages messages = new AIMessages(promptMessages);

        if (stream) {
            sendMessagesToChatWithStreaming(messages, temperature, listener);
        } else {
            sendMessagesToChatWithoutStreaming(messages, temperature, listener);
        }
    }

    public void sendMessageToAssistant(String assistantId, String message, ResponseListener listener) {
        Messages messages = new Messages();
        messages.add("user", message);
        // Passing an AIMessages selects the private AIMessages overload, which starts the thread
        // run. Only a single user message is sent, with no system prompt.
        sendMessagesToAssistant(assistantId, new AIMessages(messages), listener);
    }

    public void sendMessagesToAssistant(String assistantId, Messages promptMessages, ResponseListener listener) {
        AIMessages messages = new AIMessages(promptMessages);
        sendMessagesToAssistant(assistantId, new AIMessages(promptMessages), listener);
    }

    /**
     * Sends one request with stream=false and delivers the whole generated text in a single
     * onResponseSuccess call; no "[DONE]" marker is sent on this path.
     */
    private void sendMessagesToChatWithoutStreaming(AIMessages messages, float temperature, ResponseListener listener) {
        OpenAIChatRequest chatRequest = new OpenAIChatRequest(getProvider(), getTextModel(),
                messages, temperature, false);
        chatRequest.setUser(getUser());
        // Base-class response state is reset before each chat and assistant request, but not
        // before speech requests.
        getResponseState().clear();
        OpenAIService openAIService = getOpenAIService();
        Call<OpenAIChatResponse> call = openAIService.getChatCompletion(getProvider().getAuthHeaders(), chatRequest);
        call.enqueue(new Callback<OpenAIChatResponse>() {
            @Override
            public void onResponse(Call<OpenAIChatResponse> call, Response<OpenAIChatResponse> response) {
                // A non-2xx status or an empty body goes to onResponseError with the HTTP status
                // message. Transport failures arrive in onFailure instead, so listeners see three
                // distinct outcomes.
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
     * The service is looked up from the provider on every request rather than held in this class.
     */
    private OpenAIService getOpenAIService() {
        return OpenAIApiClient.getOpenAIService(getProvider());
    }

    /**
     * Builds the same request as the non-streaming path but with stream=true, and receives a raw
     * ResponseBody so that processChatStreamResponse can parse the chunks by hand.
     */
    private void sendMessagesToChatWithStreaming(AIMessages messages, float temperature, ResponseListener listener) {
        OpenAIChatRequest chatRequest = new OpenAIChatRequest(getProvider(), getTextModel(),
                messages, temperature, true);
        chatRequest.setUser(getUser());
        getResponseState().clear();
        OpenAIService openAIService = getOpenAIService();
        Call<ResponseBody> call = openAIService.getChatCompletionStream(getProvider().getAuthHeaders(), chatRequest);
        callApiAsynchronous(call, listener, OPENAI_CHAT);
    }

    @Override
    protected void processAsynchronousResponse(InputStream inputStream, ResponseListener listener, int callType) {
        switch (callType) {
            case OPENAI_CHAT:
                processChatStreamResponse(inputStream, listener);
                break;
            case OPENAI_ASSISTANT:
                processAssistantStreamResponse(inputStream, listener);
                break;
        }
    }

    /**
     * Reads the body as UTF-8 server-sent events, one line at a time. The loop ends at end of
     * stream, when a handler reports an unusable chunk, or when the thread is interrupted. A read
     * error is passed to onResponseError.
     */
    private void processChatStreamResponse(InputStream inputStream, ResponseListener responseListener) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            Gson gson = new Gson();
            while ((line = bufferedReader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    // replaceFirst takes a regex, but this pattern has no special characters, so
                    // it strips the literal prefix: "data: {...}" becomes "{...}". A line without
                    // the prefix is left unchanged.
                    String data = line.replaceFirst("data: ", "").trim();
                    if (StringUtils.isNotBlank(data)) {
                        // The end marker is passed on as the literal text "[DONE]", so listeners
                        // must tell it apart from content. Reading continues until the stream
                        // itself closes.
                        if (data.equalsIgnoreCase("[DONE]")) {
                            responseListener.onResponseSuccess("[DONE]");
                        } else {
                            // Typed stream events start with a "type" field; others carry choices
                            if (data.startsWith("{\"type\":")) {
                                boolean responseParsed = handleChatResponseWithType(gson, data, responseListener);
                                if (!responseParsed) {
                                    break;
                                }
                            } else {
                                boolean responseParsed = handleChatResponseWithChoices(gson, data, responseListener);
                                if (!responseParsed) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Thread.interrupted() also clears the interrupt flag. It is checked once per
                // line, so cancellation takes effect only after the current readLine returns.
                if (Thread.interrupted()) {
                    break;
                }
            }
            // These closes run only on the normal exit paths; an IOException jumps past them to
            // the catch.
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            responseListener.onResponseError(e.getMessage());
        }
    }

    /**
     * Returns true whenever the chunk parses and has a type, even an unhandled type. A null
     * result, a missing type or a JSON error returns false, and that stops the caller's read loop.
     */
    private boolean handleChatResponseWithType(Gson gson, String data, ResponseListener responseListener) {
        boolean createResponseSuccess = false;
        try {
            OpenAIChatTypeResponse openAIChatResponse = gson.fromJson(data,
                    OpenAIChatTypeResponse.class);
            if (openAIChatResponse != null) {
                String type = openAIChatResponse.getType();

                if (type != null) {
                    // text-delta chunks carry their text directly in delta.
                    if (type.equals("text-delta")) {
                        responseListener.onResponseSuccess(openAIChatResponse.getDelta());
                    } else if (type.equals("tool-input-delta")) {
                        // tool-input-delta chunks carry a nested JSON string, which is parsed a
                        // second time into OpenAIChatTextDelta; only its summary is emitted. If
                        // that inner parse throws, the outer catch returns false and the stream
                        // stops.
                        String textDelta = openAIChatResponse.getInputTextDelta();
                        if (textDelta != null) {
                            OpenAIChatTextDelta openAIChatTextDelta = gson.fromJson(textDelta, OpenAIChatTextDelta.class);
                            if (openAIChatTextDelta != null) {
                                responseListener.onResponseSuccess(openAIChatTextDelta.getSummary());
                            }
                        }
                    }
                    // TODO: Handle other types if needed
                    createResponseSuccess = true;
                }
            }
        } catch (JsonSyntaxException e) {
            // Handle JSON-specific errors here
            System.err.println("JSON syntax error: " + e.getMessage());
        } catch (JsonParseException e) {
            // Handle other JSON parsing exceptions here
            System.err.println("General JSON parse error: " + e.getMessage());
        }
        return createResponseSuccess;
    }

    /**
     * The flag starts true, so a JSON syntax or parse error is logged and the method still returns
     * true: one malformed chunk is skipped and reading continues. Only a chunk that parses to null
     * or lacks choices reports an error and returns false.
     */
    private boolean handleChatResponseWithChoices(Gson gson, String data, ResponseListener responseListener) {
        boolean createResponseSuccess = true;
        try {
            OpenAIChatResponse openAIChatResponse = gson.fromJson(data,
                    OpenAIChatResponse.class);
            if (openAIChatResponse != null && openAIChatResponse.getChoices() != null) {
                String content = openAIChatResponse.getGeneratedDeltaText();
                // Null or empty deltas produce no callback, so this path never sends an empty
                // string to the listener.
                if (content != null && !content.isEmpty()) {
                    responseListener.onResponseSuccess(content);
                }
            } else {
                responseListener.onResponseError("Error reading chat completion stream");
                createResponseSuccess = false;
            }
        } catch (JsonSyntaxException e) {
            // Handle JSON-specific errors here
            System.err.println("JSON syntax error: " + e.getMessage());
        } catch (JsonParseException e) {
            // Handle other JSON parsing exceptions here
            System.err.println("General JSON parse error: " + e.getMessage());
        }
        return createResponseSuccess;
    }


    // Assistants

    private void sendMessagesToAssistant(String assistantId, AIMessages messages, ResponseListener listener) {
        // The run request carries only the assistant id and the messages; temperature and the user
        // string are not part of it.
        OpenAIRunThreadRequest runThreadRequest = new OpenAIRunThreadRequest(assistantId, messages);
        getResponseState().clear();
        OpenAIService openAIService = getOpenAIService();
        Call<ResponseBody> call = openAIService.createAndRunThread(getProvider().getAuthHeaders(), runThreadRequest);
        callApiAsynchronous(call, listener, OPENAI_ASSISTANT);
    }

    /**
     * An "event:" line sets the current event name, which applies to every later "data:" line
     * until the next event line. Only data under thread.message.delta is parsed; other data is
     * ignored except the "[DONE]" marker. The reader uses the platform default charset, unlike the
     * UTF-8 reader on the chat path. Read errors are only printed, so the listener gets no
     * callback for them.
     */
    private void processAssistantStreamResponse(InputStream inputStream, ResponseListener listener) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            Gson gson = new Gson();
            // Stays empty until the first event line, so data lines that come before it never
            // reach handleAssistantResponse.
            String event = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    if (line.startsWith("event:")) {
                        event = line.replaceFirst("event: ", "").trim();
                    } else if (line.startsWith("data:")) {
                        String data = line.replaceFirst("data: ", "").trim();
                        if (StringUtils.isNotBlank(data)) {
                            if (data.equalsIgnoreCase("[DONE]")) {
                                listener.onResponseSuccess("[DONE]");
                            } else if (event.equals("thread.message.delta")) {
                                // Message text deltas are streamed after the text content of a Message
                                // has been created in a Run.
                                boolean responseParsed = handleAssistantResponse(gson, data, listener);
                                if (!responseParsed) {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (Thread.interrupted()) {
                    break;
                }
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A JsonSyntaxException is swallowed and the method returns true, so a malformed delta is
     * skipped. A null parse result reports an error and returns false, which stops the loop.
     */
    private boolean handleAssistantResponse(Gson gson, String data, ResponseListener listener) {
        boolean createResponseSuccess = true;
        try {
            OpenAIMessageDelta openAIMessageDelta = gson.fromJson(data,
                    OpenAIMessageDelta.class);
            if (openAIMessageDelta != null) {
                String content = openAIMessageDelta.getDeltaText();
                if (content != null && !content.isEmpty()) {
                    listener.onResponseSuccess(content);
                }
            } else {
                listener.onResponseError("Error reading assistant stream");
                createResponseSuccess = false;
            }
        } catch (JsonSyntaxException e) {
        }
        return createResponseSuccess;
    }

    /* Convert text to speech */
    public void createSpeech(String input, String voice, ResponseListener listener) {
        // The model name is fixed here; input and voice are passed through as given.
        OpenAISpeechRequest speechRequest = new OpenAISpeechRequest("tts-1", input, voice);
        OpenAIService openAIService = getOpenAIService();
        Call<ResponseBody> call = openAIService.getSpeech(getProvider().getAuthHeaders(), speechRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // saveMp3ToFile wraps IOExceptions in RuntimeException. That exception is
                        // caught here and turned into onResponseError, and the return skips the
                        // success callback.
                        saveMp3ToFile(response.body());
                    } catch (RuntimeException e) {
                        listener.onResponseError(e.getMessage());
                        return;
                    }
                    // Success is signalled with an empty string once the file write has returned.
                    // A failed write is reported as an error instead.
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
     * Copies the body to myAudio.mp3, a relative path resolved against the process working
     * directory, in 4096-byte chunks. FileOutputStream overwrites any existing file. Both streams
     * are closed in finally, and any IOException, whether from copying or closing, is rethrown as
     * RuntimeException for createSpeech to catch.
     */
    private void saveMp3ToFile(ResponseBody body) {
        try {
            File mp3File = new File("myAudio.mp3");
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(mp3File);

                while (true) {
                    // read returns -1 at end of stream and otherwise returns the count of bytes
                    // filled; only that many bytes are written.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                }

                outputStream.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUser() {
        return mUser;
    }

    /**
     * The new value applies only to chat requests built after this call.
     */
    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Returns ten characters from generateRandomString, a value suitable for setUser; this call
     * does not store it.
     */
    public String generateRandomUserName() {
        return generateRandomString(10);
    }

    /**
     * Draws each character uniformly from 36 lowercase letters and digits, so a length of 10 gives
     * 36^10, about 3.7 × 10^15, possible strings. A length of 0 or less yields an empty string
     * because the loop never runs.
     */
    private static String generateRandomString(int length) {
        String characters = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            int index = random.nextInt(characters.length());
            sb.append(characters.charAt(index));
        }

        return sb.toString();
    }
}
