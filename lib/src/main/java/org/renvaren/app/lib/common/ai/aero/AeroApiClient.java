/*
 * Creates a Retrofit AeroService proxy from the shared Retrofit for the provider's base URL,
 * making a new proxy on every call.
 */
package org.renvaren.app.lib.common.ai.aero;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

public class AeroApiClient extends AIApiClient {

    public static AeroService getAeroService(AIProvider provider) {

        Retrofit retrofit = getAIServiceRetrofit(provider);

        return retrofit.create(AeroService.class);
    }
}
