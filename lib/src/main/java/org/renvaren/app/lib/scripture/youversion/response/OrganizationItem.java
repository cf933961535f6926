package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an organization (a Bible publisher); a missing key leaves its field null.
 */
public class OrganizationItem {
    /**
     * Filled by Gson from the "id" key.
     */
    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;

    /**
     * Null when the response has no "name" key.
     */
    public String getName() {
        return mName;
    }
}
