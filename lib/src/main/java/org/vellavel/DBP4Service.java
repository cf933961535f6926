package org.vellavel;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.vellavel.model.AudioItems;
import org.vellavel.model.FilesetIdItem;
import org.vellavel.model.Filesets;
import org.vellavel.model.TimestampItems;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface DBP4Service {
    /**
     * Gets fileset details.
     * v4 API: /bibles/filesets/[fileset_id]
     *
     * @param filesetId ID of the fileset/bible
     * @param type type parameter ("audio", "audio_drama", "text_plain", "text_format", "text_rich")
     * @param options additional options
     */
    @GET("api/bibles/filesets/{fileset_id}")
    Call<Filesets> getFilesets(@Path("fileset_id") String filesetId, @Query("type") String type, @QueryMap HashMap<String, String> options);

    /**
     * Gets list of languages or list of languages with specified country code.
     * v4 API: /languages[?country=<country_code>]
     *
     * @param country country code; may be null
     */
    @GET("api/languages")
    Call<ResponseBody> getLanguages(@Query("country") String country);

    /**
     * Gets language details for matching language code.
     * v4 API: /languages[?language_code=<language_code>]
     *
     * @param languageCode language code
     */
    @GET("api/languages")
    Call<ResponseBody> getLanguagesByLanguageCode(@Query("language_code") String languageCode);

    /**
     * Gets language details.
     * v4 API: /languages/<language_id>
     *
     * @param languageId language id
     */
    @GET("api/languages/{language_id}")
    Call<ResponseBody> getLanguage(@Path("language_id") String languageId);

    /**
     * Gets list of bibles matching given media type and language.
     * v4 API: /bibles[?media=<media>&language_code=<language>]
     *
     * @param media media to match; may be null
     * @param languageCode language code
     */
    @GET("api/bibles")
    Call<ResponseBody> getBibles(@Query("media") String media, @Query("language_code") String languageCode);

    /**
     * Gets a list of audio items in a bulk call for the specified bible fileset id
     * v4 API: /bibles/filesets/bulk/<fileset_id>
     *
     * @param filesetId requested bible fileset ID
     */
    @GET("api/bibles/filesets/bulk/{fileset_id}")
    Call<AudioItems> getAudioItems(@Path("fileset_id") String filesetId);

    /**
    * Gets a list of timestamps filesets in the API
    * v4 API: /timestamps
    */
    @GET("api/timestamps")
    Call<List<FilesetIdItem>> getTimestampFilesets();
    
    /**
    * Gets the timestamps for a fileset, book and chapter
    * v4 API: /timestamps/<fileset_id>/<book>/<chapter>
    */
    @GET("api/timestamps/{fileset_id}/{book}/{chapter}")
    Call<TimestampItems> getTimestamps(@Path("fileset_id") String filesetId, @Path("book") String bookId, @Path("chapter") int chapter);

    /**
     * Make a GET call to an explicit url.
     *
     * @param url absolute or relative url to call.
     */
    @GET
    Call<ResponseBody> getUrl(@Url String url);

    /**
     * Make a HEAD request to the fileset to determine if streaming is permitted.
     * v4 API: /bibles/filesets/<fileset_id>
     *
     * @param filesetId fileset id
     */
    @HEAD("api/bibles/filesets/{fileset_id}")
    Call<Void> checkStreamPermission(@Path("fileset_id") String filesetId);

    /**
     * Make a HEAD request to the fileset to determine if downloading is permitted.
     * v4 API: /download/<fileset_id>
     *
     * @param filesetId fileset id
     */
    @HEAD("api/download/{fileset_id}")
    Call<Void> checkDownloadPermission(@Path("fileset_id") String filesetId);

    /**
     * Get an audio item from the specified fileset, book, and chapter
     * v4 API: /bibles/filesets/[fileset_id]/[book]/[chapter]
     *
     * @param filesetId fileset id
     * @param bookId book id
     * @param chapter chapter number
     */
    @GET("api/bibles/filesets/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> getStreamAudioItem(@Path("fileset_id") String filesetId, @Path("book_id") String bookId, @Path("chapter") int chapter);

    /**
     * Downloads the file
     * v4 API: /download/<fileset_id>/<book>/<chapter>
     *
     * @param filesetId fileset id
     * @param bookId book id
     * @param chapter chapter number
     */
    @GET("api/download/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> getDownloadAudioItem(@Path("fileset_id") String filesetId, @Path("book_id") String bookId, @Path("chapter") int chapter);
}
