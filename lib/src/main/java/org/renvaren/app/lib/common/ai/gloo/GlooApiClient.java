/*
 * Builds a Retrofit proxy for the GlooService endpoints from the Retrofit instance that the
 * inherited helper returns for the provider.
 */
package org.renvaren.app.lib.common.ai.gloo;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

public class GlooApiClient extends AIApiClient {

    public static GlooService getGlooService(AIProvider aiProvider) {
        Retrofit aiRetrofit = getAIServiceRetrofit(aiProvider);
        return aiRetrofit.create(GlooService.class);
    }
}
