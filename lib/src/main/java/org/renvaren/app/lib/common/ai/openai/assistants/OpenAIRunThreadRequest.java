/*
 * Request body that names an assistant and inlines a new thread built from the given messages,
 * serialized by Gson as a nested thread object holding those messages.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;

public class OpenAIRunThreadRequest
{
    public OpenAIRunThreadRequest(String assistantId, AIMessages messages)
    {
        mAssistantId = assistantId;
        mThread = new OpenAIThreadRequest(messages);
        // Streaming is always requested; the constructor offers no way to turn it off.
        mStream = true;
    }

    @SerializedName("assistant_id")
    private final String mAssistantId;

    @SerializedName("thread")
    private final OpenAIThreadRequest mThread;

    @SerializedName("stream")
    private final boolean mStream;
}
