/*
 * Builds the JSON body of a chat request for Gson. The constructor stores the model, messages and
 * stream flag, then lets the provider decide whether a temperature is sent and which token-limit
 * field carries its max tokens. Fields left null are dropped under Gson's default settings.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

public class OpenAIChatRequest {
    @SerializedName("model")
    private final String mModel;
    @SerializedName("messages")
    private final AIMessages mMessages;
    @SerializedName("temperature")
    private Float mTemperature;
    @SerializedName("stream")
    private final boolean mStream;
    @SerializedName("max_tokens")
    private Integer mMaxTokens; // used by services other than OpenAI
    @SerializedName("max_completion_tokens")
    private Integer mMaxCompletionTokens; // only used by OpenAI
    @SerializedName("user")
    private String mUser;
    public OpenAIChatRequest(AIProvider provider, String model, AIMessages messages, float temperature, boolean isStreaming) {
        mModel = model;
        mMessages = messages;
        mStream = isStreaming;
        setTemperature(provider, temperature);
        setMaxTokens(provider, provider.getMaxTokens());
    }

    /**
     * The temperature is null when the provider does not support it, so no temperature key is
     * sent.
     */
    private void setTemperature(AIProvider provider, float temperature) {
        if (provider.isTemperatureSupported()) {
            mTemperature = temperature;
        }
        else {
            mTemperature = null;
        }
    }

    /**
     * Only one of the two token fields holds the value and the other is nulled, so a later call
     * for a different provider never leaves both set. OpenAI gets max_completion_tokens and every
     * other service gets max_tokens.
     */
    public void setMaxTokens(AIProvider provider, int value) {
        if (provider.getProviderService() == AIProviderService.OPENAI) {
            mMaxCompletionTokens = value;
            mMaxTokens = null;
        }
        else {
            mMaxTokens = value;
            mMaxCompletionTokens = null;
        }
    }

    public void setUser(String value) {
        mUser = value;
    }
}
