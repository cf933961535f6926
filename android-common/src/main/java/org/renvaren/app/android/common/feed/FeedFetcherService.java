/*
 * Declares a Retrofit GET call for a feed at a full URL, sending the ETag and Last-Modified values
 * as conditional request headers.
 */
package org.renvaren.app.android.common.feed;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface FeedFetcherService {
    @GET
    Call<ResponseBody> getRssFeed(
            @Url String feedUrl,
            @Header("If-None-Match") String etag,
            @Header("If-Modified-Since") String lastModified);

}
