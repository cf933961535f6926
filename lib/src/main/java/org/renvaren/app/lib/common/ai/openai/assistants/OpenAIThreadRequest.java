/*
 * Wraps the messages under a messages key, so a run request serializes them as thread.messages.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;

public class OpenAIThreadRequest
{
    public OpenAIThreadRequest(AIMessages messages)
    {
        mMessages = messages;
    }

    @SerializedName("messages")
    private final AIMessages mMessages;
}
