/*
 * Describes one license as Gson deserializes it: id, name, version, organization, URI, HTML text,
 * the Bible ids it covers and agreement details. LicenseListResponse searches bible_ids to find a
 * Bible's license.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LicenseItem {
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("version")
    private int mVersion;
    @SerializedName("organization_id")
    private String mOrganizationId;
    @SerializedName("uri")
    private String mUri;
    @SerializedName("html")
    private String mHtml;
    @SerializedName("bible_ids")
    private List<Integer> mBibleIds;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    @SerializedName("agreed_dt")
    private String mAgreedDateTime;
    /**
     * This is a boxed Integer rather than an int, so an absent or null yvp_user_id stays null
     * instead of becoming 0.
     */
    @SerializedName("yvp_user_id")
    private Integer mYvpUserId;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getOrganizationId() {
        return mOrganizationId;
    }

    public String getUri() {
        return mUri;
    }

    public String getHtml() {
        return mHtml;
    }

    public List<Integer> getBibleIds() {
        return mBibleIds;
    }

    public String getAgreedDateTime() {
        return mAgreedDateTime;
    }

    public Integer getYvpUserId() {
        return mYvpUserId;
    }
}
