/*
 * Wraps the list of BookItem objects that Gson reads from the data key of a book list response.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookListResponse {
    @SerializedName("data")
    private List<BookItem> mData;

    public List<BookItem> getData() {
        return mData;
    }
}
