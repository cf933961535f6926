/*
 * Gson target for a message delta: a role string and a list of text content parts, of which only
 * the list is read back.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OpenAIDelta
{
    public OpenAIDelta()
    {
    }

    @SerializedName("content")
    private List<OpenAITextContent> mContentList;

    @SerializedName("role")
    private String mRole;

    public List<OpenAITextContent> getContentList()
    {
        return mContentList;
    }
}
