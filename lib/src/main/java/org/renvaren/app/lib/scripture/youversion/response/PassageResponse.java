/*
 * A passage as Gson parses it: its id, its content as one string and a reference string, each null
 * when its key is missing from the JSON.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

public class PassageResponse {
    @SerializedName("id")
    private String mId;
    @SerializedName("content")
    private String mContent;
    @SerializedName("reference")
    private String mReference;

    public String getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }

    public String getReference() {
        return mReference;
    }
}
