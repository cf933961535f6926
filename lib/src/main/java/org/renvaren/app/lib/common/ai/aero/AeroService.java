package org.renvaren.app.lib.common.ai.aero;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * Retrofit interface of the Aero AI server: sign-in, available languages, forced alignment of
 * an audio file with its text, and the state of an alignment task.
 */
public interface AeroService {

    @FormUrlEncoded
    @POST("token")
    Call<AeroTokenResponse> getToken(@Field("username") String username,
                                     @Field("password") String password);

    @GET("languages")
    Call<List<AeroLanguage>> getLanguages(@HeaderMap Map<String, String> headers);

    @Multipart
    @POST("forced-alignment")
    Call<AeroTaskResponse> forceAlignment(@HeaderMap Map<String, String> headers,
                                          @PartMap Map<String, RequestBody> parts,
                                          @Part MultipartBody.Part file);

    @GET("tasks/{task_id}")
    Call<AeroAlignmentResponse> getAlignmentStatus(@HeaderMap Map<String, String> headers,
                                                   @Path("task_id") String taskId);
}
