/*
 * One page of language results as Gson parses them: the LanguageItem entries under data, the next
 * page token, and the reported total size, which is 0 when the key is absent.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LanguageListResponse {
    @SerializedName("data")
    private List<LanguageItem> mData;
    @SerializedName("next_page_token")
    private String mNextPageToken;
    @SerializedName("total_size")
    private int mTotalSize;

    public List<LanguageItem> getData() {
        return mData;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }

    public int getTotalSize() {
        return mTotalSize;
    }
}
