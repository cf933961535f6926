/*
 * Reuses the OpenAI manager's flow for Gloo by overriding its hooks for the token request, the
 * request factory and the two completion calls. createChatRequest builds a GlooChatRequest, which
 * the completion methods cast back, so the two must stay paired. Completions go to the relative v2
 * path with the inherited auth headers. getModels fetches the model catalogue on its own and
 * reports to a GlooModelsListener.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GlooManager extends OpenAIManager {
    public static final String GLOO_AI_COMPLETIONS_V2 = "ai/v2/chat/completions";
    public static final String GLOO_AI_GROUNDED_COMPLETIONS = "ai/v2/chat/completions/grounded";

    public GlooManager(AIProvider aiProvider) {
        super(aiProvider);
    }

    @Override
    protected Call<AuthTokenResponse> getAuthToken(String authHeader) {
        GlooService glooService = getGlooService();
        // Requests a client-credentials grant for the api/access scope, passing authHeader through
        // unchanged as the Authorization header.
        return glooService.getAuthToken(authHeader, "client_credentials", "api/access");
    }

    private GlooService getGlooService() {
        return GlooApiClient.getGlooService(getProvider());
    }

    @Override
    protected Call<OpenAIChatResponse> getChatCompletion(AIChatRequest chatRequest) {
        GlooService glooService = getGlooService();
        // The cast throws ClassCastException if a request not built by createChatRequest arrives.
        return glooService.getChatCompletion(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest) chatRequest);
    }

    @Override
    protected Call<ResponseBody> getChatCompletionStream(AIChatRequest chatRequest) {
        GlooService glooService = getGlooService();
        // Same path and headers as the plain call; only the Retrofit method differs, by streaming
        // the body.
        return glooService.getChatCompletionStream(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest) chatRequest);
    }

    @Override
    protected AIChatRequest createChatRequest(AIMessages dataSet, float temperature, boolean stream) {
        return new GlooChatRequest(getProvider(), dataSet, temperature, stream);
    }

    public void getModels(GlooModelsListener listener) {
        GlooService glooService = getGlooService();
        Call<GlooModelsResponse> call = glooService.getModels();
        call.enqueue(new Callback<GlooModelsResponse>() {
            @Override
            public void onResponse(@NotNull Call<GlooModelsResponse> call, @NotNull Response<GlooModelsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<GlooModel> models = response.body().getData();
                    // A body without a data list is reported as an empty list, not as an error.
                    listener.onModelsSuccess(models != null ? models : new ArrayList<>());
                } else {
                    // Non-2xx codes or an empty body go to onModelsError; network or conversion
                    // failures go to onModelsFailure.
                    listener.onModelsError(getResponseErrorMessage("Models Error", response));
                }
            }

            @Override
            public void onFailure(@NotNull Call<GlooModelsResponse> call, @NotNull Throwable t) {
                listener.onModelsFailure(getFailureMessage(t));
            }
        });
    }
}
