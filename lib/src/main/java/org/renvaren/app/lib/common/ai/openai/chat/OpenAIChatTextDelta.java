/*
 * Holds the summary text that Gson parses from a JSON object's "summary" key; it is null when that
 * key is absent.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

public class OpenAIChatTextDelta {
    @SerializedName("summary")
    private String mSummary;

    public String getSummary() {
        return mSummary;
    }
}
