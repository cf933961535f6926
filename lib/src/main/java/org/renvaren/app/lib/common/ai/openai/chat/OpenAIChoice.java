/*
 * Gson target for one entry of a chat response's choices list, holding a message and a delta, both
 * parsed as AIMessage, plus a finish reason and an index.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessage;

public class OpenAIChoice
{
    public OpenAIChoice()
    {
    }

    @SerializedName("message")
    private AIMessage mMessage;

    @SerializedName("delta")
    private AIMessage mDelta;

    @SerializedName("finish_reason")
    private String mFinishReason;

    @SerializedName("index")
    private int mIndex;

    public String getDeltaText()
    {
        // Each text getter returns null when its field is absent, so callers can try delta and
        // message on the same object without a null check.
        return mDelta != null ? mDelta.getContent() : null;
    }

    public String getMessageText()
    {
        return mMessage != null ? mMessage.getContent() : null;
    }

    public String getFinishReason()
    {
        return mFinishReason;
    }
}
