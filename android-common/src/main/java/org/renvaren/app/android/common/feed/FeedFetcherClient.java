package org.renvaren.app.android.common.feed;

import retrofit2.Retrofit;

/**
 * The Retrofit client for fetching feeds. Each feed URL is absolute (@Url), so the base URL
 * only satisfies Retrofit.
 */
public class FeedFetcherClient {

    private static final String BASE_URL = "http://localhost/";
    private static Retrofit sRetrofit = null;

    public static synchronized Retrofit getInstance() {
        // Built once on first use; synchronized so two threads starting together cannot build two
        // clients.
        if (sRetrofit == null) {
            // No converter is added, so the service methods this client serves can only return raw
            // bodies (ResponseBody) or Void.
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .build();
        }
        return sRetrofit;
    }
}
