/*
 * Retrofit description of the Gloo endpoints: the model list, an OAuth2 token request sent as a
 * form, and chat completions posted as JSON. Both completion methods take their path at call time
 * through @Url and carry headers supplied on each call.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface GlooService {
    @GET("platform/v2/models")
    Call<GlooModelsResponse> getModels();

    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthTokenResponse> getAuthToken(@Header("Authorization") String authHeader
            , @Field("grant_type") String grantType
            , @Field("scope") String scope);


    @Headers("Content-Type: application/json")
    @POST
    Call<OpenAIChatResponse> getChatCompletion(@Url String chatUrl
            , @HeaderMap Map<String, String> headers
            , @Body GlooChatRequest chatRequest);

    @Headers("Content-Type: application/json")
    @Streaming
    @POST
    Call<ResponseBody> getChatCompletionStream(@Url String chatUrl
            , @HeaderMap Map<String, String> headers
            , @Body GlooChatRequest chatRequest);
}
