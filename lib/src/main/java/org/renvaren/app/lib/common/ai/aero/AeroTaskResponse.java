/*
 * Gson model of the upload reply. hasTaskId treats a null or blank task id as missing, so no
 * polling starts without an id.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AeroTaskResponse {

    @SerializedName("task_id")
    private String mTaskId;

    public String getTaskId() {
        return mTaskId;
    }

    public boolean hasTaskId() {
        return StringUtils.isNotBlank(mTaskId);
    }
}
