/*
 * Declares the Retrofit endpoints that the platform manager calls: GET requests for languages,
 * bibles, books, licenses, organizations and passages, each taking headers built by the caller
 * through a header map, plus a form-encoded token POST and a JSON app-connect POST. Relative paths
 * resolve against the base URL's path, while the two slash-prefixed POSTs resolve from the host
 * root.
 */
package org.renvaren.app.lib.scripture.youversion;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.gloo.AuthTokenResponse;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.BibleListResponse;
import org.renvaren.app.lib.scripture.youversion.response.BookListResponse;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.youversion.response.LicenseListResponse;
import org.renvaren.app.lib.scripture.youversion.response.OrganizationItem;
import org.renvaren.app.lib.scripture.youversion.response.PassageResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface YouVersionService {
    /**
     * Retrofit sends fields[] once for each list element and leaves null page_size, fields,
     * page_token and country out of the URL; bibles_available is a primitive, so it is always
     * sent.
     */
    @GET("languages")
    Call<LanguageListResponse> getLanguages(
            @Query("page_size") String pageSize,
            @Query("fields[]") List<String> fields,
            @Query("page_token") String pageToken,
            @Query("country") String country,
            @Query("bibles_available") boolean biblesAvailable,
            @HeaderMap Map<String, String> headers
    );

    @GET("languages/{language_id}")
    Call<LanguageItem> getLanguage(
            @Path("language_id") String languageId,
            @HeaderMap Map<String, String> headers
    );

    /**
     * language_ranges[] takes a single string here, so each request carries at most one range.
     */
    @GET("bibles")
    Call<BibleListResponse> getBibles(
            @Query("language_ranges[]") String languageRange,
            @Query("all_available") boolean allAvailable,
            @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}")
    Call<BibleItem> getBible(
            @Path("bibleId") int bibleId,
            @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}/books")
    Call<BookListResponse> getBooks(
            @Path("bibleId") int bibleId,
            @Query("canon") String canon,
            @HeaderMap Map<String, String> headers
    );

    @GET("licenses")
    Call<LicenseListResponse> getLicenses(
            @HeaderMap Map<String, String> headers
    );

    @GET("organizations/{organization_id}")
    Call<OrganizationItem> getOrganization(
            @Path("organization_id") String organizationId,            // path param variable
            @HeaderMap Map<String, String> headers                     // headers
    );

    /**
     * The passage path segment is a reference such as "MAT.3" or "MAT.INTRO", built by the manager
     * and URL-encoded by Retrofit as a path value.
     */
    @GET("bibles/{bibleId}/passages/{passage}")
    Call<PassageResponse> getPassage(
            @Path("bibleId") int bibleId,
            @Path("passage") String passage,
            @Query("format") String format,
            @Query("include_headings") boolean includeHeadings,
            @Query("include_notes") boolean includeNotes,
            @HeaderMap Map<String, String> headers
    );

    /**
     * The leading slash drops any path prefix from the base URL. Credentials go in the Basic
     * Authorization header, and grant_type is sent as a form field.
     */
    @POST("/auth/token")
    @FormUrlEncoded
    Call<AuthTokenResponse> getAuthToken(
            @Header("Authorization") String authorization,
            @Field("grant_type") String grantType
    );

    /**
     * The fixed Content-Type marks the map body as JSON, and the developer id fills the URL path;
     * the bearer token and app key come in through the header map.
     */
    @Headers("Content-Type: application/json")
    @POST("/admin/developers/{developerId}/apps:connect")
    Call<ResponseBody> connectApp(
            @Path("developerId") String developerId,
            @Body Map<String, String> data,
            @HeaderMap Map<String, String> headers
    );
}
