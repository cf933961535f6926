/*
 * Declares a Retrofit HTTP API over bible filesets for fileset metadata, a bulk list of audio
 * items, HEAD checks of stream and download access, and one chapter's audio by the stream or
 * download route. Each method returns a Call that sends nothing until executed or enqueued.
 */
package org.vellavel;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.vellavel.model.AudioItems;
import org.vellavel.model.Filesets;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface DBP4Service {
    /**
     * Entries in the query map are sent as extra query parameters beside type.
     */
    @GET("api/bibles/filesets/{fileset_id}")
    Call<Filesets> getFilesets(
            @Path("fileset_id") String fileset_id,
            @Query("type") String type,
            @QueryMap HashMap<String, String> query
    );

    @GET("api/bibles/filesets/bulk/{fileset_id}")
    Call<AudioItems> getAudioItems(
            @Path("fileset_id") String fileset_id
    );

    /**
     * HEAD responses carry no body, so only the status code tells the caller the outcome.
     */
    @HEAD("api/bibles/filesets/{fileset_id}")
    Call<Void> checkStreamPermission(
            @Path("fileset_id") String fileset_id
    );

    @HEAD("api/download/{fileset_id}")
    Call<Void> checkDownloadPermission(
            @Path("fileset_id") String fileset_id
    );

    @GET("api/bibles/filesets/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> getStreamAudioItem(
            @Path("fileset_id") String fileset_id,
            @Path("book_id") String book_id,
            @Path("chapter") int chapter
    );

    @GET("api/download/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> getDownloadAudioItem(
            @Path("fileset_id") String fileset_id,
            @Path("book_id") String book_id,
            @Path("chapter") int chapter
    );

}
