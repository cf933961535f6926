package org.renvaren.app.lib.scripture.youversion;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the process. Every service comes from it, so they all
 * share the same base URL, Gson converter and OkHttp client.
 */
public abstract class YouVersionApiClient {
    private static Retrofit mRetrofit;

    /**
     * Return a YouVersion Platform API Service
     * @return YouVersionService A YouVersion Platform API service
     */
    public static YouVersionService getService()
    {
        Retrofit retrofit = getAIServiceRetrofit();
        return retrofit.create(YouVersionService.class);
    }

    /**
     * Returns a Retrofit instance specifically for the YouVersion Platform API server
     * @return Retrofit instance with the API url as base
     */
    public static Retrofit getAIServiceRetrofit() {
        // Lazy creation with no synchronization. If two threads make the first call at the same
        // moment, each can build its own Retrofit, and the last assignment wins.
        if (mRetrofit == null) {
            OkHttpClient okHttpClient = buildOkHttpClient();
            mRetrofit = new Retrofit.Builder()
                    // The system property "youversion.api.url" sets another address (a stand-in's).
                    .baseUrl(System.getProperty("youversion.api.url", YouVersionPlatform.YOUVERSION_PLATFORM_API))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return mRetrofit;
    }

    @NotNull
    private static OkHttpClient buildOkHttpClient() {
        // The read and connect timeouts are both 60 seconds. Slow responses get that long before
        // onFailure fires.
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
