/*
 * Declares the Retrofit endpoints the manager calls: one returns a collection's language metadata
 * and license info, the other returns one page of articles for one language.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import org.renvaren.app.builder.common.reader.aquifer.response.AquiferArticlesResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLanguagesForResourceCollectionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AquiferService {

    @GET("resources/{resourceCode}")
    Call<AquiferLanguagesForResourceCollectionResponse> getLanguagesForResourceCollection(
            @Header("api-key") String apiKey,
            @Path("resourceCode") String resourceCollectionCode);

    /**
     * The manager sends pages starting at 1, with 100 per page, content in markdown, and the API
     * key in the api-key header.
     */
    @GET("resources/{resourceCode}/{language}/articles")
    Call<AquiferArticlesResponse> getResourceArticles(
            @Header("api-key") String apiKey,
            @Path("resourceCode") String resourceCollectionCode,
            @Path("language") String languageCode,
            @Query("include") String include,
            @Query("content_format") String contentFormat,
            @Query("page") int page,
            @Query("per_page") int perPage);

}
