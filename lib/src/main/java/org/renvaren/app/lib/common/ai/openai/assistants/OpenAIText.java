/*
 * Gson target holding one string read from the value key.
 */
package org.renvaren.app.lib.common.ai.openai.assistants;

import com.google.gson.annotations.SerializedName;

public class OpenAIText
{
    public OpenAIText()
    {
    }

    @SerializedName("value")
    private String mValue;

    public String getValue()
    {
        return mValue;
    }
}
