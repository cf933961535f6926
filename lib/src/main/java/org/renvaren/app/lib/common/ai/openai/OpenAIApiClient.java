/*
 * Gets the Retrofit instance for the given provider from the inherited helper and creates the
 * OpenAIService interface implementation from it.
 */
package org.renvaren.app.lib.common.ai.openai;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

public class OpenAIApiClient extends AIApiClient {

    public static OpenAIService getOpenAIService(AIProvider aiProvider) {
        Retrofit retrofit = getAIServiceRetrofit(aiProvider);
        return retrofit.create(OpenAIService.class);
    }
}
