/*
 * Gson target for one message-delta event, carrying its id, object type and a nested delta.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

public class OpenAIMessageDelta
{
    public OpenAIMessageDelta()
    {
    }

    @SerializedName("id")
    private String mId;

    @SerializedName("object")
    private String mObjectType;

    @SerializedName("delta")
    private OpenAIDelta mDelta;

    public String getId()
    {
        return mId;
    }

    public String getObjectType()
    {
        return mObjectType;
    }

    public String getDeltaText()
    {
        // Reads the text of the first content part only; the delta and its content list must be
        // present and non-empty, or this access throws.
        OpenAITextContent content = mDelta.getContentList().get(0);
        return content.getTextValue();
    }
}
