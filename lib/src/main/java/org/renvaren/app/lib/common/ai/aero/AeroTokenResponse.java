/*
 * Gson model of the token reply. hasAccessToken lets the caller treat a missing or blank
 * access_token as a failed request.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AeroTokenResponse {

    @SerializedName("access_token")
    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean hasAccessToken() {
        return StringUtils.isNotBlank(mAccessToken);
    }
}
