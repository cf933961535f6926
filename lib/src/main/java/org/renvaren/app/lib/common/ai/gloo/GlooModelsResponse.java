/*
 * Gson shape of the model catalogue reply. GlooManager reads only the data list, which is null
 * when that field is absent.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlooModelsResponse {
    @SerializedName("object")
    private String mObject;
    @SerializedName("data")
    private List<GlooModel> mData;

    public String getObject() {
        return mObject;
    }

    public List<GlooModel> getData() {
        return mData;
    }
}
