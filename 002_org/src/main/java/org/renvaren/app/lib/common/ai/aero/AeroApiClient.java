/*
 * Builds a Retrofit proxy for AeroService from the shared Retrofit setup that the base client
 * derives from the provider.
 */
package org.renvaren.app.lib.common.ai.aero;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

public class AeroApiClient extends AIApiClient {
	public static AeroService getAeroService(AIProvider aiProvider) {
		Retrofit retrofit = getAIServiceRetrofit(aiProvider);
		return retrofit.create(AeroService.class);
	}
}
