/*
 * One page of Bible results as Gson parses them: the BibleItem entries under data, a token for the
 * following page and the total count the response reports.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BibleListResponse {
    @SerializedName("data")
    private List<BibleItem> mData;
    @SerializedName("next_page_token")
    private String mNextPageToken;
    @SerializedName("total_size")
    private int mTotalSize;

    public List<BibleItem> getData() {
        return mData;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }

    public int getTotalSize() {
        return mTotalSize;
    }
}
