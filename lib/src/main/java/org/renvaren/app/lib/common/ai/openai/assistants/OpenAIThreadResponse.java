/*
 * Gson target for the reply to a thread creation, exposing its id, its object type and the created
 * value read as a long.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

public class OpenAIThreadResponse
{
    public OpenAIThreadResponse()
    {
    }

    @SerializedName("id")
    private String mId;

    @SerializedName("object")
    private String mObjectType;

    @SerializedName("created")
    private long mCreatedTimestamp;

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
}
