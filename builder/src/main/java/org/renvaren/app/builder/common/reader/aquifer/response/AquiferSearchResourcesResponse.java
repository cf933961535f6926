/*
 * Gson target for one page of search results with total, returned and offset counts. getItems
 * turns a missing "items" array into an empty list, and getItemsAsListOfIds builds on it to pull
 * out each result's id in order.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AquiferSearchResourcesResponse {
	@SerializedName("totalItemCount") private int mTotalItemCount;
	@SerializedName("returnedItemCount") private int mReturnedItemCount;
	@SerializedName("offset") private int mOffset;
	@SerializedName("items") private List<AquiferSearchResultsItem> mItems;

	public int getTotalItemCount() {
		return mTotalItemCount;
	}

	public void setTotalItemCount(int value) {
		mTotalItemCount = value;
	}

	public int getReturnedItemCount() {
		return mReturnedItemCount;
	}

	public void setReturnedItemCount(int value) {
		mReturnedItemCount = value;
	}

	public List<AquiferSearchResultsItem> getItems() {
		// Stores the empty list in the field, so later calls return the same list and anything
		// added to it persists.
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		return mItems;
	}

	/**
	 * Ids keep result order, and duplicates stay as they appear.
	 */
	public List<Integer> getItemsAsListOfIds() {
		List<Integer> ids = new ArrayList<>();
		for (AquiferSearchResultsItem item : getItems()) {
			ids.add(item.getId());
		}
		return ids;
	}
}
