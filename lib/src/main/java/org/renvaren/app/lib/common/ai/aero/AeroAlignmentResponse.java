/*
 * Gson model of a status reply: a state string plus result items read from the JSON key "result".
 * Keys missing from the JSON stay null.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AeroAlignmentResponse {

    @SerializedName("state")
    private String mState;

    @SerializedName("result")
    private List<AeroAlignmentResultItem> mResults;

    public String getState() {
        return mState;
    }
    public List<AeroAlignmentResultItem> getResults() {
        return mResults;
    }
}
