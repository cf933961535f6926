/*
 * Declares the Retrofit endpoints for chat completions, assistant threads, speech and the
 * Responses API, each a POST with a JSON body plus caller-supplied headers merged in through
 * @HeaderMap. Streaming variants carry @Streaming and return a raw ResponseBody, so Retrofit
 * neither buffers nor converts the body and the caller reads events from its byte stream.
 * Non-streaming variants return typed bodies decoded by the Retrofit converter. Relative paths
 * resolve against the base URL of whichever Retrofit instance creates the service, and both
 * assistant endpoints add a fixed beta header next to Content-Type.
 */
package org.renvaren.app.lib.common.ai.openai;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIRunThreadRequest;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIThreadRequest;
import org.renvaren.app.lib.common.ai.openai.assistants.OpenAIThreadResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesRequest;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit builds the implementation at runtime. Each method returns an unstarted Call that runs
 * through execute or enqueue, and any one Call can be run only once, so a retry needs a new call
 * or a clone.
 */
public interface OpenAIService {

    /*----------------------------------------------------------------------------------------------
     | Chat Completions API
     ----------------------------------------------------------------------------------------------*/
    @Headers("Content-Type: application/json")
    @POST("chat/completions")
    Call<OpenAIChatResponse> getChatCompletion(@HeaderMap Map<String, String> headers,
                                           @Body OpenAIChatRequest request);

    @Headers("Content-Type: application/json")
    @POST("chat/completions")
    @Streaming
    Call<ResponseBody> getChatCompletionStream(@HeaderMap Map<String, String> headers,
                                               @Body OpenAIChatRequest request);

    /*----------------------------------------------------------------------------------------------
     | Assistants API
     ----------------------------------------------------------------------------------------------*/
    @Headers({"Content-Type: application/json", "OpenAI-Beta: assistants=v2"})
    @POST("threads")
    Call<OpenAIThreadResponse> createThread(@HeaderMap Map<String, String> headers,
                                            @Body OpenAIThreadRequest request);

    /**
     * Send messages to the OpenAI Assistant API for streaming responses
     */
    @Headers({"Content-Type: application/json", "OpenAI-Beta: assistants=v2"})
    @POST("threads/runs")
    @Streaming
    Call<ResponseBody> createAndRunThread(@HeaderMap Map<String, String> headers,
                                           @Body OpenAIRunThreadRequest request);

    /*----------------------------------------------------------------------------------------------
     | Speech API
     ----------------------------------------------------------------------------------------------*/
    @Headers("Content-Type: application/json")
    @POST("audio/speech")
    Call<ResponseBody> getSpeech(@HeaderMap Map<String, String> headers,
                                           @Body OpenAISpeechRequest request);

    /*----------------------------------------------------------------------------------------------
     | Responses API
     ----------------------------------------------------------------------------------------------*/
    @Headers("Content-Type: application/json")
    @POST("responses")
    Call<OpenAIResponsesResponse> getResponse(@HeaderMap Map<String, String> headers,
                                              @Body OpenAIResponsesRequest request);

    /**
     * Streaming twin of getResponse; the request's stream flag has to match this endpoint for the
     * body to be parsed as events.
     */
    @Headers("Content-Type: application/json")
    @POST("responses")
    @Streaming
    Call<ResponseBody> getResponseStream(@HeaderMap Map<String, String> headers,
                                         @Body OpenAIResponsesRequest request);
}
