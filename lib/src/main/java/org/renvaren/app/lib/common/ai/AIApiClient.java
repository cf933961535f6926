/*
 * Supplies one shared Retrofit instance for AI service calls. It rebuilds that instance only when
 * the requested base URL differs from the cached one. Each rebuild uses a new OkHttp client with
 * 60-second read and connect timeouts and a Gson converter.
 */
package org.renvaren.app.lib.common.ai;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds and caches a single Retrofit instance configured
 * with OkHttp timeouts and a Gson converter.
 */
public abstract class AIApiClient {

    private static Retrofit mRetrofit;
    private static String mBaseUrl;


    public static Retrofit getAIServiceRetrofit(AIProvider provider) {
        return getAIServiceRetrofit(AIUrls.getBaseUrl(provider));
    }

    public static Retrofit getAIServiceRetrofit(String baseUrl) {

        // The cache is reused only when both statics are set and the URL matches exactly. Calling
        // with URL A, then B, then A builds three times, because only the last URL is kept.
        if (mRetrofit == null || mBaseUrl == null || !mBaseUrl.equals(baseUrl)) {
            OkHttpClient okHttpClient = buildOkHttpClient();

            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            mBaseUrl = baseUrl;
        }

        return mRetrofit;
    }

    @NotNull
    private static OkHttpClient buildOkHttpClient() {

        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
    }

}
