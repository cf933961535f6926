/*
 * Describes one book of a Bible as Gson deserializes it, with its id, titles, abbreviation, canon
 * and chapters held as ChapterItem objects. An optional introduction is a separate ChapterItem
 * kept outside the chapter list.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BookItem {
    @SerializedName("id")
    private String mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("full_title")
    private String mFullTitle;
    @SerializedName("abbreviation")
    private String mAbbreviation;
    @SerializedName("canon")
    private String mCanon;
    @SerializedName("chapters")
    private List<ChapterItem> mChapters;
    @SerializedName("intro")
    private ChapterItem mIntro;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasTitle() {
        return StringUtils.isNotBlank(mTitle);
    }

    public String getFullTitle() {
        return mFullTitle;
    }

    public boolean hasFullTitle() {
        return StringUtils.isNotBlank(mFullTitle);
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    public boolean hasAbbreviation() {
        return StringUtils.isNotBlank(mAbbreviation);
    }

    public String getCanon() {
        return mCanon;
    }

    /**
     * Returns null when the JSON has no chapters key.
     */
    public List<ChapterItem> getChapters() {
        return mChapters;
    }

    public ChapterItem getIntroduction() {
        return mIntro;
    }

    /**
     * Unlike the string checks above, this tests only for null. An intro that Gson built from an
     * empty JSON object therefore still counts as present.
     */
    public boolean hasIntroduction() {
        return mIntro != null;
    }
}
