/*
 * Gson holder for a page of update items with total, returned and offset counts. hasItems is false
 * for a missing or empty "items" array.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AquiferResourceUpdatesResponse {
	@SerializedName("totalItemCount") private int mTotalItemCount;
	@SerializedName("returnedItemCount") private int mReturnedItemCount;
	@SerializedName("offset") private int mOffset;
	@SerializedName("items") private List<AquiferResourceUpdatesItem> mItems;

	public boolean hasItems() {
		return (mItems != null) && (!mItems.isEmpty());
	}
}
