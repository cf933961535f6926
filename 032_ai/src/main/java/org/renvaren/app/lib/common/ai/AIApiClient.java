/*
 * Builds the Retrofit instance that every AI service interface is created from. One instance is
 * cached in static fields and rebuilt, with 60-second read and connect timeouts and Gson
 * conversion, whenever a different provider is requested.
 */
package org.renvaren.app.lib.common.ai;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AIApiClient
{
	private static Retrofit mRetrofit;
	private static AIProvider mProvider;

	public static Retrofit getAIServiceRetrofit(AIProvider aiProvider)
	{
		// one shared instance of service, rebuilt only when the ai provider changes
		if (mRetrofit == null || mProvider != aiProvider)
		{
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.readTimeout(60, TimeUnit.SECONDS)
					.connectTimeout(60, TimeUnit.SECONDS)
					.build();
			mRetrofit = new Retrofit.Builder()
					.baseUrl(AIUrls.getBaseUrl(aiProvider))
					.addConverterFactory(GsonConverterFactory.create())
					.client(okHttpClient)
					.build();
			// Remembered so that the next call with the same provider returns the cached instance
			// instead of building a new one.
			mProvider = aiProvider;
		}
		return mRetrofit;
	}
}
