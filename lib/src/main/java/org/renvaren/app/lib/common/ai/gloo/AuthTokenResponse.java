package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

/**
 * The body of an OAuth2 client-credentials token response.
 */
public class AuthTokenResponse {
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("token_type")
    private String mTokenType;
    @SerializedName("expires_in")
    private long mExpiresIn;
    @SerializedName("scope")
    private String mScope;

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    /** Seconds until the token expires. */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getScope() {
        return mScope;
    }
}
