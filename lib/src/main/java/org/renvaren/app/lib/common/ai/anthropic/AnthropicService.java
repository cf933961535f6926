/*
 * Retrofit interface for a POST to the messages path relative to the provider's base URL.
 * @Streaming leaves the body unbuffered so AnthropicManager can read events as they arrive.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface AnthropicService
{
	@Streaming
	@Headers({"Content-Type: application/json",
			"anthropic-beta: messages-2023-12-15"})
	@POST("messages")
	Call<ResponseBody> getMessageStreaming(@Header("x-api-key") String bearer,
										   @Header("anthropic-version") String version,
										   @Body AnthropicMessagesRequest anthropicMessagesRequest);
}
