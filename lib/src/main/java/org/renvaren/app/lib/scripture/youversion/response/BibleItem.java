package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BibleItem {
    @SerializedName("id")
    private int mId;
    @SerializedName("abbreviation")
    private String mAbbreviation;
    @SerializedName("promotional_content")
    private String mPromotionalContent;
    @SerializedName("copyright")
    private String mCopyright;
    @SerializedName("info")
    private String mInfo;
    @SerializedName("publisher_url")
    private String mPublisherUrl;
    @SerializedName("language_tag")
    private String mLanguageTag;
    @SerializedName("localized_abbreviation")
    private String mLocalizedAbbreviation;
    @SerializedName("localized_title")
    private String mLocalizedTitle;
    @SerializedName("title")
    private String mTitle;
    /**
     * Books come as plain strings, not BookItem objects, and the list is null when the key is
     * absent.
     */
    @SerializedName("books")
    private List<String> mBooks;
    @SerializedName("youversion_deep_link")
    private String mYouVersionDeepLink;
    @SerializedName("organization_id")
    private String mOrganizationId;

    public int getId() {
        return mId;
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    /**
     * The matching getter still returns the raw value, so a caller that skips this check may get
     * null or blank text.
     */
    public boolean hasAbbreviation() {
        return StringUtils.isNotBlank(mAbbreviation);
    }

    public String getPromotionalContent() {
        return mPromotionalContent;
    }

    public boolean hasPromotionalContent() {
        return StringUtils.isNotBlank(mPromotionalContent);
    }

    public String getCopyright() {
        return mCopyright;
    }

    public boolean hasCopyright() {
        return StringUtils.isNotBlank(mCopyright);
    }

    public String getInfo() {
        return mInfo;
    }

    public String getPublisherUrl() {
        return mPublisherUrl;
    }

    public String getLanguageTag() {
        return mLanguageTag;
    }

    public String getLocalizedAbbreviation() {
        return mLocalizedAbbreviation;
    }

    public String getLocalizedTitle() {
        return mLocalizedTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getBooks() {
        return mBooks;
    }

    public String getYouVersionDeepLink() {
        return mYouVersionDeepLink;
    }

    public String getOrganizationId() {
        return mOrganizationId;
    }

    /**
     * The organization id is a String here, while the Bible id itself is an int.
     */
    public boolean hasOrganizationId() {
        return StringUtils.isNotBlank(mOrganizationId);
    }
}
