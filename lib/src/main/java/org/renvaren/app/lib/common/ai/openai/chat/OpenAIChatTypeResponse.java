/*
 * Gson target for a JSON event object. Each getter returns the raw string from its JSON key, or
 * null when the event lacks that key, so which values are present depends on the event.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

public class OpenAIChatTypeResponse {

    @SerializedName("id")
    private String mId;
    @SerializedName("type")
    private String mType;
    @SerializedName("delta")
    private String mDelta;
    @SerializedName("input")
    private String mInput;
    @SerializedName("inputTextDelta")
    private String mInputTextDelta;

    public String getId() {
        return mId;
    }
    public String getType() {
        return mType;
    }
    public String getDelta() {
        return mDelta;
    }
    public String getInput() {
        return mInput;
    }
    public String getInputTextDelta() {
        return mInputTextDelta;
    }
}
