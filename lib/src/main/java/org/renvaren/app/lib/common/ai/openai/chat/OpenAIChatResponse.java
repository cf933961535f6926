/*
 * Gson target for a chat-completion reply. It holds id, object type, created value, model, a usage
 * object and a list of choices; the two text helpers read only the first choice, delegating to
 * OpenAIChoice for either its message or its delta.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.renvaren.app.lib.common.ai.openai.OpenAIUsage;

public class OpenAIChatResponse
{
    public OpenAIChatResponse()
    {
    }

    @SerializedName("id")
    private String mId;

    @SerializedName("object")
    private String mObjectType;

    @SerializedName("created")
    private long mCreatedTimestamp;

    @SerializedName("model")
    private String mModelVersion;

    @SerializedName("choices")
    private List<OpenAIChoice> mChoices;

    @SerializedName("usage")
    private OpenAIUsage mUsage;

    public String getId()
    {
        return mId;
    }

    public String getObjectType()
    {
        return mObjectType;
    }

    public long getCreatedTimestamp()
    {
        return mCreatedTimestamp;
    }

    public String getModelVersion()
    {
        return mModelVersion;
    }

    public List<OpenAIChoice> getChoices()
    {
        return mChoices;
    }

    public OpenAIUsage getUsage()
    {
        return mUsage;
    }

    public String getGeneratedText()
    {
        String result = null;
        // Null when choices is absent or empty, and also null when the first choice has no
        // message.
        if ((mChoices != null) && !mChoices.isEmpty())
        {
            OpenAIChoice choice = mChoices.get(0);
            result = choice.getMessageText();
        }
        return (result);
    }

    public String getGeneratedDeltaText()
    {
        String result = null;
        if ((mChoices != null) && !mChoices.isEmpty())
        {
            // Same path as getGeneratedText but reads the first choice's delta field instead of
            // its message.
            result = mChoices.get(0).getDeltaText();
        }
        return (result);
    }
}
