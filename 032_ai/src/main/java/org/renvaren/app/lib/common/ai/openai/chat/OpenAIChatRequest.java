/*
 * Holds the fields of a chat-completion request body for Gson to serialize, with the JSON keys
 * given by the annotations. The constructor fixes model, messages, temperature and stream flag,
 * then sets a default token limit of 1024 through setMaxTokens, which picks the JSON key from the
 * provider's service. setMaxTokens and setUser may be called afterwards to change the limit or add
 * a user value before serialization.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

public class OpenAIChatRequest
{
    public OpenAIChatRequest(AIProvider provider,
        String model,
        AIMessages messages,
        float temperature,
        boolean stream)
    {
        mModel = model;
        mMessages = messages;
        mTemperature = temperature;
        mStream = stream;
        // Going through setMaxTokens rather than assigning a field keeps exactly one of the two
        // token fields non-null from the start; a later call overwrites both.
        setMaxTokens(provider, DEFAULT_MAX_TOKENS);
    }

    @SerializedName("model")
    private final String mModel;

    @SerializedName("messages")
    private final AIMessages mMessages;

    @SerializedName("temperature")
    private final float mTemperature;

    @SerializedName("stream")
    private final boolean mStream;

    @SerializedName("max_tokens")
    private Integer mMaxTokens; // See setMaxTokens()

    @SerializedName("max_completion_tokens")
    private Integer mMaxCompletionTokens; // See setMaxTokens()

    @SerializedName("user")
    private String mUser;

    static private final int DEFAULT_MAX_TOKENS = 1024;

    // OpenAI takes max_completion_tokens, other providers take max_tokens;
    // the unused field is left null so it is not serialized.
    public void setMaxTokens(AIProvider provider, int value)
    {
        if (provider.getProviderService() == AIProviderService.OPENAI)
        {
            mMaxCompletionTokens = value;
            mMaxTokens = null;
        }
        else
        {
            mMaxTokens = value;
            mMaxCompletionTokens = null;
        }
    }

    public void setUser(String user)
    {
        mUser = user;
    }
}
