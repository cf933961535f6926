/*
 * Lazily builds one Retrofit client for the Aquifer API and creates AquiferService proxies from
 * it.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the Aquifer API, from which the AquiferService is made.
 */
public abstract class AquiferApiClient {
	/**
	 * The system property aquifer.api.url overrides this base URL; Retrofit needs a base URL
	 * ending in "/".
	 */
	private static final String AQUIFER_API_URL = "https://api.aquifer.bible/";

	private static Retrofit mRetrofit;

	public static AquiferService getAquiferService() {
		// Each call creates a new service proxy, but all proxies share one Retrofit and OkHttp
		// client.
		return getRetrofit().create(AquiferService.class);
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance.
	 */
	private static synchronized Retrofit getRetrofit() {
		if (mRetrofit == null) {
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.readTimeout(60, TimeUnit.SECONDS)
					.connectTimeout(60, TimeUnit.SECONDS)
					.build();
			mRetrofit = new Retrofit.Builder()
					.baseUrl(System.getProperty("aquifer.api.url", AQUIFER_API_URL))
					.addConverterFactory(GsonConverterFactory.create())
					.client(okHttpClient)
					.build();
		}
		return mRetrofit;
	}
}
