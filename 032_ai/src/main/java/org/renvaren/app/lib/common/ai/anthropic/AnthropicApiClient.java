/*
 * Creates the AnthropicService proxy from the shared Retrofit instance for the given provider, so
 * the base URL and timeouts follow AIApiClient.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

public class AnthropicApiClient extends AIApiClient
{
	public static AnthropicService getAnthropicService(AIProvider aiProvider)
	{
		Retrofit retrofit = AIApiClient.getAIServiceRetrofit(aiProvider);
		return retrofit.create(AnthropicService.class);
	}
}
