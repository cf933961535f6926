/*
 * One chapter as Gson parses it: an id, a passage id, a title and its verses as VerseItem objects.
 * Any key missing from the JSON leaves its field null.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChapterItem {
    @SerializedName("id")
    private String mId;
    @SerializedName("passage_id")
    private String mPassageId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("verses")
    private List<VerseItem> mVerses;

    public String getId() {
        return mId;
    }

    public String getPassageId() {
        return mPassageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<VerseItem> getVerses() {
        return mVerses;
    }
}
