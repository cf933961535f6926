/*
 * Holds the licenses Gson reads from the data key and finds the license that covers a given Bible
 * id.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class LicenseListResponse {
    @SerializedName("data")
    private List<LicenseItem> mData;

    public List<LicenseItem> getData() {
        return mData;
    }

    /**
     * Scans in list order and returns the first license whose bible_ids contains the boxed id, or
     * null if none does. For example, licenses A [1, 2] and B [2] with id 2 give A. A null data
     * list or null bible_ids is skipped instead of raising an error.
     */
    public LicenseItem getLicenseFromBibleId(int bibleId) {
        List<LicenseItem> licenses = mData != null ? mData : Collections.<LicenseItem>emptyList();
        LicenseItem result = null;
        for (LicenseItem license : licenses) {
            List<Integer> bibleIds = license.getBibleIds();
            if (bibleIds != null && bibleIds.contains(bibleId)) {
                result = license;
                break;
            }
        }
        return result;
    }
}
