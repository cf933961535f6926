/*
 * One verse entry as Gson parses it, holding only an id, a passage id and a title, with no verse
 * text in this class.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

public class VerseItem {
    @SerializedName("id")
    private String mId;
    @SerializedName("passage_id")
    private String mPassageId;
    @SerializedName("title")
    private String mTitle;

    public String getId() {
        return mId;
    }

    public String getPassageId() {
        return mPassageId;
    }

    public String getTitle() {
        return mTitle;
    }
}
