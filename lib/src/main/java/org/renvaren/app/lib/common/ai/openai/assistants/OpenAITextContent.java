/*
 * Gson target for one content part with an index, a type and a nested text object.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

public class OpenAITextContent
{
    public OpenAITextContent()
    {
    }

    @SerializedName("index")
    private int mIndex;

    @SerializedName("type")
    private String mType;

    @SerializedName("text")
    private OpenAIText mText;

    public String getTextValue()
    {
        // Returns null rather than throwing when the part has no text object.
        return mText != null ? mText.getValue() : null;
    }
}
