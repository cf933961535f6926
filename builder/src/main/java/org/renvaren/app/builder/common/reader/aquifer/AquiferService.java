/*
 * Declares the Aquifer HTTP endpoints as a Retrofit interface, and every method sends the caller's
 * key in the "api-key" header. Five endpoints return a Retrofit Call, which does nothing until it
 * is executed or enqueued. searchResources instead returns a CompletableFuture, which Retrofit
 * starts as soon as the method is invoked. Paths are relative, so they resolve against the base
 * URL of the Retrofit instance that creates this service.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.util.concurrent.CompletableFuture;

import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLanguagesForResourceCollectionResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceAssociationsResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceUpdatesResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferSearchResourcesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AquiferService {
    /**
     * The int contentId is substituted into the path, so a contentId of 42 requests
     * "resources/42".
     */
    @GET("resources/{contentId}")
    Call<AquiferResourceResponse> getResourceAsJson(
            @Header("api-key") String authToken,
            @Path("contentId") int contentId);

    @GET("resources/{contentId}/associations")
    Call<AquiferResourceAssociationsResponse> getResourceAssociations(
            @Header("api-key") String authToken,
            @Path("contentId") int contentId);

    @GET("resources/collections/{code}")
    Call<AquiferLanguagesForResourceCollectionResponse> getLanguagesForResourceCollection(
            @Header("api-key") String authToken,
            @Path("code") String resourceCollectionCode);

    /**
     * Results come in pages: limit caps the page size and offset skips that many results, so the
     * third page of 50 uses offset 100.
     */
    @GET("resources/search")
    CompletableFuture<AquiferSearchResourcesResponse> searchResources(
            @Header("api-key") String authToken,
            @Query("resourceCollectionCode") String resourceCollectionCode,
            @Query("languageCode") String languageCode,
            @Query("bookCode") String bookCode,
            @Query("limit") int limit,
            @Query("offset") int offset);

    /**
     * The timestamp is sent as the caller's string without any formatting here, so the caller must
     * match the format the server expects.
     */
    @GET("resources/updates")
    Call<AquiferResourceUpdatesResponse> getResourceUpdates(
            @Header("api-key") String authToken,
            @Query("timestamp") String timestamp,
            @Query("resourceCollectionCode") String resourceCollectionCode,
            @Query("languageCode") String languageCode,
            @Query("limit") int limit,
            @Query("offset") int offset);
}
